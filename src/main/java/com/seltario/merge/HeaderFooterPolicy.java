/*
 * Adjusts the header and footer references of one section (a docx4j SectPr) according to a
 * behaviour mode. A null or DEFAULT mode leaves the section alone. Any other mode strips the
 * existing header or footer references. NONE then creates a new part holding one empty paragraph,
 * registers it on the package's main document part, records it in the caller's map under its
 * relationship id, and adds a DEFAULT-type reference to it. The log messages and the logger are
 * set up once, in the static initializer.
 */
package com.seltario.merge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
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

public class HeaderFooterPolicy {
	
		/**
		 * Keeps the caller's maps by reference, so the parts added later by addHeaderPart and
		 * addFooterPart are visible to whoever built this policy.
		 */
		HeaderFooterPolicy(Map<String, HeaderPart> headerParts, Map<String, FooterPart> footerParts) {

			this.headerParts = headerParts;
			this.footerParts = footerParts;
			
		}
	/**
	 * Keyed by the relationship id that addTargetPart returns; the section references carry the
	 * same id.
	 */
	private Map<String, HeaderPart> headerParts;
	private Map<String, FooterPart> footerParts;
	
	/**
	 * Logger
	 */
	protected static Logger log;
	
	public void applyHeader(BlockRange.HfBehaviour hfmode, WordprocessingMLPackage targetPackage, SectPr sectPr)
			throws InvalidFormatException {
		
		// This check comes before the debug dump because marshalling a null SectPr for the log
		// would fail.
		if (sectPr==null) {
			log.debug(messages[5]);
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug(messages[0] + XmlUtils.marshaltoString(sectPr) );
			log.debug(messages[3] + (hfmode == null ? null : hfmode.value()) );
		}
		
		// DEFAULT (or no mode): leave the section untouched
		if (hfmode==null || hfmode.equals(BlockRange.HfBehaviour.DEFAULT)) {

			if (log.isDebugEnabled() && sectPr.getTitlePg()!=null && sectPr.getTitlePg().isVal() ) {
				log.debug(messages[2]);
			}
			return;
		} 

		if (log.isDebugEnabled() && sectPr.getTitlePg()!=null && sectPr.getTitlePg().isVal() ) {
			log.debug(messages[1]);
		}
		
		// Dropping titlePg means the section no longer asks for a separate first-page header or
		// footer. This also affects footers, and applyFooter never clears it itself.
		sectPr.setTitlePg(null);
			
		List<CTRel> hfRefs = sectPr.getEGHdrFtrReferences();	
		
		// remove the existing header references
		List<CTRel> toremove = new ArrayList<CTRel>();
		
		// Matches are collected first and removed afterwards, because removing from hfRefs while
		// iterating over it would throw ConcurrentModificationException. For example, refs [header
		// default, header first, footer default] in NONE mode end as [footer default, new header
		// default].
		for (CTRel rel : hfRefs) {
			if (rel instanceof HeaderReference ) {
				toremove.add(rel);
			}
		}
		
		for (CTRel rel : toremove ) {
			hfRefs.remove(rel);
		}
		
		// NONE: replace with an empty default header
		if (hfmode.equals(BlockRange.HfBehaviour.NONE)) {
			Relationship documentPartRelationship = addHeaderPart(targetPackage);	
			log.debug(messages[4] + documentPartRelationship.getId() );
			addHeaderReference(sectPr, documentPartRelationship);
		}
	}

	public void applyFooter(BlockRange.HfBehaviour hfmode, WordprocessingMLPackage targetPackage, SectPr sectPr)
			throws InvalidFormatException {
		
		// The mode is tested before the null check here. With a DEFAULT mode a null sectPr
		// therefore returns without logging, and with no change to titlePg.
		if (hfmode==null || hfmode.equals(BlockRange.HfBehaviour.DEFAULT)
				) {
			return;
		} 
	
		if (sectPr==null) {
			return;
		}

		List<CTRel> hfRefs = sectPr.getEGHdrFtrReferences();	
				
		// remove the existing footer references
		List<CTRel> toremove = new ArrayList<CTRel>();

		for (CTRel rel : hfRefs) {
			if (rel instanceof FooterReference ) {
				toremove.add(rel);
			}
		}		
		
		for (CTRel rel : toremove ) {
			hfRefs.remove(rel);
		}
		
		// NONE: replace with an empty default footer
		if (hfmode.equals(BlockRange.HfBehaviour.NONE)) {
			Relationship documentPartRelationship = addFooterPart(targetPackage);	
			log.debug(messages[4] + documentPartRelationship.getId() );
			addFooterReference(sectPr, documentPartRelationship);
		}
		
	}
	
