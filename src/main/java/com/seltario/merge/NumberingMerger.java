/*
 * Merges one document's list definitions into a target numbering part and rewrites the list
 * references that point at them. `setNumbering` must be called first, since `mergeNumbering` adds
 * abstract nums, nums and picture bullets to that target. `mergeNumbering` renumbers what it adds
 * and returns a map from old numIds to new ones. That map is then applied to paragraphs through
 * `NumIdRemapCallback` and to style definitions through `remapStyleNumIds`. The four lookup maps
 * live on the instance, so definitions registered by one merge can be reused by a later merge on
 * the same merger.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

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
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.seltario.merge.BlockRange.NumberingHandler;

/**
 * Handle the merging of numbering, and consequent adjustment
 * of numbering references (including style based references)
 * in source content.
 */
public class NumberingMerger {
	
	protected static Logger log;
	
	/**
	 * Keyed by the abstractNumId assigned in the target, not the incoming id.
	 */
	Map<BigInteger, AbstractNum> abstractNumsById = new HashMap<BigInteger, AbstractNum>(); 
	/**
	 * Keyed by nsid value; the num loop uses these entries to decide whether an incoming
	 * definition duplicates one already added.
	 */
	Map<String, AbstractNum> abstractNumsByNsid = new HashMap<String, AbstractNum>();
	Map<BigInteger, Num> numsById = new HashMap<BigInteger, Num>(); 
	/**
	 * Only nums that pass `isIdentity` are recorded here, keyed by their abstract num's nsid.
	 */
	Map<String, Num> numsByNsid = new HashMap<String, Num>();

	/**
	 * Target part that receives every added definition; it stays null until `setNumbering` is
	 * called.
	 */
	private org.docx4j.wml.Numbering numbering;
	
	private static final String[] messages;

	static {
		String[] decoded = new String[25];
		int count = 0;
		// two packed blocks; each chunk is preceded by its length,
		// except the first chunk of a block, whose length is fixed
		String[] packed = { "", "" };
		int[] firstLength = { 10, 12 };
		for (int part = 0; part < packed.length; part++) {
			String data = packed[part];
			int length = firstLength[part];
			int pos = 0;
			while (true) {
				decoded[count++] = decode(data.substring(pos, pos + length));
				pos += length;
				if (pos >= data.length()) {
					break;
				}
				length = data.charAt(pos);
				pos++;
			}
		}
		messages = decoded;
		// The logger is assigned after the message table, inside the same static block.
		log = LoggerFactory.getLogger(NumberingMerger.class);
	}

	// strings are stored XOR-scrambled
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
			case 0:
				key = 205;
				break;
			case 1:
				key = 180;
				break;
			case 2:
				key = 252;
				break;
			case 3:
				key = 167;
				break;
			case 4:
				key = 113;
				break;
			case 5:
				key = 6;
				break;
			default:
				key = 112;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public void setNumbering(Numbering numbering) {
		this.numbering = numbering;
	}
	
