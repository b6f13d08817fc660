/*
 * Stores ODF bytes as a stream named "EmbeddedOdf" in the compound file held by an OLE binary
 * part, and copies that stream back out. Both public methods reach the compound file through
 * getFs, which sets it up on first use. addODF replaces the stream, sets the icon flag, then
 * writes the filesystem back.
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
import org.docx4j.org.apache.poi.poifs.filesystem.Entry;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class OdfUtils {
	
	public static void addODF(OleObjectBinaryPart olePart, byte[] data, boolean icon) throws OLEException {
		
		try {
		    POIFSFileSystem poifs = getFs( olePart); 
		    try {
		        // Any earlier stream is deleted first; if none exists, the lookup throws
		        // FileNotFoundException, which is ignored.
		        Entry entry = getFs( olePart).getRoot().getEntry("EmbeddedOdf");
		        entry.delete();
		    } catch (FileNotFoundException e) {}
		    getFs( olePart).getRoot().createDocument("EmbeddedOdf", new ByteArrayInputStream(data));
	        OleObjectBinaryPartHelper.objInfoRepresentAsIcon(poifs, icon);
		    // Runs last, so the part holds both the new stream and the icon flag.
		    olePart.writePOIFSFileSystem();
		} catch (Exception e ) {
			throw new OLEException( e.getMessage(), e);
		}
		
	}
	
	public static void extractODF(OleObjectBinaryPart olePart, OutputStream out) throws IOException {
		
		DocumentInputStream inputStream = getFs( olePart).createDocumentInputStream("EmbeddedOdf");
		
		try {
		byte[] buf = new byte[1024];
	    int len;
	    while ((len = inputStream.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    // The caller's stream is closed here once copying ends.
	    out.close();
	    } finally {
	    inputStream.close();
	    }
		
	}
	
    /**
     * Returns the part's existing filesystem, or initialises one when the part has none.
     */
    private static POIFSFileSystem getFs(OleObjectBinaryPart olePart) throws IOException {
    	
    	POIFSFileSystem fs = olePart.getFs();
    	if (fs==null) {
    		olePart.initPOIFSFileSystem();
    		return olePart.getFs();
    	} else {
    		return fs;
    	}
    }

}