    Relationship addHeaderPart(WordprocessingMLPackage targetPackage) throws InvalidFormatException {
		
    	HeaderPart part = new HeaderPart();
		try {
			part.setJaxbElement( createHeader(targetPackage, part) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The relationship returned here supplies the id that links the map entry to the section
		// reference added afterwards.
		Relationship documentPartRelationship = targetPackage.getMainDocumentPart().addTargetPart(part); 
		
		headerParts.put(
				documentPartRelationship.getId(), part);
						
		return documentPartRelationship;		
	}

	public void addHeaderReference(SectPr sectPr, Relationship documentPartRelationship)
			throws InvalidFormatException {
		
		HeaderReference headerReference  = Context.getWmlObjectFactory().createHeaderReference();
		headerReference.setId(documentPartRelationship.getId());
		// Only a DEFAULT-type reference is added, so with titlePg cleared the one empty header
		// serves every page of the section.
		headerReference.setType(HdrFtrRef.DEFAULT);		
		sectPr.getEGHdrFtrReferences().add(headerReference);
		
	}	

	public Hdr createHeader (WordprocessingMLPackage targetPackage, Part thePart) throws Exception {
		
		Hdr hdr = Context.getWmlObjectFactory().createHdr();
		// The header body gets a single empty paragraph, so the new part has content while showing
		// nothing.
		hdr.getEGBlockLevelElts().add(  Context.getWmlObjectFactory().createP() );	
				
		return hdr;
	}	
	
	
    /**
     * This mirrors addHeaderPart: the footer built by createFooter is attached to the main
     * document part and stored in footerParts under its new relationship id.
     */
    Relationship addFooterPart(WordprocessingMLPackage targetPackage) throws InvalidFormatException {
		
    	FooterPart part = new FooterPart();
		try {
			part.setJaxbElement( createFooter(targetPackage, part) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		Relationship documentPartRelationship = targetPackage.getMainDocumentPart().addTargetPart(part); 
		
		footerParts.put(
				documentPartRelationship.getId(), part);
						
		return documentPartRelationship;		
	}

	public void addFooterReference(SectPr sectPr, Relationship documentPartRelationship)
			throws InvalidFormatException {
		
		FooterReference footerReference  = Context.getWmlObjectFactory().createFooterReference();
		footerReference.setId(documentPartRelationship.getId());
		footerReference.setType(HdrFtrRef.DEFAULT);		
		sectPr.getEGHdrFtrReferences().add(footerReference);
		
	}
	
	public Ftr createFooter(WordprocessingMLPackage targetPackage, Part thePart) throws Exception {
		
		Ftr ftr = Context.getWmlObjectFactory().createFtr();
		ftr.getEGBlockLevelElts().add(  Context.getWmlObjectFactory().createP() );	
				
		return ftr;
	}
	/**
	 * Filled once by the static block below. Indices 0 to 5 are used by applyHeader and
	 * applyFooter.
	 */
	private static final String[] messages;
	static {
		// decodes the log messages: length-prefixed chunks, each XORed with a 7-value key
		String[] strs = new String[6];
		int count = 0;
		String s = "";
		int length = s.length();
		char c = 20;
		int pos = -1;
		outer:
		while (true) {
			pos++;
			String chunk = s.substring(pos, pos + c);
			int mode = -1;
			while (true) {
				char[] ca = chunk.toCharArray();
				int j = 0;
				do {
					int cipher;
					switch (j % 7) {
					case 0:
						cipher = 192;
						break;
					case 1:
						cipher = 99;
						break;
					case 2:
						cipher = 12;
						break;
					case 3:
						cipher = 110;
						break;
					case 4:
						cipher = 148;
						break;
					case 5:
						cipher = 107;
						break;
					default:
						cipher = 121;
						break;
					}
					ca[j] = (char)(ca[j] ^ cipher);
					j++;
				} while (j < ca.length);
				String decoded = new String(ca).intern();
				// Mode -1 handles the first chunk of the first source and re-enters the outer loop
				// for each later chunk. When that source is used up, the state is reset to a
				// second source, and mode 0 then reads its chunks in the inner loop until it
				// breaks out of both loops.
				switch (mode) {
				case 0:
					strs[count++] = decoded;
					pos += c;
					if (pos < length) {
						c = s.charAt(pos);
						break;
					}
					break outer;
				default:
					strs[count++] = decoded;
					pos += c;
					if (pos < length) {
						c = s.charAt(pos);
						continue outer;
					}
					s = "";
					length = s.length();
					c = 24;
					pos = -1;
					break;
				}
				pos++;
				chunk = s.substring(pos, pos + c);
				mode = 0;
			}
		}
		messages = strs;
		// The logger is assigned only after the messages are built. Class initialization completes
		// before any method runs, so log is set by the time it is used.
		log = LoggerFactory.getLogger(HeaderFooterPolicy.class);
	}

}
