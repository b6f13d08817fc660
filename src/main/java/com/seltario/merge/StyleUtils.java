/*
 * Merges style definitions from one Word document's Styles into a target Styles that builds up
 * over calls, tracking what the target already holds in the toStylesMap field.
 * mergeStylesUseEarlier simply copies styles whose ID is not yet present.
 * identifyStylesToRenameRetain walks the source's table, paragraph and character style trees,
 * gives a new "-BR" suffixed ID to each style that clashes with a differing target style and to
 * all its descendants, rewrites IDs and basedOn, next and link references, transfers the result
 * and returns the old-to-new ID map. StyleRenamer then applies that map to tables, paragraphs and
 * runs in the document body. Because toStylesMap outlives each call, documents merged earlier keep
 * their style IDs and later ones adapt to them.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleUtils {

	protected static Logger log = LoggerFactory.getLogger(StyleUtils.class);

	/**
	 * Target styles by ID, filled by transferIfNotPresent; looksSame and idIsFree read it to
	 * decide clashes, so one instance must be reused across all merged documents.
	 */
	Map<String, Style> toStylesMap = new HashMap<String, Style>();

	/**
	 * The first style seen for an ID wins; a later style with the same ID is dropped whatever its
	 * content.
	 */
	protected void mergeStylesUseEarlier(Styles fromStyles, Styles toStyles, WordprocessingMLPackage oldDoc) throws InvalidFormatException {

		for (Style s : fromStyles.getStyle() ) {

			transferIfNotPresent(s, toStyles, oldDoc);
		}
	}

	/**
	 * Returns true only when s was appended to toStyles; the same object is added, not a copy, so
	 * later changes to s show in the target.
	 */
	private boolean transferIfNotPresent(Style s, Styles toStyles, WordprocessingMLPackage oldDoc) {
		// A style without an ID takes its name as ID, e.g. name "Heading 1" gives ID "Heading 1";
		// with no name either, it is skipped.
		if (s.getStyleId()==null) {

			log.warn("Style is missing ID(!)");
			log.warn(XmlUtils.marshaltoString(s));
			if (s.getName()==null || s.getName().getVal()==null) {
				log.warn(".. ignoring");
				return false;
			} else {
				log.warn("remediating");
				s.setStyleId(s.getName().getVal());
			}
		}

		// Ignore styles without a type, unless they can be remediated
		if (s.getType()==null) {

			log.warn("Style is missing type");
			// Only a missing type with basedOn exactly "Normal" is repaired; any other untyped
			// style is skipped.
			if (s.getBasedOn()==null || s.getBasedOn().getVal()==null
					|| !s.getBasedOn().getVal().equals("Normal") ) {
				log.warn(".. ignoring");
				return false;
			} else {
				log.warn("remediating");
				// A style based on Normal is treated as a paragraph style
				s.setType("paragraph");
			}
		}

		if (toStylesMap.get(s.getStyleId())==null ) {
			log.debug("transferring (not present): " + s.getStyleId() );
			toStyles.getStyle().add(s);
			toStylesMap.put(s.getStyleId(), s);
			return true;
		} else {
			log.debug("already present: " + s.getStyleId() );
			return false;
		}
	}

	/**
	 * Returns a map from source style ID to new ID; blockRangeNumber forms the "-BR" suffix, and
	 * all three maps below are local to this call.
	 */
	protected Map<String, String> identifyStylesToRenameRetain(Styles fromStyles, Styles toStyles, WordprocessingMLPackage oldDoc, int blockRangeNumber) {

		// Index of the source's own IDs, so that a generated ID never collides with a style this
		// document already has.
		Map<String, Style> thisDocxOriginalStyles = new HashMap<String, Style>();
		for (Style s : fromStyles.getStyle() ) {
			thisDocxOriginalStyles.put(s.getStyleId(), s);
		}
		Map<String, Style> thisDocxMappedStyles = new HashMap<String, Style>();
		Map<String, String> thisDocxStyleIdMap = new HashMap<String, String>();

		org.docx4j.model.styles.StyleTree styleTree = oldDoc.getMainDocumentPart().getStyleTree(true);

		log.debug("\n\n Table StylesTree  \n\n");

		// Table Stuff
		Node<StyleTree.AugmentedStyle> root = styleTree.getTableStylesTree().getRootElement();
		walk(root, false, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap );

		log.debug("\n\n Para StylesTree  \n\n");

		// Paragraph
		root = styleTree.getParagraphStylesTree().getRootElement();
		// The paragraph tree root can carry a real style, so it is judged itself and, if renamed,
		// every paragraph style under it is renamed too; with no data only its children are
		// judged, as for the table and character trees.
		if (root.getData()==null) {
			walk(root, false, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap );
		} else if (handleNode(root, false, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap )) {
			walk(root, true, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap );
		}

		// Character

		log.debug("\n\n Character StylesTree  \n\n");

		walk(styleTree.getCharacterStylesTree().getRootElement(), false, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap );

		// .. and update docx


		for (Style s : fromStyles.getStyle() ) {

			// Renaming happens before the transfer loop so transferIfNotPresent sees the new IDs,
			// which are free by construction and therefore always added.
			String newId = thisDocxStyleIdMap.get(s.getStyleId());
			if (newId!=null) {

				log.debug(s.getStyleId() + ".. is mapped to " + newId);

				s.setStyleId(newId);
				if (s.getName()==null) {
					log.warn("Style " + s.getStyleId() + " has no name ");
				} else {
					// The display name also becomes the new ID, e.g. "Heading1-BR2".
					s.getName().setVal(newId);
				}

				// A renamed copy gives up the default flag, leaving the target's default style of
				// that type in place.
				if (s.isDefault()) {
					s.setDefault(Boolean.FALSE);
				}
			}

			// and basedOn/ next and link
			if (s.getBasedOn()!=null) {
				// References are rewritten on every style, renamed or not, since a kept style's
				// next or link may point at a renamed one.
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

			if (s.getLink()!=null) {
				String newLink = thisDocxStyleIdMap.get(s.getLink().getVal());
				if (newLink!=null) {
					s.getLink().setVal(newLink);
				}
			}

		}

		// Transfer the (possibly renamed) styles

		for (Style s : fromStyles.getStyle() ) {
			// Renamed styles are added under fresh IDs; unrenamed ones are added only if absent,
			// so a clash judged identical keeps the target's copy.
			transferIfNotPresent(s, toStyles, oldDoc);
		}

		return thisDocxStyleIdMap;
	}

	/**
	 * Visits the children of parent. A child whose handleNode call renames it has its whole
	 * subtree walked with mustRename true, because its descendants inherit from a style that now
	 * differs from the target's.
	 */
	private void walk(Node<StyleTree.AugmentedStyle> parent, boolean mustRename, int blockRangeNumber, Map<String, Style> thisDocxOriginalStyles, Map<String, Style> thisDocxMappedStyles, Map<String, String> thisDocxStyleIdMap ) {

		// A missing tree or root yields no renames.
		if (parent == null) {
			return;
		}

		for (Node<StyleTree.AugmentedStyle> node : parent.getChildren())
		{
			// handleNode itself descends into a kept node's children with mustRename false, so
			// this recursion covers only a renamed node's subtree.
			if (handleNode(node, mustRename, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap ) ) {
				walk(node, true, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap );
			}
		}
	}

	/**
	 * Returns true when the style was given a new ID; renaming is forced when mustRename is set,
	 * otherwise only for an ID already in the target whose definition differs.
	 */
	private boolean handleNode(Node<StyleTree.AugmentedStyle> node, boolean mustRename, int blockRangeNumber, Map<String, Style> thisDocxOriginalStyles, Map<String, Style> thisDocxMappedStyles, Map<String, String> thisDocxStyleIdMap ) {

		if (node==null) {
			return false;
		}
		Style s = node.getData().getStyle();
		log.debug("style: " + s.getStyleId());

		// Numbering styles are never renamed, and their children are not visited.
		if (s.getType().equals("numbering")) {
			return false;
		}

		log.debug("Considering " + s.getStyleId());

		if (mustRename) {
			log.debug(" .. mustRename (per flag)");
		} else {

			// An ID the target lacks keeps its name and is judged again for its children, still
			// without forced renaming.
			if (toStylesMap.get(s.getStyleId())==null ) {
				log.debug(" .. not previously encountered, so retain (without renaming)");
				walk(node, false, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap );
				return false;
			} else {
				Style existing = toStylesMap.get(s.getStyleId());
				if (looksSame(existing, s)) {
					log.debug(" .. previously encountered, but same, so ignore");
					walk(node, false, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap );
					return false;
				}
			}
		}

		// Style is different
		renameRetain(s, blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles, thisDocxStyleIdMap);
		return true;
	}

	/**
	 * The new ID goes into thisDocxMappedStyles so later generateId calls in this pass skip it,
	 * and into thisDocxStyleIdMap for the rewrite step.
	 */
	private void renameRetain(Style s, int blockRangeNumber, Map<String, Style> thisDocxOriginalStyles, Map<String, Style> thisDocxMappedStyles, Map<String, String> thisDocxStyleIdMap) {

		String newId = generateId(s.getStyleId(), blockRangeNumber, thisDocxOriginalStyles, thisDocxMappedStyles);

		log.debug(".. retaining + renaming " + s.getStyleId() + " to " + newId );

		thisDocxMappedStyles.put(newId, s);
		thisDocxStyleIdMap.put(s.getStyleId(), newId);
	}

	/**
	 * Same means matching basedOn, a non-null equal type and equal content: whole marshalled style
	 * for tables, pPr and rPr for paragraphs, rPr alone for other types.
	 */
	public static boolean looksSame(Style existing, Style current) {

		log.debug(existing.getStyleId() + " - checking whether same..");

		if (existing.getBasedOn()!=null
				|| current.getBasedOn()!=null) {
			if (existing.getBasedOn()==null
					&& current.getBasedOn()!=null) {

				// A target style with no basedOn still matches a source style based on
				// "DocDefaults".
				if (!current.getBasedOn().getVal().equals("DocDefaults")) {
					log.debug(".. different basedOn 2 " + current.getBasedOn()); 					
					return false;
				}
			} else if (existing.getBasedOn()!=null
					&& current.getBasedOn()==null) {
				log.debug(".. different basedOn 3");

				return false;
			} else if (!existing.getBasedOn().getVal().equals(current.getBasedOn().getVal()) ) {
				log.debug(".. different basedOn 4");				
				return false;
			}
		}

		if (existing.getType()==null
				|| current.getType()==null) {
			log.warn("style missing type");
			return false;
		} else if (!existing.getType().equals(current.getType())) {
			log.debug(".. different type");			
			return false;
		} else {
			// Also compare contents
			if (existing.getType().equals("table")) {
				boolean sameTable = isSameTableStyle(existing, current);
				if (sameTable) {
					log.debug("table component is same..");
					return true;
				} else {
					log.debug(".. different table component");
					return false;
				}
			}
			if (existing.getType().equals("paragraph")) {
				boolean samePPr = isSame(existing.getPPr(), current.getPPr());
				if (!samePPr) {
					log.debug(".. different paragraph component");
					return false;
				} else {
					log.debug("paragraph component is same..");
				}
			}
			boolean sameRPr = isSame(existing.getRPr(), current.getRPr());
			if (sameRPr) {
				log.debug("character component is same..");
				log.debug("same..");
				return true;
			} else {
				log.debug(".. different character component");				
				return false;
			}
		}

	}


	/**
	 * Both styles lose their rsid here, which mutates the caller's objects before the marshalled
	 * XML strings are compared.
	 */
	public static boolean isSameTableStyle( Style existing,  Style current) {


		if (existing==null && current==null ) {
			return true;
		}

		if (existing==null || current==null) {
			return false;
		}

		// So neither is null..

		// remove rsid before comparing
		existing.setRsid(null);
		current.setRsid(null);

		String existingStyle = XmlUtils.marshaltoString(existing, true, true);
		String currentStyle = XmlUtils.marshaltoString(current, true, true);

		return existingStyle.equals(currentStyle);
	}


	/**
	 * Equal only if both are absent or their marshalled XML text is identical.
	 */
	public static boolean isSame( PPr existing,  PPr current) {

		if (existing==null && current==null ) {
			return true;
		}

		if (existing==null || current==null) {
			return false;
		}

		// So neither is null..

		String existingPPr = XmlUtils.marshaltoString(existing, true, true);
		String currentPPr = XmlUtils.marshaltoString(current, true, true);
		log.debug(existingPPr);
		log.debug(currentPPr);

		return existingPPr.equals(currentPPr);
	}

	/**
	 * @return true if same
	 */
	public static boolean isSame( RPr existing,  RPr current) {

		if (existing==null && current==null ) {
			return true;
		}

		if (existing==null || current==null) {
			return false;
		}

		// So neither is null..

		String existingRPr = XmlUtils.marshaltoString(existing, true);
		String currentRPr = XmlUtils.marshaltoString(current, true);

		return existingRPr.equals(currentRPr);

	}


	/**
	 * Candidates for "Heading1" in block 3 run "Heading1-BR3", "Heading12-BR3", "Heading13-BR3"
	 * and so on until idIsFree accepts one.
	 */
	public String generateId(String currentId, int blockRangeNumber, Map<String, Style> thisDocxOriginalStyles, Map<String, Style> thisDocxNewStyles) {

		String proposed;
		int i=1;
		do {
			if (i>1) {
				proposed = currentId + i  +  "-BR" + blockRangeNumber;
			} else {
				proposed= currentId +  "-BR" + blockRangeNumber;
			}
			i++;
		} while (!idIsFree(proposed, thisDocxOriginalStyles, thisDocxNewStyles));

		return proposed;
	}

	/**
	 * An ID is free only if neither the target, this source's original styles, nor IDs already
	 * generated in this pass use it.
	 */
	public boolean idIsFree(String proposed, Map<String, Style> thisDocxOriginalStyles, Map<String, Style> thisDocxNewStyles) {

		// existing
		if (toStylesMap.get(proposed)!=null) {
			return false;
		}

		// clashes with style from this docx
		if (thisDocxOriginalStyles.get(proposed)!=null) {
			return false;
		}

		// clashes with a style we've already created
		if (thisDocxNewStyles.get(proposed)!=null) {
			return false;
		}

		return true;
	}


	/**
	 * Returns the first style flagged default with the given type, or null when there is none.
	 */
	public static Style getDefaultStyle(Styles styles,
			String type)  {

		for (Style s : styles.getStyle() ) {
			if (s.isDefault() && s.getType().equals(type) ) {
					log.info("Style with name " + s.getName().getVal() + ", id '" + s.getStyleId() + "' is default " + s.getType() + " style" );
				return s;
			}
		}
		return null;
	}



	/**
	 * Traversal callback that applies the ID map from identifyStylesToRenameRetain to body
	 * content; styleMapping, the default style IDs and rFontsThemeResolver must be set before
	 * traversal.
	 */
	public static class StyleRenamer extends org.docx4j.TraversalUtil.CallbackImpl {

		Map<String, String> styleMapping;
		String defaultParagraphStyle;
		String defaultTableStyle;

		ThemeFontResolver rFontsThemeResolver;

		private Map<String, Style> allStyles = null;
		public void setNewStyles(Styles newStyles) {
			allStyles = new HashMap<String, Style>() ;
			for (Style s : newStyles.getStyle() ) {
				allStyles.put(s.getStyleId(), s);
			}

		}

		public int docNumber;

		public StyleRenamer() {
		}


		/**
		 * Each table and paragraph ends up with a style reference: an explicit one is remapped, a
		 * missing one is filled with the source default, itself remapped if renamed.
		 */
		public java.util.List<Object> apply(Object o) {

			if (o instanceof Tbl) {
				Tbl tbl = (Tbl)o;
				if (tbl.getTblPr()==null) {
					tbl.setTblPr(Context.getWmlObjectFactory().createTblPr());
				}
				if (tbl.getTblPr().getTblStyle()==null) {

					// If the default "TableNormal" became "TableNormal-BR2", an unstyled table
					// gets "TableNormal-BR2"; an unrenamed default is written as is.
					String newStyle = styleMapping.get(defaultTableStyle);
					if (newStyle==null) { newStyle=defaultTableStyle; }
					if (newStyle!=null) { // a source without a default table style gives no reference
						tbl.getTblPr().setTblStyle(Context.getWmlObjectFactory().createCTTblPrBaseTblStyle());
						tbl.getTblPr().getTblStyle().setVal(newStyle);
					}

				} else {
					CTTblPrBase.TblStyle tblstyle = tbl.getTblPr().getTblStyle();
					String newStyle = styleMapping.get(tblstyle.getVal());
					if (newStyle!=null) {
						log.debug("Setting " + tblstyle.getVal() + " -> " + newStyle);
						tblstyle.setVal(newStyle);
					}
				}
			}
			if (o instanceof P) {
				P p = (P)o;
				if (p.getPPr()==null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr());
				}
				if (p.getPPr().getPStyle()==null) {

					String newStyle = styleMapping.get(defaultParagraphStyle);
					if (newStyle==null) { newStyle=defaultParagraphStyle; }
					if (newStyle!=null) { // a source without a default paragraph style gives no reference
						p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
						p.getPPr().getPStyle().setVal(newStyle);
					}

				} else {
					PPrBase.PStyle pstyle = p.getPPr().getPStyle();
					// A reference with no value is only logged, then looked up like any other.
					if (pstyle.getVal()==null) {
						log.warn("Missing style value");
						log.warn(XmlUtils.marshaltoString(p));
					}
					String newStyle = styleMapping.get(pstyle.getVal());
					if (newStyle==null) {
						log.debug("No mapping for " + pstyle.getVal());
					} else {
						log.debug("Setting " + pstyle.getVal() + " -> " + newStyle);
						p.getPPr().getPStyle().setVal(newStyle);
					}
				}
			}
			if (o instanceof R) {
				R r = (R)o;

				// merge themes
				if (r.getRPr()!=null
						&& r.getRPr().getRFonts()!=null) {
					// Theme fonts are resolved on every run that has rFonts, regardless of its
					// style.
					rFontsThemeResolver.resolveThemeFonts(r.getRPr().getRFonts());
				}

				if (r.getRPr()==null) {
					r.setRPr(Context.getWmlObjectFactory().createRPr());
				}
				// A run without rStyle is left without one.
				if (r.getRPr().getRStyle()!=null) {
					RStyle rstyle = r.getRPr().getRStyle();
					String newStyle = styleMapping.get(rstyle.getVal());
					if (newStyle!=null) {
						rstyle.setVal(newStyle);
					}
				}
			}

			return null;
		}

		/**
		 * Every node is descended into.
		 */
		@Override
		public boolean shouldTraverse(Object o) {

			if (o instanceof P) {
				return true;
			}
			return true;
		}

		/**
		 * Sets each child's parent (children of an SdtBlock get its content as parent) and applies
		 * the callback to a node before visiting its children.
		 */
		public void walkJAXBElements(Object parent) {

			List children = getChildren(parent);

			if (children != null) {

				for (Object o : children) {
					o = XmlUtils.unwrap(o);

					if (o instanceof Child) {
						if (parent instanceof SdtBlock) {
							((Child)o).setParent(((SdtBlock)parent).getSdtContent());
						} else {
							((Child)o).setParent(parent);
						}
					}

					apply(o);
					if (shouldTraverse(o)) {
						walkJAXBElements(o);
					}
				}
			}
		}

	}
}
