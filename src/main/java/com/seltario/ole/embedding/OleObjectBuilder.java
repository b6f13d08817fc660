/*
 * Builds the OLE pieces of a spreadsheet package with docx4j: the oleObject elements a sheet
 * refers to, external OLE link parts added to a workbook, and the VML shapes that draw each
 * object. insertShape or appendShape picks a shape id and stores it in the shapeId field, and
 * createObject and createLinkedObject then copy that stored value. So a shape call should come
 * first, or the objects get the default id 0. Fixed markup fragments and messages come from a
 * string table that a static initializer decodes once at class load.
 */
package com.seltario.ole.embedding;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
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

public class OleObjectBuilder {

    /**
     * One shared JAXB factory creates every spreadsheet element built here.
     */
    static final ObjectFactory factory = new ObjectFactory();

    /* Shape ids are built from the owner id, unpadded so that owners 1 and 10 differ,
       followed by the item number, left-padded with zeros to three digits.
     */

    final long ownerId;

    public OleObjectBuilder(long docId) {
        ownerId = docId;
    }

    /**
     * The program id comes from the embedding type, and objectId becomes the relationship id of
     * the new element.
     */
    public CTOleObject createObject(EmbeddingType type, String objectId, boolean asIcon) {
        return createObjectFromParts(type.getProgID(), type.name(), objectId, asIcon);
    }

    private CTOleObject createObjectFromParts(String progId, String name, String relId, boolean asIcon) {
        CTOleObject oleObject = factory.createCTOleObject();
        // The icon flag chooses the display aspect: an icon, or a rendering of the content.
        if(asIcon)
            oleObject.setDvAspect(STDvAspect.DVASPECT_ICON);
        else
            oleObject.setDvAspect(STDvAspect.DVASPECT_CONTENT);

        oleObject.setShapeId(shapeId);

        oleObject.setProgId(progId);

        oleObject.setId(relId);

        return oleObject;
    }

    /**
     * A linked object has no relationship id. Its link text is subId followed by a fixed suffix,
     * and it is set to update always.
     */
    public CTOleObject createLinkedObject(String progId, int subId) {
        CTOleObject oleObject = factory.createCTOleObject();

        oleObject.setLink(subId + strings[5]);

        oleObject.setShapeId(shapeId);

        oleObject.setOleUpdate(STOleUpdate.OLEUPDATE_ALWAYS);

        oleObject.setProgId(progId);

        return oleObject;
    }

    /**
     * Adds an external OLE link part to the workbook, pointing at the given target.
     *
     * @return the number of external references in the workbook after adding the link
     */
    public static int addExternalLink(WorkbookPart wb, String workbookUri, String progId) throws OLEException, InvalidFormatException {
        // The part name is made unique using the workbook's next free relationship id, so repeated
        // calls give separate parts.
        ExternalLinkPart exLink = new ExternalLinkPart(
                new PartName(PartName.generateUniqueName(wb, wb.getRelationshipsPart(true).getNextId(), strings[9], "", strings[1])));

        CTExternalLink externalLink = factory.createCTExternalLink();
        exLink.setJaxbElement(factory.createExternalLink(externalLink));

        // build OLE link contents
        CTOleLink oleLink = factory.createCTOleLink();
        externalLink.setOleLink(oleLink);
        {
            // The link holds exactly one OLE item, with an empty name and with advise and
            // preferPic both set.
            CTOleItems oleItems = factory.createCTOleItems();
            oleLink.setOleItems(oleItems);
            CTOleItem oleItem = factory.createCTOleItem();
            oleItems.getOleItem().add(oleItem);
            oleItem.setName("");
            oleItem.setAdvise(Boolean.TRUE);
            oleItem.setPreferPic(Boolean.TRUE);
        }

        // embed in the package and generate referenced Relationships
        CTExternalReferences externalReferences;
        try {
            externalReferences = wb.getContents().getExternalReferences();
            // A workbook with no externalReferences list gets an empty one first, so the new
            // reference always has a list to join. Failures reading the contents are wrapped in
            // OLEException.
            if(externalReferences == null) {
                externalReferences = factory.createCTExternalReferences();
                wb.getContents().setExternalReferences(externalReferences);
            }
        }
        catch (Exception ex) {
            throw new OLEException(ex);
        }

        CTExternalReference ref = factory.createCTExternalReference();
        // Adding the part as a target creates the workbook-to-link relationship, whose id the
        // external reference stores.
        Relationship rel = wb.addTargetPart(exLink);
        ref.setId(rel.getId());

        externalReferences.getExternalReference().add( ref );

        org.docx4j.relationships.ObjectFactory fac = new org.docx4j.relationships.ObjectFactory();
        // This second relationship runs from the link part itself to the target URI. Its id, read
        // after it is added, becomes the oleLink id.
        Relationship exRel = fac.createRelationship();
        exRel.setType(strings[13]);
        exRel.setTarget(workbookUri);
        exRel.setTargetMode(strings[2]);
        exLink.getRelationshipsPart(true).addRelationship(exRel);

        oleLink.setId(exRel.getId());
        oleLink.setProgId(progId);

        // The count includes the link just added, so the first link in a workbook returns 1.
        return externalReferences.getExternalReference().size();
    }

