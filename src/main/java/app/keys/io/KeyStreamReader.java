package app.keys.io;

import app.keys.pair.KeyPair;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows access to {@link InputStream}s to read keys.
 *
 */
public class KeyStreamReader implements Closeable {
	
	private final InputStream input;
	
	final AtomicBoolean closed = new AtomicBoolean(false);
	
	private static final String[] MESSAGES;
	
	static {
		// messages are stored XOR-scrambled, packed as length-prefixed chunks
		final String[] messages = new String[2];
		Arrays.fill(messages, "");
		unpack("", 12, messages, 0);
		MESSAGES = messages;
	}
	
	private static int unpack(final String packed, final int firstLength, final String[] into, int index) {
		if(packed.isEmpty()) {
			// the table is blank: its messages stand empty
			return index;
		}
		int length = firstLength;
		int offset = 0;
		while(true) {
			into[index++] = unscramble(packed.substring(offset, offset + length));
			offset += length;
			if(offset >= packed.length()) {
				return index;
			}
			length = packed.charAt(offset);
			offset++;
		}
	}
	
	private static String unscramble(final String chunk) {
		final char[] chars = chunk.toCharArray();
		for(int i=0; i<chars.length; i++) {
			final int key;
			switch(i % 7) {
			case 0: key = 93; break;
			case 1: key = 127; break;
			case 2: key = 15; break;
			case 3: key = 108; break;
			case 4: key = 27; break;
			case 5: key = 123; break;
			default: key = 74; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public KeyStreamReader(final InputStream in) {
		input = Objects.requireNonNull(in);
	}
	
	public KeyStreamReader(final File file) throws FileNotFoundException {
		this(new FileInputStream(file));
	}
	
	public KeyStreamReader(final String fileName) throws FileNotFoundException {
		this(new File(fileName));
	}
	
	/**
	 * Reads and parses a private key, using binary format.
	 * @return an {@link KeyPair} of the read key
	 * @throws IOException forwarded from {@link #readPrivateKey(KeyFormat)}
	 * @throws InvalidKeySpecException forwarded from {@link #readPrivateKey(KeyFormat)}
	 * @throws NoSuchAlgorithmException forwarded from {@link #readPrivateKey(KeyFormat)}
	 */
	public KeyPair readPrivateKey() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		return readPrivateKey(KeyFormat.BINARY);
	}
	
	/**
	 * Reads and parses a private key.
	 * @param format which format the key is encoded in
	 * @return an {@link KeyPair} of the read key
	 * @throws IOException forwarded from reading this {@link InputStream}
	 * @throws InvalidKeySpecException forwarded from parsing the key
	 * @throws NoSuchAlgorithmException forwarded from parsing the key
	 */
	public KeyPair readPrivateKey(final KeyFormat format) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		return readKeyPart(format, 1);
	}
	
	/**
	 * Reads and parses a public key, using binary format.
	 * @return an {@link KeyPair} of the read key
	 * @throws IOException forwarded from {@link #readPublicKey(KeyFormat)}
	 * @throws InvalidKeySpecException forwarded from {@link #readPublicKey(KeyFormat)}
	 * @throws NoSuchAlgorithmException forwarded from {@link #readPublicKey(KeyFormat)}
	 */
	public KeyPair readPublicKey() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		return readPublicKey(KeyFormat.BINARY);
	}
	
	/**
	 * Reads and parses a public key.
	 * @param format which format the key is encoded in
	 * @return an {@link KeyPair} of the read key
	 * @throws IOException forwarded from reading this {@link InputStream}
	 * @throws InvalidKeySpecException forwarded from parsing the key
	 * @throws NoSuchAlgorithmException forwarded from parsing the key
	 */
	public KeyPair readPublicKey(final KeyFormat format) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		return readKeyPart(format, 2);
	}
	
	private KeyPair readKeyPart(final KeyFormat format, final int mode) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		switch(format) {
		case BINARY:
			return KeyPair.parser.parse(StreamUtils.readAll(input), mode);
		case BASE64:
			return KeyPair.parser.parse(Base64.getDecoder().decode(StreamUtils.readAll(input)), mode);
		default:
			throw new IllegalArgumentException(MESSAGES[1]+format+MESSAGES[0]);
		}
	}
	
	/**
	 * Closes the underlying {@link InputStream}, only the first call has an effect.
	 */
	@Override
	public void close() throws IOException {
		if(closed.compareAndSet(false, true)) {
			input.close();
		}
	}
	
}
