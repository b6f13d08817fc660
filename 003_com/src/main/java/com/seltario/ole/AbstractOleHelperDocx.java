/*
 * Inserts OLE object markup into a Word document's main part. The constructor scans the existing
 * content for a VML shapetype with id "_x0000_t75" and records the result in isFirstEmbedding.
 * That flag goes to WordMLObjectHelper.getObject, so the shapetype definition is produced only
 * while none exists. addP creates a paragraph holding one run and places it in the body.
 * attachWObject then builds the w:object inside that run and, for link-only objects, switches its
 * OLE element to link settings.
 */
package com.seltario.ole;

import com.seltario.ole.anchor.WordMLObjectHelper;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STOLELinkType;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.vml.officedrawing.STOLEUpdateMode;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractOleHelperDocx {

	protected static Logger log = LoggerFactory.getLogger(AbstractOleHelperDocx.class);

	protected WordprocessingMLPackage wordMLPackage;
	protected MainDocumentPart mdp;


    public AbstractOleHelperDocx(WordprocessingMLPackage pkg) {
    	wordMLPackage = pkg;
    	mdp = wordMLPackage.getMainDocumentPart();
    	initIsFirstEmbedding(mdp);
    }

	/**
	 * True when no "_x0000_t75" shapetype was found at construction; subclasses such as
	 * OleHelperDocx set it false after each insertion so later objects reuse the shapetype.
	 */
	protected boolean isFirstEmbedding;
	/**
	 * If this is the first time we are inserting an object
	 * into this document, we need to add a shapetype.
	 */
	private void initIsFirstEmbedding(MainDocumentPart mdp) {

		ShapeFinder shapeFinder = new ShapeFinder();
		new TraversalUtil(mdp.getContent(), shapeFinder);
		isFirstEmbedding = !shapeFinder.found;
	}
		/**
		 * Traversal callback that only records whether the shapetype exists; it collects nothing.
		 */
		static class ShapeFinder extends TraversalUtil.CallbackImpl {

			boolean found = false;

			@Override
			public List<Object> apply(Object o) {
				if (o instanceof CTShapetype ) {
					CTShapetype st = (CTShapetype)o;
					if ("_x0000_t75".equals(st.getVmlId())) {
						found = true;
					}
				}
				return null;
			}

		    @Override
		    public void walkJAXBElements(Object parent) {
		        // Overridden so each child is unwrapped before apply sees it, and the walk returns
		        // as soon as a match is found instead of visiting the rest of the tree.
		        List children = getChildren(parent);
		        if (children != null) {
		            for (Object o : children) {

		                // Shapetypes can sit inside JAXBElement wrappers, which would fail the
		                // instanceof test in apply.
		                o = XmlUtils.unwrap(o);

		                apply(o);

						if (found) return;

		                if (this.shouldTraverse(o) ) {
		                    walkJAXBElements(o);
		                }
		            }
		        }
		    }

			@Override
			public boolean shouldTraverse(Object o) {
				return !found;
			}
		}

	protected void addP(int index, EmbeddingType embeddingType, String style, boolean OLE_LINK_ONLY, Relationship rel,
			String imageRelID, boolean drawIcon)
					throws OLEException {

		P p  = Context.getWmlObjectFactory().createP();
		R run = Context.getWmlObjectFactory().createR();
		p.getContent().add(run);

		// A negative index appends; any other index must lie between 0 and the body size, or
		// List.add throws IndexOutOfBoundsException.
		if (index<0) {
			mdp.getContent().add(p);
		} else {
			mdp.getContent().add(index, p);
		}

		attachWObject(embeddingType, style, OLE_LINK_ONLY,
				rel,  imageRelID,run, drawIcon);

	}

	protected void attachWObject(EmbeddingType embeddingType,  String style, boolean OLE_LINK_ONLY,
			Relationship rel, String imageRelID, R run, boolean drawIcon) throws OLEException {

		// rel's id points either to the embedded binary part or to the external target, depending
		// on how the caller built rel.
		JAXBElement<CTObject> wObjectWrapped =
				WordMLObjectHelper.getObject(isFirstEmbedding, embeddingType, rel.getId(), imageRelID, style, drawIcon);

		run.getContent().add(wObjectWrapped);

		if (OLE_LINK_ONLY) {

			// Only the first CTOLEObject child is changed: it becomes an always-updating link
			// shown as an enhanced metafile.
			CTObject wObject = (CTObject)XmlUtils.unwrap(wObjectWrapped);

			CTOLEObject oleobject = null;
			for (Object o : wObject.getAnyAndAny()) {
				if (XmlUtils.unwrap(o) instanceof CTOLEObject) {
					oleobject = (CTOLEObject)XmlUtils.unwrap(o);
					break;
				}
			}
			oleobject.setType(STOLEType.LINK);
			oleobject.setUpdateMode(STOLEUpdateMode.ALWAYS);
			oleobject.setLinkType(STOLELinkType.ENHANCED_META_FILE);
			oleobject.setLockedField("false");
			oleobject.setFieldCodes("\\f 0");

		}

	}



}
