package com.seltario.ole.odf;

import com.seltario.ole.AbstractOleHelperDocx;
import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleObjectBinaryPartHelper;
import com.seltario.ole.utils.IconGenerator;
import com.seltario.ole.utils.ImageUtils;

import java.io.IOException;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Embeds or links ODF (and PDF) objects in a docx.  
 * 
 * 
 */
public class OdfOleHelperDocx extends AbstractOleHelperDocx {
	
	protected static Logger log = LoggerFactory.getLogger( OdfOleHelperDocx.class);
	
	
	public OdfOleHelperDocx(WordprocessingMLPackage wordMLPackage) {
		super(wordMLPackage);
	}
	
    
    /**
     * Generate an icon for display, and embed the contents of odfBytes.
     * 
     * @param embeddingType
     * @param odfBytes
     * @param index  where to add the ole in the document body
     * @param caption a caption for your icon.  If null, default is used.  
     * @throws OLEException
     */
	public void embedUsingIcon(EmbeddingType embeddingType, byte[] odfBytes, int index, String caption) throws OLEException {
		
		// The generator supplies the image, its mime type and its VML style together.
		IconGenerator iconGenerator = new IconGenerator();
		
		byte[] imageBytes;
		
		try {
			imageBytes = iconGenerator.createIcon(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException("Error generating icon", e);
		}
		
		// When embedding, no target is needed because the content lives in a part.
		final String targetURL = null;		
		ole(embeddingType, 
				index, odfBytes, targetURL,
				imageBytes, true, 
				iconGenerator.getMime(), iconGenerator.getStyle());
		
	}
	
    /**
     * Embed the contents of odfBytes, and display the provided imageBytes.
     * 
     * @param embeddingType
     * @param odfBytes
     * @param index  where to add the ole in the document body
     * @param imageBytes - the image which Word will display
     * @throws OLEException
     */
	public void embedEditInPlace(EmbeddingType embeddingType, byte[] odfBytes, 
			 int index, byte[] imageBytes) throws OLEException {
		
		String targetURL = null;
		
		// When an icon is generated here, mime and style stay null. The style is then derived from
		// the image part, and icon stays false.
		if (imageBytes==null) {			
			IconGenerator iconGenerator = new IconGenerator();
			
			try {
				imageBytes = iconGenerator.createIcon(embeddingType, null);
				String mime = null;
			} catch (IOException e) {
				throw new OLEException("Error generating icon", e);
			}
						
		}
		
		ole(embeddingType, 
				index, odfBytes, targetURL, 
				imageBytes, false, 
				null, null);
		
	}

	/**
	 * Only ODF and PDF types are accepted, and an image is required. A null odfBytes means an
	 * external link to targetURL instead of an embedded part.
	 */
	private void ole(EmbeddingType embeddingType, 
			 int index, byte[] odfBytes, String targetURL, 
			byte[] imageBytes, boolean icon, 
			String mime, String style) throws OLEException {
		
		// Validate
		if ( embeddingType!=null 
				&& (embeddingType.equals(EmbeddingType.PDF) 
						|| embeddingType.equals(EmbeddingType.ODP) 
						|| embeddingType.equals(EmbeddingType.ODS) 
						|| embeddingType.equals(EmbeddingType.ODT) ) ) {
		} else {
			throw new OLEException("This Helper class is only suitable for embedding ODF objects");			
		}
		
		// The object is drawn from an image part, so there must be bytes to create it from.
		if ( imageBytes==null) {
			throw new OLEException("You must provide an image for the document surface");
		}
		
		try {
			
			boolean OLE_LINK_ONLY = (odfBytes==null);

			// 1. Rel for binary part
			Relationship rel;
			
			// 1(a). OLE Shape's OLELink or OLEObject attribute references binary part
			if (OLE_LINK_ONLY) {
				// The link is an external oleObject relationship only, with no binary part.
				// targetURL is stored as given.
				ObjectFactory factory = new ObjectFactory();
				rel = factory.createRelationship();				
				rel.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject");								
				rel.setTarget(targetURL);				
				rel.setTargetMode("External");				
				// The relationship is added to the main document's relationships, the same source
				// as the image's.
				mdp.getRelationshipsPart().addRelationship(rel);
			} else {
				OleObjectBinaryPart olePart= new OleObjectBinaryPart();
				// Renaming on a name clash lets repeated embeddings coexist. The part is filled
				// after it is added.
				rel = mdp.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);	
				
	            OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
	            helper.invokeTemplate(embeddingType);
	    		// The icon flag is passed on, so the stored object records whether it is shown as
	    		// an icon.
	    		OdfUtils.addODF( olePart,  odfBytes,  icon);
	            
			}

			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(
					wordMLPackage, wordMLPackage.getMainDocumentPart(), imageBytes, 
					mime);
			
			// When no style is given, it is taken from the image, so the displayed size follows
			// the image's own dimensions.
			if (style==null) {
				style = ImageUtils.getVmlStyle(imagePart);
			} 
			
			
			// The image relationship id is referenced by the shape that displays the object.
			String imageRelID = imagePart.getSourceRelationship().getId();
		
			addP( index,
				embeddingType, style, OLE_LINK_ONLY, rel, imageRelID, icon); 
				
				

			// This flag is cleared only after addP succeeds. A failure anywhere above leaves it
			// set.
			isFirstEmbedding = false; // no longer the first
			
		} catch (OLEException e) {
			log.error(e.getMessage(), e);
			throw e;			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}
		

	}  
	
    /**
     * Generate an icon for display, and link to the OLEed file.
     * 
     * @param embeddingType
     * @param targetURL
     * @param index  where to add the ole in the document body
     * @param caption a caption for your icon.  If null, default is used.  
     * @throws OLEException
     */
	public void linkUsingIcon(EmbeddingType embeddingType, String targetURL,
			 int index, String caption) throws OLEException {
    	
		IconGenerator iconGenerator = new IconGenerator();
		
		byte[] imageBytes;
		
		try {
			imageBytes = iconGenerator.createIcon(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException("Error generating icon", e);
		}		
		
		ole(embeddingType, 
				index, null, targetURL, 
				imageBytes, true, 
				iconGenerator.getMime(), iconGenerator.getStyle());

	}    
	
    /**
     * Link to the OLEed file, and display the provided imageBytes.
     * 
     * @param embeddingType
     * @param targetURL
     * @param index  where to add the ole in the document body
     * @param imageBytes - the image which Word will display
     * @throws OLEException
     */
	public void linkUsingImage(EmbeddingType embeddingType, 
			String targetURL, int index, byte[] imageBytes) throws OLEException {
		
		// The mime and style are left null, so the style is derived from the image.
		linkUsingImage(embeddingType, 
				targetURL,  
				index,  imageBytes,  null, null);
		
	}		
	
	
    /**
     * Link to the OLEed file, and display the provided imageBytes.
     * 
     * @param embeddingType
     * @param targetURL
     * @param index  where to add the ole in the document body
     * @param imageBytes - the image which Word will display
     * @param mime      eg "image/png"
     * @param style     eg style="width:200px; height:100px"
     * @throws OLEException
     */
	public void linkUsingImage(EmbeddingType embeddingType, 
			String targetURL, int index, byte[] imageBytes,
			String mime, String style) throws OLEException {
		
		ole(embeddingType, 
				index, null, targetURL, 
				imageBytes, false, 
				mime, style);
				
	}	


	
}
