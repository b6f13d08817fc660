package com.seltario.ole;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;

/** The files the OLE tests embed, made by the tests themselves. */
final class OleTestFiles {

	private OleTestFiles() {
	}

	static byte[] xlsx() throws Exception {
		SpreadsheetMLPackage xls = SpreadsheetMLPackage.createPackage();
		xls.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Sheet1", 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xls.save(out);
		return out.toByteArray();
	}

	static byte[] docx() throws Exception {
		WordprocessingMLPackage doc = WordprocessingMLPackage.createPackage();
		doc.getMainDocumentPart().addParagraphOfText("Embedded in a workbook");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	static byte[] pdf() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static byte[] odt() throws Exception {
		return odf("text", "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"",
				"<office:text><text:p>Embedded</text:p></office:text>");
	}

	static byte[] ods() throws Exception {
		return odf("spreadsheet", "xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
				+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"",
				"<office:spreadsheet><table:table table:name=\"Sheet1\"><table:table-row><table:table-cell>"
				+ "<text:p>42</text:p></table:table-cell></table:table-row></table:table></office:spreadsheet>");
	}

	static byte[] odp() throws Exception {
		return odf("presentation", "xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\"",
				"<office:presentation><draw:page draw:name=\"page1\"/></office:presentation>");
	}

	/** The smallest OpenDocument file of a kind: mimetype stored first, manifest, content. */
	private static byte[] odf(String kind, String namespaces, String body) throws Exception {
		String mime = "application/vnd.oasis.opendocument." + kind;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			byte[] bytes = mime.getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(bytes.length);
			CRC32 crc = new CRC32();
			crc.update(bytes);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(bytes);
			zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
			zip.write(("<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
					+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"" + mime + "\"/>"
					+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
					+ "</manifest:manifest>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(("<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" " + namespaces
					+ " office:version=\"1.2\"><office:body>" + body + "</office:body></office:document-content>")
					.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}
}
