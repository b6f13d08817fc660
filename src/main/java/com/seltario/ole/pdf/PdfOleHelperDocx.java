package com.seltario.ole.pdf;

import com.seltario.ole.AbstractOleHelperDocx;
import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleObjectBinaryPartHelper;
import com.seltario.ole.utils.IconGenerator;
import com.seltario.ole.utils.ImageUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for embedding PDF objects into WordprocessingML packages
 * 
 */
public class PdfOleHelperDocx extends AbstractOleHelperDocx {

    protected static Logger log = LoggerFactory.getLogger(PdfOleHelperDocx.class);
	
	public PdfOleHelperDocx(WordprocessingMLPackage wordMLPackage) 
	{
		super(wordMLPackage);
	}

    /**
     * Embed the document, using a thumbnail (generated using jpedal)
     * of the PDF document as the surface of the inserted object.
     * 
     * @param pdfBytes
     * @throws OLEException
     */
    public void embed(byte[] pdfBytes, int index) throws OLEException {
    	
        // The thumbnail supplies the image, its MIME type and its VML style together.
        ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
        byte[] imageBytes = thumbnail.getThumbnail();
        embedUsingImage(pdfBytes, index, imageBytes, thumbnail.getMime(), thumbnail.getStyle());
    }

    /**
     * Embed, using a generated icon as the surface of the inserted object  
     * 
     * @param pdfBytes
     * @param caption
     * @throws OLEException
     */
    public void embedUsingIcon(byte[] pdfBytes, int index, String caption) throws OLEException {

        // Generate surface based on an icon
        IconGenerator iconGenerator = new IconGenerator();
        byte[] imageBytes;
        try {
            imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
        } catch (IOException e) {
            throw new OLEException( "Error generating icon", e);
        }
        // A null URL together with non-null pdfBytes makes ole embed the PDF rather than link it.
        String targetURL = null;
        ole(Integer.valueOf(index),pdfBytes,targetURL,imageBytes, true, 
        		iconGenerator.getMime(), iconGenerator.getStyle() );
    }
    
    
    /**
     * Embed the document, using the supplied image as the
     * surface of the inserted object.
     * 
     * @param pdfBytes
     * @param imageBytes
     * @throws OLEException
     */
    public void embedUsingImage(byte[] pdfBytes, int index,
    		byte[] imageBytes) throws OLEException {
    	
    	embedUsingImage(pdfBytes, index, imageBytes, null, null);
    	
    }
    
    /**
     * Embed the document, using the supplied image as the
     * surface of the inserted object.
     * 
     * @param pdfBytes
     * @param imageBytes
     * @param mime Optional, if the MIME type of the surface is known
     * @throws OLEException
     */
    public void embedUsingImage(byte[] pdfBytes, int index, 
    		byte[] imageBytes, String mime, String style) throws OLEException {
        
        // With no image, a thumbnail is rendered. Any mime and style the caller passed are then
        // replaced by the thumbnail's.
        if (imageBytes==null) {
        	
            // Generate surface based on a thumbnail
            ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
            imageBytes = thumbnail.getThumbnail();
            mime = thumbnail.getMime();
            style = thumbnail.getStyle();
            
        } 
        
        String targetURL = null;
        ole(Integer.valueOf(index),pdfBytes,targetURL,imageBytes, false, mime,style);
        
    }

    /**
     * Link to the supplied document, using a thumbnail (generated using jpedal)
     * of the PDF document as the surface of the inserted object.
     * 
     * @param  targetURL The URL of the PDF document
     * @throws OLEException
     */
    @Deprecated
    public void link(File pdfFile, String targetURL) throws OLEException {
        // -1 is passed through as the index into addP.
        link(pdfFile, targetURL,-1);
    }        

    /**
     * Link to the supplied document, using a thumbnail (generated using jpedal)
     * of the PDF document as the surface of the inserted object.
     * 
     * @param  targetURL The URL of the PDF document
     * @throws OLEException
     */
    @Deprecated
    public void link(File pdfFile, String targetURL, int index) throws OLEException {
    	try {
    		
	        ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(
	        			FileUtils.readFileToByteArray(pdfFile) );
	        byte[] imageBytes = thumbnail.getThumbnail();
	        String mime = thumbnail.getMime();
	        String style = thumbnail.getStyle();
	        
	        linkUsingImage(targetURL, index, imageBytes, mime, style);
	        
        } catch (Exception e) {
        	log.error(e.getMessage(), e);
        	throw new OLEException(e);
        }
    }        
    
    
    
