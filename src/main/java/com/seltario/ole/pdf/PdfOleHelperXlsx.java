/*
 * Places a PDF on an Excel worksheet as an OLE object, either embedded in the package or linked to
 * an external URL, with a thumbnail or captioned icon as its visible image. Unlike the slide
 * helper, placement comes from anchorLocation, so no size is computed here. The public methods
 * only choose the image, its mime type and the icon flag, then call one of two private workers.
 * Both workers add the image shape and then append a CTOleObject to the worksheet's oleObjects
 * list, creating that list on first use. The embed worker points the object at a new binary part
 * by relationship id, while the link worker points it at an external reference registered in the
 * workbook.
 */
package com.seltario.ole.pdf;

import com.seltario.ole.AbstractOleHelperXlsx;
import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleObjectBinaryPartHelper;
import com.seltario.ole.anchor.SpreadsheetMLOleObjectHelper;
import com.seltario.ole.utils.IconGenerator;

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

public class PdfOleHelperXlsx extends AbstractOleHelperXlsx {

	protected static Logger log = LoggerFactory.getLogger(PdfOleHelperXlsx.class);	
	
	private static final String PROG_ID="AcroExch.Document.7";
	
	public PdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
		
		super(pkg);
		
	}
	
	/**
	 * By default, just embed
	 */
	public void embed(
			WorksheetPart sheet,
			int[] anchorLocation,
			byte[] pdfBytes) throws OLEException {
		
		// default is to generate thumbnail
		/* gets the first page as a png thumbnail */		
		ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
		// getThumbnail renders the first page; its mime type is read afterwards and passed along
		// with the image.
		byte[] imageBytes = thumbnail.getThumbnail();
		
		embedUsingImage(sheet, anchorLocation, pdfBytes, imageBytes, thumbnail.getMime());
				
	}
	
	/**
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param pdfBytes
	 * @param caption
	 * @throws OLEException
	 */
	public void embedUsingIcon(
			WorksheetPart sheet,
			int[] anchorLocation,
			byte[] pdfBytes, String caption) throws OLEException {

		// Generate icon		
		IconGenerator iconGenerator = new IconGenerator();
		byte[] imageBytes;
		try {
			imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException("Error generating icon",e);
		}
		// Goes to the private six-argument embed with icon true, which both flags the OLE data as
		// an icon and requests an icon object from getObjectEmbed.
		embed(sheet, anchorLocation, pdfBytes, imageBytes, true, iconGenerator.getMime());

	}
	
	/**
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param pdfBytes 
	 * @param imageBytes
	 * @param mime
	 * @throws OLEException
	 */
	public void embedUsingImage(
			WorksheetPart sheet, 
			int[] anchorLocation,
            byte[] pdfBytes, 
            byte[] imageBytes,
            String mime) throws OLEException {
				
		// Forwards to the private worker with icon false; a null imageBytes here triggers the
		// worker's thumbnail fallback.
		embed(sheet, anchorLocation, pdfBytes, imageBytes, false, mime);
	}
    
	/**
	 * Worker behind all three embedding entry points. It follows the slide version up to the image
	 * shape, then records the object in the worksheet's oleObjects list instead of a graphic
	 * frame.
	 */
	private void embed(
			WorksheetPart sheet, 
			int[] anchorLocation,
            byte[] pdfBytes, 
            byte[] imageBytes,
            boolean icon,
            String mime) throws OLEException {
		
		try {
			// Add the binary part
			OleObjectBinaryPart olePart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForXLSX();				
			// The binary part hangs off the worksheet, and the returned relationship id is what
			// the CTOleObject below points at.
			Relationship rel = sheet.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
					
            // Apply the PDF template
            OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
            // The template must be applied before addPDF, which replaces any CONTENTS entry with
            // the PDF bytes and sets the icon flag.
            helper.invokeTemplate(EmbeddingType.PDF);
            
            // Add the PDF to the CONTENTS entry
            PdfUtils.addPDF(olePart, pdfBytes, icon);
			
		    
		    // Only reached when embedUsingImage is given null image bytes; the first page is then
		    // rendered and its PNG mime type used.
		    if (imageBytes==null) {
		    	ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
		    	imageBytes = thumbnail.getThumbnail();
		    	mime = thumbnail.getMime();
		    }
		    
		    
		    // The helper is keyed by the sheet id that getSheetId returns for this worksheet part.
		    SpreadsheetMLOleObjectHelper oleObjectHelper = new SpreadsheetMLOleObjectHelper(getSheetId(sheet));

		    // Add VML shape with image
		    addVMLWithImage(oleObjectHelper, sheet, anchorLocation, imageBytes, mime);
			    
		    // Add CT_OleObject data to the worksheet
		    CTOleObjects oleobjects = sheet.getContents().getOleObjects();
		    // The first OLE object on a sheet creates the oleObjects container; later ones append
		    // to the same list, so earlier objects are kept.
		    if (oleobjects==null) {
		    	oleobjects = smlObjectFactory.createCTOleObjects();
		    	sheet.getContents().setOleObjects(oleobjects) ;
		    }
		    
		    
		    // rel.getId() ties the object to the binary part added above, and icon selects icon
		    // display.
		    CTOleObject oleobject = oleObjectHelper.getObjectEmbed(EmbeddingType.PDF, rel.getId(), icon);
		    					            	
		    oleobjects.getOleObject().add(oleobject);				    
				
		    				
		}  catch (OLEException e) {
			// An OLEException is logged and rethrown as is; any other exception is logged and
			// wrapped.
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}
	}
	
	/**
	 * pdfBytes serve only to render the preview; the worksheet refers to targetURL.
	 */
	public void link(
			WorksheetPart sheet, 
			int[] anchorLocation,
			String targetURL,
            byte[] pdfBytes) throws OLEException {
		
		/* gets the first page as a png thumbnail */		
		ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
		byte[] imageBytes = thumbnail.getThumbnail();
		
		linkUsingImage(sheet, anchorLocation, targetURL, imageBytes, thumbnail.getMime());
						
	}
	

	/**
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param targetURL
	 * @param caption
	 * @throws OLEException
	 */
	public void linkUsingIcon(
			WorksheetPart sheet, 
			int[] anchorLocation,
			String targetURL, String caption) throws OLEException {

		// Generate icon		
		IconGenerator iconGenerator = new IconGenerator();
		byte[] imageBytes;
		try {
			imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException("Error generating icon",e);
		}
		
		// Calls the private link with icon true and the icon generator's mime type.
		link(sheet, anchorLocation, targetURL, imageBytes, true, iconGenerator.getMime());
	}
	
	/**
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param targetURL
	 * @param imageBytes
	 * @throws OLEException
	 */
	public void linkUsingImage(
			WorksheetPart sheet, 
			int[] anchorLocation,
			String targetURL, byte[] imageBytes) throws OLEException {
		
		// The mime type stays null and is passed unchanged to addVMLWithImage.
		linkUsingImage(sheet, anchorLocation, targetURL, imageBytes, null);		
	}
	
	public void linkUsingImage(
			WorksheetPart sheet, 
			int[] anchorLocation,
			String targetURL, byte[] imageBytes, String mime) throws OLEException {
		
		// Forwards with icon false.
		link(sheet, anchorLocation, targetURL, imageBytes, false, mime);		
	}
	
	
	/**
	 * Worker behind all link entry points. Unlike embed, it has no thumbnail fallback: with no PDF
	 * bytes to render from, a null image is rejected.
	 */
	private void link(
			WorksheetPart sheet, 
			int[] anchorLocation,
			String targetURL, byte[] imageBytes,  boolean icon, String mime) throws OLEException {
		
		try {			
			
		    // pkg is the package held by the superclass.
		    WorkbookPart workbook = pkg.getWorkbookPart(); 
			
		    // Both checks run before anything is written, so a rejected call leaves the package
		    // unchanged.
		    if (workbook==null) throw new OLEException("No WorkbookPart found in pkg");
		    
		    if (imageBytes==null) throw new OLEException("You must provide non-null byte[] imageBytes");
		    
		    // Registers targetURL in the workbook under PROG_ID and returns the index that
		    // getObjectLink uses to refer to it.
		    int extRefIndex = SpreadsheetMLOleObjectHelper.externalReference(workbook, targetURL, PROG_ID);
			
		    SpreadsheetMLOleObjectHelper oleObjectHelper = new SpreadsheetMLOleObjectHelper(getSheetId(sheet));

		    // Add VML shape with image
		    addVMLWithImage(oleObjectHelper, sheet, anchorLocation, imageBytes, mime);
			    
		    // Add CT_OleObject data to the worksheet
		    CTOleObjects oleobjects = sheet.getContents().getOleObjects();
		    if (oleobjects==null) {
		    	oleobjects = smlObjectFactory.createCTOleObjects();
		    	sheet.getContents().setOleObjects(oleobjects) ;
		    }		    
		    // A linked object is addressed by the external reference index and PROG_ID, not by a
		    // relationship id.
		    CTOleObject oleobject = oleObjectHelper.getObjectLink(PROG_ID, extRefIndex);		    					            	

		    oleobjects.getOleObject().add(oleobject);				    
				

		} catch (OLEException e) {
			// An OLEException from the checks above is logged and rethrown unchanged; anything
			// else is logged and wrapped.
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}		
    }
}
