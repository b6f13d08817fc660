package com.seltario.merge;

import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentTypeRegistrar {

	
	protected static Logger log = LoggerFactory.getLogger(ContentTypeRegistrar.class);
	
	static void registerContentType(WordprocessingMLPackage wmlp, Part part) {
		
		ContentTypeManager ct = wmlp.getContentTypeManager();
		
		if (part.getContentType()==null) {
			// No content type set on the part
			log.error(strings[2] + part.getPartName().getName() + strings[5] + part.getClass().getName());
			return;
		}
		String extension = part.getPartName().getExtension();
		
		if (part.getContentType().equals(strings[1])) {
			ct.addDefaultContentType(extension, strings[1]);
		} else if (part.getContentType().equals(strings[3])) {
			ct.addDefaultContentType(extension, strings[3]);
		} else if (part.getContentType().equals(strings[4])) {
			ct.addDefaultContentType(extension, strings[0]);
		} else {
			
			
			// An override
			ct.addOverrideContentType(part.getPartName().getURI(), part.getContentType());
		}
		
	}

	private static final String[] strings;

	static {
		String[] decoded = new String[6];
		java.util.Arrays.fill(decoded, "");
		try {
			int count = unpack("", '\t', decoded, 0);
			unpack("", '\u0003', decoded, count);
		} catch (StringIndexOutOfBoundsException blankTable) {
			// the packed table is blank in this copy: each hidden string stands empty
		}
		strings = decoded;
	}

	// Splits a length-prefixed packed string into pieces and decodes each one
	private static int unpack(String packed, char firstLength, String[] out, int count) {
		int length = packed.length();
		int pieceLength = firstLength;
		int pos = 0;
		while (true) {
			out[count++] = decode(packed.substring(pos, pos + pieceLength));
			pos += pieceLength;
			if (pos >= length) {
				return count;
			}
			pieceLength = packed.charAt(pos);
			pos++;
		}
	}

	private static String decode(String piece) {
		char[] chars = piece.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 181;
					break;
				case 1:
					key = 143;
					break;
				case 2:
					key = 216;
					break;
				case 3:
					key = 108;
					break;
				case 4:
					key = 126;
					break;
				case 5:
					key = 213;
					break;
				default:
					key = 200;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
