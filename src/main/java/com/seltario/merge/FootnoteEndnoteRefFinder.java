/*
 * Walks a WordprocessingML content tree and gathers footnote and endnote references into two maps
 * keyed by their id. walkJAXBElements unwraps each child except a CTFtnEdnRef, so apply still sees
 * the element name that alone tells a footnoteReference from an endnoteReference. Fill the maps by
 * traversing with this callback before reading them.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.CTFtnEdnRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FootnoteEndnoteRefFinder extends TraversalUtil.CallbackImpl {
	
	protected static Logger log = LoggerFactory.getLogger(FootnoteEndnoteRefFinder.class);	
	
	/**
	 * Filled only by apply; keyed by w:id, so a repeated id keeps the last reference seen.
	 */
	Map<BigInteger, CTFtnEdnRef> footnoteRefs = new HashMap<BigInteger, CTFtnEdnRef>();
	Map<BigInteger, CTFtnEdnRef> endnoteRefs = new HashMap<BigInteger, CTFtnEdnRef>();
	
	/**
	 * Like the default traversal, but a CTFtnEdnRef is left in its JAXBElement
	 * wrapper, so that apply can tell a footnote reference from an endnote reference.
	 */
	@Override
	public void walkJAXBElements(Object parent) { 

		List children = getChildren(parent); 
		if (children != null) {
			for (Object o : children) {

				if (o instanceof JAXBElement) {
					Object unwrapped = XmlUtils.unwrap(o);
					// Unwrapping here would leave apply only the bare CTFtnEdnRef, which falls
					// into the warning branch.
					if (!(unwrapped instanceof CTFtnEdnRef)) {
						o = unwrapped;
					}
				}

				apply(o);

				if (this.shouldTraverse(o)) {
					walkJAXBElements(o);
				}
			}
		}
	}
	
	@Override
    public List<Object> apply(Object o) {
		
		if (o instanceof CTFtnEdnRef) {
			// :-( can't tell whether footnote or endnote!
			log.warn("Can't determine whether a footnoteReference or an endnoteReference");
			
		} else if (XmlUtils.unwrap(o) instanceof CTFtnEdnRef) {

			CTFtnEdnRef ftnEdnRef = (CTFtnEdnRef)XmlUtils.unwrap(o);
			if (o instanceof JAXBElement) {
					// eg <w:footnoteReference w:id="1"/> 				
				JAXBElement<?> jAXBElement = (JAXBElement<?>)o;
				
				// For example, <w:endnoteReference w:id="2"/> fails this test and goes into
				// endnoteRefs under key 2.
				if (jAXBElement.getName().getLocalPart().equals("footnoteReference")) {
					
					footnoteRefs.put(ftnEdnRef.getId(), ftnEdnRef);

				} else if (jAXBElement.getName().getLocalPart().equals("endnoteReference")) {
					
					endnoteRefs.put(ftnEdnRef.getId(), ftnEdnRef);

				} else {
					
					log.error(jAXBElement.getName().getLocalPart());
				}
			} else {
				log.error("Unexpected raw " + o.getClass().getName() );
			}
				
		} 
				
		return null;
	}

	
}