    /**
     * Link to the supplied document, using a thumbnail (generated using jpedal)
     * of the PDF document as the surface of the inserted object.
     * 
     * @param targetURL the URL of the PDF document, which must be accessible to users
     *          on the computer where the final document is opened
     * @param pdfBytes
     * @throws OLEException
     */
    public void link(int index, String targetURL, byte[] pdfBytes) throws OLEException {
    	link(index, targetURL, pdfBytes, null);
    }
    
    /**
     * Link to the supplied document, using a thumbnail (generated using jpedal)
     * of the PDF document as the surface of the inserted object.
     *
     * @param targetURL the URL of the PDF document, which must be accessible to users
     *          on the computer where the final document is opened
     * @param pdfBytes
     * @param style  Optional, a string to put in the style attribute of the v:imagedata
     * @throws OLEException
     */
    public void link(int index, String targetURL, byte[] pdfBytes, String style) throws OLEException {

        // Any style passed in is replaced by the thumbnail's style.
        ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
        byte[] imageBytes = thumbnail.getThumbnail();
        String mime = thumbnail.getMime();
        style = thumbnail.getStyle();
        
        linkUsingImage(targetURL, index, imageBytes, mime, style);

    }

    /** Link, based on an icon
     * 
     * @param targetURL 
     * @param caption
     * @throws OLEException
     */
    public void linkUsingIcon(String targetURL, int index, String caption) throws OLEException {
        
    	// Generate surface based on an icon
        IconGenerator iconGenerator = new IconGenerator();
        byte[] imageBytes;
        try {
            imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
        } catch (IOException e) {
            throw new OLEException( "Error generating icon", e);
        }
        // A null pdfBytes makes ole add an external link to targetURL instead of embedding.
        ole(Integer.valueOf(index),null,targetURL,imageBytes, true, 
        		iconGenerator.getMime(), iconGenerator.getStyle() );
        
    }
    
    /** Link to the supplied document,  using the supplied image bytes
     * as the surface of the inserted object
     * 
     * @param targetURL
     * @param imageBytes
     * @throws OLEException
     */
    public void linkUsingImage(String targetURL, int index,
    		byte[] imageBytes) throws OLEException {
    	linkUsingImage(targetURL,index,imageBytes,null,null);
    }
    
    /** Link to the supplied document,  using the supplied image bytes
     * as the surface of the inserted object
     * 
     * @param targetURL
     * @param imageBytes
     * @param mime  Optional MIME type for the supplied image .
     * @param style Optional style for the v:imagedata
     * 
     * @throws OLEException
     */
    public void linkUsingImage(String targetURL, int index,
    		byte[] imageBytes, String mime, String style) throws OLEException {
    	
        ole(Integer.valueOf(index),null,targetURL,imageBytes, false, mime, style);
        
    }
    
    /*
     * Flipside, return an R which can be put in the docx.
     */

    public R embed(byte[] pdfBytes) throws OLEException {
    	
        ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
        byte[] imageBytes = thumbnail.getThumbnail();
        return embedUsingImage(pdfBytes, imageBytes, thumbnail.getMime(), thumbnail.getStyle());
    }

    public R embedUsingIcon(byte[] pdfBytes, String caption) throws OLEException {
    	
        // Generate surface based on an icon
        IconGenerator iconGenerator = new IconGenerator();
        byte[] imageBytes;
        try {
            imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
        } catch (IOException e) {
            throw new OLEException( "Error generating icon", e);
        }
        
        String targetURL = null;
        return ole(pdfBytes,targetURL,imageBytes, true, iconGenerator.getMime(), iconGenerator.getStyle() );
    }
    
    
    
    public R embedUsingImage(byte[] pdfBytes,
    		byte[] imageBytes) throws OLEException {
    	
    	return embedUsingImage(pdfBytes, imageBytes, null, null);
    	
    }
    
    public R embedUsingImage(byte[] pdfBytes, 
    		byte[] imageBytes, String mime, String style) throws OLEException {
        
    
        // With no image, a thumbnail is rendered, and its mime and style replace the caller's.
        if (imageBytes==null) {
        	
            // Generate surface based on a thumbnail
            ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
            imageBytes = thumbnail.getThumbnail();
            mime = thumbnail.getMime();
            style = thumbnail.getStyle();
        
        }
        
        String targetURL = null;
        return ole(pdfBytes,targetURL,imageBytes, false, mime, style);
    }

    public R link(String targetURL, byte[] pdfBytes) throws OLEException {
    	return link(targetURL, pdfBytes, null);
    }

