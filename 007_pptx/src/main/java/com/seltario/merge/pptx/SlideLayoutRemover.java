package com.seltario.merge.pptx;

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
import org.pptx4j.pml.SldMaster;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remove unused SlideLayoutParts, and their relationships
 * from their SlideMasters.
 */
public class SlideLayoutRemover {
	protected static Logger log = LoggerFactory.getLogger(SlideLayoutRemover.class);

	private static final String[] MESSAGES;

	// Decode the message table: each packed string holds segments, each
	// preceded by its length, whose chars are XOR-ed with a 7-value key.
	static {
		String[] decoded = new String[8];
		int count = 0;
		String[] packed = { "", "" };
		char[] firstLengths = { '\u000f', '\u0019' };
		int[] key = { 44, 48, 23, 41, 24, 101, 79 };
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
	
	
    /**
     * Get rid of SlideLayoutPart parts which are no longer required.
     * 
     * SlideMasters to which no SlideLayouts apply will
     * be caught by the SlideMasterRemover
     */
    public void removeUnusedLayouts(PresentationMLPackage pmlp) {
    	
		log.info(MESSAGES[6]);
    	
		// Collect all slide layout parts
		Map<PartName, SlideLayoutPart> slideLayoutParts = new HashMap<PartName, SlideLayoutPart>();
		HashMap<PartName, Part> pp = pmlp.getParts().getParts();
		Iterator<Part> it = pp.values().iterator();
		while (it.hasNext()) {			
			Part part = it.next();			
			if (part instanceof SlideLayoutPart) {
				slideLayoutParts.put(part.getPartName(), (SlideLayoutPart)part);				
			}
		}

		// Slide parts contain relationship to layout parts;
		// a layout used by a slide is kept
		it = pp.values().iterator();
		while (it.hasNext()) {			
			Part part = it.next();
			if (part instanceof SlidePart) {
				SlideLayoutPart layoutPart = ( (SlidePart)(part)).getSlideLayoutPart();
				log.debug(part.getPartName() + MESSAGES[2] + layoutPart.getPartName());
				slideLayoutParts.remove(layoutPart.getPartName());
			}
		}
		
		log.debug(MESSAGES[7] + slideLayoutParts.size());
		
		
		ContentTypeManager ctm = pmlp.getContentTypeManager();

		// Remove relationship from any master containing an unused layout
		it = pp.values().iterator();
		while (it.hasNext()) {			
			Part part = it.next();			
			if (part instanceof SlideMasterPart) {
				SlideMasterPart masterPart = (SlideMasterPart)part;

				// Get master layout ids
				SlideLayoutIdList slideLayoutIdList = ((SldMaster)masterPart.getJaxbElement()).getSldLayoutIdLst() ;

				for (PartName partName : slideLayoutParts.keySet()) {

					log.debug(MESSAGES[4] + partName.getName());

					Relationship rel = masterPart.getRelationshipsPart().getRel(partName);
					if (rel==null) {
						log.debug(partName + MESSAGES[1]);
					} else {
						log.debug(partName + MESSAGES[3]);
						
						masterPart.getRelationshipsPart().removeRelationship(rel);						

						// .. delete it from the slideLayoutIdList too
						removeLayoutId(slideLayoutIdList, rel);
						
						// remove its content type
						ctm.getOverrideContentType().remove(partName.getURI());
					}	
				}
			}
		}

		// OK, so throw them away
		for (PartName partName : slideLayoutParts.keySet()) {
			pp.remove(partName);
		}
		
    }


	private void removeLayoutId(SlideLayoutIdList slideLayoutIdList, Relationship rel) {
		
		String relId = rel.getId();
		SlideLayoutIdList.SldLayoutId matched = null;
		for (SlideLayoutIdList.SldLayoutId slideLayoutId : slideLayoutIdList.getSldLayoutId()) {
			if (slideLayoutId.getRid().equals(relId)) {
				matched = slideLayoutId;
				break;
			}
		}
		if (matched==null) {
			log.info(relId + MESSAGES[0]);
			return;
		}
		
		slideLayoutIdList.getSldLayoutId().remove(matched);
		log.info(relId + MESSAGES[5]);
	}
    
}
