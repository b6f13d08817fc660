/*
 * Prunes slide layouts that no slide points to from a PresentationML package. removeUnusedLayouts
 * collects every SlideLayoutPart by part name and strikes out the layout of each SlidePart; what
 * remains counts as unused. For each slide master it then drops the relationship to each unused
 * layout, that layout's entry in the master's layout id list (through removeLayoutId) and its
 * content-type override. Finally it takes the unused parts out of the package's part map.
 */
package com.seltario.merge.pptx;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.CTOverride;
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
 * Removes unused slide layouts
 * 
 *
 */
public class SlideLayoutRemover {
		
    /**
     * Assigned only in the static initializer, together with messages, so every log call here
     * depends on that block having run.
     */
    protected static Logger log ;
    
    public void removeUnusedLayouts(PresentationMLPackage pmlp) {		
    	
		log.info(messages[3]);
		
		// Extract all SlideLayoutParts
		Map<PartName,SlideLayoutPart> layoutParts = new HashMap<PartName,SlideLayoutPart>();
		
		// The same values view is walked three times; the part map is changed only in the final
		// discard loop, after all walks end.
		Collection<Part> allParts = pmlp.getParts().getParts().values();
		for (Part sp: allParts ) {
			if (sp instanceof SlideLayoutPart) {
				// Keyed by part name so that a slide's layout can be struck out by name alone.
				layoutParts.put(sp.getPartName(), (SlideLayoutPart)sp);
			}			
		}
		
		// Layouts used by a slide are kept
		for (Part sp: allParts ) {
			if (sp instanceof SlidePart) {
				SlideLayoutPart slp = ((SlidePart)sp).getSlideLayoutPart();
				log.debug(sp.getPartName() + messages[4] + slp.getPartName());
				// Removing a name that is already gone does nothing, so shared layouts are fine:
				// three slides all on layout1 leave layout2 as the only candidate.
				layoutParts.remove(slp.getPartName());
			}						
		}

		log.debug(messages[6] 
		                     + layoutParts.size());
		
		
		ContentTypeManager ctm = pmlp.getContentTypeManager();
		
		// Unhook each still unused slide layout from the masters which refer to it
		for (Part slideM : allParts ) {
			if (slideM instanceof SlideMasterPart) {
				
				SlideMasterPart sm = (SlideMasterPart)slideM;
				
				SldMaster master = (SldMaster)sm.getJaxbElement();
				// The master's id list mirrors its relationships and must lose the same entries,
				// or it would refer to relationships that no longer exist.
				SlideLayoutIdList slilt = master.getSldLayoutIdLst();
				
				for (PartName spn : layoutParts.keySet() ) {
        			
					log.debug(messages[7] + spn.getName());
					
        			// The lookup is by target part name, so a layout tied to only one of two
        			// masters is unhooked from that master alone.
        			Relationship r = sm.getRelationshipsPart().getRel(spn);
        			if (r==null) {
        				log.debug(spn + messages[0]);
        				continue;
        			} else {
        				log.debug(spn + messages[2]);
        			}
        			// The Relationship object still carries its id after removal, so
        			// removeLayoutId can match on it next.
        			sm.getRelationshipsPart().removeRelationship(r);
        			removeLayoutId(slilt, r);
        			// Runs once per master that links the layout; for a layout linked from two
        			// masters, the second removal finds nothing and returns null.
        			CTOverride ctol = ctm.getOverrideContentType().remove(spn.getURI());		
				}		
        	}
		}

		// discard them
		for (PartName spn : layoutParts.keySet() ) {
        	// Parts leave the package only after every master has been unhooked from them.
        	pmlp.getParts().getParts().remove(spn);	       	
		}
				
	}
	
	/**
	 * Removes the first id-list entry whose r:id equals the relationship's id; when none matches,
	 * the list stays as it is and an info message is logged instead.
	 */
	private void removeLayoutId(SlideLayoutIdList slilt, Relationship r) {
		String id = r.getId();
		SlideLayoutIdList.SldLayoutId target = null;
		for (SlideLayoutIdList.SldLayoutId sli : slilt.getSldLayoutId() ) {			
			if (sli.getRid().equals(id)) {
				target = sli;
				break;
			}		
		}

		if (target==null) {
			log.info(id + messages[5]);
		} else {
			slilt.getSldLayoutId().remove(target);
			log.info(id + messages[1]);
		}		
	}
		
	/**
	 * Message texts for this class, indexes 0 to 7, filled once by the static block below.
	 */
	private static final String[] messages;
	static {
		// The array is published to messages and the logger is created only at the end of this
		// block, so both are set together.
		String[] result = new String[8];
		int resultIndex = 0;
		String source = "";
		int sourceLength = "".length();
		char blockLen = '\u0010';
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
									.getLogger(SlideLayoutRemover.class);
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
								blockLen = '\u0013';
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
							key = 32;
							break;
						}
						case 1: {
							key = 89;
							break;
						}
						case 2: {
							key = 28;
							break;
						}
						case 3: {
							key = 122;
							break;
						}
						case 4: {
							key = 55;
							break;
						}
						case 5: {
							key = 7;
							break;
						}
						default: {
							key = 107;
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
