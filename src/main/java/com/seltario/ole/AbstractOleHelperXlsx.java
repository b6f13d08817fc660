package com.seltario.ole;

import com.seltario.ole.anchor.SpreadsheetMLOleObjectHelper;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Worksheet;

/**
 * Base for the xlsx OLE helpers. It holds the target package and the shared sheet and VML
 * plumbing.
 */
public class AbstractOleHelperXlsx {

	
	protected static Logger log=LoggerFactory.getLogger(AbstractOleHelperXlsx.class);
	
	
	protected static final ObjectFactory smlObjectFactory = Context.getsmlObjectFactory();

	protected SpreadsheetMLPackage pkg;

	public AbstractOleHelperXlsx(SpreadsheetMLPackage xlsxPkg) {
		this.pkg = xlsxPkg;
	}

	protected long getSheetId(WorksheetPart sheet) throws OLEException {
		
		// Need the r:id for the worksheet				
		WorkbookPart workbook = pkg.getWorkbookPart();
		if (workbook==null) {
			throw new OLEException("No WorkbookPart found in pkg");
		}
		
		// Takes the sheet's first source relationship, which is expected to be the workbook's link
		// to this sheet. This line sits outside the try, so a failure here is not wrapped.
		String rid = sheet.getSourceRelationships().get(0).getId();
		// -1 means not found and is checked after the loop.
		long sheetId = -1;
		try {
			org.xlsx4j.sml.Sheets sheets = workbook.getContents().getSheets();
			for (org.xlsx4j.sml.Sheet worksheet : sheets.getSheet()) {
				if (worksheet.getId().equals(rid )) {
					sheetId = worksheet.getSheetId();
					break;
				}
			}
		} catch (Exception e) {
			// Any failure while reading the workbook contents is rewrapped, so callers only handle
			// OLEException.
			throw new OLEException(e);
		}

		if (sheetId==-1) {
			throw new OLEException("WorkbookPart contains no @sheetId for "
					+ sheet.getPartName().getName()
					+ " with relId " + rid);
		} 
		
		return sheetId;
	}
	
	/*
	 * Add a VMLPart containing the image bytes imageBytes, on sheet sheet, at
	 *  anchorLocation which is a four value int array containing (col1, row1, col2, row2):
	 */


	
	protected void addVMLWithImage(
			SpreadsheetMLOleObjectHelper oleObjectHelper, WorksheetPart sheet, 
			int[] anchorLocation, byte[] imageBytes, String mime) 
					throws InvalidFormatException, Exception, OLEException {

		
		String imageRelID = null;
		

		Worksheet worksheet = sheet.getContents();

		// The first image on a sheet creates the VML part and the legacyDrawing element. Later
		// images reuse the VML part that legacyDrawing already points to.
		if (worksheet.getLegacyDrawing() == null) {

			// create the vmlpart which will be referenced by the legacyDrawing object
			VMLPart vmlPart = new VMLPart();

			// set up the vmlpart/sheet rels
			sheet.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

			// The id is read after addTargetPart, which assigns it. It becomes the legacyDrawing
			// r:id.
			String vmlId = vmlPart.getSourceRelationship().getId();
			
			BinaryPartAbstractImage imagePart = null;
			
			// mime is optional. When it is null, the overload without a mime type is used.
			if (mime==null) {
				
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), 
						vmlPart, imageBytes);
				
			} else {
				
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), 
						vmlPart, imageBytes, mime);				
				
			}

			// The image is created with vmlPart as its source, so this id lives in the VML part's
			// relationships, where the VML shapes refer to it.
			imageRelID = imagePart.getSourceRelationship().getId();
			
			// Initialise the vmlpart's contents
			// and connect its shapes to the image
			oleObjectHelper.initVMLPart(vmlPart, imageRelID, anchorLocation, null);
			
			// Now connect the part to the imagePart
			sheet.addTargetPart(imagePart);

			// create the legacy drawing object
			org.xlsx4j.sml.CTLegacyDrawing legacyDrawing = smlObjectFactory.createCTLegacyDrawing();
			legacyDrawing.setId(vmlId);

			// set it in the worksheet
			worksheet.setLegacyDrawing(legacyDrawing);

		} else {

			// There is a legacy drawing on this page.  Presumably, it is 
			// a VML drawing with an embedded image.

			//get the vmlpart, and add the image, and set its size.
			String vmlPartId = worksheet.getLegacyDrawing().getId();

			// The cast assumes the legacyDrawing target is a VMLPart.
			VMLPart vmlPart = (VMLPart)sheet.getRelationshipsPart(false).getPart(vmlPartId);

			
			BinaryPartAbstractImage imagePart = null;
			if (mime==null) {
				
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), 
						vmlPart, imageBytes);
			} else {
								
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), 
						vmlPart, imageBytes, mime);					
					
			}
						
			imageRelID = imagePart.getSourceRelationship().getId();
			
			// Add the image contents
			oleObjectHelper.updateVMLPart(vmlPart, imageRelID, anchorLocation, null);
			
			
			// Now connect the part to the imagePart
			sheet.addTargetPart(imagePart);

		}

	}


}
