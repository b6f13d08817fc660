package com.seltario.ole;

import com.seltario.ole.anchor.SpreadsheetMLOleObjectHelper;
import com.seltario.ole.utils.IconGenerator;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;

/**
 * Handles the Office embedding types in a worksheet. PDF and ODF types are rejected, so they must
 * go through their own helper class.
 */
public class OleHelperXlsx extends AbstractOleHelperXlsx {
	
	protected static Logger log = LoggerFactory.getLogger( OleHelperXlsx.class);
	
	public OleHelperXlsx(SpreadsheetMLPackage pkg) {
		super(pkg);
	}
			
	/**
	 * Generate an icon for display, and embed the contents of yourContent.
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param yourContent  
	 * @param imageBytes - may be null, in which case an icon will be generated
	 * @param mime  Mime type of imageBytes
	 * @param embeddingType
	 * @param caption a caption for your icon.  If null, default is used.  
	 * @param filepath  In OFFICE_LINKED, the file to which it is linked
	 * @param command   In OFFICE_LINKED, the program to run to open the file
	 * @throws OLEException
	 */
	public void embed(WorksheetPart sheet, 
			int[] anchorLocation, byte[] yourContent, byte[] imageBytes, 
			String mime, EmbeddingType embeddingType, String caption, String filepath, String command) throws OLEException {
		// No style is passed. Placement comes only from anchorLocation.
		ole(sheet, anchorLocation, yourContent, imageBytes, mime, null, embeddingType, caption, filepath, command);
	}

	/**
	 * Generate an icon for display, and link to the OLEed file.
	 * 
	 * @param sheet
	 * @param anchorLocation
	 * @param imageBytes
	 * @param mime
	 * @param embeddingType
	 * @param caption
	 * @param filepath
	 * @throws OLEException
	 */
	public void link(WorksheetPart sheet, 
			int[] anchorLocation, 
			byte[] imageBytes, String mime, 
			EmbeddingType embeddingType, String caption, String filepath) throws OLEException {
		ole(sheet, anchorLocation, null, imageBytes, mime, null, embeddingType, caption, filepath, null);
	}
	
	private void ole(WorksheetPart sheet, 
			int[] anchorLocation, byte[] yourContent, byte[] imageBytes, 
			String mime, String style, EmbeddingType embeddingType, String caption, String filepath, String command) throws OLEException {
		
		// Validate
		if (embeddingType==null 
				|| embeddingType.equals(EmbeddingType.PDF) 
				|| embeddingType.equals(EmbeddingType.ODP) 
				|| embeddingType.equals(EmbeddingType.ODS) 
				|| embeddingType.equals(EmbeddingType.ODT) ) { 
			throw new OLEException("Please use the correct Helper class for this EmbeddingType");
		}
		
		try {
			
			String PROG_ID = embeddingType.getProgID();	
			

			WorkbookPart workbook = pkg.getWorkbookPart();
			// The workbook is checked before any part is added, so a failure here leaves the
			// package unchanged.
			if (workbook==null) {
				throw new OLEException("No WorkbookPart found in pkg");
			}
			
			
			// Unlike the slide helper, the object is always flagged as shown as an icon, even when
			// the caller supplies the image.
			boolean showAsIcon = true;
			
			// imageBytes to use is what was passed in, 
			if (imageBytes==null) {

				// If none was passed in, a generic icon
				IconGenerator iconGenerator = new IconGenerator();
				
				try {
					imageBytes = iconGenerator.createIcon(embeddingType, caption);
				} catch (IOException e) {
					throw new OLEException("Error generating icon", e);
				}
				
				mime = iconGenerator.getMime();
			}
						
			boolean OLE_LINK_ONLY = (yourContent==null);
						
			// 1. Rel for binary part
			Relationship rel = null;
			int extRefIndex = 0;
			
			// 1(a). OLE Shape's OLELink or OLEObject attribute references binary part
			if (OLE_LINK_ONLY) {
				extRefIndex = SpreadsheetMLOleObjectHelper.externalReference(workbook, "file:///" + filepath, PROG_ID) ;
			} else {
				BinaryPart binaryPart = OfficeEmbeddingHelper.handleOfficeEmbedding( OfficeEmbeddingHelper.HostPrefix.xl,  embeddingType,  yourContent);
				// A null return means there is no type-specific part, so a generic OLE binary part
				// is built from the type's template.
				if (binaryPart==null) {
					binaryPart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForXLSX();
					OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper((OleObjectBinaryPart)binaryPart);
					helper.invokeTemplate(embeddingType);
					helper.createOleNativeStream(caption, filepath, command, yourContent);

					try {
						helper.objInfoRepresentAsIcon(showAsIcon);
					} catch (FileNotFoundException fnfe) {
					}

				}			
				
				// rel is set only on this branch, and only the embed case below reads it.
				rel = sheet.addTargetPart(binaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			}

			// 2. Image related part is created in below
			SpreadsheetMLOleObjectHelper oleObjectHelper = new SpreadsheetMLOleObjectHelper(getSheetId(sheet));
			
			// The image must exist before the oleObject entry, which is added last.
			addVMLWithImage(oleObjectHelper, sheet, anchorLocation, imageBytes, mime);			
			
			// 3. Ole comes last, so update the sheet now			
			CTOleObjects oleobjects =  sheet.getContents().getOleObjects();
			// The oleObjects container is created on first use and reused for later objects on the
			// sheet.
			if (oleobjects==null) {
				oleobjects = smlObjectFactory.createCTOleObjects();
				sheet.getContents().setOleObjects(oleobjects);
			} 
			
			CTOleObject oleobject;
			if (OLE_LINK_ONLY) {
				// The link branch does not touch rel, which is null here.
				oleobject = oleObjectHelper.getObjectLink(PROG_ID, extRefIndex); 
			} else {
				oleobject = oleObjectHelper.getObjectEmbed( embeddingType , rel.getId(), showAsIcon);
			}
			oleobjects.getOleObject().add(oleobject);
			
		} catch (OLEException e) {
			log.error(e.getMessage(), e);
			throw e;			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}
		
		
	}
    
}
