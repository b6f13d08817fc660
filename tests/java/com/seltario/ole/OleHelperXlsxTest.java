package com.seltario.ole;

import static com.seltario.ole.OleTestFiles.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltario.ole.odf.OdfOleHelperXlsx;
import com.seltario.ole.odf.OdfUtils;
import com.seltario.ole.pdf.PdfOleHelperXlsx;
import com.seltario.ole.pdf.PdfUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.root.Xml;
import org.junit.Test;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.STDvAspect;

public class OleHelperXlsxTest {

	@Test
	public void embedsAndLinksOnOneSheetAndReloads() throws Exception {
		SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
		WorksheetPart sheet = pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Sheet1", 1);
		byte[] docx = docx();
		byte[] ods = ods();
		byte[] pdf = pdf();

		new OleHelperXlsx(pkg).embed(sheet, new int[] { 1, 0, 1, 0, 2, 0, 4, 0 }, docx, null, null,
				EmbeddingType.DOCX, "report.docx", "C:\\report.docx", "report.docx");
		new OdfOleHelperXlsx(pkg).embedUsingIcon(sheet, new int[] { 3, 0, 1, 0, 4, 0, 4, 0 },
				EmbeddingType.ODS, ods, "sums.ods");
		new PdfOleHelperXlsx(pkg).embed(sheet, new int[] { 5, 0, 1, 0, 7, 0, 8, 0 }, pdf);
		new OleHelperXlsx(pkg).link(sheet, new int[] { 1, 0, 10, 0, 2, 0, 13, 0 }, null, null,
				EmbeddingType.DOCX, "linked.docx", "tmp/linked.docx");
		new PdfOleHelperXlsx(pkg).linkUsingIcon(sheet, new int[] { 3, 0, 10, 0, 4, 0, 13, 0 },
				"file:///tmp/linked.pdf", "linked.pdf");

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		pkg.save(saved);
		pkg = SpreadsheetMLPackage.load(new ByteArrayInputStream(saved.toByteArray()));
		WorkbookPart wb = pkg.getWorkbookPart();
		sheet = wb.getWorksheet(0);

		List<CTOleObject> objects = sheet.getContents().getOleObjects().getOleObject();
		assertEquals(5, objects.size());

		// each object has its own VML shape, whose picture resolves
		VMLPart vml = (VMLPart) sheet.getRelationshipsPart().getPart(sheet.getContents().getLegacyDrawing().getId());
		Set<Long> shapeIds = new HashSet<>();
		for (CTOleObject o : objects) {
			assertTrue(shapeIds.add(o.getShapeId()));
			CTShape shape = shape(vml.getContents(), "_x0000_s" + o.getShapeId());
			CTImageData img = imageData(shape);
			assertTrue(vml.getRelationshipsPart().getPart(img.getRelid()) instanceof BinaryPartAbstractImage);
			assertTrue(sheet.getRelationshipsPart().getPart(o.getObjectPr().getId()) instanceof BinaryPartAbstractImage);
		}

		assertEquals("Word.Document.12", objects.get(0).getProgId());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OleObjectBinaryPart docxPart = olePart(sheet, objects.get(0));
		docxPart.initPOIFSFileSystem();
		assertArrayEquals(docx, new OleObjectBinaryPartHelper(docxPart).getOleNativeStream().getDataBuffer());

		assertEquals(STDvAspect.DVASPECT_ICON, objects.get(1).getDvAspect());
		out = new ByteArrayOutputStream();
		OdfUtils.extractODF(olePart(sheet, objects.get(1)), out);
		assertArrayEquals(ods, out.toByteArray());

		// embed shows the first page, not an icon
		assertEquals(STDvAspect.DVASPECT_CONTENT, objects.get(2).getDvAspect());
		out = new ByteArrayOutputStream();
		PdfUtils.extractPDF(olePart(sheet, objects.get(2)), out);
		assertArrayEquals(pdf, out.toByteArray());

		// the two links point at their own external references
		List<CTExternalReference> refs = wb.getContents().getExternalReferences().getExternalReference();
		assertEquals(2, refs.size());
		assertEquals("[1]!''''", objects.get(3).getLink());
		assertEquals("[2]!''''", objects.get(4).getLink());
		assertEquals("file:///tmp/linked.docx", linkTarget(wb, refs.get(0)));
		assertEquals("file:///tmp/linked.pdf", linkTarget(wb, refs.get(1)));
	}

	@Test
	public void officeHelperRefusesOdfAndPdf() throws Exception {
		SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
		WorksheetPart sheet = pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Sheet1", 1);
		try {
			new OleHelperXlsx(pkg).embed(sheet, new int[8], pdf(), null, null, EmbeddingType.PDF, "a", "a", "a");
			fail();
		} catch (OLEException expected) {
		}
		try {
			new OdfOleHelperXlsx(pkg).linkUsingImage(sheet, new int[8], EmbeddingType.DOCX, "file:///a.docx", new byte[1]);
			fail();
		} catch (OLEException expected) {
		}
		assertEquals(null, sheet.getContents().getOleObjects());
	}

	private static OleObjectBinaryPart olePart(WorksheetPart sheet, CTOleObject o) {
		Part part = sheet.getRelationshipsPart().getPart(o.getId());
		assertNotNull(part);
		return (OleObjectBinaryPart) part;
	}

	private static String linkTarget(WorkbookPart wb, CTExternalReference ref) throws Exception {
		ExternalLinkPart link = (ExternalLinkPart) wb.getRelationshipsPart().getPart(ref.getId());
		// a loaded part holds the element itself, not its JAXBElement
		Object contents = link.getContents();
		String relId = ((CTExternalLink) XmlUtils.unwrap(contents)).getOleLink().getId();
		return link.getRelationshipsPart().getRelationshipByID(relId).getTarget();
	}

	private static CTShape shape(Xml xml, String id) {
		for (Object o : xml.getAny()) {
			Object shape = XmlUtils.unwrap(o);
			if (shape instanceof CTShape && id.equals(((CTShape) shape).getVmlId())) {
				return (CTShape) shape;
			}
		}
		throw new AssertionError("no VML shape " + id);
	}

	private static CTImageData imageData(CTShape shape) {
		for (Object o : shape.getEGShapeElements()) {
			Object e = XmlUtils.unwrap(o);
			if (e instanceof CTImageData) {
				return (CTImageData) e;
			}
		}
		throw new AssertionError("no v:imagedata");
	}
}
