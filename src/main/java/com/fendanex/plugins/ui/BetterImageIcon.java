package com.fendanex.plugins.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An ImageIcon over a BufferedImage, made from any Icon where needed.
 */
public class BetterImageIcon extends ImageIcon
{
	private static final long serialVersionUID = 1L;

	public BetterImageIcon(BufferedImage image)
	{
		super(image);
	}

	public static BetterImageIcon iconToBetterImageIcon(Icon icon)
	{
		if (icon == null)
			return null;
		return new BetterImageIcon(toBufferedImage(icon));
	}

	public static Image iconToImage(Icon icon)
	{
		if (icon instanceof ImageIcon)
			return ((ImageIcon)icon).getImage();
		return toBufferedImage(icon);
	}

	private static BufferedImage toBufferedImage(Icon icon)
	{
		if (icon instanceof ImageIcon && ((ImageIcon)icon).getImage() instanceof BufferedImage)
			return (BufferedImage)((ImageIcon)icon).getImage();
		BufferedImage bi = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return bi;
	}
}