	/**
	 * Merge the input numbering using the supplied handler.
	 * @return map of incoming numIds to the numIds now used
	 */
	protected Map<BigInteger, BigInteger> mergeNumbering(Numbering input, 
			WordprocessingMLPackage src, NumberingHandler numberingHandler) {
		
		// Holds incoming abstractNumId to target abstractNumId; the num loop below uses it to
		// re-point each Num.
		Map<BigInteger, BigInteger> abstractNumIdMap = new HashMap<BigInteger, BigInteger>();
		Map<BigInteger, BigInteger> numIdMap = new HashMap<BigInteger, BigInteger>();
		// Scoped to this call, so a picture bullet shared by several incoming levels is copied
		// into the target once and then reused.
		Map<BigInteger, BigInteger> picBulletIdMapping = new HashMap<BigInteger, BigInteger>();
		
		// for each abstractnum in input, check if source has one equivalent
		for (AbstractNum an : input.getAbstractNum()) {

			// With no nsid there is nothing to match against, so the definition is always added
			// and given a freshly generated nsid.
			if (an.getNsid() == null) {
				
				log.debug(messages[9]);
				registerAbstractNum(abstractNumIdMap, an, true);
				log.debug(messages[6] + an.getAbstractNumId());
				remapPictureBullets(input,  an, picBulletIdMapping);
				continue;
			}

			// A null handler behaves like `USE_EARLIER_IFF_SAME`.
			if (numberingHandler==null || numberingHandler.equals(
					NumberingHandler.USE_EARLIER_IFF_SAME)) {
				
				AbstractNum existing = abstractNumsByNsid.get(an.getNsid().getVal());
				if (existing == null) {
					log.debug(messages[16]);
					registerAbstractNum(abstractNumIdMap, an, false);
					remapPictureBullets(input,  an, picBulletIdMapping);
				} else {
					// The copy takes the existing id so that the id attribute alone cannot make
					// the marshalled XML differ; the incoming object is left unchanged for the
					// comparison.
					AbstractNum withExistingId = XmlUtils.deepCopy(an);
					withExistingId.setAbstractNumId(existing.getAbstractNumId());
					if (areAbstractNumsEqual(withExistingId, existing )) {
						log.debug(messages[5]);
						// The existing definition is reused, so nothing is added and picture
						// bullets need no remapping.
						abstractNumIdMap.put(an.getAbstractNumId(), existing.getAbstractNumId() );						
					} else {
						// Same nsid but different content: the incoming definition is added with a
						// new random nsid, and the earlier entry stays under the old key.
						registerAbstractNum(abstractNumIdMap, an, true);						
						log.debug(messages[3] + an.getAbstractNumId());
						remapPictureBullets(input,  an, picBulletIdMapping);
					}					
				}				
			} else if (numberingHandler.equals(NumberingHandler.ADD_NEW_LIST)) {
						
				registerAbstractNum(abstractNumIdMap, an, true);
				log.debug(messages[6] + an.getAbstractNumId());
				remapPictureBullets(input,  an, picBulletIdMapping);

			} else if (numberingHandler.equals(NumberingHandler.USE_EARLIER)) {
				
				// Unlike the `IFF_SAME` branch, a matching nsid is enough to reuse the earlier
				// definition, whatever its levels contain.
				AbstractNum existing = abstractNumsByNsid.get(an.getNsid().getVal());
				if (existing == null) {
					log.debug(messages[8]);
					registerAbstractNum(abstractNumIdMap, an, false);						
					remapPictureBullets(input,  an, picBulletIdMapping);
				} else {
					log.debug(messages[12]);
					abstractNumIdMap.put(an.getAbstractNumId(), existing.getAbstractNumId() );					
				}				
			}
		}

		// Now Num
		for (Num n : input.getNum()) {
			
			// This is null if the Num's abstract id was not in this input's abstract nums; the Num
			// is then added with its reference unchanged.
			BigInteger newAbstractNumId = abstractNumIdMap.get(n.getAbstractNumId().getVal());
			AbstractNum mapped = abstractNumsById.get(newAbstractNumId);
			// `sourceNsidStr` is null when the mapped id is missing from `abstractNumsById`, and
			// then the Num is never treated as an identity.
			String sourceNsidStr = (mapped == null) ? null : mapped.getNsid().getVal();
			BigInteger originalNumId = n.getNumId();
			
			// Is this Num based on an AbstractNum?
			// If so, consider whether its NSID is the same
			boolean isIdentity = sourceNsidStr != null && isIdentity(n);
			log.debug(messages[23] + isIdentity);
			
			if (isIdentity ) {
				log.debug(messages[20]);
				
				// An identity Num whose nsid already has a recorded Num is collapsed into it. The
				// paragraphs that used it then continue that list instead of starting a new one.
				Num existingNum = numsByNsid.get(sourceNsidStr);
				if (existingNum==null) {
					log.debug(messages[21]);
				} else {
					BigInteger existingNumId = existingNum.getNumId();
					numIdMap.put(originalNumId, existingNumId);
					log.debug(messages[11] + originalNumId + messages[13] + existingNumId );
					// ie don't add n
					continue;
				}				
			}

			// Add it
			BigInteger nextId = BigInteger.valueOf(this.numbering.getNum().size() + 1);
			// The incoming Num object itself is renumbered and moved into the target, so the input
			// `Numbering` is changed as well.
			n.setNumId(nextId);
			numIdMap.put(originalNumId, nextId);
			if (newAbstractNumId != null) {
				n.getAbstractNumId().setVal(newAbstractNumId);
			}
			log.debug(messages[1] + nextId);
			this.numbering.getNum().add(n);
			
			if (isIdentity ) {
				numsByNsid.put(sourceNsidStr, n);					
			}
		}
		return numIdMap;
	}
	
