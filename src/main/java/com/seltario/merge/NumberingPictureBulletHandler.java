package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTImageData;
import org.docx4j.wml.Numbering;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// eg an lvlPicBulletId referencing numPicBullet containing w:pict
public class NumberingPictureBulletHandler {

	protected static Logger log = LoggerFactory.getLogger(NumberingPictureBulletHandler.class);		
	
	/**
	 * Copies each picture bullet's image from oldDoc's numbering part into targetDoc, rewriting
	 * the r:id inside the given numPicBullet objects themselves.
	 */
	protected static void copyPictures(WordprocessingMLPackage oldDoc, List<Numbering.NumPicBullet> numPicBulletsList,
			WordprocessingMLPackage targetDoc, Part newNumberingPart)	
			throws Docx4JException {

		for (Numbering.NumPicBullet numPicBullet : numPicBulletsList ) {
			
			// A picture bullet without w:pict has nothing to copy.
			if (numPicBullet.getPict()==null) continue;
			
			// Bullet images are defined 
            // <w:pict> xmlns:v="urn:schemas-microsoft-com:vml" 
            // within the numPicBullet element [3].
            // The w:pict element contains a single v:shape element; 
            // this is a subset of the shape element defined in [9]. 
            // Basically, it is only legal to have a single child element 
            // (v:imagedata) that applies the id of the image in 
            // the relationship part of the numbering.xml part, 
            // and to apply a size to the image using CSS style formatting. 
            // This is probably all the user needs here. [9]
			
			for (Object o : numPicBullet.getPict().getAnyAndAny()) {
				
				// Items may arrive wrapped in JAXBElement, so the instanceof test needs the
				// unwrapped value.
				o = XmlUtils.unwrap(o);			

				if ( o instanceof org.docx4j.vml.CTShape) {
					
					org.docx4j.vml.CTShape shape = (org.docx4j.vml.CTShape)o;
					
					CTImageData imageData = findImageData( shape );  // getPathOrFormulasOrHandles
					
					if (imageData!=null) {
					
						if (imageData.getId()!= null) {
	
							String relId = imageData.getId();
	
							// Look up the old image part				
							BinaryPartAbstractImage oldPart = (BinaryPartAbstractImage)(oldDoc.getMainDocumentPart().getNumberingDefinitionsPart().getRelationshipsPart().getPart(relId));
				
							// Copy the image into the new doc
							BinaryPartAbstractImage targetImagePart = ImageCopier.manageImageCopy( oldPart,  targetDoc, newNumberingPart);

							// Fix the object's reference.
							
							imageData.setId(targetImagePart.getSourceRelationship().getId());
							
							// Only the first image data carrying an id is copied; any later items
							// in the same w:pict are not examined.
							break;
						}
					
					} else {
						log.debug("No ImageData");
					}
					
				}
			}
			
			
		}
	}

	private static CTImageData findImageData(
			org.docx4j.vml.CTShape shape) {
		
		List<Object> list = null;

		// Looks up whichever list accessor the CTShape class on the classpath has. If invoking it
		// fails, list stays null and null is returned.
		try  {
			// We are probably using 2.7.0 or later
			Method m = shape.getClass().getMethod("getPathOrFormulasOrHandles");

			try {
				list = (List<Object>) m.invoke(shape);				
			} catch (Exception e) {
				log.error(e.getMessage(), e);				
			} 		
			
		} catch (NoSuchMethodException e) {		
			// Must be 2.6.0 (or other pre-2.7.0)		
			log.warn("Trying 2.6.0 specific method.");

			try {
				Method m = shape.getClass().getMethod("getAny");
				
				list = (List<Object>) m.invoke(shape);
				
			} catch (Exception e2) {
				log.error("2.6.0 specific method 'getAny' failed", e2);				
			}
		}

				
		if (list==null) {
			if (log.isDebugEnabled()) {
				log.debug("Shape had no any: " + XmlUtils.marshaltoString(shape, true, true) );
			}
			
			return null;
		}
		
		// The first CTImageData found wins.
		for (Object o : list) {
			o = XmlUtils.unwrap(o);
			if ( o instanceof CTImageData ) {
				log.debug("found CTImageData");
				return (CTImageData)o;
			} else {
				log.debug("Encountered " + o.getClass().getName());
			}
		}
		
		if (log.isDebugEnabled()) {
			log .debug("Shape had no CTImageData: " + XmlUtils.marshaltoString(shape, true, true) );
		}
		
		return null;
	}	
	
	
}
