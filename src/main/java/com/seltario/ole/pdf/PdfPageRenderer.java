/*
 * Renders page 1 of a PDF byte array to an image with JPedal's PdfDecoder and encodes it with
 * ImageIO. The format name and MIME type come from the static strings table. Only renderFirstPage
 * sets width and height, so getWidth, getHeight and getDimensionString report 0 until it has run.
 */
package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.jpedal.PdfDecoder;
import org.jpedal.fonts.FontMappings;

public class PdfPageRenderer {
	
	private byte[] pdfBytes;
	
	private final String mimeType = strings[1];

	private int height;
	public int getHeight() {
		return height;
	}

	private int width;
	public int getWidth() {
		return width;
	}	
	public PdfPageRenderer(final byte[] pdfBytes) {		
		this.pdfBytes = pdfBytes;
	}
	
	public byte[] renderFirstPage() throws OLEException {
		
		try {

			PdfDecoder decoder = new PdfDecoder(true);
			FontMappings.setFontReplacements();
			final BufferedImage image;
			// The inner finally closes the decoder even when opening or rendering fails. The outer
			// catch then turns that failure into OLEException.
			try {
			decoder.openPdfArray(pdfBytes);
			decoder.setExtractionMode(0, 1f);

			// getPageAsImage is given 1 here, which this class treats as the first page.
			final int renderPage = 1;

			/* render the first page as an image */
			image = decoder.getPageAsImage(renderPage);

			// scale factor is 1

			height = image.getHeight();
			// These are pixel sizes of the rendered image and are later used by
			// getDimensionString.
			width  = image.getWidth();	
			} finally {
			/* close this PDF file */
			decoder.closePdfFile();
			}
			
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(image, strings[0], bos);
			bos.flush();
			final byte[] imageBytes = bos.toByteArray();
			bos.close();
			
			return imageBytes;
			
		} catch (Exception ex) {
			throw new OLEException(ex);
		}		
	}
	
	public String getMimeType() {
		return strings[1];
	}
	
	public String getDimensionString() {
		// Built from the size of the most recent render. Before any render both values are 0.
		return ImageUtils.getVmlStyle(width, height, 96.0);	
	}		

	private static final String[] strings;

	static {
		String[] decoded = new String[2];
		String packed = "";
		int length = packed.length();
		int chunkLength = 3;
		int position = -1;
		int index = 0;
		// each chunk after the first is preceded by its length
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ maskAt(j));
			}
			decoded[index++] = new String(chars).intern();
			position += chunkLength;
			if (position >= length) {
				break;
			}
			chunkLength = packed.charAt(position);
		}
		strings = decoded;
	}

	/**
	 * The mask repeats every 7 characters and restarts at each chunk, so index 7 of a chunk uses
	 * the same value as index 0.
	 */
	private static int maskAt(int position) {
		switch (position % 7) {
			case 0:
				return 100;
			case 1:
				return 96;
			case 2:
				return 181;
			case 3:
				return 196;
			case 4:
				return 197;
			case 5:
				return 32;
			default:
				return 61;
		}
	}
}
