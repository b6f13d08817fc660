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
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for easy embedding or linking of OLE Objects in a document you are
 * producing.
 * 
 *
 */
public class OleHelperDocx extends AbstractOleHelperDocx {
	
	protected static Logger log=LoggerFactory.getLogger(OleHelperDocx.class);
	
	public OleHelperDocx(WordprocessingMLPackage wordprocessingMLPackage) {
		super( wordprocessingMLPackage);
	}	

	
	// JUST EMBED VERSIONS

	/**
	 * Embed embeddingType, at the point in document where index occurs.
	 * imageBytes will be used as the icon. If null, an appropriate one will be
	 * inserted.
	 * 
	 * 
	 * @param index
	 * @param embeddingType
	 * @param contentBytes
	 * @param imageBytes
	 * @throws OLEException
	 */
	public void embed(int index, EmbeddingType embeddingType, String caption, String filepath, String command, byte[] contentBytes, byte[] imageBytes) throws OLEException {
		// contentBytes is set and targetURL is null, which makes this an embed.
		ole(index, embeddingType, caption, filepath, command, contentBytes, null, imageBytes, null, null);
	}

	public void embed(int index, EmbeddingType embeddingType, String caption, String filepath, String command, byte[] contentBytes, byte[] imageBytes, String mime, String style) throws OLEException {
		ole(index, embeddingType, caption, filepath, command, contentBytes, null, imageBytes, mime, style);
	}

	/**
	 * Link embeddingType, at the point in document where index occurs.
	 * imageBytes will be used as the icon. If null, an appropriate one will be
	 * inserted.
	 * 
	 * 
	 * @param index
	 * @param embeddingType
	 * @param targetURL
	 * @param imageBytes
	 * @throws OLEException
	 */
	public void link(int index, EmbeddingType embeddingType, String caption, String filepath, String command, String targetURL, byte[] imageBytes) throws OLEException {
		link(index, embeddingType, caption, filepath, command, targetURL, imageBytes, null, null);
	}
		
	public void link(int index, EmbeddingType embeddingType, String caption, String filepath, String command, String targetURL, byte[] imageBytes, String mime, String style) throws OLEException {
		// contentBytes is null, which ole treats as link-only.
		ole(index, embeddingType, caption, filepath, command, null, targetURL, imageBytes, mime, style);
	}


	/**
	 * Overloads without an index return the run for the caller to place. Indexed ones insert a
	 * paragraph themselves and return nothing.
	 */
	public R embed(EmbeddingType embeddingType, String caption, String filepath, String command, byte[] contentBytes, byte[] imageBytes) throws OLEException {
		return ole(embeddingType, caption, filepath, command, contentBytes, null, imageBytes, null, null);
	}
	
	public R embed(EmbeddingType embeddingType, String caption, String filepath, String command, byte[] contentBytes, byte[] imageBytes, String mime, String style) throws OLEException {
		return ole(embeddingType, caption, filepath, command, contentBytes, null, imageBytes, mime, style);
	}

	public R link(EmbeddingType embeddingType, String caption, String filepath, String command, String targetURL, byte[] imageBytes) throws OLEException {
		return link(embeddingType, caption, filepath, command, targetURL, imageBytes, null, null);
	}

	public R link(EmbeddingType embeddingType, String caption, String filepath, String command, String targetURL, byte[] imageBytes, String mime, String style) throws OLEException {
		return ole(embeddingType, caption, filepath, command, null, targetURL, imageBytes, mime, style);
	}

	private R ole(EmbeddingType embeddingType, String caption, String filepath, String command, byte[] contentBytes, String targetURL, byte[] imageBytes, String mime, String style) throws OLEException {
		return ole(null, embeddingType, caption, filepath, command, contentBytes, targetURL, imageBytes, mime, style);
	}

