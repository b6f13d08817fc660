/*
 * Builds a list of slide parts from one presentation package, picked in the order of the main
 * presentation's slide id list. Each constructor first asks every part in the package for its
 * content via logParts, then runs PptxSlideMerger.mergeMainPresentation with a fresh id from the
 * static counter, and only then resolves slides through the main presentation part's
 * relationships. The four constructors select all slides, explicit indices, a start and count, or
 * a start to the end. The presentation field must be set before loadSlide runs, since loadSlide
 * reads it.
 */
package com.seltario.merge.pptx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.docx4j.events.PackageIdentifier;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.Parts;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A range of slides taken from a single presentation package.
 *
 */
public class SlideRange implements PackageIdentifier {
	
	/**
	 * Built once at class load by decodeStrings; entry 0 prefixes the missing-slide error in
	 * loadSlide and entry 1 prefixes the unknown-part error in logParts.
	 */
	private static final String[] STRINGS = decodeStrings();

	protected static Logger log = LoggerFactory.getLogger(SlideRange.class);	
	
	/**
	 * Takes every slide in id-list order, so startIndex is 0 and count is the number of slides
	 * found.
	 */
	public SlideRange(PresentationMLPackage pmlPkg ) throws MergePptxException {
		this.logParts( pmlPkg);
		(new PptxSlideMerger(pmlPkg, nextId())).mergeMainPresentation();
		
		presentation = pmlPkg;
		slides = new ArrayList<SlidePart>();
		MainPresentationPart pp = (MainPresentationPart)pmlPkg.getMainPresentationPart();

		RelationshipsPart rp = pp.getRelationshipsPart();

		Presentation mainPres = (Presentation)pp.getJaxbElement();
		// Each slide id's relationship id is resolved through the main part's relationships, and a
		// target that is not a SlidePart fails the cast with ClassCastException.
		for (Presentation.SldIdLst.SldId sldId : mainPres.getSldIdLst().getSldId()) {
			String rId=sldId.getRid();
			SlidePart sp = (SlidePart)rp.getPart(rId);
			slides.add(sp);
		}
		startIndex = 0;
		count = slides.size();
	}
	
	/**
	 * Indices are zero-based and taken in the given order, so a repeated index adds the same slide
	 * twice; startIndex keeps its default of 0.
	 */
	public SlideRange(PresentationMLPackage pmlPkg, int[] slidesToCopy) throws MergePptxException {
		
		this.logParts( pmlPkg);
		(new PptxSlideMerger(pmlPkg, nextId())).mergeMainPresentation();
		
		presentation = pmlPkg;
		
		slides = new ArrayList<SlidePart>();
		count = 0;
		
		for (int i=0; i< slidesToCopy.length; i++) {
			SlidePart sp = loadSlide(slidesToCopy[i]);
			// loadSlide returns null for an index outside the list, so count ends up as the number
			// of slides actually added, not the array length.
			if (sp!=null) { // the requested slide may not exist
				slides.add(sp);
				count++;
			}
		}
	}

	/**
	 * For example, startIndex 2 and count 3 on ten slides keeps positions 2, 3 and 4; count is
	 * stored as passed even when fewer slides exist.
	 */
	public SlideRange(PresentationMLPackage pmlPkg, int startIndex, int count) throws MergePptxException {
		this.logParts( pmlPkg);
		(new PptxSlideMerger(pmlPkg, nextId())).mergeMainPresentation();
		
		this.presentation = pmlPkg;
		this.slides = new ArrayList<SlidePart>();
		this.startIndex = startIndex;
		this.count = count;

		MainPresentationPart pp = (MainPresentationPart)pmlPkg.getMainPresentationPart();

		RelationshipsPart rp = pp.getRelationshipsPart();

		Presentation mainPres = (Presentation)pp.getJaxbElement();

		int currentSlideNum = 0;
		for (Presentation.SldIdLst.SldId sldId : mainPres.getSldIdLst().getSldId()) {
			// Stops scanning once the end of the window is passed, since no later slide can be
			// selected.
			if (currentSlideNum >= startIndex + count) {
				break;
			}
			if (currentSlideNum >= startIndex) {
				String rId=sldId.getRid();
				SlidePart sp = (SlidePart)rp.getPart(rId);
				slides.add(sp);
			}
			currentSlideNum++;
		}
	}

