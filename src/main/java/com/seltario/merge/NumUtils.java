package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTLongHexNumber;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Numbering.AbstractNum;
import org.docx4j.wml.Numbering.Num;
import org.docx4j.wml.Numbering.NumPicBullet;
import org.docx4j.wml.P;
import org.docx4j.wml.PPrBase.NumPr;
import org.docx4j.wml.PPrBase.NumPr.NumId;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.seltario.merge.BlockRange.NumberingHandler;

/**
 * Merges abstractNum, num and numPicBullet definitions from imported content into one global
 * Numbering. The maps keep their state across calls, so later imports can reuse earlier
 * definitions. setGlobal must be called before identifyNumMappings.
 */
public class NumUtils {

	protected static Logger log = LoggerFactory.getLogger(NumUtils.class);	
	
	// Used for determining when an abstractNum is already present
	Map<java.math.BigInteger, AbstractNum> globalAbstractNum = new HashMap<java.math.BigInteger, AbstractNum>();
	/**
	 * Keyed by nsid value. It is filled only by importAbstractNum, so it knows just the
	 * abstractNums imported through this instance.
	 */
	Map<String, AbstractNum> globalAbstractNumByNsid = new HashMap<String, AbstractNum>();
	// Used for determining when a num is already present
	Map<java.math.BigInteger, Num> globalNum = new HashMap<java.math.BigInteger, Num>();
	/**
	 * Keyed by nsid, with at most one identity num per list. Later identity nums of the same list
	 * reuse it.
	 */
	Map<String, Num> identityNum = new HashMap<String, Num>();
	
