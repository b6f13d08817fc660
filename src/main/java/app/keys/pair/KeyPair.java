package app.keys.pair;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * A private and a public key, either of which may be absent when only one half was read.
 *
 */
public class KeyPair {
	
	/** Reads the RSA keys that {@link #encodedPrivate()} and {@link #encodedPublic()} give. */
	public static final Parser parser = new Parser("RSA");
	
	private final PrivateKey privateKey;
	private final PublicKey publicKey;
	
	public KeyPair(final PrivateKey privateKey, final PublicKey publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}
	
	public PrivateKey privateKey() {
		return privateKey;
	}
	
	public PublicKey publicKey() {
		return publicKey;
	}
	
	/** The private key in PKCS #8 encoding. */
	public byte[] encodedPrivate() {
		return privateKey.getEncoded();
	}
	
	/** The public key in X.509 encoding. */
	public byte[] encodedPublic() {
		return publicKey.getEncoded();
	}
	
	/**
	 * Reads one half of a key pair.
	 *
	 */
	public static class Parser {
		
		private final String algorithm;
		
		Parser(final String algorithm) {
			this.algorithm = algorithm;
		}
		
		/**
		 * @param encoded the key's encoded bytes
		 * @param mode 1 for a private key (PKCS #8), 2 for a public key (X.509)
		 * @return a {@link KeyPair} holding only the half read
		 */
		public KeyPair parse(final byte[] encoded, final int mode) throws InvalidKeySpecException, NoSuchAlgorithmException {
			final KeyFactory factory = KeyFactory.getInstance(algorithm);
			switch(mode) {
			case 1:
				return new KeyPair(factory.generatePrivate(new PKCS8EncodedKeySpec(encoded)), null);
			case 2:
				return new KeyPair(null, factory.generatePublic(new X509EncodedKeySpec(encoded)));
			default:
				throw new IllegalArgumentException("mode " + mode + " is neither 1 (private) nor 2 (public)");
			}
		}
		
	}
	
}