	/**
	 * Takes every slide from startIndex to the end; with ten slides and startIndex 4, positions 4
	 * to 9 are kept and count becomes 10 minus 4, which is 6.
	 */
	public SlideRange(PresentationMLPackage pmlPkg, int startIndex) throws MergePptxException {
		this.logParts( pmlPkg);
		(new PptxSlideMerger(pmlPkg, nextId())).mergeMainPresentation();
		
		presentation = pmlPkg;
		
		slides = new ArrayList<SlidePart>();
		this.startIndex = startIndex;
		MainPresentationPart pp = (MainPresentationPart)pmlPkg.getMainPresentationPart();

		RelationshipsPart rp = pp.getRelationshipsPart();

		Presentation mainPres = (Presentation)pp.getJaxbElement();

		int currentSlideNum = 0;
		for (Presentation.SldIdLst.SldId sldId : mainPres.getSldIdLst().getSldId()) {
			if (currentSlideNum >= startIndex) {
				String rId=sldId.getRid();
				SlidePart sp = (SlidePart)rp.getPart(rId);
				slides.add(sp);
			}
			currentSlideNum++;
		}
		this.count = currentSlideNum-startIndex;
	}

	/**
	 * A negative or too-large index makes List.get throw IndexOutOfBoundsException, which is
	 * logged and turned into a null result.
	 */
	private SlidePart loadSlide(int slideNum) {
		
		MainPresentationPart pp = (MainPresentationPart)presentation.getMainPresentationPart();

		RelationshipsPart rp = pp.getRelationshipsPart();

		Presentation mainPres = (Presentation)pp.getJaxbElement();
		
		SlidePart sp = null;
		Presentation.SldIdLst.SldId sldId;
			try {
				sldId = mainPres.getSldIdLst().getSldId().get(slideNum);
			} catch (IndexOutOfBoundsException e) {
				log.error(STRINGS[0] + slideNum);
				return sp;
			}
			String rId = sldId.getRid();
			sp = (SlidePart)rp.getPart(rId);
			return sp;
	}
		
	/**
	 * Delegates to the main presentation part to find the section that holds the given slide.
	 */
	protected CTSection getSection2(SlidePart slidePart) { 
		return presentation.getMainPresentationPart().getSection(slidePart);
	}

	private String name;
	public String name() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	private PresentationMLPackage presentation;
	protected PresentationMLPackage getPresentation() {
		return presentation;
	}

	private List<SlidePart> slides;
	protected List<SlidePart> getSlides() {
		return slides;
	}

	private int startIndex;
	/**
	 * Number of slides in the range; for the explicit-index constructor it counts only the slides
	 * that were found.
	 */
	private int count;

	/**
	 * return the next proposed available ID
	 */
	private int nextId() {
		// Pre-increment, so the first id handed out is 1; the counter is static, so each
		// construction of any SlideRange gets a new value.
		return ++idCounter;
	}

	static int idCounter = 0;
	
	/**
	 * Logs each part's name and asks XML parts for their JAXB element and binary parts for their
	 * buffer; any other part type is logged as an error and left as is.
	 */
	private void logParts(PresentationMLPackage pmlp) throws MergePptxException {
		
		Parts ps = pmlp.getParts();
		
		Map<PartName, Part> pm = ps.getParts();
		
 		for (Map.Entry<PartName, Part> entry : pm.entrySet() ) {
			Part p = entry.getValue();
 			log.info(p.getPartName().getName());
 			if (p instanceof JaxbXmlPart) {
 				((JaxbXmlPart)p).getJaxbElement();
 			} else if (p instanceof BinaryPart) {
 				((BinaryPart)p).getBuffer();
 			} else {
 				log.error(STRINGS[1] + p.getClass().getName()); 
 			}
		}
		
	}

	/**
	 * Decodes the length-prefixed, XOR-encoded log message chunks.
	 */
	private static String[] decodeStrings() {
		// The first chunk is 45 characters long; after each chunk, one character whose code gives
		// the next chunk's length precedes it, and decoded chunks fill out in order.
		String[] out = new String[2];
		int n = 0;
		String src = "";
		int pos = 0;
		int len = 45;
		while (true) {
			out[n++] = decode(src.substring(pos, pos + len));
			pos += len;
			if (pos >= src.length()) {
				break;
			}
			len = src.charAt(pos);
			pos++;
		}
		return out;
	}

	private static String decode(String chunk) {
		// Each character is XORed with a seven-entry key chosen by its position modulo 7, and the
		// result is interned.
		int[] key = { 97, 81, 18, 109, 91, 59, 9 };
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 7]);
		}
		return new String(chars).intern();
	}
}
