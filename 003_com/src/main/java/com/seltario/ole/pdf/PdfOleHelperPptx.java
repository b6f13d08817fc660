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

/**
 * Adds a PDF to a slide as an OLE object. The PDF is either embedded in the package or linked by
 * an external URL, and it shows as a first-page thumbnail or as a generated icon.
 */
public class PdfOleHelperPptx extends AbstractOleHelperPptx {
	
	protected static Logger log = LoggerFactory.getLogger(PdfOleHelperPptx.class);
	
	private static final String PROG_ID = "AcroExch.Document.7";
	
	public PdfOleHelperPptx(PresentationMLPackage pkg) {
		super(pkg);
	}

	/**
	 * Shared embed path. The OLE part is created and related to the slide first, because the
	 * graphic frame refers to it by that relationship id. If imageBytes is null, a first-page
	 * thumbnail is used and mime is replaced with the thumbnail's.
	 */
	private void embedUsingImage(SlidePart slidePart, CTTransform2D sizeAndPos, 
			byte[] pdfBytes,
			byte[] imageBytes,
			boolean icon,
			String mime) throws OLEException {
		
		try {  
						
			OleObjectBinaryPart olePart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForPPTX();
			Relationship rel = slidePart.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
			// The template is loaded into the part before PdfUtils.addPDF adds the PDF bytes to
			// it.
			helper.invokeTemplate(EmbeddingType.PDF);
			
			PdfUtils.addPDF(olePart, pdfBytes, icon);
			
			if (imageBytes==null) {

				ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal(pdfBytes);
				imageBytes = thumbnail.getThumbnail();
				mime = thumbnail.getMime();
			}
			
			PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));						
			
			// This runs before the graphic data is built, and that step reads the image
			// relationship id from imageRelID_SlidePart.
			addVMLWithImage(objectHelper, slidePart, sizeAndPos, imageBytes, mime);
			
