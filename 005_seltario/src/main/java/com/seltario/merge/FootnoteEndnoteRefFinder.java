/*
 * Traversal callback that collects footnote and endnote references from a WordprocessingML tree
 * into two maps keyed by id. Both kinds share the Java type CTFtnEdnRef, so walkJAXBElements
 * leaves those elements inside their JAXBElement wrapper, and apply reads the element's local name
 * to choose the map. A later reference with the same id replaces an earlier one, and the maps are
 * never cleared between walks.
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
	
	Map<BigInteger, CTFtnEdnRef> footnoteRefs = new HashMap<BigInteger, CTFtnEdnRef>();
	Map<BigInteger, CTFtnEdnRef> endnoteRefs = new HashMap<BigInteger, CTFtnEdnRef>();
	
	// Nb this is a copy of TraversalUtil.walkJAXBElements, modified to unwrap;
	// CTFtnEdnRef stays wrapped, so its element name can tell footnote from endnote
	@Override
	public void walkJAXBElements(Object parent) {
		
		List children = getChildren(parent);
		if (children == null) {
			return;
		}
		
		for (Object o : children) {
			// Other wrapped values are unwrapped before apply runs and before the walk descends
			// into them.
			if ( o instanceof JAXBElement ) {
				Object unwrapped = XmlUtils.unwrap(o);
				if (! (unwrapped instanceof CTFtnEdnRef) ) {
					o = unwrapped;
				}
			}
			
			this.apply(o);
			
			if (this.shouldTraverse(o)) {				
				walkJAXBElements(o);
			}
		}
	}
	
	@Override
	public List<Object> apply(Object o) {
		
		// A bare CTFtnEdnRef carries no element name, so it is only logged and not recorded in
		// either map.
		if (o instanceof CTFtnEdnRef) {			
			log.warn("Can't determine whether a footnoteReference or an endnoteReference");
		} else if ( XmlUtils.unwrap(o) instanceof CTFtnEdnRef ) {
			CTFtnEdnRef ftnEdnRef = (CTFtnEdnRef)XmlUtils.unwrap(o);
			if ( o instanceof JAXBElement )
	    	{ 	    		
	    		@SuppressWarnings("rawtypes")
				JAXBElement jAXBElement = (JAXBElement)o;
	            if(jAXBElement.getName().getLocalPart().equals("footnoteReference")) {
	            	footnoteRefs.put(ftnEdnRef.getId(), ftnEdnRef);
	            } else if (jAXBElement.getName().getLocalPart().equals("endnoteReference")) {
	            	endnoteRefs.put(ftnEdnRef.getId(), ftnEdnRef);
	            } else {
	               	// Any other element name wrapping a CTFtnEdnRef is logged and not recorded.
	               	log.error(jAXBElement.getName().getLocalPart());
	            }
			} else {
				log.error("Unexpected raw " + o.getClass().getName() );
			}
		}
		
		return null;
		
	}

}
