package org.docx4j.openpackaging.parts.WordprocessingML;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleTreeCreator {

	protected static Logger log = LoggerFactory
	.getLogger(StyleTreeCreator.class);
	

	/**
	 * Builds a StyleTree for the styles in use in the main document part,
	 * picking the StyleTree constructor that matches the shape of
	 * getStylesInUse's result (Map or Set).
	 * 
	 * @param mdp
	 * @param wordSDP
	 * @return the StyleTree, or null if it could not be constructed
	 */
	public static StyleTree getStyleTree(MainDocumentPart mdp, StyleDefinitionsPart wordSDP ) 
	{

		/*
		 * 
		 * 17.7.5.5 Virtual Style
		 * 
		 * This concept applies to docDefaults - if any of them are defined, 
		 * then there is effectively a virtual style which is parent to all 
		 * other styles in the document, and which actually applies by default. 
		 * 
		 */
		try {
			// This runs before the styles are copied into allStyles, so any styles it adds to the
			// styles part end up in the map. A failure is logged and the build carries on.
			wordSDP.createVirtualStylesForDocDefaults();
		} catch (Docx4JException e3) {
			log.error(e3.getMessage(), e3);
		} 

		/*
		 * 17.7.4.17 default paragraph style
		 * 
		 * By contrast, the singular default paragraph style in a document 
		 * applies to any paragraph which does not have any paragraph style 
		 * applied directly to it
		 */
    	Style defaultParagraphStyle = getDefaultParagraphStyle(
    			(wordSDP.getJaxbElement()).getStyle());

    	// Lookup the default character style (if any)
    	Style defaultCharacterStyle = wordSDP.getDefaultCharacterStyle();
    		
		
    	Map<String, Style> allStyles = new HashMap<String, Style>();
		
		Styles styles = (Styles)wordSDP.getJaxbElement();
		for (Iterator<Style> it = styles.getStyle().iterator(); it.hasNext(); ) {
			Style s = it.next();
			// If two styles share a styleId, the later one replaces the earlier in the map.
			allStyles.put(s.getStyleId(), s);
		}
		
		Style docDefaultsP = allStyles.get("DocDefaults");
		  
		Object stylesInUse = null;
		try {
			// getStylesInUse is called by reflection, so whether it returns a Map or a Set is only
			// known at run time. If the call fails, the error is logged and stylesInUse stays
			// null.
			Method getStylesInUseMethod = MainDocumentPart.class.getMethod("getStylesInUse");
			stylesInUse = getStylesInUseMethod.invoke(mdp);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		// A null stylesInUse is not a Map, so it falls through to the Set branch.
		if (stylesInUse instanceof Map) {
			
			// getStylesInUse returned a Map (2.8.1 style API): make the default
			// paragraph style inherit from DocDefaults if it has no basedOn
			if (defaultParagraphStyle!=null && defaultParagraphStyle.getBasedOn()==null) {
	
				log.debug("applying 2.8.1 basedOn fix");
				if (docDefaultsP==null) {
					log.warn(".. no DocDefaults style!");
				} else {
					// Thus, DocDefaults comes first, then Normal, 
					// then the rest of the chain
			
					Style.BasedOn based = Context.getWmlObjectFactory().createStyleBasedOn();
					based.setVal(docDefaultsP.getStyleId());
					// This changes the Style object held in the styles part itself, not a copy. It
					// only happens when basedOn is unset, so calling this again leaves an existing
					// basedOn alone.
					defaultParagraphStyle.setBasedOn(based);
				}
			}
			
			return getStyleTree281(wordSDP, (Map)stylesInUse, allStyles, 
    				defaultParagraphStyle, defaultCharacterStyle);
		} else {
			return getStyleTree300(wordSDP, (Set)stylesInUse, allStyles);
		}
	}	
	
	private static StyleTree getStyleTree281(StyleDefinitionsPart wordSDP, Map stylesInUseMap, 
			Map<String, Style> allStyles, Style defaultParagraphStyle, Style defaultCharacterStyle) {
		
		StyleTree styleTree = null;
		log.info("Preparing StyleTree (281)");
		
		// Only the map keys (style ids) are passed on; the values are ignored.
		List<String> stylesInUse = new ArrayList<String>();
		Iterator it = stylesInUseMap.entrySet().iterator();
		while (it.hasNext() ) {
			Map.Entry pairs = (Map.Entry)it.next();
			String styleId = (String)pairs.getKey();
			stylesInUse.add(styleId);
		}

		
		try {
			// If StyleTree has no (List, Map, String, String) constructor, or
			// defaultCharacterStyle is null, the exception is caught below and null is returned.
			Constructor ctor = StyleTree.class.getDeclaredConstructor(List.class, Map.class, 
	    			String.class, String.class );

	    	return (StyleTree)ctor.newInstance(stylesInUse, allStyles, 
    				defaultParagraphStyle.getStyleId(), defaultCharacterStyle.getStyleId());

	    	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return styleTree;
	}
	
	private static StyleTree getStyleTree300(StyleDefinitionsPart wordSDP, Set stylesInUse, 
			Map<String, Style> allStyles) {

		log.info("Preparing StyleTree (300)");
		
		try {
			// Same pattern here: any failure is logged and null is returned.
			Constructor ctor = StyleTree.class.getDeclaredConstructor(Set.class, Map.class);
	    	return (StyleTree)ctor.newInstance(stylesInUse, allStyles);
	    	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	
	private static Style getDefaultParagraphStyle(List<Style> sdpStyles) 
	{		
		// Return the default paragraph style
		Style defaultParagraphStyle = getDefaultStyle(sdpStyles, "paragraph" );
		// The fallback order is w:default first, then the name "Default", then the id "style0".
		// The first match wins.
		if (defaultParagraphStyle==null) {
			// Fall back to a paragraph style named "Default"
			for (Iterator<Style> i = sdpStyles.iterator(); i.hasNext();) {
				Style s = i.next();
				if ( (s.getType().equals("paragraph")) && (s.getName().getVal().equals("Default")) ) {
					log.info( "Style with name "+ s.getName().getVal() + ", id '" 
							+ s.getStyleId() + "' is default " + s.getType() + " style");
					defaultParagraphStyle = s;
					break;
				}
			}
		}
		if (defaultParagraphStyle==null) {
			// Fall back to a paragraph style with id "style0"
			for (Iterator<Style> i = sdpStyles.iterator(); i.hasNext();) {
				Style s = i.next();
				if ( (s.getType().equals("paragraph")) && (s.getStyleId().equals("style0")) ) {
					log.info( "Style with name "+ s.getName().getVal() + ", id '" 
							+ s.getStyleId() + "' is default " + s.getType() + " style");
					defaultParagraphStyle = s;
					break;
				}
			}
		}
		
		return defaultParagraphStyle;
	}
	
	/**
	 * Lookup the *first* style of the given type in sdpStyles
	 * which has w:default="1" set.
	 * 
	 * @return the style, or null if there is none
	 */
   private static Style getDefaultStyle(List<Style> sdpStyles, String type )
   {
		
		// Find the first style, with given type, whose w:default="1" is set
		for (Iterator<Style> i = sdpStyles.iterator(); i.hasNext();) {
			Style s = i.next();
			if (  ( s.isDefault()) 
					&& (s.getType().equals(type)) ) {
				log.info( "Style with name "+ s.getName().getVal() + ", id '" 
						+ s.getStyleId() + "' is default " + s.getType() + " style");
				// If several styles of this type are marked default, any after the first are
				// ignored.
				return s;   // use *first* default style we find
			}
		}

		// Failed to find any style with w:default="1" set ..
		return null;
   }		
}
