package com.seltario.ole.anchor;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.Random;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;

/**
 * Builds the w:object of an OLE object in a Word document: the picture-frame v:shapetype (first
 * embedding only), a v:shape of that type showing the image, and the o:OLEObject pointing at the
 * OLE part.
 */
public class WordMLObjectHelper {

	private static final org.docx4j.vml.ObjectFactory vmlFactory = new org.docx4j.vml.ObjectFactory();
	private static final org.docx4j.vml.officedrawing.ObjectFactory officeFactory = new org.docx4j.vml.officedrawing.ObjectFactory();
	private static final Random random = new Random();

	static final String SHAPETYPE_ID = "_x0000_t75";

	/**
	 * VML's picture frame (shape type 75).
	 */
	static final String SHAPETYPE = "<v:shapetype xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\""
			+ " id=\"" + SHAPETYPE_ID + "\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\""
			+ " path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\">"
			+ "<v:stroke joinstyle=\"miter\"/>"
			+ "<v:formulas>"
			+ "<v:f eqn=\"if lineDrawn pixelLineWidth 0\"/>"
			+ "<v:f eqn=\"sum @0 1 0\"/>"
			+ "<v:f eqn=\"sum 0 0 @1\"/>"
			+ "<v:f eqn=\"prod @2 1 2\"/>"
			+ "<v:f eqn=\"prod @3 21600 pixelWidth\"/>"
			+ "<v:f eqn=\"prod @3 21600 pixelHeight\"/>"
			+ "<v:f eqn=\"sum @0 0 1\"/>"
			+ "<v:f eqn=\"prod @6 1 2\"/>"
			+ "<v:f eqn=\"prod @7 21600 pixelWidth\"/>"
			+ "<v:f eqn=\"sum @8 21600 0\"/>"
			+ "<v:f eqn=\"prod @7 21600 pixelHeight\"/>"
			+ "<v:f eqn=\"sum @10 21600 0\"/>"
			+ "</v:formulas>"
			+ "<v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>"
			+ "<o:lock v:ext=\"edit\" aspectratio=\"t\"/>"
			+ "</v:shapetype>";

	/**
	 * @param isFirstEmbedding adds the shapetype, which the document then holds for later objects
	 * @param oleRelId relationship to the OLE part (or, for a link, to its target)
	 * @param imageRelId relationship to the image shown on the page
	 * @param style VML style of the shape, e.g. "width:40pt;height:33pt"
	 * @param drawIcon DrawAspect Icon, else Content
	 */
	public static JAXBElement<CTObject> getObject(boolean isFirstEmbedding, EmbeddingType embeddingType,
			String oleRelId, String imageRelId, String style, boolean drawIcon) throws OLEException {

		CTObject object = Context.getWmlObjectFactory().createCTObject();
		if (isFirstEmbedding) {
			try {
				object.getAnyAndAny().add(XmlUtils.unmarshalString(SHAPETYPE));
			} catch (JAXBException e) {
				throw new OLEException(e);
			}
		}

		CTShape shape = vmlFactory.createCTShape();
		shape.setVmlId("_x0000_i" + (1025 + random.nextInt(1000000)));
		shape.setType("#" + SHAPETYPE_ID);
		shape.setStyle(style);
		shape.setOle("");
		CTImageData imageData = vmlFactory.createCTImageData();
		imageData.setId(imageRelId);
		imageData.setTitle("");
		shape.getEGShapeElements().add(vmlFactory.createImagedata(imageData));
		object.getAnyAndAny().add(vmlFactory.createShape(shape));

		CTOLEObject oleObject = officeFactory.createCTOLEObject();
		oleObject.setType(STOLEType.EMBED);
		oleObject.setProgID(embeddingType.getProgID());
		oleObject.setShapeID(shape.getVmlId());
		oleObject.setDrawAspect(drawIcon ? STOLEDrawAspect.ICON : STOLEDrawAspect.CONTENT);
		oleObject.setObjectID("_" + (1000000000 + random.nextInt(1000000000)));
		oleObject.setId(oleRelId);
		object.getAnyAndAny().add(officeFactory.createOLEObject(oleObject));

		return Context.getWmlObjectFactory().createRObject(object);
	}
}
