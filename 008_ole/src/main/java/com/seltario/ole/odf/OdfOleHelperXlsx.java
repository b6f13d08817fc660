/*
 * Embeds or links a PDF, ODP, ODS or ODT document as an OLE object on a worksheet of the
 * spreadsheet package. Each public method first gets a preview picture, either rendered from the
 * type and label or supplied by the caller. The embed path goes through attachObject, which writes
 * the document bytes into a new binary part tied to the worksheet. The link path goes through the
 * six-argument linkUsingImage, which records an external link in the workbook instead. Both paths
 * then add a shape to the worksheet's VML part and append an oleObject entry to the worksheet,
 * creating its oleObjects list if needed.
 */
package com.seltario.ole.odf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;
import com.seltario.ole.OleHelper;
import com.seltario.ole.embed.OleEmbedBuilder;
import com.seltario.ole.image.EmbeddingImageRenderer;

import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Worksheet;

public class OdfOleHelperXlsx extends OleHelper {
	
	/**
	 * Four error texts, filled once at class load: slot 0 for render failures, 1 for a missing
	 * workbook part, 2 for an unsupported type and 3 for a null image.
	 */
	private static final String[] messages;
	
	static {
		String[] decoded = new String[4];
		int count = 0;
		// messages are stored as two blocks of length-prefixed, encoded segments
		count = decodeBlock("", (char) 0x15, decoded, count);
		// The second block continues from the slot count the first block returned.
		decodeBlock("", '<', decoded, count);
		messages = decoded;
	}
	
	/**
	 * Every failure in attachObject and linkUsingImage is logged here before it is rethrown.
	 */
	protected static Logger logger = LoggerFactory
			.getLogger(OdfOleHelperXlsx.class);
	
	static final ObjectFactory objectFactory = Context.getsmlObjectFactory();		
	
	/**
	 * The caller passes the first segment's length, and each later segment is preceded by one char
	 * holding its length. For example, with firstLength 2, the block "ab" + (char) 1 + "c" yields
	 * "ab" then "c". The method returns the next free slot in out.
	 */
	private static int decodeBlock(String block, char firstLength, String[] out, int count) {
		int length = block.length();
		int segmentLength = firstLength;
		int pos = 0;
		while (true) {
			out[count++] = decode(block.substring(pos, pos + segmentLength));
			pos += segmentLength;
			if (pos >= length) {
				return count;
			}
			// the next segment's length precedes it
			segmentLength = block.charAt(pos);
			// Skips past the length char so the substring starts at the segment's data.
			pos++;
		}
	}
	
