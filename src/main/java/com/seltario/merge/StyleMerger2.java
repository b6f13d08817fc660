/*
 * Rewrites the paragraph and run style references found inside tables so that each points at a
 * generated style that merges the referenced style's basedOn chain into one definition. The caller
 * indexes the existing styles, supplies the Styles part and a shared set of generated styles, then
 * walks the content. walkJAXBElements visits each node, keeps the enclosing tables on a stack and
 * calls apply, which asks resolveStyleId for a replacement id. resolveStyleId builds the merged
 * style, then reuses an equivalent one from the generated set when stylesEquivalent accepts it, or
 * else adds the new style to the Styles part. For default-style paragraphs, justification and font
 * size inherited from the style are also copied onto the content, unless the table's own style
 * sets them.
 */
package com.seltario.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleMerger2  {
	
    protected static Logger log = LoggerFactory.getLogger(StyleMerger2.class);

	/*
	 * Traverses content, giving paragraphs and runs inside tables
	 * style ids which are resolved against the style hierarchy, and
	 * reusing equivalent generated styles where possible.
	 */
	public static class StyleMergeCallback extends TraversalUtil.CallbackImpl {

		/**
		 * Must run before any traversal. It builds the id lookup used to walk basedOn chains and
		 * also resets addedStyles, which resolveStyleId reads. When two styles share an id, the
		 * later one in the list wins.
		 */
		public void indexStyles(Styles styles){
			// Quick lookup
			stylesById = new HashMap<String, Style>();  
			addedStyles = new HashMap<String, Style>();  
			for (Style s : styles.getStyle()) {
				stylesById.put(s.getStyleId(), s);
			}
		}

		/**
		 * The part that new styles are appended to, so it must be set before traversal.
		 */
		public void setStyles(Styles styles) {
			this.styles = styles;
		}
		
		/**
		 * The innermost enclosing table sits at the head, because push and peek both use the front
		 * of the list; peek therefore gives the nearest table when tables are nested. A non-empty
		 * stack means the current node is inside a table.
		 */
		private LinkedList<Tbl> tableStack = new LinkedList<Tbl>();
		private Map<String, Style> stylesById = null;
		private Styles styles;
		/**
		 * Keyed by the id handed back to the content, which for a reused style is the existing
		 * style's id, so getCurrentStyle can find it from the id written into the paragraph.
		 */
		private HashMap<String, Style> addedStyles = null; // styles added or reused, by id
		
		/**
		 * Appended to every candidate id, so walks done with different counter values produce
		 * distinct ids for the same source style.
		 */
		public int counter;
		
		/**
		 * Set only when the default paragraph style is resolved, to either the reused style or the
		 * newly added one.
		 */
		private Style matchedStyle=null;
				
		public Style getMatchedStyle() {
			return matchedStyle;
		}

		/**
		 * Shared pool that is searched for reuse and grows with each new style. It must be set
		 * before traversal; null entries are skipped during the search.
		 */
		private Set<Style> generatedStyles = null;
		
		public Set<Style> getGeneratedStyles() {
			return generatedStyles;
		}
		
		
		public void setGeneratedStyles(Set<Style> generatedStyles) {
			this.generatedStyles = generatedStyles;
		}

		/**
		 * Maps a candidate id to the existing equivalent style it was folded into, so later
		 * requests for the same source style skip rebuilding.
		 */
		private HashMap<String, String> remappedIds = new HashMap<String, String>();
		
		private String currentStyleId=null;
		/**
		 * Cleared after each paragraph's subtree, so the runs of the next paragraph look up their
		 * own style.
		 */
		private Style cachedStyle=null; // style with id currentStyleId
		
		/**
		 * @param stylename The w:styleId, not the w:name
		 */
		private String resolveStyleId(String stylename, String styleType ) {
			
			if (log.isDebugEnabled() ) {
				if (stylename==null) 
					log.warn(logMessages[27]);
				else {
					if (stylename.equals(defaultStyleId)) {
						log.debug(logMessages[8] + stylename);
					} else {
						log.debug(stylename);
					}				
				}
			}
			
			String styleId = stylename + logMessages[0] + counter;
			
			if (log.isDebugEnabled() ) {
				log.debug(logMessages[28], styleId);
			}
			
			Style fixedStyle = addedStyles.get(styleId);
			if (fixedStyle!=null) {
				log.debug(logMessages[9]);
				return styleId;
			}
			
			String aliasId = remappedIds.get(styleId);
			if (aliasId!=null) {
				if (log.isDebugEnabled() ) {
					log.debug(logMessages[20] + aliasId);
				}			
				return aliasId;				
			}
			
			// Construct style hierarchy
			// Bottom of hierarchy is first (position 0)
			List<Style> styleCache = new ArrayList<Style>();						
			// Climbs from the named style through basedOn, collecting each style on the way. A
			// missing id ends the climb but keeps whatever was gathered, so an unknown name at the
			// start leaves the list empty and the new style carries only its type.
			boolean pushStyleOkay = true;
	        String basedOnStyle = stylename;
	        do {
				Style currentStyle = stylesById.get(basedOnStyle);
				if (currentStyle == null ) {
					// missing style or basedOn target
					log.warn(logMessages[36] + basedOnStyle);
					pushStyleOkay = false;
				} else {
					styleCache.add(currentStyle);
					basedOnStyle = null;
					if (currentStyle.getBasedOn()!=null ) {
						basedOnStyle = currentStyle.getBasedOn().getVal();
						pushStyleOkay = true;
					}					
				}
			} while ( pushStyleOkay && basedOnStyle !=null );
			
			// Apply style hierarchy to style
			Style newStyle= Context.getWmlObjectFactory().createStyle();
			newStyle.setType(styleType);
			
			// Applied from the root of the chain down to the named style, so each more specific
			// style is applied after the styles it is based on.
			for (int i = styleCache.size()-1; i>=0; i--) {
				
				if (log.isDebugEnabled() )
					log.debug(logMessages[16] + XmlUtils.marshaltoString(styleCache.get(i), true, true));
				StyleUtil.apply(styleCache.get(i), newStyle);						
				
			}
			
			// Reuse a compatible style generated earlier
			for (Style existing  : generatedStyles ) {
				
				if (existing != null && stylesEquivalent(existing, newStyle) ) {
				
					if (stylename.equals(defaultStyleId) ) {
						matchedStyle=existing;
					}
					
					if (log.isDebugEnabled())
					  log.debug(logMessages[10], existing.getStyleId());
					remappedIds.put(styleId, existing.getStyleId());
					addedStyles.put(existing.getStyleId(), existing);
					return existing.getStyleId();				
				} 
			} 
			
			// Otherwise register the new style
            generatedStyles.add(newStyle);
			if (log.isInfoEnabled() 
				&& generatedStyles.size() > 10 ) {
				log.info(generatedStyles.size() + logMessages[13]);
			}

			
			Style.Name name = Context.getWmlObjectFactory().createStyleName();
			name.setVal(styleId);
			newStyle.setName(name);
			newStyle.setStyleId(styleId);
			styles.getStyle().add(newStyle);
			addedStyles.put(styleId, newStyle);
            
			if (log.isDebugEnabled()) {
				log.debug(logMessages[11], styleId);
			}
			
			if (stylename.equals(defaultStyleId) ) {
				matchedStyle=newStyle;
			} else if (log.isDebugEnabled()) {
				log.debug(logMessages[21], stylename, defaultStyleId);
			}
			
			log.debug(logMessages[34] + XmlUtils.marshaltoString(newStyle, true, true));
											
			return styleId;
		} 
		

		
		/**
		 * Looks up the style whose id was written into the current paragraph and caches it until
		 * the paragraph ends. It returns null when resolveStyleId never added that id.
		 */
		private Style getCurrentStyle() {
			
			if (cachedStyle!=null) return cachedStyle;
			
			cachedStyle = addedStyles.get(currentStyleId);
			if (cachedStyle==null) {
				log.warn(logMessages[15]);
				if (currentStyleId==null) {
					log.debug(logMessages[14] + currentStyleId);
				} else {
					log.debug(logMessages[24] + currentStyleId);
				}
			}
			return cachedStyle;					
		}
		
		/**
		 * Set only for in-table paragraphs that use the default style; runs copy the inherited
		 * font size only while it is true.
		 */
		private boolean paraStyleAssigned = false; // reset after each paragraph
		
		/**
		 * Only P and R nodes are changed, and every path returns null, meaning no node is
		 * replaced.
		 */
		public List<Object> apply(Object o) {

	    	if (o instanceof P) {
	    		
				log.debug(logMessages[12]);
	    		
	    		P p = ((P)o);

				// Make sure the paragraph has a paragraph style
				PPr pPr = p.getPPr();
				// A paragraph without properties or without a pStyle gets empty ones, and a
				// missing style value becomes the default id.
				if (pPr==null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr());
				}
				if (p.getPPr().getPStyle()==null) {
					p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
				}
				currentStyleId = p.getPPr().getPStyle().getVal();				
				if (currentStyleId == null ) {
					currentStyleId = defaultStyleId;
					p.getPPr().getPStyle().setVal(currentStyleId);
				}
				
				// Only paragraphs inside a table get their style resolved
				if (tableStack.size()>0) {
					
					// Default-style paragraphs get the full treatment: id resolution, the flag
					// their runs check, and justification handling.
					if (currentStyleId.equals(defaultStyleId)) {
						
						log.debug(logMessages[19]);
						paraStyleAssigned = true;
						
						currentStyleId = resolveStyleId(
									     currentStyleId,
									     logMessages[5]);
						
						p.getPPr().getPStyle().setVal(currentStyleId);
						
						Jc jc = null;
						
						// True when the resolved style supplies a justification value that the
						// paragraph itself lacks.
						boolean lookInStyle = false;
						
						if (p.getPPr().getJc()!=null) {
							log.debug(logMessages[32]);
						} else {
							// use the paragraph style's Jc property
							Style docStyle = getCurrentStyle();			
							
							if (docStyle.getPPr() != null 
									&& docStyle.getPPr().getJc()!=null
									&& docStyle.getPPr().getJc().getVal() !=null ) {
								jc = docStyle.getPPr().getJc();
								lookInStyle = true;
							}
						}
						
						// The justification is copied unless the innermost table has an indexed
						// style whose pPr sets Jc. A table with no style, no style value or an
						// unknown style id still gets the copy.
						if (lookInStyle) {
							
							TblPr tblPr = tableStack.peek().getTblPr();
							
							if (tblPr == null) 
								lookInStyle = true;
							else if (tblPr.getTblStyle() == null) 
								lookInStyle = true;				
							else if ( tblPr.getTblStyle().getVal() == null ) 
								lookInStyle = true;
							else {
			    				String tableStyleId = tblPr.getTblStyle().getVal();
			    				
								Style tableStyle = stylesById.get(tableStyleId);
			    				
								if (tableStyle==null) {
		    				    	log.debug(logMessages[17], tableStyleId);
									lookInStyle = true;
								} else if (tableStyle.getPPr() != null 
										&& tableStyle.getPPr().getJc() != null) {
									// the table style sets Jc itself
									lookInStyle = false;
								} else {
									lookInStyle = true;
								}
							}
			    			
							if ( lookInStyle) {
								log.debug(logMessages[7]);
				    			// Explicitly set Jc to the inherited value
								p.getPPr().setJc(jc);
							}
						}
						
					} else if (!skipping) {
						// Non-default styles in tables are only renamed; paraStyleAssigned stays
						// false, so their runs get no size handling.
						p.getPPr().getPStyle().setVal(resolveStyleId(
									     currentStyleId,
									     logMessages[5]));
					}
				}
				
				return null; // we didn't do any "replacement"
			}
			
			if (!( o instanceof R)) {
				return null; // nothing to do
			}
			
  			R run = ((R)o);

			// Make sure the run has run properties
			if (run.getRPr()==null) {
				run.setRPr( Context.getWmlObjectFactory().createRPr() );
			}
			// A run's own character style is resolved only inside a table, using message entry 2
			// as the style type.
			RStyle runStyle= run.getRPr().getRStyle();
			if (runStyle!=null) {
				if (tableStack.size()>0) {
					runStyle.setVal(resolveStyleId(
							runStyle.getVal(), 
							logMessages[2]));
				}
			}			
			
			boolean styleRuns = tableStack.size()>0;
			if (!styleRuns ) {
				return null;
			}

			// Runs stop here unless their paragraph was a default-style paragraph inside a table.
			if (!paraStyleAssigned) {
				log.debug(logMessages[35], currentStyleId, defaultStyleId);
				return null;
			}
			
			Style docStyle = getCurrentStyle();
			
			// Take Sz from the paragraph style, unless the run sets it already
			boolean hasSz=false;
			HpsMeasure sz = null;
			// The size comes from the paragraph's resolved style, and only when the run has no
			// size value of its own.
			if (run.getRPr().getSz()==null || run.getRPr().getSz().getVal() == null) {				
				if (docStyle.getRPr()!=null 
						&& docStyle.getRPr().getSz()!=null
						&& docStyle.getRPr().getSz().getVal() !=null ) {
					sz = docStyle.getRPr().getSz();
					hasSz=true;
					log.debug(logMessages[31]);
				}				
			}
			
			if (hasSz) {

	    		boolean lookInStyle = false;
				
				// This is the same table check as for justification, but made against the table
				// style's rPr: an indexed table style whose rPr has an Sz leaves the run
				// unchanged.
				TblPr tblPr = tableStack.peek().getTblPr();
				
				if (tblPr == null) 
					lookInStyle = true;
				else if (tblPr.getTblStyle() == null) 
					lookInStyle = true;				
				else if (tblPr.getTblStyle().getVal() == null) 
					lookInStyle = true;
				else {
	    		
		    		String tableStyleId = tblPr.getTblStyle().getVal();
		    				
					Style tableStyle = stylesById.get(tableStyleId);
		    				
					if (tableStyle==null) {
	    				    
		    				log.debug(logMessages[17], tableStyleId);
							lookInStyle = true;
							
					} else {
							
						if (tableStyle.getRPr() == null 
								|| tableStyle.getRPr().getSz()==null) {							
							lookInStyle = true;
						}
					}
					
				}	

				if (lookInStyle) {
					// Set Sz explicitly to the inherited value
					run.getRPr().setSz(sz);
				}
			}
			
			return null;
	    }
	    	
	    @Override
	    public boolean shouldTraverse(Object o) {
	    	return true;
	    }

		/**
		 * When true, in-table paragraphs with a non-default style keep their original id.
		 */
		boolean skipping = false;
	    
	    /**
	     * Id treated as the default paragraph style; it also fills paragraphs that have no style
	     * value.
	     */
	    String defaultStyleId;

		/**
		 * Depth-first walk. Each child is unwrapped, given its parent (children of an SdtBlock get
		 * the block's content as parent), passed to apply, then descended into. A paragraph is
		 * therefore handled before its runs, so its state is ready for them. A table is pushed
		 * only after apply has seen it, so the push affects only the table's descendants.
		 */
		public void walkJAXBElements(Object parent) {
	        List<Object> children = getChildren(parent);

	        if (children != null) {

	            for (Object o : children) {

	            	o=XmlUtils.unwrap(o);
	            	
	            	if (o instanceof Child) {
	            		if (parent instanceof SdtBlock) {
	            			((Child)o).setParent(((SdtBlock)parent).getSdtContent());
	            		} else {
	            		    ((Child)o).setParent(parent);
	            		}
	            	}
					
					apply(o);
	            	
	            	if (o instanceof Tbl) {
	            		tableStack.push((Tbl)o);
	            	}		    				

	    			if (shouldTraverse(o)) {
	    				walkJAXBElements(o);
	    			}
	            	
	            	// Reset after the paragraph's whole subtree, so its style and flag do not
	            	// carry over to the next paragraph.
	            	if (o instanceof P) {
	            		cachedStyle = null;
	            		paraStyleAssigned = false;	            		
	            	}
	            	// Popped after the subtree, keeping the stack matched to the nesting depth.
	            	if (o instanceof Tbl) {
	            		tableStack.pop();
	            	}		    				
	            }
	            
	        }
	    }

		/**
		 * Compare basedOn, type, and then pPr (for paragraph styles) and rPr
		 */
	    public static boolean stylesEquivalent(Style a, Style b) {
			    	
			log.debug(a.getStyleId() + logMessages[3]);
			
			if (a.getBasedOn()==null && b.getBasedOn()==null) {
				// nothing to compare
			} else if (a.getBasedOn()==null 
					&&  b.getBasedOn()!=null) {
				if (!b.getBasedOn().getVal().equals(logMessages[26])) {						
					log.debug(logMessages[1] + b.getBasedOn());
					return false; 	// present in B but not in A 
				}
			} else if (a.getBasedOn()!=null 
					&&  b.getBasedOn()==null ) {
				log.debug(logMessages[22]);
				return false;
			} else if (!a.getBasedOn().getVal().equals(b.getBasedOn().getVal()) ){
				log.debug(logMessages[30]);			
				return false;
			}
			
			// Compare
			if (a.getType()==null || b.getType()==null) {
				log.warn(logMessages[23]);			
				return false;
			} 
			if (!a.getType().equals(b.getType()) ) {
				log.debug(logMessages[33]);
				return false;
			}
			
			if (a.getType().equals(logMessages[5]) ) {
				// If paragraph, does pPr match?
				boolean pPrMatch = StyleUtil.areEqual(a.getPPr(), b.getPPr() );
				if (pPrMatch) {
					log.debug(logMessages[6]);
				} else {
					log.debug(logMessages[18]);
					return false;
				}
			}

			// In any case, does rPr match?
			boolean rPrMatch = StyleUtil.areEqual(a.getRPr(), b.getRPr() );
			if (rPrMatch) {
				log.debug(logMessages[29]);
			} else {
				log.debug(logMessages[25]);
				return false;
			}
			
			log.debug(logMessages[4]);
			return true;
		}

		/**
		 * Fixed message table filled once by the static block below. Besides log text, entries 2,
		 * 5 and 26 also act as the run style type, the paragraph style type and a basedOn id.
		 */
		private static final String[] logMessages;

		// Decode messages
		static {	
			// Room for 37 entries, indexes 0 to 36, which covers the highest index used above.
			String[] decoded = new String[37];
			int count = 0;
			String encoded = "";
			int encodedLength = encoded.length();
			char chunkLength = 8;
			int position = -1;
			outer:
			while (true) {
				String chunk = encoded.substring(++position, position + chunkLength);
				int mode = -1;
				while (true) {
					char[] chars = chunk.toCharArray();
					int charCount = chars.length;
					int index = 0;
					do {
						int key;
						switch (index % 7) {
						case 0:
							key = 213;
							break;
						case 1:
							key = 204;
							break;
						case 2:
							key = 126;
							break;
						case 3:
							key = 50;
							break;
						case 4:
							key = 101;
							break;
						case 5:
							key = 79;
							break;
						default:
							key = 56;
							break;
						}
						chars[index] = (char) (chars[index] ^ key);
						index++;
					} while (index < charCount);
					String value = new String(chars).intern();
					switch (mode) {
					case 0:
						decoded[count++] = value;
						if ((position += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(position);
							break;
						}
						break outer;
					default:
						decoded[count++] = value;
						if ((position += chunkLength) < encodedLength) {
							chunkLength = encoded.charAt(position);
							continue outer;
						}
						encoded = "";
						encodedLength = encoded.length();
						chunkLength = 26;
						position = -1;
						break;
					}
					chunk = encoded.substring(++position, position + chunkLength);
					mode = 0;
				}
			}
			// Assigned once, after the loop has finished filling the array.
			logMessages = decoded;
		}
	}
	
}
