/*
 * Places a PDF on a PowerPoint slide, either embedded as an OLE object or linked to an external
 * URL. The PDF is shown as a first-page thumbnail or as a captioned icon. Each public method
 * builds the preview image and turns its pixel size into a transform at the given point position.
 * It stores that transform in the inherited sizeAndPos field and hands off to one of two private
 * workers. The embedding worker fills a new binary part with the PDF bytes, while the linking
 * worker adds only an external relationship. Both workers then add the image shape and a graphic
 * frame that points at the relationship id.
 */
package com.seltario.ole.pdf;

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
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfOleHelperPptx extends AbstractOleHelperPptx {
	
	protected static Logger log = LoggerFactory.getLogger(PdfOleHelperPptx.class);	

	private static final String PROG_ID="AcroExch.Document.7";
	
	public PdfOleHelperPptx(PresentationMLPackage pkg) {
		
		super(pkg);
		
	}
	
	/**
	 * 
	 * @param slidePart
	 * @param sizeAndPos
	 * @param pdfBytes
	 * @param imageBytes
	 * @param icon
	 * @param mime
	 * @throws OLEException
	 */
	private void embedUsingImage(
			SlidePart slidePart, 
			CTTransform2D sizeAndPos,
            byte[] pdfBytes, byte[] imageBytes,
            boolean icon, String mime) throws OLEException {
		
		// Builds the embedded object in a fixed order: binary part and relationship, OLE template,
		// PDF contents, preview image shape, and finally the graphic frame that ties the
		// relationship and image together.
		try {
			// Add the binary part
			OleObjectBinaryPart olePart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForPPTX();				
			// The relationship id from this step is what the graphic frame later points at, so the
			// part is added before anything refers to it. The part name is fixed, so a second PDF
			// on the deck gets a new name rather than replacing the first.
			Relationship rel = slidePart.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
					
            // Apply the PDF template
            OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
            // The template has to be in place before addPDF runs. addPDF removes any existing
            // CONTENTS entry, writes the PDF bytes as a fresh one, and records the icon flag in
            // the same part.
            helper.invokeTemplate(EmbeddingType.PDF);
            
            // Add the PDF to the CONTENTS entry
            PdfUtils.addPDF(olePart, pdfBytes, icon);
			
		    
		    // A null image means the caller supplied no preview, so the first page is rendered
		    // here and its PNG mime type replaces whatever mime was passed in.
		    if (imageBytes==null) {
		    	ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
		    	imageBytes = thumbnail.getThumbnail();
		    	mime = thumbnail.getMime();
		    }
		    
		    
		    // The helper is keyed by the slide's number, which getSlideNumber works out from the
		    // slide part.
		    PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));
		    
		    // Add VML shape with image
		    addVMLWithImage(objectHelper, slidePart, sizeAndPos, imageBytes, mime);
	    					            	
		    // This step reads the inherited imageRelID_SlidePart after addVMLWithImage has run, so
		    // the image shape must be added first. The false argument asks for an embedded object,
		    // where linkUsingImage passes true, and icon chooses icon display.
		    AlternateContent alternateContent = objectHelper.getGraphicDataContent(EmbeddingType.PDF, rel.getId(), imageRelID_SlidePart, sizeAndPos,
		    		false, icon);

			// Add in GraphicFrame
            PMLOleObjectHelper.addInGraphicFrame(slidePart.getContents(), alternateContent, sizeAndPos);
				          
		    				
		}  catch (OLEException e) {
			// An OLEException is logged and rethrown unchanged; any other failure is logged and
			// wrapped, so callers of this method only ever receive OLEException.
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}
    }
    
    
	/**
	 * Embeds the PDF with its rendered first page as the visible image, not as an icon.
	 */
	public void embed(
			SlidePart slidePart,
			int topPts, int leftPts,
			byte[] pdfBytes) throws OLEException {
		// default is to generate thumbnail
		/* gets the first page as a png thumbnail */		
		ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
		// getThumbnail must run before the width and height getters, because it is what records
		// the rendered page size; until then both read zero.
		byte[] imageBytes = thumbnail.getThumbnail();
		
		// At 96 dpi each pixel is three quarters of a point, so a 400 by 520 px thumbnail gives a
		// 300 by 390 pt frame.
		ImageSize imageSize = new ImageSize(thumbnail.getIconWidthPx(), thumbnail.getIconHeightPx(), 96);				
		// The position goes in as left then top, the reverse of this method's parameter order.
		sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(leftPts, topPts, imageSize);
		
	    // Add VML shape with png, 
		// AND add PDF
		String mime = thumbnail.getMime();
		// imageBytes is already set here, so the worker skips its own thumbnail fallback and the
		// PDF is decoded only once.
		embedUsingImage( slidePart, sizeAndPos, pdfBytes, imageBytes, 
				false, mime);

	}
	
	/**
	 * Embeds the PDF but shows a generated icon carrying the caption; passing icon true also sets
	 * the represent-as-icon flag inside the OLE data.
	 */
	public void embedUsingIcon(
			SlidePart slidePart,
			int topPts, int leftPts,
			byte[] pdfBytes, String caption) throws OLEException {
		
		// Generate icon		
		IconGenerator iconGenerator = new IconGenerator();
		byte[] imageBytes;
		try {
			imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			// A failed icon stops here, before any part or relationship is added, so the slide is
			// left as it was.
			throw new OLEException("Error generating icon",e);
		}
		
		ImageSize imageSize = new ImageSize(iconGenerator.getIconWidthPx(), iconGenerator.getIconHeightPx(), 96);				
		sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(leftPts, topPts, imageSize);
		
	    // Add VML shape with icon, 
		// AND add PDF
		String mime = iconGenerator.getMime();
		embedUsingImage( slidePart, sizeAndPos, pdfBytes, imageBytes, 
				true, mime);
		

	}
	
	
	
	/**
	 * Links instead of embeds: no binary part is created, so the PDF itself is not stored in the
	 * presentation, only a relationship to targetURL.
	 */
	private void linkUsingImage(
			SlidePart slidePart, 
			CTTransform2D sizeAndPos, 
			String targetURL, byte[] imageBytes, 
			boolean icon, String mime) throws OLEException {
		
		try {			
			
			ObjectFactory factory = new ObjectFactory();

			Relationship rel = factory.createRelationship();
			// Standard OOXML oleObject relationship type; with target mode External, the target
			// stays a location outside the package.
			rel.setType( "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject" );
			rel.setTarget(targetURL);
			rel.setTargetMode("External");
			// Passing true asks for the slide's relationships part to be created when it has none;
			// the relationship is added before rel.getId() is read below.
			slidePart.getRelationshipsPart(true).addRelationship(rel);
			
		    PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));
		    
		    // Add VML shape with image
		    addVMLWithImage(objectHelper, slidePart, sizeAndPos, imageBytes, mime);
	    					            	
		    AlternateContent alternateContent = objectHelper.getGraphicDataContent(EmbeddingType.PDF, rel.getId(), imageRelID_SlidePart, sizeAndPos,
		    		true, icon);

			// Add in graphic frame
            PMLOleObjectHelper.addInGraphicFrame(slidePart.getContents(), alternateContent, sizeAndPos);

		    				
		} catch (Exception e) {
			// Every failure, an OLEException included, is logged and wrapped in a new
			// OLEException.
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}		
    }
	

	/**
	 * Links to targetURL and shows a captioned icon; no PDF bytes are needed because nothing is
	 * rendered.
	 */
	public void linkUsingIcon(
			SlidePart slidePart, 
			int topPts, int leftPts,
			String targetURL, String caption) throws OLEException {


		IconGenerator iconGenerator = new IconGenerator();
		byte[] imageBytes;
		try {
			imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException("Error generating icon",e);
		}
		
				
		ImageSize imageSize = new ImageSize(iconGenerator.getIconWidthPx(), iconGenerator.getIconHeightPx(), 96);
		sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(leftPts, topPts, imageSize);
		String mime = iconGenerator.getMime();
		// icon true selects icon display in the graphic frame request.
		linkUsingImage(slidePart, sizeAndPos, targetURL, imageBytes, true, mime);
		
	}

	
	
	/**
	 * pdfBytes are used only to render the preview; the slide references targetURL, not these
	 * bytes.
	 */
	public void link(
			SlidePart slidePart, 
			int topPts, int leftPts,
			String targetURL, byte[] pdfBytes) throws OLEException {
		

		/* gets the first page as a png thumbnail */		
		ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
		byte[] imageBytes = thumbnail.getThumbnail();
		
		ImageSize imageSize = new ImageSize(thumbnail.getIconWidthPx(), thumbnail.getIconHeightPx(), 96);				
		sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(leftPts, topPts, imageSize);
		String mime = thumbnail.getMime();
		linkUsingImage(slidePart, sizeAndPos, targetURL, imageBytes, false, mime);
		
	}	
		
	
}
