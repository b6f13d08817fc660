/*
 * Builds one PresentationML package out of slide ranges taken from several source packages. The
 * first range added is saved and reloaded as a separate copy that becomes the result. Its slides,
 * notes slides, comment authors and some images are dropped, its layouts and masters are indexed
 * by key, and its section and guide lists are reset or removed. For each range, addSlideRange can
 * rename the incoming themes, then appends each slide, points it at a matching layout in the
 * result or imports that layout with its master and theme, re-targets its notes slide, merges its
 * comments and copies its parts. The instance fields (result package, layout and master indexes,
 * range count, section state) carry over between calls, so ranges go in through one instance in
 * order, and getResult comes last to prune unused parts and dangling relationships.
 */
package com.seltario.merge.pptx;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.docx4j.Docx4jProperties;
import org.docx4j.XmlUtils;
import org.docx4j.dml.Theme;
import org.docx4j.events.JobIdentifier;
import org.docx4j.events.WellKnownJobTypes;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.JaxbPmlPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionList;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionSlideIdListEntry;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2012.main.CTExtendedGuideList;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTPlaceholder;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.pptx4j.pml.SldLayout;
import org.pptx4j.pml.SldMaster;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges slide ranges from several pptx files into one presentation.
 */
public class PresentationBuilder {

	protected static Logger log  = LoggerFactory.getLogger( PresentationBuilder.class);

	/**
	 * Layout and theme matching messages go to a logger named after ThemeTreatment, so they can be
	 * switched on apart from the general log.
	 */
	protected static Logger layoutLog = LoggerFactory.getLogger( ThemeTreatment.class);
	
	/**
	 * Passed to the start and finish events, so listeners can tell which job a merge belongs to.
	 */
	private JobIdentifier jobIdentifier = WellKnownJobTypes.MERGE;
	public void setJobIdentifier(JobIdentifier jobIdentifier) {
		this.jobIdentifier = jobIdentifier;
	}
	
	/**
	 * The result package; it stays null until the first addSlideRange call creates it in
	 * normalizeForMerge.
	 */
	private PresentationMLPackage pmlPackage;
	private CommentsMerger commentMerger;
	
	/**
	 * Static, so it is shared by every builder; while set, mergeSlideRanges empties the caller's
	 * list and appendSlideRange copies each slide's parts into the result.
	 */
	private static boolean initialized = true;
	
	/**
	 * Keyed by getLayoutKey: the layout name alone under IGNORE, otherwise the master's theme name
	 * followed by the layout name.
	 */
	private Map<String, SlideLayoutPart> layoutsByName;
	/**
	 * Keyed by the name of each master's theme; masters whose theme can't be found are left out.
	 */
	private Map<String, SlideMasterPart> mastersByName;
	
	/**
	 * Read both when the indexes are built and when later slides are matched, so it should be set
	 * before the first range is added.
	 */
	private ThemeTreatment themeTreatment = ThemeTreatment.IGNORE;
	
	public void setThemeTreatment(ThemeTreatment themeTreatment) {
		this.themeTreatment = themeTreatment;
	}
	

	/** 
	 * Merge a supplied list of pptx files. NB, this implementation is not thread safe.
	 * 
	 * This is the old API.
	 */
	@Deprecated
	public static PresentationMLPackage merge( List<PresentationMLPackage> pmlPkgs) 
			throws Docx4JException, MergePptxException {		

		// One SlideRange per package, kept in list order, so the first package becomes the base of
		// the result.
		List<SlideRange> slideRanges = new ArrayList<SlideRange>();
		for (PresentationMLPackage pmlp : pmlPkgs) {
			slideRanges.add( new SlideRange(pmlp) );
		}
		
		// Create an instance of the class
		return new PresentationBuilder().mergeSlideRanges(slideRanges);
	}
	

