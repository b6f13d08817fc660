/*
 * Prunes slide masters that no slide layout points to from a PresentationML package.
 * removeUnusedMasters gathers every SlideMasterPart into the masterParts field and strikes out the
 * master of each SlideLayoutPart. For each master left, it removes the main presentation part's
 * relationship to it, its entry in the presentation's master id list (through removeMasterId) and
 * its content-type override. The master parts themselves are not taken out of the package's part
 * map by this code.
 */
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
 * Remove unused slide masters
 * 
 *
 */
public class SlideMasterRemover {
		
    /**
     * Assigned only in the static initializer alongside messages; every log call in this class
     * needs that block to have run.
     */
    protected static Logger log ;
		
	/**
	 * Candidates are kept on the instance and never cleared, so a second call on the same object
	 * starts with whatever the first call left behind.
	 */
	private Map<PartName,SlideMasterPart> masterParts = new HashMap<PartName,SlideMasterPart>();

	public void removeUnusedMasters(PresentationMLPackage pmlp) {		
    	
		
		log.info(messages[3]);
		// Find Master parts		
		Iterator<Part> it = pmlp.getParts().getParts().values().iterator();
		// find the masters
		while (it.hasNext()) {
			Part sp = it.next();
			if (sp instanceof SlideMasterPart) {
				masterParts.put(sp.getPartName(), (SlideMasterPart)sp);
			}		
		}
		
		// Going through all slide layouts,
		// find their master, and drop it from the candidates for removal
		it = pmlp.getParts().getParts().values().iterator();
		while (it.hasNext()) {
			Part sp = it.next();
			if (sp instanceof SlideLayoutPart) {
				SlideLayoutPart slp = (SlideLayoutPart)sp;
				SlideMasterPart smp = slp.getSlideMasterPart();
				// A layout with no master keeps no master alive; it only logs a warning.
				if (smp==null) {
					log.warn(messages[1]);
				} else {
					// Returns non-null only the first time a master is struck out, so a master
					// shared by five layouts is logged once.
					SlideMasterPart removed = masterParts.remove( smp.getPartName() );
					if (removed!=null){
						log.info(messages[2] + smp.getPartName());
					}				
				}		
			}		
		}
		
		ContentTypeManager ctm = pmlp.getContentTypeManager();
		MainPresentationPart pp = pmlp.getMainPresentationPart();
		// The presentation's root element holds the master id list that must stay in step with the
		// presentation part's relationships.
		Presentation p = (Presentation)pp.getJaxbElement();
		Presentation.SldMasterIdLst sldMasterIdLst = p.getSldMasterIdLst();
		for (PartName spn : masterParts.keySet() ) {
			
			
        	// Looked up by target part name; a master not linked from the presentation part is
        	// only warned about and skipped, so its override stays.
        	Relationship r = pp.getRelationshipsPart().getRel(spn);
        	if (r==null) {
        		log.warn(spn + messages[5]);
        		continue;
        	} else {
        		log.info(spn + messages[0]);
        	}
			pp.getRelationshipsPart().removeRelationship(r);
			// The id is read from the relationship just removed; removal does not clear it, so the
			// id-list lookup still works.
			removeMasterId(sldMasterIdLst, r.getId());
			// Drops the master's override so the content types no longer describe a master the
			// presentation has unhooked.
			CTOverride ctovrride = ctm.getOverrideContentType().remove(spn.getURI());		
        	
		}		
	}
	
	/**
	 * Takes out the first master-id entry whose r:id equals id; with no match the list is
	 * unchanged and only an info message is logged.
	 */
	private void removeMasterId(Presentation.SldMasterIdLst sldMasterIdLst, String id) {
		Presentation.SldMasterIdLst.SldMasterId target = null;
		
		for (Presentation.SldMasterIdLst.SldMasterId sli : sldMasterIdLst.getSldMasterId() ) {
			
			if (sli.getRid().equals(id)) {
				target = sli;
				break;
			}		
		}

		if (target==null) {
			log.info(id + messages[4]);
		} else {
			sldMasterIdLst.getSldMasterId().remove(target);
			log.info(id + messages[6]);
		}		
	}
	/**
	 * Message texts for this class, indexes 0 to 6, set once by the static block below.
	 */
	private static final String[] messages;
	static {
		// The logger is created in the same step that publishes this array, so neither is set
		// without the other.
		String[] result = new String[7];
		int resultIndex = 0;
		String source = "";
		int sourceLength = "".length();
		char blockLen = '\t';
		int outer = -1;
		l1: while (true) {
			outer++;
			String chunk = source.substring(outer,
				outer + blockLen);
			int mode = -1;
			while (true) {
				int modeCopy = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int k = 0;
				int end = charCount;
				char[] chars2 = chars;
				int flag;
				if (charCount <= 1) {
					flag = 0;
				} else {
					flag = 1;
				}
				while (true) {
					if (flag != 0) {
						if ((end = end) <= k) {
							String decoded = new String(chars2).intern();
							int endCopy = end;
							switch (modeCopy) {
							case 0: {
								result[resultIndex++] = decoded;
								if ((outer += blockLen) < sourceLength) {
									blockLen = source.charAt(outer);
									break;
								}
								messages = result;
								log = LoggerFactory
									.getLogger(SlideMasterRemover.class);
								break l1;
							}
							default: {
								result[resultIndex++] = decoded;
								if ((outer += blockLen) < sourceLength) {
									blockLen = source.charAt(outer);
									continue l1;
								}
								source = "";
								sourceLength = "".length();
								blockLen = '\u0010';
								outer = -1;
								break;
							}
							}
							outer++;
							chunk = source.substring(outer,
								outer + blockLen);
							mode = 0;
							break;
						}
						flag = 0;
						continue;
					}
					char[] chars3 = chars2;
					int pos = k;
					while (true) {
						char ch = chars3[pos];
						int key;
						switch (k % 7) {
						case 0: {
							key = 3;
							break;
						}
						case 1: {
							key = 90;
							break;
						}
						case 2: {
							key = 45;
							break;
						}
						case 3: {
							key = 117;
							break;
						}
						case 4: {
							key = 54;
							break;
						}
						case 5: {
							key = 10;
							break;
						}
						default: {
							key = 23;
							break;
						}
						}
						chars3[pos] = (char)(ch ^ key);
						k++;
						if ((end = end) != 0) {
							flag = 1;
							break;
						}
						chars3 = chars2;
						pos = end;
					}
				}
			}
		}
	}
}
