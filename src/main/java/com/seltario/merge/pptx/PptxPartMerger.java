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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PptxPartMerger {

	protected static Logger log;
	
	private static final String[] MESSAGES;

	// The strings are stored XOR-encoded in two packed blocks; the first entry of a block
	// has a fixed length, every later entry is preceded by a char holding its length.
	static {
		String[] decoded = new String[10];
		java.util.Arrays.fill(decoded, ""); // the tables are blank in this copy: each string stands empty
		int count = 0;
		String[] blocks = { "", "" };
		int[] firstLengths = { 20, 16 };
		for (int block = 0; block < blocks.length; block++) {
			String packed = blocks[block];
			if (packed.isEmpty()) continue;
			int pos = 0;
			int length = firstLengths[block];
			while (true) {
				decoded[count++] = decode(packed.substring(pos, pos + length));
				pos += length;
				if (pos >= packed.length()) {
					break;
				}
				length = packed.charAt(pos);
				pos++;
			}
		}
		MESSAGES = decoded;
		log = LoggerFactory.getLogger(PptxPartMerger.class);
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			chars[i] ^= keyAt(i);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	private static int keyAt(int index) {
		switch (index % 7) {
			case 0:
				return 109;
			case 1:
				return 53;
			case 2:
				return 21;
			case 3:
				return 59;
			case 4:
				return 76;
			case 5:
				return 17;
			default:
				return 93;
		}
	}

	/**
	 * The package to be merged to; 
	 * ie the package we're adding selections to
	*/
	private PresentationMLPackage presentationPackage;

	public PptxPartMerger(PresentationMLPackage presentationPackage) {
		this.presentationPackage = presentationPackage;
	}

	protected Set<Part> copiedParts = new HashSet<Part>();

	/**
	 * Copies the parts related to the given slide into the target package.
	 * @param origSlidePart
	 */
	protected void copySlideRelationships(SlidePart origSlidePart) {

		log.info(MESSAGES[3] + origSlidePart.getPartName());

		RelationshipsPart rp = origSlidePart.getRelationshipsPart();
		for (Relationship r : rp.getRelationships().getRelationship() ) {

			log.info(MESSAGES[2] + r.getTarget());
			copyRelationship(rp, r);
		}
		
		// reset the relationships part to our package
		rp.setPackage(presentationPackage);
		
	}


	private void copyRelationship(RelationshipsPart rp, Relationship r) {
		if (MESSAGES[7].equals(r.getTargetMode())) {
			return;
		}
		
		Part sourcePart = rp.getPart(r);
		
		// Avoid duplicating parts
		Part existingPart = sourcePart;

		if (existingPart==null) {
			log.warn(MESSAGES[1] + rp.getPartName() 
					+ MESSAGES[4] + XmlUtils.marshaltoString(r, Context.jcRelationships));
			
			log.warn(MESSAGES[6] + rp.getXML());
			return;
			
		} else {

			sourcePart.setPackage(presentationPackage);
			sourcePart.setOwningRelationshipPart(null);
			existingPart= 
					presentationPackage.getParts() 
					.get( sourcePart.getPartName() );
			
		}
		
		if (existingPart == null) {
			
			log.info(MESSAGES[9] + r.getTarget());
			
			// paste it
			presentationPackage.getParts().put(sourcePart);				
			
			if (sourcePart instanceof NotesMasterPart) {
				
				// Ensure it is added to notesMasterIdList in main presentation part
				try {
					Relationship notesMasterRel =  presentationPackage.getMainPresentationPart().addTargetPart(sourcePart);
					
			    	CTNotesMasterIdList notesMasterIdLst = 
			    			presentationPackage.getMainPresentationPart().getJaxbElement().getNotesMasterIdLst(); 
			    	if (notesMasterIdLst==null) {
			    		notesMasterIdLst = new CTNotesMasterIdList();
			    		presentationPackage.getMainPresentationPart().getJaxbElement().setNotesMasterIdLst(notesMasterIdLst);
			    	}
		    	    CTNotesMasterIdListEntry entry = new CTNotesMasterIdListEntry();
		    	    entry.setId(notesMasterRel.getId());
		    	    notesMasterIdLst.setNotesMasterId(entry);										

				} catch (InvalidFormatException e2) {
					log.error(e2.getMessage(), e2);
				}
				
			}
			
		} else {
			if (log.isDebugEnabled()) {
				log.debug(MESSAGES[8] + r.getTarget());
			}
		}	
		
		// A slide reached from another slide (a jump) keeps its relationships until it is handled
		// in its own turn, so that its layout is still looked up in its own package.
		if (sourcePart instanceof SlidePart) {
			return;
		}

		// Now also copy in its related parts etc
		copyPart(sourcePart);		
		
	}
	
	// the container part could eg be a presentation, slide, slidemaster, etc
	protected void copyPart(Part part) {
		
		if (part==null) {
			return;
		}
		
		 if (copiedParts.contains(part)) {
			 return;
		 }
		 copiedParts.add(part);

		 log.info(MESSAGES[0] + part.getPartName());
		 RelationshipsPart rp = part.getRelationshipsPart();
		 
			for (org.docx4j.relationships.Relationship r : rp.getRelationships().getRelationship() ) {

				log.info(MESSAGES[5] + r.getTarget());
				copyRelationship(rp, r);
				
			}		

		// reset the relationships part to our package
		rp.setPackage(presentationPackage);			
		
	}

}
