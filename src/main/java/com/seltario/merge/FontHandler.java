/*
 * Keeps a single font table for the merged package. init clones the first source's table and
 * attaches it to the main document part, and mergeFontTables then adds only fonts whose names are
 * not yet present, as tracked in toFontsMap. For each font taken in, its embedded font files are
 * added under the target table and the font's relationship ids are pointed at the new
 * relationships. init must run before mergeFontTables, which reads the fields init sets.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FontTablePart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.FontRel;
import org.docx4j.wml.Fonts;

public class FontHandler  {

	public FontHandler(WordprocessingMLPackage newDoc) {
		this.newDoc = newDoc;
	}

	// Handle fonts
	Map<String, Fonts.Font> toFontsMap;
	WordprocessingMLPackage newDoc;
	
	FontTablePart targetFontTable;
	
	
	public void init(FontTablePart fromFontTablePart) throws InvalidFormatException {

		if (fromFontTablePart==null) {
			throw new InvalidFormatException("FontTablePart was null");
		}

		targetFontTable = (FontTablePart) CopyGeneric.cloneJaxbXmlPart(fromFontTablePart);
		newDoc.getMainDocumentPart().addTargetPart(targetFontTable);
		
		toFontsMap = new HashMap<String, Fonts.Font>();
		for (org.docx4j.wml.Fonts.Font f : targetFontTable.getJaxbElement().getFont()) {
			toFontsMap.put(f.getName(), f);
			handleEmbeddings(fromFontTablePart, f);
		}

	}
	
	protected void mergeFontTables(FontTablePart fromFontTablePart) throws InvalidFormatException {
		
		for (org.docx4j.wml.Fonts.Font f : fromFontTablePart.getJaxbElement().getFont()) {
			
			// a font with the same name which is already there is kept as is
			if (toFontsMap.get(f.getName())==null) {
				
				targetFontTable.getJaxbElement().getFont().add(f);		
				toFontsMap.put(f.getName(), f);				
				handleEmbeddings(fromFontTablePart, f);
				
			}
		}
	}


	private void handleEmbeddings(FontTablePart fromFontTablePart, org.docx4j.wml.Fonts.Font f) throws InvalidFormatException {
		handleEmbedding(fromFontTablePart, f.getEmbedBold() );
		handleEmbedding(fromFontTablePart, f.getEmbedBoldItalic() );
		handleEmbedding(fromFontTablePart, f.getEmbedItalic() );
		handleEmbedding(fromFontTablePart, f.getEmbedRegular() );
	}
	
	private void handleEmbedding(FontTablePart fromFontTablePart, FontRel fontRel) throws InvalidFormatException {
		if (fontRel == null) return;
		
		ObfuscatedFontPart fontPart = (ObfuscatedFontPart)fromFontTablePart.getRelationshipsPart().getPart(fontRel.getId());
		fontPart.getBuffer();
		// RENAME_IF_NAME_EXISTS lets embedded-font parts with the same name from different sources
		// coexist under the target table, and the font entry takes the id returned here because
		// source ids need not match.
		Relationship newRel = targetFontTable.addTargetPart(fontPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		fontRel.setId( newRel.getId() );
	}


}