	/**
	 * A Num counts as a plain alias of its abstract num only when it overrides no levels and
	 * actually references one.
	 */
	private boolean isIdentity(Num n) {
		
		if (n.getLvlOverride().size()>0 ) {
			return false;
		}
		
		return n.getAbstractNumId()!=null;
		
	}
	
	/**
	 * Assigns the next id, records it in both lookup maps and appends the definition to the
	 * target. When `possiblyRepeated` is true, a new nsid is generated so the definition gets its
	 * own `abstractNumsByNsid` key.
	 */
	private void registerAbstractNum(Map<BigInteger, BigInteger> abstractNumIdMap, AbstractNum an, boolean possiblyRepeated) {
		
		// Re-ID it
		BigInteger sourceId = an.getAbstractNumId();
		// Abstract ids are zero-based list positions: with 2 abstract nums present, this one
		// becomes id 2.
		BigInteger newId = BigInteger.valueOf(numbering.getAbstractNum().size());
		an.setAbstractNumId(newId);
		abstractNumIdMap.put(sourceId, newId);
		abstractNumsById.put(newId, an);

		// Add to our collection
		numbering.getAbstractNum().add(an);

		if (possiblyRepeated) {
			CTLongHexNumber nsid = an.getNsid();
			if (nsid==null) {
				an.setNsid(Context.getWmlObjectFactory().createCTLongHexNumber());
				nsid = an.getNsid();
			}
			// give it a fresh random nsid
			nsid.setVal(Long.toHexString(Math.round(Math.random()*16777215)));
		}			
		
		abstractNumsByNsid.put(an.getNsid().getVal(), an);
	}
	
	
	/**
	 * Copies each picture bullet referenced by the definition's levels into the target under a
	 * free id, and rewrites the level's reference to match.
	 */
	private void remapPictureBullets(Numbering input, AbstractNum destinationAbstractNum, Map<BigInteger, BigInteger> picBulletIdMapping) {
		// Lvl/lvlPicBulletId refers to numPicBulletId, so these will need to be re-ID'd if the existing
		// NumberingPart already uses them
		
		for(Lvl lvl : destinationAbstractNum.getLvl()) {
			
			Lvl.LvlPicBulletId wrapper = lvl.getLvlPicBulletId();
			
			if (wrapper!=null) {

				BigInteger sourcePicBulletId = lvl.getLvlPicBulletId().getVal();
				if (picBulletIdMapping.get(sourcePicBulletId)==null ) {
					// first time we've seen this pic bullet, so copy it over

					NumPicBullet npb = findPicBullet(input.getNumPicBullet(), sourcePicBulletId);
					// If the bullet is missing from the input, the level keeps its old id and
					// nothing is recorded, so a later level with that id searches again.
					if (npb==null) {
						log.error(messages[4]  + sourcePicBulletId);
						log.error(XmlUtils.marshaltoString(input, true, true));
						
					} else {
						
						BigInteger numPicBulletId = nextPicBulletId();
						log.debug(sourcePicBulletId + messages[10] + numPicBulletId);
						
						NumPicBullet newInstance = XmlUtils.deepCopy(npb);
						
						newInstance.setNumPicBulletId(numPicBulletId);
						numbering.getNumPicBullet().add(newInstance);
						
						log.debug(messages[19] + newInstance.getNumPicBulletId());
						if (log.isDebugEnabled()) {
							log.debug(XmlUtils.marshaltoString(newInstance, true, true));
						}						
						
						lvl.getLvlPicBulletId().setVal(numPicBulletId);
						picBulletIdMapping.put(sourcePicBulletId, numPicBulletId);
						
					}
					
					
				} else {
					
					log.debug(sourcePicBulletId + messages[24] + picBulletIdMapping.get(sourcePicBulletId));
					
					// Already mapped, so adjust the lvlPicBulletId accordingly
					lvl.getLvlPicBulletId().setVal(picBulletIdMapping.get(sourcePicBulletId));
				}								
			}
		}		
	}
	
	/**
	 * Linear search that returns the first bullet with that id, or null.
	 */
	private NumPicBullet findPicBullet(List<NumPicBullet> npbs, BigInteger npbId) {
		
		for (NumPicBullet npb : npbs) {
			if (npb.getNumPicBulletId().equals(npbId)) {
				return npb;
			}
		}
		return null;
		
	}
	
	/**
	 * Returns the smallest positive id not yet used in the target: with ids 1, 2 and 4 present, it
	 * returns 3.
	 */
	private BigInteger nextPicBulletId() {

		int i = 0;

		while (true) {
			i++;
			BigInteger bi = BigInteger.valueOf(i);
			
			if (!picBulletIdExists(bi)) {
				return bi;
			}			
		}
	}
	
