/*
 * Builds VML style strings of the form "width:Wpt;height:Hpt", either from a docx4j image part's
 * ImageInfo or from pixel dimensions at a given dpi. Millipoint sizes are integer-divided by 1000,
 * so fractional points are dropped.
 */
package com.seltario.ole.utils;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {
	
	protected static Logger log = LoggerFactory.getLogger(ImageUtils.class);
	
	
	public static String getVmlStyle(BinaryPartAbstractImage imagePart) {
		
		if (imagePart.getImageInfo()==null) {
			log.info("No ImageInfo, so returning null style");
			return null;
		}
		
		
		// An image part with no ImageInfo gives a null style.
		int h = imagePart.getImageInfo().getSize().getHeightMpt() / 1000;
		int w = imagePart.getImageInfo().getSize().getWidthMpt() / 1000;
		
		return "width:" + w +"pt;height:" + h + "pt";		
	}

	public static String getVmlStyle(int widthPx, int heightPx, double dpi) {
		
		ImageSize imageSize = new ImageSize(widthPx, heightPx, dpi);
		// Derives millipoints from pixels; for example, 44px at 96 dpi gives 33000 mpt, which
		// becomes 33pt.
		imageSize.calcSizeFromPixels();
		
		int h = imageSize.getHeightMpt() / 1000;
		int w = imageSize.getWidthMpt() / 1000;
		
		return "width:" + w +"pt;height:" + h + "pt";		
	}	

}
