package com.fendanex.plugins.ui;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.bytesource.ByteSource;

/**
 * Reads the images of an .ico file one by one: the count, size and bit depth come from the file's
 * directory, the pixels from commons-imaging's ICO decoder.
 */
public class IcoImageParser
{
	private static final int DIR_SIZE = 6;
	private static final int ENTRY_SIZE = 16;

	private ByteBuffer directory(ByteSource bs) throws ImageReadException, IOException
	{
		byte[] bytes = bs.getAll();
		ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (bytes.length < DIR_SIZE || buf.getShort(0) != 0 || buf.getShort(2) != 1)
			throw new ImageReadException("Not an icon file: " + bs.getDescription());
		int count = buf.getShort(4) & 0xFFFF;
		if (bytes.length < DIR_SIZE + count * ENTRY_SIZE)
			throw new ImageReadException("Truncated icon directory: " + bs.getDescription());
		return buf;
	}

	private int entry(ByteBuffer buf, int index) throws ImageReadException
	{
		if (index < 0 || index >= (buf.getShort(4) & 0xFFFF))
			throw new ImageReadException("No icon image " + index);
		return DIR_SIZE + index * ENTRY_SIZE;
	}

	public int getImageCount(ByteSource bs) throws ImageReadException, IOException
	{
		return directory(bs).getShort(4) & 0xFFFF;
	}

	public Dimension getImageSize(ByteSource bs, int index) throws ImageReadException, IOException
	{
		ByteBuffer buf = directory(bs);
		int e = entry(buf, index);
		// 0 stands for 256 pixels
		int width = buf.get(e) & 0xFF;
		int height = buf.get(e + 1) & 0xFF;
		return new Dimension(width == 0 ? 256 : width, height == 0 ? 256 : height);
	}

	public int getImageBitCount(ByteSource bs, int index) throws ImageReadException, IOException
	{
		ByteBuffer buf = directory(bs);
		int bits = buf.getShort(entry(buf, index) + 6) & 0xFFFF;
		if (bits == 0)
			bits = getBufferedImage(bs, index).getColorModel().getPixelSize();
		return bits;
	}

	public BufferedImage getBufferedImage(ByteSource bs, int index) throws ImageReadException, IOException
	{
		entry(directory(bs), index);
		List<BufferedImage> images = new org.apache.commons.imaging.formats.ico.IcoImageParser().getAllBufferedImages(bs);
		return images.get(index);
	}
}
