/*
 * Copies the tree of parts reachable through relationships from one part into a target
 * WordprocessingML package. start and addTree walk the relationships depth-first and list each
 * relationships part followed by its internal targets, then descend into each target's own
 * relationships part. addParts consumes that list in order: a relationships part is cloned,
 * attached to its parent in the target and kept in sourceRelationshipsPart, so that the
 * non-relationship parts after it are cloned, linked to a relationship in that clone, renamed on a
 * name clash and registered. partNameMap carries renames forward so later relationships parts
 * still find their renamed parent.
 */
package com.seltario.merge;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ActiveXControlXmlPart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.VbaDataPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeCopy {
	
    protected static Logger log = LoggerFactory.getLogger(TreeCopy.class);	
		
	/**
	 * Returns an empty list when the input part has no relationships part, and addParts then does
	 * nothing.
	 */
	public List<Part> start(Part inputPart) throws Docx4JException {	
		
		List<Part> alterations = new ArrayList<Part>();  // Here, we record what parts are affected
		
		// Check _rels
		RelationshipsPart thisRP = inputPart.getRelationshipsPart();
		if (thisRP!=null) {
			alterations.add(thisRP);
			log.info("recurse ------- ");
			// addTree lists each relationships part before the parts it holds, as addParts needs
			addTree(alterations, thisRP);
		}		

		return alterations;
	}

	private void addTree(List<Part> list, RelationshipsPart rp) throws Docx4JException {
		
		// Add the parts from this subtree there
		if (rp==null) {
			return; // part has no RP
		}
		
		// Siblings
		for( Relationship r : rp.getJaxbElement().getRelationship() ) {
			
			// External targets are not parts in the package, so neither loop lists or descends
			// into them.
			if (r.getTargetMode()!=null
					&& r.getTargetMode().equals("External")) {
				log.debug(r.getTarget() + " is external" );
				continue;
			}		
			// Targets are listed in the first loop, before any child relationships part, so in
			// addParts each part follows the relationships part that owns it.
			list.add(rp.getPart(r));
			log.debug("added part : " + rp.getPart(r).getPartName().getName() );
		}

		// Child
		for( Relationship r : rp.getJaxbElement().getRelationship() ) {
			
			if (r.getTargetMode()!=null
					&& r.getTargetMode().equals("External")) {
				log.debug(r.getTarget() + " is external" );
				continue;
			}		
			
			log.debug("add tree: " + r.getTarget() );
			Part nextSourcePart = rp.getPart(r);

			RelationshipsPart nextRP = nextSourcePart.getRelationshipsPart();
			if (nextRP!=null) {
				list.add(nextRP);
				addTree(list, nextRP);
							
			}
		}
	}

	/**
	 * Shared between loop iterations in addParts and kept across calls, so every non-relationship
	 * part is attached to the relationships part most recently read before it in the list.
	 */
	private RelationshipsPart sourceRelationshipsPart; // last seen
	
	public void addParts(WordprocessingMLPackage targetPkg, List<Part> additions, Map<PartName, PartName>partNameMap) throws Docx4JException, JAXBException {
		
		// An empty list leaves sourceRelationshipsPart unchanged.
		if (additions.isEmpty()) {
			return;
		}
		
		for(Part part : additions ) {
			log.info("Adding part: " + part.getPartName());
			if ("application/vnd.openxmlformats-package.relationships+xml".equals(part.getContentType())) {
				
				// From here on, targets are rewritten in this clone, never in the source package's
				// relationships part.
				RelationshipsPart newRP = (RelationshipsPart)CopyGeneric.cloneJaxbXmlPart((RelationshipsPart)part);
				
				sourceRelationshipsPart = newRP;
				
				// Which part does it belong to?
				PartName parentPartName = ((RelationshipsPart)part).getSourceP().getPartName();
				// A parent renamed earlier in this copy is looked up under its new name; the
				// parent must already be in targetPkg by then.
				if (partNameMap!=null && partNameMap.get(parentPartName)!=null ) {
					parentPartName = partNameMap.get(parentPartName);
				}
				
				Part parentPart = targetPkg.getParts().get(parentPartName);
				parentPart.setRelationships(newRP);
				newRP.setSourceP(parentPart);
				
				continue;
			}
			
			Part newPart = null;
			
			if (part instanceof JaxbXmlPart) {
				newPart = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart)part);			
			} else if (part instanceof JaxbDmlPart) {
				newPart = CopyGeneric.cloneJaxbDmlPart((JaxbDmlPart)part);							
			} else if (part instanceof BinaryPart) {

				newPart = CopyGeneric.cloneBinaryPart( (BinaryPart)part );

			}else if (part instanceof CustomXmlDataStoragePart) {

				newPart = CopyGeneric.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart)part);

			}else if (part instanceof CustomXmlDataStoragePropertiesPart) {

				newPart = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart)part);

			}else if (part instanceof DefaultXmlPart
					|| part instanceof ActiveXControlXmlPart
					|| part instanceof VbaDataPart) {
				newPart = CopyGeneric.cloneXmlPart((XmlPart)part);							
			} else {
				log.error("TODO: Handle " + part.getPartName().getName() );
				continue;
			}
			
			// Set before the rename step, which resolves the new target against this owner's
			// source URI.
			newPart.setOwningRelationshipPart(sourceRelationshipsPart);
			
			// The relationship is looked up by the source part's name, external targets skipped; without
			// one the copy cannot be linked, so the relationships XML is logged and the merge stops.
			Relationship sourceRelationship = null;
			for (Relationship r : sourceRelationshipsPart.getJaxbElement().getRelationship()) {
				// isTarget matches the source part's name against each relationship's target, so
				// the first internal relationship pointing at the part wins.
				if (!"External".equals(r.getTargetMode()) && sourceRelationshipsPart.isTarget(part.getPartName(), r)) {
					sourceRelationship = r;
					break;
				}
			}
				
			if (sourceRelationship==null) {
				log.error("Couldn't get sourceRelationship for part " + part.getPartName());
				log.error(XmlUtils.marshaltoString(sourceRelationshipsPart.getJaxbElement(), true, Context.jcRelationships));
				throw new Docx4JException("Couldn't get sourceRelationship for part " + part.getPartName());
			}
				
			newPart.setSourceRelationship(sourceRelationship);
			
			PartName currentPartName = newPart.getPartName();
			
			// A clash triggers a rename. For example, with /word/media/image1.png already present,
			// the copy becomes /word/media/image12.png.
			if (targetPkg.getParts().get(currentPartName)!=null ) {
				
				log.debug("Detected duplicate partname: " + currentPartName.toString() + " .. renaming");
				
				PartName newPartName = uniqueName(currentPartName.getName(),
						newPart.getPartName().getExtension(), targetPkg.getParts().getParts() );
				// Recording the rename lets a relationships part later in the list attach to this
				// part under its new name.
				if (partNameMap!=null) partNameMap.put(currentPartName, newPartName );
				
				PartMerger.setPartName(newPart, newPartName );
				
				// Re-make relationship -- it may have the wrong target
				URI tobeRelativized = newPartName.getURI();
				URI relativizeAgainst =  newPart.getOwningRelationshipPart().getSourceURI();
				
				String result = URIHelper.relativizeURI(relativizeAgainst, tobeRelativized).toString();
				// For the package root as source, a result still starting with a slash is cut to
				// package-relative form; for example, "/word/x.xml" becomes "word/x.xml".
				if (relativizeAgainst.getPath().equals("/") 
						&& result.startsWith("/") ) {
					result = result.substring(1);
				}
				
				// The relationship must point to the renamed part, or the link would still lead to
				// the clashing part.
				sourceRelationship.setTarget(result);

			} 
			
			targetPkg.getParts().put(newPart );
			newPart.setPackage(targetPkg);
			// Make sure it's content type is registered (it might not already be)
			ContentTypeRegistrar.registerContentType(targetPkg, newPart );
			log.debug("added " + newPart.getPartName().getName());
		}
	}
	
	/**
	 * A free name for a part whose name existingName is taken: "/word/media/image1.png" gives
	 * "/word/media/image12.png" (or the next free number).
	 */
	static PartName uniqueName(String existingName, String extension, HashMap<PartName,Part> parts) throws InvalidFormatException {
		// Only the first dot counts. "/word/media/image1.png" splits into prefix
		// "/word/media/image1" and suffix "." plus the PartName's extension. A name with no dot
		// after its first character gets an empty suffix.
		if (existingName.indexOf(".")>0) {
			return getNewPartName(existingName.substring(0, existingName.indexOf(".")), 
					"." + extension, parts );
		} else {
			return getNewPartName(existingName, "" , parts );
		}
	}

	/**
	 * 
	 * @param prefix
	 * @param suffix (with its dot, or empty for a name without an extension)
	 * @param parts
	 */
	static PartName getNewPartName(String prefix, String suffix, HashMap<PartName,Part> parts) throws InvalidFormatException {
		
		PartName proposed = null;
		int i = 1;
		// Runs at least once. The first proposal has no number, and later ones append 2, 3, …,
		// stopping at the first name with no entry in parts.
		do {
			if (i>1) {
				proposed = new PartName(prefix + i + suffix );
			} else {
				proposed = new PartName(prefix + suffix);
			}
			
			i++;
		} while (parts.get(proposed)!=null);
		
		return proposed;
	}
	

}
