/*
 * Builds the SpreadsheetML OLE object records and VML shapes used to embed or link objects in one
 * worksheet. insertShape or appendShape sets the shared shapeId field, which createObject,
 * createLinkedObject and the VML builder then read. Those object records should therefore be
 * created after a shape is placed; before that, shapeId is 0. Shape ids are the sheet number
 * followed by a zero-padded three-digit shape number. The static addExternalLink works on the
 * workbook alone: it adds an external link part holding one OLE item and points that part at the
 * target path. Part names, relationship types and VML markup come from the constants table.
 */
package com.seltario.ole.embed;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTExternalReferences;
import org.xlsx4j.sml.CTOleItem;
import org.xlsx4j.sml.CTOleItems;
import org.xlsx4j.sml.CTOleLink;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.STDvAspect;
import org.xlsx4j.sml.STOleUpdate;

/**
 * Builds the SpreadsheetML and VML pieces needed to embed or link OLE objects
 * in a workbook.
 */
public class OleEmbedBuilder {



    // SpreadsheetML (Excel) objects
    static final ObjectFactory factory = new ObjectFactory();


    /**
     * Forms the leading digits of every composed shape id. composeIdString rejects values above
     * 999.
     */
    long sheetNumber;
    // VML Shape IDs
    private int shapeId;

