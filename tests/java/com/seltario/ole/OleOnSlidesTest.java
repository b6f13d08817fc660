package com.seltario.ole;

import static com.seltario.ole.OleTestFiles.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltario.ole.odf.OdfOleHelperPptx;
import com.seltario.ole.odf.OdfUtils;
import com.seltario.ole.pdf.PdfOleHelperPptx;
import com.seltario.ole.pdf.PdfUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShape;
import org.junit.Test;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.pptx4j.pml.CTOleObject;
import org.pptx4j.pml.Sld;

public class OleOnSlidesTest {

	@Test
	public void embedsXlsxOdpAndPdfOnOneSlideAndLinksOnAnother() throws Exception {
		PresentationMLPackage pkg = deck(2);
		byte[] xlsx = xlsx(), odp = odp(), pdf = pdf();

		new OleHelperPptx(pkg).embed(slide(pkg, 1), 20, 20, xlsx, null, null,
				EmbeddingType.XLSX, "book.xlsx", "book.xlsx", "book.xlsx");
		new PdfOleHelperPptx(pkg).embed(slide(pkg, 1), 200, 20, pdf);
		new OdfOleHelperPptx(pkg).embedUsingIcon(slide(pkg, 1), 20, 200, EmbeddingType.ODP, odp, "talk.odp");
		new OleHelperPptx(pkg).link(slide(pkg, 2), 20, 20, null, null, EmbeddingType.XLSX, "file:///tmp/book.xlsx");

		pkg = reload(pkg);

		List<CTOleObject> objects = oleObjects(slide(pkg, 1));
		assertEquals(3, objects.size());
		assertArrayEquals(xlsx, ((BinaryPart) target(slide(pkg, 1), objects.get(0))).getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfUtils.extractPDF((OleObjectBinaryPart) target(slide(pkg, 1), objects.get(1)), out);
		assertArrayEquals(pdf, out.toByteArray());
		out = new ByteArrayOutputStream();
		OdfUtils.extractODF((OleObjectBinaryPart) target(slide(pkg, 1), objects.get(2)), out);
		assertArrayEquals(odp, out.toByteArray());
		assertEquals("Excel.Sheet.12", objects.get(0).getProgId());
		assertNotNull(objects.get(2).getEmbed());

		CTOleObject link = oleObjects(slide(pkg, 2)).get(0);
		assertNotNull(link.getLink());
		Relationship rel = slide(pkg, 2).getRelationshipsPart().getRelationshipByID(link.getId());
		assertEquals("External", rel.getTargetMode());
		assertEquals("file:///tmp/book.xlsx", rel.getTarget());
		assertPicturesResolve(pkg);
	}

	@Test
	public void odfAndPdfHelpersEmbedInPlaceUsingIconsAndLink() throws Exception {
		PresentationMLPackage pkg = deck(1);
		byte[] odt = odp(), pdf = pdf();
		new OdfOleHelperPptx(pkg).embedEditInPlace(slide(pkg, 1), 10, 10, EmbeddingType.ODT, odt, null);
		new PdfOleHelperPptx(pkg).embedUsingIcon(slide(pkg, 1), 10, 100, pdf, "a.pdf");
		new PdfOleHelperPptx(pkg).embedUsingIcon(slide(pkg, 1), 10, 200, pdf, "b.pdf");
		new OdfOleHelperPptx(pkg).linkUsingIcon(slide(pkg, 1), 100, 10, EmbeddingType.ODS, "file:///tmp/c.ods", "c.ods");
		new PdfOleHelperPptx(pkg).link(slide(pkg, 1), 100, 100, "file:///tmp/d.pdf", pdf);

		pkg = reload(pkg);

		List<CTOleObject> objects = oleObjects(slide(pkg, 1));
		assertEquals(5, objects.size());
		assertTrue(objects.get(1).isShowAsIcon());
		// two PDFs on one slide keep a part each
		Part first = target(slide(pkg, 1), objects.get(1)), second = target(slide(pkg, 1), objects.get(2));
		assertTrue(first != second);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfUtils.extractPDF((OleObjectBinaryPart) first, out);
		assertArrayEquals(pdf, out.toByteArray());
		for (int i = 3; i < 5; i++) {
			assertNotNull(objects.get(i).getLink());
			assertEquals("External", slide(pkg, 1).getRelationshipsPart().getRelationshipByID(objects.get(i).getId()).getTargetMode());
		}
		assertPicturesResolve(pkg);
	}

	@Test
	public void packagedFileIsEmbeddedOrLinkedInAnOlePartFromItsTemplate() throws Exception {
		PresentationMLPackage pkg = deck(1);
		byte[] text = "some text".getBytes(StandardCharsets.US_ASCII);
		new OleHelperPptx(pkg).embed(slide(pkg, 1), 10, 10, text, null, null, EmbeddingType.TXT, "a.txt", "/tmp/a.txt", "/tmp/a.txt");
		new OleHelperPptx(pkg).link(slide(pkg, 1), 10, 100, null, null, EmbeddingType.TXT, "/tmp/b.txt");

		pkg = reload(pkg);

		List<CTOleObject> objects = oleObjects(slide(pkg, 1));
		assertEquals("Package", objects.get(0).getProgId());
		OleObjectBinaryPart embedded = (OleObjectBinaryPart) target(slide(pkg, 1), objects.get(0));
		embedded.initPOIFSFileSystem();
		assertArrayEquals(text, new OleObjectBinaryPartHelper(embedded).getOleNativeStream().getDataBuffer());
		OleObjectBinaryPart linked = (OleObjectBinaryPart) target(slide(pkg, 1), objects.get(1));
		linked.initPOIFSFileSystem();
		assertEquals("/tmp/b.txt", new OleObjectBinaryPartHelper(linked).getOleNativeStream().getFileName());
		assertPicturesResolve(pkg);
	}

	@Test
	public void eachHelperRejectsTheOthersTypes() throws Exception {
		PresentationMLPackage pkg = deck(1);
		try {
			new OleHelperPptx(pkg).embed(slide(pkg, 1), 0, 0, pdf(), null, null, EmbeddingType.PDF, "a", "a", "a");
			fail();
		} catch (OLEException expected) {
		}
		try {
			new OdfOleHelperPptx(pkg).embedEditInPlace(slide(pkg, 1), 0, 0, EmbeddingType.XLSX, xlsx(), null);
			fail();
		} catch (OLEException expected) {
		}
		assertTrue(oleObjects(slide(pkg, 1)).isEmpty());
	}

	/** Each object's fallback picture and its VML shape (named by spid) are there. */
	private static void assertPicturesResolve(PresentationMLPackage pkg) throws Exception {
		for (Part part : pkg.getParts().getParts().values()) {
			if (!(part instanceof SlidePart)) {
				continue;
			}
			SlidePart slide = (SlidePart) part;
			Relationship vmlRel = slide.getRelationshipsPart().getRelationshipByType(
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing");
			VMLPart vml = (VMLPart) slide.getRelationshipsPart().getPart(vmlRel);
			List<String> shapeIds = new ArrayList<>();
			for (Object o : vml.getContents().getAny()) {
				if (XmlUtils.unwrap(o) instanceof CTShape) {
					shapeIds.add(((CTShape) XmlUtils.unwrap(o)).getVmlId());
				}
			}
			for (CTGraphicalObjectFrame frame : frames(slide)) {
				AlternateContent ac = (AlternateContent) frame.getGraphic().getGraphicData().getAny().get(0);
				CTOleObject choice = (CTOleObject) XmlUtils.unwrap(ac.getChoice().get(0).getAny().get(0));
				assertTrue(shapeIds.remove(choice.getSpid()));
				CTOleObject fallback = (CTOleObject) XmlUtils.unwrap(ac.getFallback().getAny().get(0));
				assertTrue(slide.getRelationshipsPart().getPart(
						fallback.getPic().getBlipFill().getBlip().getEmbed()) instanceof BinaryPartAbstractImage);
			}
		}
	}

	private static List<CTGraphicalObjectFrame> frames(SlidePart slide) throws Exception {
		List<CTGraphicalObjectFrame> frames = new ArrayList<>();
		for (Object o : ((Sld) slide.getContents()).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame()) {
			if (XmlUtils.unwrap(o) instanceof CTGraphicalObjectFrame) {
				frames.add((CTGraphicalObjectFrame) XmlUtils.unwrap(o));
			}
		}
		return frames;
	}

	private static List<CTOleObject> oleObjects(SlidePart slide) throws Exception {
		List<CTOleObject> objects = new ArrayList<>();
		for (CTGraphicalObjectFrame frame : frames(slide)) {
			AlternateContent ac = (AlternateContent) frame.getGraphic().getGraphicData().getAny().get(0);
			objects.add((CTOleObject) XmlUtils.unwrap(ac.getFallback().getAny().get(0)));
		}
		return objects;
	}

	private static Part target(SlidePart slide, CTOleObject object) {
		Part part = slide.getRelationshipsPart().getPart(slide.getRelationshipsPart().getRelationshipByID(object.getId()));
		assertNotNull(part);
		return part;
	}

	private static PresentationMLPackage deck(int slides) throws Exception {
		PresentationMLPackage pkg = PresentationMLPackage.createPackage();
		MainPresentationPart pp = pkg.getMainPresentationPart();
		SlideLayoutPart layout = (SlideLayoutPart) pkg.getParts().getParts()
				.get(new PartName("/ppt/slideLayouts/slideLayout1.xml"));
		for (int i = 1; i <= slides; i++) {
			PresentationMLPackage.createSlidePart(pp, layout, new PartName("/ppt/slides/slide" + i + ".xml"));
		}
		return pkg;
	}

	private static SlidePart slide(PresentationMLPackage pkg, int n) {
		return (SlidePart) pkg.getParts().getParts().get(partName("/ppt/slides/slide" + n + ".xml"));
	}

	private static PartName partName(String name) {
		try {
			return new PartName(name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static PresentationMLPackage reload(PresentationMLPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		return PresentationMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}
}
