/*
 * Renders the first page of an in-memory PDF to PNG bytes with JPedal, for use as the visible
 * preview of an OLE object, and records that page's pixel size. The size getters and getStyle read
 * fields that only getThumbnail sets, so they return zero until it has succeeded.
 */
package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.jpedal.PdfDecoder;
import org.jpedal.fonts.FontMappings;

public class ThumbnailViaJPedal {
	
	//Define return values for embedded Image
	private int imageHeightPx;
 	private int imageWidthPx;
 	
 	/**
 	 * Reports the rendered page height, not an icon size.
 	 */
 	public int getIconHeightPx() {
        return imageHeightPx;
}
public int getIconWidthPx() {
        return imageWidthPx;
}	
		
	private byte[] pdfBytes;
	
	public ThumbnailViaJPedal(byte[] pdfBytes) {
		this.pdfBytes = pdfBytes;
	}
	
	/**
	 * Each call decodes the PDF again and overwrites the recorded size.
	 */
	public byte[] getThumbnail() throws OLEException {
	
		try {			   		
	    	// Get a Decoder
	    	PdfDecoder decode_pdf=new PdfDecoder(true);
	    	
	    	// Turn on JPedal fonts
	    	FontMappings.setFontReplacements();
	    	
	    	BufferedImage image;
	    	try {
	    	// load File
	    	decode_pdf.openPdfArray(pdfBytes);
			
	    	// Extract page from PDF              
	    	decode_pdf.setExtractionMode(0,1);
	    	
	    	// JPedal numbers pages from 1, so this is the first page.
	    	image = decode_pdf.getPageAsImage(1);
	        
	    	imageHeightPx = image.getHeight();
	    	imageWidthPx = image.getWidth();
	    	} finally {
	    	
	        // Runs whether or not rendering succeeds, so the decoder is closed on failure too.
	        decode_pdf.closePdfFile();		    
						        	        
	    	}
	        // Output PNG to byte[]
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        // PNG output matches the fixed mime type below.
	        ImageIO.write(image, "png", baos);;
	        baos.flush();	    	
	    	byte[] bytes = baos.toByteArray();		        
	    	baos.close();
	    	
	    	return bytes;
	    	
		} catch (Exception e) {
			// Any decoding or encoding failure reaches callers as OLEException.
			throw new OLEException(e);
		}		
	}
	
    private final String mime = "image/png";

	public String getMime() {
		return mime;
	}
	
	public String getStyle() {
		// Uses the same 96 dpi that callers give ImageSize, so the style and the frame agree on
		// size.
		return ImageUtils.getVmlStyle(imageWidthPx, imageHeightPx, 96);		
	}
	
}