    public OleEmbedBuilder(long sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    /**
     * Only the embedding type's prog id and the current shapeId reach the object record.
     */
    public CTOleObject createObject(EmbeddingType type, String name, boolean iconOnly) {
        return buildOleObject(type.getProgId(), type.getShapeRef(), name, iconOnly);
    }

    /**
     * The aspect decides whether the object shows as an icon or as its content. The title is
     * stored as the object's id.
     */
    private CTOleObject buildOleObject(String progColID, String shapeRef, String title, boolean isIcon) {

        CTOleObject sheetObj = factory.createCTOleObject();

        if (isIcon) {
            sheetObj.setDvAspect(STDvAspect.DVASPECT_ICON);
        } else {
            sheetObj.setDvAspect(STDvAspect.DVASPECT_CONTENT);
        }

        sheetObj.setShapeId(shapeId);
        sheetObj.setProgId(progColID);
        sheetObj.setId(title);

        return sheetObj;
    }

    /**
     * The link attribute is the index followed by a table string; for example, index 2 gives "2"
     * followed by constants[15]. Update mode is always set to OLEUPDATE_ALWAYS.
     */
    public CTOleObject createLinkedObject(String progColID, int index) {
        CTOleObject sheetObj = factory.createCTOleObject();

        sheetObj.setLink(index + constants[15]);
        sheetObj.setShapeId(shapeId);
        sheetObj.setOleUpdate(STOleUpdate.OLEUPDATE_ALWAYS);
        sheetObj.setProgId(progColID);

        return sheetObj;
    }

    /**
     * Add an external OLE link part to the excel workbook
     *
     * @return the number of external references in the workbook
     */
    public static int addExternalLink(WorkbookPart spreadsheetPart, String path, String prog_id)
            throws OLEException, InvalidFormatException {

        // External link
        String newPartId = spreadsheetPart.getRelationshipsPart(true).getNextId();
        // The unique part name is derived from the workbook's next relationship id and table
        // strings, so repeated calls do not reuse a name.
        String name = PartName.generateUniqueName(spreadsheetPart, newPartId, constants[9], "", constants[13]);
        ExternalLinkPart linkPart = new org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart(new PartName(name));

        // External link content
        CTExternalLink extLink = factory.createCTExternalLink();
        // The link part holds its content as a JAXB element wrapping the CTExternalLink built
        // below.
        linkPart.setJaxbElement(factory.createExternalLink(extLink));

        // OleLink
        CTOleLink oleLink = factory.createCTOleLink();
        extLink.setOleLink(oleLink);

        // OleItems
        CTOleItems oleItems = factory.createCTOleItems();
        oleLink.setOleItems(oleItems);

        // OleItem
        CTOleItem oleItem = factory.createCTOleItem();
        oleItems.getOleItem().add(oleItem);
        // Exactly one OLE item is added, with an empty name and both advise and preferPic turned
        // on.
        oleItem.setName("");
        oleItem.setAdvise(true);
        oleItem.setPreferPic(true);

        // Add externalReference element to workbook
        CTExternalReferences externalReferences;
        // Any failure reading the workbook contents is wrapped in OLEException. The
        // externalReferences container is created only when the workbook has none yet.
        try {
            externalReferences = spreadsheetPart.getContents().getExternalReferences();
            if (externalReferences == null) {
                externalReferences = factory.createCTExternalReferences();
                spreadsheetPart.getContents().setExternalReferences(externalReferences);
            }
        } catch (Exception e) {
            throw new OLEException(e);
        }
        CTExternalReference extReference = factory.createCTExternalReference();
        // addTargetPart attaches the link part to the workbook and returns the new relationship.
        // The reference records that relationship's id.
        extReference.setId(spreadsheetPart.addTargetPart(linkPart).getId());
        externalReferences.getExternalReference().add(extReference);

        // add relationship to externalPart
        org.docx4j.relationships.ObjectFactory relationshipFactory = new org.docx4j.relationships.ObjectFactory();
        Relationship linkRel = relationshipFactory.createRelationship();
        // This relationship goes from the link part to the external path, with a target mode taken
        // from the table.
        linkRel.setType(constants[6]);
        linkRel.setTarget(path);
        linkRel.setTargetMode(constants[1]);
        linkPart.getRelationshipsPart(true).addRelationship(linkRel);

        // Set the attributes of OleLink
        oleLink.setId(linkRel.getId()); //sets r:id
        oleLink.setProgId(prog_id);

        // Counts every reference, old and new. For example, the first link in a workbook without
        // references returns 1.
        return externalReferences.getExternalReference().size();
    }

    /**
     * Replaces the part's whole content with a new root holding one shape. The shape number is
     * fixed at 25, so sheet 3 gives 3025. appendShape starts searching at 26.
     */
    public void insertShape(VMLPart part, String title, int[] dimensions, String imagePath) throws OLEException {

        try {
            shapeId = composeId(25);
            Xml vmlShape = buildXml(title, formatShapeIds(dimensions), imagePath);
            part.setJaxbElement(vmlShape);
        } catch (Exception e) {
            throw new OLEException(e);
        }
    }

    /**
     * Requires exactly eight values and throws OLEException for null or any other length. A table
     * separator follows each of the first seven values; the eighth has none.
     */
    private static String formatShapeIds(int[] imageDimensions) throws OLEException {
        if (imageDimensions ==  null || imageDimensions.length != 8) throw new OLEException(constants[14]);

        StringBuilder builder = new StringBuilder();
        for (int i=0; i<imageDimensions.length; i++) {
            if (i<=6) {
                builder.append(imageDimensions[i]+constants[4]);
            } else {
                builder.append(imageDimensions[i]);
            }
        }
        return builder.toString();
    }

    /**
     * shapeId is assigned first because buildXmlString reads it through getShapePrefix. The
     * unmarshalled shape is added after the root's existing children.
     */
    public void appendShape(VMLPart part, String title, int[] dimensions, String imagePath) throws OLEException {

        try {
            shapeId = nextFreeId(part.getContents().getAny());
            Object newShape = XmlUtils.unmarshalString(buildXmlString(title, formatShapeIds(dimensions), imagePath));
            part.getContents().getAny().add(newShape);
        } catch (Exception e) {
            throw new OLEException(e);
        }
    }

    /**
     * Tries shape numbers 26, 27 and so on until no existing shape carries that VML id. For
     * example, on sheet 1 with shapes 26 and 27 present, it returns 1028.
     */
    private int nextFreeId(List<Object> nodes) {
        int val = 25; // first candidate shape number is 26
        while (true) {
            val++;
            if (!hasShapeWithId(nodes, composeIdString(val))) {
                return composeId(val);
            }
        }
    }

    /**
     * Joins the digits as text before parsing. For example, sheet 12 with val 26 gives "12" +
     * "026", which is 12026. A val of 1000 or more is appended unpadded.
     */
    private int composeId(int val) {
        String sheetNo = sheetNumber + "";
        String shapeNo = StringUtils.leftPad(val+"", 3, '0');

        return Integer.parseInt(sheetNo+shapeNo);
    }

    /**
     * Builds the same digits as composeId, with the table prefix used in VML ids, so it can be
     * matched against shapes already in the part. It throws RuntimeException when sheetNumber
     * exceeds 999.
     */
    private String composeIdString(int val) {
        if (sheetNumber > 999) throw new RuntimeException(constants[7]);

        String sheetNo = sheetNumber + "";
        String shapeNo = StringUtils.leftPad(val+"", 3, '0');

        return constants[2]+sheetNo+shapeNo;
    }

    /**
     * Produces the same form as composeIdString because shapeId always comes from composeId.
     */
    private String getShapePrefix() {
        return constants[2]+shapeId;
    }

    /**
     * Unwraps JAXB wrappers first. Only CTShape nodes with a non-null VML id can match; every
     * other node is skipped.
     */
    private static boolean hasShapeWithId(List<Object> nodes, String id) {
        for (Object obj : nodes) {
            obj = XmlUtils.unwrap(obj);
            if (obj instanceof CTShape) {
                CTShape shape = (CTShape) obj;
                if (shape.getVmlId() != null && shape.getVmlId().equals(id)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Create the vml snippet (in excel this is inserted as a new vmlDrawing#.vml file)
     *
     * @param attachmentName (Label)
     * @param shapeDimensions
     * @param fileName
     * @return the unmarshalled vml root
     */
    private Xml buildXml(String attachmentName, String shapeDimensions, String fileName) throws JAXBException {

        // The single-shape snippet is placed between opening and closing table strings to form a
        // complete root. The result is then unmarshalled and cast to Xml.
        StringBuilder ctXmlData = new StringBuilder();
        ctXmlData.append(constants[8]).append(buildXmlString(attachmentName, shapeDimensions, fileName)).append(constants[0]);

        return (Xml) XmlUtils.unmarshalString(ctXmlData.toString());
    }

    private String buildXmlString(String attachmentName, String shapeDimensions, String fileName) {

        // A null file name is replaced by a table default, so the image reference is never empty.
        if (fileName == null) {
            fileName = constants[5];
        }

        StringBuilder ctShapeData = new StringBuilder();
        // Only the file name and the label are XML-escaped. The shape prefix and the dimension
        // string are digits and table separators, and they are inserted unescaped.
        ctShapeData.append(constants[3]).append(getShapePrefix()).append(constants[11]).append(StringEscapeUtils.escapeXml10(fileName)).append(constants[10]).append(StringEscapeUtils.escapeXml10(attachmentName))
                .append(constants[12]).append(shapeDimensions).append(constants[16]);

        return ctShapeData.toString();
    }




    /**
     * Holds 17 strings filled once during class initialization. The rest of the class reads them
     * by fixed index.
     */
    private static final String[] constants;

    // Decodes the encoded string table: length-prefixed segments, each XORed with a 7-value key
    static {
        String[] decoded = new String[17];
        int count = 0;
        String input = "";
        int inputLength = "".length();
        char segmentLength = 6;
        int offset = -1;

        outer:
        while (true) {
            offset++;
            String segment = input.substring(offset, offset + segmentLength);
            int pass = -1;
            while (true) {
                char[] chars = segment.toCharArray();
                int j = 0;
                do {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 147;
                            break;
                        case 1:
                            mask = 120;
                            break;
                        case 2:
                            mask = 49;
                            break;
                        case 3:
                            mask = 57;
                            break;
                        case 4:
                            mask = 204;
                            break;
                        case 5:
                            mask = 101;
                            break;
                        default:
                            mask = 6;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ mask);
                    j++;
                } while (j < chars.length);
                String value = new String(chars).intern();

                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        offset += segmentLength;
                        if (offset < inputLength) {
                            segmentLength = input.charAt(offset);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        offset += segmentLength;
                        if (offset < inputLength) {
                            segmentLength = input.charAt(offset);
                            continue outer;
                        }
                        input = "";
                        inputLength = "".length();
                        segmentLength = 6;
                        offset = -1;
                        break;
                }
                offset++;
                segment = input.substring(offset, offset + segmentLength);
                pass = 0;
            }
        }
        // The table is assigned to the final field only after the loop has stored every entry.
        constants = decoded;
    }
}
