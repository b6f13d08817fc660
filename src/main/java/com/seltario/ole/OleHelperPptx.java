package com.seltario.ole;

import com.seltario.ole.anchor.PMLOleObjectHelper;
import com.seltario.ole.utils.IconGenerator;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds OLE objects to PresentationML slides. PDF and ODF embedding types are rejected here because
 * a different helper handles them.
 */
public class OleHelperPptx extends AbstractOleHelperPptx {
	
	protected static Logger log = LoggerFactory.getLogger(OleHelperPptx.class);
	
	public OleHelperPptx (PresentationMLPackage pptxPackage) {
		super(pptxPackage);
	}
	
	// Embed
	
	public void embed(
			SlidePart slidePart, // where to add it
			int topPts,
			int leftPts, 
			byte[] yourContent, // your document's contents as bytes
			byte[] imageBytes,
			String mime, // preferred ie image/jpeg or image/png
			EmbeddingType embeddingType, // PDF and ODF types are not supported by this method 
			String caption, 
			String filepath,
			String command) 
	throws OLEException {
			// No transform is passed, so the position comes from topPts and leftPts. Non-null
			// content makes this an embed rather than a link.
			ole(slidePart, null, topPts, leftPts,
					yourContent, imageBytes, mime, null, embeddingType,
					caption, filepath, command);
	}
	
	// Link
	
	public void link(
			SlidePart slidePart,
			int topPts,
			int leftPts, 
			byte[] imageBytes,
			String mime,
			EmbeddingType embeddingType,
			String filepath) 
	throws OLEException {
		
		// Null content marks this as a link. Caption and command are not passed on.
		ole(slidePart, null, topPts, leftPts,
				null, imageBytes, mime, null, 
				embeddingType, null, filepath, null);		
	}
	
	// Backend
	
	private void ole(SlidePart slidePart,
			CTTransform2D sizeAndPos,
			int topPts,
			int leftPts,
			byte[] yourContent, // null for link
			byte[] imageBytes,
			String mime,
			String style, // n/a pptx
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
			embeddingType.getProgID();
			
			boolean showAsIcon = false;
			
			// With no caller image, an icon is generated, the object is flagged as shown as an
			// icon, and the icon's size sets the frame. A caller image leaves showAsIcon false.
			if (imageBytes==null) {
				
				showAsIcon = true;					
				
				// Create an icon using EmbeddingType, and a label to display
				IconGenerator iconGenerator = new IconGenerator();					
				try {
					imageBytes = iconGenerator.createIcon(embeddingType, caption);
				} catch (IOException e) {
					throw new OLEException("Error generating icon", e);
				}					
				// The pixel size is read at 96 dpi, so a 96 x 48 px icon becomes 72 x 36 pt.
				ImageSize imageSize = new ImageSize(iconGenerator.getIconWidthPx(), 
						iconGenerator.getIconHeightPx(), 96.0);
				sizeAndPos= PMLOleObjectHelper.createSizeAndPositionPoints(leftPts, topPts, imageSize);
				mime = iconGenerator.getMime();
				// If you provide a purposeful image, that's also fine: 
				// - ie you might like generate it yourself using Libre.
				
			}
			
			// Null content means link only, and the native stream is then written without data.
			boolean OLE_LINK_ONLY = (yourContent==null);
			
			// Make lower level BinaryPart in pkg
			//  - check it is in fact a docx4j-style OLE object (ie a package)
			//  - a link has no content: an empty array stands in for it
			BinaryPart binaryPart = OfficeEmbeddingHelper.handleOfficeEmbedding(
					OfficeEmbeddingHelper.HostPrefix.ppt, embeddingType,
					OLE_LINK_ONLY ? new byte[0] : yourContent);
			boolean linkedOfficeFile = OLE_LINK_ONLY && binaryPart != null;
				
			// An OLE compound file is built from the template only when handleOfficeEmbedding
			// returns null. That part is always named oleObject1.bin, so adding it with
			// RENAME_IF_NAME_EXISTS keeps repeated embeds from clashing.
			if (binaryPart==null) {
				
				// - create a free floating OleObjectBinaryPart which we'll add
				//   to the package (technically, to the SlidePart),
				//   using slidePart.addTargetPart
				binaryPart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForPPTX();
				
				OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper((OleObjectBinaryPart)binaryPart);
				
				// - add OLE microsoft compound file structure template
				helper.invokeTemplate(embeddingType);
				// OLE microsoft compound file structure we'd like to add our packaged content into
				
				if (OLE_LINK_ONLY) {
					// The link keeps label, path and command but carries no content.
					helper.createOleNativeStream(caption, filepath, command);
				} else {
					helper.createOleNativeStream(caption, filepath, command, yourContent);
				}
				
				try {
					helper.objInfoRepresentAsIcon(showAsIcon);  
				} catch (FileNotFoundException e) {
					// No ObjInfo stream in the template; nothing to update
				}
				
			}
			
			
			// associate binary part with slide part
			//outcome: rels updated
			Relationship rel;
			if (linkedOfficeFile) {
				// A linked Office file is not stored in the deck: the slide points at filepath,
				// as the ODF and PDF helpers' links do.
				rel = new org.docx4j.relationships.ObjectFactory().createRelationship();
				rel.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject");
				rel.setTarget(filepath);
				rel.setTargetMode("External");
				slidePart.getRelationshipsPart(true).addRelationship(rel);
			} else {
				rel = slidePart.addTargetPart(binaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			}
			
			
			/**
			 <mc:AlternateContent xmlns:mc="http://schemas.openxmlformats.org/markup-compatibility/2006">
				<mc:Choice Requires="v">
					<p:graphicFrame>
						. . . 
						<p:oleObj embedLink rid 
					</p:graphicFrame>
				</mc:Choice>
				<mc:Fallback>
					<p:pic>
						. . . 
					</p:pic>
				</mc:Fallback>
			</mc:AlternateContent>
			
			 <p:oleObj name="Document" r:id="rId3" 
			 	progId="Package">
			 		<p:embed/ or <p:link updateAutomatic="1"
			 		<p:pic

			 */
			
			// Create a helper object to generate the extra parts
			PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));				
			
			// Create the p:pic for the AlternateContent fallback
			if (sizeAndPos==null) {
				// No transform exists yet, so the image is placed at topPts and leftPts, and the
				// transform it returns is reused for the graphic frame.
				sizeAndPos = addVMLWithImage(objectHelper, slidePart, topPts, leftPts, imageBytes);		
			} else {
				// The icon's transform already fixes size and position, so the fallback image
				// follows it.
				addVMLWithImage(objectHelper, slidePart, sizeAndPos, imageBytes, mime);						
			}
	
			// Create the <mc:AlternateContent>
			AlternateContent alternateContent = objectHelper.getGraphicDataContent(embeddingType, rel.getId(),
					imageRelID_SlidePart,
					sizeAndPos, OLE_LINK_ONLY, showAsIcon);
					
			// Create an <p:graphicFrame>
			// - containing it
			//outcome: p:graphicFrame added to sld
			PMLOleObjectHelper.addInGraphicFrame( slidePart.getContents(),
					alternateContent,
					sizeAndPos);
		
			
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
