package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * slide1 uses slideLayout1
 * slideMaster1 contains sldLayoutIdLst, listing layoutN.xml (thenceforth known as layoutN)
 * 
 * So to clean up layouts, we go for every layoutN in slideMaster1,
 * check if there is a corresponding layoutN in any slideN.xml.
 * If not, remove from sldLayoutIdLst;
 * remove relationship; delete content type override; delete part
 *
 */
public class SlideLayoutStripper {

	
	protected static Logger log = LoggerFactory.getLogger(SlideLayoutStripper.class);


	
	/**
	 * Removes layouts that no slide uses, across every master. Unused layout parts are dropped
	 * from the package.
	 */
	public void doIt(PresentationMLPackage pmlPkg )  {
		
		log.info("\n\n SlideLayoutStripper \n\n");

		// Keyed by part name, so the slide pass can strike out used layouts by name.
		Map<PartName, SlideLayoutPart>layoutParts = new HashMap<PartName, SlideLayoutPart>();
		
		HashMap<PartName, Part> parts=  pmlPkg.getParts().getParts();
		
		Collection col = parts.values();
		for (Iterator iterator = col.iterator(); iterator.hasNext();) {
			Part part = (Part) iterator.next();
			
			if (part instanceof SlideLayoutPart) {
				layoutParts.put(part.getPartName(), (SlideLayoutPart)part);
			}
		}

		// A simple brute force approach: drop every layout a slide uses
		for (Iterator iterator = col.iterator(); iterator.hasNext();) {
			Part part = (Part) iterator.next();

			
			if (part instanceof SlidePart) {
				
				SlidePart slidePart = (SlidePart)part;
				// Every slide must have a layout part; a null here would throw on the next line.
				SlideLayoutPart layoutPart = slidePart.getSlideLayoutPart();
				log.debug(part.getPartName() + " uses " + layoutPart.getPartName());
				// A layout shared by several slides is removed on the first slide; later removals
				// return null and change nothing.
				layoutParts.remove(layoutPart.getPartName());
			}
		}
		
		Map<PartName, SlideLayoutPart> unusedLayoutParts = layoutParts;
		log.debug("unusedLayoutParts: " + unusedLayoutParts.size());
		
		// Remove them

		// [Content_Types].xml
		ContentTypeManager ctm = pmlPkg.getContentTypeManager();
				
		// .rels
		// - in slidemaster rels
		// - remove rel from Master
		
		// SldLayoutId (inside a SldMaster)
				
		for (Iterator iterator = col.iterator(); iterator.hasNext();) {
			Part part = (Part) iterator.next();

			if (part instanceof SlideMasterPart) {

				SlideMasterPart mp = (SlideMasterPart)part;
				SlideLayoutIdList sldLayoutIdLst = mp.getJaxbElement().getSldLayoutIdLst();
				
				for (PartName partName : unusedLayoutParts.keySet() ) {
					
					log.debug("unusedLayoutPart: " + partName.getName());
					// Each master only targets its own layouts. A null rel means the unused layout
					// belongs to another master, which handles it.
					Relationship rel = mp.getRelationshipsPart().getRel(partName);
					if (rel == null) {
						log.debug(partName + " is not a target");						
					} else {
						log.debug(partName + " is unused; removing ..");
						
						// - remove rel from layout source
						mp.getRelationshipsPart().removeRelationship(rel);
						
						// - remove SldLayoutId (inside SlideMaster)
						// Find corresponding rel id
						removeSldLayoutByRelId(sldLayoutIdLst, rel);
						
						// Remove content type override for the part
						// Overrides are keyed by URI, not by PartName.
						ctm.getOverrideContentType().remove(partName.getURI());
					}
					
				}
				
			}
		}		
		
		// OK, now remove the parts
		for (PartName partName : unusedLayoutParts.keySet() ) {
			// Parts are removed only after all the loops above finish, because col is a live view
			// of this map. Removing entries while iterating it would throw
			// ConcurrentModificationException.
			pmlPkg.getParts().getParts().remove(partName);
		}
				
	}
	
	/**
	 * Remove the SldLayoutId which is associated with the
	 * specified rel
	 * @param sldLayoutIdLst
	 * @param rel
	 */
	private void removeSldLayoutByRelId(SlideLayoutIdList sldLayoutIdLst,
			Relationship rel) {
		
		String relId = rel.getId();

		SlideLayoutIdList.SldLayoutId target = null;
		
		for (org.pptx4j.pml.SlideLayoutIdList.SldLayoutId  sldLayoutId : sldLayoutIdLst.getSldLayoutId() )
		{
			// The layout id entry refers to its layout through the master's relationship id, so
			// the rel id identifies it. Only the first match is removed.
			if (sldLayoutId.getRid().equals(relId) ) {
				target = sldLayoutId;
				break;
			}
		}
		
		if (target==null) {
			log.info(relId + " not present ..");
		} else {
			sldLayoutIdLst.getSldLayoutId().remove(target);
			log.info(relId + " removed ..");
		}
	}
}
