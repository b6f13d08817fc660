package com.seltario.ole.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.Ole10NativeException;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * The \1Ole10Native stream of an OLE package: label, file path, command and the file's bytes.
 * docx4j's class reads and writes the embedded form; a link carries no bytes and is marked as a
 * link in the type field that follows the file name.
 */
public class Ole10Native extends org.docx4j.org.apache.poi.poifs.filesystem.Ole10Native {

	private static final short TYPE_LINK = 1;

	public Ole10Native(String label, String filepath, String command, byte[] data) {
		super(labelOrFileName(label, filepath), filepath, command, data);
	}

	/**
	 * Link only: no content. A link made on a slide passes no label or command: the label is then
	 * the file's name, the command stands empty.
	 */
	public Ole10Native(String label, String filepath, String command) {
		super(labelOrFileName(label, filepath), filepath, command == null ? "" : command, new byte[0]);
		setUnknown1(TYPE_LINK);
	}

	/** A stream with an empty label does not read back: without a label, the file's name stands for it. */
	private static String labelOrFileName(String label, String filepath) {
		return label == null || label.isEmpty() ? FilenameUtils.getName(filepath) : label;
	}

	private Ole10Native(byte[] data) throws Ole10NativeException {
		super(data, 0);
	}

	public ByteArrayOutputStream getOutputStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeOut(baos);
		return baos;
	}

	public static Ole10Native createFromEmbeddedOleObject(POIFSFileSystem poifs) throws IOException {
		DocumentEntry entry = (DocumentEntry) poifs.getRoot().getEntry(OLE10_NATIVE);
		byte[] bytes = new byte[entry.getSize()];
		DocumentInputStream dis = poifs.getRoot().createDocumentInputStream(entry);
		try {
			dis.readFully(bytes);
			return new Ole10Native(bytes);
		} catch (Ole10NativeException e) {
			throw new IOException(e);
		} finally {
			dis.close();
		}
	}
}
