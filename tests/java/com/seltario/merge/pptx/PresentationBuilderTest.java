package com.seltario.merge.pptx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.CommentsPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.relationships.Relationship;
import org.junit.Test;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTComment;
import org.pptx4j.pml.CTCommentAuthor;
import org.pptx4j.pml.CTCommentAuthorList;
import org.pptx4j.pml.CTCommentList;
import org.pptx4j.pml.CTNotesMasterIdList;
import org.pptx4j.pml.CTNotesMasterIdListEntry;
import org.pptx4j.pml.Presentation.SldIdLst.SldId;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PresentationBuilderTest {

	static final String NS = "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\" "
			+ "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" "
			+ "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";

	/**
	 * A deck of the given slides under a theme of the given name; with extras, its first slide
	 * holds an image, notes and a comment. Saved and loaded again, as a deck read from a file.
	 */
	static PresentationMLPackage deck(String theme, boolean extras, String... titles) throws Exception {
		PresentationMLPackage pkg = PresentationMLPackage.createPackage();
		MainPresentationPart pp = pkg.getMainPresentationPart();
		SlideLayoutPart layout = (SlideLayoutPart) pkg.getParts().getParts()
				.get(new PartName("/ppt/slideLayouts/slideLayout1.xml"));
		ThemePart themePart = (ThemePart) layout.getSlideMasterPart().getRelationshipsPart().getPart(
				layout.getSlideMasterPart().getRelationshipsPart().getRelationshipByType(Namespaces.THEME));
		themePart.getJaxbElement().setName(theme);
		// a second master, with a layout, that no slide uses
		SlideMasterPart spare = new SlideMasterPart(new PartName("/ppt/slideMasters/slideMaster2.xml"));
		spare.setJaxbElement(XmlUtils.deepCopy(layout.getSlideMasterPart().getJaxbElement(), Context.jcPML));
		spare.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().clear();
		pp.addSlideMasterIdListEntry(spare);
		spare.addTargetPart(themePart);
		SlideLayoutPart spareLayout = new SlideLayoutPart(new PartName("/ppt/slideLayouts/slideLayout2.xml"));
		spareLayout.setJaxbElement(XmlUtils.deepCopy(layout.getJaxbElement(), Context.jcPML));
		spareLayout.getJaxbElement().getCSld().setName("Spare");
		spare.addSlideLayoutIdListEntry(spareLayout);
		spareLayout.addTargetPart(spare);
		NotesMasterPart notesMaster = new NotesMasterPart();
		if (extras) {
			notesMaster.addDefaultContent();
			CTNotesMasterIdListEntry entry = new CTNotesMasterIdListEntry();
			entry.setId(pp.addTargetPart(notesMaster).getId());
			pp.getJaxbElement().setNotesMasterIdLst(new CTNotesMasterIdList());
			pp.getJaxbElement().getNotesMasterIdLst().setNotesMasterId(entry);
			ThemePart notesTheme = new ThemePart(new PartName("/ppt/theme/theme2.xml"));
			notesTheme.setJaxbElement(XmlUtils.deepCopy(themePart.getJaxbElement()));
			notesMaster.addTargetPart(notesTheme);
		}
		for (int i = 0; i < titles.length; i++) {
			SlidePart slide = PresentationMLPackage.createSlidePart(pp, layout, new PartName("/ppt/slides/slide" + (i + 1) + ".xml"));
			slide.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(XmlUtils.unmarshalString(
					"<p:sp " + NS + "><p:nvSpPr><p:cNvPr id=\"2\" name=\"Title\"/><p:cNvSpPr/><p:nvPr><p:ph type=\"title\"/></p:nvPr></p:nvSpPr>"
					+ "<p:spPr/><p:txBody><a:bodyPr/><a:p><a:r><a:t>" + titles[i] + "</a:t></a:r></a:p></p:txBody></p:sp>", Context.jcPML));
			if (extras && i == 0) {
				BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img, "png", png);
				BinaryPartAbstractImage image = BinaryPartAbstractImage.createImagePart(pkg, slide, png.toByteArray());
				String rId = slide.getRelationshipsPart().getRel(image.getPartName()).getId();
				slide.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(XmlUtils.unmarshalString(
						"<p:pic " + NS + "><p:nvPicPr><p:cNvPr id=\"3\" name=\"Picture\"/><p:cNvPicPr/><p:nvPr/></p:nvPicPr>"
						+ "<p:blipFill><a:blip r:embed=\"" + rId + "\"/><a:stretch><a:fillRect/></a:stretch></p:blipFill>"
						+ "<p:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"914400\" cy=\"914400\"/></a:xfrm>"
						+ "<a:prstGeom prst=\"rect\"/></p:spPr></p:pic>", Context.jcPML, org.pptx4j.pml.Pic.class));
				NotesSlidePart notes = slide.createNotesSlidePart(notesMaster);
				notes.addNoteTextPara("Notes of " + titles[i], null);

				CTCommentAuthorList authors = new CTCommentAuthorList();
				CTCommentAuthor author = new CTCommentAuthor();
				author.setId(7);
				author.setName("Reviewer " + theme);
				author.setInitials("R");
				author.setLastIdx(1);
				authors.getCmAuthor().add(author);
				CommentAuthorsPart cap = new CommentAuthorsPart();
				cap.setContents(authors);
				pp.addTargetPart(cap);
				CTCommentList list = new CTCommentList();
				CTComment cm = new CTComment();
				cm.setAuthorId(7);
				cm.setIdx(1);
				cm.setDt(javax.xml.datatype.DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-01-01T00:00:00"));
				cm.setPos(new org.docx4j.dml.CTPoint2D());
				cm.setText("Comment on " + titles[i]);
				list.getCm().add(cm);
				CommentsPart comments = new CommentsPart();
				comments.setContents(list);
				slide.addTargetPart(comments);
			}
		}
		return PresentationMLPackage.load(new ByteArrayInputStream(save(pkg)));
	}

	interface Namespaces {
		String THEME = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme";
	}

	static byte[] save(PresentationMLPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		return out.toByteArray();
	}

	/**
	 * Checks, in the saved zip, that every internal relationship names an entry of the zip; then
	 * reloads it and returns the slide titles in order; with stripped, checks no layout or master goes unused.
	 */
	static List<String> check(PresentationMLPackage merged, boolean stripped) throws Exception {
		byte[] saved = save(merged);
		Map<String, byte[]> zip = new HashMap<String, byte[]>();
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(saved));
		for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
			zip.put("/" + e.getName(), zin.readAllBytes());
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		for (Map.Entry<String, byte[]> e : zip.entrySet()) {
			if (!e.getKey().endsWith(".rels")) continue;
			String source = e.getKey().replace("_rels/", "").replaceAll("\\.rels$", "");
			NodeList rels = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(e.getValue())).getElementsByTagName("Relationship");
			Set<String> ids = new HashSet<String>();
			for (int i = 0; i < rels.getLength(); i++) {
				Element r = (Element) rels.item(i);
				ids.add(r.getAttribute("Id"));
				if ("External".equals(r.getAttribute("TargetMode"))) continue;
				String target = URI.create(source).resolve(r.getAttribute("Target")).getPath();
				assertTrue(e.getKey() + " -> " + target, zip.containsKey(target));
			}
			// and each r:id (r:embed ...) in the source part names one of these relationships
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\br:(id|embed|link)=\"([^\"]+)\"")
					.matcher(zip.containsKey(source) ? new String(zip.get(source), "UTF-8") : "");
			while (m.find()) {
				assertTrue(source + " " + m.group(2), ids.contains(m.group(2)));
			}
		}

		PresentationMLPackage reloaded = PresentationMLPackage.load(new ByteArrayInputStream(saved));
		MainPresentationPart pp = reloaded.getMainPresentationPart();
		List<String> titles = new ArrayList<String>();
		Set<Part> usedLayouts = new HashSet<Part>();
		for (SldId id : pp.getJaxbElement().getSldIdLst().getSldId()) {
			SlidePart slide = (SlidePart) pp.getRelationshipsPart().getPart(id.getRid());
			usedLayouts.add(slide.getSlideLayoutPart());
			titles.add(XmlUtils.marshaltoString(slide.getJaxbElement(), true, Context.jcPML).replaceAll("(?s).*?<a:t>([^<]*)</a:t>.*", "$1"));
		}
		if (!stripped) return titles;
		Set<Part> usedMasters = new HashSet<Part>();
		for (Part p : reloaded.getParts().getParts().values()) {
			if (p instanceof SlideLayoutPart) {
				assertTrue("unused " + p.getPartName(), usedLayouts.contains(p));
				usedMasters.add(((SlideLayoutPart) p).getSlideMasterPart());
			}
		}
		for (Part p : reloaded.getParts().getParts().values()) {
			if (p instanceof SlideMasterPart) assertTrue("unused " + p.getPartName(), usedMasters.contains(p));
		}
		assertEquals(usedMasters.size(), pp.getJaxbElement().getSldMasterIdLst().getSldMasterId().size());
		return titles;
	}

	static SlidePart slide(PresentationMLPackage pkg, int n) throws Exception {
		MainPresentationPart pp = pkg.getMainPresentationPart();
		return (SlidePart) pp.getRelationshipsPart().getPart(pp.getJaxbElement().getSldIdLst().getSldId().get(n).getRid());
	}

	@Test
	public void mergesWholeDecksKeepingEachThemeImageNotesAndComment() throws Exception {
		PresentationBuilder builder = new PresentationBuilder();
		builder.setThemeTreatment(ThemeTreatment.RESPECT);
		builder.addSlideRange(new SlideRange(deck("Theme A", false, "A1", "A2")));
		builder.addSlideRange(new SlideRange(deck("Theme B", true, "B1", "B2")));
		PresentationMLPackage merged = PresentationMLPackage.load(new ByteArrayInputStream(save(builder.getResult())));

		assertEquals(Arrays.asList("A1", "A2", "B1", "B2"), check(merged, true));
		assertEquals(2, merged.getMainPresentationPart().getJaxbElement().getSldMasterIdLst().getSldMasterId().size());
		SlidePart b1 = slide(merged, 2);
		assertEquals("Theme B", ((ThemePart) b1.getSlideLayoutPart().getSlideMasterPart().getRelationshipsPart()
				.getPart(b1.getSlideLayoutPart().getSlideMasterPart().getRelationshipsPart().getRelationshipByType(Namespaces.THEME)))
				.getJaxbElement().getName());
		assertTrue(XmlUtils.marshaltoString(b1.getNotesSlidePart().getJaxbElement(), true, Context.jcPML).contains("Notes of B1"));
		CTComment cm = b1.getCommentsPart().getContents().getCm().get(0);
		assertEquals("Comment on B1", cm.getText());
		CTCommentAuthor author = merged.getMainPresentationPart().getCommentAuthorsPart().getContents().getCmAuthor().get(0);
		assertEquals(author.getId(), cm.getAuthorId());
		assertEquals("Reviewer Theme B", author.getName());
		boolean image = false;
		for (Relationship r : b1.getRelationshipsPart().getRelationships().getRelationship()) {
			image |= b1.getRelationshipsPart().getPart(r) instanceof BinaryPartAbstractImage;
		}
		assertTrue(image);
	}

	@Test
	public void mergesChosenSlidesInTheOrderGiven() throws Exception {
		PresentationBuilder builder = new PresentationBuilder();
		builder.addSlideRange(new SlideRange(deck("Theme B", true, "B1", "B2", "B3"), new int[] { 2, 0 }));
		builder.addSlideRange(new SlideRange(deck("Theme A", false, "A1", "A2", "A3"), 1, 1));
		builder.addSlideRange(new SlideRange(deck("Theme C", false, "C1", "C2", "C3"), 2));

		assertEquals(Arrays.asList("B3", "B1", "A2", "C3"), check(builder.getResult(), true));
	}

	@Test
	public void aSlideLinkedFromAnEarlierSlideKeepsItsOwnLayout() throws Exception {
		PresentationMLPackage linked = deck("Lambda Theme", false, "L1", "L2", "L3");
		slide(linked, 0).getSlideLayoutPart().getJaxbElement().getCSld().setName("Lambda Layout");
		slide(linked, 0).addTargetPart(slide(linked, 2)); // slide 1 jumps to slide 3
		PresentationBuilder builder = new PresentationBuilder();
		builder.setThemeTreatment(ThemeTreatment.RESPECT);
		builder.addSlideRange(new SlideRange(deck("Theme A", false, "A1")));
		builder.addSlideRange(new SlideRange(PresentationMLPackage.load(new ByteArrayInputStream(save(linked)))));
		PresentationMLPackage merged = PresentationMLPackage.load(new ByteArrayInputStream(save(builder.getResult())));

		assertEquals(Arrays.asList("A1", "L1", "L2", "L3"), check(merged, true));
		SlidePart l1 = slide(merged, 1);
		SlidePart l3 = slide(merged, 3);
		assertEquals("Lambda Layout", l3.getSlideLayoutPart().getJaxbElement().getCSld().getName());
		SlideMasterPart master = l3.getSlideLayoutPart().getSlideMasterPart();
		assertEquals("Lambda Theme", ((ThemePart) master.getRelationshipsPart().getPart(
				master.getRelationshipsPart().getRelationshipByType(Namespaces.THEME))).getJaxbElement().getName());
		assertEquals(l3, l1.getRelationshipsPart().getPart(l1.getRelationshipsPart().getRelationshipByType(
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide")));
	}

	@Test
	public void staticMergeJoinsWholeDecks() throws Exception {
		List<PresentationMLPackage> decks = new ArrayList<PresentationMLPackage>();
		decks.add(deck("Theme A", true, "A1"));
		decks.add(deck("Theme B", true, "B1", "B2"));

		assertEquals(Arrays.asList("A1", "B1", "B2"), check(PresentationBuilder.merge(decks), true));
	}

	@Test
	public void strippersRemoveUnusedLayoutsAndMasters() throws Exception {
		PresentationMLPackage pkg = deck("Theme", false, "S1");
		assertEquals(2, pkg.getMainPresentationPart().getJaxbElement().getSldMasterIdLst().getSldMasterId().size());

		new SlideLayoutStripper().doIt(pkg);
		new SlideMasterStripper().doIt(pkg);

		assertEquals(Arrays.asList("S1"), check(pkg, true));
		assertEquals(1, pkg.getMainPresentationPart().getJaxbElement().getSldMasterIdLst().getSldMasterId().size());
	}

	@Test
	public void alternateContentFallbackSettingKeepsTheFallback() throws Exception {
		PresentationMLPackage pkg = deck("Theme", false, "S1");
		SlidePart s1 = slide(pkg, 0);
		s1.setJaxbElement((org.pptx4j.pml.Sld) XmlUtils.unmarshalString(XmlUtils.marshaltoString(s1.getJaxbElement(), true, Context.jcPML)
				.replace("</p:spTree>", "<mc:AlternateContent xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\" xmlns:x=\"urn:x\">"
						+ "<mc:Choice Requires=\"x\"><x:y/></mc:Choice><mc:Fallback><p:sp><p:nvSpPr><p:cNvPr id=\"9\" name=\"F\"/><p:cNvSpPr/>"
						+ "<p:nvPr/></p:nvSpPr><p:spPr/></p:sp></mc:Fallback></mc:AlternateContent></p:spTree>"), Context.jcPML));
		pkg = PresentationMLPackage.load(new ByteArrayInputStream(save(pkg)));
		org.docx4j.Docx4jProperties.setProperty("MergePptx.AlternateContentFallback", true);
		try {
			new SlideRange(pkg);
		} finally {
			org.docx4j.Docx4jProperties.setProperty("MergePptx.AlternateContentFallback", false);
		}
		String xml = XmlUtils.marshaltoString(slide(pkg, 0).getJaxbElement(), true, Context.jcPML);
		assertTrue(!xml.contains("AlternateContent") && xml.contains("name=\"F\""));
	}
}