    private int shapeId; //used in createObjectFromParts

    /**
     * Replaces the whole VML contents with a new root holding one shape. The shape always gets
     * object number 25, so for owner 7 the id is 7025.
     */
    public void insertShape(VMLPart vml, String coppiedId, int[] destRef, String image) throws OLEException {
        try {
            shapeId = buildId(25);

            String dest = formatIds(destRef);

            Xml xml = buildShapeXml(coppiedId, dest, image);
            vml.setJaxbElement(xml);
        }
        catch(Exception ex) {
            throw new OLEException(ex);
        }
    }

    /**
     * Exactly eight values are needed; null or any other length throws. The first seven each get a
     * separator appended and the last does not, so {1,2,3,4,5,6,7,8} gives eight numbers with
     * seven separators.
     */
    private static String formatIds(int[] destRef) throws OLEException {
        if(destRef == null || destRef.length != 8)
            throw new OLEException(strings[6]);

        StringBuilder dest = new StringBuilder();
        for(int x = 0; x < destRef.length; ++x) {
            if(x <= 6)
                dest.append(destRef[x] + strings[15]);
            else
                dest.append(destRef[x]);
        }

        return dest.toString();
    }

    /**
     * Keeps the existing VML contents and adds one more shape, so those contents must already be
     * loaded. The new shape takes the first object number from 26 upward whose id no existing
     * shape uses.
     */
    public void appendShape(VMLPart vml, String coppiedId, int[] destRef, String image) throws OLEException {
        try {
            Xml xml = vml.getContents();
            final List<Object> entryElements = xml.getAny();

            shapeId = nextFreeId(entryElements);

            String dest = formatIds(destRef);
            Object shape = org.docx4j.XmlUtils.unmarshalString(buildShapeMarkup(coppiedId, dest, image));
            vml.getContents().getAny().add(shape);
        }
        catch(Exception ex) {
            throw new OLEException(ex);
        }
    }

    private int nextFreeId(final List<Object> entries) {
        // The loop has no upper bound. Numbers past 999 just grow to four digits, because leftPad
        // only pads and never cuts.
        for (int x = 26; ; ++x) {
            if(!containsShapeId(entries, buildIdString(x)))
                return buildId(x);
        }
    }

    /**
     * Concatenates the digits and parses them as an int. Owner 12 with object 5 gives "12" + "005"
     * = 12005. An owner id of seven or more digits can exceed the int range, and parseInt then
     * throws NumberFormatException.
     */
    private int buildId(int objectNumber) {
        final String ownerPart = ownerId + "";
        final String objectPart = StringUtils.leftPad(objectNumber + "", 3, '0');

        return Integer.parseInt(ownerPart + objectPart);
    }

