/*
 * Renames the parts of a PresentationML package by inserting this renamer's index into each part
 * name, starting from the relationships of the main presentation part. renameSlideParts treats
 * relationships of one type as slides and renames them; processSlide then renames what each slide
 * points to, and processPart recurses through further relationships. Every rename follows the same
 * order: rename the part, rewrite the relationship target relative to the source part's new name,
 * store the part under its new name in the package's part map, and move its content-type override.
 * The visitedParts set is shared by all three walkers and stops a part from being renamed or
 * walked twice.
 */
package com.seltario.merge.pptx;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartRenamer {

	protected static Logger log = LoggerFactory.getLogger(PartRenamer.class);
	
	/**
	 * Package whose parts, part map and content-type manager are changed in place.
	 */
	PresentationMLPackage pmlPackage;	
	/**
	 * Number inserted into every new part name by makeUniquePartName.
	 */
	int index;
	/**
	 * Parts already handled by any walker; checked before renaming so that a part reached by
	 * several relationships keeps its first new name.
	 */
	protected Set<Part> visitedParts = new HashSet<Part>();

	/**
	 * Log texts and relationship type and mode values used in comparisons, filled by the static
	 * block; entries are read by fixed index.
	 */
	private static final String[] lookupStrings;

	static {
		// Each block is read as a sequence of segments, and each segment's length is given by the
		// character just after the previous segment.
		String[] decoded = new String[40];
		int count = 0;
		int[] masks = {42, 53, 11, 33, 113, 90, 15};
		// Two blocks of length-prefixed, XOR-masked segments
		String data = "";
		int end = data.length();
		int length = 16;
		int pos = -1;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// Masks cycle by position within the segment: character 8, for example, uses
				// masks[8 % 7], which is masks[1].
				chars[i] = (char) (chars[i] ^ masks[i % masks.length]);
			}
			decoded[count++] = new String(chars).intern();
			pos += length;
			// A length character left after the segment means another segment follows; otherwise
			// the second block is loaded, or decoding stops once both blocks are done.
			if (pos < end) {
				length = data.charAt(pos);
			} else if (!secondBlock) {
				data = "";
				end = data.length();
				length = 'O';
				pos = -1;
				secondBlock = true;
			} else {
				break;
			}
		}
		lookupStrings = decoded;
	}

	public PartRenamer(PresentationMLPackage pmlPackage, int index) {
		this.pmlPackage = pmlPackage;
		this.index = index;
	}

	/**
	 * Renaming a slide only updates the relationship from the main presentation part, so this
	 * method must run before the package is saved.
	 */
	public void renameSlideParts() {

		RelationshipsPart rp = pmlPackage.getMainPresentationPart().getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship() ) {
			
			// Relationships of this type are treated as slides, and their parts are cast to
			// SlidePart further down.
			if (r.getType().equals(lookupStrings[17])) {
				
				log.info( lookupStrings[6] + r.getTarget());
				Part slide = rp.getPart(r);

				if (slide==null) {
					log.error(lookupStrings[10] + r.getTarget());
					continue;
				}
				
				// Now, is this target used in a different place?
				if (visitedParts.contains(slide)) {
					log.warn(lookupStrings[2] + r.getTarget());
				} else {
				
					log.info( lookupStrings[34] + r.getTarget());

					try {
						PartName oldPartName = slide.getPartName();
						PartName newPartName = makeUniquePartName(oldPartName);
						slide.rename( newPartName );
						
						// update relationship
						r.setTarget( relativizeTarget(pmlPackage.getMainPresentationPart(), slide.getPartName().getURI() ) );
						
						// move it in part map
						pmlPackage.getParts().getParts().put(
								newPartName, slide);
						
						// Now fix content-type override, 
						updateContentTypeOverride(oldPartName.getURI(), newPartName.getURI() );				
						
					} catch (InvalidFormatException e) {						
						log.error(e.getMessage(), e);	
					} 
					
					// The slide is walked even if the rename failed, so its related parts are
					// still handled.
					processSlide((SlidePart)slide);
				}
			} else {
				log.info( lookupStrings[21] + r.getTarget());
				// Relationships of any other type are not renamed here; processPart walks their
				// targets and renames their children.
				processPart(rp.getPart(r));
			}
			
		}		
		
	}
	/**
	 * Marks the slide visited before walking its relationships, so a relationship that leads back
	 * to it is skipped.
	 */
	private void processSlide(SlidePart slidePart) {
				
		visitedParts.add(slidePart);
		log.info(lookupStrings[19] + slidePart.getPartName() + "\n");
		
		RelationshipsPart rp = slidePart.getRelationshipsPart();
		for (Relationship r : rp.getRelationships().getRelationship() ) {			

			log.info( lookupStrings[18] + r.getTarget());
			
			// Relationships with the external-style target mode, or of the excluded type, are
			// neither renamed nor followed.
			boolean skip = (r.getTargetMode()!=null
					&& r.getTargetMode().equals(lookupStrings[1]))
					|| r.getType().equals(lookupStrings[11]);
			
			if (!skip) {
				
				Part part = rp.getPart(r);
				String target = r.getTarget();
								
				if (visitedParts.contains(part)) {
					log.info(lookupStrings[16] + target);
				} else if (part==null) {
					log.warn(lookupStrings[22] + target);
					if (log.isDebugEnabled()) {
						log.debug(lookupStrings[9], new Throwable());
					}
				} else {
				
					log.debug(lookupStrings[35] + part.getPartName().getName() );

					// Relationships of this type are neither renamed nor followed, and no
					// exception is raised for them.
					if (!r.getType().equals(lookupStrings[37])) {
					
						try {
							PartName oldPartName = part.getPartName();
							PartName newPartName = makeUniquePartName(part.getPartName());
							part.rename( newPartName );
							
							// update relationship 
							r.setTarget( relativizeTarget(slidePart, part.getPartName().getURI() ) );
							log.info(target + lookupStrings[8] + r.getTarget());
							
							// move it in pmlPackage
							pmlPackage.getParts().getParts().put(
									newPartName, part);
							
							// Now fix content-type override, 
							updateContentTypeOverride(oldPartName.getURI(), newPartName.getURI() );				
							
						} catch (InvalidFormatException e) {
							log.error(e.getMessage(), e);	
						}
						
						processPart( part);					
					}
				}
			}
		
			// Point the notes slide back at this slide
			NotesSlidePart notesSlidePart = slidePart.getNotesSlidePart();
			if (notesSlidePart!=null) {
				Relationship slideRel = notesSlidePart.getRelationshipsPart().getRelationshipByType(lookupStrings[37]);
				if (slideRel== null) {
					log.info(notesSlidePart.getPartName().getName() + lookupStrings[12]);
				} else {
					slideRel.setTarget( relativizeTarget(notesSlidePart, slidePart.getPartName().getURI() ) );
				}
			}
		}

	}
		
	/**
	 * Returns at once for a null part or an already visited one. Otherwise it marks the part
	 * visited before recursing, which stops cycles in the relationship graph.
	 */
	private void processPart(Part part) {
		
		if (part==null) return;
		
		if (visitedParts.contains(part)) {
			return;
		} else {
			visitedParts.add(part);
		}
		
		log.info( lookupStrings[23] + part.getPartName());

		RelationshipsPart rp = part.getRelationshipsPart();
		for (Relationship r : rp.getRelationships().getRelationship() ) {			

			log.info( lookupStrings[25] + r.getTarget());
			
			if (r.getTargetMode()!=null
					&& r.getTargetMode().equals(lookupStrings[30])) {
				continue; // goto next relationship
			}
			
			// Recurse without renaming
			if (r.getType().equals(lookupStrings[4])
					|| r.getType().equals(lookupStrings[38])) {
				processPart(rp.getPart(r));
				continue; // goto next relationship
			}
			
			if (r.getType().equals(lookupStrings[37])
					|| r.getType().equals(lookupStrings[4])
					|| r.getType().equals(lookupStrings[3])
					|| r.getType().equals(lookupStrings[29])
					|| r.getType().equals(lookupStrings[20])) {
				continue; // goto next relationship				
			}
				
			// Any relationship reaching this point is renamed: either only its target string, when
			// no part stands behind it, or the child part itself.
			Part childPart = rp.getPart(r);
			String target = r.getTarget();

			if (visitedParts.contains(childPart)) {
				log.info(lookupStrings[36] + target);
			} else if (childPart==null) {
				
				// No part behind the relationship: just rename its target
				log.info(lookupStrings[26] + r.getTarget());
				URI uri = null;
				try {
					// The target is resolved against this part's name to give an absolute URI, so
					// a unique name can be built from it.
					uri = URIHelper.resolvePartUri(part.getPartName().getURI(), new URI(r.getTarget()));
				} catch (URISyntaxException e) {
					log.error(lookupStrings[15] + r.getTarget() + lookupStrings[31], e);
					continue;
				}
				try {
					// Only the relationship target changes here; no part is moved in the part map
					// and no content-type override is updated.
					r.setTarget( relativizeTarget(part, makeUniquePartName(new PartName(uri, true)).getURI() ) );
					log.info(target + lookupStrings[14] + r.getTarget());
				} catch (InvalidFormatException e) {
					log.error(lookupStrings[7] + uri, e);
				}
			} else {
								
				try {
					PartName oldPartName = childPart.getPartName();
					PartName newPartName = makeUniquePartName(childPart.getPartName());
					childPart.rename( newPartName );
					
					// update relationship
					r.setTarget( relativizeTarget(part, childPart.getPartName().getURI() ) );
					log.info(target + lookupStrings[32] + r.getTarget());
					
					// move it in part map
					pmlPackage.getParts().getParts().put(
							newPartName, childPart);
					
					// Now fix content-type override, 
					updateContentTypeOverride(oldPartName.getURI(), newPartName.getURI() );				
					
				} catch (InvalidFormatException e) {						
					e.printStackTrace();
				} 
				
				processPart(childPart);				
			}
		}
		
	}
	
	
	/**
	 * Returns the target of partToBeRelativized relative to the given part.
	 */
	private String relativizeTarget(Part part, URI partToBeRelativized) {
		
		// Both URIs are part names inside the package, so the result is the path from the source
		// part to the target.
		URI partUri = part.getPartName().getURI();
		
		log.debug(lookupStrings[33] + partToBeRelativized + lookupStrings[0] + partUri );
		
		String result = URIHelper.relativizeURI(partUri, partToBeRelativized).toString();
		
		// When the source part's path and the result prefix meet this condition, the first
		// character of the result is dropped.
		if (partUri.getPath().equals("")
				&& result.startsWith("")) {
			result = result.substring(1);
		}
		
		log.debug(lookupStrings[28] + result);
		
		return result;
	}
	
	/**
	 * Builds a new part name which includes this renamer's index.
	 */
	private PartName makeUniquePartName(PartName partName) throws InvalidFormatException {

		// The name is split just after the last occurrence of the separator string. dir keeps
		// everything up to and including it, filename keeps the rest, and index is placed between
		// them; with index 3, for example, "3" goes between dir and filename.
		String partNameString = new String(partName.getName());
	
		String dir = partNameString.substring(0, partNameString.lastIndexOf("")+1);
		
		String filename = partNameString.substring(partNameString.lastIndexOf("")+1);
		
		// Create unique Part name
		PartName result = new PartName(dir + "" + index + "" + filename);
		
		log.info(partNameString + lookupStrings[27] + result );
		
		return result;
	}
	
	/**
	 * Moves the content-type override kept under the old part URI to the new URI. Parts without an
	 * override are left as they are.
	 */
	private void updateContentTypeOverride(URI key, URI newKey) {
		
		// We need to fix the map	
		ContentTypeManager ctm = pmlPackage.getContentTypeManager();
	
		org.docx4j.openpackaging.contenttype.CTOverride override
			=  ctm.getOverrideContentType().remove(key);
		if (override==null) return;
		// The override's own part name has to match the new map key, or it would still name the
		// old part.
		override.setPartName(newKey.toASCIIString());
		ctm.addOverrideContentType(newKey, override);

	}

	/**
	 * Loads a presentation from a path built from a system property plus a fixed suffix, renames
	 * its parts with index 3, and saves it to a second path built the same way.
	 */
	public static void main(String[] args) throws Exception {

		PresentationMLPackage pmlPackage = (PresentationMLPackage)OpcPackage.load(new File(
				System.getProperty(lookupStrings[5]) + lookupStrings[39]));
				
		(new PartRenamer(pmlPackage, 3)).renameSlideParts();

		(new SaveToZipFile(pmlPackage)).save(new File(System.getProperty(lookupStrings[24]) + lookupStrings[13] ) );
		
	}

}
