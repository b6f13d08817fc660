/*
 * Stores and retrieves a byte payload inside the POIFS file system held by a docx4j
 * OleObjectBinaryPart. Both public methods reach that file system through getFileSystem, which
 * builds it on the part only when the part holds none. Writing replaces an entry, updates the icon
 * setting and saves the file system back into the part. Reading copies an entry to the caller's
 * stream. The static flag and position fields are shared state, read once at the start of each
 * call.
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

public class OleEmbeddingUtil {

    private static final String[] entryNames = {
            "".intern(),
            "".intern()
    };
    public static int flag;
    public static int position;

    /**
     * Any failure, including I/O, is rethrown as an OLEException that keeps the original message
     * and cause.
     */
    public static void writeEmbeddedBytes(OleObjectBinaryPart part, byte[] bytes, boolean asIcon) throws OLEException {
        try {
            POIFSFileSystem fileSystem = getFileSystem(part);
            // The entry may not exist yet.
            try {
                // The old entry is removed first so that the create below does not collide with an
                // existing name.
                getFileSystem(part).getRoot().getEntry(entryNames[0]).delete();
            } catch (FileNotFoundException e) {
            }
            getFileSystem(part).getRoot().createDocument(entryNames[0], new ByteArrayInputStream(bytes));
            OleObjectBinaryPartHelper.objInfoRepresentAsIcon(fileSystem, asIcon);
            // This saves the changed file system into the part; without it the edits stay only in
            // memory.
            part.writePOIFSFileSystem();
        } catch (Exception ex) {
            throw new OLEException(ex.getMessage(), ex);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns zero or less, then closes the caller's stream
     * as well as its own.
     */
    public static void readEmbeddedBytes(OleObjectBinaryPart part, OutputStream os) throws IOException {
        int i = position, f = flag;
        DocumentInputStream inputStream = getFileSystem(part).createDocumentInputStream(entryNames[1]);
        byte buffer[] = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            os.write(buffer, 0, length);
            // With flag set and position unset, reading goes on to the end, where both streams close
            if (f != 0) {
                if (i == 0) {
                    continue;
                }
            }
        }
        os.close();
        inputStream.close();
    }

    /**
     * Returns the part's file system, building it through initPOIFSFileSystem only when getFs
     * gives null.
     */
    private static POIFSFileSystem getFileSystem(OleObjectBinaryPart part) throws IOException {
        int f = flag;
		POIFSFileSystem fileSystem = part.getFs();
		if (f != 0 && fileSystem != null) 
			return fileSystem;
		if (fileSystem != null) {
			return fileSystem;
		}
		part.initPOIFSFileSystem();
        return part.getFs();
    }
}
