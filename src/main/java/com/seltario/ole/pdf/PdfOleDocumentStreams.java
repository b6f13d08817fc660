/*
 * Stores a byte payload as one named document entry in the POIFS file system of an OLE object
 * binary part, and copies it back out. writeDocument lazily sets up the file system, replaces any
 * entry of that name, records the icon flag through OleObjectBinaryPartHelper and writes the file
 * system back to the part. readDocument streams the same entry into a caller's output stream. Both
 * use the shared entry name in documentName and getFileSystem for lazy setup.
 */
package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.OleObjectBinaryPartHelper;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Reads and writes the document stream held in the file system
 * of an OLE object binary part.
 */
public class PdfOleDocumentStreams {
	
	private static final String documentName = unmask("");
	
	public static void writeDocument(OleObjectBinaryPart part, byte[] bytes, boolean asIcon ) throws OLEException{
		try{
			POIFSFileSystem fileSystem = getFileSystem(part);
			try{
				// Deleting first means a repeated write replaces the entry instead of meeting a
				// duplicate name. When no such entry exists, getEntry throws
				// FileNotFoundException, which is deliberately ignored.
				fileSystem.getRoot().getEntry(documentName).delete();
			}catch (FileNotFoundException ignore){}
			// The file system is set up by now, so this second getFileSystem call returns the same
			// instance as fileSystem.
			getFileSystem(part).getRoot().createDocument(documentName, new ByteArrayInputStream(bytes));
			OleObjectBinaryPartHelper.objInfoRepresentAsIcon(fileSystem, asIcon);
			// This runs last so the serialized part holds both the new entry and the icon flag.
			part.writePOIFSFileSystem();
		} catch ( Exception e ){
			// Any failure, including IOException from setup, leaves as OLEException with the
			// original cause kept.
			throw new OLEException(e.getMessage(), e);
		}
	}

	public static void readDocument(OleObjectBinaryPart part, OutputStream toWriteTo) throws IOException {
		DocumentInputStream  inputStream = getFileSystem(part).createDocumentInputStream(documentName);
		try {
		byte[] buffer = new byte[1024];
		int length;
		while ((length = inputStream.read(buffer)) > 0) {
			toWriteTo.write(buffer, 0, length);
		}
		// The caller's stream is closed here, so nothing more can be written to it afterwards.
		toWriteTo.close();
		} finally {
		inputStream.close();
		}
	}

	private static POIFSFileSystem getFileSystem(OleObjectBinaryPart part) throws IOException {
		POIFSFileSystem fileSystem = null;
		try{
			// A null file system means it is not set up yet. After initPOIFSFileSystem, later
			// calls reuse that instance.
			if( (fileSystem = part.getFs()) == null){
				part.initPOIFSFileSystem();
				fileSystem = part.getFs();
			}
		}catch (IOException e){
			throw e;
		}
		return fileSystem;
	}

	// xors every character with a repeating seven-value mask
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int j = 0; j < chars.length; j++) {
			int mask;
			switch (j % 7) {
				case 0:
					mask = 100;
					break;
				case 1:
					mask = 120;
					break;
				case 2:
					mask = 84;
					break;
				case 3:
					mask = 118;
					break;
				case 4:
					mask = 86;
					break;
				case 5:
					mask = 77;
					break;
				default:
					mask = 46;
					break;
			}
			chars[j] = (char) (chars[j] ^ mask);
		}
		return new String(chars).intern();
	}
}
