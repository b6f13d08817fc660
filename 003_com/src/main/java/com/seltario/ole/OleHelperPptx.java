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
 * Handles the Office embedding types in a slide. PDF and ODF types are rejected, so they must go
 * through their own helper class.
 */
public class OleHelperPptx extends AbstractOleHelperPptx {
	
	protected static Logger log = LoggerFactory.getLogger(OleHelperPptx.class);
	
	public OleHelperPptx(PresentationMLPackage pkg) {
		super(pkg);
	}
	
	/**
	 * Generate an icon for display, and embed the contents of yourContent.
	 * 
	 * @param slidePart
	 * @param topPts
	 * @param leftPts
	 * @param yourContent  
	 * @param imageBytes - may be null, in which case an icon will be generated
	 * @param mime  Mime type of imageBytes
	 * @param embeddingType
	 * @param caption a caption for your icon.  If null, default is used.  
	 * @param filepath  In OFFICE_LINKED, the file to which it is linked
	 * @param command   In OFFICE_LINKED, the program to run to open the file
	 * @throws OLEException
	 */
	public void embed(SlidePart slidePart, int topPts, int leftPts, 
			byte[] yourContent, byte[] imageBytes, String mime, EmbeddingType embeddingType, String caption, String filepath, String command) throws OLEException {
		// sizeAndPos is passed as null, so the frame is sized either from the generated icon or
		// from imageBytes, placed at topPts/leftPts.
		ole(slidePart, null, topPts, leftPts, yourContent, imageBytes, mime, null, embeddingType, caption, filepath, command);
	}
	
	/**
	 * Generate an icon for display, and link to the OLEed file.
	 * 
	 * @param slidePart
	 * @param topPts
	 * @param leftPts
	 * @param imageBytes - may be null, in which case an icon will be generated
	 * @param mime
	 * @param embeddingType
	 * @param filepath
	 * @throws OLEException
	 */
	public void link(SlidePart slidePart, int topPts, int leftPts, byte[] imageBytes, String mime, EmbeddingType embeddingType, String filepath) throws OLEException {
		ole(slidePart, null, topPts, leftPts, null, imageBytes, mime, null, embeddingType, null, filepath, null);
	}

	private void ole(SlidePart slidePart, CTTransform2D sizeAndPos, int topPts, int leftPts, 
			byte[] yourContent, byte[] imageBytes, String mime, String style, EmbeddingType embeddingType, String caption, String filepath, String command) throws OLEException {
		
		// Validate
		if (embeddingType==null 
				|| embeddingType.equals(EmbeddingType.PDF) 
				|| embeddingType.equals(EmbeddingType.ODP) 
				|| embeddingType.equals(EmbeddingType.ODS) 
				|| embeddingType.equals(EmbeddingType.ODT) ) { 
			// A null type is rejected here, before getProgID would be called on it.
			throw new OLEException("Please use the correct Helper class for this EmbeddingType");
		}
		
		// imageBytes to use is what was passed in, 
		// or if none was passed in, a generic icon

		try {
			
			String PROG_ID = embeddingType.getProgID();		
			
			boolean showAsIcon = false;
			
			if (imageBytes==null) {
				
				// showAsIcon is true only when the icon is generated here. A caller's image is
				// shown as the object's own picture.
				showAsIcon = true;
				
				IconGenerator iconGenerator = new IconGenerator();
				
				try {
					imageBytes = iconGenerator.createIcon(embeddingType, caption);
				} catch (IOException e) {
					throw new OLEException("Error generating icon", e);
				}
				// The icon's pixel size is read at 96 dpi, so 96 px converts to 72 pt.
				ImageSize imageSize = new ImageSize(
						iconGenerator.getIconWidthPx(), 
						iconGenerator.getIconHeightPx(),
						96); // 96 dpi

				sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints( leftPts,  topPts,  imageSize);
				
				mime = iconGenerator.getMime();
			}			
						
			// No content means the object only links to filepath, with nothing embedded.
			boolean OLE_LINK_ONLY = (yourContent==null);

			// 1. Rel for binary part
			Relationship rel;
			
			// A null return means there is no type-specific part, so a generic OLE binary part is
			// built from the type's template.
			BinaryPart binaryPart = OfficeEmbeddingHelper.handleOfficeEmbedding( OfficeEmbeddingHelper.HostPrefix.ppt,  embeddingType,  yourContent);
					
			if (binaryPart==null) {
				binaryPart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForPPTX();
				OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper((OleObjectBinaryPart)binaryPart);
				helper.invokeTemplate(embeddingType);
				// The link-only native stream carries just the caption, path and command, with no
				// payload.
				if (OLE_LINK_ONLY) {
					helper.createOleNativeStream(caption, filepath, command);						
				} else {
					helper.createOleNativeStream(caption, filepath, command, yourContent); 
				}
				
				try {
					helper.objInfoRepresentAsIcon(showAsIcon);
				} catch (FileNotFoundException fnfe) {
				}

			}			
			
			// Renaming on a name clash lets several objects be added to the same slide.
			rel = slidePart.addTargetPart(binaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

			// 3. Image related part is created in below
			PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));
			
			// sizeAndPos is still null only when the caller gave an image, so it is derived from
			// that image. Steps 4 and 5 both need it.
			if (sizeAndPos==null) {
				sizeAndPos = addVMLWithImage(objectHelper,  slidePart, topPts,  leftPts, imageBytes);
			} else {
				addVMLWithImage(objectHelper, slidePart, sizeAndPos, imageBytes, mime);
			}

			// 4. <mc:AlternateContent>...</mc:AlternateContent> contains OLE shape
			AlternateContent alternateContent = objectHelper.getGraphicDataContent(embeddingType , rel.getId(),  imageRelID_SlidePart,  sizeAndPos, OLE_LINK_ONLY, showAsIcon);
						
			// 5. add it
			PMLOleObjectHelper.addInGraphicFrame(slidePart.getContents(), alternateContent, sizeAndPos);
			
			
		} catch (OLEException e) {
			// OLEExceptions are rethrown unchanged. Anything else is wrapped, so callers only ever
			// see OLEException.
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}
	}
    
}
