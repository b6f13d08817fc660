package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.OleObjectBinaryPartHelper;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.Entry;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Reads and writes the PDF held in the CONTENTS stream of an OLE part's compound file.
 */
public class PdfUtils {

	/**
	 * 
	 * @param olePart
	 * @param data
	 * @param icon
	 * @throws OLEException
	 */
	public static void addPDF(OleObjectBinaryPart olePart, byte[] data, boolean icon) throws OLEException {

		try {
						
			POIFSFileSystem poifs = getFs(olePart);
					
			// Deleting first means a repeated call replaces the PDF rather than adding a second
			// entry with the same name. A missing entry just means none was stored yet.
			try {
				Entry entry = poifs.getRoot().getEntry("CONTENTS");
				entry.delete();
			} catch (FileNotFoundException e) {
				// PDF hasn't been embedded before
			}
			// getFs returns the same filesystem as above, since the first call initialised it.
			getFs(olePart).getRoot().createDocument("CONTENTS", new ByteArrayInputStream(data));
						
            // Flag as icon/non icon
		    OleObjectBinaryPartHelper.objInfoRepresentAsIcon(poifs, icon);
			
			// Runs last so the stored part includes both the new CONTENTS and the icon flag.
			olePart.writePOIFSFileSystem();			
			
		} catch (Exception e) {
			throw new OLEException(e.getMessage(), e);
		}
		
					
	}
	
	/**
	 * Copies CONTENTS to out in 1024-byte chunks, and closes out on return.
	 */
	public static void extractPDF(OleObjectBinaryPart olePart, OutputStream out) throws IOException {
		
		DocumentInputStream inputStream = getFs(olePart).createDocumentInputStream("CONTENTS");			
		try {
		byte[] buf = new byte[1024];
		int len;			
		while ( (len=inputStream.read(buf)) > 0) {				
			out.write(buf, 0, len);			
		}
		out.close();
		} finally {
		inputStream.close();		
		}
	}
	
	/**
	 * Get the POIFSFileSystem for this part,
	 * creating or initialising it if necessary.
	 * 
	 * @return
	 * @throws IOException
	 */
	private static POIFSFileSystem getFs(OleObjectBinaryPart olePart) throws IOException {
		// Initialisation of the POIFS filesystem is deferred
		POIFSFileSystem fs = olePart.getFs();
		// The filesystem is set up on first access only.
		if (fs==null) {
			olePart.initPOIFSFileSystem();
			return olePart.getFs();
		}
		return fs;		
	}
}