			AlternateContent alternateContent = objectHelper.getGraphicDataContent(
					EmbeddingType.PDF, rel.getId(), 
					imageRelID_SlidePart,
					sizeAndPos, 
					false, // embedded doc
					icon);				
			// The frame is placed using the same sizeAndPos that was used for the VML image, so
			// the two agree.
			PMLOleObjectHelper.addInGraphicFrame(slidePart.getContents(), alternateContent, sizeAndPos );
			
		} catch (OLEException e) {
			// An OLEException passes through unwrapped. Any other exception is logged and wrapped
			// in one.
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw (new OLEException(e));			
		} 		
	}
	
	/**
	 * Adds a PDF document to the slide, which
	 * will display the first page (as the thumbnail).
	 * 
	 * @param slidePart
	 * @param topPts
	 * @param leftPts
	 * @param pdfBytes 
	 *            - The PDF document to embed.
	 * @throws OLEException
	 */
	public void embed(SlidePart slidePart, int topPts, int leftPts, byte[] pdfBytes) throws OLEException{
		
		ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal( pdfBytes );
		byte[] imageBytes = thumbnail.getThumbnail();

		// ImageSize turns the pixel size at 96 dpi into points. For example, 192 x 96 px becomes
		// 144 x 72 pt.
		ImageSize imageSize = new ImageSize(thumbnail.getIconWidthPx(), thumbnail.getIconHeightPx(), 96.0); 
    	// sizeAndPos is an instance field and is reassigned on every call.
    	sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(
    			leftPts, topPts, imageSize);
    	
    	String mime = thumbnail.getMime();
    	
    	// icon is false here, so the object shows the page thumbnail rather than an icon.
    	embedUsingImage(slidePart, sizeAndPos, pdfBytes, imageBytes, false, mime);    	

	}


	/**
	 * Adds a PDF document to the slide, which
	 * will display as an icon with description.
	 * 
	 * @param slidePart
	 * @param topPts
	 * @param leftPts
	 * @param pdfBytes 
	 *            - The PDF document to embed.
	 * @param caption
	 * @throws OLEException
	 */
	public void embedUsingIcon(SlidePart slidePart, int topPts, int leftPts, byte[] pdfBytes, String caption) throws OLEException {
		
		// The icon image comes from the caption. An IOException from the generator becomes an
		// OLEException.
		IconGenerator iconGenerator = new IconGenerator();
		byte[] imageBytes;
		try {
			imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException("Error generating icon", e);
		}

		// The frame size follows the generated icon's pixel size at 96 dpi.
		ImageSize imageSize = new ImageSize(iconGenerator.getIconWidthPx(), iconGenerator.getIconHeightPx(), 96.0); 
    	sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(
    			leftPts, topPts, imageSize);
    	
    	String mime = iconGenerator.getMime();
    	
    	embedUsingImage(slidePart, sizeAndPos, pdfBytes, imageBytes, true, mime);
		
	}
	
	
	/**
	 * Link a PDF document from the slide - clicking
	 * it will open up that PDF. 
	 * 
	 * @param slidePart
	 * @param sizeAndPos
	 * @param targetURL The URL of the PDF to link
	 * @param imageBytes The image to display
	 * @param icon
	 * @param mime
	 * @throws OLEException
	 */
	private void linkUsingImage(SlidePart slidePart, CTTransform2D sizeAndPos, String targetURL, 
			byte[] imageBytes, boolean icon, String mime) throws OLEException {
		
		// No PDF is stored in the package. The slide gets an External relationship to targetURL,
		// and the OLE object uses that relationship's id. imageBytes is used as given, with no
		// thumbnail fallback.
		try {  
			
			// <p:oleObj progId="AcroExch.Document.7" showAsIcon="1" r:id="rId5" imgW="6705600" imgH="5334000" />
			ObjectFactory factory = new ObjectFactory();
			Relationship rel = factory.createRelationship();
			rel.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject");
			rel.setTarget(targetURL);
			// TargetMode External marks the target as lying outside the package, so no part is
			// created for it.
			rel.setTargetMode("External");
			// Passing true creates the slide's relationships part if it does not exist yet.
			slidePart.getRelationshipsPart(true).addRelationship(rel);
				
			PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));
			
			addVMLWithImage(objectHelper, slidePart, sizeAndPos, imageBytes, mime);			
						
			// Passing true here marks a link, where the embed path passes false.
			AlternateContent alternateContent = objectHelper.getGraphicDataContent(
					EmbeddingType.PDF, rel.getId(), imageRelID_SlidePart,
					sizeAndPos, true, icon);
			
			// Add to the slide in a graphic frame
			PMLOleObjectHelper.addInGraphicFrame( slidePart.getContents(), alternateContent, sizeAndPos);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw (new OLEException(e));			
		} 
		
	}
	
	/**
	 * Links a PDF by URL and shows a generated icon with the caption. Icon generation failures are
	 * raised as OLEException.
	 */
	public void linkUsingIcon(SlidePart slidePart, int topPts, int leftPts, 
			String targetURL, String caption) throws OLEException {

		IconGenerator iconGenerator = new IconGenerator();
		byte[] imageBytes;
		try {
			imageBytes = iconGenerator.createIcon(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException("Error generating icon", e);
		}
		
		ImageSize imageSize = new ImageSize(iconGenerator.getIconWidthPx(), iconGenerator.getIconHeightPx(), 96.0); 
    	sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(
    			leftPts, topPts, imageSize);
    	
    	String mime = iconGenerator.getMime();
    	linkUsingImage(slidePart, sizeAndPos, targetURL, imageBytes, true, mime);
    	
	}

	/**
	 * Link a PDF document from the slide - clicking
	 * it will open up that PDF. 
	 * 
	 * @param slidePart
	 * @param topPts
	 * @param leftPts
	 * @param targetURL The URL of the PDF to link
	 * @param pdfBytes The PDF whose first page is used as the thumbnail
	 * @throws OLEException
	 */
	public void link(SlidePart slidePart, int topPts, int leftPts, 
			String targetURL, byte[] pdfBytes) throws OLEException {
		

		// pdfBytes is used only to render the thumbnail. The slide records targetURL, not the PDF.
		ThumbnailViaJPedal thumbnail = new ThumbnailViaJPedal( pdfBytes );
		byte[] imageBytes = thumbnail.getThumbnail();
		
		ImageSize imageSize = new ImageSize(thumbnail.getIconWidthPx(), thumbnail.getIconHeightPx(), 96.0); 
    	sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(
    			leftPts, topPts, imageSize);
    	
    	String mime = thumbnail.getMime();
    	
    	linkUsingImage(slidePart, sizeAndPos, targetURL, imageBytes, false, mime);    	

	}


}
