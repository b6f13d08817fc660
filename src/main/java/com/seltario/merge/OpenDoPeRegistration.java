/*
 * Parses an XML stream into a DOM document and files it in the caller's map under its root
 * element's namespace and local name.
 */
package com.seltario.merge;

import java.io.InputStream;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.w3c.dom.Document;

public class OpenDoPeRegistration {


	public static void register(Map<QName,Document> answerDomDocs, InputStream is) throws Docx4JException {

		try {
			
			DocumentBuilderFactory dbf = XmlUtils.getDocumentBuilderFactory();
			// The stream is not closed here; the caller keeps ownership of it.
			Document document = dbf.newDocumentBuilder().parse(is);
			
			String namespace = document.getDocumentElement().getNamespaceURI();
			String rootLocalName = document.getDocumentElement().getLocalName();
			
			// A later document with the same root namespace and local name replaces the earlier
			// entry.
			answerDomDocs.put( new QName(namespace, rootLocalName), document);
			
		} catch (Exception e2) {
			// Any failure, from parser setup or parsing, is rethrown as Docx4JException with the
			// cause kept.
			throw new Docx4JException(errorMessage, e2);					
		}
	}
	
	private static final String errorMessage;

	static {
		// XOR-decode the error message
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 255;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 185;
					break;
				case 3:
					key = 215;
					break;
				case 4:
					key = 176;
					break;
				case 5:
					key = 105;
					break;
				default:
					key = 253;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		errorMessage = new String(chars).intern();
	}

}
