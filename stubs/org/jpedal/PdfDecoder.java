/*
 * Stand-in for JPedal's PdfDecoder (not served by a registry): the members ThumbnailViaJPedal
 * calls, handing the work on to PDFBox.
 */
package org.jpedal;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfDecoder {

	private PDDocument document;
	private float scale = 1f;

	/**
	 * @param render ignored: PDFBox always renders
	 */
	public PdfDecoder(boolean render) {
	}

	public void openPdfArray(byte[] pdfBytes) throws IOException {
		document = PDDocument.load(pdfBytes);
	}

	/**
	 * @param mode ignored
	 * @param scaling 1 renders at 72 dpi
	 */
	public void setExtractionMode(int mode, float scaling) {
		scale = scaling;
	}

	/**
	 * @param page counted from 1
	 */
	public BufferedImage getPageAsImage(int page) throws IOException {
		return new PDFRenderer(document).renderImage(page - 1, scale);
	}

	public void closePdfFile() throws IOException {
		if (document != null) {
			document.close();
			document = null;
		}
	}
}
