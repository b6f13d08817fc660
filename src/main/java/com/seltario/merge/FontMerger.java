/*
 * Builds one font table for the target package from the font tables of source documents.
 * mergeFontTable must run first: it clones a source table, relates the clone to the main document
 * part, and indexes its fonts by name, which mergeFonts later reads to append only names not yet
 * present. For each kept font, copyFontRel relates the embedded font parts to the target table and
 * rewrites the font's relationship ids.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FontTablePart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.wml.FontRel;
import org.docx4j.wml.Fonts;

public class FontMerger {
	
	WordprocessingMLPackage wmlPackage;
	
	FontTablePart targetFontTable;
	
	public FontMerger(WordprocessingMLPackage wmlPackage) {
		this.wmlPackage = wmlPackage;
		
	}
	
	/**
	 * Font name to kept Font; duplicate names in the first table leave the last one here.
	 */
	Map<String, Fonts.Font> fontsByName;
	
	public void mergeFontTable(FontTablePart part) throws InvalidFormatException {
		
		if (part==null) {
			throw new InvalidFormatException(errorMessage);
		}
		
		// Clone it 
		targetFontTable = (org.docx4j.openpackaging.parts.WordprocessingML.FontTablePart)CopyGeneric.cloneJaxbXmlPart( part );
		wmlPackage.getMainDocumentPart().addTargetPart(targetFontTable);
		
		fontsByName = new HashMap<String, Fonts.Font>();
		
		// Store all fonts which we retain
		Fonts fonts = targetFontTable.getJaxbElement();
		
		Iterator<Fonts.Font> it = fonts.getFont().iterator();
		while( it.hasNext() ) {
			Fonts.Font font = it.next();
			fontsByName.put(font.getName(), font);
			
			// The cloned font's relationship ids still point into the source table's
			// relationships, so they are resolved against part, then rewritten.
			copyEmbeddedFonts(part, font);
		
		}		
	}
	
	protected void mergeFonts(FontTablePart part) throws InvalidFormatException {
		
		Fonts fonts = part.getJaxbElement();
		
		Iterator<Fonts.Font> it = fonts.getFont().iterator();
		while( it.hasNext() ) {
			
			Fonts.Font font = it.next();
			
			// Exact name match: if the target holds Arial and the source lists Arial and Calibri,
			// only Calibri is appended.
			if (fontsByName.get( font.getName() )==null) {
				// The source's own Font object is added, so copyFontRel's id rewrite changes it in
				// both tables.
				targetFontTable.getJaxbElement().getFont().add(font);
				fontsByName.put(font.getName(), font);
				
				copyEmbeddedFonts(part, font);
			} 
			
		}
	}
	
	private void copyEmbeddedFonts(FontTablePart part, Fonts.Font font)
			throws InvalidFormatException {
		copyFontRel( part,  font.getEmbedBold() );
		copyFontRel( part,  font.getEmbedBoldItalic() );
		copyFontRel( part,  font.getEmbedItalic() );
		copyFontRel( part,  font.getEmbedRegular() );
	}	
	
	private void copyFontRel(FontTablePart part, FontRel fontRel) throws InvalidFormatException {
		
		if (fontRel==null) return;
		
		// Any other part type under this id throws ClassCastException.
		ObfuscatedFontPart fontPart = (ObfuscatedFontPart)part.getRelationshipsPart().getPart(fontRel.getId());
		
		// Ensure the font data is loaded
		fontPart.getBuffer();
		
		// RENAME_IF_NAME_EXISTS gives the part a new name on a clash; the returned relationship's
		// id replaces the font's old one.
		fontRel.setId( targetFontTable.addTargetPart(fontPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS).getId() );
		
	}
	
	private static final String errorMessage;

	static {
		// XOR-decode the error message
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 44;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 243;
					break;
				case 3:
					key = 238;
					break;
				case 4:
					key = 27;
					break;
				case 5:
					key = 71;
					break;
				default:
					key = 253;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		errorMessage = new String(chars).intern();
	}

}
