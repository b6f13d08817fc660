package com.seltario.ole;

import static com.seltario.ole.OleTestFiles.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltario.ole.odf.OdfOleHelperDocx;
import com.seltario.ole.odf.OdfUtils;
import com.seltario.ole.pdf.PdfOleHelperDocx;
import com.seltario.ole.pdf.PdfUtils;
import com.seltario.ole.stream.Ole10Native;
import com.seltario.ole.utils.IconGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.junit.Test;

public class OleDocxTest {

	@Test
	public void embedsAndLinksInAWordDocumentAndGetsTheFilesBack() throws Exception {
		byte[] xlsx = xlsx(), odt = odt(), pdf = pdf();
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		new OleHelperDocx(pkg).embed(-1, EmbeddingType.XLSX, "Book.xlsx", "Book.xlsx", "Book.xlsx", xlsx, null);
		new OdfOleHelperDocx(pkg).embedUsingIcon(EmbeddingType.ODT, odt, 1, "Text.odt");
		PdfOleHelperDocx pdfHelper = new PdfOleHelperDocx(pkg);
		pdfHelper.embed(pdf, -1);
		pdfHelper.embedUsingIcon(pdf, -1, "Doc.pdf");
		// a link of an Office type has no bytes: it becomes an external relationship
		new OleHelperDocx(pkg).link(-1, EmbeddingType.XLSX, "Book.xlsx", "C:\\Book.xlsx", "C:\\Book.xlsx",
				"file:///C:/Book.xlsx", null);

		WordprocessingMLPackage reloaded = reload(pkg);
		RelationshipsPart rels = reloaded.getMainDocumentPart().getRelationshipsPart();
		List<CTObject> objects = objects(reloaded);
		assertEquals(5, objects.size());
		assertEquals(1, shapetypes(objects));
		for (CTObject o : objects) {
			assertTrue(rels.getPart(imageData(o).getId()) instanceof BinaryPartAbstractImage);
		}

		assertArrayEquals(xlsx, ((BinaryPart) rels.getPart(oleObject(objects.get(0)).getId())).getBytes());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OdfUtils.extractODF((OleObjectBinaryPart) rels.getPart(oleObject(objects.get(1)).getId()), out);
		assertArrayEquals(odt, out.toByteArray());

		for (int i = 2; i < 4; i++) {
			out = new ByteArrayOutputStream();
			PdfUtils.extractPDF((OleObjectBinaryPart) rels.getPart(oleObject(objects.get(i)).getId()), out);
			assertArrayEquals(pdf, out.toByteArray());
		}
		assertEquals(STOLEDrawAspect.CONTENT, oleObject(objects.get(2)).getDrawAspect());
		assertEquals(STOLEDrawAspect.ICON, oleObject(objects.get(3)).getDrawAspect());

		CTOLEObject link = oleObject(objects.get(4));
		assertEquals(STOLEType.LINK, link.getType());
		Relationship linkRel = rels.getRelationshipByID(link.getId());
		assertEquals("External", linkRel.getTargetMode());
		assertEquals("file:///C:/Book.xlsx", linkRel.getTarget());
	}

	@Test
	public void packageKeepsLabelPathAndBytesOrOnlyThePathOfALink() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		OleHelperDocx helper = new OleHelperDocx(pkg);
		R embedded = helper.embed(EmbeddingType.TXT, "notes.txt", "C:\\notes.txt", "C:\\tmp\\notes.txt", "hello".getBytes("UTF-8"), null);
		R linked = helper.link(EmbeddingType.TXT, "notes.txt", "C:\\notes.txt", "C:\\notes.txt", null, null);
		R unlabelled = helper.embed(EmbeddingType.TXT, "", "C:\\tmp\\e.txt", "e.txt", "hello".getBytes("UTF-8"), null);
		P p = new P();
		p.getContent().add(embedded);
		p.getContent().add(linked);
		p.getContent().add(unlabelled);
		pkg.getMainDocumentPart().getContent().add(p);

		WordprocessingMLPackage reloaded = reload(pkg);
		RelationshipsPart rels = reloaded.getMainDocumentPart().getRelationshipsPart();
		List<CTObject> objects = objects(reloaded);
		Ole10Native stream = new OleObjectBinaryPartHelper(
				(OleObjectBinaryPart) rels.getPart(oleObject(objects.get(0)).getId())).getOleNativeStream();
		assertEquals("notes.txt", stream.getLabel());
		assertEquals("C:\\notes.txt", stream.getFileName());
		assertArrayEquals("hello".getBytes("UTF-8"), stream.getDataBuffer());
		assertEquals(STOLEDrawAspect.ICON, oleObject(objects.get(0)).getDrawAspect());

