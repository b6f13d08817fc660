/*
 * Reads and rebuilds the native data stream of an embedded OLE 1.0 object stored in a POIFS
 * directory. fromFileSystem passes the root to fromDirectory, which reads the ENTRY_NAME entry
 * into a byte array and hands it to the parsing constructor. Depending on a flag and on the kind
 * field in the stream, that constructor either keeps everything after the length prefix as raw
 * data or parses label, file name, path, data and trailer. The string constructors build the same
 * fields from values, and serialize writes them back in little-endian order, choosing its layout
 * from hasNativeData. A static block fills the string table and the field sizes that the
 * constructors add up.
 */
package com.seltario.ole.ole10native;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.Ole10NativeException;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.HexDump;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.docx4j.org.apache.poi.util.LittleEndianOutputStream;
import org.docx4j.org.apache.poi.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The native data stream of an embedded OLE 1.0 object.
 */
public class Ole10Native implements OleSerializable {

	protected static Logger LOGGER;

	/**
	 * Counts the bytes that follow the 4-byte length prefix. It is read from the stream when
	 * parsing and summed from the parts by the string constructors.
	 */
	private final int totalLength;
	private short formatType;
	private final String label;
	private final String fileName;
	private short version;
	private short kind;
	private final int pathLength;
	private String tempPath;
	private final int dataLength;
	private final byte[] data;
	private short trailerShort;
	/**
	 * Written last by serialize and counted in totalLength; nothing in this class ever fills it.
	 */
	byte[] trailerBytes = new byte[0];
	/**
	 * Chooses between the kind-3 layout (path length, data length, data, trailer) and the kind-1
	 * layout in serialize.
	 */
	private boolean hasNativeData = true;
	private static int headerSize;
	private static int typeFieldSize;
	private static int versionFieldSize;
	private static int pathHeaderSize;
	private static int dataHeaderSize;
	private static int trailerSize;

	
	public static Ole10Native fromFileSystem(final POIFSFileSystem fs) throws OLEException {
		try {
			DirectoryNode root = fs.getRoot();
			return fromDirectory(root);
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	/**
	 * The presence of the strings[7] entry alone sets hasNativeData, which makes the byte
	 * constructor keep the stream as raw data instead of parsing its fields.
	 */
	public static Ole10Native fromDirectory(DirectoryNode root) throws OLEException {
		boolean hasNativeData = false;
		try {
			// Only FileNotFoundException, thrown when the entry is absent, is caught here. Any
			// other exception leaves this method unwrapped.
			root.getEntry(strings[7]);
			LOGGER.debug(strings[0]);
			hasNativeData = true;
		} catch (FileNotFoundException e) {
			LOGGER.debug(strings[1]);
		}
		try {
			final DocumentEntry entry = (DocumentEntry) root.getEntry(Ole10Native.ENTRY_NAME);

			final byte[] bytes = new byte[entry.getSize()];
			DocumentInputStream dis = root.createDocumentInputStream(entry);
			dis.read(bytes);
			return new Ole10Native(bytes, 0, hasNativeData);

		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	/**
	 * totalLength matches what serialize writes after the length prefix. For example, a 3-byte
	 * label, a 5-byte file name, a 4-byte path and 10 data bytes give 2+4+6+2+2+4+5+4+10+0+0+2 =
	 * 41, where the final 2 is the trailer short.
	 */
	public Ole10Native(final String label, final String fileName, final String tempPath, final byte[] data)
			throws OLEException {

		hasNativeData = true;
		this.label = label;
		this.fileName = fileName;
		this.tempPath = tempPath;
		this.data = data;
		dataLength = data.length;

		try {
			totalLength = headerSize + label.getBytes(strings[2]).length + 1 + fileName.getBytes(strings[2]).length + 1 + typeFieldSize
					+ versionFieldSize + pathHeaderSize + tempPath.getBytes(strings[2]).length + 1 + dataHeaderSize + data.length + trailerSize
					+ trailerBytes.length + 2;

			pathLength = tempPath.getBytes(strings[2]).length + 1;
		} catch (UnsupportedEncodingException e) {
			throw new OLEException(e);
		}

	}
	
	
	/**
	 * The version size is added twice because serialize writes 0x0001 twice in this layout. A
	 * 3-byte label, a 5-byte file name and a 4-byte path give 2+4+6+2+2+2+5 = 23.
	 */
	public Ole10Native(final String label, final String fileName, final String tempPath) throws OLEException {

		hasNativeData = false;
		
		this.label = label;
		this.fileName = fileName;
		this.tempPath = tempPath;
		data = new byte[0];
		dataLength = data.length;

		try {
			totalLength = headerSize + label.getBytes(strings[2]).length + 1 + fileName.getBytes(strings[2]).length + 1 + typeFieldSize
					+ versionFieldSize + versionFieldSize + tempPath.getBytes(strings[2]).length + 1 + data.length + trailerSize
					+ trailerBytes.length;
			pathLength = tempPath.getBytes(strings[2]).length + 1;
		} catch (UnsupportedEncodingException e) {
			throw new OLEException(e);
		}

	}

	
	/**
	 * Creates an instance from the stream
	 *
	 * @param data
	 *            The stream to parse
	 * @param offset
	 *            The startindex in the stream
	 * @throws OLEException
	 *             If the stream does not contain a valid {@link Ole10Native} object
	 */
	public Ole10Native(final byte[] data, final int offset) throws OLEException {
		this(data,offset,false);
	}
	
	/**
	 * this.hasNativeData starts true and is set to false only by the kind-1 branch. The parameter
	 * only chooses between the raw and the parsed branch.
	 */
	public Ole10Native(final byte[] data, final int offset, boolean hasNativeData) throws OLEException {

		this.hasNativeData = true;
		
		int ofs = offset;

		try {

			if (data.length < offset + 2) {
				throw new Ole10NativeException(strings[8]);
			}

			totalLength = LittleEndian.getInt(data, ofs);
			ofs += LittleEndian.INT_SIZE;

			// OfficeArtOleObject
			if (hasNativeData) {

				// Copies everything after the first four bytes of the array, regardless of offset.
				this.data = new byte[data.length - 4];
				System.arraycopy(data, 4, this.data, 0, this.data.length);

				dataLength = data.length - 4;

				byte[] dataShort = new byte[8];
				// At most 8 bytes are copied into the hex label. Shorter data leaves zeros in the
				// remaining bytes.
				System.arraycopy(this.data, 0, dataShort, 0, Math.min(this.data.length, 8));

				label = strings[5] + HexDump.toHex(dataShort);
				fileName = label;
				tempPath = label;

				try {
					pathLength = (byte) tempPath.getBytes(strings[2]).length;
				} catch (UnsupportedEncodingException e) {
					throw new Ole10NativeException(e.getMessage());
				}

				// OfficeArtOleEmbed
			} else {

				formatType = LittleEndian.getShort(data, ofs);
				ofs += 2;

				// len includes the terminator, so len-1 bytes are decoded and ofs moves past the
				// zero byte.
				int len = nullTerminatedLength(data, ofs);
				label = StringUtil.getFromCompressedUnicode(data, ofs, len - 1);
				ofs += len;

				len = nullTerminatedLength(data, ofs);
				fileName = StringUtil.getFromCompressedUnicode(data, ofs, len - 1);
				ofs += len;

				version = LittleEndian.getShort(data, ofs);
				ofs += 2;

				kind = LittleEndian.getShort(data, ofs);
				ofs += 2;

				// Only kinds 3 and 1 are accepted. Any other value throws, with the kind appended
				// to the message.
				if (kind == 3) {

					this.hasNativeData = true;
					
					pathLength = LittleEndian.getInt(data, ofs);
					ofs += 4;

					len = nullTerminatedLength(data, ofs);
					tempPath = StringUtil.getFromCompressedUnicode(data, ofs, len - 1);
					ofs += len;

					// The bytes still owed by totalLength, which excludes its own 4 bytes. With
					// totalLength 41, a 3-byte label, a 5-byte name and a 4-byte path, ofs is 29,
					// so 41-25 = 16 bytes remain, enough for the 4-byte data length.
					final int dataSize = totalLength - (ofs - 4);
					if (dataSize > 4) {
						dataLength = LittleEndian.getInt(data, ofs);
						ofs += 4;
					} else {
						throw new Ole10NativeException(strings[3]);
					}

					// Rejects negative lengths and lengths larger than the whole record before the
					// array is allocated.
					if (dataLength > totalLength || dataLength < 0) {
						throw new Ole10NativeException(strings[3]);
					}
					this.data = new byte[dataLength];
					System.arraycopy(data, ofs, this.data, 0, this.dataLength);
					ofs += dataLength;

					// read the final two characters (0x0000)
					trailerShort = LittleEndian.getShort(data, ofs);
					ofs += 2;
				} else if (kind == 1) {
					
					this.hasNativeData = false;
					
					// Skips the second 0x0001 that serialize writes in this layout. Here
					// pathLength is the character count without the terminator, unlike the other
					// constructors.
					ofs += 2;
					len = nullTerminatedLength(data, ofs);
					
					tempPath = StringUtil.getFromCompressedUnicode(data, ofs, len - 1);
					dataLength = 0;
					this.data = new byte[0];
					pathLength = tempPath.length();
				} else {
					throw new Ole10NativeException(strings[4] + kind);
				}

			}

		} catch (Ole10NativeException e) {
			throw new OLEException(e);
		}
	}

	/**
	 * Writes this object in its stream form.
	 */
	@Override
	public ByteArrayOutputStream serialize() throws OLEException {

		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			final LittleEndianOutputStream leosOut = new LittleEndianOutputStream(out);

			byte[] bytes;

			final byte[] intBytes = new byte[LittleEndian.INT_SIZE];
			// Writes the stored totalLength as is, so it must already match the bytes that follow.
			LittleEndian.putInt(intBytes, totalLength);
			out.write(intBytes);

			// A fixed 0x0002 is written in place of the parsed formatType. The array is reused
			// later for the trailer short.
			final byte[] shortBytes = new byte[] { (byte) 0x2, (byte) 0x0 };
			out.write(shortBytes);

			StringUtil.putCompressedUnicode(label, leosOut);
			out.write(0);

			StringUtil.putCompressedUnicode(fileName, leosOut);
			out.write(0);

			// Two zero bytes fill the slot that parsing reads as version.
			bytes = new byte[] { (byte) 0x0, (byte) 0x0 };
			out.write(bytes);

			// if there is data, version is 0x0003, otherwise 0x0001
			if (hasNativeData) {
			
				bytes = new byte[] { (byte) 0x3, (byte) 0x0 };
				out.write(bytes);

				// Reuses the 4-byte buffer that held totalLength.
				LittleEndian.putInt(intBytes, pathLength);
				out.write(intBytes);
			
			} else {
				// The second write fills the two bytes the parser skips for kind 1.
				bytes = new byte[] { (byte) 0x1, (byte) 0x0 }; 
				out.write(bytes);
				out.write(bytes);
			}

			StringUtil.putCompressedUnicode(tempPath, leosOut);
			out.write(0);

			if (hasNativeData) {
			
				LittleEndian.putInt(intBytes, dataLength);
				out.write(intBytes);

				out.write(data);

				LittleEndian.putShort(shortBytes, trailerShort);
				out.write(shortBytes);
			
			}
			out.write(trailerBytes);

			return out;

		} catch (final IOException e) {
			throw new OLEException(e);
		}

	}

	/**
	 * Counts bytes up to the first zero or the end of the array and adds one for the terminator.
	 * For bytes 'a','b',0 at ofs, the result is 3. With no zero byte, the result is the remaining
	 * length plus one.
	 */
	private static int nullTerminatedLength(final byte[] data, final int ofs) {
		int i = 0;
		while (i + ofs < data.length && data[ofs + i] != 0x0)
			i++;
		// add the terminating '\0' char to the length
		return ++i;
	}

	public int getTotalLength() {
		return totalLength;
	}

	public short getFormatType() {
		return formatType;
	}

	public String getLabel() {
		return label;
	}

	public String getFileName() {
		return fileName;
	}

	public short getVersion() {
		return version;
	}

	public String getTempPath() {
		return tempPath;
	}

	public int getDataLength() {
		return dataLength;
	}

	public byte[] getData() {
		return data;
	}

	public short getTrailerShort() {
		return trailerShort;
	}

	/**
	 * Indices 0 and 1 are log messages, 2 is the charset name given to getBytes, 3, 4 and 8 are
	 * exception messages, 5 is the label prefix, 6 is ENTRY_NAME and 7 is the probed entry name.
	 */
	private static final String[] strings;

	public static final String ENTRY_NAME;

	static {
		// Fills the nine table slots in order from two packed blocks. The first part of the first
		// block is 12 chars long and the first part of the second is 14; every later part's length
		// is the char just before it.
		final String[] decoded = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int partLength = 12;
		int pos = -1;
		boolean lastBlock = false;
		// the packed strings hold parts, each preceded by its length, xor-ed with a 7-byte key
		while (true) {
			pos++;
			final char[] value = packed.substring(pos, pos + partLength).toCharArray();
			int n = 0;
			do {
				int key;
				// Each char is XORed with one of seven key values, chosen by its index within the
				// part modulo 7.
				switch (n % 7) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 163;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 127;
					break;
				case 4:
					key = 111;
					break;
				case 5:
					key = 239;
					break;
				default:
					key = 255;
				}
				value[n] = (char) (value[n] ^ key);
				n++;
			} while (n < value.length);
			decoded[count++] = new String(value).intern();
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
				continue;
			}
			// Stops after the second block; otherwise the loop switches to that block and runs
			// once more.
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			partLength = 14;
			pos = -1;
			lastBlock = true;
		}
		strings = decoded;
		ENTRY_NAME = strings[6];

		// Created after the string table, during class initialisation, so it is set before
		// fromDirectory can log.
		LOGGER = LoggerFactory.getLogger(Ole10Native.class);

		headerSize = 2;
		typeFieldSize = 2;
		versionFieldSize = 2;
		pathHeaderSize = 4;
		dataHeaderSize = 4;
		// A zero trailer size means the trailer short is counted only through the explicit +2 in
		// the data-carrying constructor.
		trailerSize = 0;
	}
}
