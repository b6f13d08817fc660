package com.seltario.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.junit.Test;

public class DocumentBuilderTest {

	private static List<BlockRange> ranges() throws Exception {
		List<BlockRange> ranges = new ArrayList<BlockRange>();
		String[] tags = { "Alpha", "Beta", "Gamma" };
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < tags.length; i++) {
			BlockRange range = new BlockRange(MergeFixtures.makeDocument(tags[i], i % 2 == 1, i == 0 ? "decimal" : "lowerLetter", colors[i]));
			range.setStyleHandler(BlockRange.StyleHandler.RENAME_RETAIN);
			range.setSectionBreakBefore(BlockRange.SectionBreakBefore.NEXT_PAGE);
			ranges.add(range);
		}
		return ranges;
	}

	@Test
	public void buildOpenDocumentMergesRangesInOrder() throws Exception {
		checkMerged(MergeFixtures.saveAndReload(new DocumentBuilder().buildOpenDocument(ranges())));
	}

	@Test
	public void incrementalMergeGivesTheSameDocument() throws Exception {
		DocumentBuilderIncremental builder = new DocumentBuilderIncremental();
		List<BlockRange> ranges = ranges();
		for (int i = 0; i < ranges.size(); i++) {
			builder.addBlockRange(ranges.get(i), i == ranges.size() - 1);
		}
		checkMerged(MergeFixtures.saveAndReload(builder.finish()));
	}

	private void checkMerged(WordprocessingMLPackage merged) throws Exception {
		MainDocumentPart mdp = merged.getMainDocumentPart();

		// every range's paragraphs, in order (the section-break paragraphs hold no text)
		List<String> texts = MergeFixtures.paragraphTexts(mdp.getContent());
		texts.removeIf(String::isEmpty);
		List<String> expected = new ArrayList<String>();
		for (String tag : new String[] { "Alpha", "Beta", "Gamma" }) {
			expected.addAll(Arrays.asList(tag + " title", tag + " item 1", tag + " item 2", tag + " picture", tag + " noted"));
		}
		assertEquals(expected, texts);

		// styles: every pStyle resolves; the differing "MyStyle" of the second document is kept under a new id
		Set<String> styleIds = new HashSet<String>();
		for (Style s : mdp.getStyleDefinitionsPart().getJaxbElement().getStyle()) {
			styleIds.add(s.getStyleId());
		}
		List<P> paras = new ArrayList<P>();
		new TraversalUtil(mdp.getContent(), new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof P) paras.add((P) o);
				return null;
			}
		});
		Set<String> titleStyles = new HashSet<String>();
		Numbering numbering = mdp.getNumberingDefinitionsPart().getJaxbElement();
		Set<BigInteger> numIds = new HashSet<BigInteger>();
		for (Numbering.Num num : numbering.getNum()) {
			numIds.add(num.getNumId());
		}
		Set<BigInteger> usedNumIds = new HashSet<BigInteger>();
		for (P p : paras) {
			if (p.getPPr() != null && p.getPPr().getPStyle() != null) {
				assertTrue(p.getPPr().getPStyle().getVal(), styleIds.contains(p.getPPr().getPStyle().getVal()));
				if (MergeFixtures.text(p).endsWith("title")) titleStyles.add(p.getPPr().getPStyle().getVal());
			}
			if (p.getPPr() != null && p.getPPr().getNumPr() != null) {
				BigInteger numId = p.getPPr().getNumPr().getNumId().getVal();
				assertTrue("numId " + numId, numIds.contains(numId));
				usedNumIds.add(numId);
			}
		}
		assertTrue(titleStyles.toString(), titleStyles.contains("MyStyle") && titleStyles.size() >= 2);
		// the bold and italic variants both survive
		String stylesXml = XmlUtils.marshaltoString(mdp.getStyleDefinitionsPart().getJaxbElement());
		assertTrue(stylesXml.contains("<w:b/>") && stylesXml.contains("<w:i/>"));
		// the lists differ from the first, so each range keeps a list of its own
		assertEquals(3, usedNumIds.size());

		// images: each range's picture resolves to its own image part
		Set<String> embeds = MergeFixtures.blipEmbeds(mdp.getContent());
		Set<Part> images = new HashSet<Part>();
		for (String id : embeds) {
			Part part = mdp.getRelationshipsPart().getPart(id);
			assertTrue(id, part instanceof BinaryPartAbstractImage);
			images.add(part);
		}
		assertEquals(3, images.size());

		// headers: one section per range, each with its own header
		List<String> headers = new ArrayList<String>();
		for (SectPr sectPr : sectPrs(mdp)) {
			for (CTRel ref : sectPr.getEGHdrFtrReferences()) {
				HeaderPart header = (HeaderPart) mdp.getRelationshipsPart().getPart(ref.getId());
				headers.add(MergeFixtures.text(header.getJaxbElement()));
				for (String id : MergeFixtures.blipEmbeds(header.getContent())) {
					images.add(header.getRelationshipsPart().getPart(id));
				}
			}
		}
		assertEquals(Arrays.asList("Alpha headerAlpha logo", "Beta headerBeta logo", "Gamma headerGamma logo"), headers);
		// ... and the image of each header resolves too
		images.remove(null);
		assertEquals(6, images.size());

		// footnotes: each reference finds its own note
		List<String> notes = new ArrayList<String>();
		for (P p : paras) {
			for (Object o : p.getContent()) {
				for (Object rc : ((org.docx4j.wml.R) XmlUtils.unwrap(o)).getContent()) {
					if (XmlUtils.unwrap(rc) instanceof CTFtnEdnRef) {
						BigInteger id = ((CTFtnEdnRef) XmlUtils.unwrap(rc)).getId();
						for (CTFtnEdn note : mdp.getFootnotesPart().getJaxbElement().getFootnote()) {
							if (note.getId().equals(id)) notes.add(MergeFixtures.text(note));
						}
					}
				}
			}
		}
		assertEquals(Arrays.asList("Alpha note", "Beta note", "Gamma note"), notes);
	}

	private static List<SectPr> sectPrs(MainDocumentPart mdp) {
		List<SectPr> result = new ArrayList<SectPr>();
		for (Object o : mdp.getContent()) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof P && ((P) u).getPPr() != null && ((P) u).getPPr().getSectPr() != null) {
				result.add(((P) u).getPPr().getSectPr());
			}
		}
		assertNotNull(mdp.getJaxbElement().getBody().getSectPr());
		result.add(mdp.getJaxbElement().getBody().getSectPr());
		return result;
	}

	/** A document whose one content control is bound to a custom XML part with the given itemId and value. */
	private static WordprocessingMLPackage boundDocument(String itemId, String value) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		org.docx4j.openpackaging.parts.CustomXmlDataStoragePart cxp = new org.docx4j.openpackaging.parts.CustomXmlDataStoragePart(
				new org.docx4j.openpackaging.parts.PartName("/customXml/item1.xml"));
		org.docx4j.model.datastorage.CustomXmlDataStorage data = new org.docx4j.model.datastorage.CustomXmlDataStorageImpl();
		data.setDocument(XmlUtils.getNewDocumentBuilder().parse(new org.xml.sax.InputSource(
				new java.io.StringReader("<answers><name>" + value + "</name></answers>"))));
		cxp.setData(data);
		pkg.getMainDocumentPart().addTargetPart(cxp);
		org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart props = new org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart(
				new org.docx4j.openpackaging.parts.PartName("/customXml/itemProps1.xml"));
		org.docx4j.customXmlProperties.DatastoreItem item = new org.docx4j.customXmlProperties.ObjectFactory().createDatastoreItem();
		item.setItemID(itemId);
		props.setJaxbElement(item);
		cxp.addTargetPart(props);
		org.docx4j.wml.SdtBlock sdt = new org.docx4j.wml.SdtBlock();
		sdt.setSdtPr(new org.docx4j.wml.SdtPr());
		org.docx4j.wml.CTDataBinding binding = new org.docx4j.wml.CTDataBinding();
		binding.setXpath("/answers/name");
		binding.setStoreItemID(itemId);
		sdt.getSdtPr().setDataBinding(binding);
		sdt.setSdtContent(new org.docx4j.wml.SdtContentBlock());
		sdt.getSdtContent().getContent().add(MergeFixtures.para(value, null));
		pkg.getMainDocumentPart().getContent().add(sdt);
		return pkg;
	}

	@Test
	public void boundContentControlsKeepTheirOwnCustomXml() throws Exception {
		String itemId = "{ABCDEF11-2222-3333-4444-555555555555}";
		// Grace's document binds in lower case and is merged as two ranges
		WordprocessingMLPackage grace = boundDocument(itemId.toLowerCase(), "Grace");
		grace.getMainDocumentPart().getContent().add(XmlUtils.deepCopy(grace.getMainDocumentPart().getContent().get(0)));
		List<BlockRange> ranges = Arrays.asList(new BlockRange(boundDocument(itemId, "Ada")), new BlockRange(grace, 0, 1), new BlockRange(grace, 1, 1));
		WordprocessingMLPackage merged = MergeFixtures.saveAndReload(new DocumentBuilder().buildOpenDocument(ranges));

		List<String> values = new ArrayList<String>();
		new TraversalUtil(merged.getMainDocumentPart().getContent(), new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof org.docx4j.wml.SdtBlock) {
					String storeItemId = ((org.docx4j.wml.SdtBlock) o).getSdtPr().getDataBinding().getStoreItemID();
					org.docx4j.openpackaging.parts.CustomXmlPart part = merged.getCustomXmlDataStorageParts().get(storeItemId.toLowerCase());
					try {
						values.add(((org.docx4j.openpackaging.parts.CustomXmlDataStoragePart) part).getData().getDocument().getDocumentElement().getTextContent());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				return null;
			}
		});
		assertEquals(Arrays.asList("Ada", "Grace", "Grace"), values);
	}

	@Test
	public void aPartWhoseContentTypeTheSourceLeavesOutStillMerges() throws Exception {
		// Beta's [Content_Types].xml leaves out its header image, so docx4j loads that part without a content type
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		MergeFixtures.makeDocument("Beta", false, "decimal", Color.GREEN).save(saved);
		ByteArrayOutputStream edited = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(saved.toByteArray()));
				ZipOutputStream out = new ZipOutputStream(edited)) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				byte[] data = in.readAllBytes();
				if (entry.getName().equals("[Content_Types].xml")) {
					data = new String(data, StandardCharsets.UTF_8).replaceAll("<Override[^>]*header_image[^>]*/>", "").getBytes(StandardCharsets.UTF_8);
				}
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
			}
		}
		WordprocessingMLPackage beta = WordprocessingMLPackage.load(new ByteArrayInputStream(edited.toByteArray()));
		List<String> texts = MergeFixtures.paragraphTexts(MergeFixtures.saveAndReload(new DocumentBuilder().buildOpenDocument(Arrays.asList(
				new BlockRange(MergeFixtures.makeDocument("Alpha", false, "decimal", Color.RED)), new BlockRange(beta)))).getMainDocumentPart().getContent());
		assertTrue(texts.toString(), texts.contains("Alpha title") && texts.contains("Beta noted"));
	}

	@Test
	public void aRangeEndingInAnEarlierSectionTakesThatSectionsSettings() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		for (String width : new String[] { null, "15840", null, "11000" }) {
			pkg.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString("<w:p " + MergeFixtures.W + ">"
					+ (width == null ? "" : "<w:pPr><w:sectPr><w:pgSz w:w=\"" + width + "\" w:h=\"12240\"/></w:sectPr></w:pPr>")
					+ "<w:r><w:t>text</w:t></w:r></w:p>"));
		}
		WordprocessingMLPackage plain = WordprocessingMLPackage.createPackage();
		plain.getMainDocumentPart().addParagraphOfText("Plain");
		MainDocumentPart mdp = new DocumentBuilder().buildOpenDocument(
				Arrays.asList(new BlockRange(pkg, 0, 1), new BlockRange(plain))).getMainDocumentPart();
		assertEquals(BigInteger.valueOf(15840), sectPrs(mdp).get(0).getPgSz().getW());
	}

	@Test
	public void sectionSettingsComeFromEachRange() throws Exception {
		List<BlockRange> ranges = new ArrayList<BlockRange>();
		for (String tag : new String[] { "A", "B", "C", "D" }) {
			ranges.add(new BlockRange(MergeFixtures.makeDocument(tag, false, "decimal", Color.GRAY)));
		}
		ranges.get(1).setSectionBreakBefore(BlockRange.SectionBreakBefore.NEXT_PAGE);
		ranges.get(1).setHeaderBehaviour(BlockRange.HfBehaviour.INHERIT);
		ranges.get(2).setSectionBreakBefore(BlockRange.SectionBreakBefore.CONTINUOUS);
		ranges.get(2).setRestartPageNumbering(true);
		ranges.get(2).setHeaderBehaviour(BlockRange.HfBehaviour.NONE);
		ranges.get(3).setSectionBreakBefore(BlockRange.SectionBreakBefore.NONE);
		MainDocumentPart mdp = MergeFixtures.saveAndReload(new DocumentBuilder().buildOpenDocument(ranges)).getMainDocumentPart();

		List<SectPr> sections = sectPrs(mdp);
		assertEquals(3, sections.size());
		assertEquals("A header", MergeFixtures.text(((HeaderPart) mdp.getRelationshipsPart().getPart(
				sections.get(0).getEGHdrFtrReferences().get(0).getId())).getJaxbElement()).substring(0, 8));
		assertEquals("nextPage", sections.get(1).getType().getVal());
		assertTrue(sections.get(1).getEGHdrFtrReferences().isEmpty());
		SectPr last = sections.get(2);
		assertEquals("continuous", last.getType().getVal());
		assertEquals(BigInteger.ONE, last.getPgNumType().getStart());
		assertEquals(1, last.getEGHdrFtrReferences().size());
		assertEquals("", MergeFixtures.text(((HeaderPart) mdp.getRelationshipsPart().getPart(
				last.getEGHdrFtrReferences().get(0).getId())).getJaxbElement()));
		// D joined C's section: no fourth section, and its paragraphs come last
		List<String> texts = MergeFixtures.paragraphTexts(mdp.getContent());
		assertEquals("D noted", texts.get(texts.size() - 1));
	}

	@Test
	public void aRangeWithoutHeaderOrFooterShowsNoneOfThePreviousRanges() throws Exception {
		WordprocessingMLPackage withFooter = MergeFixtures.makeDocument("A", false, "decimal", Color.GRAY);
		withFooter.getDocumentModel().getSections().get(0).getSectPr().getEGHdrFtrReferences().add(
				MergeFixtures.footerReference(withFooter, "A footer"));
		WordprocessingMLPackage plain = WordprocessingMLPackage.createPackage();
		plain.getMainDocumentPart().addParagraphOfText("Plain");
		MainDocumentPart mdp = MergeFixtures.saveAndReload(new DocumentBuilder().buildOpenDocument(
				Arrays.asList(new BlockRange(withFooter), new BlockRange(plain)))).getMainDocumentPart();

		List<String> texts = new ArrayList<String>();
		for (CTRel ref : sectPrs(mdp).get(1).getEGHdrFtrReferences()) {
			texts.add(MergeFixtures.text(((org.docx4j.openpackaging.parts.JaxbXmlPart<?>) mdp.getRelationshipsPart().getPart(ref.getId())).getJaxbElement()));
		}
		assertEquals(Arrays.asList("", ""), texts);
	}

	@Test
	public void aRangeWithoutStylesLeavesTheListsOfEarlierStylesAlone() throws Exception {
		WordprocessingMLPackage first = MergeFixtures.makeDocument("A", false, "decimal", Color.GRAY);
		first.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("MyStyle").setPPr((org.docx4j.wml.PPr) XmlUtils.unmarshalString(
				"<w:pPr " + MergeFixtures.W + "><w:numPr><w:numId w:val=\"1\"/></w:numPr></w:pPr>"));
		WordprocessingMLPackage second = MergeFixtures.makeDocument("B", false, "upperRoman", Color.GRAY);
		second.getMainDocumentPart().getRelationshipsPart().removePart(second.getMainDocumentPart().getStyleDefinitionsPart().getPartName());
		second = MergeFixtures.saveAndReload(second);

		MainDocumentPart mdp = new DocumentBuilder().buildOpenDocument(Arrays.asList(new BlockRange(first), new BlockRange(second))).getMainDocumentPart();
		assertEquals(BigInteger.ONE, mdp.getStyleDefinitionsPart().getStyleById("MyStyle").getPPr().getNumPr().getNumId().getVal());
	}

	@Test
	public void aHeaderHyperlinkAndASourceWithoutStylesMergeCleanly() throws Exception {
		WordprocessingMLPackage linked = MergeFixtures.makeDocument("A", false, "decimal", Color.GRAY);
		HeaderPart header = (HeaderPart) linked.getParts().get(new org.docx4j.openpackaging.parts.PartName("/word/header.xml"));
		org.docx4j.relationships.Relationship link = new org.docx4j.relationships.ObjectFactory().createRelationship();
		link.setType(org.docx4j.openpackaging.parts.relationships.Namespaces.HYPERLINK);
		link.setTarget("https://example.com/");
		link.setTargetMode("External");
		header.getRelationshipsPart().addRelationship(link);
		List<org.docx4j.relationships.Relationship> rels = header.getRelationshipsPart().getRelationships().getRelationship();
		rels.add(0, rels.remove(rels.size() - 1)); // the hyperlink listed before the image
		header.getContent().add(XmlUtils.unmarshalString("<w:p " + MergeFixtures.W + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
				+ "<w:hyperlink r:id=\"" + link.getId() + "\"><w:r><w:t>A link</w:t></w:r></w:hyperlink></w:p>"));
		WordprocessingMLPackage unstyled = MergeFixtures.makeDocument("B", false, "decimal", Color.GRAY);
		unstyled.getMainDocumentPart().getRelationshipsPart().removePart(unstyled.getMainDocumentPart().getStyleDefinitionsPart().getPartName());
		unstyled.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString("<w:tbl " + MergeFixtures.W + "><w:tr><w:tc><w:p/></w:tc></w:tr></w:tbl>"));
		unstyled = MergeFixtures.saveAndReload(unstyled);
		MainDocumentPart mdp = MergeFixtures.saveAndReload(new DocumentBuilder().buildOpenDocument(Arrays.asList(new BlockRange(linked),
				new BlockRange(unstyled), new BlockRange(MergeFixtures.makeDocument("C", false, "decimal", Color.GRAY))))).getMainDocumentPart();

		HeaderPart merged = (HeaderPart) mdp.getRelationshipsPart().getPart(sectPrs(mdp).get(0).getEGHdrFtrReferences().get(0).getId());
		P.Hyperlink hyperlink = (P.Hyperlink) XmlUtils.unwrap(((P) merged.getContent().get(merged.getContent().size() - 1)).getContent().get(0));
		org.docx4j.relationships.Relationship mergedLink = merged.getRelationshipsPart().getRelationshipByID(hyperlink.getId());
		assertEquals("External", mergedLink.getTargetMode());
		assertEquals("https://example.com/", mergedLink.getTarget());
		for (String id : MergeFixtures.blipEmbeds(merged.getContent())) {
			assertTrue(id, merged.getRelationshipsPart().getPart(id) instanceof BinaryPartAbstractImage);
		}
		String xml = XmlUtils.marshaltoString(mdp.getJaxbElement());
		assertTrue(xml.contains("<w:tbl>") && !xml.contains("<w:pStyle/>") && !xml.contains("<w:tblStyle/>"));
	}

	@Test
	public void partTreesUnderAHeaderAreCopiedWhole() throws Exception {
		List<BlockRange> ranges = new ArrayList<BlockRange>();
		for (String tag : new String[] { "A", "B" }) {
			WordprocessingMLPackage pkg = MergeFixtures.makeDocument(tag, false, "decimal", Color.GRAY);
			HeaderPart header = (HeaderPart) pkg.getParts().get(new org.docx4j.openpackaging.parts.PartName("/word/header.xml"));
			org.docx4j.openpackaging.parts.DrawingML.Chart chart = new org.docx4j.openpackaging.parts.DrawingML.Chart(
					new org.docx4j.openpackaging.parts.PartName("/word/charts/chart1.xml"));
			chart.setJaxbElement(new org.docx4j.dml.chart.CTChartSpace());
			header.addTargetPart(chart);
			org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart data = new org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart(
					new org.docx4j.openpackaging.parts.PartName("/word/embeddings/data1.xlsx"));
			data.setContentType(new org.docx4j.openpackaging.contenttype.ContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
			data.setBinaryData(tag.getBytes("UTF-8"));
			chart.addTargetPart(data);
			ranges.add(new BlockRange(pkg));
		}
		MainDocumentPart mdp = MergeFixtures.saveAndReload(new DocumentBuilder().buildOpenDocument(ranges)).getMainDocumentPart();

		List<String> embedded = new ArrayList<String>();
		for (SectPr sectPr : sectPrs(mdp)) {
			HeaderPart header = (HeaderPart) mdp.getRelationshipsPart().getPart(sectPr.getEGHdrFtrReferences().get(0).getId());
			for (org.docx4j.relationships.Relationship r : header.getRelationshipsPart().getRelationships().getRelationship()) {
				Part part = header.getRelationshipsPart().getPart(r);
				if (part instanceof org.docx4j.openpackaging.parts.DrawingML.Chart) {
					Part data = part.getRelationshipsPart().getRelationships().getRelationship().isEmpty() ? null
							: part.getRelationshipsPart().getPart(part.getRelationshipsPart().getRelationships().getRelationship().get(0));
					embedded.add(new String(((org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart) data).getBytes(), "UTF-8"));
				}
			}
		}
		assertEquals(Arrays.asList("A", "B"), embedded);
	}
}
