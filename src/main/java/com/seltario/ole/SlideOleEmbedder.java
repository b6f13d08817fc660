/*
 * Embeds an image for an OLE object into a slide of a presentation package, and finds a slide's
 * position in the presentation. Both embedding methods look up the slide's VML part by
 * relationship type or create one. They then create an image part linked from that VML part and
 * let the PMLOleObjectHelper initialise or update the VML markup with the new relationship id.
 * Finally they link the same image part from the slide itself. The two relationship ids are kept
 * in fields, so they describe only the most recent embedding call; messages and part names come
 * from a string table built once in the static block.
 */
package com.seltario.ole;

import com.seltario.ole.anchor.PMLOleObjectHelper;

import java.util.Iterator;

import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.ObjectFactory;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlideOleEmbedder {
	
	protected static Logger log = LoggerFactory.getLogger(SlideOleEmbedder.class);
	    
	
	static final org.pptx4j.pml.ObjectFactory pmlFactory = Context.getpmlObjectFactory();
	static final ObjectFactory dmlFactory = new ObjectFactory();	
	
	/**
	 * Filled by the static block; use sites pick entries by fixed index, so changing the chunk
	 * order changes which message or part name each site gets.
	 */
	private static final String[] STRINGS;
	
	static {
		// Decode the packed string table
		String[] packed = new String[2];
		unpack("", '\u0103', new int[] {43, 121, 72, 42, 126, 55, 55}, packed, 0);
		String[] strings = new String[9];
		int[] key = {64, 11, 41, 12, 124, 56, 17};
		// The returned count makes the second unpack continue at the next free index right after
		// the first set of strings.
		int count = unpack(packed[0], '\f', key, strings, 0);
		unpack(packed[1], '$', key, strings, count);
		STRINGS = strings;
	}
	
	protected PresentationMLPackage pptPackage;
	protected CTTransform2D transform;
	
	/**
	 * Set by each embedding call: vmlImageRelId is the image's id in the VML part's relationships,
	 * slideImageRelId its id in the slide's; both stay null until a call sets them.
	 */
	protected String vmlImageRelId = null;
	protected String slideImageRelId = null;
	
	public SlideOleEmbedder(PresentationMLPackage pptSrcPackage) {
		
		this.pptPackage = pptSrcPackage;
		
	}
	
	/**
	 * Splits a packed string into length-prefixed chunks, each XORed with the key,
	 * and stores them in out from start on. Returns the next free index.
	 */
	private static int unpack(String packed, int firstLength, int[] key, String[] out, int start) {
		int count = start;
		int pos = 0;
		int length = firstLength;
		// After the first chunk, each chunk is preceded by one char holding its length: a length
		// char of 3 takes the next three chars, XORs char k with key[k % key.length], and then
		// reads the following char as the next length; the loop ends when pos reaches the end of
		// the packed string.
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				chars[k] = (char) (chars[k] ^ key[k % key.length]);
			}
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}
	
	protected int findSlideIndex(SlidePart slidePart) throws OLEException {
		
		MainPresentationPart pptMainPart = pptPackage.getMainPresentationPart();
		if (pptMainPart == null) {
			throw new OLEException(STRINGS[7]);
		}
		
		// Expects the slide part to have at least one source relationship and takes the first as
		// the link from the main presentation part.
		String slideRelId = slidePart.getSourceRelationships().get(0).getId();			
		
		Relationship rel = pptMainPart.getRelationshipsPart().getRelationshipByID(slideRelId);
		try {
			// Confirms that the id resolves to this very slide part in the main part's
			// relationships, so the index search below cannot match another slide.
			if (pptMainPart.getRelationshipsPart().getPart(rel)!=slidePart) {
				throw new OLEException(STRINGS[1] + slidePart.getPartName().getName() 
						+ STRINGS[0] + slideRelId);
			}
		} catch (Exception e1) {
			throw e1;
		}
		
		        
        // What index is this slide?
        int slideIndex=-1;
        // Starts at -1 so the first sldId entry yields index 0.
        int counter=-1;
        try {
        	
    		Iterator<Presentation.SldIdLst.SldId> slideIds = pptMainPart.getContents().getSldIdLst().getSldId().iterator();
            while (slideIds.hasNext() ) {
            	
                Presentation.SldIdLst.SldId sldId = slideIds.next();
                counter++;
                
                if (sldId.getRid().equals(slideRelId) ) {
                    slideIndex = counter;
    				break;
                }
				
            }
        } catch (Exception e) {
        	throw new OLEException( e);
        }
        
        // Reached when no sldId entry carries the slide's relationship id.
        if (slideIndex==-1) {
        	throw new OLEException(STRINGS[8] + slidePart.getPartName().getName() 
        			+ STRINGS[3] + slideRelId);		        	
        }
        
        return slideIndex;		
	}
	
	
	
	protected void embedImage(PMLOleObjectHelper embedder, SlidePart slidePart, CTTransform2D xfrm, byte[] imageBytes, String imageFilename) 
			throws InvalidFormatException, Exception, OLEException {
		
		RelationshipsPart rp = slidePart.getRelationshipsPart(true);
		boolean foundVmlPart;
		VMLPart vmlPart;
		
		// An existing VML part is reused, so a second object on the same slide goes through
		// updateVMLPart instead of initVMLPart.
		Relationship vmlRel = rp.getRelationshipByType(STRINGS[5]); 
		if (vmlRel==null) {
			// Create the VML part
			foundVmlPart = false;
			vmlPart = new VMLPart(new PartName(STRINGS[4]));
			// RENAME_IF_NAME_EXISTS lets the fixed part name be adjusted when a part under that
			// name already exists in the package.
			slidePart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		} else {
			foundVmlPart = true;
			vmlPart = (VMLPart)slidePart.getRelationshipsPart(false).getPart(vmlRel);
		}
		// The image is created as a target of the VML part before the markup is written, because
		// its relationship id is what initVMLPart or updateVMLPart receives.
		BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(pptPackage, vmlPart, imageBytes, imageFilename)	;
		vmlImageRelId = imagePart.getSourceRelationship().getId();
		
		// Insert the OLE object (with image: which we've already added)
		if (foundVmlPart) {
			embedder.updateVMLPart(vmlPart, vmlImageRelId, xfrm);	
		} else {
			embedder.initVMLPart(vmlPart, vmlImageRelId, xfrm);			
		}
		
		
		// Insert SlidePart Image part
		Relationship rel = slidePart.addTargetPart(imagePart);
		// This id comes from the slide's relationships part, separate from the VML part's, so the
		// two ids are tracked in separate fields.
		slideImageRelId = rel.getId();
		
	}
	
	
	/**
	 * Unlike embedImage, takes no transform: createSizeAndPos derives it from the image part at
	 * the given position, and the caller gets it back.
	 */
	protected CTTransform2D embedImageScaled(PMLOleObjectHelper embedder, SlidePart slidePart, int left, int top, byte[] imageBytes) 
			throws InvalidFormatException, Exception, OLEException {
		
		RelationshipsPart rp = slidePart.getRelationshipsPart(true);
		boolean foundVmlPart;
		VMLPart vmlPart;
		BinaryPartAbstractImage imagePart;
		CTTransform2D imageTransform;
		
		// Same lookup-or-create flow as embedImage, using its own string entries for the
		// relationship type and the part name.
		Relationship vmlRel = rp.getRelationshipByType(STRINGS[2]); 
		if (vmlRel==null) {
			
			// Create the VML part
			foundVmlPart = false;
			vmlPart = new VMLPart(new PartName(STRINGS[6]));
			slidePart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			// Add an image part
			imagePart = BinaryPartAbstractImage.createImagePart(pptPackage, vmlPart, imageBytes)	;
			vmlImageRelId = imagePart.getSourceRelationship().getId();
			
			// Scale it for insertion
			imageTransform = PMLOleObjectHelper.createSizeAndPos(imagePart, top, left);
			
			// Insert the OLE object (with image)
			embedder.initVMLPart(vmlPart, vmlImageRelId, imageTransform);
			
		} else {			
			// Or if exists, add the image part to it
			foundVmlPart = true;
			vmlPart = (VMLPart)slidePart.getRelationshipsPart(false).getPart(vmlRel);
			
			// Add an image part
			imagePart = BinaryPartAbstractImage.createImagePart(pptPackage, vmlPart, imageBytes)	;
			vmlImageRelId = imagePart.getSourceRelationship().getId();
			
			// Scale it for insertion
			imageTransform = PMLOleObjectHelper.createSizeAndPos(imagePart, top, left);
			
			embedder.updateVMLPart(vmlPart, vmlImageRelId, imageTransform);
			
		}
		
		// Insert SlidePart Image part
		Relationship rel = slidePart.addTargetPart(imagePart);
		slideImageRelId = rel.getId();
		
		return imageTransform;
		
	}

}