	private Numbering global;
	public void setGlobal(Numbering global) {
		this.global = global;
	}
		
	
	/**
	 * Each abstractNum without an nsid is always imported with a fresh random nsid.
	 * USE_EARLIER_IFF_SAME, also used when the handler is null, reuses an earlier one with the
	 * same nsid only if its XML is identical, and otherwise imports with a new nsid. ADD_NEW_LIST
	 * always imports with a new nsid. USE_EARLIER reuses any earlier one with the same nsid.
	 * Objects in thisBR are modified and moved into global. Only the numId mapping is returned.
	 */
	protected Map<java.math.BigInteger, java.math.BigInteger> identifyNumMappings(Numbering thisBR,
			WordprocessingMLPackage oldDoc, NumberingHandler numberingHandler)  {

		// To prevent duplicates, we need to renumber w:abstractNum and w:num as
		// required.
		Map<java.math.BigInteger, java.math.BigInteger> abstractNumMapping = new HashMap<java.math.BigInteger, java.math.BigInteger>();
		Map<java.math.BigInteger, java.math.BigInteger> numMapping = new HashMap<java.math.BigInteger, java.math.BigInteger>();
		// picBullets
		Map<java.math.BigInteger, java.math.BigInteger> picBulletMapping = new HashMap<java.math.BigInteger, java.math.BigInteger>();

		for (AbstractNum an : thisBR.getAbstractNum()) {

			if (an.getNsid() == null) {
				log.debug("No NSID on abstract num, so fallback to ADD_NEW_LIST");
				importAbstractNum(abstractNumMapping, an, true);
				log.debug("Importing with new nsid "+ an.getAbstractNumId().toString() );		
				handlePicBullet(thisBR, an, picBulletMapping);
			} else if (numberingHandler==null || numberingHandler.equals(NumberingHandler.USE_EARLIER_IFF_SAME)) {

				AbstractNum earlier = globalAbstractNumByNsid.get(an.getNsid().getVal() );
				if (earlier==null) {
					// Import
					log.debug("Importing abstractNum; keeping nsid");
					importAbstractNum(abstractNumMapping, an, false);
					handlePicBullet(thisBR, an, picBulletMapping);
				} else if (isSameIgnoringId(an, earlier)) {
					// Reuse
					log.debug("Reusing earlier numbering definition with same nsid");				
					// Nothing is added to global here. Nums below are pointed at the earlier
					// abstractNum's id.
					abstractNumMapping.put(
							an.getAbstractNumId(), 
							earlier.getAbstractNumId());	
				} else {
					// Add a new one with different nsid
					importAbstractNum(abstractNumMapping, an, true);
					
					log.debug("Importing abstractNum with new nsid "+ an.getAbstractNumId().toString() );
					handlePicBullet(thisBR, an, picBulletMapping);
				}
				
			} else if (numberingHandler.equals(NumberingHandler.ADD_NEW_LIST)) {
				importAbstractNum(abstractNumMapping, an, true);
				log.debug("Importing with new nsid "+ an.getAbstractNumId().toString() );		
				handlePicBullet(thisBR, an, picBulletMapping);
			} else if (numberingHandler.equals(NumberingHandler.USE_EARLIER)) {
				AbstractNum earlier = globalAbstractNumByNsid.get(an.getNsid().getVal() );
				if (earlier==null) {
					// Import
					log.debug("Nothing earlier, so keep this .. Importing abstractNum keeping nsid");
					importAbstractNum(abstractNumMapping, an, false);
					handlePicBullet(thisBR, an, picBulletMapping);
				} else {
					// Reuse
					log.debug("Use earlier (identity mapping)");				
					abstractNumMapping.put(
							an.getAbstractNumId(), 
							earlier.getAbstractNumId());	
				}
			}
			
		} // for (AbstractNum an : thisBR.getAbstractNum())

		for (Num num : thisBR.getNum()) {

			java.math.BigInteger newAbstractNumId = abstractNumMapping
					.get(num.getAbstractNumId().getVal());

			// We need the nsid to determine whether
			// there is an existing num we can reuse
			AbstractNum an = globalAbstractNum.get(newAbstractNumId);
			String nsid = (an == null) ? null : an.getNsid().getVal();
						
			java.math.BigInteger oldId = num.getNumId();
			
			// an identity mapping is one like this
			// <w:num w:numId="1"><w:abstractNumId w:val="26"/></w:num>
			// (and n.b. it doesn't include an <w:nsid>)
			// (situation: we've done a number of sections of the SAME numbered list,
			//  so because of the above logic, each section has been using
			//  the same number of the same list).
			//
			// For this kind, we can re-use the previous num. Otherwise, add a new one.
			boolean isIdentity = nsid != null && isIdentity(num);
			log.debug("isIdentity? " + isIdentity);
			
			if (isIdentity) {
				log.debug("Checking for existing identity num");
				
				// Example: two imported ranges each hold <w:num w:numId="1"><w:abstractNumId
				// w:val="26"/></w:num> mapping to the same nsid. The first gets a new numId, and
				// the second maps to that same numId, so the list keeps counting across both.
				Num existingIdentity = identityNum.get(nsid);
				if (existingIdentity!=null) {
					
					// there is an existing identity in target,
					// so map this one to that.
					
					java.math.BigInteger newId = existingIdentity.getNumId();
					numMapping.put(oldId, newId);
					log.debug(".. got one; mapping " + oldId + " -> " + newId);
					
					continue;
				} else {
					log.debug(".. none found");	
				}
				
			}
			
			// New numIds are count + 1; with 3 nums already in global the next is 4. This relies
			// on global's numIds running 1..size.
			java.math.BigInteger newId = java.math.BigInteger.valueOf(global.getNum()
					.size() + 1);

			num.setNumId(newId);
			numMapping.put(oldId, newId);
			// With no abstractNum mapping, the num keeps its original abstractNumId.
			if (newAbstractNumId != null) {
				num.getAbstractNumId().setVal(newAbstractNumId);
			}
			log.debug(".. adding numId " + newId);
			global.getNum().add(num);
			
			// Recorded only after the num is added, so the next identity num of this list maps to
			// it.
			if (isIdentity) {
				identityNum.put(nsid, num);
			}
			
		}
		return numMapping;
	}

	/**
	 * Returns whether a w:num is an identity w:num.
	 * 
	 * Currently this assumes <w:num w:numId="1"><w:abstractNumId w:val="26"/></w:num>,
	 * not <w:num w:numId="1"><w:abstractNumId w:val="26"/><w:lvlOverride w:ilvl="0"><w:startOverride w:val="1"/></w:lvlOverride></w:num>
	 * 
	 * @param num
	 * @return
	 */
	private boolean isIdentity(Num num) {
		// Any lvlOverride, for example a startOverride, means the num always gets its own numId.
		if (num.getLvlOverride().size()>0) return false;
		
		return num.getAbstractNumId() != null;
	}

