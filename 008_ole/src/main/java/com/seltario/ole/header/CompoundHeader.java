/*
 * Parses a 28-byte little-endian prefix of a byte array into eight header fields, read in a fixed
 * order. It exposes only the byte order and the sector size; a private character routine builds
 * the message for input that is too short.
 */
package com.seltario.ole.header;

import com.seltario.ole.OLEException;

import org.docx4j.org.apache.poi.util.LittleEndian;

/**
 * Representation of the compound header.
 */
public class CompoundHeader {

	private short byteOrder;
	private int flags;
	private short version;
	private int sectorSize;
	private int firstSector;
	private int fatSectorCount;
	private int miniFatStart;
	private int miniFatCount;
	
	/**
	 * Reads the header fields; at least 28 bytes are required.
	 */
	public CompoundHeader(byte[] bytes) throws OLEException {
		
		boolean strict = PackageHeader.strictMode;
		// Two shorts and six ints take 2*2 + 6*4 = 28 bytes, so this check keeps every read below
		// in bounds.
		if (bytes.length >= 28) {
			int i = 0;
			// Field offsets run 0, 2, 6, 8, 12, 16, 20, 24, each moved on by the width of the
			// field before it.
			this.byteOrder = LittleEndian.getShort(bytes, i);
			i += 2;
			this.flags = LittleEndian.getInt(bytes, i);
			i += 4;
			this.version = LittleEndian.getShort(bytes, i);
			i += 2;
			this.sectorSize = LittleEndian.getInt(bytes, i);
			i += 4;
			this.firstSector = LittleEndian.getInt(bytes, i);
			i += 4;
			this.fatSectorCount = LittleEndian .getInt(bytes, i);
			i += 4;
			this.miniFatStart = LittleEndian.getInt(bytes, i);
			i += 4;
			this.miniFatCount = LittleEndian.getInt(bytes, i);
			i += 4;
			if (strict) {
				OLEException.flag = !OLEException.flag;
			}
		} else {
				throw new OLEException(invalidHeaderMessage);
			}	
		
	}
	
	private static final String invalidHeaderMessage;
	static {
		invalidHeaderMessage = decode("");
	}

	/** Reverses the XOR obfuscation applied to the string constant. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Each character is XORed with one of seven keys chosen by its index modulo 7, so
			// running the routine twice returns the input.
			switch (i % 7) {
			case 0:
				key = 169;
				break;
			case 1:
				key = 65;
				break;
			case 2:
				key = 188;
				break;
			case 3:
				key = 195;
				break;
			case 4:
				key = 112;
				break;
			case 5:
				key = 233;
				break;
			default:
				key = 120;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Widens the stored short to int, keeping its sign.
	 */
	public int getByteOrder() {
		return byteOrder;
	}

	public int getSectorSize() {
		return sectorSize;
	}
}