	/**
	 * Empties the result of slides while keeping its layouts and masters; it must run before the
	 * layouts are indexed.
	 */
	private void stripSlides(PresentationMLPackage pmlp) {
		log.info(STRINGS[47]); 
		
		// Collects the parts that layouts and masters reach through relationships of the type in
		// STRINGS[27], so images they use survive the image pass below.
		Set<org.docx4j.openpackaging.parts.Part> slideMasters = new HashSet<org.docx4j.openpackaging.parts.Part>(); 		
		for (org.docx4j.openpackaging.parts.Part part : pmlPackage.getParts().getParts().values()) {
			if (part instanceof SlideLayoutPart || part instanceof SlideMasterPart) {
				RelationshipsPart rp = part.getRelationshipsPart();
				for( org.docx4j.relationships.Relationship r : rp.getRelationships().getRelationship() ) {
					boolean isTheme =  r.getType().equals( STRINGS[27] );
					if (isTheme) {
						slideMasters.add( rp.getPart(r));
					}
				}				
			}
		}		
				
		MainPresentationPart mainPresentationPart = pmlp.getMainPresentationPart();
		
		// relsPart
		RelationshipsPart relsPart = mainPresentationPart.getRelationshipsPart();
		
		// content part
		Presentation pres = (Presentation)mainPresentationPart.getJaxbElement();
		
		// Get existing range of p:sldIdLst
		Presentation.SldIdLst sldIdLst  = pres.getSldIdLst();
		
		// Remove all slide relationships
		for(Presentation.SldIdLst.SldId sldid : sldIdLst.getSldId() ) {
			
			// Each slide relationship is looked up by the rId in the slide id list, so the
			// relationships go before the list is cleared.
			org.docx4j.relationships.Relationship rTemp = relsPart.getRelationshipByID( sldid.getRid() ) ;
			relsPart.removeRelationship(rTemp);
		}
		
		// Remove all content references
		sldIdLst.getSldId().clear();		

		// Parts are gathered first and removed afterwards, because removing entries from the parts
		// map while looping over its values would break the loop.
		List<org.docx4j.openpackaging.parts.Part> partsToRemove = new ArrayList(); 
		for( org.docx4j.openpackaging.parts.Part part : pmlp.getParts().getParts().values()) {
			
			if (part instanceof SlidePart) {
				// A slide's comments part is dropped with it, since slide comments are merged
				// again per slide from the sources.
				if (((SlidePart)part).getCommentsPart() != null) {
					partsToRemove.add(((SlidePart)part).getCommentsPart());
				}
				partsToRemove.add(part);
			}
			
			// Drop images, unless a layout or master links to them or their name has the kept prefix
			if (part instanceof BinaryPartAbstractImage
					&& !part.getPartName().toString().startsWith(STRINGS[30])
					&& !slideMasters.contains(part)) {
				partsToRemove.add(part);
			}
		}
		
		// Removal is by part name, which is the key of the parts map.
		for (org.docx4j.openpackaging.parts.Part rp2 : partsToRemove) {
			pmlp.getParts().getParts().remove(rp2.getPartName());
		}
	}

	/**
	 * Drops every notes slide part the same gather-then-remove way; notes come back with the
	 * appended slides.
	 */
	private void removeNotesSlideParts(PresentationMLPackage pmlp) {
		
		log.info(STRINGS[48]);
		
		List<Part> partsToRemove = new ArrayList();
		for( Part part : pmlp.getParts().getParts().values()) {
			if (part instanceof NotesSlidePart) {
				partsToRemove.add(part);
			}
		}
		for (Part rp2 : partsToRemove) {
			pmlp.getParts().getParts().remove(rp2.getPartName());
		}				
	}
	
	
	private void removeCommentAuthorsPart(PresentationMLPackage pmlp) {
		
		MainPresentationPart mainPart = pmlp.getMainPresentationPart();
		
		// With no comment authors part there is nothing to remove, so the method returns without
		// logging.
		CommentAuthorsPart existing = mainPart.getCommentAuthorsPart();
		if (existing == null ) {
			return;
		}
		
		log.info(STRINGS[38]);
		
		// Removing through the main part's relationships part uses the author part's name, so the
		// relationship and the part are handled together.
		mainPart.getRelationshipsPart().removePart(existing.getPartName());		
	}
	
	private void indexSlideLayouts() {
		// Rebuilt from scratch on each call; when two layouts give the same key, the one met later
		// in the parts map wins.
		layoutsByName = new HashMap<String, SlideLayoutPart> ();
		for (org.docx4j.openpackaging.parts.Part part : pmlPackage.getParts().getParts().values()) {
			
			if (part instanceof SlideLayoutPart) {
				
				String key =  getLayoutKey( (SlideLayoutPart)part);

				layoutLog.info(STRINGS[20] + key); 
						
				layoutsByName.put(key , (SlideLayoutPart)part);
			}
			
		}
	}
	
	private void indexSlideMasters() {
		mastersByName = new HashMap<String, SlideMasterPart> ();
		for (org.docx4j.openpackaging.parts.Part part : pmlPackage.getParts().getParts().values()) {
			
			if (part instanceof SlideMasterPart) {
				SlideMasterPart p = (SlideMasterPart)part;
				String key =  getThemeName(p);
				// A master without a theme gets no key and so can't be reused by theme name.
				if (key==null) continue;

				mastersByName.put(key , p);

				layoutLog.info(STRINGS[40] + key + STRINGS[50] + p.getPartName().getName()); 
			}			
		}
	}
	
	
	/**
	 * Counts ranges already appended; zero marks the next range as the base, and the value is used
	 * in renamed theme names and section names.
	 */
	private int rangeCount = 0;

