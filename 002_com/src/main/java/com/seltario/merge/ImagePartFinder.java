package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;

public class ImagePartFinder {

	private static final String[] strings = {decode(""), decode(""), decode("")};

	protected static Logger log = Logger.getLogger(ImagePartFinder.class);

	
	/**
	 * @param sourceImagePart
	 * @param targetDocumentPackage
	 * @param targetOriginalPart
	 * @return either the existing image part related to targetOriginalPart
	 * which matches sourceImagePart; or a new BinaryPartAbstractImage copied
	 * into the target package.
	 * @throws Docx4JException 
	 */
	protected static BinaryPartAbstractImage findOrAddImagePart(BinaryPartAbstractImage sourceImagePart, WordprocessingMLPackage targetDocumentPackage, Part targetOriginalPart) throws Docx4JException {


		RelationshipsPart part = targetOriginalPart.getRelationshipsPart();
		Relationships rels = null;		
		if (part==null) {
			
			part = RelationshipsPart.createRelationshipsPartForPart(targetOriginalPart);
			
		}

		rels = part.getJaxbElement();

		for ( Relationship r : (List<Relationship>) rels.getRelationship() ) {
			
			if ( r.getType().equals(strings[1])) {
				
				BinaryPartAbstractImage relPart = (BinaryPartAbstractImage)part.getPart(r);


				// look up the comparison method by reflection, taking either a Part or a BinaryPart
				Method m = null;
				try {
					m = relPart.getClass().getMethod(strings[2], Part.class);
				} catch (Exception e1) {
					try {
						m = relPart.getClass().getMethod(strings[2], BinaryPart.class);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				} 

				// so we've got the method
				try {
					
					Boolean imageEqual = null;
					
						imageEqual = (Boolean)m.invoke(relPart, sourceImagePart);
					
					if (imageEqual) {
						log.info(strings[0] + r.getTarget());
						return relPart;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
			
			
		}
		
		// Target part did not have this image, so copy it into the target package
		BinaryPartAbstractImage newImagePart = (BinaryPartAbstractImage)ImageCopier.copy(sourceImagePart);
		ImageCopier ic = new ImageCopier();
		ic.copy(newImagePart, targetDocumentPackage, targetOriginalPart);
		
		return newImagePart;
		
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 50;
					break;
				case 1:
					key = 4;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 64;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
