package com.seltario.merge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.model.styles.StyleTree.AugmentedStyle;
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
import org.docx4j.wml.TblPr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.LoggerFactory;

import com.seltario.merge.BlockRange.StyleHandler;

/*
 * Merges styles from a source Styles part into a target,
 * renaming source styles which clash with target styles.
 */
public class StyleMerger {

	protected static org.slf4j.Logger log;

	private boolean merged = false;

	private static final String[] strings;

	static {
		String[] decoded = new String[48];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u001b';
		int offset = -1;
		boolean lastPart = false;
		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 8;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 132;
					break;
				case 4:
					key = 213;
					break;
				case 5:
					key = 143;
					break;
				default:
					key = 250;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < dataLength) {
				chunkLength = data.charAt(offset);
				continue;
			}
			if (lastPart) {
				break;
			}
			// second block of encoded data
			data = "";
			dataLength = data.length();
			chunkLength = '\u0006';
			offset = -1;
			lastPart = true;
		}
		strings = decoded;
		log = LoggerFactory.getLogger(StyleMerger.class);
	}

	/**
	 * Merge the styles in source into target.
	 *
	 * @param handler What to do in the case of name or id clash, where the styles differ.
	 * @param source Source styles part.
	 * @param target
	 * @param sourcePackage The package the source styles part belongs to; its style tree is walked.
	 * @param mergeId Used as part of the ids given to renamed styles.
	 * @return a map from source w:styleId values to the w:styleId values which replace them.
	 * Used to update references to those styles elsewhere in the target document.
	 */
	protected Map<String, String> mergeStyles(StyleHandler handler, Styles source, Styles target, WordprocessingMLPackage sourcePackage, int mergeId) {

		if (handler==null) {
			handler = StyleHandler.USE_EARLIER;
		}

		// for fast access by id
		Map<String, Style> sourceStyles = new HashMap<String, Style>();
		for (Style style : source.getStyle() ) {
		       sourceStyles.put(style.getStyleId(), style);
		}
		Map<String, Style> targetStyles = new HashMap<String, Style>();
		for (Style style : target.getStyle() ) {
			stylesById.put(style.getStyleId(), style);
			if (style.getName()!=null) {
				stylesByName.put(style.getName().getVal(), style);
			}
		}

		// Our result
		Map<String, String> styleIdMap = new HashMap<String, String>();
		Map<String, String> styleNameMap = new HashMap<String, String>();		
		
		StyleTree sourceStylesTree = null;
		sourceStylesTree = sourcePackage.getMainDocumentPart().getStyleTree(true);

		log.debug(strings[16]);

		mergeChildren(handler, sourceStylesTree.getTableStylesTree().getRootElement(),
				false, mergeId,
				sourceStyles, targetStyles, styleIdMap, styleNameMap);

		log.debug(strings[36]);

		boolean haveIdenticalParagraphText = false;
		if (sourceStylesTree.getParagraphStylesTree().getRootElement().getData()==null ) {
			// No style at the root, so just merge its children
			mergeChildren(handler, sourceStylesTree.getParagraphStylesTree().getRootElement(),
					false, mergeId,
					sourceStyles, targetStyles, styleIdMap, styleNameMap);
		} else {			
			haveIdenticalParagraphText = mergeStyleNode(handler, sourceStylesTree.getParagraphStylesTree().getRootElement(),
					false, mergeId,
					sourceStyles, targetStyles, styleIdMap, styleNameMap);
			if (haveIdenticalParagraphText) {
				mergeChildren(handler, sourceStylesTree.getParagraphStylesTree().getRootElement(),
						true, mergeId,
						sourceStyles, targetStyles, styleIdMap, styleNameMap);
			}
		}

		log.debug(strings[0]);

		mergeChildren(handler, sourceStylesTree.getCharacterStylesTree().getRootElement(),
				false, mergeId,
				sourceStyles, targetStyles, styleIdMap, styleNameMap);

		// Now update ids and references
		for (Style style : source.getStyle() ) {

			// Ensure the style has a name
			if ( style.getName()==null ) {
				log.info(strings[28]+ style.getStyleId() +strings[14]);
				style.setName(new Style.Name());
				style.getName().setVal(style.getStyleId());
			}

			String resolvedId = resolveStyleId(style.getStyleId(), styleIdMap, styleNameMap);
			if ( resolvedId!=null) {
				log.debug(style.getStyleId() + strings[4] + resolvedId);
				style.setStyleId(resolvedId);
				if (handler==StyleHandler.RENAME_RETAIN) {
					style.getName().setVal(resolvedId);
				}
			}

			// Remove any w:default
			if (style.isDefault()){
				style.setDefault(false);
			}			

			String updateRef = null;

			if (style.getBasedOn()!=null){
				updateRef = resolveStyleId(
					style.getBasedOn().getVal(), styleIdMap, styleNameMap);
				if (updateRef!=null) {
					style.getBasedOn().setVal(updateRef);
				}
			}
				
			if (style.getNext()!=null){
				updateRef = resolveStyleId(
					style.getNext().getVal(), styleIdMap, styleNameMap);
				if (updateRef!=null) {
					style.getNext().setVal(updateRef);
				}
			}

			if (style.getLink() !=null) {
				updateRef = resolveStyleId(
					style.getLink().getVal(), styleIdMap, styleNameMap);
				if (updateRef!=null) {
					style.getLink().setVal(updateRef);
				}
			}
			
		}

		// Add source styles whose name is not yet in the target
		for (Style style : source.getStyle() ) {
			Style existing = stylesByName.get(style.getName().getVal());
			if (existing==null) {
				log.debug(strings[20] + style.getName().getVal());
				target.getStyle().add(style); 
				stylesByName.put(style.getName().getVal(), style);
				stylesById.put(style.getStyleId(), style);
			} else {
				log.debug(strings[37], style.getName().getVal());
			}
		}

		return styleIdMap;
		
	}

	private String resolveStyleId (String origStyleId, Map<String, String> styleIdMap, Map<String, String> styleNameMap) {
		
		String resolvedId = styleNameMap.get(origStyleId);
		if ( resolvedId!=null ) {
			return resolvedId;
		}
		
		return styleIdMap.get(origStyleId);
				
	}
	
	
	
	private void mergeChildren(StyleHandler handler, Node<AugmentedStyle> sourceNode,
			boolean requireIdentical, int mergeId, 
			Map<String, Style> sourceStyles, Map<String, Style> targetStyles,
			Map<String, String> styleIdMap, Map<String, String> styleNameMap) {
		
		if (sourceNode==null) return;

        for (Node<AugmentedStyle> node : sourceNode.getChildren() ) {
        	
        	if ( mergeStyleNode( handler,  node,  requireIdentical,  mergeId, 
                    sourceStyles,  targetStyles,  styleIdMap, styleNameMap)) {
        		mergeChildren(handler, node, true, mergeId,
        				sourceStyles, targetStyles, styleIdMap, styleNameMap);
        	}            
        }
		
	}
	
	private boolean mergeStyleNode(StyleHandler handler, Node<AugmentedStyle> node,
			boolean requireIdentical, int mergeId, 
			Map<String, Style> sourceStyles, Map<String, Style> targetStyles,
			Map<String, String> styleIdMap, Map<String, String> styleNameMap) {
		
		if (node==null) return false;
		
		AugmentedStyle augmentedSourceStyle = node.getData();
		
		Style style = augmentedSourceStyle.getStyle();
		
		log.debug(strings[12] +style.getStyleId() );
		
		if (style.getType().equals(strings[35])) {
			return false;
		}

		if (log.isDebugEnabled()) { 
			if (style.getName()==null) {
				log.debug(strings[6], style.getStyleId(), strings[2]);
			} else {
				log.debug(strings[6], style.getStyleId(), style.getName().getVal() );
			}
		}

		// Do we have a style in the target with same name? (A style without a name gets one only later.)
		Style targetStyleWithSameName = style.getName()==null ? null : stylesByName.get(style.getName().getVal());
		// Do we have a style with same id in the target?
		Style targetStyleWithSameId = stylesById.get(style.getStyleId());

		boolean considerMerging = false;
		boolean mappedToTarget = false;
		boolean targetHasNameAndIsDefault = false;

		if (style.getType().equals(strings[33]) && style.isDefault()) {
			targetHasNameAndIsDefault = style.getName()!=null && style.getName().getVal().equals(strings[26]);
			log.debug(strings[21]);
		}

		if (requireIdentical) {

			log.debug(strings[38]);

			if (targetStyleWithSameName!=null || targetHasNameAndIsDefault) {
				if (targetStyleWithSameName!=null) {
					log.debug(strings[3], targetStyleWithSameName.getStyleId(), targetStyleWithSameName.getName().getVal());
				}
				considerMerging = true;

				// a default style with the special name may have no namesake in the target to map to
				if (handler==StyleHandler.USE_EARLIER && targetStyleWithSameName!=null) {
					log.debug(strings[15]);
					//Replace references to this style in the client with target's version
					styleIdMap.put(style.getStyleId(), targetStyleWithSameName.getStyleId() );
					mappedToTarget = true;
				}
			}

		} else if (targetStyleWithSameName == null && !targetHasNameAndIsDefault) {
			// Nothing with same name

			log.debug(strings[18]);
			
			if (targetStyleWithSameId==null) {
				// Nothing with same styleId either
				mergeChildren(handler, node, false, mergeId,
						sourceStyles, targetStyles, styleIdMap, styleNameMap);
				return false;
			} 
			
			log.debug(strings[41], style.getStyleId(), targetStyleWithSameId.getName()==null ? null : targetStyleWithSameId.getName().getVal());

		} else if (handler==StyleHandler.USE_EARLIER ) {

			log.debug(strings[23]);

			if (targetStyleWithSameName == targetStyleWithSameId) {
				mergeChildren(handler, node, false, mergeId,
						sourceStyles, targetStyles, styleIdMap, styleNameMap);
				return false;
			}

			if (targetStyleWithSameId==null) {
				targetStyles.put(targetStyleWithSameName.getStyleId(), style);
				//Replace references to this style in the client with target's version
				styleIdMap.put(style.getStyleId(), targetStyleWithSameName.getStyleId() );
				return true;
			}

			if (targetHasNameAndIsDefault) {
				log.debug(strings[32]);
			} else {
				log.debug(strings[41], style.getStyleId(), targetStyleWithSameId.getName()==null ? null : targetStyleWithSameId.getName().getVal());
			}

		} else if (stylesMatch(targetStyleWithSameName, style)) {
			
			log.debug(strings[8]);
			mergeChildren(handler, node, false, mergeId,
					sourceStyles, targetStyles, styleIdMap, styleNameMap);
			return false;
		}

		// Retain both sets of definitions, giving the client's one a new w:styleId
		renameStyle(style,  mergeId,  sourceStyles, targetStyles, 
				 styleIdMap,  styleNameMap,  
				 considerMerging, mappedToTarget);
				
		return true; // merge children
		
	}
	
	private void renameStyle(Style style, int mergeId,  
			Map<String, Style> sourceStyles, Map<String, Style> targetStyles, 
			Map<String, String> styleIdMap, Map<String, String> styleNameMap,
			boolean considerMerging, boolean mappedToTarget) {
		
		String newStyleId = nextAvailableName(style.getStyleId(), mergeId, sourceStyles, targetStyles);
		log.debug(strings[13] + style.getStyleId() + strings[30] + newStyleId);
		
		boolean targetHasNameAndIsDefault = false;
		if (style.getType().equals(strings[33]) && style.isDefault()) {
			targetHasNameAndIsDefault = style.getName()!=null && style.getName().getVal().equals(strings[26]);
			log.debug(strings[21]);
		}

		if (considerMerging || targetHasNameAndIsDefault) {
			style.getName().setVal(newStyleId);
		}

		targetStyles.put(newStyleId, style);

		if (mappedToTarget) {
			log.debug(strings[43]);
			styleNameMap.put(style.getStyleId(), newStyleId);
		} else {
			styleIdMap.put(style.getStyleId(), newStyleId); // doc wide style id mapping
		}
		
	}

	public static boolean stylesMatch(Style source, Style target) {

		log.debug(source.getStyleId() + strings[40]);
		
		// Compare base styles
		if (source.getBasedOn()!=null || target.getBasedOn()!=null) {
			if (source.getBasedOn()==null) {
				if (!target.getBasedOn().getVal().equals(strings[1])) {
					log.debug(strings[5] + target.getBasedOn());
					return false;
				}
			} else if (target.getBasedOn()==null) {
				log.debug(strings[19]);
				return false;
			} else if (!source.getBasedOn().getVal().equals( target.getBasedOn().getVal())) {
				log.debug(strings[11]);
				return false;
			}
		}
		
		// Type
		if (source.getType()==null || target.getType()==null) {
			log.warn(strings[31]);
			return false;
		}
		if (!source.getType().equals(target.getType())) {
			log.debug(strings[10]);
			return false;
		}

		if (source.getType().equals(strings[33])) {
			if (sameStyleXml(source, target)) {
				log.debug(strings[24]);
				return true;
			}
			log.debug(strings[7]);
			return false;
		}
		
		if (source.getType().equals(strings[39])) {
			if (!paragraphPropsEqual(source.getPPr(), target.getPPr())) {
				log.debug(strings[22]);
				return false;
			}
			log.debug(strings[47]);
		}
		 	  
		if (runPropsEqual(source.getRPr(), target.getRPr())) {
			log.debug(strings[25]);
			log.debug(strings[17]);
			return true;
		}
		log.debug(strings[34]);
		return false;
	}

		  
		
	public static boolean sameStyleXml(Style one, Style two) {
		if (one==null) {
			if (two==null) {
				return true;
			} else {
				return false;
			}
		} else if (two==null) {
			return false;
		}
		
		// Remove RSIDs
		one.setRsid(null);
		two.setRsid(null);
		
		String oneStr = XmlUtils.marshaltoString(one, true, true);
		String twoStr = XmlUtils.marshaltoString(two, true, true);

		return oneStr.equals(twoStr);
	}
	
	public static boolean paragraphPropsEqual(PPr one, PPr two) {

		if (one==null) {
			if (two==null) {
				return true;
			} else {
				return false;
			}
		} else if (two==null) {
			return false;
		}
		
		String oneStr = XmlUtils.marshaltoString(one, true, true);
		String twoStr = XmlUtils.marshaltoString(two, true, true);
		
		log.debug(oneStr);
		log.debug(twoStr);
		
		return oneStr.equals(twoStr);
	}
	
	
	public static boolean runPropsEqual(RPr one, RPr two) {
		if (one==null) {
			if (two==null) {
				return true;
			} else {
				return false;
			}
		} else if (two==null) {
			return false;
		}
		String oneStr = XmlUtils.marshaltoString(one, true);
		String twoStr = XmlUtils.marshaltoString(two, true);
		return oneStr.equals(twoStr);
	}	
	
	Map<String, Style> stylesById = new HashMap<String, Style>();
	Map<String, Style> stylesByName = new HashMap<String, Style>();
	
	public String nextAvailableName(String name, int mergeId,  
			Map<String, Style> sourceStyles, Map<String, Style> targetStyles) {
		
		int i = 1;
		while (true) {
			String proposedName = null;
			
			if (i>1) {
				proposedName = name + i + strings[27] + mergeId;
			} else {
				proposedName = name + strings[27] + mergeId;
			}
			i++;
			if (isNameFree(proposedName,  sourceStyles, targetStyles)) {
				return proposedName;
			}
		}
	}
	
	public boolean isNameFree(String name, Map<String, Style> sourceStyles, Map<String, Style> targetStyles) {
		if (stylesById.get(name)!=null) {
			// Not free, it is used by target
			return false;
		}
		if (targetStyles.get(name)!=null) {
			// Not free, it is used by copy in target
			return false;			
		}
		if (sourceStyles.get(name)!=null) {
			// Not free, it is used in source
			return false;
		}
		return true;
	}	
	

	public static Style findDefaultStyle(Styles styles, String type) {
		
		for (Style style : styles.getStyle() ) {
			if( style.isDefault() ) {
				if (style.getType().equals(type)) {
					log.info(strings[42] + style.getName().getVal() + strings[44] 
							+ style.getStyleId() + strings[29] + style.getType() + strings[45]);
					return style;
				}
			}
			
		}
		return null;
		
	}

	public void addDefaultStyle(Styles styles, int mergeId) {
		
		Set<String> styleIds = new HashSet<String>();
		Set<String> styleNames = new HashSet<String>();

		for (Style style : styles.getStyle() ) {
			styleIds.add(style.getStyleId());
			styleNames.add(style.getName().getVal() );
		}
		
		String styleId = nextAvailableId(strings[46], mergeId,   styleIds);
		
    	Style mainStyle = Context.getWmlObjectFactory().createStyle();
    	mainStyle.setType(strings[39]);
    	
    	mainStyle.setStyleId(styleId);
    	
    	// w:name
    	String proposedName = nextAvailableId(strings[46], mergeId, styleIds);

    	Style.Name normalName = Context.getWmlObjectFactory().createStyleName();
    	normalName.setVal(proposedName);			
    	mainStyle.setName(normalName);
    	
    	mainStyle.setDefault( true );
    	
    	styles.getStyle().add(mainStyle);
    	
    	log.debug(strings[9], proposedName, styleId);
	}
	
	private String nextAvailableId(String id, int mergeId, Set<String> styleIds) {
		
		if (!styleIds.contains(id)) {
			return id;
		}
		
		int i = 1;
		while (true) {
			String proposedName = null;
			if (i>1) {
				proposedName = id + i + strings[27] + mergeId;
			} else {
				proposedName = id + strings[27] + mergeId; 
			}
			i++;
			
			if (!styleIds.contains(proposedName)) {
				return proposedName;
			}
		}
		
	}

	/**
	 * Points style references in tables, paragraphs and runs at the
	 * ids the styles were given on merging.
	 */
	public static class StyleReferenceUpdater extends TraversalUtil.CallbackImpl {

		Map<String, String> styleIdMap;
		String defaultParagraphStyleId;
		Style defaultTableStyle;
		ThemeFontResolver fontCollector;
		private Map<String, Style> stylesById = null;
		public int index;

		private static final String[] strings;

		static {
			String[] decoded = new String[11];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			char chunkLength = '\u0013';
			int offset = -1;
			boolean lastPart = false;
			while (true) {
				offset++;
				char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
				int position = 0;
				do {
					int key;
					switch (position % 7) {
					case 0:
						key = 170;
						break;
					case 1:
						key = 27;
						break;
					case 2:
						key = 145;
						break;
					case 3:
						key = 136;
						break;
					case 4:
						key = 107;
						break;
					case 5:
						key = 117;
						break;
					default:
						key = 245;
						break;
					}
					chars[position] = (char) (chars[position] ^ key);
					position++;
				} while (position < chars.length);
				decoded[count++] = new String(chars).intern();
				offset += chunkLength;
				if (offset < dataLength) {
					chunkLength = data.charAt(offset);
					continue;
				}
				if (lastPart) {
					break;
				}
				// second block of encoded data
				data = "";
				dataLength = data.length();
				chunkLength = '\b';
				offset = -1;
				lastPart = true;
			}
			strings = decoded;
		}

		public void setStyles(Styles styles) {
			stylesById = new HashMap<String, Style>();
			for (Style style : styles.getStyle()) {
				stylesById.put(style.getStyleId(), style);
			}
		}

		public List<Object> apply(Object o) {

			if (o instanceof Tbl) {
				Tbl tbl = (Tbl) o;
				if (tbl.getTblPr() == null) {
					tbl.setTblPr(Context.getWmlObjectFactory().createTblPr());
				}
				TblPr tblPr = tbl.getTblPr();
				CTTblPrBase.TblStyle tblStyle = tblPr.getTblStyle();
				if (tblStyle == null) {
					log.debug(strings[8]);
					if (defaultTableStyle == null) {
						log.info(strings[1]);
					} else {
						String name = defaultTableStyle.getName().getVal();
						log.debug(strings[3] + name);
						String styleId = defaultTableStyle.getStyleId();
						String newId = styleIdMap.get(styleId);
						tbl.getTblPr().setTblStyle(Context.getWmlObjectFactory().createCTTblPrBaseTblStyle());
						if (newId == null) {
							log.debug(strings[10] + styleId);
							tbl.getTblPr().getTblStyle().setVal(styleId);
						} else {
							log.debug(strings[4] + newId);
							tbl.getTblPr().getTblStyle().setVal(newId);
						}
					}
				} else {
					log.debug(strings[6] + tblStyle.getVal());
					String newId = styleIdMap.get(tblStyle.getVal());
					if (newId != null) {
						log.debug(strings[9] + tblStyle.getVal() + strings[7] + newId);
						tblStyle.setVal(newId);
					}
				}
			}

			if (o instanceof P) {
				P p = (P) o;
				if (p.getPPr() == null) {
					p.setPPr(Context.getWmlObjectFactory().createPPr());
				}
				PPrBase.PStyle pStyle = p.getPPr().getPStyle();
				if (pStyle == null) {
					// No paragraph style, so apply the default one
					String newId = styleIdMap.get(defaultParagraphStyleId);
					if (newId == null) {
						newId = defaultParagraphStyleId;
					}
					p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
					p.getPPr().getPStyle().setVal(newId);
				} else {
					if (pStyle.getVal() == null) {
						log.warn(strings[0]);
						log.warn(XmlUtils.marshaltoString(p));
					}
					String newId = styleIdMap.get(pStyle.getVal());
					if (newId == null) {
						log.debug(strings[5] + pStyle.getVal());
					} else {
						log.debug(strings[2] + pStyle.getVal() + strings[7] + newId);
						p.getPPr().getPStyle().setVal(newId);
					}
				}
			}

			if (o instanceof R) {
				R run = (R) o;
				if (run.getRPr() != null && run.getRPr().getRFonts() != null) {
					fontCollector.resolveThemeFonts(run.getRPr().getRFonts());
				}
				if (run.getRPr() == null) {
					run.setRPr(Context.getWmlObjectFactory().createRPr());
				}
				RStyle rStyle = run.getRPr().getRStyle();
				if (rStyle == null) {
					return null;
				}
				String newId = styleIdMap.get(rStyle.getVal());
				if (newId != null) {
					rStyle.setVal(newId);
				}
			}

			return null;
		}

		@Override
		public boolean shouldTraverse(Object o) {
			return true;
		}

		public void walkJAXBElements(Object parent) {
			List<Object> children = getChildren(parent);
			if (children == null) {
				return;
			}
			for (Object child : children) {
				Object unwrapped = XmlUtils.unwrap(child);
				if (unwrapped instanceof Child) {
					if (parent instanceof SdtBlock) {
						((Child) unwrapped).setParent(((SdtBlock) parent).getSdtContent());
					} else {
						((Child) unwrapped).setParent(parent);
					}
				}
				apply(unwrapped);
				if (shouldTraverse(unwrapped)) {
					walkJAXBElements(unwrapped);
				}
			}
		}
	}

}
