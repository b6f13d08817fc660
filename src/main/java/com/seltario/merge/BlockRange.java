package com.seltario.merge;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.events.PackageIdentifier;
import org.docx4j.finders.SectPrFindFirst;
import org.docx4j.jaxb.Context;
import org.docx4j.jaxb.XPathBinderAssociationIsPartialException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A slice of one package's body blocks, plus the options for joining it to other content: section
 * break before it, header and footer behaviour, style handling and numbering handling.
 */
public class BlockRange implements PackageIdentifier {

	protected static Logger log = LoggerFactory.getLogger(BlockRange.class);

	public static final String BLOCK_RANGE_ID = "MergeDocx:BlockRangeID";

	public static final String BLOCK_RANGE_IDREF = "MergeDocx:BlockRangeIDREF";

	private WordprocessingMLPackage wmlPkg;

	private Document wmlDoc;

	private List<Object> m_Contents;

	/**
	 * Index in the document body just past the last block of this range
	 */
	private int lastIndex;

	protected WordprocessingMLPackage getUnderlyingPkg() {
		return wmlPkg;
	}

	protected List<Object> getContents() {
		return m_Contents;
	}

	protected int index; // pkg no.: the range's position in the merge, from 1

	private String ID;

	public String getID() {
		return ID;
	}

	/**
	 * Setting the ID also resets sectionBreakBefore to NONE, so set any other break type after
	 * calling this.
	 */
	public void setID(String iD) {
		ID = iD;
		this.setSectionBreakBefore(SectionBreakBefore.NONE);
	}

	private String name;

	public String name() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlType(name = "SectionBreakBefore")
	@XmlEnum
	public enum SectionBreakBefore {
		/**
		 * The value() strings are what setFirstSectPrType writes into the sectPr type.
		 */
		NONE("none"),

		// When appending a new block, don't add a paragraph to separate
		// them; just merge this in with the first paragraph of the
		// fragment we're adding this to
		NONE_MERGE_PARAGRAPH("mergeParagraph"),

		NEXT_PAGE("nextPage"),

		NEXT_COLUMN("nextColumn"),

		CONTINUOUS("continuous"),

		// Ensure that the newly added block starts on an even page.
		// It can start on an odd page
		// unless "restartPageNumbering" is specified
		EVEN_PAGE("evenPage"),

		// Ensure that the newly added block starts on an odd page.
		// It can start on an even page
		// unless "restartPageNumbering" is specified
		ODD_PAGE("oddPage");

		private final String value;

		SectionBreakBefore(String v) {
			value = v;
		}

		public String value() {
			return value;
		}

	}

	private SectionBreakBefore sectionBreakBefore;

	public SectionBreakBefore getSectionBreakBefore() {
		return sectionBreakBefore;
	}

	public void setSectionBreakBefore(SectionBreakBefore sectionBreakBefore) {
		this.sectionBreakBefore = sectionBreakBefore;
	}

	/**
	 * Header behaviour
	 */
	@XmlType(name = "HfBehaviour")
	@XmlEnum
	public enum HfBehaviour {
		/**
		 * Ensure that this block has the same headers and footers as the default
		 * in the source document. This is the default; corresponds to
		 * 
		 * - first = getPackage().getMainDocumentPart().headerFooterPolicy.getFirstHeader();
		 * - even = getPackage().getMainDocumentPart().headerFooterPolicy.getEvenHeader();
		 * - default = getPackage().getMainDocumentPart().headerFooterPolicy.getDefaultHeader();
		 * 
		 * 
		 * If, for example, you select ODD_PAGE or EVEN_PAGE for section start,
		 * just a couple of pages will use the first header, with the rest
		 * using the default.
		 */
		DEFAULT("default"),

		/**
		 * Ensure that this block has no headers and footers
		 */
		NONE("none"),

		/**
		 * Inherit the headers and footers of the preceding block.
		 */
		INHERIT("inherit");

		private final String value;

		HfBehaviour(String v) {
			value = v;
		}

		public String value() {
			return value;
		}

	}

