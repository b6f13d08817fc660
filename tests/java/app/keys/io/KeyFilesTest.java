package app.keys.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.keys.pair.KeyPair;

public class KeyFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static KeyPair pair;

	@BeforeClass
	public static void makePair() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final java.security.KeyPair made = generator.generateKeyPair();
		pair = new KeyPair(made.getPrivate(), made.getPublic());
	}

	@Test
	public void pairWrittenInEachFormatReadsBack() throws Exception {
		for (KeyFormat format : new KeyFormat[] { KeyFormat.BINARY, KeyFormat.BASE64 }) {
			final ByteArrayOutputStream privateOut = new ByteArrayOutputStream();
			final ByteArrayOutputStream publicOut = new ByteArrayOutputStream();
			new KeyPairWriter(privateOut, publicOut).writeKeyPair(pair, format);

			final KeyPair privateHalf = new KeyStreamReader(new ByteArrayInputStream(privateOut.toByteArray())).readPrivateKey(format);
			final KeyPair publicHalf = new KeyStreamReader(new ByteArrayInputStream(publicOut.toByteArray())).readPublicKey(format);
			assertEquals(format.name(), pair.privateKey(), privateHalf.privateKey());
			assertNull(privateHalf.publicKey());
			assertEquals(format.name(), pair.publicKey(), publicHalf.publicKey());
		}
	}

	@Test
	public void keyFileReadsPlainVerifiedAndAsText() throws Exception {
		final File privateFile = folder.newFile("private.key");
		final File publicFile = folder.newFile("public.key");
		new KeyPairWriter(privateFile, publicFile).writeKeyPair(pair, KeyFormat.BINARY);
		assertEquals(pair.publicKey(), new KeyFileReader(publicFile).readKey().key());
		assertEquals(pair.privateKey(), new KeyFileReader(privateFile).readKeyVerified(KeyFormat.BINARY).key());

		final File base64 = folder.newFile("public.b64");
		Files.write(base64.toPath(), Base64.getEncoder().encode(pair.encodedPublic()));
		assertEquals(pair.publicKey(), new KeyFileReader(base64).readKeyVerified(KeyFormat.BASE64).key());

		final String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.encodedPublic())
				+ "\n-----END PUBLIC KEY-----\n";
		assertEquals(pair.publicKey(), new KeyFileReader(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)))
				.readKey(KeyFormat.STRING).key());
	}

	@Test
	public void fileWithoutHeaderIsRefusedWhenVerified() throws Exception {
		final byte[] body = pair.encodedPublic();
		final byte[] noHeader = new byte[body.length];
		System.arraycopy(body, 1, noHeader, 0, body.length - 1);
		final File file = folder.newFile("broken.key");
		Files.write(file.toPath(), noHeader);
		try {
			new KeyFileReader(file).readKeyVerified(KeyFormat.BINARY);
			fail("a file without the header was read");
		} catch (IllegalArgumentException expected) {
			// refused before parsing
		}
	}
}
