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

/**
 * Adds a PDF to a worksheet as an OLE object, either embedded in the package or linked by an
 * external URL. Each object is drawn as a VML image and also listed in the sheet's oleObjects.
 */
public class PdfOleHelperXlsx extends AbstractOleHelperXlsx {
	
	protected static Logger log = LoggerFactory.getLogger(PdfOleHelperXlsx.class);
	
	private static final String PROG_ID = "AcroExch.Document.7";
	
	public PdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
		super(pkg);
	}

	/**
	 * Embed a PDF into the workbook, turning the first page 
	 * into a thumbnail.
	 * 
	 * @param sheet
	 *            - The worksheet to embed the object in.
	 * @param anchorLocation
	 *            - A location where this object should be anchored, with
	 *            the following format: [x offset (column number), y offset
	 *            (row number), x position to end (column number), y position
	 *            to end (row number)]
	 * @param pdfBytes 
	 *            - The PDF document to embed.
	 * @throws OLEException
	 */
	public void embed(WorksheetPart sheet, int[] anchorLocation, byte[] pdfBytes) 
	throws OLEException {
		
		// The first page of pdfBytes is rendered as the displayed image.
		ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
		byte[] imageBytes = thumbnail.getThumbnail();
		
		embedUsingImage(sheet, anchorLocation, pdfBytes, imageBytes, thumbnail.getMime());
		
	}

	/**
	 * Embed a PDF into the workbook.
	 * 
	 * 
	 * @param sheet
	 *            - The worksheet to embed the object in.
	 * @param anchorLocation
	 *            - A location where this object should be anchored, with
	 *            the following format: [x offset (column number), y offset
	 *            (row number), x position to end (column number), y position
	 *            to end (row number)]
	 * @param pdfBytes
	 *            - The contents of the file to be embedded.
	 * @param caption
	 *            - The text that should be underneath the icon.
	 * @throws OLEException
	 */
	public void embedUsingIcon(WorksheetPart sheet, 
			int[] anchorLocation, byte[] pdfBytes, String caption) 
	throws OLEException {

		// The icon image comes from the caption. An IOException from the generator becomes an
		// OLEException.
		IconGenerator iconGenerator = new IconGenerator();
		byte[] imageBytes;
		try {
			imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException("Error generating icon", e);
		}
		
		embed(sheet, anchorLocation, pdfBytes, imageBytes, true, iconGenerator.getMime());

	}
	
	
	/**
	 * Adds an OLE object to the current worksheet, showing
	 * the indicated image.
	 * 
	 * @param sheet
	 *            - The worksheet to embed the object in.
	 * @param anchorLocation
	 *            - A location where this object should be anchored, with the
	 *            following format: [x offset (column number), y offset (row
	 *            number), x position to end (column number), y position to end
	 *            (row number)]
	 * @param pdfBytes
	 *            - The PDF file to embed.
	 * @param imageBytes
	 *            - The image to display.
	 * @param mime
	 *            - The mime type of the image.
	 * @throws OLEException
	 */
	public void embedUsingImage(WorksheetPart sheet, int[] anchorLocation, byte[] pdfBytes,
			byte[] imageBytes, String mime) throws OLEException {
		
		embed(sheet, anchorLocation, pdfBytes, imageBytes, false, mime);
		
		
	}
	
	
	/**
	 * Shared embed path. The OLE part is related to the sheet first, because its relationship id
	 * goes into the oleObject entry. If imageBytes is null, a first-page thumbnail is used and
	 * mime is replaced with the thumbnail's.
	 */
	private void embed(WorksheetPart sheet, int[] anchorLocation, byte[] pdfBytes,
			byte[] imageBytes, boolean icon, String mime) 
	throws OLEException {
		
		icon = true; // always embedded as icon, whatever the caller passed
		
		try {
			
			OleObjectBinaryPart olePart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForXLSX();			
			// A second object on the same sheet gets a renamed part instead of clashing with an
			// existing part name.
			Relationship rel = sheet.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
			helper.invokeTemplate(EmbeddingType.PDF);
			
			// The PDF is added after the template has been loaded into the part.
			PdfUtils.addPDF(olePart, pdfBytes, icon);
			
			if (imageBytes==null) {
				ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
				imageBytes = thumbnail.getThumbnail();
				mime = thumbnail.getMime();
			}
			
			SpreadsheetMLOleObjectHelper oleObjectHelper = new SpreadsheetMLOleObjectHelper(getSheetId(sheet));						

			addVMLWithImage(oleObjectHelper, sheet, anchorLocation, imageBytes,
					mime);

			// get the CTOleObjects
			CTOleObjects oleobjects = sheet.getContents().getOleObjects();

			// The first OLE object on a sheet creates the oleObjects container. Later objects
			// append to it.
			if (oleobjects == null) {
				// create the CTOleObjects
				oleobjects = smlObjectFactory.createCTOleObjects();
				sheet.getContents().setOleObjects(oleobjects);
			}

			// rel.getId() ties this entry to the embedded part created above.
			CTOleObject oleobject = oleObjectHelper.getObjectEmbed(
					EmbeddingType.PDF, rel.getId(), icon);

			
			oleobjects.getOleObject().add(oleobject);
						
			
		} catch (OLEException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw (new OLEException(e));			
		} 	
		
	}

	
	/**
	 * Link a PDF document from the worksheet - clicking
	 * it will open up that PDF. 
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param targetURL The URL of the PDF to link
	 * @param pdfBytes The PDF whose first page is used as the thumbnail
	 * @throws OLEException
	 */
	public void link(WorksheetPart sheet, int[] anchorLocation, String targetURL, 
			byte[] pdfBytes) throws OLEException {
		
		// pdfBytes is used only to render the thumbnail. The workbook records targetURL, not the
		// PDF.
		ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal( pdfBytes );
		byte[] imageBytes = thumbnail.getThumbnail();		
		
		linkUsingImage(sheet, anchorLocation, targetURL, imageBytes, thumbnail.getMime());
		
	}

	/**
	 * Links a PDF by URL and shows a generated icon with the caption. Icon generation failures are
	 * raised as OLEException.
	 */
	public void linkUsingIcon(WorksheetPart sheet, 
			int[] anchorLocation, String targetURL, String caption) 
	throws OLEException {

		IconGenerator iconGenerator = new IconGenerator();
		byte[] imageBytes;
		try {
			imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException("Error generating icon", e);
		}
		
		link(sheet, anchorLocation, targetURL, imageBytes, true, iconGenerator.getMime());

	}
	
	public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation, 
			String targetURL, byte[] imageBytes) throws OLEException {

		// No mime is supplied, so null is passed on.
		linkUsingImage(sheet, anchorLocation, targetURL, imageBytes, null);
		
	}

	/**
	 * Link a PDF document from the worksheet - clicking
	 * it will open up that PDF. 
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param targetURL The URL of the PDF to link
	 * @param imageBytes The thumbnail to use
	 * @param mime The mime type of the thumbnail
	 * @throws OLEException
	 */
	public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation, 
			String targetURL, byte[] imageBytes, String mime) 
	throws OLEException {

		link(sheet, anchorLocation, targetURL, imageBytes, false, mime);
		
	}

	/**
	 * Shared link path. It needs a workbook part and a non-null image, because unlike the embed
	 * path there is no thumbnail fallback. The URL is registered on the workbook, then the image
	 * and the oleObject entry are added to the sheet.
	 */
	private void link(WorksheetPart sheet, int[] anchorLocation, 
			String targetURL, byte[] imageBytes, boolean icon, String mime) 
	throws OLEException {
		
		try {
			WorkbookPart workbook = pkg.getWorkbookPart();
			if (workbook == null)
				throw new OLEException("No WorkbookPart found in pkg");
			if (imageBytes == null)
				throw new OLEException("You must provide non-null byte[] imageBytes");

			// The external reference is recorded at workbook level together with PROG_ID.
			int extRefIndex = SpreadsheetMLOleObjectHelper.externalReference(workbook, targetURL, PROG_ID);

			SpreadsheetMLOleObjectHelper oleObjectHelper = new SpreadsheetMLOleObjectHelper(getSheetId(sheet));

			addVMLWithImage(oleObjectHelper, sheet, anchorLocation, imageBytes,
					mime);

			// get the CTOleObjects
			CTOleObjects oleobjects = sheet.getContents().getOleObjects();

			if (oleobjects == null) {
				// create the CTOleObjects
				oleobjects = smlObjectFactory.createCTOleObjects();
				sheet.getContents().setOleObjects(oleobjects);
			}

			// The link refers to the workbook's external reference by number, not by a sheet
			// relationship id.
			CTOleObject oleobject = oleObjectHelper.getObjectLink(PROG_ID, extRefIndex);
			
			oleobjects.getOleObject().add(oleobject);
						
			
		} catch (OLEException e) {
			// OLEExceptions raised above, including the two argument checks, pass through
			// unwrapped. Other exceptions are logged and wrapped below.
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw (new OLEException(e));			
		} 
		
	}
	
}