	/**
	 * Add the supplied slides to the result pptx, importing
	 * slide layout, master, image parts etc
	 * as required, and optionally renaming themes
	 * based upon the ThemeTreatment flag.
	 * 
	 * @param sr the slides to add
	 * @throws Docx4JException
	 */
	public void addSlideRange(SlideRange sr) throws Docx4JException {
		
		PresentationMLPackage pmlp = sr.getPresentationMLPackage();
			
		// Only the first range normalizes; later ranges are appended to the package it created.
		if (rangeCount==0) {
			// First range: it becomes the base of the result
			normalizeForMerge(pmlp);
		} else {
			// Optionally rename the themes of the incoming package
			if (themeTreatment==ThemeTreatment.RENAME) {
				// Counts themes within this one package, to tell unnamed themes apart.
				int i=1;	
				for( org.docx4j.openpackaging.parts.Part part : pmlp.getParts().getParts().values()) {
					if (part instanceof ThemePart) {
						ThemePart p = (ThemePart)part;
						Theme theme = (Theme)p.getJaxbElement();
						String origName = theme.getName();
	
						String newName;
						// Example: for the third range (rangeCount 2), a second unnamed theme
						// becomes STRINGS[10] + "3" + STRINGS[18] + "2", and a named one becomes
						// its name + STRINGS[51] + "3".
						if (origName==null) {
							newName = STRINGS[10] + (rangeCount+1) + STRINGS[18] + i;							
						} else {
							newName = origName + STRINGS[51] + (rangeCount+1) + "";
						}
						log.debug(STRINGS[42] + origName + STRINGS[41] + newName);
						
						// Renaming happens before appendSlideRange, so the layout keys built while
						// relinking use the new names and don't match the masters already in the
						// result, which makes their layouts and masters get imported.
						theme.setName(newName);
						i++;
					}
				}
			}
		}

		MergePptxStartEvent startEvent = new MergePptxStartEvent(jobIdentifier, sr);
		startEvent.publish();
		
		appendSlideRange(sr);				
			
		// Incremented only after the append, so during the first range's append the count is still
		// zero.
		rangeCount++;
			
		// Content types of the source are merged into the result, so the parts just copied are
		// declared in it.
		ContentTypesMerger.merge(
				sr.getPresentationMLPackage().getContentTypeManager(),
				pmlPackage.getContentTypeManager());
			
		new MergePptxEventFinished(startEvent).publish();
	}

	private void normalizeForMerge(PresentationMLPackage pmlp) throws Docx4JException {
		
		new MergePptxStartEvent(jobIdentifier).publish();
		
		layoutLog.info(STRINGS[6] + themeTreatment.toString());
		
		log.info(STRINGS[15]);
		
		// Work on a copy of the package
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Saving and reloading through a byte buffer gives an independent package, so stripping it
		// does not touch the caller's package.
		pmlp.save(os);	
		
		
		pmlPackage = (PresentationMLPackage)OpcPackage.load(new ByteArrayInputStream(os.toByteArray()));
		// The comment merger is bound to the copy, which must exist before any slide is appended.
		commentMerger = new CommentsMerger(pmlPackage);
		
		// Order matters: slides and notes go first, then layouts and masters are indexed from what
		// is left.
		stripSlides( pmlPackage );
		removeNotesSlideParts(pmlPackage);
		removeCommentAuthorsPart(pmlPackage);
		indexSlideLayouts();	
		indexSlideMasters();
		
		// Sections and guides of the base package are either reset or removed
		MainPresentationPart mainPresentationPart = pmlPackage.getMainPresentationPart();
		// The sections flag comes from a docx4j property, false when unset, and fixes for the
		// whole merge whether section lists are built.
		useSections = Docx4jProperties.getProperty(STRINGS[22], false);			
		if (useSections) {			
			// The section list is created if absent and emptied, and its live list is kept so
			// appendSlideRange can add sections to it.
			CTSectionList sectionList = mainPresentationPart.getSectionList(true);  // create it
			this.sections = sectionList.getSection();
			this.sections.clear();
			
			CTExtendedGuideList ext  = mainPresentationPart.getExtendedGuideList(true); // create it
			ext.getGuide().clear();
			// With sections on, the extension list cleanup below is skipped, since it now holds
			// the section and guide lists.
			return;
		} else {
			// Without sections, both extensions are removed so the result keeps no section or
			// guide data from the base.
			mainPresentationPart.removeExt(CTSectionList.class);
			mainPresentationPart.removeExt(CTExtendedGuideList.class);
		}
		
		if (mainPresentationPart.getJaxbElement().getExtLst()==null) {
			return;
		}
		// An extension list left empty is dropped so no empty element is written.
		if (mainPresentationPart.getJaxbElement().getExtLst().getExt().isEmpty()) {
			mainPresentationPart.getJaxbElement().setExtLst(null);
		}				
	}


