package com.seltario.merge;

import java.lang.reflect.Method;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds whether the target docx contains a documentpart
 * with the same image as the one in the src docx.  If not,
 * create one.  Either way, return a reference to the target 
 * image, so it can be used as the bullet image.
 */
public class ImagePartFinder {
    protected static Logger logger;
    private static final String[] STRINGS;

    // Strings are stored XOR-encoded and decoded once at class load
    static {
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 'I';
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
            chunkLength = '\u001d';
            offset = -1;
        }
        STRINGS = decoded;
        logger = LoggerFactory.getLogger(ImagePartFinder.class);
    }

    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 198;
                    break;
                case 3:
                    key = 123;
                    break;
                case 4:
                    key = 165;
                    break;
                case 5:
                    key = 112;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
	
	protected static BinaryPart findImagePart(BinaryPartAbstractImage image,
			WordprocessingMLPackage wmlp, Part part) throws Docx4JException {
		
		// Search for a similar relationship with this part
    	RelationshipsPart rp = part.getRelationshipsPart();
    	if (rp==null) {
    		rp = RelationshipsPart.createRelationshipsPartForPart(part);
    	}
    	Relationships rels = rp.getJaxbElement();
    	
    	// For each rel
    	for (Relationship r : rels.getRelationship() ) {
    		if  (r.getType().equals(STRINGS[0])) {
        		String targetMode = r.getTargetMode();
        		if (targetMode!=null
        				&& targetMode.toLowerCase().equals(STRINGS[3]))	{
        			continue;  
        		}
        		// Get the related part
        		BinaryPart prospect = (BinaryPart)rp.getPart(r);	        		
        		
        		// Look up the method, first taking a Part, then a BinaryPart
        		Method checkMethod = null;
        		try {
        			checkMethod = prospect.getClass().getMethod(STRINGS[1], new Class[]{Part.class});
        		} catch (Exception e) {
        			try {
        				checkMethod = prospect.getClass().getMethod(STRINGS[1], new Class[]{BinaryPart.class});
        			} catch (Exception e2) {
        				e2.printStackTrace();
        			}
        		}
        		
        		try {
					if ((Boolean)checkMethod.invoke(prospect, image)) {
						logger.info(STRINGS[2] + r.getTarget());
						return prospect;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}				
    	}
    	
    	// No match found, so add the part
    	BinaryPart result = CopyGeneric.cloneBinaryPart(image);
    	new CopyGeneric().nameAndAttachPart(result, wmlp, part);
    	return result;
	}
	
}
