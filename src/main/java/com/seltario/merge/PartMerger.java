package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class which handles merging a part source to
 * a docx
 * 
 */
public class PartMerger {
	
    protected static Logger logger;
    private static final String[] partMessages;
    static {
    	String[] decoded = new String[6];
    	java.util.Arrays.fill(decoded, "");
    	try {
    		int count = decodePacked("", 33, decoded, 0);
    		decodePacked("", 13, decoded, count);
    	} catch (StringIndexOutOfBoundsException blankTable) {
    		// the packed table is blank in this copy: each hidden string stands empty
    	}
    	partMessages = decoded;

    	logger = LoggerFactory.getLogger(PartMerger.class);

    }

    // Splits a packed string into segments (each after the first preceded by its length),
    // unmasks them into out from offset, and returns the next free index
    private static int decodePacked(String packed, int firstLength, String[] out, int offset) {
    	int index = offset;
    	int length = firstLength;
    	int pos = 0;
    	while (true) {
    		out[index++] = unmask(packed.substring(pos, pos + length));
    		pos += length;
    		if (pos < packed.length()) {
    			length = packed.charAt(pos);
    			pos++;
    		} else {
    			break;
    		}
    	}
    	return index;
    }

    // Reverses the XOR masking of an embedded string
    private static String unmask(String masked) {
    	char[] chars = masked.toCharArray();
    	for (int i = 0; i < chars.length; i++) {
    		int key;
    		switch (i % 7) {
    			case 0:
    				key = 72;
    				break;
    			case 1:
    				key = 64;
    				break;
    			case 2:
    				key = 212;
    				break;
    			case 3:
    				key = 232;
    				break;
    			case 4:
    				key = 14;
    				break;
    			case 5:
    				key = 209;
    				break;
    			default:
    				key = 35;
    				break;
    		}
    		chars[i] = (char) (chars[i] ^ key);
    	}
    	return new String(chars).intern();
    }
		
	

	public static void setPartName(Part part, PartName partName) {
		part.setPartName(partName);
	}

	/**
	 * Change the part's name to a unique name if wmlp already has a part
	 * of that name, and return a mapping from the old name to the new name
	 * 
	 * @param wmlp the package to which the Part is to be added
	 * @param relationshipsPart the relationships part which contains the source Part
	 * @param part the new Part
	 * @return the mapping from old to new part name; empty if the part was not renamed
	 * @throws InvalidFormatException
	 */
	protected static Map<PartName, PartName> renamePart(RelationshipsPart relationshipsPart, 
			Part part, WordprocessingMLPackage wmlp) throws InvalidFormatException {

		Map<PartName,PartName> nameMap = new HashMap<PartName,PartName>();
		
		PartName partName = part.getPartName();
		String origName = partName.getName();
		
		logger.debug(partMessages[0] + origName);
		
		if (wmlp.getParts().get(partName) == null) {
			// No one else is using it, so leave it be
			return nameMap;

		}
		
		logger.debug(partMessages[1]);
		logger.debug(partMessages[2] + partName.toString());
		
		// At this point, we know there will be a conflict if we leave the name
		// alone, so update the name of the part in this package

		// the name is made by the readable twin of this logic in TreeCopy
		PartName newPartName = TreeCopy.uniqueName(origName, part.getPartName().getExtension(),
				wmlp.getParts().getParts() );
		nameMap.put(partName, newPartName);
		
		
		setPartName(part, newPartName);

		logger.debug(origName + partMessages[4] + newPartName);
		
		return nameMap;
	}

	protected static Relationship addRelatedPart(
			WordprocessingMLPackage wmlp, 
			Part sourcePart,
			Part relatedPart)
				throws InvalidFormatException {
		
		logger.info(partMessages[3] + relatedPart.getPartName().getName());
		
		RelationshipsPart relationshipsPart = sourcePart.getRelationshipsPart();
		
		Relationship rel = sourcePart.addTargetPart(relatedPart);
		
		relatedPart.setOwningRelationshipPart(relationshipsPart);
		
		relatedPart.setPackage(wmlp);
		
		// Register the part and its content type in the package
		wmlp.getParts().getParts().put(relatedPart.getPartName(), relatedPart);
		ContentTypeRegistrar.registerContentType(wmlp, relatedPart);
				
		logger.debug(partMessages[5] + relatedPart.getPartName().getName());
		
		return rel;
	}
	
	static PartName uniquePartName(String prefix, String suffix, RelationshipsPart rels) throws InvalidFormatException {

		PartName candidate = null;
		int i=1;
		do {
			if (i>1) candidate = new PartName(prefix + i + suffix);
			else candidate = new PartName(prefix + suffix);
			i++;
			
		} while (RelationshipFinder.findRelationship(rels, candidate)!=null);

		return candidate;

	}
}