	/**
	 * Merge a list of supplied slide ranges; the returned PresentationMLPackage
	 * represents the resulting merged file.
	 * Each range is removed from the supplied list once it has been added.
	 * 
	 * @param slideRanges the ranges to merge
	 * @return the merged package
	 * @throws Docx4JException
	 */
	@Deprecated
	public PresentationMLPackage mergeSlideRanges(List<SlideRange> slideRanges) throws Docx4JException {
		
		if (slideRanges.size()>0) {
			
			Iterator<SlideRange> iterator = slideRanges.iterator();
			while (iterator.hasNext()) {
				SlideRange sr = iterator.next();
				addSlideRange(sr);
				// Each range is taken off the caller's list right after it is added, while
				// initialized is set.
				if (initialized) {
					iterator.remove();
				}
			}
		}
					
		return getResult();
	}
	

	
	/**
	 * Must come after all ranges are added; it prunes the result, so ranges added after it see a
	 * pruned package.
	 */
	public PresentationMLPackage getResult() {
		log.info(STRINGS[43]);
				
		// Clean up
		new UnusedPartRemover().removeUnusedParts(pmlPackage);
		new DanglingRelationshipRemover().removeDanglingRelationships(pmlPackage);
		
		// The finish event without a range closes the job opened by the start event in
		// normalizeForMerge.
		new MergePptxEventFinished(jobIdentifier).publish();
		
		return pmlPackage;
		
	}


	/**
	 * Parsed once from STRINGS[33] in the static block below; it stays null when unmarshalling
	 * fails, which turns the watermark step off.
	 */
	static Shape watermarkShape; // shared between instances

	/**
	 * Declared before the static block, so Java's textual order fills the table before the block
	 * reads it.
	 */
	private static final String[] STRINGS = decodeStrings();