	/**
	 * Add the AbstractNum to the global numbering,
	 * updating abstractNumMapping along the way.
	 *  
	 * @param abstractNumMapping  A map which will be updated
	 * @param an The AbstractNum we're adding
	 * @param changeNsid Whether to create a new random nsid.
	 */
	private void importAbstractNum(
			Map<BigInteger, BigInteger> abstractNumMapping, AbstractNum an,
			boolean changeNsid) {
		
		BigInteger oldId = an.getAbstractNumId();
		// abstractNumIds are zero-based counts; with 5 already present the new id is 5. This
		// relies on existing ids running 0..size-1.
		BigInteger newId = BigInteger.valueOf(global.getAbstractNum().size());
		
		an.setAbstractNumId(newId);
		abstractNumMapping.put(oldId, newId);
			
		// Indexed under the new id, which is the key the num loop looks up through
		// abstractNumMapping.
		globalAbstractNum.put(newId, an);
		
		global.getAbstractNum().add(an);
		
		if (changeNsid) {
			
			// An nsid is created if absent, so it can be randomised and used as a key below.
			if (an.getNsid()==null) {
				CTLongHexNumber nsid = Context.getWmlObjectFactory().createCTLongHexNumber();
				an.setNsid(nsid);
			} 			
			
			// random value up to 16777215, i.e. at most 6 hex digits
			an.getNsid().setVal(
					String.format("%x", Math.round(Math.random() * 16777215)) );
			
		}
        
        // Registered by nsid whether or not it changed. A later definition with the same nsid
        // replaces this entry.
        globalAbstractNumByNsid.put(
        		an.getNsid().getVal(), an);
		
	}

	/**
	 * Copies picture bullets used by the abstractNum's levels into global under the lowest free
	 * id. picBulletMapping ensures each source id is copied once per identifyNumMappings call and
	 * shared by every level using it. If the source bullet is missing, this is logged and the
	 * level keeps its old id.
	 */
	private void handlePicBullet(Numbering thisBR, AbstractNum an,
			Map<BigInteger, BigInteger> picBulletMapping) {

		for (Lvl lvl : an.getLvl()) {
			if (lvl.getLvlPicBulletId() != null) {
				BigInteger oldId = lvl.getLvlPicBulletId().getVal();
				if (picBulletMapping.get(oldId) == null) {

					NumPicBullet numPicBullet = getNumPicBullet(thisBR
							.getNumPicBullet(), oldId);
					if (numPicBullet == null) {
						log.error("Missing NumPicBullet id " + oldId);
						log.error(XmlUtils.marshaltoString(thisBR, true, true));
					} else {

						BigInteger newId = getNextAvailablePicBulletId();
						log.debug(oldId + " --> " + newId);

						// Clone into new id
		        		NumPicBullet clone = XmlUtils.deepCopy(numPicBullet);
		        		clone.setNumPicBulletId(newId);
		        		
		        		global.getNumPicBullet().add(clone);
		        		
		        		log.debug("Adding  "  + clone.getNumPicBulletId() );
		        		if (log.isDebugEnabled() ) { // saves some computation!
		        			log.debug(XmlUtils.marshaltoString(clone, true, true));
		        		}
		        		
		        		
						lvl.getLvlPicBulletId().setVal(newId);
						picBulletMapping.put(oldId, newId);
						
					}
				} else {
					log.debug(oldId + " already mapped --> " + picBulletMapping.get(oldId));
					lvl.getLvlPicBulletId().setVal(picBulletMapping.get(oldId));
				}
			}
		}

	}

	private NumPicBullet getNumPicBullet(
			List<NumPicBullet> numPicBulletsList, java.math.BigInteger id) {

		for (NumPicBullet numPicBullet : numPicBulletsList) {
			if (numPicBullet.getNumPicBulletId().equals(id)) {
				return numPicBullet;
			}
			
		}
		return null;
	}
	
