package com.seltario.ole.anchor;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.docx4j.XmlUtils;
import org.docx4j.dml.spreadsheetdrawing.CTMarker;
import org.docx4j.openpackaging.Base;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTExternalReferences;
import org.xlsx4j.sml.CTObjectAnchor;
import org.xlsx4j.sml.CTObjectPr;
import org.xlsx4j.sml.CTOleItem;
import org.xlsx4j.sml.CTOleItems;
import org.xlsx4j.sml.CTOleLink;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.STDvAspect;
import org.xlsx4j.sml.STOleUpdate;
import org.xlsx4j.sml.Workbook;

/**
 * Builds the SpreadsheetML pieces of an OLE object on a worksheet: the VML shape that shows its
 * picture (in the sheet's legacy drawing), the worksheet's oleObject element, and for a link the
 * workbook's external link part.
 * 
 * One instance serves one object: the shape is made first (initVMLPart or updateVMLPart), and
 * getObjectEmbed / getObjectLink then read its id and anchor.
 * 
 * The anchor is the 8 ints of a VML x:Anchor: left column, left offset, top row, top offset,
 * right column, right offset, bottom row, bottom offset (offsets in pixels).
 */
public class SpreadsheetMLOleObjectHelper {

	protected static Logger log = LoggerFactory.getLogger(SpreadsheetMLOleObjectHelper.class);

	private static final ObjectFactory smlObjectFactory = Context.getsmlObjectFactory();

	/** Shape ids of a sheet's drawing lie in the block of 1024 that o:idmap names. */
	private static final int SHAPE_ID_BLOCK = 1024;

	private static final long EMU_PER_PIXEL = 9525;

	private static final String VML_NAMESPACES = " xmlns:v=\"urn:schemas-microsoft-com:vml\""
			+ " xmlns:o=\"urn:schemas-microsoft-com:office:office\""
			+ " xmlns:x=\"urn:schemas-microsoft-com:office:excel\"";

	private final long sheetId;

	private long shapeId;
	private int[] anchor;

	private VMLPart vmlPart;
	private String imageRelId;

	public SpreadsheetMLOleObjectHelper(long sheetId) {
		this.sheetId = sheetId;
	}

	/**
	 * Fill a new VML part: shape layout, the picture shapetype, and the object's shape
	 * showing the image that imageRelId (a relationship of the VML part) points to.
	 */
	public void initVMLPart(VMLPart vmlPart, String imageRelId, int[] anchor, String img) throws OLEException {
		remember(vmlPart, imageRelId, anchor);
		shapeId = sheetId * SHAPE_ID_BLOCK + 1;
		String xml = "<xml" + VML_NAMESPACES + ">"
				+ "<o:shapelayout v:ext=\"edit\"><o:idmap v:ext=\"edit\" data=\"" + sheetId + "\"/></o:shapelayout>"
				+ "<v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\""
				+ " path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\">"
				+ "<v:stroke joinstyle=\"miter\"/>"
				+ "<v:formulas>"
				+ "<v:f eqn=\"if lineDrawn pixelLineWidth 0\"/><v:f eqn=\"sum @0 1 0\"/><v:f eqn=\"sum 0 0 @1\"/>"
				+ "<v:f eqn=\"prod @2 1 2\"/><v:f eqn=\"prod @3 21600 pixelWidth\"/><v:f eqn=\"prod @3 21600 pixelHeight\"/>"
				+ "<v:f eqn=\"sum @0 0 1\"/><v:f eqn=\"prod @6 1 2\"/><v:f eqn=\"prod @7 21600 pixelWidth\"/>"
				+ "<v:f eqn=\"sum @8 21600 0\"/><v:f eqn=\"prod @7 21600 pixelHeight\"/><v:f eqn=\"sum @10 21600 0\"/>"
				+ "</v:formulas>"
				+ "<v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>"
				+ "<o:lock v:ext=\"edit\" aspectratio=\"t\"/>"
				+ "</v:shapetype>"
				+ shapeMarkup(img)
				+ "</xml>";
		try {
			vmlPart.setJaxbElement((Xml) XmlUtils.unmarshalString(xml));
		} catch (Exception e) {
			throw new OLEException("Cannot create the VML drawing", e);
		}
	}

