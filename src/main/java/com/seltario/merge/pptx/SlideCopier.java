/*
 * Copies a slide's related parts into a target presentation package by walking relationships.
 * copySlide visits each relationship of the slide, and copyRelationship moves the target part into
 * the package. It registers the part unless a part with that name already exists, then calls
 * copyPart, which recurses into that part's own relationships. The copiedParts set stops repeated
 * visits when relationships form cycles. The logger and message strings are set up in the static
 * initializer.
 */
package com.seltario.merge.pptx;

import java.util.HashSet;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.NotesMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.CTNotesMasterIdList;
import org.pptx4j.pml.CTNotesMasterIdListEntry;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlideCopier {

	/**
	 * Not final: assigned in the static block only after messages has been built.
	 */
	protected static Logger logger;
	
	private PresentationMLPackage presentationPackage;


	public SlideCopier(PresentationMLPackage presentationPackage) {

		this.presentationPackage = presentationPackage; 
		
	}
	
    /**
     * Each relationship is handled before the slide's relationships part is re-homed.
     */
    protected void copySlide(SlidePart slidePart) {
    	logger.info(messages[4] + slidePart.getPartName() );
    	
    	RelationshipsPart rp = slidePart.getRelationshipsPart();
    	
		// Copy each related part across
		for (Relationship r : rp.getRelationships().getRelationship() ) {		
			logger.info(messages[8] + r.getTarget());
			copyRelationship(rp, r);
		} 
		

		rp.setPackage(presentationPackage);  // fix the RelationshipsPart package

    }	
    
    private void copyRelationship(RelationshipsPart rp, Relationship r) {
		
		// Relationships whose target mode equals this fixed entry have no part to copy and are
		// skipped.
		if (messages[5].equals(r.getTargetMode())) return;
		
		Part part = rp.getPart(r);
		// An unresolvable target is logged with the relationship and the source XML, and skipped
		// without stopping the other relationships.
		if (part==null) {
			logger.warn( messages[2] + rp.getPartName() + messages[9]
					+ XmlUtils.marshaltoString(r, Context.jcRelationships) );
			logger.warn(  messages[0]+  rp.getXML() );
			return;
		}
			
		// detach the part from its source package
		part.setPackage(presentationPackage);
		// Cleared so the part no longer points back into its source package.
		part.setOwningRelationshipPart(null);

		// Parts are matched by name only; if a part with this name already exists, the incoming
		// part is not registered but its relationships are still followed below.
		Part existingPart = presentationPackage.getParts().get( part.getPartName() );

		if (existingPart == null) {

			logger.info( messages[7] + r.getTarget());
						
			// register the part in the target package
			presentationPackage.getParts().put(part);  
			
			// Special case: a notes master must also be listed in presentation.xml
			if (part instanceof NotesMasterPart) {
				
				//presentation.xml includes a ref to notesMaster (1 only)				
				Relationship newRel;
				try {
					// The notes master ID list refers to the new relationship's ID, so the
					// relationship must be created first.
					newRel = presentationPackage.getMainPresentationPart().addTargetPart(part);
					
		    		// p:presentation::notesMasterIdLst
		    		Presentation presentation = presentationPackage.getMainPresentationPart().getJaxbElement();

		    		CTNotesMasterIdList notesMasterIdLst = presentation.getNotesMasterIdLst();
		    		if (notesMasterIdLst==null) {
		    			notesMasterIdLst = new CTNotesMasterIdList();
		    			presentation = presentationPackage.getMainPresentationPart().getJaxbElement();
		    			presentation.setNotesMasterIdLst(notesMasterIdLst);
		    		}
		    		CTNotesMasterIdListEntry notesMaster = new CTNotesMasterIdListEntry();
		    		notesMaster.setId(newRel.getId());
		    		// This sets the list's single entry, so any earlier notes master reference is
		    		// replaced.
		    		notesMasterIdLst.setNotesMasterId(notesMaster);

				} catch (InvalidFormatException e) {
					// On failure the part stays registered but is not listed in presentation.xml.
					logger.error(e.getMessage(), e);
				}			
				
			}
			
		} else if (logger.isDebugEnabled()) {
			logger.debug(  messages[1] + r.getTarget());
		}
		
		// Runs for both new and already-present parts.
		copyPart(part);
    }

    protected void copyPart(Part part) {	
		if (part==null) {
			return;
		}
		// The set is checked before recursing, so a part reached twice through a cycle is only
		// walked once.
		if (copiedParts.contains(part)) {
			return;
		} else {
			copiedParts.add(part);
		}
		
		
		logger.info(messages[3] + part.getPartName()  );

	    RelationshipsPart rp = part.getRelationshipsPart();
	    
		for (Relationship r : rp.getRelationships().getRelationship() ) {		
			logger.info(messages[6] + r.getTarget());
			copyRelationship(rp, r);
		} 

		rp.setPackage(presentationPackage); 
	}
    
    /**
     * Contains parts which we have already copied
     */
    protected Set<Part> copiedParts = new HashSet<Part>(); 


	private static final String[] messages;

	static {
		// The first call fills both packed slots; the second and third decode those into the ten
		// message entries, with the third starting at the index the second returned.
		String[] packed = new String[2];
		unpack("", 23, new int[] {110, 68, 115, 55, 43, 56, 104}, packed, 0);
		int[] key = new int[] {32, 61, 71, 19, 18, 116, 76};
		String[] decoded = new String[10];
		int count = unpack(packed[1], 13, key, decoded, 0);
		unpack(packed[0], 7, key, decoded, count);
		messages = decoded;
		logger = LoggerFactory.getLogger(SlideCopier.class);
	}

	// Splits length-prefixed segments out of data, XORs each with a rotating key
	// and stores them from index onwards; returns the next free index
	private static int unpack(String data, int firstLength, int[] key, String[] out, int index) {
		// Only the first segment's length is passed in. Every later length is the char that
		// follows the previous segment.
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The key position restarts at 0 for each segment. With a 7-entry key, char 9 of a
				// segment is XORed with key[2].
				chars[i] = (char) (chars[i] ^ key[i % key.length]);
			}
			out[index++] = new String(chars).intern();
			pos += length;
			// Reaching the end exactly after a segment ends the loop; otherwise the next char is
			// read as a length.
			if (pos >= data.length()) {
				return index;
			}
			length = data.charAt(pos);
			pos++;
		}
	}
}
