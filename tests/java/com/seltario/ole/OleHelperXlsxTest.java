package com.seltario.ole;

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
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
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

	private static byte[] docx() throws Exception {
		WordprocessingMLPackage doc = WordprocessingMLPackage.createPackage();
		doc.getMainDocumentPart().addParagraphOfText("Embedded in a workbook");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	private static byte[] pdf() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** The smallest OpenDocument spreadsheet: mimetype stored first, manifest, one table. */
	private static byte[] ods() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			byte[] mime = "application/vnd.oasis.opendocument.spreadsheet".getBytes(StandardCharsets.US_ASCII);
			ZipEntry mimetype = new ZipEntry("mimetype");
			mimetype.setMethod(ZipEntry.STORED);
			mimetype.setSize(mime.length);
			CRC32 crc = new CRC32();
			crc.update(mime);
			mimetype.setCrc(crc.getValue());
			zip.putNextEntry(mimetype);
			zip.write(mime);
			zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
			zip.write(("<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
					+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.spreadsheet\"/>"
					+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
					+ "</manifest:manifest>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(("<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
					+ " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
					+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">"
					+ "<office:body><office:spreadsheet><table:table table:name=\"Sheet1\"><table:table-row><table:table-cell>"
					+ "<text:p>42</text:p></table:table-cell></table:table-row></table:table></office:spreadsheet></office:body>"
					+ "</office:document-content>").getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}
}