	/**
	 * XORs each char with one of seven fixed keys picked by its index modulo 7, so index 7 reuses
	 * index 0's key; the result is interned.
	 */
	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 7) {
				case 0:
					key = 206;
					break;
				case 1:
					key = 151;
					break;
				case 2:
					key = 13;
					break;
				case 3:
					key = 158;
					break;
				case 4:
					key = 126;
					break;
				case 5:
					key = 75;
					break;
				default:
					key = 193;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * The superclass keeps the package as pkg, which linkUsingImage uses to reach the workbook
	 * part.
	 */
	public OdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
		super(pkg);
	}
	
	/**
	 * Always embeds in icon form, with the icon image and its content type both taken from the
	 * same renderer.
	 */
	public void embedUsingIcon( WorksheetPart ooxmlPart, 
			int[] position, EmbeddingType type, byte[] document,
			String label) throws OLEException {
		EmbeddingImageRenderer iconBuilder = new EmbeddingImageRenderer();
		byte[] image = null;
		try {
			image = iconBuilder.renderEmbedding(type, label);
		} catch (IOException e) {
			throw new OLEException(OdfOleHelperXlsx.messages[0], e);
		}        
		
		attachObject(ooxmlPart, position, type, document, image, true, iconBuilder.getContentType());		
	}  
	
	/**
	 * Displays the object as content rather than as an icon, passing asIcon false.
	 */
	public void embedEditInPlace( WorksheetPart ooxmlPart, 
			int[] position, EmbeddingType type, byte[] document, 
			byte[] image, String contentType) throws OLEException {			
		if (image == null) {
			// generate a preview image
			EmbeddingImageRenderer iconBuilder = new EmbeddingImageRenderer();
			try {
				image = iconBuilder.renderEmbedding(type, null);
			} catch (IOException e) {
				throw new OLEException(OdfOleHelperXlsx.messages[0], e);
			}        
			// A caller's contentType is dropped here, so the generated image goes on with a null
			// content type.
			contentType = null;
		}
		
		attachObject(ooxmlPart, position, type, document, image, false, contentType);
	}	
	
	private void attachObject(WorksheetPart ooxmlPart, int[] position, EmbeddingType type, byte[] document, byte[] image, boolean asIcon, String contentType) throws OLEException {
		
		// The type is checked before any part is created, so an unsupported or null type leaves
		// the package untouched.
		if (type==null
				|| !(type.equals(EmbeddingType.PDF)
						|| type.equals(EmbeddingType.ODP)
						|| type.equals(EmbeddingType.ODS)
						|| type.equals(EmbeddingType.ODT))) {
			throw new OLEException(OdfOleHelperXlsx.messages[2]);
		}
		
		// Create and attach binary data part
		OleObjectBinaryPart binary;
		try {
			binary = OleEmbedding.createEmbeddingPart();

			// Renames the new part if its name is already taken; the relationship id returned here
			// is later stored in the oleObject entry.
			Relationship r = ooxmlPart.addTargetPart(binary, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			OleEmbedding pptOle = new OleEmbedding(binary);
			pptOle.writeEmbeddingData(type);
			// The OLE header data is written before the document stream is stored in the same
			// binary part.
			OleStreams.writeDocument(binary,document, asIcon);

			OleEmbedBuilder oleShapeBuilder = new OleEmbedBuilder(getVmlPart(ooxmlPart));				
			attachShape(oleShapeBuilder, ooxmlPart, position, image, contentType);

			// Ensure OleObjects element exists in Worksheet
			CTOleObjects oleObjects = ((Worksheet)ooxmlPart.getContents()).getOleObjects();
			// The list is created only on the first object for this worksheet and reused on later
			// calls.
			if (oleObjects==null) {
				oleObjects = objectFactory.createCTOleObjects();
				((Worksheet)ooxmlPart.getContents()).setOleObjects(oleObjects);
			}

			// Create OleObject
			CTOleObject oleObject = oleShapeBuilder.createObject(type, r.getId(), asIcon);
			oleObjects.getOleObject().add(oleObject);

		} catch (OLEException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}				
	}
	
	/**
	 * Renders a labelled icon and links it, using the renderer's content type.
	 */
	public void linkUsingIcon( WorksheetPart ooxmlPart, 
			int[] position, EmbeddingType type,
			String target, String label) throws OLEException {
		
		EmbeddingImageRenderer iconBuilder = new EmbeddingImageRenderer();
		byte[] image = null;
		try {
			image = iconBuilder.renderEmbedding(type, label);
		} catch (IOException e) {
			throw new OLEException(OdfOleHelperXlsx.messages[0], e);
		}        
		
		linkUsingImage(ooxmlPart, position, type, target, image, iconBuilder.getContentType());
		
	}  
	/**
	 * Passes a null content type along with the caller's image.
	 */
	public void linkUsingImage( WorksheetPart ooxmlPart, 
			int[] position, EmbeddingType type,
			String target, byte[] image) throws OLEException {
		
		linkUsingImage(ooxmlPart, position, type, target, image, null);
		
	}  
	
	public void linkUsingImage( WorksheetPart ooxmlPart, 
			int[] position, EmbeddingType type,
			String target, byte[] image, String contentType) throws OLEException {
		
		if (type==null
				|| !(type.equals(EmbeddingType.PDF)
						|| type.equals(EmbeddingType.ODP)
						|| type.equals(EmbeddingType.ODS)
						|| type.equals(EmbeddingType.ODT))) {
			throw new OLEException(OdfOleHelperXlsx.messages[2]);
		}
		
		try {
			// Add external link
			WorkbookPart workbookPart = pkg.getWorkbookPart();
			// The external link is stored in the workbook part, so linking cannot proceed without
			// one.
			if (workbookPart==null) throw new OLEException(OdfOleHelperXlsx.messages[1]);
	
			// Unlike embedEditInPlace, no preview is rendered here when the image is null.
			if (image==null ) throw new OLEException(OdfOleHelperXlsx.messages[3]);
			
			OleEmbedBuilder.addExternalLink(workbookPart, target, type.getProgId() );
			
			OleEmbedBuilder oleShapeBuilder = new OleEmbedBuilder(getVmlPart(ooxmlPart));				
			attachShape(oleShapeBuilder, ooxmlPart, position, image, contentType);
			
			// Ensure OleObjects element exists in Worksheet
			CTOleObjects oleObjects = ((Worksheet)ooxmlPart.getContents()).getOleObjects();
			if (oleObjects==null) {
				oleObjects = objectFactory.createCTOleObjects();
				((Worksheet)ooxmlPart.getContents()).setOleObjects(oleObjects);
			}

			// Create OleObject
			CTOleObject oleObject = oleShapeBuilder.createLinkedObject(type.getProgId(), 1);
			
			oleObjects.getOleObject().add(oleObject);

		} catch (OLEException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}				
	}		
}
