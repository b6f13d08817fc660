/*
 * Finds a bundled icon resource for an embedded object's type and, when a label is given, draws
 * that icon centred above the label on a PNG canvas. Both public createIcon methods feed the
 * private one that renders, and the type overload first looks up a stream through
 * forEmbeddingType. Width and mime are instance state written by each createIcon call, so
 * getIconWidthPx, getMime and getStyle report the most recent call and should be read after it.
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
	
	private final int imageHeightPx = 44;
	/**
	 * Set by every createIcon call: equal to the height for an unlabelled icon, otherwise derived
	 * from the label length.
	 */
	private int imageWidthPx;
	/**
	 * Set to the image type of the bytes last returned, JPEG only when an unlabelled PDF icon is
	 * passed through unchanged.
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
	
	public String getMime(){
		return mime;
	}
	
	public String getStyle(){
		// Depends on imageWidthPx, so the result matches only the icon from the most recent
		// createIcon call.
		return ImageUtils.getVmlStyle(imageWidthPx, imageHeightPx, 96.0);
	}
	

	/**
	 * This overload always renders with the label, so the label must not be null, and the caller
	 * keeps ownership of the stream, which is not closed here.
	 */
	public byte[] createIcon(InputStream imageBytesStream, String label) throws IOException {
		
		Image icon = ImageIO.read(imageBytesStream);
		
		return createIcon(icon, label);
		
	}
	
	
	public byte[] createIcon(EmbeddingType embeddingType, String label) throws IOException {
		
		
		InputStream is = null;
		try {				
			
			is = forEmbeddingType(embeddingType);
			// A failed resource lookup surfaces as an IOException naming the type instead of a
			// null stream reaching ImageIO.
			if (is==null) {
				throw new IOException("Couldn't find icon for embeddingType" + embeddingType.name());
			}
			
			// With no label the resource bytes are returned untouched, so mime keeps whatever
			// forEmbeddingType chose.
			if (label==null || label.equals("")) {
				imageWidthPx = imageHeightPx;
				return IOUtils.toByteArray(is);				
			} 
			// else, process icon ...
			
			Image icon = ImageIO.read(is);
			return createIcon(icon, label);
		} finally {
			// The finally block closes the resource stream on both the pass-through and the
			// rendering path.
			if (is != null) {
				is.close();
			}
		}
		
	}
	
	private byte[] createIcon(Image icon, String label) throws IOException {

		ByteArrayOutputStream baos = null;
		try {	
			// Width is at least 40 px and grows by 6 px per label character: a label of 11
			// characters gives max(40, 66) = 66.
			imageWidthPx = Math.round(Math.max(imageHeightPx-4, label.length() * 6));
			
			TextImage textImage = new TextImageImpl(imageWidthPx, imageHeightPx, new Margin(0, -5));
			
    		// centre the 32px icon horizontally
			int imgLeft = Math.round((imageWidthPx/2)-16);
			// With a width of 66 the icon's left edge is 66/2 - 16 = 17, and its top is the canvas
			// top.
			textImage.write(icon, imgLeft, 0);
    		
    		textImage.setTextAligment(Alignment.CENTER);
    		textImage.write(label, 36);
	    	
	        ImageWriter imageWriter = ImageWriterFactory.getImageWriter(ImageType.PNG);
	        // Labelled icons are always PNG, overriding the JPEG type chosen for a PDF lookup.
	        mime = "image/png";
	        baos = new ByteArrayOutputStream();
	        imageWriter.writeImageToOutputStream(textImage, baos);
	        return baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
		
	}
	
	private InputStream forEmbeddingType(EmbeddingType embeddingType) throws IOException {
		
		String filename = null;
		// Only used to build the file names in the ION2 folder, whose path also names 32px.
		int size = 32;
		
		// This is reset to PNG on every lookup, and only the PDF branch changes it; an icon with a
		// label is written as PNG whatever its source.
		mime="image/png";
		
		if (embeddingType.equals(EmbeddingType.ODT)) {
			filename="Galaxy_OOo3_writer-doc_32.png";
		} else if (embeddingType.equals(EmbeddingType.ODP)) {				
			filename="Galaxy_OOo3_impress-doc_32.png";
		} else if (embeddingType.equals(EmbeddingType.ODS)) {		
			filename="Galaxy_OOo3_calc-doc_32.png";
		}
		// OpenDocument types are served from the OpenOffice folder and return before the other
		// checks.
		if (filename!=null) {
			return ResourceUtils.getResource(ICON_PATH_OO + filename);					
		}
		
		// Set default to be ION2...
		if (embeddingType.equals(EmbeddingType.MMAP)) {
			return ResourceUtils.getResource(ICON_PATH + "mindjet.png");
		} else if (embeddingType.equals(EmbeddingType.MSG)) {			
			return ResourceUtils.getResource(ICON_PATH + "msg.png");
		} else if (embeddingType.equals(EmbeddingType.PDF)) {	
			
			mime="image/jpeg";
			return ResourceUtils.getResource(ICON_PATH + "icon_pdf.jpg");			
			
		} else if (embeddingType.equals(EmbeddingType.VSD)
				|| embeddingType.equals(EmbeddingType.VSDX) 
				|| embeddingType.equals(EmbeddingType.VSDM)) {
			
			return ResourceUtils.getResource(ICON_PATH + "vsd.png");
			
		} else if (embeddingType.equals(EmbeddingType.DOC)) {
			
			filename="doc_" +size + ".png";
			
        } else if (embeddingType.equals(EmbeddingType.PPT)) {
        	
        	filename="ppt_" +size + ".png";
			
        } else if (embeddingType.equals(EmbeddingType.XLS)) {
        	
        	filename="xls_" +size + ".png";
		
		} else if (embeddingType.equals(EmbeddingType.DOCX)) {
			
			filename="docx_" +size + ".png";			
			
		} else if (embeddingType.equals(EmbeddingType.MPP)) {
			
			filename="mpp_" +size + ".png";			
			
		} else if (embeddingType.equals(EmbeddingType.ONE)
				|| embeddingType.equals(EmbeddingType.ONE_PKG)) {
			
			filename="one_" +size + ".png";			
			
		} else if (embeddingType.equals(EmbeddingType.PPTX)) {
			
			filename="pptx_" +size + ".png";			
			
		} else if (embeddingType.equals(EmbeddingType.XLSX)) {
			
			filename="xlsx_" +size + ".png";			
			
		} else if (embeddingType.equals(EmbeddingType.PDF)) {
			
			filename="pdf_" +size + ".png";			
			
		} else if (embeddingType.equals(EmbeddingType.TXT)) {
			
			filename = "txt_" + size + ".png";
			
		} else if (embeddingType.equals(EmbeddingType.CSV)) {
			
			filename="csv_" +size + ".png";			
			
		} else if (embeddingType.equals(EmbeddingType.XML)) {
			
			filename = "xml_" + size + ".png";
			
		} else if (embeddingType.equals(EmbeddingType.HTML)) {
			
			filename="html_" +size + ".png";
			

		} else if (embeddingType.equals(EmbeddingType.MHT)) {
			
			// MHT shares the HTML icon.
			filename="html_" +size + ".png";
			
		} else if (embeddingType.equals(EmbeddingType.ZIP)) {
			
			filename="zip_" +size + ".png";			
			
		} else if (embeddingType.equals(EmbeddingType.MOV)) {
			
			filename="mov_" +size + ".png";			
			
		} else if (embeddingType.equals(EmbeddingType.WAV)) {
			
			filename="wav_" +size + ".png";			
			
		} else if (embeddingType.equals(EmbeddingType.WMV)) {
			
			filename="wmv_" +size + ".png";			
			
		} 

		// Any type not matched above gets the generic package icon.
		if (filename==null) {
			return ResourceUtils.getResource(ICON_PATH + "generic_package.png");
		} else {
			return ResourceUtils.getResource(ICON_PATH_ION2 + filename);					
		}
			

	}

}
