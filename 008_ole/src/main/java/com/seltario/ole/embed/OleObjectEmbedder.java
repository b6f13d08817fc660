package com.seltario.ole.embed;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.util.Random;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STConnectorType;
import org.docx4j.vml.officedrawing.STHrAlign;
import org.docx4j.vml.officedrawing.STInsetMode;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;

/**
 * Create a wml object containing, respectively,
 * <ol>
 *  <li>an optional VML shapetype</li>
 *  <li>a VML shape</li>
 *  <li>an office drawing OLEObject saying the file is embedded</li>
 * </ol>
 */
public class OleObjectEmbedder {

    final static org.docx4j.vml.ObjectFactory vmlFactory = new org.docx4j.vml.ObjectFactory();
    final static org.docx4j.vml.officedrawing.ObjectFactory officeDrawingFactory = new org.docx4j.vml.officedrawing.ObjectFactory();
    final static Random random = new Random();

    private static final String[] shapeStrings;

    public static JAXBElement<CTObject> createObject(boolean generateShapeType,
                                                     final EmbeddingType e, final String xml,
                                                     final String imageStr, final boolean showAsIcon)
            throws OLEException {
        return createObject(generateShapeType, e, xml, imageStr,
                null, showAsIcon);
    }

    public static JAXBElement<CTObject> createObject(boolean generateShapeType,
                                                     final EmbeddingType e, final String xml, final String imageStr,
                                                     final String width, final boolean showAsIcon)
            throws OLEException {
        return buildObject(generateShapeType, e.getProgId(), xml, imageStr, width, showAsIcon);
    }

    private static JAXBElement<CTObject> buildObject(boolean included, String progId,
                                                     String targetId, String styleId, String height, boolean graphical) throws OLEException {
        final org.docx4j.wml.ObjectFactory wmlFactory = new org.docx4j.wml.ObjectFactory();
        final CTObject obj = wmlFactory.createCTObject();
        final JAXBElement<CTObject> wmlRun = wmlFactory.createRObject(obj);
        if (EmbedConfig.mode == 0 && included) {
            try {
                obj.getAnyAndAny().add(loadShapeType());
            } catch (JAXBException e) {
                throw new OLEException(e);
            }
        }
        final CTShape shape = buildShape(height, styleId);
        final String shapeid = shape.getVmlId();
        JAXBElement<CTShape> shElem = vmlFactory.createShape(shape);
        obj.getAnyAndAny().add(shElem);
        JAXBElement<CTOLEObject> ooElem = officeDrawingFactory.createOLEObject(
                createOleObject(shapeid, progId, targetId, graphical));
        obj.getAnyAndAny().add(ooElem);
        return wmlRun;
    }

    private static CTOLEObject createOleObject(String shapeId, String progId,
                                               String targetId, boolean graphical) {
        final CTOLEObject ole = officeDrawingFactory.createCTOLEObject();
        if (EmbedConfig.mode == 0 && graphical) {
            ole.setDrawAspect(STOLEDrawAspect.ICON);
        } else {
            ole.setDrawAspect(STOLEDrawAspect.CONTENT);
        }
        ole.setObjectID("" + random.nextInt(Integer.MAX_VALUE));
        ole.setProgID(progId);
        ole.setShapeID(shapeId);
        ole.setId(targetId);
        ole.setType(STOLEType.EMBED);
        return ole;
    }

    private static JAXBElement<CTShapetype> loadShapeType()
            throws JAXBException {
        return (JAXBElement<CTShapetype>) XmlUtils
                .unmarshalString(shapeStrings[2]);
    }

    private static CTShape buildShape(String style, String refId) {
        final CTShape shape = vmlFactory.createCTShape();
        shape.setStyle(style);
        shape.setVmlId(shapeStrings[0] + random.nextInt(Integer.MAX_VALUE));
        shape.setHralign(STHrAlign.LEFT);
        shape.setInsetmode(STInsetMode.CUSTOM);
        shape.setConnectortype(STConnectorType.STRAIGHT);
        shape.setOle("");
        final CTImageData imageData = vmlFactory.createCTImageData();
        JAXBElement<CTImageData> imageDataElement = vmlFactory
                .createImagedata(imageData);
        shape.getPathOrFormulasOrHandles().add(imageDataElement);
        imageData.setTitle(""); // no title, no alt text
        imageData.setId(refId);
        shape.setType(shapeStrings[1]);
        return shape;
    }

    static {
        // Decode the packed string table: each segment is XOR-ed with a
        // repeating seven-value key; the char following a segment holds
        // the length of the next one.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u0002';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 135;
                        break;
                    case 1:
                        key = 207;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 86;
                        break;
                    case 4:
                        key = 230;
                        break;
                    case 5:
                        key = 7;
                        break;
                    default:
                        key = 139;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
            } else {
                break;
            }
        }
        shapeStrings = decoded;
    }

}
