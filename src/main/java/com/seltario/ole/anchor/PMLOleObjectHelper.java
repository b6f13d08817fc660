package com.seltario.ole.anchor;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.List;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.XmlUtils;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.CTBlipFillProperties;
import org.docx4j.dml.CTGraphicalObjectFrameLocking;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTNonVisualGraphicFrameProperties;
import org.docx4j.dml.CTNonVisualPictureProperties;
import org.docx4j.dml.CTPictureLocking;
import org.docx4j.dml.CTPoint2D;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTPresetGeometry2D;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTStretchInfoProperties;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.STBlackWhiteMode;
import org.docx4j.dml.STShapeType;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.root.Xml;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.pptx4j.pml.CTGraphicalObjectFrameNonVisual;
import org.pptx4j.pml.CTOleObject;
import org.pptx4j.pml.CommonSlideData;
import org.pptx4j.pml.CxnSp;
import org.pptx4j.pml.GroupShape;
import org.pptx4j.pml.ObjectFactory;
import org.pptx4j.pml.Pic;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds what an OLE object needs on a slide: the VML shape in the slide's VML drawing part, and the
 * p:graphicFrame whose mc:AlternateContent holds the p:oleObj (with the VML shape's id in the Choice,
 * and a p:pic of the object's image in the Fallback). Sizes and positions are in points, held as
 * EMUs in a CTTransform2D.
 */
public class PMLOleObjectHelper {

	protected static Logger log = LoggerFactory.getLogger(PMLOleObjectHelper.class);

	private static final ObjectFactory pmlObjectFactory = Context.getpmlObjectFactory();
	private static final org.docx4j.dml.ObjectFactory dmlObjectFactory = new org.docx4j.dml.ObjectFactory();

	private static final long EMU_PER_POINT = 12700;

	private static final String GRAPHIC_DATA_URI = "http://schemas.openxmlformats.org/presentationml/2006/ole";

	private static final String VML_NAMESPACES = " xmlns:v=\"urn:schemas-microsoft-com:vml\""
			+ " xmlns:o=\"urn:schemas-microsoft-com:office:office\"";

	/** VML shape type 75, the picture frame, as in Word documents. */
	private static final String SHAPETYPE_ID = WordMLObjectHelper.SHAPETYPE_ID;
	private static final String SHAPETYPE = WordMLObjectHelper.SHAPETYPE;

	/** VML shape ids come in blocks of 1024; each slide gets three blocks of its own. */
	private static final int FIRST_SHAPE_ID = 1025;

	private final int slideIndex;

	/** The VML shape made by initVMLPart or updateVMLPart; the p:oleObj names it by spid. */
	private int shapeId;

	/**
	 * @param slideIndex the zero-based index of the slide, which keeps its VML shape ids apart from
	 * other slides'
	 */
	public PMLOleObjectHelper(int slideIndex) {
		this.slideIndex = slideIndex;
	}

	/**
	 * Fills a new VML part with the picture shape type and one shape showing the image.
	 */
	public void initVMLPart(VMLPart vmlPart, String imageRelId, CTTransform2D sizeAndPos) throws OLEException {
		shapeId = FIRST_SHAPE_ID;
		String markup = "<xml" + VML_NAMESPACES + ">"
				+ "<o:shapelayout v:ext=\"edit\"><o:idmap v:ext=\"edit\" data=\"" + (3 * slideIndex + 1) + "\"/></o:shapelayout>"
				+ SHAPETYPE
				+ shapeMarkup(imageRelId, sizeAndPos)
				+ "</xml>";
		try {
			vmlPart.setJaxbElement((Xml) XmlUtils.unmarshalString(markup));
		} catch (Exception e) {
			throw new OLEException("Can't create VML", e);
		}
	}

	/**
	 * Adds a shape showing the image to an existing VML part, with the next free shape id.
	 */
	public void updateVMLPart(VMLPart vmlPart, String imageRelId, CTTransform2D sizeAndPos) throws OLEException {
		try {
			List<Object> content = vmlPart.getContents().getAny();
			boolean hasShapetype = false;
			shapeId = FIRST_SHAPE_ID;
			for (Object o : content) {
				Object unwrapped = XmlUtils.unwrap(o);
				if (unwrapped instanceof CTShapetype
						&& SHAPETYPE_ID.equals(((CTShapetype) unwrapped).getVmlId())) {
					hasShapetype = true;
				}
			}
			while (hasVmlId(content, vmlId(shapeId))) {
				shapeId++;
			}
			if (!hasShapetype) {
				content.add(XmlUtils.unmarshalString(SHAPETYPE));
			}
			content.add(XmlUtils.unmarshalString(shapeMarkup(imageRelId, sizeAndPos)));
		} catch (Exception e) {
			throw new OLEException("Can't update VML", e);
		}
	}

	private static boolean hasVmlId(List<Object> content, String id) {
		for (Object o : content) {
			Object unwrapped = XmlUtils.unwrap(o);
			if (unwrapped instanceof CTShape && id.equals(((CTShape) unwrapped).getVmlId())) {
				return true;
			}
		}
		return false;
	}

	private String vmlId(int id) {
		return "_x0000_s" + (3 * 1024 * slideIndex + id);
	}

	private String shapeMarkup(String imageRelId, CTTransform2D sizeAndPos) {
		return "<v:shape" + VML_NAMESPACES + " id=\"" + vmlId(shapeId) + "\" type=\"#" + SHAPETYPE_ID + "\""
				+ " style=\"position:absolute;left:" + toPoints(sizeAndPos.getOff().getX())
				+ "pt;top:" + toPoints(sizeAndPos.getOff().getY())
				+ "pt;width:" + toPoints(sizeAndPos.getExt().getCx())
				+ "pt;height:" + toPoints(sizeAndPos.getExt().getCy()) + "pt\""
				+ " o:ole=\"\">"
				+ "<v:imagedata o:relid=\"" + imageRelId + "\" o:title=\"\"/>"
				+ "</v:shape>";
	}

	private static String toPoints(long emu) {
		return Double.toString(emu / (double) EMU_PER_POINT);
	}

	/**
	 * The size of the image (from its own resolution), placed at topPts and leftPts.
	 */
	public static CTTransform2D createSizeAndPos(BinaryPartAbstractImage imagePart, int topPts, int leftPts)
			throws OLEException {
		if (imagePart.getImageInfo() == null) {
			throw new OLEException("Can't read the size of image " + imagePart.getPartName().getName());
		}
		ImageSize size = imagePart.getImageInfo().getSize();
		return createTransform(leftPts * EMU_PER_POINT, topPts * EMU_PER_POINT,
				Math.round(size.getWidthMpt() * EMU_PER_POINT / 1000.0),
				Math.round(size.getHeightMpt() * EMU_PER_POINT / 1000.0));
	}

	/**
	 * The size given in pixels at the ImageSize's resolution, placed at leftPts and topPts.
	 */
	public static CTTransform2D createSizeAndPositionPoints(int leftPts, int topPts, ImageSize imageSize) {
		imageSize.calcSizeFromPixels();
		return createTransform(leftPts * EMU_PER_POINT, topPts * EMU_PER_POINT,
				Math.round(imageSize.getWidthMpt() * EMU_PER_POINT / 1000.0),
				Math.round(imageSize.getHeightMpt() * EMU_PER_POINT / 1000.0));
	}

	private static CTTransform2D createTransform(long offX, long offY, long cx, long cy) {
		CTTransform2D xfrm = dmlObjectFactory.createCTTransform2D();
		CTPoint2D off = dmlObjectFactory.createCTPoint2D();
		off.setX(offX);
		off.setY(offY);
		xfrm.setOff(off);
		CTPositiveSize2D ext = dmlObjectFactory.createCTPositiveSize2D();
		ext.setCx(cx);
		ext.setCy(cy);
		xfrm.setExt(ext);
		return xfrm;
	}

	/**
	 * The mc:AlternateContent for the graphic frame: the Choice's p:oleObj names the VML shape made
	 * last by this helper, the Fallback's carries a p:pic of the image.
	 *
	 * @param oleRelId the slide's relationship to the OLE part (or, for a link, to the external file)
	 * @param slideImageRelId the slide's relationship to the image
	 * @param linkOnly p:link in place of p:embed
	 */
	public AlternateContent getGraphicDataContent(EmbeddingType embeddingType, String oleRelId,
			String slideImageRelId, CTTransform2D sizeAndPos, boolean linkOnly, boolean showAsIcon) {

		AlternateContent alternateContent = new AlternateContent();

		AlternateContent.Choice choice = new AlternateContent.Choice();
		choice.setRequires("v");
		CTOleObject choiceObject = createOleObject(embeddingType, oleRelId, sizeAndPos, linkOnly, showAsIcon);
		choiceObject.setSpid(vmlId(shapeId));
		choice.getAny().add(pmlObjectFactory.createOleObj(choiceObject));
		alternateContent.getChoice().add(choice);

		AlternateContent.Fallback fallback = new AlternateContent.Fallback();
		CTOleObject fallbackObject = createOleObject(embeddingType, oleRelId, sizeAndPos, linkOnly, showAsIcon);
		fallbackObject.setPic(createPic(slideImageRelId, sizeAndPos));
		fallback.getAny().add(pmlObjectFactory.createOleObj(fallbackObject));
		alternateContent.setFallback(fallback);

		return alternateContent;
	}

	private static CTOleObject createOleObject(EmbeddingType embeddingType, String oleRelId,
			CTTransform2D sizeAndPos, boolean linkOnly, boolean showAsIcon) {
		CTOleObject oleObject = pmlObjectFactory.createCTOleObject();
		oleObject.setName(embeddingType.name());
		oleObject.setProgId(embeddingType.getProgID());
		oleObject.setId(oleRelId);
		oleObject.setImgW((int) sizeAndPos.getExt().getCx());
		oleObject.setImgH((int) sizeAndPos.getExt().getCy());
		if (showAsIcon) {
			oleObject.setShowAsIcon(true);
		}
		if (linkOnly) {
			oleObject.setLink(pmlObjectFactory.createCTOleObjectLink());
		} else {
			oleObject.setEmbed(pmlObjectFactory.createCTOleObjectEmbed());
		}
		return oleObject;
	}

	private static Pic createPic(String imageRelId, CTTransform2D sizeAndPos) {
		Pic pic = pmlObjectFactory.createPic();

		Pic.NvPicPr nvPicPr = pmlObjectFactory.createPicNvPicPr();
		CTNonVisualDrawingProps cNvPr = dmlObjectFactory.createCTNonVisualDrawingProps();
		cNvPr.setId(0);
		cNvPr.setName("");
		nvPicPr.setCNvPr(cNvPr);
		CTNonVisualPictureProperties cNvPicPr = dmlObjectFactory.createCTNonVisualPictureProperties();
		CTPictureLocking picLocks = dmlObjectFactory.createCTPictureLocking();
		picLocks.setNoChangeAspect(true);
		picLocks.setNoChangeArrowheads(true);
		cNvPicPr.setPicLocks(picLocks);
		nvPicPr.setCNvPicPr(cNvPicPr);
		nvPicPr.setNvPr(pmlObjectFactory.createNvPr());
		pic.setNvPicPr(nvPicPr);

		CTBlipFillProperties blipFill = dmlObjectFactory.createCTBlipFillProperties();
		CTBlip blip = dmlObjectFactory.createCTBlip();
		blip.setEmbed(imageRelId);
		blipFill.setBlip(blip);
		blipFill.setSrcRect(dmlObjectFactory.createCTRelativeRect());
		CTStretchInfoProperties stretch = dmlObjectFactory.createCTStretchInfoProperties();
		stretch.setFillRect(dmlObjectFactory.createCTRelativeRect());
		blipFill.setStretch(stretch);
		pic.setBlipFill(blipFill);

		CTShapeProperties spPr = dmlObjectFactory.createCTShapeProperties();
		spPr.setBwMode(STBlackWhiteMode.AUTO);
		spPr.setXfrm(createTransform(sizeAndPos.getOff().getX(), sizeAndPos.getOff().getY(),
				sizeAndPos.getExt().getCx(), sizeAndPos.getExt().getCy()));
		CTPresetGeometry2D prstGeom = dmlObjectFactory.createCTPresetGeometry2D();
		prstGeom.setPrst(STShapeType.RECT);
		prstGeom.setAvLst(dmlObjectFactory.createCTGeomGuideList());
		spPr.setPrstGeom(prstGeom);
		spPr.setNoFill(dmlObjectFactory.createCTNoFillProperties());
		CTLineProperties ln = dmlObjectFactory.createCTLineProperties();
		ln.setNoFill(dmlObjectFactory.createCTNoFillProperties());
		spPr.setLn(ln);
		pic.setSpPr(spPr);

		return pic;
	}

	/**
	 * Adds a p:graphicFrame holding the AlternateContent to the slide's shape tree, with a shape id
	 * that no other shape at its top level has.
	 */
	public static void addInGraphicFrame(Sld sld, AlternateContent alternateContent, CTTransform2D sizeAndPos) {

		CommonSlideData cSld = sld.getCSld();
		if (cSld == null) {
			cSld = pmlObjectFactory.createCommonSlideData();
			sld.setCSld(cSld);
		}
		GroupShape spTree = cSld.getSpTree();
		if (spTree == null) {
			spTree = pmlObjectFactory.createGroupShape();
			cSld.setSpTree(spTree);
		}
		if (spTree.getNvGrpSpPr() == null) {
			GroupShape.NvGrpSpPr nvGrpSpPr = pmlObjectFactory.createGroupShapeNvGrpSpPr();
			CTNonVisualDrawingProps cNvPr = dmlObjectFactory.createCTNonVisualDrawingProps();
			cNvPr.setId(1);
			cNvPr.setName("");
			nvGrpSpPr.setCNvPr(cNvPr);
			nvGrpSpPr.setCNvGrpSpPr(dmlObjectFactory.createCTNonVisualGroupDrawingShapeProps());
			nvGrpSpPr.setNvPr(pmlObjectFactory.createNvPr());
			spTree.setNvGrpSpPr(nvGrpSpPr);
		}
		if (spTree.getGrpSpPr() == null) {
			spTree.setGrpSpPr(dmlObjectFactory.createCTGroupShapeProperties());
		}

		long id = shapeId(spTree) + 1;

		CTGraphicalObjectFrame graphicFrame = pmlObjectFactory.createCTGraphicalObjectFrame();

		CTGraphicalObjectFrameNonVisual nvGraphicFramePr = pmlObjectFactory.createCTGraphicalObjectFrameNonVisual();
		CTNonVisualDrawingProps cNvPr = dmlObjectFactory.createCTNonVisualDrawingProps();
		cNvPr.setId(id);
		cNvPr.setName("Object " + (id - 1));
		nvGraphicFramePr.setCNvPr(cNvPr);
		CTNonVisualGraphicFrameProperties cNvGraphicFramePr = dmlObjectFactory.createCTNonVisualGraphicFrameProperties();
		CTGraphicalObjectFrameLocking locks = dmlObjectFactory.createCTGraphicalObjectFrameLocking();
		locks.setNoChangeAspect(true);
		cNvGraphicFramePr.setGraphicFrameLocks(locks);
		nvGraphicFramePr.setCNvGraphicFramePr(cNvGraphicFramePr);
		nvGraphicFramePr.setNvPr(pmlObjectFactory.createNvPr());
		graphicFrame.setNvGraphicFramePr(nvGraphicFramePr);

		graphicFrame.setXfrm(sizeAndPos);

		Graphic graphic = dmlObjectFactory.createGraphic();
		GraphicData graphicData = dmlObjectFactory.createGraphicData();
		graphicData.setUri(GRAPHIC_DATA_URI);
		graphicData.getAny().add(alternateContent);
		graphic.setGraphicData(graphicData);
		graphicFrame.setGraphic(graphic);

		spTree.getSpOrGrpSpOrGraphicFrame().add(graphicFrame);
	}

	/** The highest shape id in o, or in the group o and its members. */
	private static long shapeId(Object o) {
		CTNonVisualDrawingProps cNvPr = null;
		if (o instanceof Shape && ((Shape) o).getNvSpPr() != null) {
			cNvPr = ((Shape) o).getNvSpPr().getCNvPr();
		} else if (o instanceof Pic && ((Pic) o).getNvPicPr() != null) {
			cNvPr = ((Pic) o).getNvPicPr().getCNvPr();
		} else if (o instanceof CTGraphicalObjectFrame && ((CTGraphicalObjectFrame) o).getNvGraphicFramePr() != null) {
			cNvPr = ((CTGraphicalObjectFrame) o).getNvGraphicFramePr().getCNvPr();
		} else if (o instanceof GroupShape) {
			long max = ((GroupShape) o).getNvGrpSpPr() == null ? 0 : ((GroupShape) o).getNvGrpSpPr().getCNvPr().getId();
			for (Object child : ((GroupShape) o).getSpOrGrpSpOrGraphicFrame()) {
				max = Math.max(max, shapeId(XmlUtils.unwrap(child)));
			}
			return max;
		} else if (o instanceof CxnSp && ((CxnSp) o).getNvCxnSpPr() != null) {
			cNvPr = ((CxnSp) o).getNvCxnSpPr().getCNvPr();
		}
		return cNvPr == null ? 0 : cNvPr.getId();
	}
}
