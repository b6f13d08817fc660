package com.seltario.ole.pdf;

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
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;

/**
 * Embeds or links PDF files as OLE objects in a worksheet.
 */
public class PdfOleHelperXlsx extends OleHelper {

	protected static Logger logger =
            LoggerFactory.getLogger(PdfOleHelperXlsx.class);

	public PdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
		super(pkg);
	}
	
	/**
	 * Embed a PDF as an OLE object, previewed by an image of its first page
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param pdfBytes
	 * @throws OLEException
	 */
	public void embed( WorksheetPart sheet, int[] anchorLocation, byte[] pdfBytes)
									throws OLEException {

		PdfPageRenderer renderer = new PdfPageRenderer(pdfBytes);
		byte[] newImageBytes = renderer.renderFirstPage();	
	    String mime =renderer.getMimeType();
	    
	    embedUsingImage(sheet,  anchorLocation, pdfBytes, 
	    		newImageBytes, mime);
	}
	
	/**
	 * Embed a PDF as an OLE object,
	 * using an icon.
	 * 
	 * This method will not generate thumbnails.
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param pdfBytes
	 * @param caption
	 * @throws OLEException
	 */
	public void embedUsingIcon(WorksheetPart sheet, int[] anchorLocation, byte[] pdfBytes,
						String caption)
					throws OLEException {
		
		EmbeddingImageRenderer renderer = new EmbeddingImageRenderer();
		byte[] imageBytes;
		try {
			imageBytes = renderer.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(errorMessages[0], e);
		}
		
		addEmbeddedOle(sheet,  anchorLocation, pdfBytes, 
				imageBytes, true, renderer.getContentType());
		
	}
	
	/**
	 * Embed a PDF as an OLE object.
	 * 
	 * You may use whatever thumbnail generator you like to
	 * generate imageBytes.  
	 * 
	 * @param pdfBytes
	 * @param imageBytes  The image bytes, as eg PNG or GIF 
	 * 
	 * @throws OLEException
	 */
	public void embedUsingImage( WorksheetPart sheet, int[] anchorLocation, byte[] pdfBytes,
							byte[] imageBytes, String mime)
					throws OLEException {
		
		addEmbeddedOle(sheet,  anchorLocation, pdfBytes, 
				imageBytes, false, mime);
	}
	
	private void addEmbeddedOle( WorksheetPart sheet, int[] anchorLocation, byte[] sourceFile,
			byte[] imageBytes, boolean embedFile, String mime)
	throws OLEException  {

		boolean isXlsx = true;
	
		try {
			
			//1. create an object part and add it to the worksheet part
			//2. add a new relationship to the new ole object part
			OleObjectBinaryPart oolePart = OleEmbedding.createEmbeddingPart();
			Relationship r = sheet.addTargetPart(oolePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			//3. write the embedding data and the PDF stream
			OleEmbedding e = new OleEmbedding(oolePart);
			e.writeEmbeddingData( EmbeddingType.PDF);
			
			PdfOleDocumentStreams.writeDocument(oolePart, sourceFile, isXlsx);
			
			if (imageBytes==null) {
				
				PdfPageRenderer renderer = new PdfPageRenderer(sourceFile);
				imageBytes = renderer.renderFirstPage();	
			    mime =renderer.getMimeType();
			    
			}
			
			//4. add preview image to the anchor of the vml image part of the worksheet
			OleEmbedBuilder oleEmbBuilder = new OleEmbedBuilder(getVmlPart(sheet));		
			attachObject(oleEmbBuilder, sheet, anchorLocation, imageBytes, mime);
			
			// 5. create the oleObjects element if needed,
			// and add the ole-object element to the worksheet
			CTOleObjects oleObjs = ((org.xlsx4j.sml.Worksheet)sheet.getContents()).getOleObjects();
			if (oleObjs==null) {
				oleObjs = objectFactory.createCTOleObjects();
				((org.xlsx4j.sml.Worksheet)sheet.getContents()).setOleObjects(oleObjs);
			}
			
			CTOleObject ctOleObject = oleEmbBuilder.createObject(EmbeddingType.PDF, r.getId(), isXlsx);
			
			oleObjs.getOleObject().add( ctOleObject );
			
			
		} catch (OLEException exc) {
			logger.error(exc.getMessage(), exc);			
			throw exc;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}
		
	}

	/**
	 * Include a link to a PDF file, not using an icon
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param targetURL
	 * @param pdfBytes
	 * @throws OLEException
	 */
	public void link(WorksheetPart sheet, int[] anchorLocation,
							String targetURL, byte[] pdfBytes) 
									throws OLEException {
		
		PdfPageRenderer renderer = new PdfPageRenderer(pdfBytes);
		byte[] newImageBytes = renderer.renderFirstPage();		

	    String mime =renderer.getMimeType();
	    
		linkUsingImage(sheet, anchorLocation,
				targetURL, newImageBytes, mime);
	}

	/**
	 * Include a link to a PDF file, using an icon
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param targetURL
	 * @param caption
	 * @throws OLEException
	 */
	public void linkUsingIcon( WorksheetPart sheet, int[] anchorLocation,
			String targetURL, String caption) 
	throws OLEException {
		
		EmbeddingImageRenderer renderer = new EmbeddingImageRenderer();
		byte[] imageBytes;
		try {
			imageBytes = renderer.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(errorMessages[0], e);
		}
			
		addLinkedOle(sheet, anchorLocation,
				targetURL, imageBytes, true, renderer.getContentType() );
			
	}

	/**
	 * Include a link to a PDF file.
	 * 
	 * You may use whatever thumbnail generator you like to
	 * generate imageBytes.  
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param targetURL
	 * @param imageBytes The image bytes, as eg PNG or GIF 
	 * @throws OLEException
	 */
	public void linkUsingImage( WorksheetPart sheet, int[] anchorLocation,
			String targetURL, byte[] imageBytes) 
	throws OLEException {
		
		linkUsingImage(sheet, anchorLocation,
				targetURL, imageBytes, null);
			
	}

	/**
	 * Include a link to a PDF file.
	 * 
	 * You may use whatever thumbnail generator you like to
	 * generate imageBytes.  
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param targetURL
	 * @param imageBytes  The image bytes, as eg PNG or GIF 
	 * @param mime
	 * @throws OLEException
	 */
	public void linkUsingImage( WorksheetPart sheet, int[] anchorLocation,
			String targetURL, byte[] imageBytes, String mime) 
	throws OLEException {
				
		addLinkedOle(sheet, anchorLocation, targetURL, imageBytes, false, mime );			
	}
	
	private void addLinkedOle( WorksheetPart sheet, int[] anchorLocation,
			String targetURL, byte[] imageBytes, boolean useIcon, String mime) 
		throws OLEException  {
		
		try {						
			
			WorkbookPart main = pkg.getWorkbookPart();			
			if (main==null) {
				throw new OLEException(errorMessages[3]);
			}
			
			if (imageBytes==null) {
				throw new OLEException(errorMessages[1]);
			}
			
			// Add linking relationship
			OleEmbedBuilder.addExternalLink( main, targetURL, errorMessages[2]);
							
			// add preview image to the anchor of the vml image part of the worksheet
			OleEmbedBuilder oleEmbBuilder = new OleEmbedBuilder(getVmlPart(sheet));		
			attachObject(oleEmbBuilder, sheet, anchorLocation, imageBytes, mime);
			
			// create the oleObjects element if needed,
			// and add the ole-object element to the worksheet
			CTOleObjects oleObjs = ((org.xlsx4j.sml.Worksheet)sheet.getContents()).getOleObjects();
			if (oleObjs==null) {
				oleObjs = objectFactory.createCTOleObjects();
				((org.xlsx4j.sml.Worksheet)sheet.getContents()).setOleObjects(oleObjs);
			}
			
			CTOleObject ctOleObject = oleEmbBuilder.createLinkedObject(
					errorMessages[2], 1);
			
			oleObjs.getOleObject().add( ctOleObject );
			
		} catch (OLEException exc) {
			logger.error(exc.getMessage(), exc);			
			throw exc;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		}			
		
	}	
	
	private static final String[] errorMessages;

	static {
		String[] decoded = new String[4];
		int count = unpack("", 21, decoded, 0);
		unpack("", 19, decoded, count);
		errorMessages = decoded;
	}

	/**
	 * Splits a packed string into chunks (each following chunk is
	 * preceded by its length) and unmasks every chunk into target.
	 * Returns the next free index of target.
	 */
	private static int unpack(String packed, int firstLength, String[] target, int index) {
		int length = packed.length();
		int chunkLength = firstLength;
		int position = -1;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ maskAt(j));
			}
			target[index++] = new String(chars).intern();
			position += chunkLength;
			if (position >= length) {
				return index;
			}
			chunkLength = packed.charAt(position);
		}
	}

	private static int maskAt(int position) {
		switch (position % 7) {
			case 0:
				return 91;
			case 1:
				return 154;
			case 2:
				return 65;
			case 3:
				return 44;
			case 4:
				return 28;
			case 5:
				return 81;
			default:
				return 91;
		}
	}
}