	private HfBehaviour headerBehaviour;

	public HfBehaviour getHeaderBehaviour() {
		return headerBehaviour;
	}

	public void setHeaderBehaviour(HfBehaviour headerBehaviour) {
		this.headerBehaviour = headerBehaviour;
	}

	private HfBehaviour footerBehaviour;

	public HfBehaviour getFooterBehaviour() {
		return footerBehaviour;
	}

	public void setFooterBehaviour(HfBehaviour footerBehaviour) {
		this.footerBehaviour = footerBehaviour;
	}

	private boolean restartPageNumbering = false;

	/**
	 * Post-processing adds a sectPr; <w:pgNumType w:start="1"/>
	 * to the first section in this blockrange. This only works
	 * if the first sectPr in the preceding block doesn't specify
	 * a page number start.
	 * 
	 * Only relevant if sectionBreakBefore is set to
	 * - ODD_PAGE
	 * - EVEN_PAGE
	 * - NEXT_PAGE
	 */
	public boolean isRestartPageNumbering() {
		return restartPageNumbering;
	}

	public void setRestartPageNumbering(boolean restartPageNumbering) {
		this.restartPageNumbering = restartPageNumbering;
	}

	@XmlType(name = "StyleHandler")
	@XmlEnum
	public enum StyleHandler {

		/**
		 * The default. If a style ID is duplicated,
		 * the earlier one is used.
		 * 
		 * By implication, when appending a pkg, styles with duplicated names
		 * in that pkg (but with different IDs) will be lost silently.
		 */
		USE_EARLIER("use_earlier"),

		RENAME_RETAIN("rename_retain");

		private final String value;

		StyleHandler(String v) {
			value = v;
		}

		public String value() {
			return value;
		}
	}

	private StyleHandler styleHandler;

	public StyleHandler getStyleHandler() {
		return styleHandler;
	}

	public void setStyleHandler(StyleHandler styleHandler) {
		this.styleHandler = styleHandler;
	}

	@XmlType(name = "NumberingHandler")
	@XmlEnum
	public enum NumberingHandler {

		/**
		 * The default
		 */
		USE_EARLIER("use_earlier"),

		USE_EARLIER_IFF_SAME("use_earlier_iff_same"),

		ADD_NEW_LIST("add_new_list");

		private final String value;

		NumberingHandler(String v) {
			value = v;
		}

		public String value() {
			return value;
		}
	}

	private NumberingHandler numberingHandler;

	public NumberingHandler getNumberingHandler() {
		return numberingHandler;
	}

	public void setNumberingHandler(NumberingHandler numberingHandler) {
		this.numberingHandler = numberingHandler;
	}

	public BlockRange(WordprocessingMLPackage wordmlPkg) {
		wmlPkg = wordmlPkg;
		// The main document is deep-copied, so edits to this range's contents, such as the
		// paragraph ensureSectPr appends, land in the copy and not in the source package.
		wmlDoc = XmlUtils
				.deepCopy(wordmlPkg.getMainDocumentPart().getJaxbElement());
		m_Contents = wmlDoc.getBody().getEGBlockLevelElts();

		// The range spans the whole body, so lastIndex equals the body size.
		lastIndex = m_Contents.size();
	}

	public BlockRange(WordprocessingMLPackage wordmlPkg, int start) {

		wmlPkg = wordmlPkg;
		m_Contents = new ArrayList<Object>();
		int i = 0;
		wmlDoc = XmlUtils
				.deepCopy(wordmlPkg.getMainDocumentPart().getJaxbElement());

		// The loop visits every block, so lastIndex always ends as the body size. For example,
		// with 10 blocks and start 4, contents hold blocks 4 to 9 and lastIndex is 10.
		for (Object o : wmlDoc.getBody().getEGBlockLevelElts()) {
			if (i >= start) {
				m_Contents.add(o);
			}
			i++;
		}
		lastIndex = i;
	}

