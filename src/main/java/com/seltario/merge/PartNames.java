/*
 * Copies a tree of docx4j package parts from one WordprocessingML package into another.
 * collectParts walks relationships parts depth-first from a starting part and returns a flat list
 * in which each relationships part precedes the targets it owns. copyParts then walks that list,
 * treating each relationships part as the owner of the parts that follow it, cloning every part,
 * wiring its relationship and renaming it when the target already uses its name. The stack, the
 * current owner and the clone cache are instance fields, so calls on one instance share them.
 */
package com.seltario.merge;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.Base;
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
import org.docx4j.relationships.Relationships;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartNames {

	/**
	 * Assigned at the end of the static initializer, after the message table is built.
	 */
	protected static Logger log;

	/**
	 * Returns p's relationships part, then each internal target followed by that target's own
	 * parts; returns an empty list when p has no relationships part.
	 */
	public List<Part> collectParts(Part p) throws Docx4JException {		
		/* Collect together all named parts from p's
		 * rels */
		
		List<Part> result = new ArrayList<Part>();
		
		RelationshipsPart rels = p.getRelationshipsPart();
		if (rels == null ) return result;
		
		// Push onto stack
		result.add(rels);
		// The stack lets the recursive helper find this relationships part again once it finishes
		// a nested one.
		relationshipStack.push(rels);
    	log.info(messages[8]);
		
		Relationship relEntry;
		Part part;
		
		for ( Iterator it = rels.getJaxbElement().getRelationship().iterator(); it.hasNext(); ) {
			
			relEntry = (Relationship) it.next();
			
			// Relationships whose target mode equals messages[10] resolve to no part here, so they
			// are skipped.
			if (relEntry.getTargetMode() != null
					&& relEntry.getTargetMode().equals(messages[10])) {
				// nothing to do
				
			} else {			
				
				part = rels.getPart(relEntry);
				result.add(part);
				
				// The helper returns at once when the target has no relationships part.
				collectParts(result, part.getRelationshipsPart() );
				
			}
		}
		relationshipStack.pop();
		return result;
	}
	
	/**
	 * Relationships parts currently being walked, innermost first; push and pop are paired in both
	 * collectParts methods.
	 */
	private LinkedList<RelationshipsPart> relationshipStack 
		= new LinkedList<RelationshipsPart>();

	/**
	 * Adds rels, then all of its internal targets, then recurses into each target's relationships,
	 * so siblings are listed before any of their descendants.
	 */
	private void collectParts(List<Part> result, RelationshipsPart rels) throws Docx4JException {
		
		if (rels==null) {
			return;
		}

		result.add(rels);
		relationshipStack.push(rels);
		
		
		Relationships relsJaxb = rels.getJaxbElement();
		
		for ( Iterator it = relsJaxb.getRelationship().iterator(); it.hasNext(); ) {
		
			Relationship relEntry = (Relationship) it.next();
			
			if (relEntry.getTargetMode() != null
					&& relEntry.getTargetMode().equals(messages[10]) ) { 
				log.debug(relEntry.getTarget() + messages[6]);
				continue;
			}
			
			result.add(rels.getPart(relEntry));
			log.debug(messages[0] + rels.getPart(relEntry).getPartName().getName() );
		}

		
		// Then descend into the rels of each internal target
		for ( Iterator it = rels.getJaxbElement().getRelationship().iterator(); it.hasNext(); ) {
			
			Relationship relEntry = (Relationship) it.next();
			
			if (relEntry.getTargetMode() != null
					&& relEntry.getTargetMode().equals(messages[10]) ) {
				log.debug(relEntry.getTarget() + messages[6]);
				continue;
			} else {
				log.debug(messages[3] + relEntry.getTarget() );
			}
			
			RelationshipsPart rp = rels.getPart(relEntry).getRelationshipsPart();
			
			if (rp != null) {
				collectParts(result, rp);
			}
		}
		relationshipStack.pop();
		// After the pop, the top of the stack is the caller's relationships part. Appending it
		// again makes copyParts switch its current owner back before the remaining siblings are
		// copied, and the clone cache keeps this second appearance from being cloned twice.
		result.add(relationshipStack.peek());
		
		return;
	}


	/**
	 * Copies parts into target in list order, so the list must begin with a relationships part, as
	 * collectParts lists do, to give the first ordinary part an owner. partNameMap, when not null,
	 * records each rename from old to new name and is consulted to find the renamed source of
	 * later relationships parts.
	 */
	public void copyParts(WordprocessingMLPackage target, List<Part> parts, Map<PartName, PartName> partNameMap) throws Docx4JException, JAXBException {
		
		if (parts.isEmpty() ) return;
					
		for( Part part : parts ) {
			
			log.info(messages[1] + part.getPartName() );
			
			String contentType = part.getContentType();

			
			// 1. Clone it 
			Part copy;
			
			// Content type messages[4] selects the relationships-part path: the part is not put
			// into the package directly but becomes the owner of the parts that follow.
			if (contentType.equals(messages[4])) {
				
				// A relationships part listed again by collectParts maps to its first clone, so
				// entries already retargeted to new names are kept.
				RelationshipsPart relationshipsPart = relationshipsByPartName.get(part.getPartName());
				
				// Reuse the copy if one was already made
				
				if (relationshipsPart ==null) {
					
					relationshipsPart = (RelationshipsPart)CopyGeneric.cloneJaxbXmlPart((RelationshipsPart)part);
					relationshipsByPartName.put(part.getPartName(), relationshipsPart);
				}
				currentRelationshipsPart = relationshipsPart;
				
				// Find new source part
				Base source = ((RelationshipsPart)part).getSourceP();
				PartName srcPartName = source.getPartName();
				// If the source part was renamed earlier in this copy, it is looked up under its
				// new name; the source must already be in target.
				if (partNameMap!=null && partNameMap.get(srcPartName)!=null) {
					srcPartName = partNameMap.get(srcPartName);
				}
				Part basePart = target.getParts().get(srcPartName);

				basePart.setRelationships(relationshipsPart);

				
				//  Configure it
				source = basePart;
				relationshipsPart.setSourceP(source);
				continue;
				
			} else {
			
				// The clone method depends on the part class; the first matching test wins, and
				// parts of any other class are logged and left out.
				if (part instanceof JaxbXmlPart) { 
					
					copy = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart)part);
				} else if (part instanceof JaxbDmlPart) { 
					
						copy = CopyGeneric.cloneJaxbDmlPart((JaxbDmlPart)part);
					
				} else if (part instanceof BinaryPart) { 
					
					copy = CopyGeneric.cloneBinaryPart((BinaryPart)part);
					
				} else if (part instanceof CustomXmlDataStoragePart) { 
					
					copy = CopyGeneric.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart)part);
					
				} else if (part instanceof CustomXmlDataStoragePropertiesPart) { 
					
					copy = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart)part);
					
				} else if ((part instanceof DefaultXmlPart)
					|| (part instanceof ActiveXControlXmlPart )
					|| (part instanceof VbaDataPart )
					) { 
					copy = CopyGeneric.cloneXmlPart((XmlPart)part);

				} else {
					log.error(messages[11] + part.getPartName().getName());
					continue;
				}
			}
			
			// 2. Set its parent relationship part
			copy.setOwningRelationshipPart(currentRelationshipsPart);

			// 3. Add its parent relationship entry 
			Relationship rel = RelationshipFinder.findRelationship(currentRelationshipsPart, part.getPartName());
			// The entry is found by the part's original name, before any rename; a missing entry
			// logs the owner's XML and aborts the whole copy.
			if (rel==null) {
				log.error(messages[7]
						+ part.getPartName() );
				log.error(
						XmlUtils.marshaltoString(currentRelationshipsPart.getJaxbElement(),
								true, Context.jcRelationships));
				throw new Docx4JException(messages[7]
						+ part.getPartName() );			
			}
			copy.setSourceRelationship(rel);
			
			// 4. Add it to package
			// - check the name isn't already used
			PartName partName = copy.getPartName();
			Part existingPart = target.getParts().get(partName);
			// On a name clash the copy gets a fresh name from uniquePartName, the map records old
			// to new, and the relationship target is rewritten relative to the owning part's URI.
			if (existingPart!=null) {
			
				log.debug(messages[9]
				          		+ partName.toString()
				          		+ messages[2]);
				
				
				
				PartName newName;
				String prefix = partName.getName();
				String postfix = "";
				if (prefix.indexOf(postfix)>0) {
					prefix = prefix.substring(0, prefix.indexOf(postfix) - 1);
					postfix = "" + copy.getPartName().getExtension();
					newName = uniquePartName(prefix, postfix,
							target.getParts().getParts());
				} else {
					newName = uniquePartName(prefix, postfix,
							target.getParts().getParts());					
					
				}
				
				if (partNameMap!=null) {
					partNameMap.put(partName, newName);
				}
				
				// set the new name!
				PartMerger.setPartName(copy, newName);
				
				// update the rel, with a new relative part name
				URI newPartURI = newName.getURI();
				URI owningPartURI = copy.getOwningRelationshipPart().getSourceURI();
				
				String relPartName = URIHelper.relativizeURI(owningPartURI, newPartURI).toString();
				if (owningPartURI.getPath().equals("")
						&& relPartName.startsWith("")) {
					relPartName = relPartName.substring(1);
				}
				
				rel.setTarget(relPartName);
			}			
			
			target.getParts().put(copy);
			copy.setPackage(target);
			
			// Registering keeps the copy's content type declared in the target package.
			ContentTypeRegistrar.registerContentType(target, copy);
			
			log.debug(messages[5] + copy.getPartName().getName() );
			
		}

			

	}
	private RelationshipsPart currentRelationshipsPart;
	/**
	 * Clones of relationships parts keyed by source part name; the cache lives as long as the
	 * instance, across copyParts calls.
	 */
	private HashMap<PartName, RelationshipsPart> relationshipsByPartName
		= new HashMap<PartName, RelationshipsPart>();
	
	/**
	 * Look in the parts, and return a unique PartName. 
	 * 
	 * @param prefix
	 * @param postfix
	 * @param theParts
	 * @return uniquified part name  
	 */
	static PartName uniquePartName( String prefix, String postfix, HashMap<PartName, Part> theParts)
			throws InvalidFormatException {

		String name = new String();

		PartName result = null;

		// The first pass tries prefix+postfix, and later passes insert a counter from 2 upward
		// until the name is free: prefix "/word/media/image" with postfix ".png" tries image.png,
		// then image2.png, image3.png. PartName's constructor may throw InvalidFormatException for
		// a malformed candidate.
		int i = 1;
		while (true) {
			if (i > 1) {
				name = prefix + i + postfix;
				result = new PartName(name);
			}
			if (i == 1) {
				result = new PartName(prefix + postfix);
			}
			i++;
			if (theParts.get(result)==null) // Not found!
				break;
		}		
		return result;
	}	
	
	
	/**
	 * Log text and comparison values are built once by the static initializer below, and the rest
	 * of the class reads them by fixed index.
	 */
	private static final String[] messages;

	// Decode the message strings, stored as length-prefixed chunks in two blocks
	static {
		String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\r';
		int index = -1;
		boolean lastBlock = false;
		// Each pass takes one chunk whose length is the char before it and XORs each char with a
		// key that repeats every seven positions. When the first block is used up, the second is
		// read the same way, and then the loop ends.
		while (true) {
			index++;
			char[] chars = data.substring(index, index + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 7) {
				case 0:
					key = 109;
					break;
				case 1:
					key = 247;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 199;
					break;
				case 4:
					key = 41;
					break;
				case 5:
					key = 168;
					break;
				default:
					key = 2;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			index += chunkLength;
			if (index < dataLength) {
				chunkLength = data.charAt(index);
				continue;
			}
			if (lastBlock) {
				break;
			}
			lastBlock = true;
			data = "";
			dataLength = "".length();
			chunkLength = '\b';
			index = -1;
		}
		messages = decoded;
		// The logger is created last, so nothing is logged while the table is built.
		log = LoggerFactory.getLogger(PartNames.class);
	}
}