	/**
	 * Returns the lowest free id starting at 1; with 1, 2 and 4 taken it returns 3. Each step
	 * rescans global's list.
	 */
	private java.math.BigInteger getNextAvailablePicBulletId() {
		int i = 0;
		java.math.BigInteger bigI;
		do {
			i++;
			bigI = java.math.BigInteger.valueOf(i);
			
		} while (isPicBulletIdOccupied(bigI)); 
		
		return bigI;
	}

	public boolean isPicBulletIdOccupied(java.math.BigInteger bigI) {

		for (NumPicBullet numPicBullet : global.getNumPicBullet()) {
			if (numPicBullet.getNumPicBulletId().equals(bigI)) {
				return true;
			}
		}				
		
		return false;
	}

	private static boolean isSameIgnoringId(AbstractNum an, AbstractNum earlier) {
		AbstractNum copy = XmlUtils.deepCopy(an);
		copy.setAbstractNumId(earlier.getAbstractNumId());
		return isSame(copy, earlier);
	}

	public static boolean isSame(AbstractNum existing, AbstractNum current) {

		if (existing==null && current==null) {
			return true;
		}
		if (existing==null || current==null) {
			return false;
		}
		
		
		// Two definitions count as the same only when their marshalled XML strings are identical.
		String existingString = XmlUtils.marshaltoString(existing, true, true, Context.jc, "foo", "bar", AbstractNum.class);		
		String currentString = XmlUtils.marshaltoString(current, true, true, Context.jc, "foo", "bar", AbstractNum.class);
		
		boolean result = existingString.equals(currentString);
		
		log.debug("isSame? " + result);
		return result;
		
	}
	
	

	/**
	 * Styles from the imported document can have w:numPr,
	 * so update their numIds using numMapping.
	 * @param styles
	 * @param numMapping
	 */
	
	void renumberInStyles(Styles styles, Map<java.math.BigInteger, java.math.BigInteger> numMapping) {	
		
		log.debug("renumberInStyles");
		

		// A null mapping leaves every style unchanged.
		if (numMapping==null) {
			log.debug("no NDP, so not attempting to renumber.");
			return;
		}
  
		// would be better to have a Callback for that!
		// but not essential, if this codepath is infrequent
		for (Style s : styles.getStyle()) {
			if (s.getPPr()==null) continue;
					
			log.debug("In style " + " " + s.getStyleId());
			
			NumPr numPr = s.getPPr().getNumPr();
			if (numPr == null) {
				continue;
			}

			NumId numId = numPr.getNumId();
			if (numId == null) {
				log.warn("w:numPr without w:numId");
			} else {
				// numIds absent from the mapping are kept as they are.
				java.math.BigInteger newId = numMapping
						.get(numId.getVal());
				if (newId != null) {
					numId.setVal(newId);
				}
			}
		}
	}
	
	/**
	 * Points each level's pStyle at the renamed style id. Styles absent from styleMapping keep
	 * their id.
	 */
	void renameStylesInNumberingPart(Numbering clonedNumbering,
			Map<String, String> styleMapping) {  
		
		for (AbstractNum anum : clonedNumbering.getAbstractNum() ) {
				
			for ( Lvl lvl : anum.getLvl() ) {
				
				if (lvl.getPStyle()!=null) {
					
					String newStyle = styleMapping.get(
							lvl.getPStyle().getVal()
							);
					if (newStyle!=null) {
						lvl.getPStyle().setVal(newStyle);
					}
				}				
			}
		}
		
		
	}

	
	/**
	 * Traversal callback that rewrites paragraph numIds through numMapping, which must be assigned
	 * before traversing. Unmapped ids are left unchanged.
	 */
	public static class Renumberer extends TraversalUtil.CallbackImpl {
        
		Map<java.math.BigInteger, java.math.BigInteger> numMapping;
				
		@Override
        public List<Object> apply(Object o) {
            if (o instanceof P) {
                P p = (P)o;

		        if (p.getPPr()==null) {
		        	return null;
		        }
		        
                NumPr numPr = p.getPPr().getNumPr();
                if (numPr == null) return null;
                
                NumId numId = numPr.getNumId();
                if (numId == null) {
                    log.warn("w:numPr without w:numId");
                } else {
                    java.math.BigInteger newId = numMapping.get(numId.getVal());
                    if (newId!=null) {
                        numId.setVal(newId);
                    }
                }
            }
            return null;
        }
		
	}

}
