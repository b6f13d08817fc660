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
 * Adds OLE objects to SpreadsheetML worksheets, either as embedded compound files or as links to
 * external files.
 */
public class OleHelperXlsx extends AbstractOleHelperXlsx {
	
	protected static Logger log = LoggerFactory.getLogger(OleHelperXlsx.class);
	
	public OleHelperXlsx (SpreadsheetMLPackage pkg) {
		super(pkg);
	}
	
	// Embed
	
	public void embed(
			// The worksheet part in the pkg you want to add it to
			WorksheetPart worksheetPart, 
			int[] anchorLocation, 
			byte[] yourContent, // your document's contents as bytes
			byte[] imageBytes,
			String mime, // preferred ie image/jpeg or image/png
			EmbeddingType embeddingType, // PDF and ODF types are not supported by this method 
			String caption, 
			String filepath,
			String command) 
	throws OLEException {
			// Non-null content selects the embed path, which adds a binary part to the worksheet.
			ole(worksheetPart, anchorLocation, 
					yourContent, imageBytes, mime, null, embeddingType,
					caption, filepath, command);
	}
	
	// Link
	
	public void link(WorksheetPart worksheetPart, 
			int[] anchorLocation, 
			byte[] imageBytes,
			String mime,
			EmbeddingType embeddingType,
			String caption,
			String filepath) 
	throws OLEException {
		
		// Null content selects the link path. The caption is still passed on, so a generated icon
		// gets a label.
		ole(worksheetPart, anchorLocation, null, imageBytes, mime, null, 
				embeddingType, caption, filepath, null);		
	}
	
	// Backend
	
