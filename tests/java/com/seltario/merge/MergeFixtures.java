package com.seltario.merge;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBElement;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Style;
import org.docx4j.wml.Text;

/**
 * Builds the small documents the merge tests feed in, and reads merged packages back.
 */
public class MergeFixtures {

	public static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

	/**
	 * A document with a style "MyStyle" whose look depends on tag, a numbered list of its own
	 * format, an image, a header and a footnote. Its paragraphs' text starts with tag.
	 */
	public static WordprocessingMLPackage makeDocument(String tag, boolean italic, String numFmt, Color color) throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		MainDocumentPart mdp = pkg.getMainDocumentPart();

		mdp.getStyleDefinitionsPart().getJaxbElement().getStyle().add((Style) XmlUtils.unmarshalString(
				"<w:style " + W + " w:type=\"paragraph\" w:styleId=\"MyStyle\"><w:name w:val=\"My Style\"/>"
						+ "<w:basedOn w:val=\"Normal\"/><w:rPr>" + (italic ? "<w:i/>" : "<w:b/>") + "</w:rPr></w:style>"));

		NumberingDefinitionsPart ndp = new NumberingDefinitionsPart();
		ndp.setJaxbElement((Numbering) XmlUtils.unwrap(XmlUtils.unmarshalString("<w:numbering " + W + ">"
				+ "<w:abstractNum w:abstractNumId=\"0\"><w:nsid w:val=\"1A2B3C4D\"/><w:lvl w:ilvl=\"0\"><w:start w:val=\"1\"/>"
				+ "<w:numFmt w:val=\"" + numFmt + "\"/><w:lvlText w:val=\"%1.\"/><w:pPr><w:ind w:left=\"720\" w:hanging=\"360\"/></w:pPr></w:lvl></w:abstractNum>"
				+ "<w:num w:numId=\"1\"><w:abstractNumId w:val=\"0\"/></w:num></w:numbering>")));
		mdp.addTargetPart(ndp);

		mdp.getContent().add(para(tag + " title", "MyStyle"));
		for (int i = 1; i <= 2; i++) {
			P item = (P) XmlUtils.unmarshalString("<w:p " + W + "><w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"1\"/></w:numPr></w:pPr>"
					+ "<w:r><w:t>" + tag + " item " + i + "</w:t></w:r></w:p>");
			mdp.getContent().add(item);
		}

		BinaryPartAbstractImage image = BinaryPartAbstractImage.createImagePart(pkg, png(color));
		Inline inline = image.createImageInline(tag, tag, 1, 2, false);
		P picture = para(tag + " picture", null);
		R run = new R();
		org.docx4j.wml.Drawing drawing = new org.docx4j.wml.Drawing();
		drawing.getAnchorOrInline().add(inline);
		run.getContent().add(drawing);
		picture.getContent().add(run);
		mdp.getContent().add(picture);

		FootnotesPart fp = new FootnotesPart();
		fp.setJaxbElement((CTFootnotes) XmlUtils.unwrap(XmlUtils.unmarshalString("<w:footnotes " + W + ">"
				+ "<w:footnote w:type=\"separator\" w:id=\"-1\"><w:p><w:r><w:separator/></w:r></w:p></w:footnote>"
				+ "<w:footnote w:type=\"continuationSeparator\" w:id=\"0\"><w:p><w:r><w:continuationSeparator/></w:r></w:p></w:footnote>"
				+ "<w:footnote w:id=\"1\"><w:p><w:r><w:t>" + tag + " note</w:t></w:r></w:p></w:footnote></w:footnotes>")));
		mdp.addTargetPart(fp);
		mdp.getContent().add(XmlUtils.unmarshalString("<w:p " + W + "><w:r><w:t>" + tag + " noted</w:t></w:r>"
				+ "<w:r><w:footnoteReference w:id=\"1\"/></w:r></w:p>"));