	public BlockRange(WordprocessingMLPackage wordmlPkg, int start, int count) {

		wmlPkg = wordmlPkg;
		m_Contents = new ArrayList<Object>();
		int i = 0;
		wmlDoc = XmlUtils
				.deepCopy(wordmlPkg.getMainDocumentPart().getJaxbElement());

		// Takes the blocks from start up to, but not including, start + count. With 10 blocks,
		// start 2 and count 3, contents hold blocks 2, 3 and 4, the loop stops at i = 5, and
		// lastIndex is 5.
		for (Object o : wmlDoc.getBody().getEGBlockLevelElts()) {
			if (i >= start + count) {
				break;
			}
			if (i >= start) {
				m_Contents.add(o);
			}
			i++;
		}
		// This happens only when the body runs out first. With 4 blocks, start 2 and count 3, the
		// range holds 2 blocks and the warning says "got 2".
		if (i < start + count) {
			log.warn("Requested " + count + " blocks, but got " + (i - start));
		}
		lastIndex = i;
	}

	@Deprecated
	public BlockRange(WordprocessingMLPackage wordmlPkg, List contents) {
		wmlPkg = wordmlPkg;
		m_Contents = contents;

		wmlDoc = wordmlPkg.getMainDocumentPart()
				.getJaxbElement();
	}

	public BlockRange(WordprocessingMLPackage wordmlPkg, List contents,
			int lastIndex) {
		// No copy is made here either. Edits to contents reach whatever list the caller passed in.
		wmlPkg = wordmlPkg;
		m_Contents = contents;

		wmlDoc = wordmlPkg.getMainDocumentPart()
				.getJaxbElement();

		this.lastIndex = lastIndex;
	}

	public BlockRange(WordprocessingMLPackage wordmlPkg, String xpath,
			boolean refreshXmlFirst) throws XPathBinderAssociationIsPartialException, JAXBException {
		wmlPkg = wordmlPkg;
		// The nodes come from the live main document part, not from a copy.
		m_Contents = wordmlPkg.getMainDocumentPart().getJAXBNodesViaXPath(
				xpath, refreshXmlFirst);

		wmlDoc = wordmlPkg.getMainDocumentPart()
				.getJaxbElement();

		lastIndex = wmlDoc.getContent().size();
	}

	/**
	 * This flag starts true. It is cleared when the range already ends with a sectPr paragraph, or
	 * when no sectPr can be found. While it is false, ensureSectPr adds nothing.
	 */
	protected boolean relocatedSectPr = true;

	// To use for section breaks, ensure there is a SectPr
	// at the end
	protected SectPr ensureSectPr() {

		// If the range already ends with a paragraph carrying a sectPr, that same object is
		// returned, not a copy.
		if (m_Contents.size() > 0) {
			Object last = m_Contents.get(m_Contents.size() - 1);
			if (last instanceof P) {

				if (((P) last).getPPr() != null) {
					if (((P) last).getPPr().getSectPr() != null) {
						relocatedSectPr = false;
						log.debug("sectPr - no need to add");
						return ((P) last).getPPr().getSectPr();
					}
				}
			}
		}

		if (relocatedSectPr) {
			// Add a paragraph carrying a copy of the relevant sectPr
			log.debug("sectPr - adding..");

			SectPr sectPr = this.getLastRelevantSectPr();
			if (sectPr == null) {
				log.warn("Couldn't get sectPr?");
				relocatedSectPr = false;
				return null;
			}
			P newP = Context.getWmlObjectFactory().createP();
			PPr pPr = Context.getWmlObjectFactory().createPPr();
			newP.setPPr(pPr);
			// Copying stops the new paragraph from sharing a sectPr object with the block it came
			// from.
			SectPr copied = XmlUtils.deepCopy(sectPr);
			pPr.setSectPr(copied);
			// Appended to m_Contents. For the constructors that copy the document, this list is
			// the copy's body.
			m_Contents.add(newP);
			return copied;

		} else {
			return null;
		}

	}