    /**
     * This builds the text form used to compare against existing VML ids: a fixed prefix plus the
     * same digits buildId uses. Owners above 999 are rejected here, while buildId does not check.
     */
    private String buildIdString(int objectNumber) {
        if(ownerId > 999)
            throw new RuntimeException(strings[7]);

        final String ownerPart = ownerId + "";
        final String objectPart = StringUtils.leftPad(objectNumber + "", 3, '0');

        return strings[0] + ownerPart + objectPart;
    }

    private String shapeIdAttribute() {
        return strings[11] + shapeId;
    }

    /**
     * Entries are unwrapped from any JAXBElement first. Only CTShape entries with a non-null VML
     * id can match.
     */
    private static boolean containsShapeId(List<Object> entries, String id) {
        for(Object x : entries) {
            Object target = org.docx4j.XmlUtils.unwrap(x);

            if(target instanceof CTShape && ((CTShape)target).getVmlId() != null && ((CTShape)target).getVmlId().equals(id))
                return true;
        }

        return false;
    }

    /**
        compiles a top level vml xml part from an image entry
     */
    private Xml buildShapeXml(String coppiedId, String destRef, String image) throws JAXBException {
        // The shape markup is placed between a fixed opening and closing fragment, and the whole
        // string is unmarshalled and cast to the VML root type.
        StringBuilder w = new StringBuilder();

        w.append(strings[10]);

        w.append(buildShapeMarkup(coppiedId, destRef, image));

        w.append(strings[3]);

        return (Xml)org.docx4j.XmlUtils.unmarshalString(w.toString());
    }

    private String buildShapeMarkup(String coppiedId, String destRef, String image) {
        // With no image given, a fixed fallback from the string table is used.
        if(image == null)
            image = strings[8];

        StringBuilder w = new StringBuilder();

        w.append(strings[4]);
        w.append(shapeIdAttribute());
            w.append(strings[16]);

        // The image and copied id are XML-escaped because they are placed inside markup text. The
        // destination string holds only numbers and separators, so it goes in as is.
        w.append(StringEscapeUtils.escapeXml10(image));
        w.append(strings[14]);

        w.append(StringEscapeUtils.escapeXml10(coppiedId));
        w.append(strings[17]);

        w.append(destRef);

        w.append(strings[12]);

        return w.toString();
    }

    public static int noiseCount;

    public static int noiseFlag;

    private static final String[] strings;

    static {
        // The string table is stored as two XOR-encoded layers of length-prefixed chunks.
        int[] outerKey = {105, 54, 23, 9, 112, 52, 29};
        int[] innerKey = {5, 118, 110, 36, 10, 105, 37};

        // The outer layer gives two blocks. The inner layer decodes both into one 18-entry table,
        // with the second block starting where the first stopped.
        String[] blocks = new String[2];
        unpack("", '\u0610', outerKey, blocks, 0);

        String[] values = new String[18];
        int count = unpack(blocks[0], 8, innerKey, values, 0);
        unpack(blocks[1], 70, innerKey, values, count);
        strings = values;
    }

    /**
     * Splits the packed text into chunks, each length after the first being stored in the
     * character that precedes its chunk, and decodes every chunk into the target array.
     *
     * @return the number of entries in the target array filled so far
     */
    private static int unpack(String packed, int chunkLength, int[] key, String[] target, int count) {
        // The first chunk uses the length passed in. After that, each chunk's length is read from
        // the one character just before it, until the text runs out.
        int pos = 0;
        while (true) {
            target[count++] = decode(packed.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            if (pos >= packed.length())
                return count;
            chunkLength = packed.charAt(pos);
            pos++;
        }
    }

    private static String decode(String chunk, int[] key) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The key repeats every seven characters, so character i is XORed with key[i % 7].
            // Interning makes equal decoded strings share one instance.
            chars[i] = (char) (chars[i] ^ key[i % 7]);
        }
        return new String(chars).intern();
    }
}
