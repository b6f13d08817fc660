package com.seltario.merge;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.junit.Test;
import org.w3c.dom.Document;

public class OpenDoPeRegistrationTest {

	@Test
	public void registerKeysTheAnswersByTheirRootElement() throws Exception {
		String answers = "<answers xmlns=\"urn:example:answers\"><answer id=\"name\">Ada</answer></answers>";
		Map<QName, Document> map = new HashMap<QName, Document>();
		OpenDoPeRegistration.register(map, new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));

		Document doc = map.get(new QName("urn:example:answers", "answers"));
		assertEquals("Ada", doc.getDocumentElement().getTextContent());
		assertEquals(1, map.size());
	}

	@Test(expected = Docx4JException.class)
	public void registerRejectsWhatIsNotXml() throws Exception {
		OpenDoPeRegistration.register(new HashMap<QName, Document>(), new ByteArrayInputStream("not xml".getBytes(StandardCharsets.UTF_8)));
	}
}
