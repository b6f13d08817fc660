package app.keys;

import app.keys.pair.KeyPair;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

/**
 * A single key, public or private, read from a key file.
 *
 */
public class ParsedKey {
	
	/** A key file in binary starts as every DER encoding of a key does, with the SEQUENCE tag. */
	public static final byte[] BINARY_HEADER = { 0x30 };
	
	/** A key file in Base64 starts with the letter that the SEQUENCE tag's first six bits give. */
	public static final byte[] BASE64_HEADER = { 'M' };
	
	private final Key key;
	
	private ParsedKey(final Key key) {
		this.key = key;
	}
	
	public Key key() {
		return key;
	}
	
	/**
	 * Reads the keys that {@link KeyPair#parser} reads.
	 *
	 */
	public static class KeyParser {
		
		/**
		 * @param encoded a public key in X.509 encoding or a private key in PKCS #8 encoding
		 * @throws IOException when the bytes are neither
		 */
		public static ParsedKey parse(final byte[] encoded) throws IOException {
			try {
				try {
					return new ParsedKey(KeyPair.parser.parse(encoded, 2).publicKey());
				} catch(InvalidKeySpecException notPublic) {
					return new ParsedKey(KeyPair.parser.parse(encoded, 1).privateKey());
				}
			} catch(GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		
		/**
		 * @param text the key in Base64, in lines or not, with or without PEM's "-----BEGIN ...-----" and "-----END ...-----"
		 */
		public static ParsedKey parse(final String text) throws IOException {
			return parse(Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", "")));
		}
		
	}
	
}