	public boolean picBulletIdExists(BigInteger bi) {
		
		for (NumPicBullet npb : numbering.getNumPicBullet() ) {			
			if (npb.getNumPicBulletId().equals(bi) ) {
				return true;
			}			
		}
				
		return false;
	}
	
	
	/**
	 * Two nulls are equal; otherwise both definitions are marshalled with `Context.jc` and
	 * compared as strings, so any textual difference counts as unequal.
	 */
	static public boolean areAbstractNumsEqual(Numbering.AbstractNum an1, Numbering.AbstractNum an2) {
		
		if (an1==null && an2==null) {
			return true;
		}
			
		if (an1==null|| an2==null) {
			return false;
		}

		JAXBContext jc = Context.jc;
		boolean result =  
				XmlUtils.marshaltoString(an1, true, true, jc, messages[22], messages[2], Numbering.AbstractNum.class)
			.equals(
				XmlUtils.marshaltoString(an2, true, true, jc, messages[22], messages[2], Numbering.AbstractNum.class));
		
		log.debug(messages[18] + result);
		
		return result;
	}


	/**
	 * Traversal callback that rewrites paragraph numIds using `numIdMap`; that field must be set
	 * before traversal.
	 */
	public static class NumIdRemapCallback extends TraversalUtil.CallbackImpl {
		
		private static final String warning;
		Map<BigInteger, BigInteger> numIdMap;

		static {
			warning = decode("");
		}

		// strings are stored XOR-scrambled
		private static String decode(String chunk) {
			char[] chars = chunk.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
				case 0:
					key = 125;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 246;
					break;
				case 3:
					key = 8;
					break;
				case 4:
					key = 241;
					break;
				case 5:
					key = 161;
					break;
				default:
					key = 2;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
		
		/**
		 * Paragraphs without pPr or numPr are ignored, and numIds absent from the map are left as
		 * they are.
		 */
		public List<Object> apply(Object o) {
			
			if (!(o instanceof P)) {
				return null;
			}
			
			P p = (P)o;
			
			PPr ppr = p.getPPr();
			if (ppr==null) return null;
			
			PPrBase.NumPr numPr = ppr.getNumPr();
			if (numPr==null) return null;
			
			PPrBase.NumPr.NumId numId = numPr.getNumId();
			if (numId==null) {
				log.warn(warning);
				return null;
			}
			
			BigInteger newId = numIdMap.get(numId.getVal());
			
			if (newId!=null) {
				numId.setVal(newId);
			}
			
			return null;
		}
	}
	
	/*
	 * Applies the numId mapping to the numPr of each style.
	 */
	void remapStyleNumIds(Styles stylesPart, Map<BigInteger, BigInteger> sourceNumbering2targetNumbering) {
		
		log.debug(messages[17]);
		
		if (sourceNumbering2targetNumbering==null) {
			log.debug(messages[15]);
			return;
		}
		
		for (Style s : stylesPart.getStyle()) {
			
			if (s.getPPr()==null) {
				// nothing to do
			} else {				
				log.debug(messages[0] + s.getStyleId());
				PPr ppr = s.getPPr();
				if (ppr.getNumPr()==null) {
					// Nothing to do
				} else {
					PPrBase.NumPr numPr = ppr.getNumPr();
					if (numPr.getNumId()==null) {
						log.info(messages[7] + s.getStyleId() + messages[14]);
					} else {
						
						BigInteger newId = sourceNumbering2targetNumbering.get(numPr.getNumId().getVal());
						if (newId!=null) {
							numPr.getNumId().setVal(newId);
						}						
					}
				}
			}
		}
	}
	
	/**
	 * Rewrites each level's paragraph-style reference in the given numbering, which may differ
	 * from the target field; styles without a mapping are kept.
	 */
	void remapLvlPStyles(org.docx4j.wml.Numbering numbering, Map<String, String> sourceStyle2targetStyle) {
		
		for (AbstractNum an : numbering.getAbstractNum()) {
		
			for (Lvl lvl : an.getLvl()) {
				
				if (lvl.getPStyle()==null) {
					// nothing to do
				} else {
					
					String newId = sourceStyle2targetStyle.get(lvl.getPStyle().getVal());
					if (newId!=null) {
						lvl.getPStyle().setVal(newId);
					}				
				}
			}
		}
	}
}
