package com.seltario.ole.image;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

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

public class EmbeddingImageRenderer {

	private final int height = 44;

	private int imageWidth;

	private String contentType;

	public int getHeight() {
		return height;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFormattedSize() {
		return UnitConverter.formatSize(imageWidth, height, 96.0);
	}

	public byte[] renderFromStream(final InputStream ins, String text) throws IOException {
		return renderTextImage(ImageIO.read(ins), text);
	}

	public byte[] renderEmbedding(EmbeddingType embeddingType, String text)
			throws IOException {

		InputStream ins = null;
		byte[] imgBytes;
		boolean textRendered = false;

		try {
			ins = openEmbeddedStream(embeddingType);
			if (ins == null) {
				throw new IOException(stringTable[25] + embeddingType.name());
			}

			if (text != null && !text.equals("")) {
				imgBytes = renderTextImage(ImageIO.read(ins), text);
				textRendered = true;
			} else {
				imageWidth = height;
				imgBytes = IOUtils.toByteArray(ins);
			}
		} finally {
			ins.close();
		}
		if (textRendered && OLEException.countCalls) {
			callCount++;
		}
		return imgBytes;
	}

	private byte[] renderTextImage(Image img, String text) throws IOException {

		ByteArrayOutputStream baos = null;

		try {
			int textImageWidth;
			textImageWidth = (int) Math.round(Math.max(40, text.length() * 6));
			imageWidth = textImageWidth;
			int imageHeight = height;
			int iconWidth = 32;

			TextImage txtImage = new TextImageImpl(imageWidth, imageHeight,
					new Margin(0, -5));
			txtImage.write(img, (int) Math.round((imageWidth / 2) - iconWidth
					/ 2), 0);
			txtImage.setTextAligment(Alignment.CENTER);
			txtImage.write(text, imageHeight - 8);

			ImageWriter imgWriter = ImageWriterFactory
					.getImageWriter(ImageType.PNG);
			baos = new ByteArrayOutputStream();
			imgWriter.writeImageToOutputStream(txtImage, baos);
			return baos.toByteArray();
		} finally {
			baos.close();
		}
	}

	public static int callCount = 0;

	private InputStream openEmbeddedStream(EmbeddingType embeddingType)
			throws IOException {
		int charNo = 32;
		String imgPath = null;
		contentType = stringTable[18];
		if (embeddingType.equals(EmbeddingType.ODT)) {
			imgPath = stringTable[17];
		} else if (embeddingType.equals(EmbeddingType.ODP)) {
			imgPath = stringTable[19];
		} else if (embeddingType.equals(EmbeddingType.ODS)) {
			imgPath = stringTable[10];
		}

		if (imgPath != null) {
			return BinaryEncoder.openStream(stringTable[22] + imgPath);
		}

		if (embeddingType.equals(EmbeddingType.MMAP)) {
			return BinaryEncoder.openStream(stringTable[14]);
		}

		if (embeddingType.equals(EmbeddingType.MSG)) {
			return BinaryEncoder.openStream(stringTable[6]);
		}

		if (embeddingType.equals(EmbeddingType.PDF)) {
			contentType = stringTable[2];
			return BinaryEncoder.openStream(stringTable[7]);
		}

		if (embeddingType.equals(EmbeddingType.VSD)
				|| embeddingType.equals(EmbeddingType.VSDX)
				|| embeddingType.equals(EmbeddingType.VSDM)) {
			return BinaryEncoder.openStream(stringTable[26]);
		}

		if (embeddingType.equals(EmbeddingType.DOC)) {
			imgPath = stringTable[4] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.PPT)) {
			imgPath = stringTable[9] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.XLS)) {
			imgPath = stringTable[11] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.DOCX)) {
			imgPath = stringTable[3] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.MPP)) {
			imgPath = stringTable[28] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.ONE)
				|| embeddingType.equals(EmbeddingType.ONE_PKG)) {
			imgPath = stringTable[23] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.PPTX)) {
			imgPath = stringTable[15] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.XLSX)) {
			imgPath = stringTable[0] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.PDF)) {
			imgPath = stringTable[1] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.TXT)) {
			imgPath = stringTable[13] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.CSV)) {
			imgPath = stringTable[21] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.XML)) {
			imgPath = stringTable[20] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.HTML)
				|| embeddingType.equals(EmbeddingType.MHT)) {
			imgPath = stringTable[16] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.ZIP)) {
			imgPath = stringTable[29] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.MOV)) {
			imgPath = stringTable[12] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.WAV)) {
			imgPath = stringTable[8] + charNo + stringTable[30];
		} else if (embeddingType.equals(EmbeddingType.WMV)) {
			imgPath = stringTable[27] + charNo + stringTable[30];
		}

		if (imgPath != null) {
			return BinaryEncoder.openStream(stringTable[5] + imgPath);
		}
		return BinaryEncoder.openStream(stringTable[24]);
	}

	private static final String[] stringTable;

	// Decodes the packed string table: two packed strings, split into
	// length-prefixed chunks, each chunk XORed with a 7-step key.
	static {
		String[] table = new String[31];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0005';
		int pos = -1;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] charArray = packed.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int skey;
				switch (j % 7) {
				case 0:
					skey = 76;
					break;
				case 1:
					skey = 209;
					break;
				case 2:
					skey = 12;
					break;
				case 3:
					skey = 176;
					break;
				case 4:
					skey = 87;
					break;
				case 5:
					skey = 40;
					break;
				default:
					skey = 52;
					break;
				}
				charArray[j] = (char) (charArray[j] ^ skey);
				j++;
			} while (j < charArray.length);
			table[count++] = new String(charArray).intern();

			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0004';
			pos = -1;
			lastPart = true;
		}
		stringTable = table;
	}
}
