package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With presentationPart:
 * 
 * - you can remove any unused SlideMasters by iterating over 
 *   each root level slideLayout (ie layoutN.xml) to build a list of used
 *   SlideMaster parts, then cross reference this with the SlideMaster parts in the .rels
 *   to identify unused ones 
 * - these are then removed from
 *   .rel that points to it
 *   content type
 *   sldMasterIdLst
 * 
 */
public class SlideMasterStripper {

	
	protected static Logger log = LoggerFactory.getLogger(SlideMasterStripper.class);


	
	/**
	 * This map is an instance field and doIt never clears it. Use a fresh instance per package, or
	 * masters left from an earlier call remain in the list.
	 */
	private Map<PartName, SlideMasterPart>masterParts = new HashMap<PartName, SlideMasterPart>();

	/**
	 * Drops the presentation relationship, master id entry and content type override for each
	 * master that no layout references. The parts stay in the package's part map.
	 */
	public void doIt(PresentationMLPackage pmlPkg )  {
		
		log.info("\n\n SlideMasterStripper \n\n");
		
		
		HashMap<PartName, Part> parts=  pmlPkg.getParts().getParts();
		
		Collection col = parts.values();

		for (Iterator iterator = col.iterator(); iterator.hasNext();) {
			Part part = (Part) iterator.next();
			
			if (part instanceof SlideMasterPart) {
				masterParts.put(part.getPartName(), (SlideMasterPart)part);
			}
		}

		// The simple approach - if it is used, remove from the list.
		for (Iterator iterator = col.iterator(); iterator.hasNext();) {
			Part part = (Part) iterator.next();
			
			
			if (part instanceof SlideLayoutPart) {
				SlideLayoutPart layoutPart = (SlideLayoutPart)part;
				SlideMasterPart slideMasterPart = layoutPart.getSlideMasterPart();

				// A layout without a master is skipped and keeps no master alive.
				if (slideMasterPart==null) {
					log.warn("No slide master attached to layout part!");
					continue;
				}
				
				// Returns null when another layout already kept this master.
				SlideMasterPart masterPartRemoved = masterParts.remove(
						slideMasterPart.getPartName());
				
				if (masterPartRemoved!=null) {
					log.info("removed from list " + slideMasterPart.getPartName());
				}
			}
		}
		
				
		// Remove them
		
		ContentTypeManager ctm = pmlPkg.getContentTypeManager();
						
		// .rels
		// - remove rel from presentation
		
		// SldMasterId (inside presentation)
		
		MainPresentationPart presentation = pmlPkg.getMainPresentationPart();
		

		Presentation.SldMasterIdLst sldMasterIdLst = presentation.getJaxbElement().getSldMasterIdLst();
		
		for (PartName partName : masterParts.keySet() ) {

			// A master that the presentation does not target is left untouched.
			Relationship rel = presentation.getRelationshipsPart().getRel(partName);
			if (rel == null) {
				log.warn(partName + " is not a target");						
			} else {
				log.info(partName + " found ..");
				
				// remove rel 
				presentation.getRelationshipsPart().removeRelationship(rel);
				
				// - remove SldMasterId (inside presentation)
				// Find corresponding rel id
				removeSldMasterByRelId(sldMasterIdLst, rel.getId());
				
				// Remove content type override for the part
				ctm.getOverrideContentType().remove(partName.getURI());
				
			}

		}
						
	}
	
	/**
	 * Remove the SldMasterId which is associated with the
	 * specified rel
	 * @param sldMasterIdLst Presentation.SldMasterIdLst
	 * @param relId
	 */
	private void removeSldMasterByRelId(Presentation.SldMasterIdLst sldMasterIdLst,
			String relId) {
		
		Presentation.SldMasterIdLst.SldMasterId target = null;
		
		for (Presentation.SldMasterIdLst.SldMasterId  sldMasterId : sldMasterIdLst.getSldMasterId() )
		{
			if (sldMasterId.getRid().equals(relId) ) {
				target = sldMasterId;
				break;
			}
		}
		
		if (target==null) {
			log.info(relId + " not present ..");
		} else {
			sldMasterIdLst.getSldMasterId().remove(target);
			log.info(relId + " removed ..");
		}
	}
}
