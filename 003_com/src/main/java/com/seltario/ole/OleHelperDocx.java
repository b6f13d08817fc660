package com.seltario.ole;

import com.seltario.ole.utils.IconGenerator;
import com.seltario.ole.utils.ImageUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *	Place an embedded or linked OLE object in a Word document.
 *
 *	PDF, ODP, ODS and ODT objects are handled by other helper classes.
 *
 **/

public class OleHelperDocx extends AbstractOleHelperDocx {

	protected static Logger log = LoggerFactory.getLogger(OleHelperDocx.class);

    public OleHelperDocx(WordprocessingMLPackage pkg) {
    	super(pkg);
    }

    /**
     * Create an embedded OLE object, and add to the WordprocessingMLPackage.
     *
     * @param index
     * 			Position to add the embedded object in the document, as a child of the main document part.
     * 			This can be -1 to put it at the end.
     * @param embeddingType
     *            Type of OLE embedding to be added
     * @param caption
     * 			The text that will be displayed with the icon.
     * @param filepath
     * 			Where the embedded object lives on the filesystem.
     * @param command
     * 			The command that will be run to open this object.
     * @param contentBytes
     *            The bytes of the object, to be embedded
     * @param imageBytes
     *            The bytes of an image, to use as the visible representation in your output.
     *            If null, we create an icon for you, with caption.
     * @throws OLEException
     */
    public void embed(int index, EmbeddingType embeddingType,
    		String caption,
    		String filepath,
    		String command,
    		byte[] contentBytes,
    		byte[] imageBytes) throws OLEException {

    	// Embedding passes null as the targetURL. If contentBytes is null, ole still treats the
    	// call as a link.
    	ole(  index,  embeddingType,
        		caption,
        		filepath,
                 command,
                 contentBytes,
                 null, // no URL for embedded
                 imageBytes,  null, null);

    }

    /**
     * As above, with the given image mime type and style.
     *
     * @param mime
     * 			The mime type of imageBytes; if null, it is detected from the image.
     * @param style
     * 			The desired style of the image, eg "width:64.4pt;height:47.35pt".
     * 			If null, a style is generated from the image.
     */
    public void embed(int index, EmbeddingType embeddingType,
    		String caption,
    		String filepath,
    		String command,
    		byte[] contentBytes,
    		byte[] imageBytes,
    		String mime, String style) throws OLEException {

    	ole(  index,  embeddingType,
        		caption,
        		filepath,
                command,
                contentBytes,
                null, // no URL for embedded
                 imageBytes,  mime, style);

    }

	/**
	 * Link to an object using an external URL.
	 */
	public void link(int index, EmbeddingType embeddingType,
            String caption,
            String filepath,
            String command,
            String targetURL,
            byte[] imageBytes) throws OLEException {

		link(  index,  embeddingType,
	        		caption,
	        		filepath,
	                 command,
	                 targetURL,
	                 imageBytes,
	                 null,
	                 null);
	}

    public void link(int index, EmbeddingType embeddingType,
            String caption,
            String filepath,
            String command,
            String targetURL,
            byte[] imageBytes,
            String mime,
            String style) throws OLEException {

		// A null contentBytes is what makes ole treat this as a link.
		ole(  index,  embeddingType,
        		caption,
        		filepath,
                 command,
                 null,
                 targetURL,
                 imageBytes, mime, style );
	}


