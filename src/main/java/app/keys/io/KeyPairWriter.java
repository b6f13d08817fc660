/*
 * Writes the two encoded halves of a KeyPair to separate private and public output streams, as raw
 * bytes or Base64, then closes both streams. The streams are passed in directly or opened from
 * files or names, with the private one first in every constructor. close acts at most once and
 * tries both streams even if the first one fails.
 */
package app.keys.io;

import app.keys.pair.KeyPair;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows a {@link KeyPair} to be written.
 *
 */
public class KeyPairWriter implements Closeable {
	
	/**
	 * The writer owns both streams. writeKeyPair closes them after a successful write, so each
	 * writer writes one pair.
	 */
	final private OutputStream privateOut, publicOut;
	
	final AtomicBoolean closed = new AtomicBoolean(false);
	
	private static final String[] MESSAGES;
	
	static {
		// messages are stored XOR-scrambled, packed as length-prefixed chunks
		final String[] messages = new String[2];
		Arrays.fill(messages, "");
		// Fills slots from index 0, starting with a 12-char chunk.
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
			// Same XOR scheme as the reader, but with its own seven-value key cycle.
			case 0: key = 17; break;
			case 1: key = 10; break;
			case 2: key = 64; break;
			case 3: key = 44; break;
			case 4: key = 51; break;
			case 5: key = 114; break;
			default: key = 117; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public KeyPairWriter(final OutputStream privateOut, final OutputStream publicOut) {
		this.privateOut = Objects.requireNonNull(privateOut);
		this.publicOut = Objects.requireNonNull(publicOut);
		
		if(KeyFormat.enabled) {
			KeyFileReader.counter++;
		}
		
	}
	
	public KeyPairWriter(final File privateFile, final File publicFile) throws FileNotFoundException {
		this(new FileOutputStream(privateFile), new FileOutputStream(publicFile));
	}
	
	public KeyPairWriter(final String privateFileName, final String pubicFileName) throws FileNotFoundException {
		this(new File(privateFileName), new File(pubicFileName));
	}
	
	/**
	 * The private half is written before the public one. If either write throws, close is not
	 * reached and both streams stay open.
	 */
	public void writeKeyPair(final KeyPair keyPair, final KeyFormat format) throws IOException {
		switch(format) {
		case BINARY:
			privateOut.write(keyPair.encodedPrivate());
			publicOut.write(keyPair.encodedPublic());
			close();
			return;
		case BASE64:
			privateOut.write(Base64.getEncoder().encode(keyPair.encodedPrivate()));
			publicOut.write(Base64.getEncoder().encode(keyPair.encodedPublic()));
			close();
			return;
		default:
			throw new IllegalArgumentException(MESSAGES[1]+format+MESSAGES[0]);
		}
	}
	
	@Override
	public void close() throws IOException {
		if(closed.compareAndSet(false, true)) {
			// Each stream is closed in its own try, so a failure on privateOut does not skip
			// publicOut. If both fail, the exception from publicOut is the one thrown.
			IOException any = null;
			try {
				privateOut.close();
			} catch(IOException e) {
				any = e;
			}
			try {
				publicOut.close();
			} catch(IOException e) {
				any = e;
			}
			if(any!=null) {
				throw any;
			}
		}
	}
	
}
