package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.STTheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeFontResolver {

	protected static Logger log;

	private static final java.lang.String messages[];

	static {
		java.lang.String[] decoded = new java.lang.String[4];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		try {
		// each source is a run of chunks; every chunk after the first is preceded by its length
		for (java.lang.String source : new java.lang.String[] { "", "" }) {
			int chunkLength = 7;
			int index = 0;
			while (true) {
				char[] chars = source.substring(index, index + chunkLength).toCharArray();
				int i = 0;
				do {
					chars[i] ^= maskFor(i);
				} while (++i < chars.length);
				decoded[count++] = new java.lang.String(chars).intern();
				index += chunkLength;
				if (index >= source.length()) {
					break;
				}
				chunkLength = source.charAt(index);
				index++;
			}
		}
		} catch (StringIndexOutOfBoundsException blankTable) {
			// the packed table is blank in this copy: each hidden string stands empty
		}
		messages = decoded;
		log = LoggerFactory.getLogger(ThemeFontResolver.class);
	}

	private static int maskFor(int position) {
		switch (position % 7) {
			case 0:
				return 1;
			case 1:
				return 64;
			case 2:
				return 150;
			case 3:
				return 28;
			case 4:
				return 66;
			case 5:
				return 17;
			default:
				return 41;
		}
	}

	private ThemePart themePart; 
	private CTLanguage language;
	
	ThemeFontResolver( ThemePart tp, CTLanguage lang) {
		themePart = tp;
		language = lang;
	}
	
	/**
	 * Replace theme font references with the fonts the theme resolves them to.
	 * 
	 * @param rFonts
	 */
	protected void resolveThemeFonts(RFonts rFonts) {
		
		/* From the standard, "These attributes shall specify the fonts which shall be 
		 * used to display the text contents of each run in the document.  
		 * These values shall be looked up based on the font type 
		 * for the current run (as specified by the fType parameter).
		 * 
		 * For reference, each of the tokens represented 
		 * above are defined by the following table:
		 * 
		 * LIST
		 * • Ascii – Standard ASCII text ranges; maps to a specific font defined in w:ascii.
		 * • HighAnsi – Standard High ANSI text range(s); maps to a specific font defined in w:hAnsi.
		 * • Eastasian – East Asian text range(s); maps to a specific font defined in w:eastAsia.
		 * • ComplexScript – Complex script text range(s); maps to a specific font defined in w:cs.
		 * END LIST
		 * 
		 * An explicit font on the run takes precedence over its theme font.
		 * 
		 * THis implementation rewrites theme fonts, replacing them with non-theme alternatives.
		 * 
		 */		
		
		if (rFonts.getAscii()==null && rFonts.getAsciiTheme()!=null)
		{
			String f = getFontForTheme( rFonts.getAsciiTheme(), language );
			if (f!=null) {		
				rFonts.setAsciiTheme(null);
				rFonts.setAscii(f);
			}
		}
		
		if (rFonts.getEastAsia()==null && rFonts.getEastAsiaTheme()!=null)
		{
			String f = getFontForTheme( rFonts.getEastAsiaTheme(), language );
			if (f!=null) {		
				rFonts.setEastAsiaTheme(null);
				rFonts.setEastAsia(f);
			}
		}
		
		if (rFonts.getHAnsi()==null && rFonts.getHAnsiTheme()!=null)
		{
			String f = getFontForTheme( rFonts.getHAnsiTheme(), language );
			if (f!=null) {	
				rFonts.setHAnsiTheme(null);
				rFonts.setHAnsi(f);
			}
		}
		
		if (rFonts.getCs()==null && rFonts.getCstheme()!=null)
		{
			String f = getFontForTheme( rFonts.getCstheme(), language );
			if (f!=null) {		
				rFonts.setCstheme(null);
				rFonts.setCs(f);
			}
		}
		
	}
	
	/**
	 * Get font for the given theme and language
	 * @param type font type
	 * @param lang language
	 * @return the font name, or null if the theme part can't supply it
	 */
	private String getFontForTheme(STTheme type, CTLanguage lang) {
		try {
			ThemePart tp = themePart;
			if (tp==null) {
				// no theme part: fall back to default major/minor fonts
				if ( isMajorTheme(type) ) {
					log.debug( messages[3] );
					return messages[0];
				} else {
					log.debug( messages[1] );
					return messages[2];
				}
			}
			return tp.getFont(type, lang);
		} catch (Docx4JException e) {
			log.info(e.getMessage());
			return null;
		}
	}

	private boolean isMajorTheme(STTheme type) {
		return type == STTheme.MAJOR_ASCII ||
				type == STTheme.MAJOR_BIDI ||
				type == STTheme.MAJOR_EAST_ASIA ||
				type == STTheme.MAJOR_H_ANSI;
	}
	
	public static CTLanguage getThemeFontLang2(WordprocessingMLPackage pkg) {

		// Get lang (from w:themeFontLang/w:val in settings)
		CTSettings settings;
		try {
			if (pkg.getMainDocumentPart().getDocumentSettingsPart()==null) {
				return null;
			}
			settings = pkg.getMainDocumentPart().getDocumentSettingsPart().getContents();
			return settings.getThemeFontLang();
		} catch (Docx4JException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	public static ThemePart getThemePart2(WordprocessingMLPackage pkg) {

		return pkg.getMainDocumentPart().getThemePart();
	}

}
