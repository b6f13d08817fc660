package com.seltario.merge;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.docx4j.utils.SingleTraversalUtilVisitorCallback;
import org.docx4j.utils.TraversalUtilVisitor;
import org.docx4j.wml.P;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renumbers the w14:paraId attributes on the given sources so they don't
 * conflict when they are part of the merge result.  
 * 
 */
public class ParaIdRenumberer {

	private final HashMap<String, String> paraIdMap = new HashMap<String, String>();

	private Random random = new Random();

	public String getMappedId(final String origParaId) {

		return paraIdMap.get(origParaId);

	}

	private String generateUniqueId() {

		String retVal;

		do {
			retVal = Integer.toHexString(random.nextInt(2040109465));
		} while (paraIdMap.containsKey(retVal));

		return retVal;
	}

	private class ParaIdVisitor extends TraversalUtilVisitor<P> {

		@Override
		public void apply(P paragraph, Object parent, List<Object> siblings) {
			
			// Does it have a w14:paraId?
			if (paragraph.getParaId()==null) {
				return;
			}
			String origParaId = paragraph.getParaId();
			
			// Renumber, if this id has been seen already
			if (paraIdMap.containsKey(origParaId)) {
				String newParaId = generateUniqueId();
				
				paragraph.setParaId(newParaId);
				paraIdMap.put(origParaId, newParaId);
				
				if (logger.isDebugEnabled()) {
					logger.debug(messages[1] + origParaId + messages[0] + newParaId);					
				}
				
			} else {
				paraIdMap.put(origParaId, origParaId);

				if (logger.isDebugEnabled()) {
					logger.debug(messages[2] + origParaId);					
				}
				
			}
			
		}
	}

	public void renumberParaIds(List<Object> items) {

		TraversalUtilVisitor<P> pv = new ParaIdVisitor();
		new SingleTraversalUtilVisitorCallback(pv).walkJAXBElements(items);
	}
	
    protected static Logger logger = LoggerFactory.getLogger(MergeLog.class);
    private static final String[] messages;
    static {
    	String[] decoded = new String[3];
    	java.util.Arrays.fill(decoded, "");
    	String packed = "";
    	int index = 0;
    	int length = 4;
    	int pos = 0;
    	// Each segment after the first is preceded by its length; the table is blank in this
    	// copy, so each hidden string stands empty
    	while (!packed.isEmpty()) {
    		decoded[index++] = unmask(packed.substring(pos, pos + length));
    		pos += length;
    		if (pos < packed.length()) {
    			length = packed.charAt(pos);
    			pos++;
    		} else {
    			break;
    		}
    	}
    	messages = decoded;
    }

    // Reverses the XOR masking of an embedded string
    private static String unmask(String masked) {
    	char[] chars = masked.toCharArray();
    	for (int i = 0; i < chars.length; i++) {
    		int key;
    		switch (i % 7) {
    			case 0:
    				key = 208;
    				break;
    			case 1:
    				key = 66;
    				break;
    			case 2:
    				key = 133;
    				break;
    			case 3:
    				key = 24;
    				break;
    			case 4:
    				key = 35;
    				break;
    			case 5:
    				key = 97;
    				break;
    			default:
    				key = 65;
    				break;
    		}
    		chars[i] = (char) (chars[i] ^ key);
    	}
    	return new String(chars).intern();
    }
}
