/*
 * Places ODF or PDF content on a PowerPoint slide as an OLE object, either embedded in a new
 * binary part or linked to an external target, with an image shown for it. Each path checks the
 * type, relates the object to the slide, and builds a PMLOleObjectHelper for the slide number. It
 * then adds VML with the image, asks that helper for AlternateContent graphic data, and adds the
 * result to the slide in a graphic frame. Icon variants compute the box from the icon's pixel
 * size, while edit-in-place and image-link variants give top and left points to addVMLWithImage,
 * which returns the box. The box sits in the shared sizeAndPos field, and the graphic data reads
 * the shared imageRelID_SlidePart field after the VML step.
 */
package com.seltario.ole.odf;

import com.seltario.ole.AbstractOleHelperPptx;
import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleObjectBinaryPartHelper;
import com.seltario.ole.anchor.PMLOleObjectHelper;
import com.seltario.ole.utils.IconGenerator;

import java.io.IOException;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create OLE objects in a document pptx.
 *
 */
public class OdfOleHelperPptx extends AbstractOleHelperPptx {

    protected static Logger log = LoggerFactory.getLogger(OdfOleHelperPptx.class);

    public OdfOleHelperPptx(PresentationMLPackage pmlPackage) {
        super(pmlPackage);
    }
    
    ///////////// insert an OLE object (and corresponding image) into a Pptx document.
    
