/*
 * Produces icon image bytes for an embedded document: either a bundled classpath icon chosen by
 * embedding type, or a 44-pixel-high PNG with the label drawn centred under the icon.
 * forEmbeddingType picks the resource and its MIME type. The public createIcon overloads read it,
 * and the private overload composes the labelled image. Each call stores the resulting width and
 * MIME type in instance fields, so getIconWidthPx, getMime and getStyle describe the most recent
 * icon and should be read only after createIcon returns.
 */
package com.seltario.ole.utils;

import com.seltario.ole.EmbeddingType;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.capaxit.imagegenerator.Alignment;
import org.capaxit.imagegenerator.Margin;
import org.capaxit.imagegenerator.TextImage;
import org.capaxit.imagegenerator.imageexporter.ImageType;
import org.capaxit.imagegenerator.imageexporter.ImageWriter;
import org.capaxit.imagegenerator.imageexporter.ImageWriterFactory;
import org.capaxit.imagegenerator.impl.TextImageImpl;

public class IconGenerator {

	private final int imageHeightPx = 44;
	/**
	 * Overwritten by every createIcon call; it stays 0 until one has run.
	 */
	private int imageWidthPx;
	/**
	 * MIME type of the bytes last returned; it is "image/jpeg" only when the PDF icon is returned
	 * unchanged without a label, because labelled output is always re-encoded as PNG.
	 */
	private String mime;
	private static final String ICON_PATH = "com/seltario/ole/icons/";
	private static final String ICON_PATH_ION2 = ICON_PATH + "ion2/32px/";
	private static final String ICON_PATH_OO = ICON_PATH + "apacheOpenOffice/";
	
	public int getIconHeightPx() {
		return imageHeightPx;
	}
	
	public int getIconWidthPx() {
		return imageWidthPx;
	}
	
	public String getMime() {
		return mime;
	}
	
	public String getStyle() {
		// Builds the VML style from the last computed width and the fixed 44-pixel height at 96
		// dpi.
		return ImageUtils.getVmlStyle(imageWidthPx, imageHeightPx, 96.0);
	}

	public byte[] createIcon(InputStream imageBytesStream, String label) throws IOException {
		Image icon = ImageIO.read(imageBytesStream);
		return createIcon(icon, label);
	}
	
	public byte[] createIcon(EmbeddingType embeddingType, String label) throws IOException{
		InputStream is = null;
		try {
			is = forEmbeddingType(embeddingType);
			if(label==null || label.equals("")) {
				imageWidthPx = imageHeightPx;//reported square, as the labelled icon's height
				return IOUtils.toByteArray(is);//no label: return the icon unchanged
			}
			Image icon = ImageIO.read(is);
			return createIcon(icon, label);
		} finally {
			is.close();
		}
	}
	
	private byte[] createIcon(Image icon, String label) throws IOException{
		ByteArrayOutputStream baos = null;
		try {
			// Width grows by 6 pixels per label character, with a 40-pixel minimum; for example, a
			// 10-character label gives max(40, 60) = 60.
			imageWidthPx = Math.round(Math.max(40, label.length() * 6));
			TextImage testImage = new TextImageImpl(imageWidthPx, imageHeightPx, new Margin(0, -5));
			// Centres a 32-pixel-wide icon using integer division; a width of 60 gives 60/2 - 16 =
			// 14.
			int imgLeft = Math.round((imageWidthPx)/2-16);
			testImage.write(icon, imgLeft, 0);
			testImage.setTextAligment(Alignment.CENTER);
			testImage.write(label, 36);
			
			ImageWriter imageWriter = ImageWriterFactory.getImageWriter(ImageType.PNG);
			// Overrides whatever MIME type forEmbeddingType set, since the composed image is
			// always written as PNG.
			mime = "image/png";
			
			baos = new ByteArrayOutputStream();
			imageWriter.writeImageToOutputStream(testImage, baos);
			return baos.toByteArray();
		} finally {
			if(baos != null)
				baos.close();
		}
	}
	
	private InputStream forEmbeddingType(EmbeddingType embeddingType) throws IOException{
		String filename = null;
		// PNG is the default; only the PDF branch changes it.
		mime = "image/png";
		if(embeddingType.equals(EmbeddingType.ODT)){
			filename = "Galaxy_OOo3_writer-doc_32.png";
		} else if(embeddingType.equals(EmbeddingType.ODP)){
			filename = "Galaxy_OOo3_impress-doc_32.png";
		} else if(embeddingType.equals(EmbeddingType.ODS)){
			filename = "Galaxy_OOo3_calc-doc_32.png";
		}
		// OpenDocument types resolve from the OpenOffice folder and return before the remaining
		// lookups.
		if(filename != null)
			return ResourceUtils.getResource(ICON_PATH_OO + filename);
		
		// MSG and PDF icons sit directly under ICON_PATH rather than in a subfolder.
		if(embeddingType.equals(EmbeddingType.MSG)){
			return ResourceUtils.getResource(ICON_PATH + "msg.png");
		} else if(embeddingType.equals(EmbeddingType.PDF)){
			mime = "image/jpeg";
			return ResourceUtils.getResource(ICON_PATH + "icon_pdf.jpg");
		}
		// The remaining types map to "<type>_32.png" in the ion2 folder, and MHT shares the HTML
		// icon.
		int size = 32;
		if(embeddingType.equals(EmbeddingType.DOC)){
			filename = "doc_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.PPT)){
			filename = "ppt_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.XLS)){
			filename = "xls_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.DOCX)){
			filename = "docx_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.PPTX)){
			filename = "pptx_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.XLSX)){
			filename = "xlsx_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.PDF)){
			filename = "pdf_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.TXT)){
			filename = "txt_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.CSV)){
			filename = "csv_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.XML)){
			filename = "xml_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.HTML)){
			filename = "html_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.MHT)){
			filename = "html_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.ZIP)){
			filename = "zip_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.MOV)){
			filename = "mov_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.WAV)){
			filename = "wav_" + size + ".png";
		} else if(embeddingType.equals(EmbeddingType.WMV)){
			filename = "wmv_" + size + ".png";
		}
		
		// Any type not matched above falls back to the generic package icon.
		if(filename == null)
			return ResourceUtils.getResource(ICON_PATH + "generic_package.png");
		return ResourceUtils.getResource(ICON_PATH_ION2 + filename);
	}
}
