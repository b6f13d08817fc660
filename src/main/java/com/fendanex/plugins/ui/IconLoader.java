/*
 * Loads multi-image .ico resources and puts the image that best fits a requested size on Swing
 * buttons or returns it as an Image. A resource is read into bytes, every image is parsed into an
 * IcoData list sorted best first, and getBestIcon picks the first that fits the requested size
 * scaled by screen density. Results go into a static cache keyed by resource and unscaled size,
 * which every static helper checks before creating a loader. Helpers without a size look the
 * resource up in defaultSizeMap, so they only work for the ICON_ constants listed there.
 */
package com.fendanex.plugins.ui;

import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.bytesource.ByteSource;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;

/**
 * A helper class to load icons.
 */
public class IconLoader
{
	/**
	 * Filled by loadIcons and kept sorted by bit depth, then width, then height, all descending.
	 */
	private List<IcoData> iconList = new ArrayList<IcoData>();
	private String resource;
	private boolean debug = false;
	
	/**
	 * Unboxing a missing entry throws NullPointerException, so the size-less helpers need a
	 * resource registered here.
	 */
	private static Map<String, Integer> defaultSizeMap = new HashMap<String, Integer>();
	/**
	 * Keys come from getKey, such as "<resource>_16_16", and use the logical size, so one entry
	 * serves any screen scale.
	 */
	private static Map<String, BufferedImage> iconCache = new HashMap<String, BufferedImage>();
	private static final String uipath = "/com/fendanex/plugins/ui/icons/";
	public static final String ICON_STATA_BADGE = uipath + "stata-badge.ico";
	public static final String ICON_BULLETPOINT = uipath + "bullet.ico";
	public static final String ICON_CALENDAR = uipath + "calendar.ico";
	public static final String ICON_COPY = uipath + "copy.ico";
	public static final String ICON_DIALOG = uipath + "dialog.ico";
	public static final String ICON_DIALOGHELP = uipath + "dialog_help.ico";
	public static final String ICON_DIALOGRESET = uipath + "dialog_reset.ico";
	public static final String ICON_FIRST = uipath + "first.ico";
	public static final String ICON_LAST = uipath + "last.ico";
	public static final String ICON_PREV = uipath + "prev.ico";
	public static final String ICON_NEXT = uipath + "next.ico";
	public static final String ICON_RPT_DOWNLOAD = uipath + "report-download.ico";
	public static final String ICON_RPT_DOWNLOAD_OFF = uipath + "report-download-disabled.ico";
	public static final String ICON_DROPDOWN_ARROW = uipath + "dropdown-arrow.ico";
	public static final String ICON_GEAR = uipath + "gear.ico";

	
	static
	{
		defaultSizeMap.put(ICON_STATA_BADGE, 16);
		defaultSizeMap.put(ICON_BULLETPOINT, 16);
		defaultSizeMap.put(ICON_CALENDAR, 16);
		defaultSizeMap.put(ICON_COPY, 16);
		defaultSizeMap.put(ICON_DIALOG, 16);
		defaultSizeMap.put(ICON_DIALOGHELP, 16);
		defaultSizeMap.put(ICON_DIALOGRESET, 16);
		defaultSizeMap.put(ICON_FIRST, 16);
		defaultSizeMap.put(ICON_LAST, 16);
		defaultSizeMap.put(ICON_PREV, 16);
		defaultSizeMap.put(ICON_NEXT, 16);
		defaultSizeMap.put(ICON_RPT_DOWNLOAD, 16);
		defaultSizeMap.put(ICON_RPT_DOWNLOAD_OFF, 16);
		defaultSizeMap.put(ICON_DROPDOWN_ARROW, 16);
		defaultSizeMap.put(ICON_GEAR, 16);
	}
	
	
	/**
	 * A missing resource throws NullPointerException; an IOException while reading or parsing is
	 * only logged, so the loader can hold fewer icons than the file.
	 */
	public IconLoader(String resource)  throws NullPointerException, ImageReadException
	{
		this.resource = resource;
		InputStream is = getClass().getResourceAsStream(resource);
		if (is == null)
			throw new NullPointerException("Unable to find resource: " + resource);

		try
		{
			byte bytes[] = getBytes(is);
			ByteSource bs = new ByteSourceArray(bytes);
			loadIcons(bs);
		}
		catch (IOException e)
		{
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		} 
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException ex)
			{
				// ignore
			}
		}
	}
	
	public List<IcoData> getIcons()
	{
		return iconList;
	}
	
	public static void makeIconicButton(JButton button, String icon)
	{
		int sz = defaultSizeMap.get(icon);
		makeIconicButton(button, icon, new Dimension(sz,sz));
	}

	public static void makeIconicButton(JButton button, String icon, String disabledIcon)
	{
		int sz = defaultSizeMap.get(icon);
		makeIconicButton(button, icon, disabledIcon, new Dimension(sz,sz));
	}

	public static void makeIconicButton(JButton button, String icon, int defaultIconSize)
	{
		makeIconicButton(button, icon, new Dimension(defaultIconSize,defaultIconSize));
	}
	
	public static void makeIconicButton(JButton button, String icon, Dimension defaultIconSize)
	{
		makeIconicButton(button, icon, null, defaultIconSize);
	}
	
	
	/**
	 * The margin is cleared and a disabled icon set only when the main icon loaded; a failure
	 * loading the disabled icon is logged and leaves the main icon in place.
	 */
	public static void makeIconicButton(JButton button, String icon, String disabledIcon, Dimension defaultIconSize)
	{
		if (setButtonIcon(button, icon, defaultIconSize))
		{
			button.setMargin(new Insets(0,0,0,0));
			if (disabledIcon != null)
			{
				try
				{
					String key = getKey(disabledIcon, defaultIconSize.width, defaultIconSize.height);
					BufferedImage bi = iconCache.get(key);
					if (bi == null)
					{
						IconLoader il = new IconLoader(disabledIcon);
						bi = il.getBestIcon(defaultIconSize);
						iconCache.put(key, bi);
					}
					BetterImageIcon disabledImageIcon = new BetterImageIcon(bi);
					button.setDisabledIcon(disabledImageIcon);
				}
				catch (NullPointerException | ImageReadException e)
				{
					SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
				}
			}
		}
	}
	
	public static boolean setButtonIcon(JButton button, String icon)
	{
		// This lookup sits outside the try below, so a resource absent from defaultSizeMap throws
		// instead of returning false.
		int sz = defaultSizeMap.get(icon);
		return setButtonIcon(button, icon, new Dimension(sz,sz));
	}
	
	public static boolean setButtonIcon(JButton button, String icon, int defaultIconSize)
	{
		return setButtonIcon(button, icon, new Dimension(defaultIconSize,defaultIconSize));
	}
	
	private static String getKey(String resource, int width, int height)
	{
		return resource + "_" + width + "_" + height;
	}
	
	/**
	 * Returns false when the resource is missing or cannot be parsed; the same image is used for
	 * the normal and pressed states.
	 */
	public static boolean setButtonIcon(JButton button, String icon, Dimension defaultIconSize)
	{
		boolean success = false;
	
		try
		{
			String key = getKey(icon, defaultIconSize.width, defaultIconSize.height);
			BufferedImage bi = iconCache.get(key); 
			if (bi == null)
			{
				IconLoader il = new IconLoader(icon);
				bi = il.getBestIcon(defaultIconSize);
				iconCache.put(key, bi);
			}
			BetterImageIcon defaultIcon = new BetterImageIcon(bi);
			button.setIcon(defaultIcon);
			button.setPressedIcon(defaultIcon);
			// Each conversion of the button's other state icons is tried on its own so that one
			// failure does not stop the rest.
			try 
			{
				button.setDisabledIcon(BetterImageIcon.iconToBetterImageIcon(button.getDisabledIcon()));
			}
			catch (Exception e) {
				// ignore
			}
			try
			{
				button.setDisabledSelectedIcon(BetterImageIcon.iconToBetterImageIcon(button.getDisabledSelectedIcon()));
			}
			catch (Exception e) {
				// ignore
			}
			try
			{
				button.setRolloverIcon(BetterImageIcon.iconToBetterImageIcon(button.getRolloverIcon()));
			}
			catch (Exception e) {
				// ignore
			}
			try
			{
				button.setRolloverSelectedIcon(BetterImageIcon.iconToBetterImageIcon(button.getRolloverSelectedIcon()));
			}
			catch (Exception e) {
				// ignore
			}
			try
			{
				button.setSelectedIcon(BetterImageIcon.iconToBetterImageIcon(button.getSelectedIcon()));
			}
			catch (Exception e) {
				// ignore
			}
			success = true;
		}
		catch (NullPointerException | ImageReadException e)
		{
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		}
		return success;
	}

	public static Image getBestImage(String resource)
	{
		BufferedImage bi = getBestIcon(resource);
		BetterImageIcon icon = new BetterImageIcon(bi);
		return BetterImageIcon.iconToImage(icon);
	}

	public static Image getBestImage(String resource, int defaultIconSize)
	{
		BufferedImage bi = getBestIcon(resource, defaultIconSize);
		BetterImageIcon icon = new BetterImageIcon(bi);
		return BetterImageIcon.iconToImage(icon);
	}

	public static Image getBestImage(String resource, Dimension defaultIconSize)
	{
		BufferedImage bi = getBestIcon(resource, defaultIconSize);
		BetterImageIcon icon = new BetterImageIcon(bi);
		return BetterImageIcon.iconToImage(icon);
	}
	
	private static BufferedImage getBestIcon(String resource)
	{
		int sz = defaultSizeMap.get(resource);
		return getBestIcon(resource, new Dimension(sz,sz));
	}

	private static BufferedImage getBestIcon(String resource, int defaultIconSize)
	{
		return getBestIcon(resource, new Dimension(defaultIconSize, defaultIconSize));
	}
	
	/**
	 * Unlike the button helpers, a failed load here throws NullPointerException instead of
	 * returning a result.
	 */
	private static BufferedImage getBestIcon(String resource, Dimension defaultIconSize)
	{
		String key = getKey(resource, defaultIconSize.width, defaultIconSize.height);

		BufferedImage bi = iconCache.get(key);
		if (bi != null)
			return bi;
		
		try
		{
			IconLoader il = new IconLoader(resource);
			bi = il.getBestIcon(defaultIconSize);
		}
		catch (NullPointerException | ImageReadException e)
		{
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		}
		if (bi == null)
			throw new NullPointerException();
		iconCache.put(key, bi);
		return bi;
	}

	
	/**
	 * Scales the requested size by screen density, then takes the first entry in the sorted list
	 * that fits inside it. With entries 32-bit 32x32, 32-bit 16x16 and 8-bit 16x16 and a 16x16
	 * request at scale 1.5, the limit is 24x24 and the 32-bit 16x16 image is chosen.
	 */
	private  BufferedImage getBestIcon(Dimension d) throws ImageReadException
	{
		int maxbits = 0;
		
		String key = getKey(resource, d.width, d.height);
		BufferedImage bi = iconCache.get(key);
		if (bi != null)
			return bi;
		
		double scaleFactor = getScaleFactor();
		int width = (int)(d.width * scaleFactor);
		int height = (int)(d.height * scaleFactor);

		if (debug)
			SFIToolkit.displayln(Arrays.toString(iconList.toArray()));
		
		for (int i = 0 ; i < iconList.size(); i++)
		{
			IcoData data = iconList.get(i);
			if (data.bits > maxbits)
				maxbits = data.bits;
			if (data.width <= width && data.height <= height)
			{
				if (debug)
					SFIToolkit.displayln("loading:"+data);
				iconCache.put(key, data.image);
				return data.image;
			}
		}
		// When nothing fits, the first entry, the largest at the highest bit depth, is returned
		// and not cached.
		return iconList.get(0).image;
	}
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	/**
	 * The comparator sorts by bit depth, then width, then height, each descending, so higher
	 * colour depth beats size when getBestIcon scans the list.
	 */
	private void loadIcons(ByteSource bs) throws ImageReadException, IOException
	{
		IcoImageParser parser = new IcoImageParser();
		int count = parser.getImageCount(bs);
		
		for (int i = 0; i < count; i++) 
		{
			IcoData data = new IcoData();
			Dimension size = parser.getImageSize(bs, i);
			data.image = parser.getBufferedImage(bs, i);
			data.width = size.width;
			data.height = size.height;
			data.bits = parser.getImageBitCount(bs, i);
			iconList.add(data);
			Collections.sort(iconList, new Comparator<IcoData>(){
				@Override
				public int compare(IcoData item1, IcoData item2) {
					if (item2.bits == item1.bits)
					{
						if (item2.width == item1.width)
							return item2.height - item1.height;
						else
							return item2.width - item1.width;
					}	
					else
						return item2.bits - item1.bits;
				}
			});
		}
	}
	
    /**
     * Copies the stream in 16 KB chunks until read returns -1, giving the parser a byte array it
     * can revisit for each image index.
     */
    private byte[] getBytes(InputStream is) throws IOException
    {
        int nRead;
        byte[] data = new byte[16384];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }

	/**
	 * Windows and other non-Mac systems scale against 96 dpi, so 144 dpi gives 1.5; Mac uses 2 on
	 * Retina displays and 1 otherwise.
	 */
	private static double getScaleFactor()
	{
		// get the DPI resolution
		int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		double scale = 1.0;
		
		if (Platform.isWindows())
		{
			// scale relative to the 96 dpi base resolution
			scale = screenRes / 96.0;
		}
		else if (Platform.isMac())
		{
			// retina displays use a scale factor of 2, other displays are not scaled
			if (UITools.isRetina())
				scale = 2;
			else
				scale = 1;
		}
		else
		{
			scale = screenRes / 96.0;
		}
		
		// Never returns less than 1, so a 72 dpi screen (0.75) still requests icons at their full
		// logical size.
		return Math.max(scale, 1);
	}
}
