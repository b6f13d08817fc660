/*
 * Strips header or footer references from a section's properties and, for the NONE behaviour, puts
 * back one empty default header or footer. removeHeaders and removeFooters gather the matching
 * references from the section's shared header/footer reference list and delete them. For NONE they
 * then call addHeaderPart or addFooterPart, which builds an empty part and relates it to the main
 * document part. The returned relationship goes to addHeaderReference or addFooterReference, which
 * link the section to it by id. A null or DEFAULT behaviour leaves the section unchanged.
 */
package com.seltario.merge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

public class HeaderFooterHelper {
	
	/**
	 * Behaviours other than DEFAULT and NONE remove every header reference and add nothing in
	 * their place.
	 */
	public static void removeHeaders(BlockRange.HfBehaviour hfBehaviour, WordprocessingMLPackage pkg, SectPr sectPr) 
			throws InvalidFormatException {
    	
        if (hfBehaviour!=null
        		&& !hfBehaviour.equals(BlockRange.HfBehaviour.DEFAULT)) {

			List<CTRel> hdrFtrRefs = sectPr
					.getEGHdrFtrReferences();

			// iterate over hdrFtrRefs to get headers
			List<CTRel> headers = new ArrayList<CTRel>();
			// Matches are collected into a separate list first, so the reference list is not
			// changed while it is being iterated; footer references fail the instanceof test and
			// stay.
			for (Iterator<CTRel> iterator = hdrFtrRefs.iterator(); iterator
					.hasNext();) {
				CTRel hdrFtrRef = iterator.next();
				if (hdrFtrRef instanceof org.docx4j.wml.HeaderReference) {
					headers.add(hdrFtrRef);
				}
			}

			// delete those headers
			for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
				CTRel hdrFtrRef = (CTRel) iterator.next();

				// Removal is by object from the section's live list, so the change applies
				// directly to sectPr.
				hdrFtrRefs.remove(hdrFtrRef);
			}
			
			// replace them with a single empty default header
			if (hfBehaviour.equals(BlockRange.HfBehaviour.NONE) ) {
				// addHeaderPart runs first because the relationship id it returns is what the new
				// reference stores.
				HeaderFooterHelper.addHeaderReference(sectPr, HeaderFooterHelper.addHeaderPart(pkg));
			}


		}

	}
	
	public static void removeFooters(BlockRange.HfBehaviour hfBehaviour, WordprocessingMLPackage pkg,  SectPr sectPr) 
			throws InvalidFormatException {
    	
        // Mirrors removeHeaders, but for footer references.
        if (hfBehaviour!=null
        		&& !hfBehaviour.equals(BlockRange.HfBehaviour.DEFAULT)) {


			List<CTRel> hdrFtrRefs = sectPr
					.getEGHdrFtrReferences();

			// iterate over hdrFtrRefs to get footers
			List<CTRel> footers = new ArrayList<CTRel>();
			for (Iterator<CTRel> iterator = hdrFtrRefs.iterator(); iterator
					.hasNext();) {
				CTRel hdrFtrRef = iterator.next();
				if (hdrFtrRef instanceof org.docx4j.wml.FooterReference) {
					footers.add(hdrFtrRef);
				}
			}

			// delete those footers
			for (Iterator iterator = footers.iterator(); iterator.hasNext();) {
				CTRel hdrFtrRef = (CTRel) iterator.next();

				hdrFtrRefs.remove(hdrFtrRef);
			}

			// replace them with a single empty default footer
			if (hfBehaviour.equals(BlockRange.HfBehaviour.NONE) ) {
				HeaderFooterHelper.addFooterReference(sectPr, HeaderFooterHelper.addFooterPart(pkg));
			}

		}

	}    
    static Relationship addHeaderPart(WordprocessingMLPackage pkg)
    			throws InvalidFormatException {

		HeaderPart part = new HeaderPart();

		// If building the content throws, the stack trace is printed and the part is still added,
		// with no content set.
		try {
			part.setJaxbElement(createHeader(pkg, part));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Add the part, with the rels
		return pkg.getMainDocumentPart().addTargetPart(part);

	}
	
	public static void addHeaderReference(SectPr sectPr, Relationship rel) throws InvalidFormatException {
		
		org.docx4j.wml.ObjectFactory factory = Context.getWmlObjectFactory();
		
		HeaderReference headerReference = factory.createHeaderReference();
		// Only the relationship id is stored, so rel must come from the main document part's
		// relationships, as addHeaderPart's does.
		headerReference.setId(rel.getId());
		headerReference.setType(HdrFtrRef.DEFAULT);
		sectPr.getEGHdrFtrReferences().add(headerReference);
		
	}

	public static Hdr createHeader(WordprocessingMLPackage pkg, Part sourcePart)
			throws Exception {

		Hdr hdr = Context.getWmlObjectFactory().createHdr();
		// The content is one empty paragraph; pkg and sourcePart are not used.
		hdr.getEGBlockLevelElts().add(Context.getWmlObjectFactory().createP());

		return hdr;
	}

	static Relationship addFooterPart(WordprocessingMLPackage pkg) throws InvalidFormatException {
		
		FooterPart part = new FooterPart();

		try {
			// As in addHeaderPart, a failure here only prints the stack trace before the part is
			// added.
			part.setJaxbElement(createFooter(pkg, part));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Add the part, with the rels
		return pkg.getMainDocumentPart().addTargetPart(part);

		
	}
	
	public static void addFooterReference(SectPr sectPr, Relationship rel) throws InvalidFormatException {
		org.docx4j.wml.ObjectFactory factory = Context.getWmlObjectFactory();
		
		FooterReference footerReference = factory.createFooterReference();
		footerReference.setId(rel.getId());
		// The DEFAULT type makes this the section's main footer.
		footerReference.setType(HdrFtrRef.DEFAULT);
		sectPr.getEGHdrFtrReferences().add(footerReference);
	}
	

	public static Ftr createFooter(WordprocessingMLPackage pkg, Part sourcePart)
			throws Exception {

		Ftr ftr = Context.getWmlObjectFactory().createFtr();
		// As in createHeader, the content is one empty paragraph.
		ftr.getEGBlockLevelElts().add(Context.getWmlObjectFactory().createP());

		return ftr;
	}

}