	/**
	 * Add the object's shape to a VML part that already holds shapes, with the next free id.
	 */
	public void updateVMLPart(VMLPart vmlPart, String imageRelId, int[] anchor, String img) throws OLEException {
		remember(vmlPart, imageRelId, anchor);
		try {
			List<Object> content = vmlPart.getContents().getAny();
			int n = 1;
			while (hasShape(content, "_x0000_s" + (sheetId * SHAPE_ID_BLOCK + n))) {
				n++;
			}
			shapeId = sheetId * SHAPE_ID_BLOCK + n;
			Xml shape = (Xml) XmlUtils.unmarshalString("<xml" + VML_NAMESPACES + ">" + shapeMarkup(img) + "</xml>");
			content.addAll(shape.getAny());
		} catch (Exception e) {
			throw new OLEException("Cannot add to the VML drawing", e);
		}
	}

	private void remember(VMLPart vmlPart, String imageRelId, int[] anchor) throws OLEException {
		if (anchor == null || anchor.length != 8) {
			throw new OLEException("The anchor must hold 8 ints");
		}
		this.vmlPart = vmlPart;
		this.imageRelId = imageRelId;
		this.anchor = anchor;
	}

	private static boolean hasShape(List<Object> content, String id) {
		for (Object o : content) {
			Object shape = XmlUtils.unwrap(o);
			if (shape instanceof CTShape && id.equals(((CTShape) shape).getVmlId())) {
				return true;
			}
		}
		return false;
	}

	private String shapeMarkup(String img) {
		StringBuilder anchorText = new StringBuilder();
		for (int i = 0; i < anchor.length; i++) {
			anchorText.append(i == 0 ? "" : ", ").append(anchor[i]);
		}
		// Size at default column width and row height (64 x 20 pixels); the x:Anchor places it.
		long widthPx = Math.max(1, (anchor[4] - anchor[0]) * 64L + anchor[5] - anchor[1]);
		long heightPx = Math.max(1, (anchor[6] - anchor[2]) * 20L + anchor[7] - anchor[3]);
		return "<v:shape id=\"_x0000_s" + shapeId + "\" type=\"#_x0000_t75\""
				+ " style=\"position:absolute;margin-left:0;margin-top:0;width:" + (widthPx * 3 / 4) + "pt;height:"
				+ (heightPx * 3 / 4) + "pt;z-index:" + (shapeId % SHAPE_ID_BLOCK) + "\""
				+ " filled=\"t\" fillcolor=\"window [65]\" stroked=\"t\" strokecolor=\"windowText [64]\" o:insetmode=\"auto\">"
				+ "<v:fill color2=\"window [65]\"/>"
				+ "<v:imagedata o:relid=\"" + imageRelId + "\" o:title=\"" + (img == null ? "" : StringEscapeUtils.escapeXml10(img)) + "\"/>"
				+ "<x:ClientData ObjectType=\"Pict\"><x:SizeWithCells/>"
				+ "<x:Anchor>" + anchorText + "</x:Anchor>"
				+ "<x:CF>Pict</x:CF><x:AutoPict/></x:ClientData>"
				+ "</v:shape>";
	}