	/**
	 * Adds an embedded object (if contentBytes is given) or a linked one
	 * (if contentBytes is null) to the main document part.
	 *
	 * @param targetURL
	 * 			external target, used when linking a doc, ppt or xls
	 * @param style
	 * 			the style of the image representing the object
	 * @throws OLEException
	 */
	private void ole(int index, EmbeddingType embeddingType,
			String caption,
			String filepath,
			String command,
    		byte[] contentBytes,
			String targetURL,
			byte[] imageBytes, String mime, String style
			) throws OLEException {

		// These types are rejected before any part or relationship is added. A null type is
		// rejected too.
		if (embeddingType==null
				|| embeddingType.equals(EmbeddingType.PDF)
				|| embeddingType.equals(EmbeddingType.ODP)
				|| embeddingType.equals(EmbeddingType.ODS)
				|| embeddingType.equals(EmbeddingType.ODT)
				 ) {
			throw new OLEException("Please use the correct Helper class for this EmbeddingType");
		}

		try {

			// icon is always true here, so the object is always marked to display as an icon.
			boolean icon = true;
			// A generated icon replaces any caller mime and style, since those would describe the
			// caller's image.
			if (imageBytes ==null) {
				IconGenerator iconGenerator = new IconGenerator();
				try {
					imageBytes = iconGenerator.createIcon(embeddingType, caption);
				} catch (IOException e) {
					throw new OLEException("Error generating icon", e);
				}
				// Override default mime, style
				mime = iconGenerator.getMime();
				style = iconGenerator.getStyle();
			}


			Relationship rel;
		 	boolean OLE_LINK_ONLY = contentBytes==null;
		    // DOC, PPT and XLS links get only an external relationship to targetURL, with no
		    // package part. Other linked types still get an OLE native stream part holding
		    // caption, path and command.
		    if (OLE_LINK_ONLY
		    		&& (embeddingType.equals(EmbeddingType.DOC)
			    		|| embeddingType.equals(EmbeddingType.PPT)
			    		|| embeddingType.equals(EmbeddingType.XLS)
		    		)
		    	) {

		        // Create the external relationship manually
		        ObjectFactory factory = new ObjectFactory();
		        rel = factory.createRelationship();
		        rel.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject");
		        rel.setTarget(targetURL);
		        rel.setTargetMode("External");

		    	// Add it to the document part (in this case, Main Document Part)
		    	mdp.getRelationshipsPart().addRelationship(rel);

		    } else {

		    	// Create an embedded package part for it, and add rel to the source part
				 BinaryPart binaryPart = OfficeEmbeddingHelper.handleOfficeEmbedding(
		    			OfficeEmbeddingHelper.HostPrefix.word,
		    			embeddingType, contentBytes);

		    	// A null result falls back to an OLE object binary part built from the type's
		    	// template.
		    	if (binaryPart==null) {

			    	binaryPart = new OleObjectBinaryPart();

			    	OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(
			    			(OleObjectBinaryPart)binaryPart);
			    	helper.invokeTemplate(embeddingType);
			    	if (OLE_LINK_ONLY) {
				    	helper.createOleNativeStream(caption, filepath, command);
			    	} else {
				    	helper.createOleNativeStream(caption, filepath, command,
				    			contentBytes);
			    	}

			    	// A FileNotFoundException while marking the icon is ignored, and the object is
			    	// still added.
			    	try {
				    	helper.objInfoRepresentAsIcon(icon); // it will be rendered as icon
			    	} catch (FileNotFoundException fnfe) {
			    		// OK
			    	}
		    	}

		    	rel = mdp.addTargetPart(binaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

	    	}

			BinaryPartAbstractImage imagePart;
			// A style is derived from the image only when mime is null. With a mime and a null
			// style, style stays null.
			if (mime==null) {
				imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, imageBytes);
				if (style==null) {
					style = ImageUtils.getVmlStyle(imagePart);
					log.debug("generated style: " + style);
				}

			} else {
				imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage,
						wordMLPackage.getMainDocumentPart(), imageBytes, mime);
			 }

			// This is the relId from the main document part to the image, passed on to the
			// w:object built in attachWObject.
			String  imageRelID = imagePart.getSourceRelationship().getId();

			addP(index, embeddingType, style, OLE_LINK_ONLY, rel,  imageRelID, icon);

			// The flag is cleared only after the paragraph is in place. A failed first insert
			// leaves it set, so the next attempt still adds the shapetype.
			this.isFirstEmbedding = false;


		} catch (OLEException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}

	}


}
