package com.seltario.merge.pptx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.CTOverride;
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
 * Remove unused SlideMasterParts, and their relationships.
 * 
 * Call this after SlideLayoutRemover
 * 
 *
 */
public class SlideMasterRemover {

	protected static Logger log = LoggerFactory.getLogger(SlideMasterRemover.class);

	private static final String[] MESSAGES;

	// Decode the message table: each packed string holds segments, each
	// preceded by its length, whose chars are XOR-ed with a 7-value key.
	static {
		String[] decoded = new String[7];
		int count = 0;
		String[] packed = { "", "" };
		char[] firstLengths = { '\u0019', '\u000b' };
		int[] key = { 3, 54, 47, 59, 106, 86, 107 };
		for (int p = 0; p < packed.length; p++) {
			String s = packed[p];
			int length = s.length();
			char segmentLength = firstLengths[p];
			int index = -1;
			while (true) {
				index++;
				char[] chars = s.substring(index, index + segmentLength).toCharArray();
				for (int k = 0; k < chars.length; k++) {
					chars[k] = (char) (chars[k] ^ key[k % 7]);
				}
				decoded[count++] = new String(chars).intern();
				index += segmentLength;
				if (index >= length) {
					break;
				}
				segmentLength = s.charAt(index);
			}
		}
		MESSAGES = decoded;
	}
	
	
    // Slide masters not (yet) found to be used by any slide layout
    private Map<PartName, SlideMasterPart> slideMasterParts = new HashMap<PartName, SlideMasterPart>();

    /**
     * Get rid of SlideMasterParts which are no longer required.
     */
    public void removeUnusedMasters(PresentationMLPackage pmlp) {
    	
		log.info(MESSAGES[0]);

		Iterator<Part> it;

		// Collect all slide master parts
		HashMap<PartName, Part> pp = pmlp.getParts().getParts();
		it = pp.values().iterator();
		while (it.hasNext()) {			
			Part part = it.next();			
			if (part instanceof SlideMasterPart) {
				slideMasterParts.put(part.getPartName(), (SlideMasterPart)part);				
			}
		}

		it = pp.values().iterator();
		while (it.hasNext()) {			
			Part part = it.next();			
			if (part instanceof SlideLayoutPart) {
				SlideMasterPart masterPart = ( (SlideLayoutPart)(part)).getSlideMasterPart();
				if (masterPart==null) {
					log.warn(MESSAGES[1]);
					continue;
				}
				SlideMasterPart usedPart = slideMasterParts.remove(masterPart.getPartName());
				if (usedPart!=null) {
					log.info(MESSAGES[4] + masterPart.getPartName());
				}
			}
		}

		ContentTypeManager ctm = pmlp.getContentTypeManager();		
		
		MainPresentationPart pp2 = pmlp.getMainPresentationPart();
		Presentation.SldMasterIdLst masterIdList = pp2.getJaxbElement().getSldMasterIdLst();
		for (PartName masterPartName : slideMasterParts.keySet()) {
			
			Relationship psrMaster = pp2.getRelationshipsPart().getRel(masterPartName);
			
			if (psrMaster==null) {
				log.warn(masterPartName + MESSAGES[2]);
			} else {

				log.info(masterPartName + MESSAGES[6]);

				// Delete them!!							
				// Get rid of rel
				pp2.getRelationshipsPart().removeRelationship(psrMaster);
				
				// .. and SlideMasterId from master id list
				removeMasterId(masterIdList, psrMaster.getId());
				
				// .. and from content types
				CTOverride override = ctm.getOverrideContentType().remove(masterPartName.getURI());
				
			}
			
		}
				
    }
    
	private void removeMasterId(Presentation.SldMasterIdLst slideMasterIdList, String relId) {
		
		Presentation.SldMasterIdLst.SldMasterId matched = null;
		for (Presentation.SldMasterIdLst.SldMasterId slideMasterId : slideMasterIdList.getSldMasterId()) {
			if (slideMasterId.getRid().equals(relId)) {
				matched = slideMasterId;
				break;
			}
		}
		if (matched==null) {
			log.info(relId + MESSAGES[3]);
			return;
		}
		
		slideMasterIdList.getSldMasterId().remove(matched);
		log.info(relId + MESSAGES[5]);
	}
}