		HeaderPart header = new HeaderPart();
		header.setJaxbElement((Hdr) XmlUtils.unmarshalString("<w:hdr " + W + "><w:p><w:r><w:t>" + tag + " header</w:t></w:r></w:p></w:hdr>"));
		Relationship rel = mdp.addTargetPart(header);
		BinaryPartAbstractImage logo = BinaryPartAbstractImage.createImagePart(pkg, header, png(color.darker()));
		P logoPara = para(tag + " logo", null);
		R logoRun = new R();
		org.docx4j.wml.Drawing logoDrawing = new org.docx4j.wml.Drawing();
		logoDrawing.getAnchorOrInline().add(logo.createImageInline(tag, tag, 3, 4, false));
		logoRun.getContent().add(logoDrawing);
		logoPara.getContent().add(logoRun);
		header.getContent().add(logoPara);
		HeaderReference ref = new HeaderReference();
		ref.setId(rel.getId());
		ref.setType(org.docx4j.wml.HdrFtrRef.DEFAULT);
		pkg.getDocumentModel().getSections().get(0).getSectPr().getEGHdrFtrReferences().add(ref);
		return pkg;
	}

	/** A default footer reference to a new footer part of pkg holding text. */
	public static org.docx4j.wml.FooterReference footerReference(WordprocessingMLPackage pkg, String text) throws Exception {
		org.docx4j.openpackaging.parts.WordprocessingML.FooterPart footer = new org.docx4j.openpackaging.parts.WordprocessingML.FooterPart();
		footer.setJaxbElement((org.docx4j.wml.Ftr) XmlUtils.unmarshalString("<w:ftr " + W + "><w:p><w:r><w:t>" + text + "</w:t></w:r></w:p></w:ftr>"));
		org.docx4j.wml.FooterReference ref = new org.docx4j.wml.FooterReference();
		ref.setId(pkg.getMainDocumentPart().addTargetPart(footer).getId());
		ref.setType(org.docx4j.wml.HdrFtrRef.DEFAULT);
		return ref;
	}

	public static P para(String text, String style) throws Exception {
		return (P) XmlUtils.unmarshalString("<w:p " + W + ">" + (style == null ? "" : "<w:pPr><w:pStyle w:val=\"" + style + "\"/></w:pPr>")
				+ "<w:r><w:t>" + text + "</w:t></w:r></w:p>");
	}

	public static byte[] png(Color color) throws Exception {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) img.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	public static WordprocessingMLPackage saveAndReload(WordprocessingMLPackage pkg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.save(out);
		if (System.getProperty("merge.out") != null) {
			pkg.save(new java.io.File(System.getProperty("merge.out")));
		}
		return WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
	}

	/** The text of each paragraph in the list, in document order (tables and sdts included). */
	public static List<String> paragraphTexts(Object content) {
		List<String> texts = new ArrayList<String>();
		new TraversalUtil(content, new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof P) {
					texts.add(text((P) o));
				}
				return null;
			}
		});
		return texts;
	}

	public static String text(Object p) {
		StringBuilder sb = new StringBuilder();
		new TraversalUtil(p, new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof Text) sb.append(((Text) o).getValue());
				return null;
			}
		});
		return sb.toString();
	}

	/** Every r:embed of a blip in the list. */
	public static Set<String> blipEmbeds(Object content) {
		Set<String> ids = new HashSet<String>();
		new TraversalUtil(content, new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof CTBlip) ids.add(((CTBlip) o).getEmbed());
				return null;
			}
			@Override
			public List<Object> getChildren(Object o) {
				if (o instanceof JAXBElement) o = ((JAXBElement<?>) o).getValue();
				if (o instanceof Inline) {
					List<Object> l = new ArrayList<Object>();
					l.add(((Inline) o).getGraphic().getGraphicData().getPic().getBlipFill().getBlip());
					return l;
				}
				return super.getChildren(o);
			}
		});
		return ids;
	}
}
