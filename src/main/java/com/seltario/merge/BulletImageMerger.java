/*
 * Copies picture-bullet images from a source package's numbering definitions into a target package
 * and points each bullet's VML image data at the copy. copyBulletImages walks each bullet's pict
 * content and keeps only VML shapes. For each shape it asks findImageData for the first
 * CTImageData child, which findImageData reads through a content accessor looked up by reflection.
 * The image part is resolved through the numbering definitions part's relationships, and
 * ImageCopier.manageImageCopy supplies the matching part in the target, whose relationship id
 * replaces the old one.
 */
package com.seltario.merge;

import java.lang.reflect.Method;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Numbering;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the images used by numbering picture bullets into the
 * target package, and points the bullets' image data at them.
 */
public class BulletImageMerger {
	/**
	 * Set at the end of the static initializer, after STRINGS, so both are ready before either
	 * method runs.
	 */
	protected static Logger logger;
	private static final String[] STRINGS;

	// Strings are stored XOR-encoded and decoded once at class load
	static {
		String[] decoded = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int chunkLength = '\u001a';
		int offset = -1;
		boolean lastPass = false;
		while (true) {
			offset++;
			decoded[count++] = decode(packed.substring(offset, offset + chunkLength));
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (lastPass) {
				break;
			}
			lastPass = true;
			packed = "";
			packedLength = "".length();
			chunkLength = '%';
			offset = -1;
		}
		STRINGS = decoded;
		logger = LoggerFactory.getLogger(BulletImageMerger.class);
	}

	/**
	 * Each char is XORed with a key chosen by its index modulo 7, so the keys repeat every seven
	 * characters. The result is interned, so equal decoded strings share one instance.
	 */
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 7) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 153;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 251;
					break;
				case 4:
					key = 184;
					break;
				case 5:
					key = 114;
					break;
				default:
					key = 151;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * The source's main document part, numbering definitions part and its relationships part are
	 * dereferenced without null checks, and the part found by relId is cast to
	 * BinaryPartAbstractImage.
	 */
	protected static void copyBulletImages( WordprocessingMLPackage wmlp,
			java.util.List<Numbering.NumPicBullet> nmPicBullets, 
			WordprocessingMLPackage target, Part targetPart)
			throws Docx4JException {
		
		for (Numbering.NumPicBullet npb : nmPicBullets) {
			if (npb.getPict()==null) {
				continue;
			}
				
			for ( Object o : npb.getPict().getAnyAndAny() ) {
				
				// Content may arrive wrapped in a JAXBElement, and unwrapping lets the instanceof
				// test see the shape itself.
				o = XmlUtils.unwrap(o);
		
				if (!(o instanceof CTShape )) {
					continue;
				}
				
				CTShape vShape = (CTShape)o;
				
				CTImageData imageData = findImageData(vShape);
				if (imageData==null) {
					logger.debug(STRINGS[5]);
					continue;
				}
				
				// Image data without a relationship id has nothing to copy, so the next shape is
				// tried.
				String relId = imageData.getId();
				if (relId==null) {
					continue;
				}
				
				// Get the image part related to the NumberingDefinitionsPart
				BinaryPartAbstractImage ndpImagePart = (BinaryPartAbstractImage)(wmlp.getMainDocumentPart().getNumberingDefinitionsPart()
								.getRelationshipsPart().getPart(relId));
				
				// Does an equivalent image exist in target docx
				BinaryPart matched = ImageCopier.manageImageCopy(ndpImagePart, target, targetPart); 					
				
				// Update the id
				imageData.setId( matched.getSourceRelationship().getId() );
				
				// Only the first shape with image data is handled per bullet
				break;
			}
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private static CTImageData findImageData(CTShape o) {
		
		java.util.List<Object> shapeContent = null;
		try {
			// If the shape class lacks this no-argument method, NoSuchMethodException falls
			// through to the second name. A failure while invoking it is only logged and leaves
			// shapeContent null.
			Method contentGetter = o.getClass().getMethod(STRINGS[0]);
			try {
				shapeContent = (java.util.List<Object>) contentGetter.invoke(o);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} catch (NoSuchMethodException e) {
			// Fall back to another accessor
			logger.warn(STRINGS[3]);
			
			try {			
				shapeContent = (java.util.List<Object>) o.getClass().getMethod(STRINGS[8]).invoke(o);
			} catch (Exception e2) {
				logger.error(STRINGS[7], e2);			
			}
			
		}
		
		// Null means no accessor produced a list. The shape is marshalled only when debug logging
		// is on, which avoids that cost otherwise.
		if (shapeContent==null) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[6] + XmlUtils.marshaltoString(o, true, true));
			}
			return null;
		}
		
		// The first CTImageData after unwrapping wins: for children [fill, imagedata, imagedata]
		// the second is returned and the third is never reached.
		for (Object t : shapeContent ) {
			t = XmlUtils.unwrap(t);
			if (t instanceof org.docx4j.vml.CTImageData ) {
				logger.debug(STRINGS[4]);
				return ((CTImageData)t);
			} else {
				logger.debug(STRINGS[2] + t.getClass().getName() );
			}			
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[1] + XmlUtils.marshaltoString(o, true, true));
		}
		
		// Reached when no child is image data, including an empty list; the caller then logs and
		// skips this shape.
		return null;
		
	}
}
