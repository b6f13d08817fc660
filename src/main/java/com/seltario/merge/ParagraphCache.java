/*
 * Lazily unmarshals one embedded paragraph XML string into a docx4j P on the first request and
 * returns that same shared instance afterwards; if unmarshalling throws JAXBException, the field
 * stays null, null is returned, and the next call retries.
 */
package com.seltario.merge;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.wml.P;

public class ParagraphCache {

	private final static String paragraphXml = unmask("");
	static P cachedParagraph = null;

	public static P getParagraph() {
		
		if (cachedParagraph==null) {
			try {
				cachedParagraph = (P)XmlUtils.unmarshalString(paragraphXml); 
			} catch (JAXBException e) {
				// left unset; null is returned
			}
		}
		
		return cachedParagraph;
		
	}

	// Reverses the XOR masking of an embedded string
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		// The key cycles through seven values by index modulo 7, so index 8 reuses the key of
		// index 1.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 129;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 123;
					break;
				case 4:
					key = 87;
					break;
				case 5:
					key = 221;
					break;
				default:
					key = 248;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
