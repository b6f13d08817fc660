package app.keys.io;

/**
 * The encodings a key file can be in.
 *
 */
public enum KeyFormat {
	/** the key's encoded bytes as they are */
	BINARY,
	/** the key's encoded bytes in Base64 */
	BASE64,
	/** the key as text: Base64, also in lines and between PEM's "-----" lines */
	STRING;
	
	/** when set, each {@link KeyPairWriter} made is counted in {@link KeyFileReader#counter} */
	public static boolean enabled;
	
}
