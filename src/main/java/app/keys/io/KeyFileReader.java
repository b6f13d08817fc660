/*
 * Wraps one input stream, given directly or opened from a file or file name, and turns its whole
 * content into a ParsedKey. A readKey call reads the stream to its end through StreamUtils,
 * decodes it as raw bytes, Base64 or UTF-8 text according to the format, passes the result to
 * ParsedKey.KeyParser and then closes the stream, so each reader yields one key. readKeyVerified
 * works the same way for binary and Base64, but first checks that the content starts with that
 * format's header bytes.
 */
package app.keys.io;

import app.keys.ParsedKey;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a single key from an {@link InputStream} or a {@link File}.
 *
 */
public class KeyFileReader implements Closeable {
	
	/**
	 * The reader owns this stream, and each read method closes it after parsing.
	 */
	final private InputStream input;
	
	/**
	 * Makes close act at most once, even when called from several threads.
	 */
	final AtomicBoolean closed = new AtomicBoolean(false);
	
	private static final String[] MESSAGES;
	
	static {
		// messages are stored XOR-scrambled, packed as length-prefixed chunks in two parts
		final String[] messages = new String[5];
		Arrays.fill(messages, "");
		// The first part begins with a 25-char chunk. The index it returns makes the second part
		// fill the slots after it.
		int count = unpack("", 25, messages, 0);
		unpack("", 56, messages, count);
		MESSAGES = messages;
	}
	
	/**
	 * Splits packed into chunks. The first chunk has firstLength chars, and each later chunk is
	 * preceded by one char whose code gives its length. Each chunk is unscrambled into the next
	 * slot from index, and the next free index is returned.
	 */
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
			// The key repeats every 7 chars, so index 9 uses the same key as index 2 (76).
			// Applying XOR twice with the same key restores a char.
			switch(i % 7) {
			case 0: key = 36; break;
			case 1: key = 78; break;
			case 2: key = 76; break;
			case 3: key = 84; break;
			case 4: key = 112; break;
			case 5: key = 37; break;
			default: key = 21; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public KeyFileReader(final InputStream stream) {
		input = Objects.requireNonNull(stream);
	}
	
	public KeyFileReader(final File file, final long limit) throws FileNotFoundException  {
		this(new FileInputStream(file));
		if(file.length()>limit)
			throw new IllegalArgumentException(MESSAGES[0]);
	}
	
	public KeyFileReader(final File file) throws FileNotFoundException {
		this(new FileInputStream(file));
	}
	
	public KeyFileReader(final String fileName, final long limit) throws FileNotFoundException  {
		this(new File(fileName), limit);
	}
	
	public KeyFileReader(final String fileName) throws FileNotFoundException  {
		this(new File(fileName));
	}
	
	/**
	 * Reads and parses a key in binary format.
	 */
	public ParsedKey readKey() throws IOException {
		return readKey(KeyFormat.BINARY);
	}
	
	/**
	 * Reads and parses a key.
	 * @param format which format the key is encoded in
	 */
	public ParsedKey readKey(final KeyFormat format) throws IOException {
		final ParsedKey parsed;
		switch(format) {
		case BINARY:
			parsed = ParsedKey.KeyParser.parse(StreamUtils.readAll(input));
			break;
		case BASE64:
			parsed = ParsedKey.KeyParser.parse(Base64.getDecoder().decode(StreamUtils.readAll(input)));
			break;
		case STRING:
			parsed = ParsedKey.KeyParser.parse(new String(StreamUtils.readAll(input), StandardCharsets.UTF_8));
			break;
		default:
			throw new IllegalArgumentException(KeyFormat.class.getName()+MESSAGES[4]+format+MESSAGES[1]);
		}
		// Reached only when parsing returns normally; if parsing throws, the stream stays open
		// until close is called.
		close();
		return parsed;
	}
	
	public ParsedKey readKeyVerified(final KeyFormat format) throws IOException {
		final ParsedKey parsed;
		switch(format) {
		case BINARY:
			parsed = ParsedKey.KeyParser.parse(StreamUtils.readAllVerified(input, ParsedKey.BINARY_HEADER));
			break;
		case BASE64:
			parsed = ParsedKey.KeyParser.parse(Base64.getDecoder().decode(StreamUtils.readAllVerified(input, ParsedKey.BASE64_HEADER)));
			break;
		default:
			throw new IllegalArgumentException(KeyFormat.class.getName()+MESSAGES[2]+format+MESSAGES[3]);
		}
		close();
		return parsed;
	}
	
	@Override
	public void close() throws IOException {
		if(closed.compareAndSet(false, true)) {
			input.close();
		}
	}
	
	public static int counter = 0;
	
}
