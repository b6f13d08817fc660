/*
 * Base class for placing OLE objects on worksheets. getSheetId resolves a WorksheetPart to the
 * sheetId attribute of its workbook entry by matching relationship ids. addVMLWithImage stores the
 * preview image in the sheet's legacy VML drawing. On the first call it creates the VML part and
 * the legacyDrawing element; on later calls it finds the part again through that element's id and
 * updates it.
 */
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
import org.xlsx4j.sml.CTLegacyDrawing;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Sheet;
import org.xlsx4j.sml.Worksheet;

public class AbstractOleHelperXlsx {

	protected static Logger log = LoggerFactory.getLogger(AbstractOleHelperXlsx.class);


	protected static final ObjectFactory smlObjectFactory = Context.getsmlObjectFactory();


	protected SpreadsheetMLPackage pkg;

    public AbstractOleHelperXlsx(SpreadsheetMLPackage pkg) {
    	this.pkg = pkg;
    }

	protected long getSheetId(WorksheetPart sheet) throws OLEException {

		WorkbookPart workbook = pkg.getWorkbookPart();
		if (workbook==null) {
			throw new OLEException("No WorkbookPart found in pkg");
		}

		// The sheet's first source relationship is taken as the workbook's relationship to it.
		String rid = sheet.getSourceRelationships().get(0).getId();

		long sheetId = -1;
		try {
			for ( Sheet sheetEntry : workbook.getContents().getSheets().getSheet()) {

				if (sheetEntry.getId().equals(rid)) {
					sheetId = sheetEntry.getSheetId();
					break;
				}
			}
		} catch (Exception e) {
			// Failures while reading the sheets list are wrapped so callers only handle
			// OLEException.
			throw new OLEException(e);
		}


		if (sheetId==-1) {
			throw new OLEException("WorkbookPart contains no @sheetId for " + sheet.getPartName().getName() + " with relId " + rid);
		}

		return sheetId;
	}


	protected void addVMLWithImage(SpreadsheetMLOleObjectHelper oleObjectHelper, WorksheetPart sheet,
			int[] anchorLocation, byte[] imageBytes, String mime) throws InvalidFormatException, Exception, OLEException {

		BinaryPartAbstractImage imagePart;

		// imageRelID is relative to the VML part, which is where initVMLPart and updateVMLPart
		// reference the image.
		String vmlId, imageRelID=null;

		Worksheet worksheet = sheet.getContents();

		// A missing legacyDrawing element is the signal that the sheet has no VML part yet.
		if (worksheet.getLegacyDrawing()==null) {

			VMLPart vmlPart = new VMLPart();
			sheet.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			// Read only after addTargetPart, which is the call that creates this relationship.
			vmlId = vmlPart.getSourceRelationship().getId();

			// With no mime, createImagePart works out the image type from the bytes.
			if (mime==null) {
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), vmlPart, imageBytes);
			} else {
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), vmlPart, imageBytes, mime);
			}

			imageRelID = imagePart.getSourceRelationship().getId();

			oleObjectHelper.initVMLPart(vmlPart, imageRelID, anchorLocation, null);

			// The image is also made a target of the worksheet, alongside its relationship from
			// the VML part.
			sheet.addTargetPart(imagePart);

	        CTLegacyDrawing legacyDrawing = smlObjectFactory.createCTLegacyDrawing();
	        legacyDrawing.setId(vmlId);
			// Recording the VML relationship id here is what lets the else branch find the same
			// part on the next call.
			worksheet.setLegacyDrawing(legacyDrawing);

		} else {

			vmlId = worksheet.getLegacyDrawing().getId();

			// Retrieve the existing vmlPart
			VMLPart vmlPart = (VMLPart)sheet.getRelationshipsPart(false).getPart(vmlId);

			if (mime==null) {
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), vmlPart, imageBytes);
			} else {
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), vmlPart, imageBytes, mime);
			}

			imageRelID = imagePart.getSourceRelationship().getId(); // might be different to 1

			// Updating instead of reinitialising keeps shapes already in the VML part.
			oleObjectHelper.updateVMLPart(vmlPart, imageRelID, anchorLocation, null);

			sheet.addTargetPart(imagePart);

		}

	}

}
