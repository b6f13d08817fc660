/*
 * Base for putting OLE objects into the body of a WordprocessingML document. The constructor scans
 * the main document part once for a VML shapetype with id _x0000_t75 and stores the result in
 * isFirstEmbedding. attachWObject passes that flag to WordMLObjectHelper.getObject, which builds a
 * w:object element; createR wraps the element in a run, and addP wraps the run in a paragraph
 * added to the body. When OLE_LINK_ONLY is set, the OLE object inside is switched to a link.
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
	
	/**
	 * True when the document has no shapetype with id _x0000_t75. It is passed to getObject, so
	 * that call can tell whether that shapetype is already present. It is computed once, in the
	 * constructor.
	 */
	protected boolean isFirstEmbedding;
	
	public AbstractOleHelperDocx(WordprocessingMLPackage wordMLPackage) {
		
		this.wordMLPackage = wordMLPackage;
		
		mdp = wordMLPackage.getMainDocumentPart();
		
		initIsFirstEmbedding( mdp );
	}

	private void initIsFirstEmbedding(MainDocumentPart mdp) {
		ShapeFinder finder = new ShapeFinder ();
		new TraversalUtil(mdp.getContent(), finder);		
		isFirstEmbedding = !finder.found;
	}
	/**
	 * TraversalUtil callback that sets found on meeting a shapetype with id _x0000_t75; after
	 * that, walkJAXBElements returns and shouldTraverse blocks descent, so the walk stops early.
	 */
	static class ShapeFinder extends TraversalUtil.CallbackImpl{
		
		boolean found = false;
		@Override
		public List<Object> apply(Object o) {
			if (o instanceof CTShapetype){
				CTShapetype shapeType = (CTShapetype)o;
				if ("_x0000_t75".equals(shapeType.getVmlId())){
					found = true;
				}
			}
			return null;
		}
		@Override
		public void walkJAXBElements(Object parent) {
			List children = getChildren(parent);
			if (children != null) {
				for (Object o : children) {
					// Children may be JAXBElement wrappers, and unwrapping them lets the
					// instanceof test in apply see the shapetype itself.
					o = XmlUtils.unwrap(o);
					apply(o);
					if (found){
						return;
					}
					if (shouldTraverse(o)) {
						walkJAXBElements(o);
					}
				}
			}
		}	
		@Override
		public boolean shouldTraverse(Object parent) {
			return !found;
		}
	}
	
	
	protected void addP(int index, EmbeddingType embeddingType, String style, boolean OLE_LINK_ONLY,	Relationship rel, String imageRelID, boolean drawIcon) throws OLEException {
		P p = Context.getWmlObjectFactory().createP();
		R run = createR(embeddingType, style, OLE_LINK_ONLY, rel, imageRelID, drawIcon);
		p.getContent().add(run);
		// A negative index appends the paragraph; otherwise it is inserted at that position,
		// shifting later content. Per the List contract, an index above the list size throws
		// IndexOutOfBoundsException.
		if (index<0) {
			mdp.getContent().add(p);
		} else {
			mdp.getContent().add(index, p);
		}
	}
	
	protected R createR(EmbeddingType embeddingType, String style, boolean OLE_LINK_ONLY, Relationship rel, String imageRelID, boolean drawIcon) throws OLEException {
		R run = Context.getWmlObjectFactory().createR();
		attachWObject( embeddingType, style, OLE_LINK_ONLY, rel, imageRelID, run, drawIcon);
		return run;		
	}

	protected void attachWObject(EmbeddingType embeddingType, String style, boolean OLE_LINK_ONLY, Relationship rel, String imageRelID, R run, boolean drawIcon) throws OLEException {
		// rel supplies the OLE object's relationship id, and imageRelID is passed alongside it for
		// the picture.
		JAXBElement<CTObject> wObjectWrapped = WordMLObjectHelper.getObject(isFirstEmbedding, embeddingType, rel.getId(), imageRelID, style, drawIcon);
		run.getContent().add(wObjectWrapped);	
		if (OLE_LINK_ONLY){
			
			//Link the ole object to the generated embedded object
			CTObject wObject = (CTObject)XmlUtils.unwrap(wObjectWrapped);
			CTOLEObject oleobject = null;
			// Takes the first child of w:object that unwraps to a CTOLEObject.
			for (Object o: wObject.getAnyAndAny()){
				if (XmlUtils.unwrap(o) instanceof CTOLEObject){
					oleobject = (CTOLEObject)XmlUtils.unwrap(o);
					break;
				}
			}
			
			// Makes the object a link that always updates, with an enhanced metafile link type, an
			// unlocked field and the given field codes.
			oleobject.setType(STOLEType.LINK);
			oleobject.setUpdateMode(STOLEUpdateMode.ALWAYS);
			oleobject.setLinkType(STOLELinkType.ENHANCED_META_FILE);
			oleobject.setLockedField("false");
			oleobject.setFieldCodes("\\f 0");
		
		}

	}
}
