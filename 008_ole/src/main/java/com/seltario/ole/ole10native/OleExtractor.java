package com.seltario.ole.ole10native;

import com.seltario.ole.OLEException;
import com.seltario.ole.header.CompoundHeader;
import com.seltario.ole.header.PackageHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleExtractor implements OleSerializable {
	
	protected static Logger logger;

	public static final String oleEntryName;

	private static final String[] strings;

	static {
		String[] unpacked = new String[8];
		int count = unpack("", '\u000f', unpacked, 0);
		unpack("", '\r', unpacked, count);
		strings = unpacked;
		oleEntryName = strings[0];
		logger = LoggerFactory.getLogger(OleExtractor.class);
	}

	/** Reverses the XOR obfuscation applied to the string constants. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
			case 0:
				key = 128;
				break;
			case 1:
				key = 9;
				break;
			case 2:
				key = 80;
				break;
			case 3:
				key = 178;
				break;
			case 4:
				key = 144;
				break;
			case 5:
				key = 221;
				break;
			default:
				key = 136;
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
			target[count++] = decode(packed.substring(index, index + length));
			index += length;
			if (index >= packed.length()) {
				return count;
			}
			length = packed.charAt(index);
			index++;
		}
	}

	private CompoundHeader header;
	private PackageHeader streamHeader;

	@Override
	public ByteArrayOutputStream toStream() throws OLEException {
		throw new UnsupportedOperationException(strings[2]);
	}

	public static OleExtractor fromFileSystem(POIFSFileSystem fileSystem)
			throws FileNotFoundException, OLEException {
		try {
			return fromDirectory(fileSystem.getRoot());
		}  catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public static OleExtractor fromDirectory(DirectoryNode directory)
			throws OLEException, FileNotFoundException {
		
		try {
			DocumentEntry dataEntry = (DocumentEntry) directory
					.getEntry(oleEntryName);
			byte[] dataBytes = new byte[dataEntry.getSize()];
			directory.createDocumentInputStream(dataEntry).read(dataBytes);
			return new OleExtractor(dataBytes);
		} catch (FileNotFoundException e) {
			logger.warn(e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	public OleExtractor(byte[] bytes) throws OLEException {
		
		this.header = new CompoundHeader(bytes);
		System.out.println(strings[1]+header.getByteOrder());
		System.out.println(strings[6]+header.getSectorSize());

		this.streamHeader = new PackageHeader(bytes, 28);
		
	}
	
	public static void main(String[] args) throws Exception{
	

		String infile = System.getProperty(strings[7]) + strings[5];
		
		OpcPackage wordMLPackage = OpcPackage.load( new java.io.File(infile)); 			
		OleObjectBinaryPart ooxp = (OleObjectBinaryPart)wordMLPackage.getParts().get( 
				new PartName(strings[4]));
		
		OleExtractor extractor = OleExtractor.fromFileSystem( ooxp.getFs() );    
		
		try {
			FileUtils.writeByteArrayToFile(new File(System.getProperty(strings[7]) + strings[3]), extractor.streamHeader.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}
