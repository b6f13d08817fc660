/*
 * Builds a StyleTree from three inputs: the style ids the main document part reports as in use,
 * every style definition in the styles part keyed by id, and the ids of the default paragraph and
 * character styles. Virtual styles for the document defaults are created in the styles part before
 * its definitions are read.
 */
package org.docx4j.openpackaging.parts.WordprocessingML;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.wml.Style;

public class StyleTreeCreator {

	protected static Logger log = Logger.getLogger(StyleTreeCreator.class);	
	
	private static final String infoMessage = "";
	
	public static StyleTree createStyleTree(
			MainDocumentPart mdp,
			StyleDefinitionsPart stylesPart) {
		
		
		log.info(infoMessage);
		
		List<String> styles = new ArrayList<String>();
		
		
		// Document style names
		// -------------------
		// This gives us a map of styleIds, which we add to a list:
		try {
			
			
			// Only the map keys (style ids) are kept; the values are ignored.
			Iterator<? extends java.util.Map.Entry<String, ?>> documentStyleIterator 
				= mdp.getStylesInUse().entrySet().iterator();
			while (documentStyleIterator.hasNext() ) {
				java.util.Map.Entry<String, ?> pairs 
					= documentStyleIterator.next();
                styles.add(pairs.getKey());
			}
			
			
			// Create virtual styles for the document defaults
			stylesPart.createVirtualStylesForDocDefaults();
			
	
		} catch (Docx4JException e) {
			// The error is only logged, so the tree is still built from whatever ids were
			// collected.
			log.error(e); 
		}		

		
		// Style dependency tree 
		// -------------------
		
		// Default paragraph and character styles
		Style dp = stylesPart.getDefaultParagraphStyle(); 
		Style dc = stylesPart.getDefaultCharacterStyle();
		
		Map<String, Style> styleDefs 
				= new java.util.HashMap<String, Style>(); 
		for( Style s : ((org.docx4j.wml.Styles)stylesPart.getJaxbElement()).getStyle() ) {
		
			// If two definitions share a styleId, the later one replaces the earlier.
			styleDefs.put(s.getStyleId(), s);
		}
		
		// Both default styles are dereferenced here, so the styles part must supply them.
		StyleTree styleTree = new StyleTree(
				styles, styleDefs,
				dp.getStyleId(),
				dc.getStyleId() );
		
		
		return styleTree;
			
	}
}