	/**
	 * Add an external link part for target (an OLE link, TargetMode External) and list it in
	 * the workbook's externalReferences.
	 * 
	 * @return the number of external references, which is the new reference's 1-based index
	 */
	public static int externalReference(WorkbookPart workbookPart, String target, String progId) throws OLEException {
		try {
			Workbook workbook = workbookPart.getContents();
			CTExternalReferences refs = workbook.getExternalReferences();
			if (refs == null) {
				refs = smlObjectFactory.createCTExternalReferences();
				workbook.setExternalReferences(refs);
			}

			ExternalLinkPart linkPart = new ExternalLinkPart(new PartName(
					"/xl/externalLinks/externalLink" + (refs.getExternalReference().size() + 1) + ".xml"));
			Relationship wbRel = workbookPart.addTargetPart(linkPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

			org.docx4j.relationships.Relationship targetRel = new org.docx4j.relationships.ObjectFactory().createRelationship();
			targetRel.setType(Namespaces.OLE_OBJECT);
			targetRel.setTarget(target);
			targetRel.setTargetMode("External");
			linkPart.getRelationshipsPart(true).addRelationship(targetRel);

			CTOleItem oleItem = smlObjectFactory.createCTOleItem();
			oleItem.setName("'");
			oleItem.setAdvise(Boolean.TRUE);
			oleItem.setPreferPic(Boolean.TRUE);
			CTOleItems oleItems = smlObjectFactory.createCTOleItems();
			oleItems.getOleItem().add(oleItem);

			CTOleLink oleLink = smlObjectFactory.createCTOleLink();
			oleLink.setId(targetRel.getId());
			oleLink.setProgId(progId);
			oleLink.setOleItems(oleItems);

			CTExternalLink externalLink = smlObjectFactory.createCTExternalLink();
			externalLink.setOleLink(oleLink);
			linkPart.setJaxbElement(smlObjectFactory.createExternalLink(externalLink));

			CTExternalReference ref = smlObjectFactory.createCTExternalReference();
			ref.setId(wbRel.getId());
			refs.getExternalReference().add(ref);

			return refs.getExternalReference().size();
		} catch (Exception e) {
			throw new OLEException(e);
		}
	}

	/**
	 * The oleObject of a link to the workbook's external reference extRefIndex (1-based).
	 */
	public CTOleObject getObjectLink(String progId, int extRefIndex) {
		CTOleObject oleObject = smlObjectFactory.createCTOleObject();
		oleObject.setProgId(progId);
		oleObject.setLink("[" + extRefIndex + "]!''''");
		oleObject.setOleUpdate(STOleUpdate.OLEUPDATE_ALWAYS);
		oleObject.setShapeId(shapeId);
		oleObject.setObjectPr(createObjectPr());
		return oleObject;
	}

	/**
	 * The oleObject of an embedding whose part the worksheet's relationship relId points to.
	 */
	public CTOleObject getObjectEmbed(EmbeddingType embeddingType, String relId, boolean icon) {
		CTOleObject oleObject = smlObjectFactory.createCTOleObject();
		oleObject.setProgId(embeddingType.getProgID());
		oleObject.setDvAspect(icon ? STDvAspect.DVASPECT_ICON : STDvAspect.DVASPECT_CONTENT);
		oleObject.setShapeId(shapeId);
		oleObject.setId(relId);
		oleObject.setObjectPr(createObjectPr());
		return oleObject;
	}

	/**
	 * objectPr: the anchor in EMUs, and the worksheet's own relationship to the picture, where
	 * the worksheet has one.
	 */
	private CTObjectPr createObjectPr() {
		CTObjectPr objectPr = smlObjectFactory.createCTObjectPr();
		objectPr.setDefaultSize(Boolean.FALSE);
		objectPr.setAutoPict(Boolean.FALSE);
		objectPr.setId(sheetImageRelId());

		CTObjectAnchor objectAnchor = smlObjectFactory.createCTObjectAnchor();
		objectAnchor.setMoveWithCells(Boolean.TRUE);
		objectAnchor.setFrom(marker(anchor[0], anchor[1], anchor[2], anchor[3]));
		objectAnchor.setTo(marker(anchor[4], anchor[5], anchor[6], anchor[7]));
		objectPr.setAnchor(objectAnchor);
		return objectPr;
	}

	private static CTMarker marker(int col, int colOffPx, int row, int rowOffPx) {
		CTMarker marker = new CTMarker();
		marker.setCol(col);
		marker.setColOff(colOffPx * EMU_PER_PIXEL);
		marker.setRow(row);
		marker.setRowOff(rowOffPx * EMU_PER_PIXEL);
		return marker;
	}

	private String sheetImageRelId() {
		try {
			Part image = vmlPart.getRelationshipsPart().getPart(imageRelId);
			Base sheet = vmlPart.getOwningRelationshipPart().getSourceP();
			Relationship rel = sheet.getRelationshipsPart().getRel(image.getPartName());
			return rel == null ? null : rel.getId();
		} catch (RuntimeException e) {
			log.debug("No worksheet relationship to the picture: " + e.getMessage());
			return null;
		}
	}
}
