package com.seltario.merge;

import java.lang.reflect.Method;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCopier {

	protected static Logger log = LoggerFactory.getLogger(ImageCopier.class);

	/**
	 * Check for a duplicate image already attached at the attachment point;
	 * if one is found, return it.
	 * 
	 * Otherwise clone the part, and use nameAndAttachPart method to assign a name
	 * and attach it.
	 * 
	 * @param migratingPart
	 * @param targetDoc
	 * @param attachmentPoint
	 * @return
	 * @throws Docx4JException
	 */
	protected static BinaryPartAbstractImage manageImageCopy(
			BinaryPartAbstractImage migratingPart, WordprocessingMLPackage targetDoc, Part attachmentPoint) throws Docx4JException {
		
		// Look for an image with the same content; if found, we're done		
		RelationshipsPart rp = attachmentPoint.getRelationshipsPart();

		// A part with no relationships yet gets a relationships part here, so the scan below has a
		// list to walk.
		if (rp==null) {
			rp = RelationshipsPart.createRelationshipsPartForPart(attachmentPoint);
		}
		
		for (Relationship r : rp.getJaxbElement().getRelationship()) {	
			
			// Only internal image relationships are compared, because an external target has no
			// part whose content could match. The TargetMode check ignores case.
			if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")
					&& (
							(r.getTargetMode()==null)
							|| (!r.getTargetMode().toLowerCase().equals("external"))
							)
					) {
												
				// We've got an image
				BinaryPartAbstractImage item = (BinaryPartAbstractImage)rp.getPart(r);
				
				// If BinaryPart same ..
				Method m = null;
				// isContentEqual is looked up by reflection because image classes may declare it
				// with a Part or a BinaryPart parameter. The Part form is tried first.
				try {
					// DrawingMLPart class
					m = item.getClass().getMethod("isContentEqual", Part.class); 
				} catch (Exception e1) {
					// BinaryPart class
					try {
						m = item.getClass().getMethod("isContentEqual", BinaryPart.class); 
					} catch (Exception e) {
						e.printStackTrace();							
					} 
				}
				
				boolean contentIsEqual;
				try {				
					// Any failure during the comparison is printed, and that candidate is treated
					// as not equal.
					contentIsEqual = ((Boolean)m.invoke(item, migratingPart)).booleanValue();
					
					if (contentIsEqual) {
						
						log.info("Detected duplicate image; re " + r.getTarget() );
						
						// The existing part is returned, so the caller can point at it instead of
						// adding a second copy of the same bytes.
						return item;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
				
		
		
		// No duplicate was found. A clone, not migratingPart itself, is named and attached under
		// attachmentPoint in targetDoc.
		BinaryPartAbstractImage newPart = (BinaryPartAbstractImage) CopyGeneric.cloneBinaryPart(migratingPart);
		CopyGeneric copier = new CopyGeneric();
		copier.nameAndAttachPart(newPart, targetDoc, attachmentPoint);
		
		return newPart;
		
	}

}
