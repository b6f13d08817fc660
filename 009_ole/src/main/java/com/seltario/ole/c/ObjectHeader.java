/*
 * Reads a six-byte stream from an OLE compound-file directory into three little-endian 16-bit
 * fields and writes them back in the same order. fromFileSystem starts at the root and delegates
 * to fromDirectory. fromDirectory finds the entry by a name from the static string table, reads it
 * and passes the bytes to the constructor. setVisible overwrites flags and mode together, so a
 * later toStream emits the changed pair. The static initializer fills the string table and the
 * logger before any lookup or log can use them.
 */
package com.seltario.ole.c;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.docx4j.org.apache.poi.util.LittleEndianOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectHeader implements OleSerializable {
	protected static Logger LOG;

	public static final String label;

	private short flags;
	private short reserved;
	private short mode;

	private static final String[] strings;

	static {
		// Three slots are filled from index 0: the label, the text logged before a wrong length,
		// and the entry name looked up in fromDirectory.
		String[] decoded = new String[3];
		unpack("", 8, decoded, 0);
		strings = decoded;
		label = strings[0];
		LOG = LoggerFactory.getLogger(ObjectHeader.class);
	}

	public static ObjectHeader fromFileSystem(POIFSFileSystem fs) throws FileNotFoundException, OLEException {
		try {
			return fromDirectory(fs.getRoot());
		} catch (FileNotFoundException e) {
			// A missing entry is rethrown unchanged so callers can tell it apart from other
			// failures, which are wrapped as OLEException.
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public static ObjectHeader fromDirectory(DirectoryNode node) throws OLEException, FileNotFoundException {
		try {
			// If the named entry is a directory, the cast throws ClassCastException, which the
			// generic catch wraps as OLEException.
			DocumentEntry entry = (DocumentEntry) node.getEntry(strings[2]);
			byte[] buffer = new byte[entry.getSize()];
			node.createDocumentInputStream(entry).read(buffer);

			return new ObjectHeader(buffer);
		} catch (FileNotFoundException e) {
			LOG.warn(e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public ObjectHeader(byte[] data) {
		// A wrong length is only logged. With 4 bytes, flags and reserved are read, then reading
		// mode at offset 4 throws. With 8 bytes, the last two are ignored.
		if (data.length != 6) {
			LOG.error(strings[1] + data.length);
		}
		int position = 0;

		// Bytes 0-1 give flags, 2-3 reserved and 4-5 mode, each low byte first, so bytes 40 00
		// give flags 64.
		this.flags = LittleEndian.getShort(data, position);
		position += 2;
		this.reserved = LittleEndian.getShort(data, position);
		position += 2;
		this.mode = LittleEndian.getShort(data, position);
	}

	@Override
	public ByteArrayOutputStream toStream() throws OLEException {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			LittleEndianOutputStream leos = new LittleEndianOutputStream(stream);
			// One two-byte buffer is reused; each write copies it into the stream before the next
			// putShort overwrites it, so the result is always six bytes.
			byte[] storing = new byte[2];

			LittleEndian.putShort(storing, this.flags);
			stream.write(storing);
			LittleEndian.putShort(storing, this.reserved);
			stream.write(storing);
			LittleEndian.putShort(storing, this.mode);
			stream.write(storing);
			return stream;
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// Visible sets only bit 6 (value 64) and mode 1, clearing all other flag bits; hidden
			// sets flags 0 and mode 13. Reserved is never touched.
			this.flags = 1 << 6;
			this.mode = 1;
		} else {
			this.flags = 0;
			this.mode = 13;
		}
	}

	// A packed literal holds consecutive segments; every segment after the first is preceded by a char giving its length
	private static int unpack(String packed, int firstLength, String[] target, int count) {
		// Example: an 8-char segment, then a char of value 3, then 3 chars, yields two entries.
		// The method returns count + 2, the next free slot.
		int position = 0;
		int length = firstLength;
		while (true) {
			target[count++] = decode(packed.substring(position, position + length));
			position += length;
			// If a length char points past the end of the literal, substring throws instead of
			// stopping here.
			if (position >= packed.length()) {
				return count;
			}
			length = packed.charAt(position);
			position++;
		}
	}

	// XORs every char with a repeating seven-value key
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			// The key index restarts at 0 for each segment because decode is called once per
			// segment.
			chars[index] ^= keyAt(index);
		}
		return new String(chars).intern();
	}

	private static int keyAt(int index) {
		// The key repeats every seven chars, so index 7 uses the same value as index 0.
		switch (index % 7) {
			case 0:
				return 124;
			case 1:
				return 10;
			case 2:
				return 16;
			case 3:
				return 23;
			case 4:
				return 55;
			case 5:
				return 16;
			default:
				return 6;
		}
	}
}
