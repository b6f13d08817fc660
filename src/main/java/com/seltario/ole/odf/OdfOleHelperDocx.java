/*
 * Inserts ODF or PDF content into a Word package as an OLE object shown through an image, either
 * embedded as a binary part or linked to an external target. Every public method ends in the
 * eight-argument ole method. Icon variants first render a captioned icon with IconGenerator and
 * pass its MIME type and style, edit-in-place variants pass the caller's image or an uncaptioned
 * icon, and link variants pass no ODF bytes. Overloads taking an index add a new paragraph at that
 * position and return nothing, while the others return the run for the caller to place, and each
 * successful call clears the shared isFirstEmbedding flag.
 */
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
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create OLE objects in a document docx.
 *
 */
public class OdfOleHelperDocx extends AbstractOleHelperDocx {

    protected static Logger log = LoggerFactory.getLogger(OdfOleHelperDocx.class);

    public OdfOleHelperDocx(WordprocessingMLPackage wordMLPackage) {
        super(wordMLPackage);
    }
    
    ///////////// insert an OLE object (and corresponding image) into a docx document.
    
    public void embedUsingIcon(EmbeddingType embeddingType, byte[] odfBytes, 
    		int index, String caption) 
    		throws OLEException {
    	
    	// use embedded icon, with caption
        IconGenerator iconGenerator = new IconGenerator();         
        // The icon's MIME type and VML style come from the same IconGenerator instance, so they
        // are read from it after createIcon has run.
        byte[] imageBytes=null;
        try {
			imageBytes = iconGenerator.createIcon(embeddingType, caption);
		} catch (IOException e) {
			// Wrapping the IOException means callers only ever handle OLEException.
			throw new OLEException( "Error generating icon", e);
		}
         
        String targetURL=null;
        // icon=true is handed to both OdfUtils.addODF and the run builder, and targetURL plays no
        // part because non-null odfBytes sends ole down the embedded branch.
        ole (embeddingType, index, odfBytes, targetURL, imageBytes, true, iconGenerator.getMime(), iconGenerator.getStyle());
        
    }
    
