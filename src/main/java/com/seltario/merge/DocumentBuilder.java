package com.seltario.merge;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.events.JobIdentifier;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EndnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTEndnotes;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import com.seltario.merge.move.SourceMover;

/**
 * Merges BlockRanges into one new package: each range's blocks in order, with the styles,
 * numbering, fonts, images and other parts, headers and footers, footnotes and endnotes and
 * custom XML that they use, and the section settings the range asks for.
 */
public class DocumentBuilder {

	protected static Logger log = LoggerFactory.getLogger(DocumentBuilder.class);

	private static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	protected WordprocessingMLPackage newDoc;

	protected FontHandler fontHandler;

	protected CustomXmlPartHandler customXmlPartHandler;

	/** Saved answers (optional), keyed by the root element of each answers document. */
	protected Map<QName, org.w3c.dom.Document> answerDomDocs;

	protected JobIdentifier jobIdentifier = () -> DocumentBuilder.class.getName();

	/** Whether the new package's own docDefaults are removed when it is created. */
	protected boolean mustRemoveDocDefaults;

	/** Set once a range with an ID is appended: its content then waits for SourceMover. */
	protected boolean mustMoveSources;

	private StyleUtils styleUtils = new StyleUtils();
	private NumUtils numUtils = new NumUtils();
	private ParaIdRenumberer paraIdRenumberer = new ParaIdRenumberer();

	/** Number of ranges appended so far; the next range gets count + 1. */
	private int count = 0;

	/** The section properties that govern the end of the last range appended. */
	private SectPr previousSectPr;

	/**
	 * Merges the ranges, in order, into a new package.
	 */
	public WordprocessingMLPackage buildOpenDocument(List<BlockRange> blockRanges) throws Docx4JException {

		new MergeDocxStartEvent(jobIdentifier).publish();
		newDoc = createPackage();
		fontHandler = new FontHandler(newDoc);
		customXmlPartHandler = new CustomXmlPartHandler(newDoc, answerDomDocs);
		copyStartingParts(blockRanges.get(0).getUnderlyingPkg());

		for (int i = 0; i < blockRanges.size(); i++) {
			BlockRange blockRange = blockRanges.get(i);
			new MergeDocxStartEvent(jobIdentifier, blockRange).publish();
			appendDocument(blockRange, i == blockRanges.size() - 1);
			new MergeDocxEventFinished(jobIdentifier, blockRange).publish();
		}

		if (mustMoveSources) {
			SourceMover.resolve(newDoc.getMainDocumentPart().getJaxbElement());
		}
		new MergeDocxEventFinished(jobIdentifier).publish();
		return newDoc;
	}

	/**
	 * A new package with an empty body and no styles, so that the ranges bring every style.
	 */
	protected WordprocessingMLPackage createPackage() throws InvalidFormatException {

		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		Styles styles = pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
		styles.getStyle().clear();
		if (mustRemoveDocDefaults) {
			styles.setDocDefaults(null);
		}
		return pkg;
	}

	/**
	 * Takes the document-wide settings from the first range's package: docDefaults and latent
	 * styles, the theme, the settings part and the font table.
	 */
	protected void copyStartingParts(WordprocessingMLPackage firstPkg) throws InvalidFormatException {

		MainDocumentPart from = firstPkg.getMainDocumentPart();
		MainDocumentPart to = newDoc.getMainDocumentPart();

		if (from.getStyleDefinitionsPart() != null) {
			Styles fromStyles = from.getStyleDefinitionsPart().getJaxbElement();
			Styles toStyles = to.getStyleDefinitionsPart().getJaxbElement();
			toStyles.setDocDefaults(XmlUtils.deepCopy(fromStyles.getDocDefaults()));
			toStyles.setLatentStyles(XmlUtils.deepCopy(fromStyles.getLatentStyles()));
		}

		if (from.getThemePart() != null && to.getThemePart() == null) {
			to.addTargetPart(CopyGeneric.cloneJaxbXmlPart(from.getThemePart()));
		}

		if (from.getDocumentSettingsPart() != null && to.getDocumentSettingsPart() == null) {
			DocumentSettingsPart settings = (DocumentSettingsPart) CopyGeneric.cloneJaxbXmlPart(from.getDocumentSettingsPart());
			// the settings' own relationships (e.g. an attached template) are not brought over
			settings.getJaxbElement().setAttachedTemplate(null);
			to.addTargetPart(settings);
		}

		if (from.getFontTablePart() != null) {
			fontHandler.init(from.getFontTablePart());
		}
	}