		assertEquals(STOLEType.LINK, oleObject(objects.get(1)).getType());
		stream = new OleObjectBinaryPartHelper(
				(OleObjectBinaryPart) rels.getPart(oleObject(objects.get(1)).getId())).getOleNativeStream();
		assertEquals("C:\\notes.txt", stream.getCommand());
		assertEquals(0, stream.getDataSize());
		// an empty caption: the icon has no label, and the stream still reads back
		assertArrayEquals("hello".getBytes("UTF-8"), new OleObjectBinaryPartHelper(
				(OleObjectBinaryPart) rels.getPart(oleObject(objects.get(2)).getId())).getOleNativeStream().getDataBuffer());
	}

	@Test
	public void shapetypeIsAddedOnceAlsoByLaterHelpersOnTheSavedDocument() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		new OleHelperDocx(pkg).embed(-1, EmbeddingType.ZIP, "a.zip", "a.zip", "a.zip", new byte[] { 1, 2 }, null);
		WordprocessingMLPackage reloaded = reload(pkg);
		new PdfOleHelperDocx(reloaded).embedUsingIcon(pdf(), -1, "Doc.pdf");
		List<CTObject> objects = objects(reload(reloaded));
		assertEquals(2, objects.size());
		assertEquals(1, shapetypes(objects));
	}

	@Test
	public void imageSurfaceIsNotMarkedAsIcon() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		PdfOleHelperDocx helper = new PdfOleHelperDocx(pkg);
		byte[] pdf = pdf();
		helper.embedUsingImage(pdf, -1, png(20, 10));
		helper.embedUsingIcon(pdf, -1, "Doc.pdf");
		RelationshipsPart rels = pkg.getMainDocumentPart().getRelationshipsPart();
		List<CTObject> objects = objects(pkg);
		assertEquals(STOLEDrawAspect.CONTENT, oleObject(objects.get(0)).getDrawAspect());
		assertEquals(0, objInfoFlags(rels.getPart(oleObject(objects.get(0)).getId())) & 0x40);
		assertEquals(STOLEDrawAspect.ICON, oleObject(objects.get(1)).getDrawAspect());
		assertEquals(0x40, objInfoFlags(rels.getPart(oleObject(objects.get(1)).getId())) & 0x40);
		// the style of a supplied image comes from its size (20 x 10 px; the points depend on the screen's dpi)
		java.util.regex.Matcher size = java.util.regex.Pattern.compile("width:(\\d+)pt;height:(\\d+)pt").matcher(shape(objects.get(0)).getStyle());
		assertTrue(size.matches() && Integer.parseInt(size.group(2)) > 0
				&& Math.abs(Integer.parseInt(size.group(1)) - 2 * Integer.parseInt(size.group(2))) <= 1);
	}

	@Test
	public void eachHelperTakesOnlyItsOwnTypes() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		for (EmbeddingType type : new EmbeddingType[] { EmbeddingType.PDF, EmbeddingType.ODT, null }) {
			try {
				new OleHelperDocx(pkg).embed(-1, type, "x", "x", "x", new byte[1], null);
				fail(String.valueOf(type));
			} catch (OLEException expected) {
			}
		}
		try {
			new OdfOleHelperDocx(pkg).embedUsingIcon(EmbeddingType.XLSX, new byte[1], -1, "x");
			fail();
		} catch (OLEException expected) {
		}
		try {
			new PdfOleHelperDocx(pkg).linkUsingImage("file:///x.pdf", -1, null);
			fail();
		} catch (OLEException expected) {
		}
		assertTrue(objects(pkg).isEmpty());
		assertNull(pkg.getMainDocumentPart().getRelationshipsPart().getRelationshipByType(
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject"));
	}

	@Test
	public void iconIsWideEnoughForItsLabel() throws Exception {
		IconGenerator generator = new IconGenerator();
		byte[] icon = generator.createIcon(new ByteArrayInputStream(png(32, 32)), "Quarterly report.xlsx");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(icon));
		assertEquals(21 * 6, image.getWidth());
		assertEquals(44, image.getHeight());
		// the PDF icon's source is a JPEG, but a labelled icon is written as PNG
		generator.createIcon(EmbeddingType.PDF, "a");
		assertEquals("image/png", generator.getMime());
		assertEquals(40, generator.getIconWidthPx());
	}

	// helpers

	private static int objInfoFlags(Part olePart) throws Exception {
		DocumentInputStream in = ((OleObjectBinaryPart) olePart).getFs().createDocumentInputStream("\3ObjInfo");
		int flags = in.readShort();
		in.close();
		return flags;
	}

	private static WordprocessingMLPackage reload(WordprocessingMLPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		return WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	private static List<CTObject> objects(WordprocessingMLPackage pkg) {
		List<CTObject> objects = new ArrayList<>();
		for (Object p : pkg.getMainDocumentPart().getContent()) {
			if (!(p instanceof P)) {
				continue;
			}
			for (Object r : ((P) p).getContent()) {
				if (r instanceof R) {
					for (Object o : ((R) r).getContent()) {
						if (XmlUtils.unwrap(o) instanceof CTObject) {
							objects.add((CTObject) XmlUtils.unwrap(o));
						}
					}
				}
			}
		}
		return objects;
	}

	private static <T> T child(CTObject o, Class<T> type) {
		for (Object c : o.getAnyAndAny()) {
			if (type.isInstance(XmlUtils.unwrap(c))) {
				return type.cast(XmlUtils.unwrap(c));
			}
		}
		return null;
	}

	private static int shapetypes(List<CTObject> objects) {
		int n = 0;
		for (CTObject o : objects) {
			n += child(o, CTShapetype.class) == null ? 0 : 1;
		}
		return n;
	}

	private static CTOLEObject oleObject(CTObject o) {
		return child(o, CTOLEObject.class);
	}

	private static CTShape shape(CTObject o) {
		return child(o, CTShape.class);
	}

	private static CTImageData imageData(CTObject o) {
		for (Object e : shape(o).getEGShapeElements()) {
			if (XmlUtils.unwrap(e) instanceof CTImageData) {
				return (CTImageData) XmlUtils.unwrap(e);
			}
		}
		return null;
	}
}
