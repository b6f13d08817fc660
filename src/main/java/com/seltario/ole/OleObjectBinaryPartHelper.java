package com.seltario.ole;

import com.seltario.ole.stream.ObjInfo;
import com.seltario.ole.stream.Ole10Native;
import com.seltario.ole.utils.ResourceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.Entry;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edits the OLE compound file held in an OleObjectBinaryPart. Each change is written back with
 * writePOIFSFileSystem, so the part's bytes match the file system.
 */
public class OleObjectBinaryPartHelper {

	protected static Logger log = LoggerFactory.getLogger(OleObjectBinaryPartHelper.class);
	
	/**
	 * Wrapper/helper around the OleObjectBinaryPart
	 */
	public OleObjectBinaryPartHelper (OleObjectBinaryPart olePart) {
		this.olePart = olePart;
	}
	
	private OleObjectBinaryPart olePart;
	
	/**
	 * The leading control character is part of each stream name in the compound file, so lookups
	 * must include it.
	 */
	private static final String OBJ_INFO = "\3ObjInfo";
	private static final String EPRINT = "\3EPRINT";
	private static final String COMP_OBJ = "\1CompObj";
	private static final String OLE = "\1Ole";
	
	/**
	 * The part name is fixed, and callers add the part with RENAME_IF_NAME_EXISTS so repeated
	 * embeds get distinct names. Returns null rather than throwing if the name is rejected.
	 */
	public static OleObjectBinaryPart createEmbeddedObjectPartForXLSX() {
		try {
			return new OleObjectBinaryPart(
					new PartName("/xl/embeddings/oleObject1.bin"));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The part name is fixed, as above. Returns null if the name is rejected.
	 */
	public static OleObjectBinaryPart createEmbeddedObjectPartForPPTX() {
		try {
			return new OleObjectBinaryPart(
					new PartName("/ppt/embeddings/oleObject1.bin"));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void invokeTemplate(EmbeddingType embeddingType)
			throws OLEException {
		try {
			// Replaces the part's whole binary data with the template for this type, so any
			// earlier contents are lost.
			olePart.setBinaryData(ResourceUtils.getResource("com/seltario/ole/templates/"
					+ embeddingType.getTemplateName()));
		} catch (IOException e) {
			log.error("Missing OLE template: " + embeddingType.getTemplateName(), e );
			throw new OLEException("Missing OLE template: " + embeddingType.getTemplateName());
		}
	}

	public boolean deleteObjInfo() throws IOException, FileNotFoundException {

		// getEntry throws FileNotFoundException when the stream is absent, and nothing is written
		// back in that case.
		Entry entry = getFs().getRoot().getEntry(OBJ_INFO);

		boolean result = entry.delete();
		
		olePart.writePOIFSFileSystem();

		return result;
	}
	
	/**
	 * Builds the file system from the part's bytes on first use. Returns null when there is no
	 * part.
	 */
	private POIFSFileSystem getFs() throws IOException {
		if (olePart == null) {
			log.error("No OleObjectBinaryPart");
			return null;
		}
		POIFSFileSystem fs = olePart.getFs();
		if (fs==null) {
			olePart.initPOIFSFileSystem();
			return olePart.getFs();			
		}
		return fs;
	}

	public void createOleNativeStream(String label, String filepath,
			String command, byte[] data) throws OLEException {

		// createDocument does not replace an existing entry, so any old Ole10Native stream is
		// removed first. A missing stream, or any other failure here, is ignored.
		try {
		    // Delete the old Ole10Native if it exists
		    Entry entry = getFs().getRoot().getEntry("\1Ole10Native");
		    entry.delete();
		} catch (Exception e) {
			// Doesn't matter if it doesn't exist
		}
		
		try {
			Ole10Native ole10Native = new Ole10Native(label, filepath, command, data);

			getFs().getRoot().createDocument(
					"\1Ole10Native",
					new ByteArrayInputStream(ole10Native.getOutputStream().toByteArray()));
			
			olePart.writePOIFSFileSystem();

		} catch (IOException e) {
			throw new OLEException(e);
		}
	}
	
	// link only, no content
	public void createOleNativeStream(String label, String filepath,
			String command) throws OLEException {

		// Any old Ole10Native stream is removed first, because createDocument does not replace an
		// entry. A missing stream is ignored.
		try {
		    // Delete the old Ole10Native if it exists
		    Entry entry = getFs().getRoot().getEntry("\1Ole10Native");
		    entry.delete();
		} catch (Exception e) {
			// Doesn't matter if it doesn't exist
		}
		
		try {
			// Without data, the native stream records only label, path and command.
			Ole10Native ole10Native = new Ole10Native(label, filepath, command);

			getFs().getRoot().createDocument(
					"\1Ole10Native",
					new ByteArrayInputStream(ole10Native.getOutputStream().toByteArray()));
			
			olePart.writePOIFSFileSystem();

		} catch (IOException e) {
			throw new OLEException(e);
		}
	}

	public Ole10Native getOleNativeStream() throws OLEException, IOException {
		// Reads olePart.getFs() directly, so unlike getFs() the file system is not initialised
		// here.
		return Ole10Native.createFromEmbeddedOleObject(olePart.getFs());
	}

	public boolean deleteEPRINTStream() throws IOException, FileNotFoundException {

		// getEntry throws FileNotFoundException when the stream is absent, and nothing is written
		// back in that case.
		Entry entry = getFs().getRoot().getEntry(EPRINT);

		boolean result = entry.delete();
		
		olePart.writePOIFSFileSystem();

		return result;
	}

	public boolean deleteCompObjStream() throws IOException, FileNotFoundException {

		Entry entry = getFs().getRoot().getEntry(COMP_OBJ);

		boolean result = entry.delete();
		
		olePart.writePOIFSFileSystem();

		return result;
	}

	public boolean deleteOLEStream() throws IOException, FileNotFoundException {

		Entry entry = getFs().getRoot().getEntry(OLE);

		boolean result = entry.delete();
		
		olePart.writePOIFSFileSystem();

		return result;
	}

	/**
	 * @param icon - show as icon or not
	 */
	protected void objInfoRepresentAsIcon(boolean icon) throws OLEException,
			FileNotFoundException, IOException {
		try {
			// Get the old ObjInfo bytes
			ObjInfo objInfo = ObjInfo.createFromEmbeddedOleObject(getFs());
			objInfo.setIcon(icon);

			ByteArrayOutputStream baos = objInfo.getOutputStream();
			byte[] objInfoBytes = baos.toByteArray();

			// Delete the old ObjInfo
			Entry entry = getFs().getRoot().getEntry(OBJ_INFO);

			entry.delete();
			// Add the new ObjInfo
			getFs().getRoot().createDocument(OBJ_INFO,
					new ByteArrayInputStream(objInfoBytes));

		} catch (FileNotFoundException e) {
			// A template with no ObjInfo stream reaches the caller as FileNotFoundException, which
			// the slide and worksheet helpers ignore.
			throw e;
		}

		olePart.writePOIFSFileSystem();

	}

	/**
	 * Updates the ObjInfo stream of the given POIFSFileSystem directly,
	 * without writing it back to a part.
	 */
	public static void objInfoRepresentAsIcon(
			POIFSFileSystem poifs, boolean icon) throws OLEException,
			FileNotFoundException, IOException {

		// Get the old ObjInfo bytes
		ObjInfo objInfo = ObjInfo.createFromEmbeddedOleObject(poifs);
		// Nothing is written back to any part, so the caller must persist poifs itself.
		objInfo.setIcon(icon);

		ByteArrayOutputStream baos = objInfo.getOutputStream();
		byte[] objInfoBytes = baos.toByteArray();

		// Delete the old ObjInfo
		Entry entry = poifs.getRoot().getEntry(OBJ_INFO);

		entry.delete();
		// Add the new ObjInfo
		poifs.getRoot().createDocument(OBJ_INFO,
				new ByteArrayInputStream(objInfoBytes));

	}
	
}
