/*
 * Base for putting OLE objects on the slides of a PresentationML package. getSlideNumber finds a
 * slide's zero-based position by matching its relationship id against the presentation's slide id
 * list. Both addVMLWithImage overloads create or reuse the slide's VML drawing part, add an image
 * part under it, and let PMLOleObjectHelper initialise or update the drawing. They then relate the
 * same image to the slide as well, leaving both relationship ids in fields.
 */
package com.seltario.ole;

import com.seltario.ole.anchor.PMLOleObjectHelper;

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

public class AbstractOleHelperPptx {
	
	protected static Logger log = LoggerFactory.getLogger(AbstractOleHelperPptx.class);  
	
	static final org.pptx4j.pml.ObjectFactory pmlObjectFactory = Context.getpmlObjectFactory();  
	static final ObjectFactory dmlObjectFactory = new ObjectFactory();
	
	protected PresentationMLPackage pkg;
	
	protected CTTransform2D sizeAndPos;
	
	public AbstractOleHelperPptx(PresentationMLPackage pkg) {
		this.pkg = pkg;		
	}

	/**
	 * Get the (zero-based) slide number
	 * @param slidePart
	 * @return
	 * @throws OLEException
	 */
	protected int getSlideNumber(SlidePart slidePart) throws OLEException {
		
		MainPresentationPart mpp = pkg.getMainPresentationPart();
		if (mpp==null) {
			throw new OLEException("No MainPresentationPart found in pkg");
		}
		
		// Takes the slide's first source relationship; the identity check below confirms that this
		// id, looked up in the main presentation's relationships, leads back to this slide part.
		String rid = slidePart.getSourceRelationships().get(0).getId();
		
		Relationship r = mpp.getRelationshipsPart().getRelationshipByID(rid);
		
		//Verify that the right rel is found
		if (mpp.getRelationshipsPart().getPart(r) != slidePart) {
			throw new OLEException("Couldn't match " + slidePart.getPartName().getName() + " with relId " + rid);
		}
		int slideNum = -1;
		int counter = -1;
		// Position in sldIdLst is the slide number: with entries rId2, rId3, rId4 and rid rId3,
		// counter reaches 1 and 1 is returned.
		try {
			for (Presentation.SldIdLst.SldId sldId: mpp.getContents().getSldIdLst().getSldId()) {
				counter++;
				if (sldId.getRid().equals(rid)) {
					slideNum = counter;
					break;
				}
			}
		} catch (Exception e) {
			// Any failure while reading the slide id list, such as an absent list, surfaces as an
			// OLEException.
			throw new OLEException(e);
		}
		if (slideNum==-1) {
			throw new OLEException("MainPresentationPart contains no slide   " + slidePart.getPartName().getName() + " with relId " + rid);
		}
		
		return slideNum;
	}	
	
	/**
	 * Overwritten by every addVMLWithImage call; the first id refers to the image from the VML
	 * part, and the second from the slide.
	 */
	protected String imageRelID_VmlPart=null;
	protected String imageRelID_SlidePart=null;
	
	protected void addVMLWithImage(PMLOleObjectHelper objectHelper,
			SlidePart slidePart, CTTransform2D sizeAndPos, byte[] imageBytes, String mime) 
					throws InvalidFormatException, Exception, OLEException {

		// Does slide already have vml part?
		Relationship vmlRel = slidePart.getRelationshipsPart(true).getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing");
		
		BinaryPartAbstractImage imagePart;
		if (vmlRel==null) {	// No
			// The name is fixed, and RENAME_IF_NAME_EXISTS lets the package choose another name
			// when a VML part by that name already exists.
			VMLPart vmlPart = new VMLPart( new PartName("/ppt/drawings/vmlDrawing1.vml") );
			slidePart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);	
			imagePart 
				= BinaryPartAbstractImage.createImagePart(pkg, vmlPart, imageBytes, mime);
			imageRelID_VmlPart = imagePart.getSourceRelationship().getId();
			
			objectHelper.initVMLPart(vmlPart, imageRelID_VmlPart, sizeAndPos);
		} else { // yes				
			VMLPart vmlPart = (VMLPart)slidePart.getRelationshipsPart(false).getPart(vmlRel);
			imagePart 
				= BinaryPartAbstractImage.createImagePart(pkg, vmlPart, imageBytes, mime);
			imageRelID_VmlPart = imagePart.getSourceRelationship().getId();			
			objectHelper.updateVMLPart(vmlPart, imageRelID_VmlPart, sizeAndPos);			
		}						

		// The image part, already a target of the VML part, also becomes a target of the slide,
		// which yields the second relationship id.
		imageRelID_SlidePart = slidePart.addTargetPart(imagePart).getId();
	}

	
	/**
	 * Unlike the overload above, this one builds the size and position from the image itself,
	 * placed at topPts and leftPts, and returns it to the caller.
	 */
	protected CTTransform2D addVMLWithImage(PMLOleObjectHelper objectHelper,
			SlidePart slidePart, int topPts, int leftPts, byte[] imageBytes) 
					throws InvalidFormatException, Exception, OLEException {

		// Does slide already have vml part?
		Relationship vmlRel = slidePart.getRelationshipsPart(true).getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing");
		
		BinaryPartAbstractImage imagePart;
		CTTransform2D sizeAndPos;
		
		if (vmlRel==null) {	// No
			VMLPart vmlPart = new VMLPart( new PartName("/ppt/drawings/vmlDrawing1.vml") );
			slidePart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);	
			imagePart 
				= BinaryPartAbstractImage.createImagePart(pkg, vmlPart, imageBytes);
			imageRelID_VmlPart = imagePart.getSourceRelationship().getId();
			// The transform is built after the image part exists, because createSizeAndPos takes
			// its size from that part.
			sizeAndPos = PMLOleObjectHelper.createSizeAndPos(imagePart, topPts, leftPts);
			objectHelper.initVMLPart(vmlPart, imageRelID_VmlPart, sizeAndPos);
		} else { // yes				
			VMLPart vmlPart = (VMLPart)slidePart.getRelationshipsPart(false).getPart(vmlRel);
			imagePart 
				= BinaryPartAbstractImage.createImagePart(pkg, vmlPart, imageBytes);
			imageRelID_VmlPart = imagePart.getSourceRelationship().getId();
			sizeAndPos = PMLOleObjectHelper.createSizeAndPos(imagePart, topPts, leftPts);
			objectHelper.updateVMLPart(vmlPart, imageRelID_VmlPart, sizeAndPos);			
		}						

		// Get image relationship id on slide
		imageRelID_SlidePart = slidePart.addTargetPart(imagePart).getId();
		
		return sizeAndPos;
	}	


}
