package com.seltario.ole.embedding;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.util.Random;

import org.docx4j.XmlUtils;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.ObjectFactory;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STConnectorType;
import org.docx4j.vml.officedrawing.STHrAlign;
import org.docx4j.vml.officedrawing.STInsetMode;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;

/**
 * Utility class containing methods which handle the creation of the wordprocessingml objects which represent an OLE embedding. None of
 * these methods have side-effects; their returned values must be manually assigned/added to a WordprocessingML package part
 */
public class OleShapeFactory
{

	/**
	 * The VML object factory
	 */
	static final ObjectFactory factory = new ObjectFactory();

	/**
	 * The VML Office object factory
	 */
	static final org.docx4j.vml.officedrawing.ObjectFactory vmlOfficeFactory = new org.docx4j.vml.officedrawing.ObjectFactory();

	/**
	 * Generator of random numeric values
	 */
	static final Random random = new Random();

	/**
	 * Optionally inserts a built-in {@link CTShapetype}, then builds a {@link CTShape} and {@link CTOLEObject}
	 * 
	 * @param isBuiltIn
	 *            Specifies that the built-in {@link CTShapetype} should be added to the object
	 * @param typeCode
	 *            the embedding type
	 * @param oleRelId
	 *            the ID of the {@link OleObjectBinaryPart} relationship
	 * @param assistImageRId
	 *            the ID of the image relationship
	 * @param isIcon
	 *            Specifies that the embedding's presentation should be represented by an icon
	 * @return the object element which contains the ole object shape
	 * @throws OLEException
	 *             wrapping any errors experienced while creating or referencing the shape
	 **/
	public static JAXBElement<CTObject> createObjectElement (boolean isBuiltIn, EmbeddingType typeCode, String oleRelId, String assistImageRId, boolean isIcon) throws OLEException
	{
		return createObjectElementForType(isBuiltIn, typeCode, oleRelId, assistImageRId, null, isIcon);
	}

	/**
	 * Optionally inserts a built-in {@link CTShapetype}, then builds a {@link CTShape} and {@link CTOLEObject}
	 * 
	 * @param isBuiltIn
	 *            Specifies that the built-in {@link CTShapetype} should be added to the object
	 * @param typeCode
	 *            the embedding type
	 * @param oleRelId
	 *            the ID of the {@link OleObjectBinaryPart} relationship
	 * @param assistImageRId
	 *            the ID of the image relationship
	 * @param style
	 *            the value of the 'style' attribute of the shape's {@link CTShape}
	 * @param isIcon
	 *            Specifies that the embedding's presentation should be represented by an icon
	 * @return the object element which contains the ole object shape
	 * @throws OLEException
	 *             wrapping any errors experienced while creating or referencing the shape
	 */
	public static JAXBElement<CTObject> createObjectElementForType (boolean isBuiltIn, final EmbeddingType typeCode, String oleRelId, String assistImageRId, String style, boolean isIcon) throws OLEException
	{
		return buildObjectElement(isBuiltIn, typeCode.getProgId(), oleRelId, assistImageRId, style, isIcon);
	}