    private void embedUsingImage(SlidePart slidePart,
    		CTTransform2D sizeAndPos,
    		EmbeddingType embeddingType, byte[] odfBytes,
    		byte[] imageBytes, boolean showAsIcon, String mime) throws OLEException {

    	// Shared embed path for a precomputed box. Unlike embedEditInPlace, imageBytes is used as
    	// given with no icon fallback.
    	if (embeddingType == null 
    			|| !(embeddingType.equals(EmbeddingType.PDF)
    				|| embeddingType.equals(EmbeddingType.ODP)
    				|| embeddingType.equals(EmbeddingType.ODS)
    				|| embeddingType.equals(EmbeddingType.ODT))) {
    		throw new OLEException("This Helper class is only suitable for embedding ODF objects");
    	}

		
    	try {    	    
    		// Create the new OLE object
    		OleObjectBinaryPart olePart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForPPTX();
    		
    		// Add the object to the slide part; its name is fixed, so it is renamed if taken
    		Relationship rel = slidePart.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

    		// The template for embeddingType is applied before OdfUtils.addODF writes the bytes
    		// into the same part.
    		OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);    		
    		helper.invokeTemplate(embeddingType);

    		// Add file to part    		
			OdfUtils.addODF(olePart, odfBytes, showAsIcon);

    		// The helper is keyed by the slide's number from getSlideNumber.
    		PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));
    		
    		// Add the VML
    		addVMLWithImage(objectHelper, slidePart, sizeAndPos, 
    				imageBytes, mime);    		
    		
    		// and the GraphicDataContent
    		AlternateContent alternateContent = objectHelper.getGraphicDataContent(embeddingType,
        		 		 rel.getId(), imageRelID_SlidePart, sizeAndPos,  false, showAsIcon);
    		// The same sizeAndPos box is passed to the VML, the graphic data and the frame, so all
    		// three share one position and size.
    		PMLOleObjectHelper.addInGraphicFrame(slidePart.getContents(), alternateContent, sizeAndPos);
    		
    	} catch (OLEException e) {
    		// An OLEException is rethrown as is, and anything else is logged and wrapped.
    		log.error( e.getMessage(), e);
    		throw e;
    	} catch (Exception e) { 
    		log.error( e.getMessage(), e);
    		throw new OLEException( e);
    	}
    }
    
    public void embedUsingIcon(SlidePart slidePart, int topPts, int leftPts, EmbeddingType embeddingType, byte[] odfBytes,
    		String caption) 
    		throws OLEException {
    	
        IconGenerator iconGenerator = new IconGenerator();         
        byte[] imageBytes=null;
        try {
			imageBytes = iconGenerator.createIcon(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException( "Error generating icon", e);
		}
         
        // ImageSize treats the icon's pixel size as 96 dpi, so a 96-pixel-wide icon counts as one
        // inch, or 72 points.
        ImageSize imageSize = new ImageSize(iconGenerator.getIconWidthPx(), 
        		iconGenerator.getIconHeightPx(), 96);
        // Left is passed before top here, the reverse of this method's parameter order.
        sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(leftPts,topPts, imageSize);
        String mime = iconGenerator.getMime();
        // showAsIcon is true here, while embedEditInPlace uses false.
        embedUsingImage(slidePart, sizeAndPos, embeddingType, odfBytes,
        		imageBytes,  true,  mime);
    }
    
    public void embedEditInPlace(SlidePart slidePart, int topPts, int leftPts, 
    		EmbeddingType embeddingType, 
    		byte[] odfBytes, byte[] imageBytes) 
			throws OLEException {
    	
    	// This check runs outside the try, so its exception reaches the caller without being
    	// logged.
    	if (embeddingType == null 
    			|| !(embeddingType.equals(EmbeddingType.PDF)
    				|| embeddingType.equals(EmbeddingType.ODP)
    				|| embeddingType.equals(EmbeddingType.ODS)
    				|| embeddingType.equals(EmbeddingType.ODT))) {
    		throw new OLEException("This Helper class is only suitable for embedding ODF objects");
    	}
    	
    	try {
			    
		    // A null image is replaced by an uncaptioned icon, but showAsIcon stays false.
		    if (imageBytes==null) {
		    	
                IconGenerator iconGenerator = new IconGenerator();                 
                try {
        			imageBytes = iconGenerator.createIcon(embeddingType, null);
        		} catch (IOException e) {
        			throw new OLEException( "Error generating icon", e);
        		}
		    }
		    
		    boolean showAsIcon = false;
		    
			// Create the new OLE object
			OleObjectBinaryPart olePart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForPPTX();
			
			Relationship rel = slidePart.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
			helper.invokeTemplate(embeddingType);        		
			
			// Add file to part
			OdfUtils.addODF(olePart, odfBytes,  showAsIcon);

			PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));

			// This overload positions the image from topPts and leftPts and returns the box, which
			// is stored in sizeAndPos and reused below.
			sizeAndPos = this.addVMLWithImage(objectHelper, 
					slidePart, topPts, leftPts, 
							imageBytes);
	    		
			// The fifth argument is false for embedded objects; the link paths pass true.
			AlternateContent alternateContent = objectHelper.getGraphicDataContent(embeddingType,
				 		 rel.getId(),
				 		 imageRelID_SlidePart,
				 		 sizeAndPos, 
				 		 false,
				 		 showAsIcon);
	        PMLOleObjectHelper.addInGraphicFrame(slidePart.getContents(), alternateContent, sizeAndPos);            		
			
		} catch (OLEException e) {
			log.error( e.getMessage(), e);
			throw e;
		} catch (Exception e) { 
			log.error( e.getMessage(), e);
			throw new OLEException( e);
		}

		
	}

    /**
     * There is no null check or icon fallback for imageBytes on this path.
     */
    public void linkUsingImage(SlidePart slidePart, int topPts, int leftPts, EmbeddingType embeddingType, 
    		String targetURL, 
    		byte[] imageBytes) 
			throws OLEException {    
    	
    	if (embeddingType == null 
    			|| !(embeddingType.equals(EmbeddingType.PDF)
    				|| embeddingType.equals(EmbeddingType.ODP)
    				|| embeddingType.equals(EmbeddingType.ODS)
    				|| embeddingType.equals(EmbeddingType.ODT))) {
    		throw new OLEException("This Helper class is only suitable for embedding ODF objects");
    	}
    	
    	try {
		    
    		org.docx4j.relationships.ObjectFactory factory =new  org.docx4j.relationships.ObjectFactory();
    		Relationship rel = factory.createRelationship();
    		rel.setType( "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject" );
    		rel.setTarget( targetURL );
    		rel.setTargetMode("External");
    		// getRelationshipsPart(true) creates the slide's relationships part if it is absent;
    		// no binary part is added, so only the URL is stored.
    		slidePart.getRelationshipsPart(true).addRelationship(rel);
		    
			PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));

			sizeAndPos = this.addVMLWithImage(objectHelper, 
					slidePart, topPts, leftPts, 
							imageBytes);

			// true marks the object as linked and showAsIcon is fixed at false.
			AlternateContent alternateContent = objectHelper.getGraphicDataContent(embeddingType,
					rel.getId(),
					imageRelID_SlidePart,
	        		 		 sizeAndPos,  true, false ); 
	        PMLOleObjectHelper.addInGraphicFrame(slidePart.getContents(), alternateContent, sizeAndPos);              		
			
		} catch (OLEException e) {
			log.error( e.getMessage(), e);
			throw e;
		} catch (Exception e) { 
			log.error( e.getMessage(), e);
			throw new OLEException( e);
		}

    }
    
    public void linkUsingIcon(SlidePart slidePart, int topPts, int leftPts, EmbeddingType embeddingType, String targetURL, 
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
	     
	    // The box is taken from the icon at 96 dpi, as in embedUsingIcon.
	    ImageSize imageSize = new ImageSize(iconGenerator.getIconWidthPx(), 
	    		iconGenerator.getIconHeightPx(), 96);
	    sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(leftPts,topPts, imageSize);
	    
	    String mime = iconGenerator.getMime();

	    // The precomputed box goes to the private overload, with showAsIcon set to true.
	    linkUsingImage(slidePart, sizeAndPos, embeddingType, targetURL, 
                imageBytes,  true,mime);
    }

    /**
     * This overload catches only Exception, so an OLEException raised inside is wrapped in a new
     * OLEException instead of being rethrown as is.
     */
    private void linkUsingImage(SlidePart slidePart, CTTransform2D sizeAndPos, 
    		EmbeddingType embeddingType, String targetURL,
    		byte[] imageBytes, boolean showAsIcon, String mime) throws OLEException {
    	
    	if (embeddingType == null 
    			|| !(embeddingType.equals(EmbeddingType.PDF)
    				|| embeddingType.equals(EmbeddingType.ODP)
    				|| embeddingType.equals(EmbeddingType.ODS)
    				|| embeddingType.equals(EmbeddingType.ODT))) {
    		throw new OLEException("This Helper class is only suitable for embedding ODF objects");
    	}
    	
	    try {

    		org.docx4j.relationships.ObjectFactory factory =new  org.docx4j.relationships.ObjectFactory();
    		Relationship rel = factory.createRelationship();
    		rel.setType( "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject" );
    		rel.setTarget( targetURL );
    		rel.setTargetMode("External");
    		slidePart.getRelationshipsPart(true).addRelationship(rel);
		    
			PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));

			// The box given by the caller is used as is, rather than computed from top and left
			// points.
			addVMLWithImage(objectHelper,
					slidePart,
					sizeAndPos, imageBytes, mime);

			AlternateContent alternateContent = objectHelper.getGraphicDataContent(embeddingType,
					rel.getId(),
					imageRelID_SlidePart,
					sizeAndPos,  true, showAsIcon ); 
	        PMLOleObjectHelper.addInGraphicFrame(slidePart.getContents(), 
	        		alternateContent, sizeAndPos);			
			
		} catch (Exception e) { 
			log.error( e.getMessage(), e);
			throw new OLEException( e);
		}
	}

	
}