    /**
     * Embeds with the caller's picture as the visible object; mime and style stay null, so ole
     * derives the style from the image part.
     */
    public void embedEditInPlace(EmbeddingType embeddingType,
    		byte[] odfBytes, int index,
    		byte[] imageBytes) 
    		throws OLEException {
    	
	    // A null image gets an uncaptioned icon because ole rejects a null image, yet icon stays
	    // false for the embedded object.
	    if (imageBytes==null) {	    	
            IconGenerator iconGenerator = new IconGenerator();         
            try {
    			imageBytes = iconGenerator.createIcon(embeddingType, null);
    		} catch (IOException e) {
    			throw new OLEException( "Error generating icon", e);
    		}
	    }
        
        String targetURL=null;
        ole (embeddingType, index, odfBytes, targetURL, imageBytes, false, null, null);
    	
    }
    
    
    /**
     * Passing null odfBytes makes ole create an External oleObject relationship to targetURL
     * instead of a binary part.
     */
    public void linkUsingIcon(EmbeddingType embeddingType, String targetURL, int index, String caption) 
			throws OLEException {
		
		// use embedded icon, with caption
	    IconGenerator iconGenerator = new IconGenerator();         
	    byte[] imageBytes=null;
	    try {
			imageBytes = iconGenerator.createIcon(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException( "Error generating icon", e);
		}
	     
	    ole (embeddingType, index, null, targetURL, imageBytes, true, iconGenerator.getMime(), iconGenerator.getStyle() );
    }
    
    
    /**
     * With mime and style both null, the style later comes from ImageUtils.getVmlStyle.
     */
    public void linkUsingImage(EmbeddingType embeddingType, 
			String targetURL, int index, byte[] imageBytes) 
			throws OLEException {
	
		linkUsingImage(embeddingType, targetURL, index, imageBytes, 
				null, null);
    }

    public void linkUsingImage(EmbeddingType embeddingType, 
			String targetURL, int index, byte[] imageBytes, String mime, String style) 
			throws OLEException {
	
		// Unlike embedEditInPlace there is no icon fallback here, so a null imageBytes makes ole
		// throw.
		ole (embeddingType, index, null, targetURL, imageBytes, 
				false, mime, style);
    }
    
    
    ////// And same but with no paragraph
    
    public R embedUsingIcon(EmbeddingType embeddingType, byte[] odfBytes, 
    		String caption) 
    		throws OLEException {
    	
    	// use embedded icon, with caption
        IconGenerator iconGenerator = new IconGenerator();         
        // Same flow as the indexed embedUsingIcon, but the created run is returned instead of
        // being inserted in a new paragraph.
        byte[] imageBytes=null;
        try {
			imageBytes = iconGenerator.createIcon(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException( "Error generating icon", e);
		}
         
        String targetURL=null;
        return ole (embeddingType, odfBytes, targetURL, imageBytes, true, iconGenerator.getMime(), iconGenerator.getStyle());        
    }
    
    public R embedEditInPlace(EmbeddingType embeddingType,
    		byte[] odfBytes, 
    		byte[] imageBytes) 
    		throws OLEException {
    	
	    if (imageBytes==null) {
            IconGenerator iconGenerator = new IconGenerator();         
            try {
    			imageBytes = iconGenerator.createIcon(embeddingType, null);
    		} catch (IOException e) {
    			throw new OLEException( "Error generating icon", e);
    		}
	    }
        
        String targetURL=null;
        // The run comes back from createR and the caller decides where it goes.
        return ole (embeddingType, odfBytes, targetURL, imageBytes, false, null, null);
    	
    }
    
    
    public R linkUsingIcon(EmbeddingType embeddingType, String targetURL, 
    		String caption) 
			throws OLEException {
		
		// use embedded icon, with caption
	    IconGenerator iconGenerator = new IconGenerator();         
	    byte[] imageBytes=null;
	    try {
			imageBytes = iconGenerator.createIcon(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException( "Error generating icon", e);
		}   
	    // null odfBytes selects the link-only branch in ole.
	    return ole (embeddingType, null, targetURL, imageBytes, true, iconGenerator.getMime(), iconGenerator.getStyle() );
    }
    
    
    public R linkUsingImage(EmbeddingType embeddingType, 
			String targetURL, 
			byte[] imageBytes) 
			throws OLEException {
	
		return linkUsingImage(embeddingType, targetURL, imageBytes, 
				null, null);
    }
    
    public R linkUsingImage(EmbeddingType embeddingType, 
			String targetURL, byte[] imageBytes, String mime, String style) 
			throws OLEException {
	
		return ole (embeddingType, null, targetURL, imageBytes, 
				false, mime, style );
    }

    /**
     * Passing a null index is what makes the main ole return the run rather than add a paragraph.
     */
    private R ole(EmbeddingType embeddingType, byte[] odfBytes,
			String targetURL, byte[] imageBytes, boolean icon, String mime, String style) throws OLEException {
    	
    	return ole(embeddingType, null, odfBytes, targetURL, imageBytes,icon, mime, style);

	}
    
    private R ole(EmbeddingType embeddingType,
    		Integer index, byte[] odfBytes, String targetURL, 
    		byte[] imageBytes, boolean icon, 
    		String mime, String style) throws OLEException {

    	// Only PDF, ODP, ODS and ODT pass; a null embeddingType is rejected here before any part
    	// is created.
    	if (embeddingType == null 
    			|| !(embeddingType.equals(EmbeddingType.PDF)
    				|| embeddingType.equals(EmbeddingType.ODP)
    				|| embeddingType.equals(EmbeddingType.ODS)
    				|| embeddingType.equals(EmbeddingType.ODT) )) {
    		throw new OLEException("This Helper class is only suitable for embedding ODF objects");
    	}
    	
    	// Every path needs an image part for the shape on the page, so a missing image stops the
    	// call before the package is touched.
    	if (imageBytes==null) {
    		throw new OLEException("You must provide an image for the document surface");
    	}
    	
    	try {    	    
    		Relationship rel;
    		// without ODF content, the object is only linked
    		boolean OLE_LINK_ONLY = (odfBytes==null);
    		
    		// Link-only: the relationship is built by hand with TargetMode External, so only the
    		// target URL is recorded and no object bytes enter the package.
    		if (OLE_LINK_ONLY) {
    			
        		org.docx4j.relationships.ObjectFactory factory =new  org.docx4j.relationships.ObjectFactory();
        		rel = factory.createRelationship();
        		rel.setType( "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject" );
        		rel.setTarget( targetURL );
        		rel.setTargetMode("External");        		
        		mdp.getRelationshipsPart().addRelationship(rel);
    		} else {
    		
    			// Create the new OLE object
	    		OleObjectBinaryPart olePart = new OleObjectBinaryPart();
	    		// RENAME_IF_NAME_EXISTS lets several objects be embedded in one package without
	    		// their part names clashing.
	    		rel = mdp.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
	    		
	    		// The template for embeddingType is applied to the part before OdfUtils.addODF
	    		// writes odfBytes into it.
	    		OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);    		
	    		helper.invokeTemplate(embeddingType);
	
	    		// Add file to part
				OdfUtils.addODF(olePart, odfBytes, icon);
    		}

    		// The image part is created in both branches and related from the main document part;
    		// mime is null for the edit-in-place and two-argument link calls.
    		BinaryPartAbstractImage imagePart = 
    				BinaryPartAbstractImage.createImagePart(
    										wordMLPackage, wordMLPackage.getMainDocumentPart(), 
    										imageBytes, mime);
    			
    		// Without a caller style, one is computed from the new image part by
    		// ImageUtils.getVmlStyle.
    		if  (style==null) {
        		
    			style = ImageUtils.getVmlStyle(imagePart);

    		}

    		// This relationship id is what links the VML shape to the picture.
    		String imageRelID = imagePart.getSourceRelationship().getId();
    		
    		// A null index yields a run for the caller, while an index makes addP insert a new
    		// paragraph there and the method returns null.
    		if (index==null) {
    			R r = createR(embeddingType, style,
						OLE_LINK_ONLY, rel , imageRelID, icon);
    			// isFirstEmbedding is cleared only after the run or paragraph is built, so a
    			// failed call leaves it unchanged.
    			isFirstEmbedding = false;
    			return r;
    		} else {    		

    			// We want a new paragraph before
    			addP(index, embeddingType, style, 
    						OLE_LINK_ONLY, rel , imageRelID, icon);
				isFirstEmbedding = false;
    			return null;
    		}
    		
    	} catch (OLEException e) {
    		// An OLEException is logged and rethrown unchanged, and any other exception is logged
    		// and wrapped.
    		log.error( e.getMessage(), e);
    		throw e;
    	} catch (Exception e) { 
    		log.error( e.getMessage(), e);
    		throw new OLEException( e);
    	}
    }


	
}
