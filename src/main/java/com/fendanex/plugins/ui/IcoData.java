package com.fendanex.plugins.ui;

import java.awt.image.BufferedImage;

/**
 * One image of an .ico file with its size and bit depth.
 */
public class IcoData
{
	public BufferedImage image;
	public int width;
	public int height;
	public int bits;

	@Override
	public String toString()
	{
		return width + "x" + height + "x" + bits;
	}
}
