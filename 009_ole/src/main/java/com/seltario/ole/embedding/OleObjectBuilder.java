/*
 * Builds the SpreadsheetML pieces for an OLE object in a workbook: the oleObject element, an
 * external link part for linked objects, and the VML shape that draws the object. embedShape and
 * appendShape set the shared shapeId field, and createOleObject, createLinkedObject and the VML
 * markup all read it, so the shape call must come before the object is created for both to carry
 * the same id. addExternalLink returns the position of the reference it added, which
 * createLinkedObject takes as its index. Fixed text fragments come from a string table that the
 * static initializer fills once.
 */
package com.seltario.ole.embedding;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBException;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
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

public class OleObjectBuilder {
	
	/**
	 * ownerId becomes the leading digits of every shape id this builder makes, and buildIdString
	 * rejects values above 999.
	 */
	public OleObjectBuilder(long ownerId2) {
		this.ownerId = ownerId2;
	}
	
	/**
	 * A single static factory is shared by all instances and by the static addExternalLink.
	 */
	static final ObjectFactory factory = new ObjectFactory();

    /**
     * Zero until embedShape or appendShape assigns it.
     */
    private int shapeId;
    long ownerId;

    /**
     * The filename is stored as the object's relationship id, and the display aspect follows
     * asIcon.
     */
    public CTOleObject createOleObject(EmbeddingType type, String filename, boolean asIcon) {
        return buildOleObject(type.getProgId(), type.getClassId(), filename, asIcon);
    }

    private CTOleObject buildOleObject(String progId, String classId, String partId, boolean asIcon) {
        CTOleObject oleObject = factory.createCTOleObject();
        if (asIcon) {
            oleObject.setDvAspect(STDvAspect.DVASPECT_ICON);
        } else {
            oleObject.setDvAspect(STDvAspect.DVASPECT_CONTENT);
        }
        oleObject.setShapeId(shapeId);
        oleObject.setProgId(progId);
        oleObject.setId(partId);
        return oleObject;
    }

    /**
     * The link text is the reference index followed by a fixed table suffix, so index 2 gives "2"
     * plus that suffix; the object is set to update always.
     */
    public CTOleObject createLinkedObject(String progId, int externalReferenceId) {
        CTOleObject oleObject = factory.createCTOleObject();
        oleObject.setLink("" + externalReferenceId + stringTable[9]);
        oleObject.setShapeId(shapeId);
        oleObject.setOleUpdate(STOleUpdate.OLEUPDATE_ALWAYS);
        oleObject.setProgId(progId);
        return oleObject;
    }

    /**
     * Builds an external link part holding one OLE item with an empty name and advise and
     * preferPic set, then registers it in the workbook's externalReferences. Because the new
     * reference is appended, the returned size is its 1-based position: with two references
     * already present it returns 3.
     */
    public static int addExternalLink(WorkbookPart workbookPart, String target, String progId) throws OLEException, InvalidFormatException {
        RelationshipsPart workbookRelationshipsPart = workbookPart.getRelationshipsPart(true);
        // The relationships part's next id seeds the generated name, so each call gets a fresh
        // part path.
        String nextAvailablePath = PartName.generateUniqueName(workbookPart, workbookRelationshipsPart.getNextId(), stringTable[5], "", stringTable[2]);
        ExternalLinkPart externalLinkPart = new ExternalLinkPart(new PartName(nextAvailablePath));
        CTExternalLink externalLink = factory.createCTExternalLink();
        externalLinkPart.setJaxbElement(factory.createExternalLink(externalLink));

        CTOleLink oleLink = factory.createCTOleLink();
        externalLink.setOleLink(oleLink);
        CTOleItems items = factory.createCTOleItems();
        oleLink.setOleItems(items);
        CTOleItem item = factory.createCTOleItem();
        items.getOleItem().add(item);
        item.setName("");
        item.setAdvise(true);
        item.setPreferPic(true);

        CTExternalReferences references;
        try {
            // get existing references (if any)
            references = ((org.xlsx4j.sml.Workbook) workbookPart.getContents()).getExternalReferences();
            if (references == null) {
                references = factory.createCTExternalReferences();
                ((org.xlsx4j.sml.Workbook) workbookPart.getContents()).setExternalReferences(references);
            }
        } catch (Exception e) {
            throw new OLEException(e);
        }

        CTExternalReference reference = factory.createCTExternalReference();
        // addTargetPart creates the workbook-to-link relationship, and its id is what the
        // reference points at.
        reference.setId(workbookPart.addTargetPart(externalLinkPart).getId());
        references.getExternalReference().add(reference);

        org.docx4j.relationships.Relationship externalRelationship = new org.docx4j.relationships.ObjectFactory().createRelationship();
        externalRelationship.setType(stringTable[17]);
        externalRelationship.setTarget(target);
        externalRelationship.setTargetMode(stringTable[1]);
        externalLinkPart.getRelationshipsPart(true).addRelationship(externalRelationship);
        // The relationship id exists only after addRelationship, so this read must follow it.
        oleLink.setId(externalRelationship.getId());

        oleLink.setProgId(progId);
        return references.getExternalReference().size();
    }

    /**
     * Replaces the VML part's whole content with a new document holding one shape, always using
     * suffix 25; ownerId 7 gives shape id 7025.
     */
    public void embedShape(VMLPart vmlPart, String progId, int[] objectId, String shapeType) throws OLEException {
        try {
            shapeId = buildShapeId(25);
            vmlPart.setJaxbElement(buildVmlXml(progId, formatClassId(objectId), shapeType));
        } catch (Exception e) {
            throw new OLEException(e);
        }
    }

