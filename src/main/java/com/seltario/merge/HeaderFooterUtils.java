package com.seltario.merge;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.SectPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers that strip or replace a section's header and footer references according to an
 * HfBehaviour.
 */
public class HeaderFooterUtils {

	protected static Logger log = LoggerFactory.getLogger(HeaderFooterUtils.class);	

	
	
	
	/**
	 * Removes every headerReference, of any type, from the imported section. A null or DEFAULT
	 * behaviour, or a null sectPr, leaves the section untouched. For NONE, a new empty header part
	 * is added and referenced as the section's default header.
	 */
	public static void clearHeader(BlockRange.HfBehaviour behaviour, WordprocessingMLPackage wordMLPackage, 
			SectPr sectPrImported) throws InvalidFormatException {
		
		// Early return
		if (behaviour==null
			|| behaviour.equals(BlockRange.HfBehaviour.DEFAULT)
			|| sectPrImported==null ) {
			return;
		}
		
		List<CTRel> hdrFtrRefs = sectPrImported.getEGHdrFtrReferences();		
		// Matches are collected first and removed afterwards, because removing inside the for-each
		// over hdrFtrRefs would throw ConcurrentModificationException.
		List<CTRel> refsToClear = new ArrayList<CTRel>();
		for (CTRel rel : hdrFtrRefs ) {
			if (rel instanceof HeaderReference) {
				refsToClear.add(rel);
			}
		}
		for (CTRel rel : refsToClear) {
			hdrFtrRefs.remove(rel);
		}
		
		if (behaviour.equals(BlockRange.HfBehaviour.NONE)) {
			// Ok, here we actually need to create an empty header
			
			Relationship relationship = createHeaderPart(wordMLPackage);
			log.debug("created header with rel " + relationship.getId());
			createHeaderReference(sectPrImported, relationship);
			
		}		
		
	}

	
	
	/**
	 * Footer counterpart of clearHeader, with the same rules for null, DEFAULT and NONE.
	 */
	public static void clearFooter(BlockRange.HfBehaviour behaviour, WordprocessingMLPackage wordMLPackage, 
			SectPr sectPrImported) throws InvalidFormatException {
		

		
		// Early return
		if (behaviour==null
			|| behaviour.equals(BlockRange.HfBehaviour.DEFAULT)
			|| sectPrImported==null ) {
			return;
		}
		
		List<CTRel> hdrFtrRefs = sectPrImported.getEGHdrFtrReferences();		
		List<CTRel> refsToClear = new ArrayList<CTRel>();
		for (CTRel rel : hdrFtrRefs ) {
			if (rel instanceof FooterReference) {
				refsToClear.add(rel);
			}
		}
		for (CTRel rel : refsToClear) {
			hdrFtrRefs.remove(rel);
		}
		
		if (behaviour.equals(BlockRange.HfBehaviour.NONE)) {
			// Ok, here we actually need to create an empty footer
			
			Relationship relationship = createFooterPart(wordMLPackage);
			log.debug("created footer with rel " + relationship.getId());
			createFooterReference(sectPrImported, relationship);
			
		}		
	}	
	
	
	
	/**
	 * Creates a header part holding one empty paragraph and attaches it to the main document part.
	 * The returned relationship's id is what a headerReference must carry. If building the content
	 * throws, the error is only printed and the part is still attached.
	 */
	static Relationship createHeaderPart(WordprocessingMLPackage wordprocessingMLPackage)
			throws InvalidFormatException {

		HeaderPart headerPart = new HeaderPart();

		try {
			headerPart.setJaxbElement(emptyHdr(wordprocessingMLPackage,
					headerPart));
		} catch (Exception e) {
			e.printStackTrace();
		}


		// renamed where the merged package already holds a part of that name
		return wordprocessingMLPackage.getMainDocumentPart()
				.addTargetPart(headerPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
	}


	/**
	 * Create a headerReference defining this header
	 * 
	 * @param sectPr
	 * @param relationship
	 * @throws InvalidFormatException
	 */
	public static void createHeaderReference(SectPr sectPr,
			Relationship relationship) throws InvalidFormatException {

		HeaderReference headerReference = Context.getWmlObjectFactory()
				.createHeaderReference();

		headerReference.setId(relationship.getId());
		
		// we only support DEFAULT for now
		headerReference.setType(HdrFtrRef.DEFAULT);
		// Appended without removing existing references. clearHeader removes the headerReferences
		// before calling this.
		sectPr.getEGHdrFtrReferences().add(headerReference);
	}

	
	
	

	/**
	 * Create an empty header template, to act as the basis for a
	 * particular section's header.
	 * 
	 * @param wordprocessingMLPackage
	 * @param sourcePart
	 * @return
	 * @throws Exception
	 */

	public static Hdr emptyHdr(WordprocessingMLPackage wordprocessingMLPackage, Part sourcePart) throws Exception {

		org.docx4j.wml.Hdr hdr =  Context.getWmlObjectFactory()
				.createHdr();
		
		// One empty paragraph gives the part block-level content instead of leaving it empty.
		hdr.getEGBlockLevelElts().add(Context.getWmlObjectFactory()
				.createP());
		
		return hdr;
	}

	
	
	/** 
	 * Create a footer, add the part to the document 
	 * return the Relationship
	 */
	static Relationship createFooterPart(WordprocessingMLPackage wordprocessingMLPackage)
			throws InvalidFormatException {

		// Same pattern as createHeaderPart: a failure building the content is printed and the part
		// is attached anyway.
		FooterPart footerPart = new FooterPart();

		try {
			footerPart.setJaxbElement(emptyFtr(wordprocessingMLPackage,
					footerPart));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// renamed where the merged package already holds a part of that name
		return wordprocessingMLPackage.getMainDocumentPart()
				.addTargetPart(footerPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
	}
	
	public static void createFooterReference(SectPr sectPr,
			Relationship relationship) throws InvalidFormatException {

		FooterReference footerReference = Context.getWmlObjectFactory()
				.createFooterReference();

		footerReference.setId(relationship.getId());
	
		// we only support DEFAULT for now
		footerReference.setType(HdrFtrRef.DEFAULT);
		sectPr.getEGHdrFtrReferences().add(footerReference);
	}

	public static Ftr emptyFtr(WordprocessingMLPackage wordprocessingMLPackage, Part sourcePart) throws Exception {

		Ftr ftr =  Context.getWmlObjectFactory()
				.createFtr();
		
		ftr.getEGBlockLevelElts().add(Context.getWmlObjectFactory()
				.createP());

		return ftr;
	}

	



}
