package com.seltario.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleTreeCreator;
import org.docx4j.wml.PPr;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleUtils {
	
	protected static Logger log = LoggerFactory.getLogger(StyleUtils.class);		
	
	/**
	 * Style ids already placed in the target styles by this instance, shared across calls. Only
	 * transferIfNotPresent adds to it, so styles in toStyles that never went through it are not
	 * seen here.
	 */
	Map<String, Style> toStylesMap = new HashMap<String, Style>();

    protected void mergeStylesUseEarlier(
    		Styles fromStyles, Styles toStyles,
			WordprocessingMLPackage oldDoc) throws InvalidFormatException {
    	
		for (Style s : fromStyles.getStyle()) {
			transferIfNotPresent(s, toStyles, oldDoc);    			
		}    	
    }




	/**
	 * Returns true only when s was added. May alter s first: a missing id is taken from the name,
	 * and a missing type becomes paragraph only when basedOn is Normal; otherwise such a style is
	 * dropped.
	 */
	private boolean transferIfNotPresent(Style s, Styles toStyles,
			WordprocessingMLPackage oldDoc) {
		
		if (s.getStyleId()==null) {
			log.warn("Style is missing ID(!)");
			log.warn(XmlUtils.marshaltoString(s) );
			if (s.getName()==null 
				|| s.getName().getVal()==null ) {
				log.warn(".. ignoring");
				return false;
			} else {
				log.warn("remediating");
				s.setStyleId( s.getName().getVal() );
			}
		} 
		
		if (s.getType() == null) {
			log.warn("Style is missing type");
			if (s.getBasedOn()==null
				|| s.getBasedOn().getVal()==null) {
				log.warn(".. ignoring");
				return false;
			} else if (s.getBasedOn().getVal().equals("Normal")) {
				log.warn("remediating");
				s.setType("paragraph");
			} else {
				log.warn(".. ignoring");
				return false;
			}
		} 
		
		// FIXME: 
		// If basedOn is specified, is it's based on style present?
		// and if not, what then (eg putative import would fail) ??
		
		if (toStylesMap.get(s.getStyleId())==null) {
			log.debug("transferring (not present): " + s.getStyleId());
			toStyles.getStyle().add(s);
			toStylesMap.put(s.getStyleId(), s);
			return true;
		} else {
			log.debug("already present: " + s.getStyleId());
			return false;
		}
	}



	
	
	
	
	

    
    /**
     * Identify styles in oldDoc which are different to 
     * the ones already transferred to toStyles.
     * 
     * Differences can be in the para, character, or table component.
     * 
     * 
     * For each different style, we rename the style in oldDoc
     * so that it doesn't conflict with the 
     * ones we've transferred, and transfer the renamed style,
     * converting everything that refers to the old styleId
     * to use the new one.
     *
     * @param fromStyles
     * @param toStyles
     * @return map of old style ID to 
     * new style ID (renaming needed only)
     */
    protected Map<String, String> identifyStylesToRenameRetain(Styles fromStyles, Styles toStyles, 
    			WordprocessingMLPackage oldDoc, int blockRangeNumber) {  // TODO - replace blockRangeNumber with oldDoc num?
    	
    	// fromStyles contains both old and new styles
    	// So map it to existing styles and hence we know what is new
		Map<String, Style> thisDocxOriginalStyles = new HashMap<String, Style>();
		for (Style s : fromStyles.getStyle()) {
			thisDocxOriginalStyles.put(s.getStyleId(), s); // TODO check for IDs that are missing
		}    

		// Keep a mapping for new styles, (old ID, style)
		Map<String, Style> thisDocxMappedStyles = 
				new HashMap<String, Style>();
		
		
		// Keep a mapping old style ID => new style ID
		Map<String, String> thisDocxStyleIdMap = 
				new HashMap<String, String>();
		
		
    	StyleTree styleTree = StyleTreeCreator.getStyleTree(oldDoc.getMainDocumentPart(), 
        		oldDoc.getMainDocumentPart().getStyleDefinitionsPart());

    	log.debug("\n\n Table StylesTree  \n\n");
    	walk( styleTree.getTableStylesTree().getRootElement(), false, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap);  // identifies mappings

    	// Not in fact a root isn't it; Normal (paragraph) has some stuff beyond rStyle=DefaultParagraphFont
    	log.debug("\n\n Para StylesTree  \n\n");
    	
    	// A root with no data only holds the top-level styles; a root with data is itself a style
    	// and is checked like any other node before its children.
    	if (styleTree.getParagraphStylesTree().getRootElement().getData()==null) {
        	walk( styleTree.getParagraphStylesTree().getRootElement(), false, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap);  // identifies mappings
    	} else {
    		// Special case, handle this node
    		if (handleNode(styleTree.getParagraphStylesTree().getRootElement(), false,  blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap)) {
    			walk( styleTree.getParagraphStylesTree().getRootElement(), true, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap);
    		}    		
    	}

    	log.debug("\n\n Character StylesTree  \n\n");
        walk( styleTree.getCharacterStylesTree().getRootElement(), false, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap);  // identifies mappings

        
		// This pass must run after all three trees are walked, since any style, renamed or not,
		// may point through basedOn, next or link at a style renamed elsewhere.
		for (Style s : fromStyles.getStyle()) {
			
			// has this style been renamed?
			String newId = thisDocxStyleIdMap.get(s.getStyleId());
			if (newId!=null) {
				log.debug(s.getStyleId() + ".. is mapped to " + newId);
				s.setStyleId(newId);
				if (s.getName()==null) {
					log.warn("Style " + s.getStyleId() + " has no name " );
				} else {
					// The display name follows the new id, so two styles do not share a name.
					s.getName().setVal(newId);
				}
				// The renamed copy must not also claim to be a default for its type.
				if (s.isDefault()) {
					s.setDefault(Boolean.FALSE);
				}
			}
			// Since we may have a mapping from old to new,
			// also change the things that the renamed style refers to
			
			if (s.getBasedOn()!=null) {
				String newBasedOn = thisDocxStyleIdMap.get(s.getBasedOn().getVal());
				if (newBasedOn!=null) {
					s.getBasedOn().setVal(newBasedOn);
				}
			}
			if (s.getNext()!=null) {
				String newNext = thisDocxStyleIdMap.get(s.getNext().getVal());
				if (newNext!=null) {
					s.getNext().setVal(newNext);
				}
			}
			if (s.getLink()!=null) { // character style's link
				String newLink = thisDocxStyleIdMap.get(s.getLink().getVal());
				if (newLink!=null) {
					s.getLink().setVal(newLink);
				}
			}
		}    
    	
		// Now, ready to merge unmapped styles
		for (Style s : fromStyles.getStyle()) {
			transferIfNotPresent(s, toStyles, oldDoc);    			
		}
		
		// Holds only renamed styles; an id absent from it keeps its name.
		return thisDocxStyleIdMap;
    }

    

	private void walk( Node<StyleTree.AugmentedStyle> element, boolean mustRename, int blockRangeNumber, 
			Map<String, Style> thisDocxOriginalStyles, 
			Map<String, Style> thisDocxMappedStyles, 
			Map<String, String> thisDocxStyleIdMap) {
		
		if( element == null ) {
			return;
		}
		
		for( Node<StyleTree.AugmentedStyle> data : element.getChildren() ) {
			// Once a style is renamed, every descendant is renamed too: kept under its old id, a
			// child would be dropped in favour of the target's style of that id, which is based on
			// the target's parent rather than this one.
			if (handleNode(data, mustRename, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles,  thisDocxStyleIdMap)) {				
				walk(data, true, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles,  thisDocxStyleIdMap);
			}
		}
	}



	/**
	 * Returns true only when s was renamed, telling the caller to walk its children with
	 * mustRename set. When s is kept, its children are walked here without the flag, so each node
	 * is visited once either way. Numbering styles are never renamed and their subtrees are
	 * skipped.
	 */
	private boolean handleNode(Node<StyleTree.AugmentedStyle> data, boolean mustRename, int blockRangeNumber, 
			Map<String, Style> thisDocxOriginalStyles, 
			Map<String, Style> thisDocxMappedStyles, 
			Map<String, String> thisDocxStyleIdMap) {

		if (data==null) return false;
		
		Style s = data.getData().getStyle();
		log.debug("style: " + s.getStyleId());
		
		if (s.getType().equals("numbering")) {
			return false;
		}
		log.debug("Considering " + s.getStyleId());
		
		if (mustRename) {
			log.debug(" .. mustRename (per flag)");
		} else {
			
			if (toStylesMap.get(s.getStyleId())==null) {
				log.debug(" .. not previously encountered, so retain (without renaming)");
				walk(data, false, blockRangeNumber,
						thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap);
				return false;
			} else {
				Style existing = toStylesMap.get(s.getStyleId());
				boolean looksSame = looksSame(
						existing, s);
				if (looksSame) {
					log.debug(" .. previously encountered, but same, so ignore");
					walk(data, false, blockRangeNumber,
							thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap);
					return false;
				}
			}
			
		}

		renameRetain(s, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap);
		return true;
		
	}



	private void renameRetain(Style s, int blockRangeNumber, Map<String, Style> thisDocxOriginalStyles, Map<String, Style> thisDocxMappedStyles, Map<String, String> thisDocxStyleIdMap) {
		// Generate an id *which is not already used* as a key in
		// thisDocxStylesMap				
		String newId = generateId(s.getStyleId(), blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles);
		log.debug(".. retaining + renaming " + s.getStyleId() + " to " + newId);
		thisDocxMappedStyles.put(newId, s);
		
		// Keep a map (Map<String, String> thisDocxStyleIdMap)
		// matching old style ID to new style ID
		thisDocxStyleIdMap.put(s.getStyleId(), newId); // this map seems to only get populated for renamed styles
	}
    	
    	
	public static boolean looksSame(Style existing, Style current) {

		
		log.debug(existing.getStyleId() + " - checking whether same..");
		
		// Only a missing basedOn against one of DocDefaults counts as equal; the reverse case does
		// not.
		if (existing.getBasedOn()==null && current.getBasedOn()==null) {
			// OK, carry on
		} else if (existing.getBasedOn()==null && current.getBasedOn()!=null) {
			if (current.getBasedOn().getVal().equals("DocDefaults")) {
				// OK, carry on.
			} else {
				log.debug(".. different basedOn 2 " + current.getBasedOn());
				return false;
			}
			
		} else if (existing.getBasedOn()!=null && current.getBasedOn()==null) {
			log.debug(".. different basedOn 3");
			return false;
		} else if (!existing.getBasedOn().getVal().equals(current.getBasedOn().getVal())) {
			log.debug(".. different basedOn 4");
			return false;
		} 
		
		if (existing.getType()==null || current.getType()==null) {
			log.warn("style missing type");
			return false;
		}
		
		// type should be the same
		if (!existing.getType().equals(current.getType()) ) {
			log.debug(".. different type");
			return false;
		}  
		
		// Table styles compare as whole marshalled XML, so any difference, including the name,
		// counts. Other types compare rPr, and paragraph styles also pPr.
		if (existing.getType().equals("table")) {
			
			boolean sameTable = isSameTableStyle(existing,
					current);
			if (sameTable) {
				log.debug("table component is same..");
				return true;
			} else {
				log.debug(".. different table component");				
				return false;
			}
		} else {
			
			if (existing.getType().equals("paragraph")) {

				boolean samePPr = isSame(
						existing.getPPr(), current.getPPr());	
				if (!samePPr) {
					log.debug(".. different paragraph component");
					return false;
				} 
				log.debug("paragraph component is same..");

			} 

			boolean sameRPr = isSame(
					existing.getRPr(), current.getRPr());
			if (sameRPr) {
				log.debug("character component is same..");
			} else {
				log.debug(".. different character component");
				return false;
			}

			log.debug("same..");
			return true;
			
		}
		
	}
	
	

	public static boolean isSameTableStyle(Style existing, Style current) {
		if (existing==null && current==null) return true;
		if (existing==null || current==null) return false;
		
		// ignore rsid, not useful;
		// we do not want to retain w:rsidRPr="00B62DA5" w:rsidRDefault="00B62DA5"
		existing.setRsid(null);
		// Both styles lose their rsid here as a side effect, not just for the comparison.
		current.setRsid(null);
		
		String existingStyle=XmlUtils.marshaltoString(existing, true, true);
		String currentStyle=XmlUtils.marshaltoString(current, true, true);
		
		boolean xmlResult = existingStyle.equals(currentStyle);
		
		if (xmlResult) {
			return true;
		} else {
			return false;
		}
	}



	public static boolean isSame(PPr existing, PPr current) {
		if (existing==null && current==null) return true;
		if (existing==null || current==null) return false;
		
		String existingPPr=XmlUtils.marshaltoString(existing, true, true);
		String currentPPr=XmlUtils.marshaltoString(current, true, true);
		
		log.debug(existingPPr);
		log.debug(currentPPr);
		
		boolean xmlResult = existingPPr.equals(currentPPr);
		
		if (xmlResult) {
			return true;
		} else {
			return false;
		}
		
	}
	public static boolean isSame(RPr existing, RPr current) {
		if (existing==null && current==null) return true;
		if (existing==null || current==null) return false;
		String existingRPr=XmlUtils.marshaltoString(existing, true);
		String currentRPr=XmlUtils.marshaltoString(current, true);
		return ( existingRPr.equals(currentRPr) );
	}
	
	
	
	/**
	 * Appends -BR and the block number, adding a counter from 2 up on collision: Heading1 with
	 * block 3 gives Heading1-BR3, then Heading12-BR3, then Heading13-BR3.
	 */
	public String generateId(String currentId, int blockRangeNumber, 
			Map<String, Style> thisDocxOriginalStyles,
			Map<String, Style> thisDocxNewStyles) {
		
		int i = 1;
		String proposed;
		do {
			if (i>1) {
				proposed = currentId + i + "-BR" + blockRangeNumber; // F -> F2-BR6430
			} else {
				proposed = currentId + "-BR" + blockRangeNumber; // F -> F-BR6430
			}
			i++;
		} while (!idIsFree(proposed, thisDocxOriginalStyles, thisDocxNewStyles));
		
		return proposed;
	}
    
    	
	/**
	 * An id is free only if it is not in the target, not an id this document already uses, and not
	 * already handed out as a new id here.
	 */
	public boolean idIsFree(String proposed, 
			Map<String, Style> thisDocxOriginalStyles,
			Map<String, Style> thisDocxNewStyles) {

		if (toStylesMap.get(proposed)!=null) {
			// It is already taken (in the document, encountered already)
			return false;
		}
		
		// It may not be taken in the document, but will it be in future?
		if (thisDocxOriginalStyles.get(proposed)!=null) {
			return false;
		}
		
		if (thisDocxNewStyles.get(proposed)!=null) {
			return false;
		}
		
		return true;   		
    }


	/**
	 * Get the default style for this type.
	 * 
	 * @param styles
	 * @param type
	 * @return the default style, or null if there is none
	 */
	public static Style getDefaultStyle(Styles styles, String type) {
		// Returns the first default of the given type.
		for (Style s : styles.getStyle()) {
			if ( s.isDefault()
					&& s.getType().equals(type) ) {
				log.info("Style with name " + s.getName().getVal()
						+ ", id '" + s.getStyleId() 
						+ "' is default " + s.getType() + " style");
				return s;
			}
		}
		return null;
	}
	


    
    public static class StyleRenamer extends org.docx4j.TraversalUtil.CallbackImpl {
    	
    	Map<String, String> styleMapping;		
    	String defaultParagraphStyle;
    	String defaultTableStyle;
    	    	
		private LinkedList<Tbl> tblStack = new LinkedList<Tbl>();
		/**
		 * Must be called before traversal. It snapshots the style ids into allStyles and starts an
		 * empty cell style cache; cell styles created later go into newStyles but not allStyles.
		 */
		public void setNewStyles(Styles newStyles) {
			this.newStyles = newStyles;
			allStyles = new HashMap<String, Style>();
			cellPStyles =new HashSet<String>();
			for (Style s : newStyles.getStyle()) {
				allStyles.put(s.getStyleId(), s );
			}
		}
    	
    	private Styles newStyles = null;
		private Map<String, Style> allStyles = null;
		private Set<String> cellPStyles = null;
    	
		/**
		 * Must match the blockRangeNumber used for renaming, since cell style ids test for the
		 * same -BR suffix.
		 */
		public int docNumber;
		
		/**
		 * Builds, once per id, a paragraph style for a cell paragraph by merging, in this order,
		 * the root of the paragraph's basedOn chain, then the table style chain from its top down,
		 * then the rest of the paragraph chain down to styleVal, so later, more specific settings
		 * win. Example: P based on Normal, table style T-BR2 based on Normal Table, docNumber 2:
		 * apply Normal, then T-BR2, then P, giving id P-T-BR2.
		 */
		private String getCellPStyle(String styleVal) {			
			String tableStyle = defaultTableStyle;
			// The top of the stack is the innermost enclosing table; a table without a style here
			// uses defaultTableStyle.
			TblPr tblPr = tblStack.peek().getTblPr();
			if (tblPr ==null) {
				// leave as default table style
			} else if (tblPr.getTblStyle()==null) {
				// leave as default table style
			} else {
				tableStyle = tblPr.getTblStyle().getVal();
			}
			if (tableStyle==null) {
				// No table style at all, so the paragraph style is used as is
				return styleVal;
			}
			String resultStyleID = styleVal + "-" + tableStyle;
			// A table style already renamed for this document ends in the suffix, so it is not
			// added twice.
			if (tableStyle.endsWith("-BR"+docNumber)) {
				// Nothing to do
			} else {
				resultStyleID = resultStyleID + "-BR"+docNumber;				
			}
			
			if (cellPStyles.contains(resultStyleID)) {
				return resultStyleID;
			}
			
			// OK, we need to make this style

			// TODO: add caching

			List<Style> hierarchy = new ArrayList<Style>();
			Style basedOn = null;
			String currentStyle = styleVal;
			do {
				Style thisStyle = this.allStyles.get(currentStyle);
				hierarchy.add(thisStyle);
				if (thisStyle.getBasedOn()!=null) {
					currentStyle = thisStyle.getBasedOn().getVal();
				} else {
					currentStyle = null;
				}
			} while (currentStyle != null);

			Style newStyle = Context.getWmlObjectFactory().createStyle();  // TODO - need to initialise anything else?
			newStyle.setType("paragraph");
			
			// Apply doc defaults first
			
			Style styleToApply = hierarchy.get(hierarchy.size()-1);
			log.debug("DocDefault");
			log.debug(XmlUtils.marshaltoString(styleToApply, true, true));
			Docx4j3StyleUtil.apply(styleToApply, newStyle);
			log.debug("Result");
			log.debug(XmlUtils.marshaltoString(newStyle, true, true));
			
			// Table style next
			
			List<Style> tblStyles = new ArrayList<Style>();
			if (tableStyle!=null) {
				currentStyle = tableStyle;
				do {
					log.debug(currentStyle);
					Style thisStyle = this.allStyles.get(currentStyle);
					// The chain stops at Normal Table by name; it and anything above it are not
					// applied.
					if (!thisStyle.getName().getVal().equals("Normal Table")) {
						tblStyles.add(thisStyle);
						if (thisStyle.getBasedOn()!=null) {
							currentStyle = thisStyle.getBasedOn().getVal();
						} else {
							currentStyle = null;
						}
					} else {
						// Normal Table is an empty style!
						currentStyle = null;
					}
				} while (currentStyle != null);
				
				// hierarchy next
				for (int i=tblStyles.size()-1;  i>=0; i--) {
					styleToApply = tblStyles.get(i);
					log.debug( "Applying " + styleToApply.getStyleId() + "\n"
							+ XmlUtils.marshaltoString(styleToApply, true, true) );
					Docx4j3StyleUtil.apply(styleToApply, newStyle);
					log.debug(XmlUtils.marshaltoString(newStyle, true, true));
				}
				
			}
			
			// next, the other paragraph styles
			for (int i=hierarchy.size()-2;  i>=0; i--) {  // Skip last one, since we already did it
				styleToApply = hierarchy.get(i);
				Docx4j3StyleUtil.apply(styleToApply, newStyle);
			}
					// Fix the name, id
			org.docx4j.wml.Style.Name name = Context.getWmlObjectFactory().createStyleName(); 
			name.setVal(resultStyleID);
			newStyle.setName(name);
			newStyle.setStyleId(resultStyleID);
			
			// add it to styles part
			this.newStyles.getStyle().add(newStyle);
			cellPStyles.add(resultStyleID);
			
			log.debug(XmlUtils.marshaltoString(newStyle, true, true));			
			
			return resultStyleID;
			
		}
    	
        @Override
        public List<Object> apply(Object o) {
        	
			if (o instanceof org.docx4j.wml.Tbl) {				

				org.docx4j.wml.Tbl tbl = (org.docx4j.wml.Tbl)o;	
				
				// Tables and paragraphs without a style get this document's default written out,
				// mapped if renamed, so they do not fall back to the target's default once merged.
				if ( tbl.getTblPr()==null ) {
					// We'll give it the standard default
					tbl.setTblPr(
							Context.getWmlObjectFactory().createTblPr());
				} 
				
				if (tbl.getTblPr().getTblStyle()==null) {

					String newStyle = styleMapping.get(defaultTableStyle);
					tbl.getTblPr().setTblStyle(
							Context.getWmlObjectFactory().createCTTblPrBaseTblStyle());
					if (newStyle==null) {
						// OK, just keep the default
						tbl.getTblPr().getTblStyle().setVal(defaultTableStyle);
					} else {
						tbl.getTblPr().getTblStyle().setVal(newStyle);						
					}
				} else {
					org.docx4j.wml.CTTblPrBase.TblStyle tblstyle = tbl.getTblPr().getTblStyle();
					String newStyle = styleMapping.get(tblstyle.getVal());
					if (newStyle==null) {
						// OK
					} else {
						log.debug("Setting " + tblstyle.getVal() + " -> " + newStyle);
						tblstyle.setVal(newStyle);						
					}
				}
			} 

			// P style renaming is done as we go.
			// Paragraphs in tables get a cell paragraph style
			// derived from the table style.

			if (o instanceof org.docx4j.wml.P) {

				org.docx4j.wml.P p = (org.docx4j.wml.P)o;	
				
				if ( p.getPPr()==null ) {
					// We'll give it the standard default
					p.setPPr(
							Context.getWmlObjectFactory().createPPr());
				} 
				
				if (p.getPPr().getPStyle()==null) {
					String newStyle = styleMapping.get(defaultParagraphStyle);					
					if (newStyle==null) {
						// OK, just keep the default
						newStyle = defaultParagraphStyle;
					}
					p.getPPr().setPStyle(
							Context.getWmlObjectFactory().createPPrBasePStyle());
					if ( tblStack.size()==0 ) {
						p.getPPr().getPStyle().setVal(newStyle);
					} else {
						p.getPPr().getPStyle().setVal(getCellPStyle(newStyle));
					}															
				} else {
					org.docx4j.wml.PPrBase.PStyle pstyle = p.getPPr().getPStyle();
					if (pstyle.getVal()==null) {
						log.warn("Missing style value");
						log.warn(XmlUtils.marshaltoString(p));
					}
					String newStyle = styleMapping.get(pstyle.getVal());
					if (newStyle==null) {
						log.debug("No mapping for " + pstyle.getVal());
					} else {
						log.debug("Setting " + pstyle.getVal() + " -> " + newStyle);
						if ( tblStack.size()==0 ) {
							p.getPPr().getPStyle().setVal(newStyle);
						} else if (getCellPStyle(newStyle)==null) {
							log.debug("getCellPStyle returned null, so leave as is");
						}else {
							p.getPPr().getPStyle().setVal(getCellPStyle(newStyle));
						}															
					}
				}
			}
			// Only rStyle is remapped; runs without one just get an empty rPr.
			if (o instanceof org.docx4j.wml.R) {

				org.docx4j.wml.R r = (org.docx4j.wml.R)o;	
				if ( r.getRPr()==null ) {
					r.setRPr(
							Context.getWmlObjectFactory().createRPr());
				} 
				if (r.getRPr().getRStyle()==null) {
					// nothing to do
				} else {
					org.docx4j.wml.RStyle rstyle = r.getRPr().getRStyle();
					String newStyle = styleMapping.get(rstyle.getVal());
					if (newStyle==null) {
					} else {
						rstyle.setVal(newStyle);
					}									
				}
			}				
			
			
			return null;
		}
                
        @Override
        public void walkJAXBElements(Object parent) {
            List children = getChildren(parent);
            if (children != null) {
                           
                for (Object o : children) {
                    
                    o = XmlUtils.unwrap(o);
                    
                    // Set parent
                    if (o instanceof org.jvnet.jaxb2_commons.ppp.Child) {
                    	// but don't set parent to the sdtPr, set it to the sdtContent!
                    	if (parent instanceof org.docx4j.wml.SdtBlock) {
                    		((org.jvnet.jaxb2_commons.ppp.Child)o).setParent(
                    				((org.docx4j.wml.SdtBlock)parent).getSdtContent());
                    	} else {
                            ((org.jvnet.jaxb2_commons.ppp.Child)o).setParent(parent);                    		
                    	}
                    }

                    // apply runs before the table is pushed so its tblStyle is already mapped or
                    // filled in by the time its cell paragraphs read it from the stack; the pop
                    // after the children keeps nesting right.
                    apply(o);

        			if (o instanceof org.docx4j.wml.Tbl) {
        				tblStack.push( (org.docx4j.wml.Tbl)o);        				
        			}             
        			    			
                    if (shouldTraverse(o)) {                

                    	// Then walk its children
                    	walkJAXBElements(o);
	                    
	                }
        			if (o instanceof org.docx4j.wml.Tbl) {
        				tblStack.pop();	
        			}                
                }                
            }
        }
    }
    
}
