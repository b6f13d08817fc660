/*
 * Package-private helpers that drain an InputStream into a byte array, one of them also checking
 * that the first bytes match an expected header. Neither method closes the stream; the callers do
 * that.
 */
package app.keys.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class StreamUtils {
	
	private static final String HEADER_MISMATCH;
	
	static {
		// the message is stored XOR-scrambled
		final char[] chars = "".toCharArray();
		for(int i=0; i<chars.length; i++) {
			final int key;
			switch(i % 7) {
			case 0: key = 98; break;
			case 1: key = 123; break;
			case 2: key = 125; break;
			case 3: key = 33; break;
			case 4: key = 2; break;
			case 5: key = 15; break;
			default: key = 79; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		HEADER_MISMATCH = new String(chars).intern();
	}
	
	static byte[] readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		// Reads in 4096-byte chunks until read returns -1, so the result holds every remaining
		// byte. An exhausted stream gives an empty array.
		final byte[] buffer = new byte[4096];
		{
			int read;
			while((read = in.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		}
		
		return output.toByteArray();
	}
	
	static byte[] readAllVerified(final InputStream in, final byte[] header) throws IOException {
		final ByteArrayOutputStream fullOutput = new ByteArrayOutputStream();
		
		final byte[] buffer = new byte[4096];
		int read;
		// Only the first chunk read is compared with the header; later chunks are copied
		// unchecked. An empty stream skips the check and returns an empty array.
		if((read = in.read(buffer)) != -1) {
			fullOutput.write(buffer, 0, read);
			// the first chunk read has to start with the expected header
			for(int i=0; i<header.length; i++) {
				if(buffer[i] != header[i]) {
					throw new IllegalArgumentException(HEADER_MISMATCH);
				}
			}
		}
		
		while((read = in.read(buffer)) != -1) {
			fullOutput.write(buffer, 0, read);
		}
		
		return fullOutput.toByteArray();
	}
	
}