    /**
     * Requires exactly eight values; a table separator follows each of the first seven and none
     * follows the last, so [1..8] becomes 1, sep, 2, and so on up to 8.
     */
    private static String formatClassId(int[] objectClassId) throws OLEException {
        if (objectClassId == null || objectClassId.length != 8) {
            throw new OLEException(stringTable[6]);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objectClassId.length; i++) {
            if (i <= 6) {
                sb.append(objectClassId[i] + stringTable[3]);
            } else {
                sb.append(objectClassId[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the shapes already in the part and adds the new one to the live content list in place.
     */
    public void appendShape(VMLPart vmlPart, String progId, int[] objectId, String shapeType) throws OLEException {
        try {
            shapeId = nextShapeId(((Xml) vmlPart.getContents()).getAny());
            Object shapeObject = XmlUtils.unmarshalString(buildVmlMarkup(progId, formatClassId(objectId), shapeType));
            ((Xml) vmlPart.getContents()).getAny().add(shapeObject);
        } catch (Exception e) {
            throw new OLEException(e);
        }
    }

    /**
     * The suffix is incremented before the first check, so appended shapes start at 26 and take
     * the first suffix whose VML id is not yet present.
     */
    private int nextShapeId(List<Object> shapes) {
        int suffix = 25;
        while (true) {
            suffix++;
            boolean exists = containsShape(shapes, buildIdString(suffix));
            if (!exists) {
                return buildShapeId(suffix);
            }
        }
    }

    /**
     * The digits are joined as text, not added: ownerId 12 and suffix 26 give 12026. leftPad only
     * pads, so suffix 1000 adds four digits, and parseInt throws if the result exceeds int range.
     */
    private int buildShapeId(int suffix) {
        return Integer.parseInt("" + ownerId + StringUtils.leftPad("" + suffix, 3, '0'));
    }

    /**
     * Gives the same digits as buildShapeId behind a table prefix, which is the form compared
     * against existing VML ids.
     */
    private String buildIdString(int suffix) {
        if (ownerId > 999) {
            throw new RuntimeException(stringTable[7]);
        }
        String id1 = "" + ownerId;
        String id2 = StringUtils.leftPad("" + suffix, 3, '0');
        return stringTable[13] + id1 + id2;
    }

    /**
     * The shape name uses the current shapeId field, so it reflects the most recent embedShape or
     * appendShape call.
     */
    private String shapeName() {
        return stringTable[0] + shapeId;
    }

    /**
     * Entries are unwrapped from JAXB wrappers first, and non-shapes and shapes without a VML id
     * are skipped; matching is exact string equality.
     */
    private static boolean containsShape(List<Object> shapes, String shapeId) {
        for (Object shapeObject : shapes) {
            shapeObject = XmlUtils.unwrap(shapeObject);
            if (!(shapeObject instanceof CTShape)) {
                continue;
            }
            CTShape shape = (CTShape) shapeObject;
            if (shape.getVmlId() == null) {
                continue;
            }
            if (shape.getVmlId().equals(shapeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The markup is placed between two table fragments to form a complete document before it is
     * unmarshalled to the Xml root.
     */
    private Xml buildVmlXml(String progId, String classId, String shapeType) throws JAXBException {
        String vmlString = buildVmlMarkup(progId, classId, shapeType);
        return (Xml) XmlUtils.unmarshalString(stringTable[10] + vmlString + stringTable[11]);
    }

    /**
     * A null image type falls back to a table default. Mime and progId are escaped for XML 1.0,
     * while the class id and name are inserted as built.
     */
    private String buildVmlMarkup(String progId, String classId, String imageType) {
        if (imageType == null) {
            imageType = stringTable[12];
        }
        String shapeName = shapeName();
        String oleClassId = classId;
        String mime = imageType;
        String object1Name = shapeName;
        return stringTable[15] + object1Name + stringTable[14] + StringEscapeUtils.escapeXml10(mime) + stringTable[4] + StringEscapeUtils.escapeXml10(progId) + stringTable[8] + oleClassId + stringTable[16];
    }

    public static int scrambleFlag =0;
    /**
     * Assigned once in the static block below; methods index it directly.
     */
    private static final String[] stringTable;
    static {
        // decode the packed string table: length-prefixed chunks, each XOR-ed with a 7-byte key
        String[] decoded = new String[18];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 8;
        // Starting at -1 lets the pos++ at the top of the loop land on index 0 for the first
        // chunk.
        int pos = -1;
        boolean secondBlock = false;
        while (true) {
            pos++;
            // On later passes, pos++ steps past the length character read at the end of the
            // previous pass.
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                int key;
                // The key is chosen by the character's position within its chunk, so the
                // seven-value cycle restarts for every chunk.
                switch (i % 7) {
                    case 0:
                        key = 49;
                        break;
                    case 1:
                        key = 38;
                        break;
                    case 2:
                        key = 36;
                        break;
                    case 3:
                        key = 95;
                        break;
                    case 4:
                        key = 111;
                        break;
                    case 5:
                        key = 82;
                        break;
                    default:
                        key = 64;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < encodedLength) {
                // The character right after a chunk gives the length of the next chunk.
                chunkLength = encoded.charAt(pos);
                continue;
            }
            // Two source strings are processed in turn, and the loop ends once the second is used
            // up.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            encoded = "";
            encodedLength = encoded.length();
            // The second block starts with a chunk length of 96 instead of 8.
            chunkLength = 96;
            pos = -1;
        }
        stringTable = decoded;
    }
}
