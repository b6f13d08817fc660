/*
 * Holds one source PresentationMLPackage plus a chosen, ordered list of its SlideParts for
 * merging. Every constructor follows the same order: load the contents of all parts, optionally
 * rewriting slides that contain AlternateContent, then build a SlideRenamer with a key from a
 * counter shared by all instances and call doIt, then store the package and select slides.
 * Selection walks the presentation's sldIdLst and resolves each relationship id to a SlidePart
 * through the main presentation part's relationships. The constructors differ only in which slides
 * they keep: all of them, a list of 0-based indexes, everything from a start index, or a start
 * index with a count.
 */
package com.seltario.merge.pptx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMResult;

import org.apache.commons.io.IOUtils;
import org.docx4j.XmlUtils;
import org.docx4j.events.PackageIdentifier;
import org.docx4j.jaxb.JaxbValidationEventHandler;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.Sld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A "view" of a range of slides of a PresentationMLPackage.
 */
public class SlideRange implements PackageIdentifier {
	
	protected static Logger log = LoggerFactory.getLogger(SlideRange.class);

	private String name;
	public String name() {
		return name;	
	}
	public void setName(String name) {
		this.name = name;	
	}	
	
	// Underlying pkg
    private PresentationMLPackage pmlPkg;
    protected PresentationMLPackage getUnderlyingPkg() {
    	return pmlPkg;
    }
	
    // Parts being used
	private List<SlidePart> m_Contents;
	/**
	 * Returns the internal list itself, so callers see and share the same SlideParts.
	 */
	protected List<SlidePart> getContents() {
		return m_Contents;
	}
	
	// Range operation
	private int start, count;
	
	/**
	 * Static, so each construction across all instances gets the next key: 1, 2, 3 and so on.
	 */
	static int presN=0;
	private int getPresentationKey() {
		presN++;
		return presN;
	}
	
	/**
	 * Keeps every slide in sldIdLst order; count ends up equal to the number of slides.
	 */
	public SlideRange(PresentationMLPackage pmlPkg) throws MergePptxException {
		
		loadPartContents(pmlPkg);
		
		SlideRenamer sr = new SlideRenamer(pmlPkg, getPresentationKey());
		sr.doIt();
		
		this.pmlPkg = pmlPkg;
		
		m_Contents = new ArrayList<SlidePart>();
		
		MainPresentationPart presentation = pmlPkg.getMainPresentationPart();
		RelationshipsPart rels = presentation.getRelationshipsPart();	
		
		Presentation.SldIdLst sldIdLst = presentation.getJaxbElement().getSldIdLst();
		for (Presentation.SldIdLst.SldId sldId : sldIdLst.getSldId() ) {			
			String relId = sldId.getRid();
			m_Contents.add(
				(SlidePart)rels.getPart(relId)
			);
		}
		
		start = 0;
		count = m_Contents.size();
		
	}
	
	/**
	 * slideNumber holds 0-based indexes; an index out of range is logged and skipped, and count
	 * counts only slides found, so {0, 5} on a three-slide deck gives count 1. A repeated index
	 * adds the same SlidePart twice.
	 */
	public SlideRange(PresentationMLPackage pmlPkg, int[] slideNumber) throws MergePptxException {
		
		loadPartContents(pmlPkg);
		
		SlideRenamer sr = new SlideRenamer(pmlPkg, getPresentationKey());
		sr.doIt();
		
		// Must be set before the loop below, because getSlide reads pmlPkg from this field.
		this.pmlPkg = pmlPkg;
		
		m_Contents = new ArrayList<SlidePart>();

		count = 0;

		for (int i=0; i<slideNumber.length; i++) {
			
			SlidePart p = getSlide(slideNumber[i]);
			if (p!=null) {
				m_Contents.add(p);
				count++;
			}
		}
		
	}	
	
	/**
	 * count is total slides minus start, so with five slides and start 2 the range holds slides 2,
	 * 3 and 4 and count is 3.
	 */
	public SlideRange(PresentationMLPackage pmlPkg, int start) throws MergePptxException {
		
		loadPartContents(pmlPkg);
		
		SlideRenamer sr = new SlideRenamer(pmlPkg, getPresentationKey());
		sr.doIt();
		
		this.pmlPkg = pmlPkg;
		
		m_Contents = new ArrayList<SlidePart>();
		
		// Range operation
		this.start=start;
		
		MainPresentationPart presentation = pmlPkg.getMainPresentationPart();
		RelationshipsPart rels = presentation.getRelationshipsPart();	

		int i = 0;
		Presentation.SldIdLst sldIdLst = presentation.getJaxbElement().getSldIdLst();
		for (Presentation.SldIdLst.SldId sldId : sldIdLst.getSldId() ) {
			if (i>=start) {
				String relId = sldId.getRid();
				m_Contents.add(
					(SlidePart)rels.getPart(relId)
				);

			}	
			i++;
			
		}
		
		this.count = i - start;
		
	}	

