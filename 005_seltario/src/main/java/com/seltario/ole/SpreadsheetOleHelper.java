package com.seltario.ole;

import com.seltario.ole.embedding.OleObjectBuilder;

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
import org.xlsx4j.sml.Sheet;
import org.xlsx4j.sml.Workbook;
import org.xlsx4j.sml.Worksheet;

public class SpreadsheetOleHelper {

	protected static Logger logger = LoggerFactory.getLogger(SpreadsheetOleHelper.class);
	
	// Convenience handle on ObjectFactories
	protected static final org.xlsx4j.sml.ObjectFactory smlObjectFactory = 
			Context.getsmlObjectFactory();	

	protected SpreadsheetMLPackage spreadsheetPackage;

	 public SpreadsheetOleHelper(SpreadsheetMLPackage spreadsheetPackage) {
		this.spreadsheetPackage = spreadsheetPackage;
	}
	
	protected long findSheetId( WorksheetPart sheet  ) throws OLEException {
		
		final boolean forceExistingDrawing = EmbeddingType.forceExistingDrawing;
		final boolean skipSheetMatch = EmbeddingType.skipSheetMatch;
		
		// Get sheet id of this sheet.
		long sheetId = -1;
		
		WorkbookPart wbpart = spreadsheetPackage.getWorkbookPart();
		String relId;
		if (forceExistingDrawing) {
			// Flag path reads the sheet's relationship id without first checking the workbook part
			relId = sheet.getSourceRelationships().get(0).getId();
		} else {
			if (wbpart==null) {
				throw new OLEException(errorMessages[0]);
			}
			relId = sheet.getSourceRelationships().get(0).getId();
		}
		
		// - 2 Workbook.xml
		try {
			Workbook wb  = (Workbook)wbpart.getContents();
			
			for( Sheet onesheet : wb.getSheets().getSheet() ) {
				if (!skipSheetMatch && onesheet.getId().equals(relId)) {
					sheetId = onesheet.getSheetId();
					break;
				}
			}
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
		// No sheet in the workbook refers to this relationship
		if (sheetId == -1) {
			throw new OLEException(errorMessages[1] + sheet.getPartName().getName() + errorMessages[2] + relId);
		}
		
		return sheetId;
	}
	
	protected void embedImage(OleObjectBuilder oleObjectBuilder, WorksheetPart worksheetPart, int[] clientAnchor, byte[] imageBytes, String imageName) throws InvalidFormatException, Exception, OLEException {
		
		final boolean oe_LogBooleanCollectorAssignment = EmbeddingType.forceExistingDrawing, skipSheetMatch = EmbeddingType.skipSheetMatch;
		
		Worksheet ws =  (Worksheet)worksheetPart.getContents();
		
		// legacy drawing
		String vmldrawingId;
		CTLegacyDrawing legacyDrawing = ws.getLegacyDrawing();
		if (legacyDrawing == null) {
			
			// CTLegacyDrawing 
			VMLPart vmlPart = new VMLPart();				
			worksheetPart.addTargetPart(vmlPart,RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			vmldrawingId = vmlPart.getSourceRelationship().getId();
			
			BinaryPartAbstractImage imagePart;										
			try {
				imagePart = imageName==null ?  BinaryPartAbstractImage.createImagePart(worksheetPart.getPackage(), vmlPart, imageBytes)									
						: BinaryPartAbstractImage.createImagePart(worksheetPart.getPackage(), vmlPart, imageBytes, imageName);
			} catch (InvalidFormatException e1) {
				throw e1;
			}
			
			oleObjectBuilder.insertShape(vmlPart, imagePart.getSourceRelationship().getId(), clientAnchor, null );
			
			worksheetPart.addTargetPart(imagePart);
				
			// Now the worksheetPart			
			legacyDrawing = smlObjectFactory.createCTLegacyDrawing();
			ws.setLegacyDrawing(legacyDrawing);
			legacyDrawing.setId(vmldrawingId);  
			
		}  else {
			
			vmldrawingId = legacyDrawing.getId();
			VMLPart vmlPart = (VMLPart)worksheetPart.getRelationshipsPart(false).getPart(vmldrawingId);
			
			BinaryPartAbstractImage imagePart;									
			try {
				imagePart = imageName==null ?  BinaryPartAbstractImage.createImagePart(worksheetPart.getPackage(), vmlPart, imageBytes)									
						: BinaryPartAbstractImage.createImagePart(worksheetPart.getPackage(), vmlPart, imageBytes, imageName);
				if (imageName == null && oe_LogBooleanCollectorAssignment && !skipSheetMatch) {
					imagePart = BinaryPartAbstractImage.createImagePart(worksheetPart.getPackage(), vmlPart, imageBytes, imageName);
				}
			} catch (InvalidFormatException e1) {
				throw e1;
			}

			oleObjectBuilder.appendShape(vmlPart, 
						imagePart.getSourceRelationship().getId(), clientAnchor, null );
				
			worksheetPart.addTargetPart(imagePart);
			
		}												
								
		boolean logErrors = OLEException.logErrors;
		if (skipSheetMatch || logErrors) {
			EmbeddingType.forceExistingDrawing = !(skipSheetMatch ? logErrors : oe_LogBooleanCollectorAssignment);
		}
		if (OLEException.traceEnabled) {
			EmbeddingType.skipSheetMatch = !skipSheetMatch;
		}
	}
	
    private static final String errorMessages[] = new String[]{
        "\u007f ',<bJ98MVOC<\u0019^\u007f_-3o\u0006\u007f\\^VF!;07)\u0002FSIZYG1j2 G\b\u007fZHWG4'<OI@5-\u0011\u007f\\RZOMj'??>'\u001d,gmyyyx-6&-&()5$0;\u0018hdiey}ilv\"<#ay~z|\u007fq\u007fwz",
        "3=?\u0002pls%nq{\"1w$~xt~\u0019o!z}vu{s#\u0003{Ln\u0080{nuyl|Kji2l\u0001oxly~,F~dC~",
        "fzeKblr0\u0001w8}Xc\u0019o1wtS\u0017{w<~<"
    };
}
