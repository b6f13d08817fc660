/*
 * Replaces the styles of paragraphs and runs nested anywhere inside tables with flattened copies
 * specific to one source document. walkJAXBElements keeps a stack of enclosing tables, and apply,
 * while that stack is non-empty, asks getCellStyle for a copy whose settings merge the style's
 * whole basedOn chain. Each copy is appended once to the outgoing styles and cached by ID.
 * setIncomingStyles and setOutgoingStyles must both be called before traversal reaches table
 * content; handleDefaultPStyleOnly narrows the work to paragraphs using the default paragraph
 * style and skips runs.
 */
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
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives paragraphs and runs inside table cells their own styles,
 * each flattened from the hierarchy of the style it replaces,
 * and adds those styles to the outgoing styles.
 */
public class TableStyleRespector {

	protected static Logger log = LoggerFactory.getLogger(TableStyleRespector.class);

	public static class StyleRenamer extends org.docx4j.TraversalUtil.CallbackImpl {

		boolean handleDefaultPStyleOnly = false;
		String defaultParagraphStyle;


		/**
		 * Tables enclosing the current node, pushed and popped by walkJAXBElements; non-empty
		 * means inside a table at any depth.
		 */
		private LinkedList<Tbl> tblStack = new LinkedList<Tbl>();

		private Map<String, Style> allStyles = null;
		public void setIncomingStyles(Styles incomingStyles) {
			allStyles = new HashMap<String, Style>() ;
			// Also resets the set of generated IDs, so each call starts a fresh cache.
			cellPStyles = new HashSet<String>();
			for (Style s : incomingStyles.getStyle() ) {
				allStyles.put(s.getStyleId(), s);
			}

		}

		private Styles augmentedStyles;
		public void setOutgoingStyles(Styles augmentedStyles) {
			this.augmentedStyles = augmentedStyles;
		}

		private Set<String> cellPStyles = null;

		public int docNumber;

		public StyleRenamer() {
		}

		/**
		 * Set when the default paragraph style got a table copy; null otherwise.
		 */
		private Style newDefaultPStyleInTable = null;

		public Style getNewDefaultPStyleInTable() {
			return newDefaultPStyleInTable;
		}

		private String getCellStyle(String styleVal, String type) {

			log.debug(styleVal);

			// e.g. "Heading1" with docNumber 2 gives "Heading1-TBL-BR-2"; the cache below means
			// one copy per source ID.
			String resultStyleID = styleVal + "-TBL-BR-" + docNumber;

			if (cellPStyles.contains(resultStyleID) ) {
				return resultStyleID;
			}

			// Gather the stack up from this pStyle
			List<Style> hierarchy = new ArrayList<Style>();
			Set<String> visitedStyles = new HashSet<String>();
			String currentStyle = styleVal;
			// visitedStyles stops the climb on a basedOn cycle, and a missing style ends it,
			// keeping the ancestors already gathered.
			while (currentStyle!=null && visitedStyles.add(currentStyle)) {
				Style thisStyle = allStyles.get(currentStyle);
				if (thisStyle==null) {
					log.warn("Style " + currentStyle + " not found");
					break;
				}
				hierarchy.add(thisStyle);
				if (thisStyle.getBasedOn()!=null) {
					currentStyle = thisStyle.getBasedOn().getVal();
				} else {
					currentStyle = null;
				}
			}

			Style newStyle = Context.getWmlObjectFactory().createStyle();
			newStyle.setType(type);

			// Apply the hierarchy of styles, starting with most distal ancestor
			for (int i=hierarchy.size()-1; i>=0; i--) {
				Style styleToApply = hierarchy.get(i);

				log.debug("Applying: " + XmlUtils.marshaltoString(styleToApply, true, true));

				StyleUtil.apply(styleToApply, newStyle);
			}

			// Finish it off...
			Style.Name name = Context.getWmlObjectFactory().createStyleName();
			name.setVal(resultStyleID);
			newStyle.setName(name);
			newStyle.setStyleId(resultStyleID);

			// .. and add it
			augmentedStyles.getStyle().add(newStyle);

			// Lest the same cellPStyle be encountered later on
			cellPStyles.add(resultStyleID);

			if (styleVal.equals(defaultParagraphStyle)) {
				newDefaultPStyleInTable = newStyle;
			}

			log.debug("Result: " + XmlUtils.marshaltoString(newStyle, true, true));

			return resultStyleID;
		}

		public java.util.List<Object> apply(Object o) {

			if (o instanceof P) {
				P p = (P)o;
				if (p.getPPr()==null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr());
				}
				if (p.getPPr().getPStyle()==null) {

					p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
				}

				// A paragraph with no style value is given the default paragraph style, inside
				// tables or not.
				String stylename = p.getPPr().getPStyle().getVal();
				if (stylename==null) {
					stylename=defaultParagraphStyle;
					p.getPPr().getPStyle().setVal(stylename);
				}

				// only deal with paragraphs in table cells
				if (tblStack.size()>0
						&&
						(!handleDefaultPStyleOnly
								||  stylename.equals(defaultParagraphStyle) ) ) {
					p.getPPr().getPStyle().setVal(
							getCellStyle(stylename, "paragraph") );
				}

			}

			// Only runs that already name a character style, and sit inside a table, are restyled.
			if (o instanceof R
					&& !handleDefaultPStyleOnly) {
				R r = (R)o;

				if (r.getRPr()==null) {
					r.setRPr(Context.getWmlObjectFactory().createRPr());
				}
				if (r.getRPr().getRStyle()!=null) {
					RStyle rstyle = r.getRPr().getRStyle();
					String stylename = rstyle.getVal();

					if (tblStack.size()>0) {
						rstyle.setVal(
								getCellStyle(stylename, "character") );
					}
				}
			}

			return null;
		}

		@Override
		public boolean shouldTraverse(Object o) {

			if (o instanceof P
					&& handleDefaultPStyleOnly) {
				return true;
			}
			return true;
		}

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

					// The table is pushed after its own apply and popped after its subtree, so
					// only its descendants see it on the stack.
					if (o instanceof Tbl) {
						tblStack.push((Tbl)o);
					}

					if (shouldTraverse(o)) {
						walkJAXBElements(o);
					}

					if (o instanceof Tbl) {
						tblStack.pop();
					}

				}
			}
		}


	}
}