	static {
		try {
			watermarkShape = ((Shape)XmlUtils.unmarshalString(STRINGS[33], Context.jcPML));
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the string table: length-prefixed chunks, each XOR-masked.
	 */
	private static String[] decodeStrings() {
		// Fixed at 56 slots for both blocks together.
		String[] decoded = new String[56];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// The first chunk of a block has a fixed length; each later chunk's length is stored in
		// the character just before it.
		int chunkLength = 33;
		int pos = -1;
		boolean secondBlock = false;
		while (true) {
			// Skips the length character; on a block's start pos goes from -1 to 0.
			pos++;
			decoded[count++] = unmask(data.substring(pos, pos + chunkLength));
			pos += chunkLength;
			if (pos < dataLength) {
				// Example: after a first chunk of 33 characters pos is 33, the character there
				// gives the next length, and the next chunk starts at 34.
				chunkLength = data.charAt(pos);
			} else if (!secondBlock) {
				// After the first block ends, reading switches to the second block, whose first
				// chunk is 15 characters long.
				data = "";
				dataLength = data.length();
				chunkLength = 15;
				pos = -1;
				secondBlock = true;
			} else {
				return decoded;
			}
		}
	}

	private static String unmask(String chunk) {
		char[] chars = chunk.toCharArray();
		int i = 0;
		do {
			int mask;
			// The mask cycles over seven values by index, so index 8 uses the same mask as index
			// 1, which is 107.
			switch (i % 7) {
			case 0:
				mask = 72;
				break;
			case 1:
				mask = 107;
				break;
			case 2:
				mask = 48;
				break;
			case 3:
				mask = 76;
				break;
			case 4:
				mask = 49;
				break;
			case 5:
				mask = 83;
				break;
			default:
				mask = 38;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
	
	/**
	 * Captured when the builder is created, so the comparison below uses the builder's creation
	 * time, not the time each slide is added.
	 */
	Calendar today = Calendar.getInstance();
	Calendar cutoffDate = Calendar.getInstance();
	private void applyCutoffWatermark(SlidePart part) {
		
		// Calendar months count from zero, hence the subtraction.
		cutoffDate.set(2022, 8-1, 17);
		
		if (watermarkShape==null) return;
		
		// After the cutoff date, the watermark shape is added to the slide
		if (today.after(cutoffDate)) {
			((Sld)part.getJaxbElement()).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(
				watermarkShape);			
		}		
	}

	private void appendSlideRange(SlideRange sr) throws InvalidFormatException {

		log.info(STRINGS[23]);

		for (SlidePart part : sr.getSlideParts()) {

			// Runs on every slide before it is added to the result.
			applyCutoffWatermark(part);

			layoutLog.info(part.getPartName().getName());

			// The slide goes into the result's slide id list; the option tells the add to
			// overwrite any part already under the same name.
			Presentation.SldIdLst.SldId sldId = pmlPackage.getMainPresentationPart().addSlideIdListEntry(part,
					RelationshipsPart.AddPartBehaviour.OVERWRITE_IF_NAME_EXISTS);
			
			if (useSections) {
				
				CTSection section = sr.getSection(part);
				CTSectionSlideIdListEntry sldIdLstEntry = new CTSectionSlideIdListEntry();
				
				sldIdLstEntry.setId(sldId.getId());
				// A slide outside any source section joins the open result section, or a new one
				// when none is open yet.
				if (section==null) {					
					if (currentSection==null) {
						// If the slide doesn't belong to a section, create one for it 
						currentSection = new CTSection();
						currentSection.setName(STRINGS[55]);
						usedSectionNames.add(STRINGS[24]);
						
						// New section ids are upper-case random UUIDs.
						String id = "" + UUID.randomUUID().toString().toUpperCase() + "";
						currentSection.setId(id);
						usedSectionIds.add(id);
						sections.add(currentSection);
					}
					currentSection.getSldIdLst().getSldId().add(sldIdLstEntry);
				} else if (currentSection==null 
						|| !section.getId().equals(currentSourceSectionId)) {
					currentSection = new CTSection();
					currentSourceSectionId = section.getId();
					
					// Section names and ids are kept unique in the result
					String newName;
					// Example: with "Intro" already used and rangeCount 1, the name becomes
					// "Intro1", or "Intro11", "Intro12" and so on if those are taken.
					if (usedSectionNames.contains(section.getName())) {
						newName = uniqueSectionName(section.getName() + "" + rangeCount);
						currentSection.setName(newName);
					} else {
						newName = section.getName();
						currentSection.setName(section.getName());
					}
					
					usedSectionNames.add(newName);
					
					String newId;
					// A clashing source id is replaced by a fresh UUID, while
					// currentSourceSectionId still holds the source id for the comparison above.
					if (usedSectionIds.contains(section.getId())) {
						newId = "" + UUID.randomUUID().toString().toUpperCase() + "";
						currentSection.setId(newId);
					} else {
						newId = section.getId();
						currentSection.setId(section.getId());
					}
					usedSectionIds.add(newId);
					
					currentSection.getSldIdLst().getSldId().add(sldIdLstEntry);
					
					sections.add(currentSection);
				} else {
					currentSection.getSldIdLst().getSldId().add(sldIdLstEntry);
				}				
				
			}
			
			// Runs after the slide is added, so the layout relationship is rewired inside the
			// result.
			relinkLayout(part);

			NotesSlidePart notesSlidePart = part.getNotesSlidePart();
			if (notesSlidePart != null) {

				// The notes slide's relationship of type STRINGS[36] is dropped and a new one
				// added to this slide, so the notes point at the slide as it stands in the result.
				Relationship rel = notesSlidePart.getRelationshipsPart()
						.getRelationshipByType(STRINGS[36]);
				if (rel == null) {
					log.info(notesSlidePart.getPartName().getName() + STRINGS[5]);
				} else {
					notesSlidePart.getRelationshipsPart().removeRelationship(rel);
				}

				notesSlidePart.addTargetPart(part);
				// The notes part needs its own content type override in the result, since it is
				// reached only through the slide.
				pmlPackage.getContentTypeManager().addOverrideContentType(notesSlidePart.getPartName().getURI(),
						notesSlidePart.getContentType());

			}
			
			
			// Comments
			try {
				// Comments are merged against the source's comment authors; a failure is rethrown
				// as InvalidFormatException to fit this method's signature.
				commentMerger.mergeComments(
					part,
					sr.getPresentationMLPackage().getMainPresentationPart().getCommentAuthorsPart());
			} catch (Docx4JException e) {
				log.error(e.getMessage(), e);
				throw new InvalidFormatException(e.getMessage(), e);
			}
			

			if(initialized) {
				// Copies the slide's related parts into the result.
				PartCopier pc = new PartCopier(pmlPackage);
				pc.copyPart(part);
			}
		}
		
	}
	
	/**
	 * Section state spans all ranges: sections is the result's live list, and currentSection is
	 * the section that slides are being added to.
	 */
	boolean useSections = false;
	List<CTSection> sections = null;	
	CTSection currentSection = null;
	// the source's id of currentSection, which may have been given a new id in the result
	String currentSourceSectionId = null;
	
	private Set<String> usedSectionNames = new HashSet<String>();
	private Set<String> usedSectionIds = new HashSet<String>();
	

	/**
	 * Returns the name as is when unused, else appends the smallest counter from 1 that is free;
	 * it doesn't record the name, which the caller does.
	 */
	public String uniqueSectionName(String name) {
		if (!usedSectionNames.contains(name)) {
			return name;
		}
		int i=1;
		while(usedSectionNames.contains(name + "" + i)) {
			i++;
		}
		return name + "" + i;
		
	}


	@SuppressWarnings("deprecation")
	private void relinkLayout(SlidePart slidePart) throws InvalidFormatException {

		Relationship rel = slidePart.getRelationshipsPart()
				.getRelationshipByType(STRINGS[52]);
		
		// A slide without a layout relationship is left as it is.
		if (rel==null) {
			// No layout part? exit 
			log.error(STRINGS[39] + slidePart.getPartName().getName() );
			layoutLog.info(STRINGS[25] + slidePart.getPartName().getName() );
			return;
		}
		
		SlideLayoutPart origLayoutPart = (SlideLayoutPart)slidePart.getRelationshipsPart()
				.getPart(rel);
		
		String key =  getLayoutKey( origLayoutPart);
		layoutLog.info(STRINGS[13] + key );		

		SlideLayoutPart layoutPart = layoutsByName.get(key);
		
		// No layout in the result has this key, so the source layout is imported along with its
		// master if needed.
		if (layoutPart==null) {
			// Import the layout from the source package
			layoutLog.info(STRINGS[11]);
			importLayout(slidePart, rel, origLayoutPart);
			return;
		}
		
		// use the existing layout
		layoutLog.info(STRINGS[0] + layoutPart.getPartName().getName());
		
		// The old relationship goes before the new one, so the slide ends up pointing only at the
		// result's layout.
		slidePart.getRelationshipsPart().removeRelationship(rel);
		slidePart.addTargetPart(layoutPart, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
		
		// Without a shape tree there are no placeholders to align with the new layout.
		if (slidePart.getJaxbElement()==null
				|| ((Sld)slidePart.getJaxbElement()).getCSld()==null
				|| ((Sld)slidePart.getJaxbElement()).getCSld().getSpTree()==null) {
			log.info(STRINGS[35]);
			return;
		}
		
		//
		// Fix placeholder idx references which the layout doesn't have
		//
		List<Object>  origShapes = ((Sld)slidePart.getJaxbElement()).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame();
		Shape origShape;
		for (Object o : origShapes ) {
			if (o instanceof Shape) {
				origShape = (Shape)o;
			} else {
				continue;
			}
			
			if (origShape.getNvSpPr()== null
				|| origShape.getNvSpPr().getNvPr() == null
				|| origShape.getNvSpPr().getNvPr().getPh() == null) {
				continue;
			}
			
			CTPlaceholder ph = origShape.getNvSpPr().getNvPr().getPh();
			
			// Placeholders with idx zero or less are not matched by idx and are left alone.
			if (ph.getIdx()<=0) {
				continue;
			}
			
			// Untyped placeholders can't be matched by type and keep their idx.
			if (ph.getType()==null) {
				log.warn(STRINGS[12] + ph.getIdx() + STRINGS[8]);
				continue;
			}
			
			if (layoutPart.getJaxbElement()==null
					|| ((SldLayout)layoutPart.getJaxbElement()).getCSld()==null
					|| 	((SldLayout)layoutPart.getJaxbElement()).getCSld().getSpTree()==null) {
				// The layout has no shapes to match, so the idx is cleared.
				log.warn(STRINGS[9]);
				ph.setIdx(null);
				continue;
			}			
		
			boolean foundIt = false;
			long idxToSet = -1;
			for (Object o2 : ((SldLayout)layoutPart.getJaxbElement()).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame() ) {
					
				if (o2 instanceof Shape) {
					Shape shape = (Shape)o2;
					if (shape.getNvSpPr()== null
						|| shape.getNvSpPr().getNvPr() == null
						|| shape.getNvSpPr().getNvPr().getPh() == null) {
						continue;
					}		
					CTPlaceholder ph2 = shape.getNvSpPr().getNvPr().getPh();
					if (ph2.getType()==null) {
						log.warn(STRINGS[45] + ph2.getIdx() + STRINGS[32]);
						continue;
					}
					
					// Only placeholders of the same type count as candidates.
					if (ph2.getType()!=ph.getType()) {
						continue;
					}
					
					if (ph2.getIdx()==ph.getIdx()) {
						foundIt = true;
						break;
					}

					// remember the idx of the first placeholder of the same type
					if (idxToSet==-1) {
						idxToSet=ph2.getIdx();
					}
				}
			}
			
			// Example: a body placeholder with idx 13 and layout body placeholders with idx 1 and
			// 10 gets idx 1; with no body placeholder in the layout its idx is cleared.
			if (!foundIt) {
				// The shape has no match in the layout by idx
				if (idxToSet==-1) {
					if (log.isDebugEnabled()) { 
						log.debug(STRINGS[34] + ph.getType() + STRINGS[21]);
					}
					ph.setIdx(null);
				} else {
					log.debug(STRINGS[16]);
					ph.setIdx(idxToSet);
				}
			}
		}

	}
	
	private String getLayoutKey( SlideLayoutPart layoutPart) {
		
		String layoutName = ((SldLayout)layoutPart.getJaxbElement()).getCSld().getName();	

		// Under IGNORE, layouts match by name alone across all masters.
		if (themeTreatment == ThemeTreatment.IGNORE) {
			return layoutName;
		} 
		String masterKey = getMasterKey(layoutPart);
		
		// Without a theme name the key falls back to the layout name, which can then match a
		// layout under another theme.
		if (masterKey ==null ) {
			layoutLog.warn(STRINGS[17] + layoutPart.getPartName().getName() );
			return layoutName;
		} 
				
		// Example: theme "Office" and layout "Title Slide" give the key "OfficeTitle Slide".
		return masterKey + "" + layoutName;
	}

	private String getMasterKey(SlideLayoutPart layoutPart) {
		return getThemeName(layoutPart.getSlideMasterPart());
	}
	
	private String getThemeName(SlideMasterPart masterPart) {	
		Relationship rel = masterPart.getRelationshipsPart().getRelationshipByType(STRINGS[31]);
		ThemePart theme  = (ThemePart)masterPart.getRelationshipsPart()
				.getPart(rel);				
		// A master without a relationship of type STRINGS[31] to a theme part gives null, which
		// callers treat as no key.
		if (theme==null) {
			
			layoutLog.warn(STRINGS[37] + masterPart.getPartName().getName() );
			
			return null;			
		} 
		return ((Theme)theme.getJaxbElement()).getName();
	}
	
	/**
	 * Moves a source layout into the result, hooking it to a master there or bringing in its own
	 * master and theme.
	 */
	private void importLayout(SlidePart slidePart, Relationship origLayoutrel,	SlideLayoutPart origLayoutPart) throws InvalidFormatException {
		
		String key = getLayoutKey(origLayoutPart);
		
		SlideMasterPart targetMasterPart = null;
		
		if (themeTreatment==ThemeTreatment.IGNORE) {
			String masterId = origLayoutPart.getRelationshipsPart().getRelationshipByType(STRINGS[7]).getTarget();
			URI masterUri=null;
			try {
				// The master relationship's target is resolved against the layout's part name,
				// giving the master's part name to look up in the result.
				masterUri = URIHelper.resolvePartUri(origLayoutPart.getPartName().getURI(),  new URI(masterId));
			} catch (URISyntaxException e) {
				log.error(STRINGS[54] + masterId + STRINGS[46], e );
			}
			targetMasterPart = (SlideMasterPart)pmlPackage.getParts().get(new PartName( masterUri, true));
			// If no part has that name, the main presentation's relationship of type STRINGS[53]
			// supplies the master instead.
			if (targetMasterPart==null ) {
				Relationship masterRel = pmlPackage.getMainPresentationPart().getRelationshipsPart().getRelationshipByType(STRINGS[53] );
				targetMasterPart = (SlideMasterPart)pmlPackage.getMainPresentationPart().getRelationshipsPart().getPart(masterRel);				
			}		
		} else {		
			String masterKey  =  getMasterKey(origLayoutPart);
			// With theme-aware keys, the master is found by the theme name of the layout's own
			// master.
			targetMasterPart = mastersByName.get(  masterKey );			
		}
		
		
		Relationship newMasterRel;
		// No fitting master in the result, so the layout's source master is brought in.
		if (targetMasterPart==null ) {
			targetMasterPart = origLayoutPart.getSlideMasterPart();
			
			
			layoutLog.info(STRINGS[2] + targetMasterPart.getPartName());
			
			// The main part gains a relationship to the master, and a clashing part name is
			// renamed rather than overwritten.
			newMasterRel = pmlPackage.getMainPresentationPart().addTargetPart(targetMasterPart,
					RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			Relationship _r = targetMasterPart.getRelationshipsPart().getRelationshipByType(STRINGS[26]);
			ThemePart imgPart  = (ThemePart)targetMasterPart.getRelationshipsPart().getPart(_r);
			log.debug(STRINGS[28] + ((Theme)imgPart.getJaxbElement()).getName());

			PartCopier pc = new PartCopier(pmlPackage);
			pc.copyPart(targetMasterPart);
			
			// re-add SdlMasterId
			Presentation p = (Presentation)pmlPackage.getMainPresentationPart().getJaxbElement();
			Presentation.SldMasterIdLst masterIdList = p.getSldMasterIdLst();
			Presentation.SldMasterIdLst.SldMasterId masterId = Context.getpmlObjectFactory().createPresentationSldMasterIdLstSldMasterId();
			masterId.setRid(newMasterRel.getId());
			// The new master id entry uses the fresh relationship id and an id from the shared
			// layout and master counter.
			masterId.setId(new Long(JaxbPmlPart.getSlideLayoutOrMasterId()));
			masterIdList.getSldMasterId().add(masterId);
			
			SldMaster m = (SldMaster)targetMasterPart.getJaxbElement(); 
			// The imported master's layout list is emptied, so only layouts actually used are
			// added back below.
			m.getSldLayoutIdLst().getSldLayoutId().clear();

			// Remove the master's layout and theme relationships
			List<Relationship> theirsToDelete = new ArrayList<Relationship>();
			// Its relationships of types STRINGS[49] and STRINGS[26] are collected, then removed
			// after the loop to avoid changing the list while reading it.
			for (Relationship rel : targetMasterPart.getRelationshipsPart().getRelationships().getRelationship()) {
				if ( rel.getType().equals(STRINGS[49] )
						|| rel.getType().equals(STRINGS[26] ) ) {
					theirsToDelete.add(rel);
				}
			}		
			for (Relationship rel : theirsToDelete) {
				targetMasterPart.getRelationshipsPart().getRelationships().getRelationship().remove(rel);			
			}
			
			// add a single target theme
			targetMasterPart.addTargetPart(imgPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			pc.copyPart(imgPart);
			
			// REINDEX IT
			String masterKey  =  getThemeName(targetMasterPart);
			// Indexing the master by theme name lets later layouts of the same theme reuse it
			// rather than import it again.
			if (masterKey!=null) {
				mastersByName.put(masterKey, targetMasterPart);
			}
			
		}
		
		// The layout is attached to the master under a renamed part name if needed, and its new
		// relationship id goes into the master's layout id list.
		newMasterRel = targetMasterPart.addTargetPart(origLayoutPart, 
				RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		
		SlideLayoutIdList.SldLayoutId lay =Context.getpmlObjectFactory().createSlideLayoutIdListSldLayoutId();
		lay.setRid(newMasterRel.getId());
		lay.setId(new Long(JaxbPmlPart.getSlideLayoutOrMasterId()));
		log.debug(STRINGS[4] + newMasterRel.getId() + STRINGS[1] + newMasterRel.getTarget());
		((SldMaster)targetMasterPart.getJaxbElement()).getSldLayoutIdLst().getSldLayoutId().add(lay);
		
		// Un-couple the origLayoutPart from its original master
		Relationship origMasterRel = origLayoutPart.getRelationshipsPart().getRelationshipByType(STRINGS[53]);
		// The layout's old relationship of type STRINGS[53] goes first, so it keeps a single link
		// to the chosen master.
		origLayoutPart.getRelationshipsPart().removeRelationship(origMasterRel);
		
		// Throws when the layout still belongs to a different package than the result.
		if (origLayoutPart.getPackage()!=pmlPackage) {
			// should never get here
			log.error( origLayoutPart.getPackage().name() );
			log.error(STRINGS[44] + pmlPackage.getPackage().name());
			throw new RuntimeException(STRINGS[29]);			
		}
		
		// Link to the masterPart
		Relationship newLayoutRel = origLayoutPart.addTargetPart(targetMasterPart,
				RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
		
		log.debug(STRINGS[19] + origLayoutPart.getPartName() + STRINGS[3] + newLayoutRel.getTarget()  );
		
		log.info(STRINGS[14] + key); 
		// Registering the layout under its key lets later slides with the same key reuse it
		// through relinkLayout.
		layoutsByName.put(key  , origLayoutPart);	
		
		// update the slidePart
		slidePart.getRelationshipsPart().removeRelationship(origLayoutrel);

		// The slide's old layout relationship is gone, so it now points only at the imported
		// layout.
		slidePart.addTargetPart(origLayoutPart,
				RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);

	}

}
