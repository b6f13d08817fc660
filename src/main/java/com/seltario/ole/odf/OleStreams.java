/*
 * Keeps a document's bytes as one named stream inside the POIFS file system of an OLE binary part.
 * writeDocument replaces that stream, sets the icon flag and writes the file system back to the
 * part, while exportDocument copies the stream out. Both get the file system through
 * getFileSystem, which loads it lazily on first use.
 */
package com.seltario.ole.odf;

import com.seltario.ole.OLEException;
import com.seltario.ole.OleObjectBinaryPartHelper;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class OleStreams {
	
	/**
	 * The same stream name serves both writing and export.
	 */
	private static final String entryName = decode(""); 
	
	/**
	 * Uses the same modulo-7 XOR scheme as the worksheet helper, but with its own key set.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 7) {
				case 0:
					key = 81;
					break;
				case 1:
					key = 166;
					break;
				case 2:
					key = 208;
					break;
				case 3:
					key = 174;
					break;
				case 4:
					key = 235;
					break;
				case 5:
					key = 255;
					break;
				default:
					key = 36;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	public static void writeDocument(OleObjectBinaryPart part,
			byte[] document, boolean asIcon) throws OLEException {

		try {
			POIFSFileSystem fs = getFileSystem(part);

			try {
				// Any existing stream is removed first so the new one replaces it; when none
				// exists, the FileNotFoundException is ignored.
				getFileSystem(part).getRoot().getEntry(entryName).delete(); 				
			} catch (FileNotFoundException e) {
			}			
			
			getFileSystem(part).getRoot().createDocument(entryName, new ByteArrayInputStream(document));
					
			// fs is the file system cached on the part, so this flag lands in the same file system
			// that the stream was written to.
			OleObjectBinaryPartHelper.objInfoRepresentAsIcon(fs, asIcon);
			part.writePOIFSFileSystem();

		} catch (Exception e) {

			throw new OLEException(e.getMessage(), e);
		}
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns no positive count. out is closed
	 * only after a full copy, and the input stream is closed in every case.
	 */
	public static void exportDocument(OleObjectBinaryPart part, OutputStream out) throws IOException {
		
		DocumentInputStream dis = getFileSystem(part).createDocumentInputStream(entryName);
		
		byte[] buf = new byte[1024];
		int n;
		try {
			while ((n = dis.read(buf)) > 0)
				out.write(buf, 0, n);
			out.close();
		} catch (IOException e) {
			throw e; 
		} finally {
			dis.close();
		}				
	}	
	
	/**
	 * Returns the part's cached file system and initialises it on first use; an IOException from
	 * loading propagates.
	 */
	private static POIFSFileSystem getFileSystem( OleObjectBinaryPart part) throws IOException {
		
		POIFSFileSystem fs = part.getFs();
		if (fs!=null) {
			return fs;
		}
		
		try {
			part.initPOIFSFileSystem();
		} catch (IOException e) {
			throw e;
		}
		return part.getFs();

	}
}