	/**
	 * Appends one range to newDoc. The last range gives the body's sectPr.
	 */
	protected void appendDocument(BlockRange blockRange, boolean lastDocument) throws InvalidFormatException {

		count++;
		blockRange.index = count;

		WordprocessingMLPackage srcPkg = blockRange.getUnderlyingPkg();
		MainDocumentPart srcMdp = srcPkg.getMainDocumentPart();
		MainDocumentPart newMdp = newDoc.getMainDocumentPart();
		Body body = newMdp.getJaxbElement().getBody();
		List<Object> contents = blockRange.getContents();

		try {
			// The section that ends this range, and the break before it
			SectPr endSectPr = blockRange.getLastRelevantSectPr() == null ? null
					: XmlUtils.deepCopy(blockRange.getLastRelevantSectPr());
			BlockRange.SectionBreakBefore breakBefore = blockRange.getSectionBreakBefore();
			boolean newSection = count > 1 && breakBefore != BlockRange.SectionBreakBefore.NONE
					&& breakBefore != BlockRange.SectionBreakBefore.NONE_MERGE_PARAGRAPH;
			if (newSection) {
				SectPr firstSectPr = blockRange.getFirstSectPr();
				if (firstSectPr != null) {
					blockRange.setFirstSectPrType(previousSectPr);
				} else {
					firstSectPr = endSectPr;
					setSectPrType(endSectPr, breakBefore, previousSectPr);
				}
				if (blockRange.isRestartPageNumbering() && firstSectPr != null) {
					if (firstSectPr.getPgNumType() == null) {
						firstSectPr.setPgNumType(Context.getWmlObjectFactory().createCTPageNumber());
					}
					firstSectPr.getPgNumType().setStart(BigInteger.ONE);
				}
			}

			// Styles
			StyleUtils.StyleRenamer styleRenamer = mergeStyles(blockRange, srcPkg);

			// Numbering
			NumUtils.Renumberer renumberer = mergeNumbering(blockRange, srcPkg, styleRenamer.styleMapping);

			// Fonts
			if (srcMdp.getFontTablePart() != null) {
				if (fontHandler.targetFontTable == null) {
					fontHandler.init(srcMdp.getFontTablePart());
				} else {
					fontHandler.mergeFontTables(srcMdp.getFontTablePart());
				}
			}

			// The range's content and closing sectPr, with their relationships in newDoc
			Body holder = copyRelated(contents, endSectPr, srcMdp, newMdp, styleRenamer, renumberer);
			List<Object> newContents = holder.getContent();
			endSectPr = holder.getSectPr();

			new TraversalUtil(newContents, styleRenamer);
			new TraversalUtil(newContents, renumberer);

			// Footnotes and endnotes
			FootnoteEndnoteRefFinder noteRefs = new FootnoteEndnoteRefFinder();
			new TraversalUtil(newContents, noteRefs);
			copyNotes(srcMdp, noteRefs, styleRenamer, renumberer);

			// Header and footer behaviour, for each section of the range
			List<SectPr> sectPrs = new ArrayList<SectPr>();
			for (Object o : newContents) {
				Object u = XmlUtils.unwrap(o);
				if (u instanceof P && ((P) u).getPPr() != null && ((P) u).getPPr().getSectPr() != null) {
					sectPrs.add(((P) u).getPPr().getSectPr());
				}
			}
			if (endSectPr != null) {
				sectPrs.add(endSectPr);
			}
			for (SectPr sectPr : sectPrs) {
				HeaderFooterUtils.clearHeader(blockRange.getHeaderBehaviour(), newDoc, sectPr);
				HeaderFooterUtils.clearFooter(blockRange.getFooterBehaviour(), newDoc, sectPr);
			}
			// DEFAULT: a first section with no header (footer) of its own shows none, as in its
			// source, instead of the one an earlier section would hand on
			if (newSection && !sectPrs.isEmpty()) {
				if (isDefault(blockRange.getHeaderBehaviour()) && !holdsRef(sectPrs.get(0), HeaderReference.class)
						&& earlierHoldRef(body.getContent(), HeaderReference.class)) {
					HeaderFooterUtils.createHeaderReference(sectPrs.get(0), HeaderFooterUtils.createHeaderPart(newDoc));
				}
				if (isDefault(blockRange.getFooterBehaviour()) && !holdsRef(sectPrs.get(0), FooterReference.class)
						&& earlierHoldRef(body.getContent(), FooterReference.class)) {
					HeaderFooterUtils.createFooterReference(sectPrs.get(0), HeaderFooterUtils.createFooterPart(newDoc));
				}
			}

			// Custom XML bound from content controls
			List<SdtPr> sdtPrList = new ArrayList<SdtPr>();
			new TraversalUtil(newContents, new TraversalUtil.CallbackImpl() {
				@Override
				public List<Object> apply(Object o) {
					if (o instanceof SdtElement && ((SdtElement) o).getSdtPr() != null) {
						sdtPrList.add(((SdtElement) o).getSdtPr());
					}
					return null;
				}
			});
			customXmlPartHandler.copyCustomXml(blockRange, sdtPrList);

			paraIdRenumberer.renumberParaIds(newContents);

			if (blockRange.getID() != null) {
				List<Object> encapsulated = new ArrayList<Object>();
				encapsulated.add(BlockRange.encapsulate(blockRange.getID(), newContents));
				newContents = encapsulated;
				mustMoveSources = true;
			}

			// A new section: close the previous range's section before this range
			if (newSection && previousSectPr != null && !endsWithSectPr(body.getContent())) {
				P p = Context.getWmlObjectFactory().createP();
				PPr pPr = Context.getWmlObjectFactory().createPPr();
				pPr.setSectPr(XmlUtils.deepCopy(previousSectPr));
				p.setPPr(pPr);
				body.getContent().add(p);
			}

			if (breakBefore == BlockRange.SectionBreakBefore.NONE_MERGE_PARAGRAPH && !newContents.isEmpty()
					&& !body.getContent().isEmpty()
					&& XmlUtils.unwrap(newContents.get(0)) instanceof P
					&& XmlUtils.unwrap(body.getContent().get(body.getContent().size() - 1)) instanceof P) {
				P first = (P) XmlUtils.unwrap(newContents.remove(0));
				P last = (P) XmlUtils.unwrap(body.getContent().get(body.getContent().size() - 1));
				last.getContent().addAll(first.getContent());
			}

			body.getContent().addAll(newContents);

			// a range joined without a break stays in the section that it continues
			if (endSectPr != null && (newSection || count == 1)) {
				previousSectPr = endSectPr;
			}
			if (lastDocument) {
				body.setSectPr(previousSectPr);
			}

		} catch (InvalidFormatException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidFormatException("Can't append range " + count, e);
		}
	}

