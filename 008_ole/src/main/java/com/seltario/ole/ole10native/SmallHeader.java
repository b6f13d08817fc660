/*
 * Reads and writes a six-byte little-endian record of three shorts. The factories find a named
 * stream in a POIFS directory, read it whole and parse it in the constructor. toStream writes the
 * fields back in the same order, and setCompressed rewrites version and reserved depending on
 * Ole10Native.strictMode.
 */
package com.seltario.ole.ole10native;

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

public class SmallHeader implements OleSerializable {
    
	protected static Logger logger;
	
	public static final String oleEntryName;

	private static final String[] strings;

	static {
		String[] unpacked = new String[2];
		unpack("", '\u0012', unpacked, 0);
		strings = unpacked;
		oleEntryName = strings[1];
		logger = LoggerFactory.getLogger(SmallHeader.class);
	}

	/** Reverses the XOR obfuscation applied to the string constants. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
			case 0:
				key = 187;
				break;
			case 1:
				key = 99;
				break;
			case 2:
				key = 178;
				break;
			case 3:
				key = 44;
				break;
			case 4:
				key = 212;
				break;
			case 5:
				key = 252;
				break;
			default:
				key = 247;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/** Splits a packed constant into length-prefixed segments and decodes each one. */
	private static int unpack(String packed, int firstLength, String[] target, int count) {
		int index = 0;
		int length = firstLength;
		while (true) {
			// The first segment uses firstLength, and each later one is preceded by one char
			// holding its length; for example, with firstLength 3, "abc" + (char)2 + "de" yields
			// "abc" and "de", both passed through decode, and the returned count lets a caller
			// append after them.
			target[count++] = decode(packed.substring(index, index + length));
			index += length;
			if (index >= packed.length()) {
				return count;
			}
			length = packed.charAt(index);
			index++;
		}
	}

	private short version;
	private short flags;
	private short reserved;

	public static SmallHeader fromFileSystem(POIFSFileSystem fileSystem)
			throws FileNotFoundException, OLEException {
		try {
			return fromDirectory(fileSystem.getRoot());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public static SmallHeader fromDirectory(DirectoryNode directory)
			throws OLEException, FileNotFoundException {
		try {
			DocumentEntry dataEntry = (DocumentEntry) directory
					.getEntry(oleEntryName);
			byte[] dataBytes = new byte[dataEntry.getSize()];
			directory.createDocumentInputStream(dataEntry).read(dataBytes);
			return new SmallHeader(dataBytes);
		} catch (FileNotFoundException e) {
			// A missing entry surfaces as FileNotFoundException, which is logged and rethrown
			// unwrapped, while any other failure, including a parse error from the constructor,
			// becomes an OLEException.
			logger.warn(e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public SmallHeader(byte[] ver10Bytes) {
		boolean strict = Ole10Native.strictMode;
		// Only a non-strict read of an array whose length is not 6 logs an error, and parsing
		// continues either way; fewer than 6 bytes makes a LittleEndian read throw.
		if( strict ||
			ver10Bytes.length == 6) {
		} else {
			logger.error(strings[0] + ver10Bytes.length);
		}

		int i = 0;
		this.version = LittleEndian.getShort(ver10Bytes, i);
		i += 2;
		this.flags = LittleEndian.getShort(ver10Bytes, i);
		i += 2;
		this.reserved = LittleEndian.getShort(ver10Bytes, i);
	}

	@Override
	public ByteArrayOutputStream toStream() throws OLEException {
		try {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			LittleEndianOutputStream out = new LittleEndianOutputStream(result);			
			// One two-byte buffer is reused and written out before each overwrite, giving version,
			// flags and reserved in 6 bytes.
			byte[] s = new byte[2];
			LittleEndian.putShort(s, version);
			result.write(s);
			LittleEndian.putShort(s, flags);
			result.write(s);
			LittleEndian.putShort(s, reserved);
			result.write(s);		
			return result;
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}

	public void setCompressed(boolean compress) {
		
		// Outside strict mode, compress sets version 0x0040 and reserved 1, and no compression
		// sets version 0 and reserved 13; strict mode only sets reserved to 13, and flags never
		// change here.
		if (!Ole10Native.strictMode) {
			if (compress) {
				version = (short)0x0040;
				reserved = (short)0x0001;
			} else {
				version = 0;			
				reserved = (short)0x000D; // 13 in decimal
			}
		} else {
			reserved = (short)0x000D; // 13 in decimal
		}
		
		
	}
}