	/**
	 * count is stored as given rather than as the number found; with four slides, start 2 and
	 * count 5, only slides 2 and 3 are added while count stays 5.
	 */
	public SlideRange(PresentationMLPackage pmlPkg, int start, int count) throws MergePptxException {
		
		loadPartContents(pmlPkg);
		
		SlideRenamer sr = new SlideRenamer(pmlPkg, getPresentationKey());
		sr.doIt();
		
		this.pmlPkg = pmlPkg;
		
		m_Contents = new ArrayList<SlidePart>();
		
		// Range operation
		this.start=start;
		this.count=count;
		
		MainPresentationPart presentation = pmlPkg.getMainPresentationPart();
		RelationshipsPart rels = presentation.getRelationshipsPart();	

		int i = 0;
		Presentation.SldIdLst sldIdLst = presentation.getJaxbElement().getSldIdLst();
		for (Presentation.SldIdLst.SldId sldId : sldIdLst.getSldId() ) {
			// Stops the walk once the index passes start + count - 1, so later slides are never
			// resolved.
			if (i>=start + count) {
				// after the range
				break;
			}
			if (i>=start) {
				String relId = sldId.getRid();
				m_Contents.add(
					(SlidePart)rels.getPart(relId)
				);

			}	
			i++;
			
		}
		
	}	

	
	/**
	 * Returns the slide at 0-based position n in sldIdLst order, or null with an error logged when
	 * n is past the end.
	 */
	private SlidePart getSlide(int n) {
		
		MainPresentationPart presentation = pmlPkg.getMainPresentationPart();
		RelationshipsPart rels = presentation.getRelationshipsPart();	
		
		Presentation.SldIdLst sldIdLst = presentation.getJaxbElement().getSldIdLst();
		
		Presentation.SldIdLst.SldId sldId = null;
		try {
			sldId = sldIdLst.getSldId().get(n);
		} catch ( IndexOutOfBoundsException e) {
			log.error("Presentation has fewer slides than (0-based) " + n);
			return null;
		}
		String relId = sldId.getRid();
		return (SlidePart)rels.getPart(relId);

		
	}

	private void loadPartContents(PresentationMLPackage pmlPkg) throws MergePptxException {
		
		// The fallback rewrite is off unless the docx4j property
		// MergePptx.AlternateContentFallback is set to true.
		boolean alternateContentFallback = org.docx4j.Docx4jProperties.getProperty("MergePptx.AlternateContentFallback", false);
		
		for (Map.Entry<PartName, Part> e : pmlPkg.getParts().getParts().entrySet()) {
			
			Part p = e.getValue();
			log.info(p.getPartName().getName());
			
			if (p instanceof JaxbXmlPart) {
				
				
				Object jaxbElement = ((JaxbXmlPart)p).getJaxbElement();

				if (alternateContentFallback && p instanceof SlidePart) {					
					
					// The check is a plain substring match on the marshalled slide XML, so any
					// occurrence of the text, in an element or anywhere else, triggers the
					// rewrite.
					String slideXml = XmlUtils.marshaltoString(jaxbElement, true, Context.jcPML);
					if (slideXml.contains("AlternateContent")) {
						log.debug("Processing for AlternateContent: " + slideXml);
						Sld preprocessedSlide;
						try {
							preprocessedSlide = alternateContentWorkaround(slideXml);
							((SlidePart)p).setJaxbElement(preprocessedSlide);						
						} catch (Exception e1) {
							log.error("AlternateContentFallback" +"\n" + e1.getMessage(), e1);
							// A failed rewrite aborts construction of the whole SlideRange.
							throw new MergePptxException("AlternateContentFallback", e1);
						}
					}
				}				
				
			} else 
				if (p instanceof BinaryPart) {
					
					// Force load of all binary parts,  bytes
					// so they aren't lazily loaded later if at all
					((BinaryPart)p).getBuffer();
					
				} else {
					
					// Parts that are neither JAXB XML nor binary are only logged here, not loaded.
					log.error("Force load for " + p.getClass().getName());
					
				}
			
		}
	}
	
	/**
	 * Parses the slide XML into a DOM, runs the docx4j markup-compatibility preprocessor XSLT over
	 * it and unmarshals the result as a fresh Sld with the PresentationML JAXB context.
	 */
	private Sld alternateContentWorkaround(String slideXml) 
			throws JAXBException, IOException, SAXException, ParserConfigurationException, TransformerConfigurationException, Docx4JException {

		InputStream is = IOUtils.toInputStream(slideXml, "UTF-8");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so the XSLT can match elements by their namespaces.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(is);

		// OK, proactively pre-process to remove any AlternateContent
		log.info("proactively pre-processing to remove any AlternateContent");
		JaxbValidationEventHandler eventHandler = new JaxbValidationEventHandler();
		eventHandler.setContinue(true);

		DOMResult result = new DOMResult();
		Templates mcPreprocessorXslt = JaxbValidationEventHandler.getMcPreprocessor();
		XmlUtils.transform( doc, mcPreprocessorXslt, null, result); 

		// The transformed DOM replaces the parsed one, so the unmarshal below sees the
		// preprocessed slide.
		doc = (Document) result.getNode();

		// Finally, unmarshall the document
		Unmarshaller u = Context.jcPML.createUnmarshaller();

		return (Sld) u.unmarshal( doc );
	}	
        
}
