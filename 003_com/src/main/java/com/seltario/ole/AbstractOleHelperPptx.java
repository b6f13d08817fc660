/*
 * Base class for placing OLE objects on PresentationML slides. getSlideNumber turns a SlidePart
 * into its zero-based position in the presentation's slide id list by matching relationship ids.
 * The two addVMLWithImage overloads store the preview image in the slide's VML drawing part,
 * creating that part on first use and updating it after that. The image is then also linked from
 * the slide itself. Each call caches the image's relationship id as seen from the VML part and as
 * seen from the slide in two fields, which callers read afterwards.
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
	 * Result is zero-based: if the slide's rel id matches the third sldId entry, counter reaches 2
	 * and 2 is returned; no match throws OLEException.
	 */
	protected int getSlideNumber(SlidePart slidePart) throws OLEException {

		MainPresentationPart mpp = pkg.getMainPresentationPart();
		if (mpp==null) {
			throw new OLEException("No MainPresentationPart found in pkg");
		}

		// The slide's first source relationship is taken as the one from the main presentation
		// part; the check below throws if that id resolves to a different part.
		String rid = slidePart.getSourceRelationships().get(0).getId();
		Relationship r   = mpp.getRelationshipsPart().getRelationshipByID(rid);
		if (mpp.getRelationshipsPart().getPart(r)!=slidePart) {  // slightly cautious
			throw new OLEException("Couldn't match " + slidePart.getPartName().getName() + " with relId " + rid );
		}

		int slideNum = -1;
		// Starts at -1 so the first increment yields index 0; slideNum stays -1 as a not-found
		// sentinel.
		int counter = -1;
		// Any exception while reading the slide id list, such as a NullPointerException when there
		// is no sldIdLst, is rethrown as OLEException.
		try {
			for ( Presentation.SldIdLst.SldId sldId : mpp.getContents().getSldIdLst().getSldId()) {
				counter++;
				if (sldId.getRid().equals(rid)) {
					slideNum = counter;
					break;
				}
			}
		} catch (Exception e) {
			throw new OLEException(e);
		}


		if (slideNum==-1) {
			throw new OLEException("MainPresentationPart contains no slide   " + slidePart.getPartName().getName() + " with relId " + rid);
		}

		return slideNum;
	}


	/** Local state, caching some values from
	 * the vmlPart.
	 *
	 */
	protected String imageRelID_VmlPart=null;
	/**
	 * Both ids are overwritten by every addVMLWithImage call: the VmlPart one names the image in
	 * the VML part's relationships, the SlidePart one names the same image in the slide's.
	 */
	protected String imageRelID_SlidePart=null;


	/**
	 * Variant where the caller supplies the transform and the image mime type.
	 */
	protected void addVMLWithImage(PMLOleObjectHelper objectHelper,
			SlidePart slidePart, CTTransform2D sizeAndPos, byte[] imageBytes, String mime) throws InvalidFormatException, Exception, OLEException {


		// getRelationshipsPart(true) creates the slide's relationships part if it is absent; a
		// null result then means the slide has no VML drawing yet.
		Relationship vmlRel = slidePart.getRelationshipsPart(true).getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing");

		BinaryPartAbstractImage imagePart;

		if (vmlRel==null) {

			// RENAME_IF_NAME_EXISTS gives the new part another name if this fixed name is already
			// used elsewhere in the package.
			VMLPart vmlPart = new VMLPart(new PartName("/ppt/drawings/vmlDrawing1.vml"));
			slidePart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);


			// The image becomes a target of the VML part, so its relationship id is relative to
			// the VML part, not the slide.
			imagePart = BinaryPartAbstractImage.createImagePart(pkg, vmlPart, imageBytes, mime);
			imageRelID_VmlPart = imagePart.getSourceRelationship().getId(); // might be different to 1

			objectHelper.initVMLPart(vmlPart, imageRelID_VmlPart, sizeAndPos);

		} else {
			// Retrieve the existing vmlPart
			VMLPart vmlPart = (VMLPart)slidePart.getRelationshipsPart(false).getPart(vmlRel);
			imagePart = BinaryPartAbstractImage.createImagePart(pkg, vmlPart, imageBytes, mime);
			imageRelID_VmlPart = imagePart.getSourceRelationship().getId(); // might be different to 1
			// An existing VML part is updated rather than reinitialised, keeping the shapes
			// already in it.
			objectHelper.updateVMLPart(vmlPart, imageRelID_VmlPart, sizeAndPos);

		}

		// In slide, provide link to the BinaryPartAbstractImage
		Relationship imageRel = slidePart.addTargetPart(imagePart);

		// Adding the same image part to the slide gives it a second relationship id, independent
		// of the one in the VML part.
		imageRelID_SlidePart = imageRel.getId();

	}


	/**
	 * Adds the image via the slide's VML part (creating the VML part if needed),
	 * and returns the sizeAndPos computed from the image.
	 */
	protected CTTransform2D addVMLWithImage(PMLOleObjectHelper objectHelper,
			SlidePart slidePart, int topPts, int leftPts, byte[] imageBytes) throws InvalidFormatException, Exception, OLEException {


		// Same flow as the first overload, but the transform is derived from the image and the
		// image type is detected from the bytes.
		Relationship vmlRel = slidePart.getRelationshipsPart(true).getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing");

		BinaryPartAbstractImage imagePart;
		CTTransform2D sizeAndPos;

		if (vmlRel==null) {

			VMLPart vmlPart = new VMLPart(new PartName("/ppt/drawings/vmlDrawing1.vml"));
			slidePart.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

			imagePart = BinaryPartAbstractImage.createImagePart(pkg, vmlPart, imageBytes);
			imageRelID_VmlPart = imagePart.getSourceRelationship().getId(); // might be different to 1

			// The transform is computed from the image size plus the given top and left points
			// before the VML part is written, so the shape uses these values.
			sizeAndPos = PMLOleObjectHelper.createSizeAndPos(imagePart, topPts, leftPts);
			objectHelper.initVMLPart(vmlPart, imageRelID_VmlPart, sizeAndPos);

		} else {
			// Retrieve the existing vmlPart
			VMLPart vmlPart = (VMLPart)slidePart.getRelationshipsPart(false).getPart(vmlRel);
			imagePart = BinaryPartAbstractImage.createImagePart(pkg, vmlPart, imageBytes);
			imageRelID_VmlPart = imagePart.getSourceRelationship().getId(); // might be different to 1

			sizeAndPos = PMLOleObjectHelper.createSizeAndPos(imagePart, topPts, leftPts);
			objectHelper.updateVMLPart(vmlPart, imageRelID_VmlPart, sizeAndPos);
		}

		// In slide, provide link to the BinaryPartAbstractImage
		Relationship imageRel = slidePart.addTargetPart(imagePart);

		this.imageRelID_SlidePart = imageRel.getId();

		// The same transform written into the VML shape is returned to the caller.
		return sizeAndPos;

	}

}
