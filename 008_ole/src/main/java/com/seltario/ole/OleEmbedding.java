package com.seltario.ole;

import com.seltario.ole.image.BinaryEncoder;
import com.seltario.ole.ole10native.Ole10Native;
import com.seltario.ole.ole10native.SmallHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleEmbedding {
	
	protected static Logger logger;
	
	private OleObjectBinaryPart binaryPart = null;

	private static final String[] STRINGS;

	// Decodes the string table: length-prefixed chunks, each XORed with a repeating 7-value key.
	static {
		String[] decoded = new String[10];
		int count = decodeStrings("", '\u001a', decoded, 0);
		decodeStrings("", '\u0004', decoded, count);
		STRINGS = decoded;
		logger = LoggerFactory.getLogger(OleEmbedding.class);
	}

	private static int decodeStrings(String data, int firstLength, String[] out, int count) {
		int length = data.length();
		int chunkLength = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
					case 0:
						key = 135;
						break;
					case 1:
						key = 18;
						break;
					case 2:
						key = 131;
						break;
					case 3:
						key = 162;
						break;
					case 4:
						key = 30;
						break;
					case 5:
						key = 92;
						break;
					default:
						key = 130;
						break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			out[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= length) {
				return count;
			}
			chunkLength = data.charAt(pos);
			pos++;
		}
	}

	public OleEmbedding(OleObjectBinaryPart binaryPart) {
		this.binaryPart = binaryPart;
	}
	
	//Creates a new binary part; use a non-null binaryPart
	//if using this class for editing or replacing OLE data.
	public static OleObjectBinaryPart createEmbeddingPart() {
		OleObjectBinaryPart oolep = null;
		try {
			oolep = new OleObjectBinaryPart(new PartName(STRINGS[1]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return oolep;
	}
	
	public static OleObjectBinaryPart createNativePart() {
		OleObjectBinaryPart oolep = null;
		try {
			oolep = new OleObjectBinaryPart(new PartName(STRINGS[2]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return oolep;
	}
	
	public void writeEmbeddingData(EmbeddingType embeddingType) throws OLEException {
		try {
			this.binaryPart.setBinaryData(BinaryEncoder.readBytes(STRINGS[0] + embeddingType.getSuffix()));
		} catch (IOException e) {
			logger.error(STRINGS[6] + embeddingType.getSuffix(), e);
			throw new OLEException(STRINGS[6] + embeddingType.getSuffix());
		}
	}

	public boolean deleteNativeEntry() throws IOException, FileNotFoundException {
		boolean res = this.getFileSystem().getRoot().getEntry(STRINGS[3]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return res;
	}
	
	//Returns the POI file system, initialising it when missing; null without a binary part.
	private POIFSFileSystem getFileSystem() throws IOException {
		POIFSFileSystem res = null;
		
		if(this.binaryPart != null) {
			res = this.binaryPart.getFs();
		} else {
			logger.error(STRINGS[7]);
			return null;
		}
		
		if(res != null) {
			return res;
		} else {
			this.binaryPart.initPOIFSFileSystem();
			res = this.binaryPart.getFs();
			return res;
		}
	}

	//Replaces the native data entry with the given contents.
	public void replaceNativeData(String label, String origLocation, String tempLocation, byte[] input) throws OLEException  {
		try {
			this.getFileSystem().getRoot().getEntry(STRINGS[9]).delete();
		} catch (Exception e) {
			//Do Nothing, may be on first write
		}
		
		try {
			Ole10Native ole10Native = new Ole10Native(label, origLocation, tempLocation, input);
			this.getFileSystem().getRoot().createDocument(STRINGS[9], new ByteArrayInputStream(ole10Native.serialize().toByteArray()));
			this.binaryPart.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}
	
	//Replaces the native data entry; the file itself still has
	//to be written to the relationship part separately.
	public void replaceNativeData(String label, String origLocation, String tempLocation) throws OLEException {
		try {
			this.getFileSystem().getRoot().getEntry(STRINGS[9]).delete();
		} catch (Exception e) {
			//Do Nothing, might be the first time
		}
		try {
			Ole10Native ole10Native = new Ole10Native(label, origLocation, tempLocation);
			this.getFileSystem().getRoot().createDocument(STRINGS[9], new ByteArrayInputStream(ole10Native.serialize().toByteArray()));
			this.binaryPart.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}
	
	public Ole10Native readNativeData() throws OLEException, IOException {
		Ole10Native o = Ole10Native.fromFileSystem(this.binaryPart.getFs());
		return o;
	}
	
	public boolean deletePackageEntry() throws IOException, FileNotFoundException {
		boolean res = this.getFileSystem().getRoot().getEntry(STRINGS[5]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return res;
	}

	public boolean deleteLinkEntry() throws IOException, FileNotFoundException {
		boolean res = this.getFileSystem().getRoot().getEntry(STRINGS[4]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return res;
	}

	public boolean deleteHeaderEntry() throws IOException, FileNotFoundException {
		boolean res = this.getFileSystem().getRoot().getEntry(STRINGS[8]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return res;
	}

	//Rewrites the header entry with the given flag and writes the file system back.
	protected void updateEmbeddedEntry(boolean isEmbedded) throws OLEException, FileNotFoundException, IOException {
		SmallHeader sH = null;
		byte [] nc = null;
		try {
			sH = SmallHeader.fromFileSystem(this.getFileSystem());
			sH.setCompressed(isEmbedded);
			ByteArrayOutputStream baos = sH.toStream();
			nc = baos.toByteArray();
			DirectoryNode root = this.getFileSystem().getRoot();
			root.getEntry(STRINGS[3]).delete();
			this.getFileSystem().getRoot().createDocument(STRINGS[3], new ByteArrayInputStream(nc));
		} catch (FileNotFoundException e) {
			throw e;
		} 
		this.binaryPart.writePOIFSFileSystem();
	}
	
	//Changes the flag in the header entry of the given file system only.
	public static void updateEmbeddedEntry(POIFSFileSystem fs, boolean isEmbedded) throws OLEException, FileNotFoundException, IOException {
		SmallHeader sH = null;
		byte [] nc = null;
		sH = SmallHeader.fromFileSystem(fs);
		sH.setCompressed(isEmbedded);
		ByteArrayOutputStream baos = sH.toStream();
		nc = baos.toByteArray();
		DirectoryNode root = fs.getRoot();
		root.getEntry(STRINGS[3]).delete();
		fs.getRoot().createDocument(STRINGS[3], new ByteArrayInputStream(nc));
	}
}