	/**
	 * A null index returns the built run. Otherwise a paragraph is added at index and null is
	 * returned.
	 */
	private R ole(Integer index, EmbeddingType embeddingType, String caption, String filepath, String command, byte[] contentBytes, String targetURL, byte[] imageBytes, String mime, String style) throws OLEException {

		// PDF and the ODF types are rejected here because other helpers handle them. A null type
		// is rejected too.
		if (embeddingType == null || embeddingType.equals(EmbeddingType.PDF) || embeddingType.equals(EmbeddingType.ODP) || embeddingType.equals(EmbeddingType.ODS) || embeddingType.equals(EmbeddingType.ODT)) {
			throw new OLEException("Please use the correct Helper class for this EmbeddingType");
		}
		
		try {

			R r = null;

			// Always true, so every object is shown as an icon.
			boolean icon = true; // set 'Display as Icon' property of the OLE Object

			// Set up the icon image
			
			if (imageBytes == null) {

				// Handoff icon generation
				IconGenerator iconGenerator = new IconGenerator();
				try {
					imageBytes = iconGenerator.createIcon(embeddingType, caption);
				} catch (IOException e) {
					throw new OLEException("Error generating icon", e);
				}

				// Get style etc from IconGenerator
				mime = iconGenerator.getMime();
				style = iconGenerator.getStyle();

			} 

			BinaryPart binaryPart;
			Relationship rel;

			// initialize 'object' and its 'counterpart' objects
			boolean OLE_LINK_ONLY = (contentBytes == null);
			
			// Linked Office types (any ProgID but Package) need no binary part. Only an external
			// oleObject relationship to targetURL is added to the main document part.
			if (OLE_LINK_ONLY && !"Package".equals(embeddingType.getProgID())) {
				ObjectFactory factory = new ObjectFactory();
				rel = factory.createRelationship();
				rel.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject");
				rel.setTarget(targetURL);
				rel.setTargetMode("External");

				mdp.getRelationshipsPart().addRelationship(rel);

			} else {
				// Otherwise the part is either a native Office part or, when that returns null, an
				// OLE binary built from the type's template.
				binaryPart = OfficeEmbeddingHelper.handleOfficeEmbedding(OfficeEmbeddingHelper.HostPrefix.word, embeddingType, contentBytes);
				if (binaryPart == null) {
					binaryPart = new OleObjectBinaryPart();
					OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper((OleObjectBinaryPart)binaryPart);
					// The template is loaded first. The native stream and the icon flag are then
					// written into it.
					helper.invokeTemplate(embeddingType);

					if (OLE_LINK_ONLY) {
						helper.createOleNativeStream(caption, filepath, command);
					} else {
						helper.createOleNativeStream(caption, filepath, command, contentBytes);
					}

					try {
						// A FileNotFoundException here is swallowed and embedding carries on.
						helper.objInfoRepresentAsIcon(icon);
					} catch (FileNotFoundException e) {
					}
				}

				//initialize the relation of the 'binaryPart'
				rel = mdp.addTargetPart(binaryPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			}

			BinaryPartAbstractImage imagePart;

			// Without mime, the style is derived from the image if none was given. With mime, the
			// style is used as given.
			if (mime == null) {

				imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, imageBytes);
				if (style == null) {
					style = ImageUtils.getVmlStyle(imagePart); 
					log.debug("generated style: " + style);
				}

			} else {

				imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, wordMLPackage.getMainDocumentPart(), imageBytes, mime);
			}

			// is used as an reference to corresponding image data related to the 'imagePart'
			String imageRelID = imagePart.getSourceRelationship().getId();

			if (index == null) {
					r = createR(embeddingType, style, OLE_LINK_ONLY, rel, imageRelID, icon);
					// Cleared only after a successful insert. Any exception leaves it unchanged.
					isFirstEmbedding = false;
					return r;
			}

				addP(index, embeddingType, style, OLE_LINK_ONLY, rel, imageRelID, icon);
				isFirstEmbedding = false;
				return null;

		} catch (OLEException e) {
			// OLEException is logged and rethrown as it is. Any other exception is logged and
			// wrapped.
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}
	}

}