	/**
	 * Optionally inserts a built-in {@link CTShapetype}, then builds a {@link CTShape} and {@link CTOLEObject}
	 * 
	 * @param isBuiltIn
	 *            Specifies that the built-in {@link CTShapetype} should be added to the object
	 * @param typeCode
	 *            the program identifier of the embedded object
	 * @param oleRelId
	 *            the ID of the {@link OleObjectBinaryPart} relationship
	 * @param assistImageRId
	 *            the ID of the image relationship
	 * @param style
	 *            the value of the 'style' attribute of the shape's {@link CTShape}
	 * @param isIcon
	 *            Specifies that the embedding's presentation should be represented by an icon
	 * @return the object element which contains the ole object shape
	 * @throws OLEException
	 *             wrapping any errors experienced while creating or referencing the shape
	 */
	private static JAXBElement<CTObject> buildObjectElement (boolean isBuiltIn, String typeCode, String oleRelId, String assistImageRId, String style, boolean isIcon) throws OLEException
    {
        final org.docx4j.wml.ObjectFactory o = new org.docx4j.wml.ObjectFactory();
        final CTObject object = o.createCTObject();
        final JAXBElement<CTObject> elem = o.createRObject(object);
        if(isBuiltIn)
        {
            try
            {
                object.getAnyAndAny().add(unmarshalShapeType());
            }
            catch (JAXBException e)
            {
                throw new OLEException(e);
            }
        }
        final CTShape shapeObj = buildShape(style, assistImageRId);
        final String shapeId = shapeObj.getVmlId();
        final JAXBElement<CTShape> shape = factory.createShape(shapeObj);
        object.getAnyAndAny().add(shape);
        final JAXBElement<CTOLEObject> ole = vmlOfficeFactory.createOLEObject(buildOleObject(shapeId, typeCode, oleRelId, isIcon));
        object.getAnyAndAny().add(ole);
        return elem;
    }

	private static CTOLEObject buildOleObject (String shapeId, String typeCode, String relId, boolean isIcon)
	{
		final CTOLEObject oleObject = vmlOfficeFactory.createCTOLEObject();
		if (isIcon)
		{
			oleObject.setDrawAspect(STOLEDrawAspect.ICON);
		}
		else
		{
			oleObject.setDrawAspect(STOLEDrawAspect.CONTENT);
		}
		oleObject.setObjectID("" + random.nextInt(Integer.MAX_VALUE));
		oleObject.setProgID(typeCode);

		oleObject.setShapeID(shapeId);
		oleObject.setId(relId);
		oleObject.setType(STOLEType.EMBED);
		return oleObject;
	}

	@SuppressWarnings("unchecked")
	private static JAXBElement<CTShapetype> unmarshalShapeType () throws JAXBException
	{
		return (JAXBElement<CTShapetype>) XmlUtils.unmarshalString(strings[2]);
	}

	/**
	 * Constructs a {@link CTShape} with the given style, a random VML id and image data referring to the given image
	 * relationship ID
	 * 
	 * @param style
	 *            the value of the shape's 'style' attribute
	 * @param imageRelationshipId
	 *            the ID of the image relationship
	 * @return the constructed shape
	 */
	private static CTShape buildShape (String style, String imageRelationshipId)
	{
		CTShape ctShape = factory.createCTShape();
		ctShape.setStyle(style);
		ctShape.setVmlId(strings[1] + random.nextInt(Integer.MAX_VALUE));
		ctShape.setHralign(STHrAlign.LEFT);
		ctShape.setInsetmode(STInsetMode.CUSTOM);
		ctShape.setConnectortype(STConnectorType.STRAIGHT);
		ctShape.setOle("");

		final CTImageData imageData = factory.createCTImageData();
		final JAXBElement<CTImageData> imageDataWrapper = factory.createImagedata(imageData);
		ctShape.getPathOrFormulasOrHandles().add(imageDataWrapper);
		imageData.setTitle("");
		imageData.setId(imageRelationshipId);

		ctShape.setType(strings[0]);
		return ctShape;
	}

	private static final String[] strings;

	// Decodes the string table from a length-prefixed, XOR-encoded blob
	static
	{
		String[] s = new String[3];
		int n = 0;
		String blob = "";
		int blobLength = blob.length();
		int chunkLength = '\u000b';
		int pos = -1;
		while (true)
		{
			++pos;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int key;
				switch (k % 7)
				{
				case 0:
					key = 111;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 119;
					break;
				case 4:
					key = 7;
					break;
				case 5:
					key = 22;
					break;
				default:
					key = 79;
					break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			s[n++] = new String(chars).intern();
			if ((pos += chunkLength) >= blobLength)
			{
				break;
			}
			chunkLength = blob.charAt(pos);
		}
		strings = s;
	}
}
