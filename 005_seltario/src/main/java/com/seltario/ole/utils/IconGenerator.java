/*
 * Produces the image bytes for an icon that stands for an embedded package. It picks a bundled
 * classpath image for the embedding type. With no label it returns that image's bytes unchanged;
 * otherwise it draws the image with the label beneath it into a new PNG. Each call records the
 * width and mime of the icon it produced in instance fields. getIconWidthPx, getMime and getStyle
 * therefore describe the most recent createIcon(EmbeddingType, String) call, so one instance
 * should not be shared across concurrent calls.
 */
package com.seltario.ole.utils;

import com.seltario.ole.EmbeddingType;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageType;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriter;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriterFactory;
import org.docx4j.org.capaxit.imagegenerator.impl.TextImageImpl;

public class IconGenerator {

	/**
	 * Every icon is 44px high; for example, getStyle turns 44px at 96 dpi into 44 * 72 / 96 =
	 * 33pt.
	 */
	private final int imageHeightPx = 44;

	private int imageWidthPx;
	
	public int getIconHeightPx() {
		return imageHeightPx;
	}
	
	public int getIconWidthPx() {
		return imageWidthPx;
	}	

	private String mime;	
	// mime type of the icon last returned by createIcon(EmbeddingType, String)
	public String getMime() {
		return mime;
	}

	public String getStyle() {
		// Converts at 96 dpi, so a 60px wide icon gives "width:45pt;height:33pt".
		return ImageUtils.getVmlStyle(imageWidthPx, imageHeightPx, 96.0);
	}	
	    
	private static final String ICON_PATH = "com/seltario/ole/icons/";
	private static final String ICON_PATH_ION2 = ICON_PATH + "ion2/32px/";
	private static final String ICON_PATH_OO = ICON_PATH + "apacheOpenOffice/";
		
	// Construct an image with the supplied text, as an icon representing the OLE package 
	public byte[] createIcon(InputStream imageBytesStream, String label) throws IOException {
		
		// The stream is read but not closed here, so the caller keeps ownership of it; mime is
		// left as whatever an earlier call set.
		Image icon  = ImageIO.read(imageBytesStream);	

		return createIcon(icon, label);
		
	}
	
	public byte[] createIcon(EmbeddingType embeddingType, String label) throws IOException {
		
		InputStream is = null;
		// forEmbeddingType also sets mime, which the unlabelled branch relies on: image/jpeg for
		// PDF, image/png for every other type.
		try {
			is = forEmbeddingType(embeddingType);
			
			if (label==null || label.equals("") ) {
					imageWidthPx = imageHeightPx; // reported square, as the labelled icon's height
					return IOUtils.toByteArray(is);	// no label, so the icon as is
			}
			else {
				Image icon  = ImageIO.read(is);	
				mime = "image/png"; // the labelled icon is always written as PNG
				return createIcon(icon, label);
			}

		} finally {
			is.close();
		}		
	}
	
	private byte[] createIcon(Image icon, String label) throws IOException {
	
		ByteArrayOutputStream baos = null;
		try {
			
			// width grows with the label, with a minimum of 40px
			imageWidthPx = Math.round(Math.max(40, label.length() * 6));
			
			// we use PNG - JPG doesn't support transparency
			
			TextImage testImage = new TextImageImpl(imageWidthPx, imageHeightPx,  new Margin(0, -5));
			// Centres a 32px-wide image, using integer division; a 60px canvas gives 30 - 16 = 14.
			int imgLeft = Math.round( imageWidthPx/2 - 16);
			testImage.write(icon, imgLeft, 0);
			// Alignment must be set before the label is written so the text is centred across the
			// whole canvas width.
			testImage.setTextAligment(Alignment.CENTER);
					
			testImage.write(label, 36);

			ImageWriter imageWriter = ImageWriterFactory.getImageWriter(ImageType.PNG);

			// Each call writes a fresh PNG into memory and returns a copy of its bytes.
			baos = new ByteArrayOutputStream();
			imageWriter.writeImageToOutputStream(testImage, baos);
			return baos.toByteArray();
		} finally {
			baos.close();
		}
		
	}
	
	/**
	 * Resolves the type to a classpath resource in order: OpenOffice types, MSG, PDF, the 32px
	 * set, and finally the generic icon.
	 */
	private InputStream forEmbeddingType(EmbeddingType embeddingType) throws IOException {
		
		String filename = null;
		// Reset on every call so an image/jpeg left over from an earlier PDF lookup does not carry
		// over to PNG icons.
		mime = "image/png"; // default
		if (embeddingType.equals(EmbeddingType.ODT)) {
			filename = "Galaxy_OOo3_writer-doc_32.png";
		} else if (embeddingType.equals(EmbeddingType.ODP)) {
			filename = "Galaxy_OOo3_impress-doc_32.png"; 
		} else if (embeddingType.equals(EmbeddingType.ODS)) {
			filename = "Galaxy_OOo3_calc-doc_32.png";  
		}

		if (filename != null) {
			return ResourceUtils.getResource(ICON_PATH_OO + filename);
		}
		
		if (embeddingType.equals(EmbeddingType.MSG)) {

			return ResourceUtils.getResource(ICON_PATH + "msg.png");			
		}
		
		if (embeddingType.equals(EmbeddingType.PDF)) {
			
			mime = "image/jpeg";
			
			return ResourceUtils.getResource(ICON_PATH + "icon_pdf.jpg");

		}

		
		// Builds names such as "doc_32.png" under the ion2 32px folder.
		int size = 32;
		if (embeddingType.equals(EmbeddingType.DOC)) {
			filename = "doc_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.PPT)) {
			filename = "ppt_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.XLS)) {
			filename = "xls_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.DOCX)) {
			filename = "docx_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.PPTX)) {
			filename = "pptx_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.XLSX)) {
			filename = "xlsx_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.PDF)) {
			filename = "pdf_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.TXT)) {
			filename = "txt_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.CSV)) {
			filename = "csv_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.XML)) {
			filename = "xml_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.HTML)) {
			filename = "html_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.MHT)) {
			// MHT shares the HTML icon.
			filename = "html_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.ZIP)) {
			filename = "zip_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.MOV)) {
			filename = "mov_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.WAV)) {
			filename = "wav_" + size + ".png";
		} else if (embeddingType.equals(EmbeddingType.WMV)) {
			filename = "wmv_" + size + ".png";
		}
		
		if (filename==null) {
			// no specific icon for this type, so use the generic one
			return ResourceUtils.getResource(ICON_PATH + "generic_package.png");			
		}
		return ResourceUtils.getResource(ICON_PATH_ION2 + filename);		
		
	}

}
