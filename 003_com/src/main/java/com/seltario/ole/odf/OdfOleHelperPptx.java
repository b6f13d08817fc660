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
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this helper class to embed (or link) ODF objects in a PPTX file.
 * <p/>
 * A typical (embedding) usage will be something like this:
 * <pre>
 * OdfOleHelperPptx helper = new OdfOleHelperPptx(pkg);
 * EmbeddingType embeddingType = EmbeddingType.ODT ;
 * byte[] odfBytes = FileUtils.readFileToByteArray(new File( "input.odt"));
 * helper.embedEditInPlace(slidePart, top, left, embeddingType, odfBytes, null);
 * </pre>
 */
public class OdfOleHelperPptx extends AbstractOleHelperPptx {

    protected static Logger log = LoggerFactory.getLogger(OdfOleHelperPptx.class);


    /**
     * @param pkg the docx4j object describing the pptx
     */
    public OdfOleHelperPptx(PresentationMLPackage pkg) {
        super(pkg);
    }


    /**
     * Embed the object (so it is always present), using VML and an image.
     *
     * @param slidePart     The slide to embed the object in.
     * @param sizeAndPos    The {@link org.docx4j.dml.CTTransform2D} representing the size and position of the object.
     * @param embeddingType Must be EmbeddingType.PDF / ODP / ODS / ODT
     * @param odfBytes      The contents of the OLE object as byte[]
     * @param imageBytes    - the player, or icon, as a byte[]
     * @param showAsIcon    whether to display the icon (true) or the player (false)
     * @param mime          The MIME type of imageBytes (eg image/png; if showAsIcon is false, use null)
     */
    private void embedUsingImage(SlidePart slidePart, CTTransform2D sizeAndPos,
								 EmbeddingType embeddingType, byte[] odfBytes, byte[] imageBytes,
								 boolean showAsIcon, String mime) throws OLEException {

        // Only PDF, ODP, ODS and ODT pass, and null is rejected too. The check runs before any
        // part is added, so a refused call leaves the package unchanged.
        if (embeddingType==null
                || ( !embeddingType.equals(EmbeddingType.PDF)
                        && !embeddingType.equals(EmbeddingType.ODP)
                        && !embeddingType.equals( EmbeddingType.ODS)
                        && !embeddingType.equals( EmbeddingType.ODT) ) ) {
            throw new OLEException("This Helper class is only suitable for embedding ODF objects");
        }

        // An OLEException is logged and rethrown as it is; any other exception is logged and
        // wrapped, so callers see an OLEException either way.
        try {
            // Create OLE object part
            OleObjectBinaryPart olePart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForPPTX();
            // The id of this relationship is what the graphic frame is later given to find the
            // embedded bytes.
            Relationship rel = slidePart.addTargetPart(olePart,
                    RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

            // .. and populate it
            OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
            // The template is applied first; addODF then writes the document bytes into the same
            // part.
            helper.invokeTemplate(embeddingType);

            // showAsIcon goes both here and to getGraphicDataContent, so the stored object and the
            // slide markup agree on icon or content display.
            OdfUtils.addODF(olePart, odfBytes, showAsIcon);

            // VML object, with image child
            PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));
            // This runs before getGraphicDataContent, which is handed the inherited
            // imageRelID_SlidePart as the image relationship id.
            addVMLWithImage(objectHelper, slidePart, sizeAndPos, imageBytes, mime );

            // Create the object pointing at our VML PPT MV Component
            AlternateContent alternateContent = objectHelper.getGraphicDataContent(embeddingType, rel.getId(), imageRelID_SlidePart,
                    sizeAndPos, false, showAsIcon);

            // Add oleObject as contentPart to graphicFrame
            PMLOleObjectHelper.addInGraphicFrame( slidePart.getContents(), alternateContent, sizeAndPos);

        } catch (OLEException oleException) {
            log.error(oleException.getMessage(), oleException);
            throw oleException;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }
    }


    /**
     * Embeds odfBytes shown as a generated icon carrying caption. The icon's pixel size gives the
     * frame size, so callers supply only the top-left position in points.
     */
    public void embedUsingIcon(SlidePart slidePart, int topPts, int leftPts,
			   					EmbeddingType embeddingType, byte[] odfBytes, String caption)
												throws OLEException {

        IconGenerator iconGenerator = new IconGenerator();

        byte[] imageBytes;
        try {
            imageBytes = iconGenerator.createIcon(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException("Error generating icon", e);
        }

        // Converts pixels at 96 dpi: a 96 px wide icon is one inch, which is 72 points.
        ImageSize imageSize = new ImageSize(iconGenerator.getIconWidthPx(), iconGenerator.getIconHeightPx(), 96d);
        // Left is passed before top here, the reverse of this method's parameter order. The result
        // is kept in the inherited sizeAndPos field.
        sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(leftPts, topPts, imageSize);
        String mime = iconGenerator.getMime();

        // The embedding type is only checked inside embedUsingImage, after the icon has been
        // generated.
        embedUsingImage(slidePart, sizeAndPos, embeddingType, odfBytes, imageBytes, true, mime);

    }


    /**
     * Embeds odfBytes with imageBytes as the visible preview. A null imageBytes falls back to a
     * generated icon without caption.
     */
    public void embedEditInPlace(SlidePart slidePart, int topPts, int leftPts,
                                 EmbeddingType embeddingType, byte[] odfBytes, byte[] imageBytes)
        throws OLEException {

        if (embeddingType==null
                || ( !embeddingType.equals(EmbeddingType.PDF)
                        && !embeddingType.equals(EmbeddingType.ODP)
                        && !embeddingType.equals( EmbeddingType.ODS)
                        && !embeddingType.equals( EmbeddingType.ODT) ) ) {
            throw new OLEException("This Helper class is only suitable for embedding ODF objects");
        }

        try {

            if (imageBytes==null) {
                IconGenerator iconGenerator = new IconGenerator();

                try {
                    imageBytes = iconGenerator.createIcon(embeddingType, null);
                } catch (IOException e) {
                    throw new OLEException("Error generating icon", e);
                }
            }


            // Stays false even when the icon was generated, because that icon only stands in for
            // the missing preview. The object is still shown as content, not as an icon.
            boolean icon = false;

            // Create OLE object part
            OleObjectBinaryPart olePart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForPPTX();
            // RENAME_IF_NAME_EXISTS gives a repeated embed on the same slide its own part name
            // instead of clashing with an existing one.
            Relationship rel = slidePart.addTargetPart(olePart,
                    RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

            // .. and populate it
            OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
            helper.invokeTemplate(embeddingType);

            OdfUtils.addODF(olePart, odfBytes, icon);

            // VML object, with image child
            PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));
            // This overload takes the position and returns the transform, which the two calls
            // below then use.
            sizeAndPos = addVMLWithImage(objectHelper, slidePart, topPts, leftPts, imageBytes);

            // Create the object pointing at our VML PPT MV Component
            AlternateContent alternateContent = objectHelper.getGraphicDataContent(embeddingType, rel.getId(),
                                                        imageRelID_SlidePart, sizeAndPos, false, icon);

            // Add oleObject as contentPart to graphicFrame
            PMLOleObjectHelper.addInGraphicFrame( slidePart.getContents(), alternateContent, sizeAndPos);

        } catch (OLEException oleException) {
            log.error(oleException.getMessage(), oleException);
            throw oleException;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }
    }


	/**
	 * Embed a link to an object (so it is present as long as the targetURL
	 * you supply remains valid), using VML
	 * @param slidePart   The slide to embed a link in
	 * @param topPts - top co-ordinate in points, of image
	 * @param leftPts - left co-ordinate in points, of image
	 * @param embeddingType Must be .PDF / ODP / ODS / ODT
	 * @param targetURL The URL of the external object.  The behaviour if the file is subsequently deleted etc is undefined.
	 * @param imageBytes - the image, as a byte array
	 */
    public void linkUsingImage(final SlidePart slidePart, int topPts, int leftPts,
							   final EmbeddingType embeddingType, final String targetURL,
							   final byte[] imageBytes) throws OLEException {

        if (embeddingType==null
                || ( !embeddingType.equals(EmbeddingType.PDF)
                        && !embeddingType.equals(EmbeddingType.ODP)
                        && !embeddingType.equals( EmbeddingType.ODS)
                        && !embeddingType.equals( EmbeddingType.ODT) ) ) {
            throw new OLEException("This Helper class is only suitable for embedding ODF objects");
        }

        try {

            // Create relationship
            ObjectFactory factory = new ObjectFactory();
            Relationship rel = factory.createRelationship();
            // An oleObject relationship with TargetMode External points outside the package, so no
            // part is created and nothing is copied in.
            rel.setType(
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject" );
            // targetURL is stored as given and is not checked here.
            rel.setTarget(targetURL);
            rel.setTargetMode("External");
            // Passing true creates the slide's relationships part if it is absent.
            slidePart.getRelationshipsPart(true).addRelationship(rel);

            // VML object, with image child
            PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));
            // Below, true marks the object as a link and false shows the image as content rather
            // than as an icon.
            sizeAndPos = addVMLWithImage(objectHelper, slidePart, topPts, leftPts, imageBytes);

            // Create the object pointing at our VML image, using the rel we created
            AlternateContent alternateContent = objectHelper.getGraphicDataContent( embeddingType, rel.getId(),
                                            imageRelID_SlidePart, sizeAndPos, true, false);

            // Add oleObject as contentPart to graphicFrame
            PMLOleObjectHelper.addInGraphicFrame( slidePart.getContents(), alternateContent, sizeAndPos);

        } catch (OLEException oleException) {
            log.error(oleException.getMessage(), oleException);
            throw oleException;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }
    }


	/**
	 * Links to targetURL, shown as a generated icon with caption. The frame is sized from the icon
	 * as in embedUsingIcon.
	 */
	public void linkUsingIcon(SlidePart slidePart,
			int topPts, int leftPts, EmbeddingType embeddingType,
			String targetURL, String caption) throws OLEException {

		IconGenerator iconGenerator = new IconGenerator();

		byte[] imageBytes;
		try {
			imageBytes = iconGenerator.createIcon(embeddingType, caption);
		} catch (IOException e) {
			throw new OLEException("Error generating icon", e);
		}

        ImageSize imageSize = new ImageSize(iconGenerator.getIconWidthPx(), iconGenerator.getIconHeightPx(), 96d);
		// Left comes before top here as well.
		sizeAndPos = PMLOleObjectHelper.createSizeAndPositionPoints(leftPts, topPts, imageSize);
		String mime = iconGenerator.getMime();

		// Goes to the private overload with showAsIcon true and the icon's MIME type.
		linkUsingImage(slidePart, sizeAndPos, embeddingType, targetURL, imageBytes, true, mime);

	}


	/**
	 * Embed a link to an object (so it is present as long as the targetURL
	 * you supply remains valid), using VML
	 *
	 * @param slidePart     The slide to embed a link in
	 * @param sizeAndPos    The {@link org.docx4j.dml.CTTransform2D} representing the size and position of the object.
	 * @param embeddingType Must be .PDF / ODP / ODS / ODT
	 * @param targetURL     The URL of the external object.  The behaviour if the file is subsequently deleted etc is undefined.
	 * @param imageBytes    - the player, or icon, as a byte[]
	 * @param showAsIcon    whether to display the icon (true) or the player (false)
	 * @param mime          The MIME type of imageBytes (eg image/png; if showAsIcon is false, use null)
	 */
    private void linkUsingImage(final SlidePart slidePart, CTTransform2D sizeAndPos, final EmbeddingType embeddingType,
								final String targetURL, final byte[] imageBytes,
								final boolean showAsIcon, final String mime) throws OLEException {

        if (embeddingType==null
                || ( !embeddingType.equals(EmbeddingType.PDF)
                        && !embeddingType.equals(EmbeddingType.ODP)
                        && !embeddingType.equals( EmbeddingType.ODS)
                        && !embeddingType.equals( EmbeddingType.ODT) ) ) {
            throw new OLEException("This Helper class is only suitable for embedding ODF objects");
        }

        // Only Exception is caught here, so an OLEException raised inside is wrapped in a further
        // OLEException.
        try {

            // Create relationship
            ObjectFactory factory = new ObjectFactory();
            Relationship rel = factory.createRelationship();
            rel.setType(
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject" );
            rel.setTarget(targetURL);
            rel.setTargetMode("External");
            slidePart.getRelationshipsPart(true).addRelationship(rel);

            PMLOleObjectHelper objectHelper = new PMLOleObjectHelper(getSlideNumber(slidePart));
            // sizeAndPos comes from the caller, so this overload takes the transform and the MIME
            // type instead of returning a transform.
            addVMLWithImage(objectHelper, slidePart, sizeAndPos, imageBytes, mime );

            // Create the object pointing at our VML PPT
            AlternateContent alternateContent = objectHelper.getGraphicDataContent( embeddingType, rel.getId(),
                    imageRelID_SlidePart, sizeAndPos, true, showAsIcon);

            // Add oleObject as contentPart to graphicFrame
            PMLOleObjectHelper.addInGraphicFrame( slidePart.getContents(), alternateContent, sizeAndPos);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }
    }




}