	/**
	 * Finds the sectPr that governs the end of this range. A section's properties sit on the
	 * paragraph that ends it, or on the body for the final section.
	 */
	protected SectPr getLastRelevantSectPr() {

		List<Object> all = wmlDoc.getBody().getEGBlockLevelElts();

		// This compares sizes only, so any range with as many blocks as the body is treated as the
		// whole body.
		if (m_Contents.size() == all.size()) {

			log.debug("Using all");
			return wmlDoc.getBody().getSectPr();

		} else {

			// If no blocks follow lastIndex and the body's final block is a paragraph with a
			// sectPr, that sectPr is returned.
			Object last = all.get(all.size() - 1);
			if (last instanceof P && lastIndex >= all.size()) {

				if (((P) last).getPPr() != null) {
					if (((P) last).getPPr().getSectPr() != null) {
						return ((P) last).getPPr().getSectPr();
					}
				}
			}

			// These are the blocks from lastIndex onward. The first sectPr among them closes the
			// section that contains the end of this range.
			List<Object> remainder = new ArrayList<Object>();
			int i = 0;
			for (Object o : all) {
				if (i >= lastIndex) {
					remainder.add(o);
				}
				i++;
			}

			log.debug("Invoking SectPrFinder");

			SectPrFindFirst sf = new SectPrFindFirst();
			new TraversalUtil(remainder, sf);

			if (sf.firstSectPr == null) {
				log.info("falling back to getBody().getSectPr()");
				return wmlDoc.getBody().getSectPr();
			} else {
				return sf.firstSectPr;
			}
		}
	}

	/**
	 * If getContents contains a sectPr, pick first
	 * one.
	 */
	private SectPr firstSectPr = null;

	/**
	 * Only a non-null result is cached, so a range with no sectPr is searched again on every call.
	 */
	protected SectPr getFirstSectPr() {
		if (firstSectPr != null)
			return firstSectPr;

		// If there is a SectionBreak, getFirstSectPr should always
		// return a value
		SectPrFindFirst sf = new SectPrFindFirst();
		new TraversalUtil(this.getContents(), sf);

		if (sf.firstSectPr == null) {
			log.warn("couldn't find first SectPr?!");
		} else {
			firstSectPr = sf.firstSectPr;
		}

		return firstSectPr;

	}

	// Set the type of the first sectPr in this block
	// to the requested sectionBreakBefore
	protected void setFirstSectPrType(SectPr previousSectPr) {

		if (sectionBreakBefore == null) {
			log.info("sectionBreakBefore unspecified");
			return;
		}

		// If there is a SectionBreak, getFirstSectPr should always
		// return a value
		SectPrFindFirst sf = new SectPrFindFirst();
		new TraversalUtil(this.getContents(), sf);

		if (getFirstSectPr() != null) {

			SectPr.Type type = Context.getWmlObjectFactory()
					.createSectPrType();
			type.setVal(sectionBreakBefore.value());
			// This changes the sectPr object inside this range's own contents.
			firstSectPr.setType(type);

			// For a continuous break, take the page size
			// from the preceding section
			if (previousSectPr != null) {
				
				if (sectionBreakBefore == SectionBreakBefore.CONTINUOUS) {
					// The preceding section's PgSz object is assigned here as-is.
					firstSectPr.setPgSz(previousSectPr.getPgSz());
				}
			}

		}
	}

	/**
	 * Wraps contents in a block-level content control tagged with the range ID. For example, id
	 * "7" gives the tag "MergeDocx:BlockRangeID=7". The content objects are added, not copied.
	 */
	public static SdtBlock encapsulate(String id, List<Object> contents) {

		SdtPr sdtPr = Context.getWmlObjectFactory().createSdtPr();

		Tag tag = Context.getWmlObjectFactory().createTag();

		tag.setVal(BlockRange.BLOCK_RANGE_ID + "=" + id);
		sdtPr.setTag(tag);

		SdtBlock sdt = Context.getWmlObjectFactory().createSdtBlock();
		sdt.setSdtPr(sdtPr);

		SdtContentBlock sdtContent = Context.getWmlObjectFactory()
				.createSdtContentBlock();
		sdt.setSdtContent(sdtContent);

		sdtContent.getContent().addAll(contents);

		return sdt;

	}

}