	private void ole(WorksheetPart worksheetPart,
			int[] anchorLocation,
			byte[] yourContent, // null for link
			byte[] imageBytes,
			String mime,
			String style, // n/a xlsx
			EmbeddingType embeddingType,
			String caption,
			String filepath,
			String command)
	throws OLEException {
		// This check sits outside the try block, so this OLEException reaches the caller without
		// being logged.
		if ( embeddingType == null
				|| embeddingType.equals(EmbeddingType.PDF) 
				|| embeddingType.equals(EmbeddingType.ODP)
				|| embeddingType.equals(EmbeddingType.ODS)
				|| embeddingType.equals(EmbeddingType.ODT)) {
			throw new OLEException("Please use the correct Helper class for this EmbeddingType");
		}
		try {
			// The ProgID is needed on the link path, both for the external reference and for the
			// oleObject element.
			String PROG_ID = embeddingType.getProgID();
			
			// Checked before anything is added, so a package without a workbook fails with no
			// partial changes.
			WorkbookPart wb = pkg.getWorkbookPart(); // required
			if (wb==null) {
				throw new OLEException("No WorkbookPart found in pkg");
			}
			
			// Always true here, even when the caller supplies an image, so the object is always
			// marked as shown as an icon.
			boolean showAsIcon = true;
			
			// Unlike the slide path, the generated icon does not set the anchor; placement comes
			// from anchorLocation alone.
			if (imageBytes==null) {
								
				// Create an icon using EmbeddingType, and a label to display
				IconGenerator iconGenerator = new IconGenerator();					
				try {
					imageBytes = iconGenerator.createIcon(embeddingType, caption);
				} catch (IOException e) {
					throw new OLEException("Error generating icon", e);
				}
				mime = iconGenerator.getMime();
				// If you provide a purposeful image, that's also fine: 
				// - ie you might like generate it yourself using Libre.
				
			}
			
			boolean OLE_LINK_ONLY = (yourContent==null);
			
			
			// Stays null for a link, and it is only read on the embed path.
			Relationship rel = null;
			int extRefIndex = 0;
			
			if (OLE_LINK_ONLY) {
				
	//            <externalReferences>
	//            <externalReference r:id="rId2"/>
	//          </externalReferences>          
	
				extRefIndex = SpreadsheetMLOleObjectHelper.externalReference(wb, "file:///"+filepath , PROG_ID);
				
			} else {
				
				// a Part representing the content as an embeddedPackagePart
				//  - check it is in fact a docx4j-style OLE object (ie a package)
				BinaryPart binaryPart = OfficeEmbeddingHelper.handleOfficeEmbedding(
						OfficeEmbeddingHelper.HostPrefix.xl, embeddingType,
						yourContent);
					
				// An OLE compound file is built from the template only when handleOfficeEmbedding
				// returns null. That part is always named oleObject1.bin, and
				// RENAME_IF_NAME_EXISTS below keeps repeated embeds apart.
				if (binaryPart==null) {
					
					// - create a free floating OleObjectBinaryPart which we'll add
					//   to the package (technically, to the WorksheetPart),
					//   using worksheetPart.addTargetPart
					binaryPart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForXLSX();
					
					// - add OLE microsoft compound file structure template
					OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper((OleObjectBinaryPart)binaryPart);
					helper.invokeTemplate(embeddingType);
					// OLE microsoft compound file structure we'd like to add our packaged content into
					helper.createOleNativeStream(caption, filepath, command, yourContent);
					
					try {
						helper.objInfoRepresentAsIcon(showAsIcon);  
					} catch (FileNotFoundException e) {
						// No ObjInfo stream in the template; nothing to update
					}
					
				}
				
				// For packaging, we need to add a relationship to 
				// the worksheet part
				rel = worksheetPart.addTargetPart(binaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
				
				
			}

			// Add Fallback image, and shape anchor
			// Create a helper object to generate the extra parts
			SpreadsheetMLOleObjectHelper oleObjectHelper = new SpreadsheetMLOleObjectHelper(getSheetId(worksheetPart));
			

		
			// Create a <v:shape> and the image part
			addVMLWithImage(oleObjectHelper, worksheetPart, anchorLocation, imageBytes, mime);
			 
			// add <oleObject>
			//
			//  
//				   <oleObject progId="Package" 
//				   			dvAspect="DV_ICON" 
//				   			oleUpdate="OLEUPDATE_ALWAYS" 
//				   			shapeId="1025" 
//				   			r:id="rId1">
//				        <objectPr defaultSize="0" autoPict="0" 
//				        	r:id="rId2">
//				          <anchor moveWithCells="1">
//				            <from>
//				              <xdr:col>1</xdr:col>
//				              <xdr:colOff>123825</xdr:colOff>
//				              <xdr:row>4</xdr:row>
//				              <xdr:rowOff>28575</xdr:rowOff>
//				            </from>
//				            <to>
//				              <xdr:col>3</xdr:col>
//				              <xdr:colOff>0</xdr:colOff>
//				              <xdr:row>12</xdr:row>
//				              <xdr:rowOff>9525</xdr:rowOff>
//				            </to>
//				          </anchor>
//				        </objectPr>
//				      </oleObject>
			
			CTOleObjects oleobjects = worksheetPart.getContents().getOleObjects();
			// The oleObjects element is created on first use. Later calls append to it, so earlier
			// objects stay in place.
			if (oleobjects==null) {
				oleobjects = smlObjectFactory.createCTOleObjects();
				worksheetPart.getContents().setOleObjects(oleobjects);
			}

			CTOleObject oleobject;
			if (OLE_LINK_ONLY) {
				
				// A link object carries the ProgID and the number of its external reference, and uses
				// no relationship id.
				oleobject = oleObjectHelper.getObjectLink(PROG_ID, extRefIndex);
				
			} else {
				// rel is non-null here, because addTargetPart set it on the embed path.
				oleobject = oleObjectHelper.getObjectEmbed(
						embeddingType,
						rel.getId(),
						showAsIcon);
			}
			oleobjects.getOleObject().add(oleobject);

		} catch (OLEException e) {
			// OLEExceptions are logged and rethrown unchanged. Any other exception is wrapped, so
			// callers only ever see OLEException.
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}	
	}
	

}
