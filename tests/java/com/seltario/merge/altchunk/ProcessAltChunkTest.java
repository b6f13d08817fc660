package com.seltario.merge.altchunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.AltChunkType;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.P;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.junit.Test;

import com.seltario.merge.MergeFixtures;

public class ProcessAltChunkTest {

	private static byte[] chunk(String tag, boolean italic, String numFmt, Color color) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MergeFixtures.makeDocument(tag, italic, numFmt, color).save(out);
		return out.toByteArray();
	}

	@Test
	public void altChunksInBodyAndTableCellBecomeTheirContent() throws Exception {
		WordprocessingMLPackage host = WordprocessingMLPackage.createPackage();
		MainDocumentPart mdp = host.getMainDocumentPart();
		mdp.addParagraphOfText("Host before");
		mdp.addAltChunk(AltChunkType.WordprocessingML, chunk("One", false, "decimal", Color.RED));
		Tbl tbl = (Tbl) XmlUtils.unmarshalString("<w:tbl " + MergeFixtures.W + "><w:tblGrid><w:gridCol w:w=\"5000\"/></w:tblGrid>"
				+ "<w:tr><w:tc><w:tcPr><w:tcW w:w=\"5000\" w:type=\"dxa\"/></w:tcPr><w:p><w:r><w:t>Cell start</w:t></w:r></w:p></w:tc></w:tr></w:tbl>");
		mdp.getContent().add(tbl);
		Tc tc = (Tc) XmlUtils.unwrap(((org.docx4j.wml.Tr) tbl.getContent().get(0)).getContent().get(0));
		mdp.addAltChunk(AltChunkType.WordprocessingML, chunk("Two", true, "upperRoman", Color.BLUE), tc);
		tc.getContent().add(MergeFixtures.para("Cell end", null));
		mdp.addParagraphOfText("Host after");

		WordprocessingMLPackage result = MergeFixtures.saveAndReload(ProcessAltChunk.process(host));
		MainDocumentPart merged = result.getMainDocumentPart();

		List<String> texts = MergeFixtures.paragraphTexts(merged.getContent());
		texts.removeIf(String::isEmpty);
		List<String> expected = new ArrayList<String>(Arrays.asList("Host before"));
		expected.addAll(Arrays.asList("One title", "One item 1", "One item 2", "One picture", "One noted"));
		expected.add("Cell start");
		expected.addAll(Arrays.asList("Two title", "Two item 1", "Two item 2", "Two picture", "Two noted"));
		expected.addAll(Arrays.asList("Cell end", "Host after"));
		assertEquals(expected, texts);

		assertFalse(XmlUtils.marshaltoString(merged.getJaxbElement()).contains("altChunk"));
		for (Part part : result.getParts().getParts().values()) {
			assertFalse(part.getPartName().getName(), part instanceof AlternativeFormatInputPart);
		}

		// the chunks' styles and lists resolve in the result
		Set<String> styleIds = new HashSet<String>();
		for (Style s : merged.getStyleDefinitionsPart().getJaxbElement().getStyle()) {
			styleIds.add(s.getStyleId());
		}
		Set<BigInteger> numIds = new HashSet<BigInteger>();
		for (org.docx4j.wml.Numbering.Num num : merged.getNumberingDefinitionsPart().getJaxbElement().getNum()) {
			numIds.add(num.getNumId());
		}
		Set<BigInteger> used = new HashSet<BigInteger>();
		new TraversalUtil(merged.getContent(), new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof P && ((P) o).getPPr() != null) {
					P p = (P) o;
					if (p.getPPr().getPStyle() != null) {
						assertTrue(p.getPPr().getPStyle().getVal(), styleIds.contains(p.getPPr().getPStyle().getVal()));
					}
					if (p.getPPr().getNumPr() != null) {
						assertTrue(numIds.contains(p.getPPr().getNumPr().getNumId().getVal()));
						used.add(p.getPPr().getNumPr().getNumId().getVal());
					}
				}
				return null;
			}
		});
		assertTrue(styleIds.contains("MyStyle"));
		assertEquals(2, used.size());
	}
}