    public R link(String targetURL, byte[] pdfBytes, String style) throws OLEException {

        ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
        byte[] imageBytes = thumbnail.getThumbnail();
        String mime = thumbnail.getMime();
        style = thumbnail.getStyle();
        
        return linkUsingImage(targetURL, imageBytes, mime, style);

    }

    public R linkUsingIcon(String targetURL, String caption) throws OLEException {
    	
        // Generate surface based on an icon
        IconGenerator iconGenerator = new IconGenerator();
        byte[] imageBytes;
        try {
            imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
        } catch (IOException e) {
            throw new OLEException( "Error generating icon", e);
        }
        // A null pdfBytes selects linking.
        return ole(null,targetURL,imageBytes, true, iconGenerator.getMime(), iconGenerator.getStyle() );
    }
    
    public R linkUsingImage(String targetURL,
    		byte[] imageBytes) throws OLEException {
    	
    	return linkUsingImage(targetURL,imageBytes,null,null);
    }
    
    public R linkUsingImage(String targetURL,
    		byte[] imageBytes, String mime, String style) throws OLEException {
        return ole(null,targetURL,imageBytes, false, mime, style);
    }
    
	/**
	 * With no index, the run is returned instead of being inserted into the document.
	 */
	private R ole(byte[] pdfBytes, 
			String targetURL, 
			byte[] imageBytes,
			boolean icon,
			String mime, String style) 
	throws OLEException {
		
		return ole(null, pdfBytes, targetURL, imageBytes, icon, mime, style);
	}

	private R ole(
			Integer index,
			byte[] pdfBytes, 
			String targetURL, 
			byte[] imageBytes,
			boolean icon,
			String mime, 
			String style) 
	throws OLEException 
	{
        // Every path needs a surface image. Public methods that generate thumbnails or icons
        // always supply one, but the linkUsingImage variants pass the caller's value straight
        // through.
        if (imageBytes==null) {
            throw new OLEException( "You must provide an image for the document surface");            
        }
        
        try {

        	// A null pdfBytes selects linking: only an external relationship to targetURL is added
        	// and no binary part is created. Otherwise the PDF is embedded and targetURL is not
        	// used.
        	boolean OLE_LINK_ONLY = (pdfBytes == null);
        	
        	Relationship rel;
        	        	
        	if (OLE_LINK_ONLY) {

        		// Add target to relationships part
		        ObjectFactory factory = new ObjectFactory();
		        rel = factory.createRelationship();
		        // The relationship has no target part. TargetMode External makes targetURL a URL,
		        // resolved on the machine where the document is opened.
		        rel.setType( "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject");
		        rel.setTarget(targetURL);
		        rel.setTargetMode("External");
		        mdp.getRelationshipsPart().addRelationship(rel);
        		
        	} else {
                
        		OleObjectBinaryPart olePart = new OleObjectBinaryPart();
        		
	        	// RENAME_IF_NAME_EXISTS keeps repeated embeddings in one document from overwriting
	        	// each other's part.
	        	rel = mdp.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
	        	
	        	// Persist the CFB
	        	OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
	        	// The template CFB must exist before addPDF puts the PDF bytes into it.
	        	helper.invokeTemplate(EmbeddingType.PDF);
	        	
	        	// Now add the PDF bytes 
	        	PdfUtils.addPDF( olePart,pdfBytes, icon );
	            
        	} 
        	
        	// Add image part        	
        	BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage,
    				wordMLPackage.getMainDocumentPart(),
    				imageBytes, mime);
        	        	            
        	// With no style given, the VML style is derived from the image part.
        	if (style == null) {
        	    style = ImageUtils.getVmlStyle(imagePart);
        	}
            
            String imageRelID = imagePart.getSourceRelationship().getId();
            
            // A null index means the caller places the returned R itself. With an index, a
            // paragraph is inserted there and null is returned.
            if (index==null) {
            	// old behaviour
	        	R r = createR(
	        			EmbeddingType.PDF, 
	        			style, 
	        			OLE_LINK_ONLY, 
	        			rel, 
	        			imageRelID, 
	        			icon);
	            // This is cleared after each successful insertion on either path.
	            isFirstEmbedding = false;
	        	return r;
            } else {
            	// new behaviour
            	addP(
            			index,
            			EmbeddingType.PDF, 
	        			style, 
	        			OLE_LINK_ONLY, 
	        			rel, 
	        			imageRelID,
	        			icon);
	            isFirstEmbedding = false;
            	return null;            	
            }
            
        } catch (OLEException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }
    }
	
	
}