	private static boolean isDefault(BlockRange.HfBehaviour behaviour) {
		return behaviour == null || behaviour == BlockRange.HfBehaviour.DEFAULT;
	}

	private static boolean holdsRef(SectPr sectPr, Class<? extends CTRel> kind) {
		if (sectPr != null) {
			for (CTRel ref : sectPr.getEGHdrFtrReferences()) {
				if (kind.isInstance(ref)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether a section merged so far names a header (footer) that a later section would inherit. */
	private boolean earlierHoldRef(List<Object> content, Class<? extends CTRel> kind) {
		for (Object o : content) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof P && ((P) u).getPPr() != null && holdsRef(((P) u).getPPr().getSectPr(), kind)) {
				return true;
			}
		}
		return holdsRef(previousSectPr, kind);
	}

	private static boolean endsWithSectPr(List<Object> content) {
		if (content.isEmpty()) {
			return false;
		}
		Object last = XmlUtils.unwrap(content.get(content.size() - 1));
		return last instanceof P && ((P) last).getPPr() != null && ((P) last).getPPr().getSectPr() != null;
	}

	private static void setSectPrType(SectPr sectPr, BlockRange.SectionBreakBefore breakBefore, SectPr previous) {
		if (sectPr == null || breakBefore == null) {
			return;
		}
		SectPr.Type type = Context.getWmlObjectFactory().createSectPrType();
		type.setVal(breakBefore.value());
		sectPr.setType(type);
		if (previous != null && breakBefore == BlockRange.SectionBreakBefore.CONTINUOUS) {
			sectPr.setPgSz(previous.getPgSz());
		}
	}

	/**
	 * Brings the range's styles into newDoc per its StyleHandler, and returns a renamer primed
	 * to point the range's content at them.
	 */
	private StyleUtils.StyleRenamer mergeStyles(BlockRange blockRange, WordprocessingMLPackage srcPkg)
			throws InvalidFormatException {

		lastFromStyles = null; // a range without styles has none whose lists mergeNumbering renumbers
		StyleUtils.StyleRenamer styleRenamer = new StyleUtils.StyleRenamer();
		styleRenamer.docNumber = count;
		styleRenamer.styleMapping = new HashMap<String, String>();
		styleRenamer.rFontsThemeResolver = new ThemeFontResolver(ThemeFontResolver.getThemePart2(srcPkg),
				ThemeFontResolver.getThemeFontLang2(srcPkg));

		Styles toStyles = newDoc.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
		if (srcPkg.getMainDocumentPart().getStyleDefinitionsPart() == null) {
			styleRenamer.setNewStyles(toStyles);
			return styleRenamer;
		}
		Styles srcStyles = srcPkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
		Style defaultP = StyleUtils.getDefaultStyle(srcStyles, "paragraph");
		Style defaultTbl = StyleUtils.getDefaultStyle(srcStyles, "table");
		styleRenamer.defaultParagraphStyle = defaultP == null ? null : defaultP.getStyleId();
		styleRenamer.defaultTableStyle = defaultTbl == null ? null : defaultTbl.getStyleId();

		Styles fromStyles = XmlUtils.deepCopy(srcStyles);
		if (blockRange.getStyleHandler() == BlockRange.StyleHandler.RENAME_RETAIN) {
			styleRenamer.styleMapping = styleUtils.identifyStylesToRenameRetain(fromStyles, toStyles, srcPkg, count);
		} else {
			styleUtils.mergeStylesUseEarlier(fromStyles, toStyles, srcPkg);
		}
		styleRenamer.setNewStyles(toStyles);
		lastFromStyles = fromStyles;
		return styleRenamer;
	}

	/** The range's styles as merged, whose numIds mergeNumbering updates. */
	private Styles lastFromStyles;

	/**
	 * Brings the range's numbering into newDoc per its NumberingHandler, and returns a renumberer
	 * primed to point the range's content at it.
	 */
	private NumUtils.Renumberer mergeNumbering(BlockRange blockRange, WordprocessingMLPackage srcPkg,
			Map<String, String> styleMapping) throws Docx4JException {

		NumUtils.Renumberer renumberer = new NumUtils.Renumberer();
		renumberer.numMapping = new HashMap<BigInteger, BigInteger>();

		NumberingDefinitionsPart srcNdp = srcPkg.getMainDocumentPart().getNumberingDefinitionsPart();
		if (srcNdp == null) {
			return renumberer;
		}
		MainDocumentPart newMdp = newDoc.getMainDocumentPart();
		NumberingDefinitionsPart newNdp = newMdp.getNumberingDefinitionsPart();
		if (newNdp == null) {
			newNdp = new NumberingDefinitionsPart();
			newNdp.setJaxbElement(Context.getWmlObjectFactory().createNumbering());
			newMdp.addTargetPart(newNdp);
			numUtils.setGlobal(newNdp.getJaxbElement());
		}

		Numbering thisBR = XmlUtils.deepCopy(srcNdp.getJaxbElement());
		numUtils.renameStylesInNumberingPart(thisBR, styleMapping);
		NumberingPictureBulletHandler.copyPictures(srcPkg, thisBR.getNumPicBullet(), newDoc, newNdp);
		renumberer.numMapping = numUtils.identifyNumMappings(thisBR, srcPkg, blockRange.getNumberingHandler());
		if (lastFromStyles != null) {
			numUtils.renumberInStyles(lastFromStyles, renumberer.numMapping);
		}
		return renumberer;
	}

	/**
	 * Returns a body holding a copy of content and sectPr whose relationship ids (r:id, r:embed,
	 * ...) name relationships of targetPart, each target part of srcPart they use having been
	 * copied into newDoc.
	 */
	private Body copyRelated(List<Object> content, SectPr sectPr, Part srcPart, Part targetPart,
			StyleUtils.StyleRenamer styleRenamer, NumUtils.Renumberer renumberer) throws Exception {

		org.docx4j.wml.Document holder = Context.getWmlObjectFactory().createDocument();
		holder.setBody(Context.getWmlObjectFactory().createBody());
		holder.getBody().getContent().addAll(content);
		holder.getBody().setSectPr(sectPr);
		RelationshipsPart srcRp = srcPart.getRelationshipsPart();
		org.w3c.dom.Document dom = XmlUtils.marshaltoW3CDomDocument(holder);
		Map<String, String> idMap = new HashMap<String, String>();
		NodeList all = dom.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			NamedNodeMap attrs = ((Element) all.item(i)).getAttributes();
			for (int j = 0; j < attrs.getLength(); j++) {
				Attr attr = (Attr) attrs.item(j);
				if (!RELATIONSHIPS_NS.equals(attr.getNamespaceURI())) {
					continue;
				}
				String newId = idMap.get(attr.getValue());
				if (newId == null && srcRp == null) {
					continue;
				}
				if (newId == null) {
					newId = copyRelationship(srcRp, attr.getValue(), targetPart, styleRenamer, renumberer);
					idMap.put(attr.getValue(), newId);
				}
				attr.setValue(newId);
			}
		}
		return ((org.docx4j.wml.Document) XmlUtils.unmarshal(dom)).getBody();
	}

	/**
	 * Copies the target of relationship id of srcRp to targetPart, and returns the id of the
	 * new relationship (the id itself if srcRp has no such relationship).
	 */
	private String copyRelationship(RelationshipsPart srcRp, String id, Part targetPart,
			StyleUtils.StyleRenamer styleRenamer, NumUtils.Renumberer renumberer) throws Exception {

		Relationship rel = srcRp.getRelationshipByID(id);
		if (rel == null) {
			return id;
		}
		if ("External".equals(rel.getTargetMode())) {
			Relationship newRel = new org.docx4j.relationships.ObjectFactory().createRelationship();
			newRel.setType(rel.getType());
			newRel.setTarget(rel.getTarget());
			newRel.setTargetMode(rel.getTargetMode());
			RelationshipsPart targetRp = targetPart.getRelationshipsPart(true);
			newRel.setId(targetRp.getNextId());
			targetRp.addRelationship(newRel);
			return newRel.getId();
		}
		Part part = srcRp.getPart(rel);
		if (part instanceof BinaryPartAbstractImage) {
			Part image = ImageCopier.manageImageCopy((BinaryPartAbstractImage) part, newDoc, targetPart);
			for (Relationship r : targetPart.getRelationshipsPart().getRelationships().getRelationship()) {
				if (targetPart.getRelationshipsPart().getPart(r) == image) {
					return r.getId();
				}
			}
		}
		Part clone;
		if (part instanceof JaxbXmlPart) {
			clone = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart<?>) part);
		} else if (part instanceof JaxbDmlPart) {
			clone = CopyGeneric.cloneJaxbDmlPart((JaxbDmlPart<?>) part);
		} else if (part instanceof BinaryPart) {
			clone = CopyGeneric.cloneBinaryPart((BinaryPart) part);
		} else if (part instanceof XmlPart) {
			clone = CopyGeneric.cloneXmlPart((XmlPart) part);
		} else {
			log.warn("Not copied: " + part.getPartName());
			return id;
		}
		CopyGeneric copier = new CopyGeneric();
		Relationship newRel = copier.nameAndAttachPart(clone, newDoc, targetPart);
		copier.copyDescendants(part, newDoc);
		if (clone instanceof JaxbXmlPart && !(clone instanceof ThemePart)) {
			// headers, footers and the like: their content uses the range's styles and lists
			Object content = ((JaxbXmlPart<?>) clone).getJaxbElement();
			new TraversalUtil(content, styleRenamer);
			new TraversalUtil(content, renumberer);
		}
		return newRel.getId();
	}

	/**
	 * Copies the footnotes and endnotes the range refers to, under new ids.
	 */
	private void copyNotes(MainDocumentPart srcMdp, FootnoteEndnoteRefFinder refs,
			StyleUtils.StyleRenamer styleRenamer, NumUtils.Renumberer renumberer) throws Exception {

		MainDocumentPart newMdp = newDoc.getMainDocumentPart();
		if (!refs.footnoteRefs.isEmpty() && srcMdp.getFootnotesPart() != null) {
			if (newMdp.getFootnotesPart() == null) {
				FootnotesPart fp = new FootnotesPart();
				CTFootnotes notes = Context.getWmlObjectFactory().createCTFootnotes();
				notes.getFootnote().addAll(separators(srcMdp.getFootnotesPart().getJaxbElement().getFootnote()));
				fp.setJaxbElement(notes);
				newMdp.addTargetPart(fp);
			}
			copyNoteList(refs.footnoteRefs, srcMdp.getFootnotesPart(), srcMdp.getFootnotesPart().getJaxbElement().getFootnote(),
					newMdp.getFootnotesPart(), newMdp.getFootnotesPart().getJaxbElement().getFootnote(), styleRenamer, renumberer);
		}
		if (!refs.endnoteRefs.isEmpty() && srcMdp.getEndNotesPart() != null) {
			if (newMdp.getEndNotesPart() == null) {
				EndnotesPart ep = new EndnotesPart();
				CTEndnotes notes = Context.getWmlObjectFactory().createCTEndnotes();
				notes.getEndnote().addAll(separators(srcMdp.getEndNotesPart().getJaxbElement().getEndnote()));
				ep.setJaxbElement(notes);
				newMdp.addTargetPart(ep);
			}
			copyNoteList(refs.endnoteRefs, srcMdp.getEndNotesPart(), srcMdp.getEndNotesPart().getJaxbElement().getEndnote(),
					newMdp.getEndNotesPart(), newMdp.getEndNotesPart().getJaxbElement().getEndnote(), styleRenamer, renumberer);
		}
	}

	/** Copies of the separator notes (those with a type other than normal). */
	private static List<CTFtnEdn> separators(List<CTFtnEdn> notes) {
		List<CTFtnEdn> result = new ArrayList<CTFtnEdn>();
		for (CTFtnEdn note : notes) {
			if (note.getType() != null && note.getType() != org.docx4j.wml.STFtnEdn.NORMAL) {
				result.add(XmlUtils.deepCopy(note));
			}
		}
		return result;
	}

	private void copyNoteList(Map<BigInteger, CTFtnEdnRef> refs, Part srcPart, List<CTFtnEdn> srcNotes,
			Part targetPart, List<CTFtnEdn> targetNotes, StyleUtils.StyleRenamer styleRenamer,
			NumUtils.Renumberer renumberer) throws Exception {

		BigInteger nextId = BigInteger.ONE;
		for (CTFtnEdn note : targetNotes) {
			if (note.getId().compareTo(nextId) >= 0) {
				nextId = note.getId().add(BigInteger.ONE);
			}
		}
		for (Map.Entry<BigInteger, CTFtnEdnRef> ref : refs.entrySet()) {
			for (CTFtnEdn note : srcNotes) {
				if (note.getId().equals(ref.getKey())) {
					CTFtnEdn copy = XmlUtils.deepCopy(note);
					List<Object> copied = copyRelated(copy.getContent(), null, srcPart, targetPart, styleRenamer, renumberer).getContent();
					copy.getContent().clear();
					copy.getContent().addAll(copied);
					new TraversalUtil(copy.getContent(), styleRenamer);
					new TraversalUtil(copy.getContent(), renumberer);
					copy.setId(nextId);
					ref.getValue().setId(nextId);
					targetNotes.add(copy);
					nextId = nextId.add(BigInteger.ONE);
					break;
				}
			}
		}
	}

	/**
	 * Collects the hyperlinks met during a traversal.
	 */
	public static class HyperlinkCollector extends TraversalUtil.CallbackImpl {

		List<P.Hyperlink> hyperlinks = new ArrayList<P.Hyperlink>();

		@Override
		public List<Object> apply(Object o) {
			if (o instanceof P.Hyperlink) {
				hyperlinks.add((P.Hyperlink) o);
			}
			return null;
		}
	}
}
