/*
 * Parses a byte stream from an OLE compound-file directory into an OleHeader and an OleObjectData
 * body. Its main method loads a docx package, takes one embedded OLE binary part, parses it and
 * writes the body's serialized bytes to a file. fromFileSystem and fromDirectory find the stream
 * by a name from the static string table and pass all its bytes to the constructor. The
 * constructor prints two header values and starts the body at offset 28, where OleHeader's fixed
 * fields end. Two packed literals fill the string table once, at class load.
 */
package com.seltario.ole.c;

import com.seltario.ole.OLEException;
import com.seltario.ole.b.OleHeader;
import com.seltario.ole.b.OleObjectData;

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
    protected static Logger LOG;
    public static final String label;

    private OleHeader header;
    private OleObjectData body;

    private static final String[] strings;

    static {
        // The first unpack starts at slot 0 with an 8-char first segment and returns the next free
        // slot. The second continues there with a first segment of length 'K' (75). Together they
        // must fit in ten slots or the array store throws.
        String[] decoded = new String[10];
        int count = unpack("", 8, decoded, 0);
        unpack("", 'K', decoded, count);
        strings = decoded;
        label = strings[3];
        LOG = LoggerFactory.getLogger(OleExtractor.class);
    }

    @Override
    public ByteArrayOutputStream toStream() throws OLEException {
        // This always throws; only the body is serialized, as main does directly.
        throw new UnsupportedOperationException(strings[8]);
    }

    public static OleExtractor fromFileSystem(POIFSFileSystem fs) throws FileNotFoundException, OLEException {
        try {
            return fromDirectory(fs.getRoot());
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new OLEException(e);
        }
    }

    public static OleExtractor fromDirectory(DirectoryNode node) throws OLEException, FileNotFoundException {
        try {
            // The stream name comes from slot 5.
            DocumentEntry entry = (DocumentEntry) node.getEntry(strings[5]);
            byte[] buffer = new byte[entry.getSize()];
            node.createDocumentInputStream(entry).read(buffer);

            return new OleExtractor(buffer);
        } catch (FileNotFoundException e) {
            LOG.warn(e.getMessage());
            throw e;
        } catch (Exception e) {
            throw new OLEException(e);
        }
    }

    public OleExtractor(byte[] data) throws OLEException {
        // OleHeader throws OLEException for fewer than 28 bytes, so a short stream fails here
        // before anything is printed.
        header = new OleHeader(data);
        System.out.println(strings[4] + header.getByteOrder());
        System.out.println(strings[2] + header.getFatSectorCount());
        // Offset 28 skips exactly the bytes OleHeader consumed.
        body = new OleObjectData(data, 28);

    }

    public static void main(String[] args) throws Exception {
        // If the system property named by slot 0 is unset, getProperty returns null and the path
        // begins with "null".
        File docx = new File(System.getProperty(strings[0]) + strings[9]);
        OpcPackage docxObject = OpcPackage.load(docx);
        // A missing part gives null, and getFs then throws NullPointerException; a part of another
        // type fails the cast.
        OleObjectBinaryPart part = (OleObjectBinaryPart) docxObject.getParts().get(new PartName(strings[1]));

        POIFSFileSystem fs = part.getFs();
        OleExtractor ole = fromFileSystem(fs);
        try {
            // The output path is built the same way from slots 7 and 6. A write failure is printed
            // and main returns normally.
            FileUtils.writeByteArrayToFile(new File(System.getProperty(strings[7]) + strings[6]), ole.body.toStream());
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    // A packed literal holds consecutive segments; every segment after the first is preceded by a char giving its length
    private static int unpack(String packed, int firstLength, String[] target, int count) {
        int position = 0;
        int length = firstLength;
        while (true) {
            target[count++] = decode(packed.substring(position, position + length));
            position += length;
            if (position >= packed.length()) {
                return count;
            }
            length = packed.charAt(position);
            position++;
        }
    }

    // XORs every char with a repeating seven-value key
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= keyAt(index);
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                // These keys differ from ObjectHeader's, so each class's literals decode only with
                // its own keyAt.
                return 67;
            case 1:
                return 114;
            case 2:
                return 56;
            case 3:
                return 5;
            case 4:
                return 93;
            case 5:
                return 94;
            default:
                return 81;
        }
    }
}
