package com.seltario.ole.stream;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;

/**
 * The \3ObjInfo stream of an embedded object: three little-endian shorts, the first holding the
 * flags (0x0040 = shown as an icon), the second the clipboard format, the third the presentation
 * flags.
 */
public class ObjInfo {

	private static final String OBJ_INFO = "\3ObjInfo";
	private static final short ICON = 0x0040;

	private short flags;
	private short clipboardFormat;
	private short presentation;

	private ObjInfo(byte[] data) {
		flags = LittleEndian.getShort(data, 0);
		clipboardFormat = LittleEndian.getShort(data, 2);
		presentation = data.length < 6 ? 0 : LittleEndian.getShort(data, 4);
	}

	/**
	 * @throws FileNotFoundException when the compound file has no ObjInfo stream
	 */
	public static ObjInfo createFromEmbeddedOleObject(POIFSFileSystem poifs) throws FileNotFoundException, IOException {
		DocumentEntry entry = (DocumentEntry) poifs.getRoot().getEntry(OBJ_INFO);
		byte[] bytes = new byte[entry.getSize()];
		DocumentInputStream dis = poifs.getRoot().createDocumentInputStream(entry);
		try {
			dis.readFully(bytes);
		} finally {
			dis.close();
		}
		return new ObjInfo(bytes);
	}

	public void setIcon(boolean icon) {
		if (icon) {
			flags |= ICON;
			presentation = 1;
		} else {
			flags &= ~ICON;
			presentation = 13;
		}
	}

	public ByteArrayOutputStream getOutputStream() {
		byte[] bytes = new byte[6];
		LittleEndian.putShort(bytes, 0, flags);
		LittleEndian.putShort(bytes, 2, clipboardFormat);
		LittleEndian.putShort(bytes, 4, presentation);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(bytes, 0, bytes.length);
		return baos;
	}
}
