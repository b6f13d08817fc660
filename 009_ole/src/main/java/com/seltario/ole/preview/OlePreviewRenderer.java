package com.seltario.ole.preview;

import com.seltario.ole.EmbeddingType;

import java.awt.Image;
import java.awt.image.BufferedImage;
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

public class OlePreviewRenderer {

	// Render a tiny image at 96DPI
	private final int height = 44;
	private int width;

	// Metadata about result
	private String mimeType;

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String describeSize() {
		return UnitFormatter.formatSize(width, height, 96.0);
	}

	public byte[] renderFromStream(InputStream embeddedStream, String filename)
			throws IOException {

		// Render a small image
		BufferedImage image = ImageIO.read(embeddedStream);
		return renderTextImage(image, filename);

	}

	/**
	 * Render a miniature preview for the embedded object.
	 *
	 * @param filename
	 *            Name of OLE object, e.g. foo.xlsx or foo.pdf
	 */
	public byte[] renderPreview(EmbeddingType embeddingType, String filename)
			throws IOException {

		InputStream is = null;

		try {

			is = openTemplateStream(embeddingType);
			if (is == null) {
				throw new IOException(encodedStrings[20]
						+ embeddingType.name());
			}

			if (filename == null || filename.equals("")) {
				// Just get it from the template
				width = height;
				return IOUtils.toByteArray(is);
			} else {
				// Create an image based on the template, including filename in
				// the image
				BufferedImage image = ImageIO.read(is);
				return renderTextImage(image, filename);
			}

		} finally {
			is.close();
		}

	}

	/**
	 * Create image with template and text.
	 */
	private byte[] renderTextImage(Image image, String text) throws IOException {
		ByteArrayOutputStream fos = null;

		try {
			width = Math.max(40, text.length() * 6);
			width = Math.round(width);

			TextImage textImage = new TextImageImpl(width, height, new Margin(0,
					-5));
			textImage.write(image, Math.round(width / 2 - 16), 0);
			textImage.setTextAligment(Alignment.CENTER);
			textImage.write(text, 36);

			ImageWriter w = ImageWriterFactory.getImageWriter(ImageType.PNG);
			fos = new ByteArrayOutputStream();
			w.writeImageToOutputStream(textImage, fos);

			return fos.toByteArray();
		} finally {
			fos.close();
		}

	}

    private InputStream openTemplateStream(EmbeddingType embeddingType)
			throws IOException {

        String filename = null;
        mimeType = encodedStrings[29];
        if (embeddingType.equals(EmbeddingType.ODT)) {
            filename = encodedStrings[23];
        } else if (embeddingType.equals(EmbeddingType.ODP)) {
            filename = encodedStrings[4];
        } else if (embeddingType.equals(EmbeddingType.ODS)) {
            filename = encodedStrings[14];
        }
        if (filename != null) {
            return OleBinaryCodec.openResource(encodedStrings[12] + filename);
        }

        if (embeddingType.equals(EmbeddingType.MMAP)) {
            return OleBinaryCodec.openResource(encodedStrings[2]);
        } else if (embeddingType.equals(EmbeddingType.MSG)) {
            return OleBinaryCodec.openResource(encodedStrings[6]);
        } else if (embeddingType.equals(EmbeddingType.PDF)) {
            mimeType = encodedStrings[10];
            return OleBinaryCodec.openResource(encodedStrings[16]);
        } else if (embeddingType.equals(EmbeddingType.VSD)
                || embeddingType.equals(EmbeddingType.VSDX)
                || embeddingType.equals(EmbeddingType.VSDM)) {
            return OleBinaryCodec.openResource(encodedStrings[30]);
        }

        int size = 32;
        if (embeddingType.equals(EmbeddingType.DOC)) {
            filename = encodedStrings[9] + size + encodedStrings[31];
        } else if (embeddingType.equals(EmbeddingType.PPT)) {
            filename = encodedStrings[21] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.XLS)) {
            filename = encodedStrings[11] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.DOCX)) {
            filename = encodedStrings[3] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.MPP)) {
            filename = encodedStrings[19] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.ONE)
                || embeddingType.equals(EmbeddingType.ONE_PKG)) {
            filename = encodedStrings[24] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.PPTX)) {
            filename = encodedStrings[15] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.XLSX)) {
            filename = encodedStrings[7] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.PDF)) {
            filename = encodedStrings[13] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.TXT)) {
            filename = encodedStrings[22] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.CSV)) {
            filename = encodedStrings[28] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.XML)) {
            filename = encodedStrings[25] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.HTML)) {
            filename = encodedStrings[26] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.MHT)) {
            filename = encodedStrings[27] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.ZIP)) {
            filename = encodedStrings[32] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.MOV)) {
            filename = encodedStrings[18] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.WAV)) {
            filename = encodedStrings[0] + size + encodedStrings[17];
        } else if (embeddingType.equals(EmbeddingType.WMV)) {
            filename = encodedStrings[5] + size + encodedStrings[17];
        }

        // No type-specific template; use the generic one
        if (filename == null) {
            return OleBinaryCodec.openResource(encodedStrings[8]);
        }

		return OleBinaryCodec.openResource(encodedStrings[1] + filename);
	}

    public static int mode;
    private static final String[] encodedStrings;

    // Decode the string table: each chunk is XORed with a repeating 7-value key
    static {
        String[] decoded = new String[33];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;

        outer:
        while (true) {
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int index = 0;
                do {
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 105;
                            break;
                        case 1:
                            key = 67;
                            break;
                        case 2:
                            key = 6;
                            break;
                        case 3:
                            key = 39;
                            break;
                        case 4:
                            key = 46;
                            break;
                        case 5:
                            key = 47;
                            break;
                        default:
                            key = 76;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                } while (index < length);
                String value = new String(chars).intern();
                switch (phase) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        encodedStrings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0004';
                        position = -1;
                        break;
                }
                position++;
                chunk = data.substring(position, position + chunkLength);
                phase = 0;
            }
        }
    }
}
