package com.seltario.merge.altchunk;

import com.seltario.merge.BlockRange;
import com.seltario.merge.DocumentBuilder;
import com.seltario.merge.move.SourceMover;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges each docx altChunk into the main document: a content-control placeholder marks where the
 * chunk was, and SourceMover later moves the chunk's content there.
 */
public class ProcessAltChunk {
	
    protected static Logger log = LoggerFactory.getLogger(ProcessAltChunk.class);	
    
    /**
     * When true, interim and resolved packages are saved to temp files if debug logging is on;
     * unreadable chunks are saved regardless of log level.
     */
    public static boolean DEBUG_TO_FILE = false;
    
	/**
	 * Process all w:altChunks in the source package, 
	 * compiling them into a new package
	 * containing the this package which made the call,
	 * inserting the other ones into place in that package's main document part. 
	 * 
	 */
	public static WordprocessingMLPackage process(WordprocessingMLPackage srcPackage) throws Docx4JException {
		return process(srcPackage, BlockRange.StyleHandler.USE_EARLIER);
	}
	
	public static WordprocessingMLPackage process(WordprocessingMLPackage srcPackage, BlockRange.StyleHandler styleHandler) throws Docx4JException {
		
		WordprocessingMLPackage resultPkg = process(srcPackage, 
				srcPackage.getMainDocumentPart().getContent(), 
				srcPackage.getMainDocumentPart().getRelationshipsPart(),
				styleHandler);

		// The four-argument process returns the very same instance when no altChunks are found, so
		// nothing was merged and there is nothing to resolve.
		if (resultPkg==srcPackage) {
			log.warn("No altChunks processed.");
		} else {

			if (log.isDebugEnabled()) {
				if (DEBUG_TO_FILE ) {
					try {
						File temp = File.createTempFile("MergeAltChunks_Interim_", Long.toString(System.nanoTime()));
						resultPkg.save(temp);
						log.info("\n\n Interim docx saved at " + temp.getAbsolutePath());
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
				} else {
					log.info("Verify content is present in extra content controls at end of docx");
					log.debug(resultPkg.getMainDocumentPart().getXML());						
				}
			}
			
			log.info("\n\n Invoking SourceMover.resolve, to move content into position");

			// The built package carries each chunk's content in a tagged content control; this
			// moves each one into the placeholder with the matching number.
			SourceMover.resolve(resultPkg.getMainDocumentPart().getContent());				

			if (log.isDebugEnabled()) {
				if (DEBUG_TO_FILE ) {
					try {
						File temp = File.createTempFile("MergeAltChunks_Resolved_", Long.toString(System.nanoTime()));
						resultPkg.save(temp);
						log.info("\n\n Resolved docx saved at " + temp.getAbsolutePath());
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
				} else {	
					try {
						log.debug(resultPkg.getMainDocumentPart().getXML());						
					} catch (RuntimeException re) {
						Throwable t = re.getCause();
						log.error(t.getMessage(), t);
					}
				}
			}
		
		}
		return resultPkg;

		
	}
	
	public static WordprocessingMLPackage process(WordprocessingMLPackage srcPackage, 
			List<Object> partContents, 
			RelationshipsPart rp,
			BlockRange.StyleHandler styleHandler) throws Docx4JException {
		
		
		WordprocessingMLPackage resultPkg = srcPackage;
		
		// Analyse the docx to find the w:altChunks
		// not necessarily just in the document body
		AltChunkCollector collector = new AltChunkCollector();
		// The traversal covers all of partContents, so altChunks nested below the top level are
		// found too.
		new  TraversalUtil( partContents, collector);
		log.debug("Found " + collector.getChunks().size() + " altChunks");
		
		if  (collector.getChunks().size()>0) { 
		
			// Create the sources
			List<BlockRange> sources = createSources( collector.getChunks(), rp, styleHandler);
			
			// Insert sources for this doc at the beginning 
			BlockRange source = new BlockRange(srcPackage);
			// Order of ranges: the source document first, then the chunks in document order, then
			// a zero-length range of the source; none adds a section break.
			sources.add(0, source);
			source.setSectionBreakBefore(BlockRange.SectionBreakBefore.NONE);
			
			// Add an empty range at the end of this doc
			BlockRange emptyBR = new BlockRange(srcPackage, 0, 0);  // empty range
			sources.add(emptyBR);
			emptyBR.setSectionBreakBefore(BlockRange.SectionBreakBefore.NONE);
							
			DocumentBuilder documentBuilder = new DocumentBuilder();
			resultPkg = documentBuilder.buildOpenDocument(sources );
				
		}
		return resultPkg;
	}
	
	private static List<Boolean> ensureContinuous;
	public static void setEnsureContinuous(List<Boolean> ensureContinuous) {
		ProcessAltChunk.ensureContinuous = ensureContinuous;
	}
	
	/**
	 * Process part contents with relationships part 
	 * rp, creating a List of BlockRanges
	 * representing each altChunk part.
	 * 
	 * Note that the original altChunk parts themselves
	 * remain unaltered.
	 * 
	 * The order of BlockRanges in the list is the order in which the altChunks occur in the body.
	 * 
	 * @param locatedChunks
	 * @param rp
	 * @param styleHandler what to do if the source range and the target use different styles with the same name
	 * @throws Docx4JException
	 */
	@SuppressWarnings("unchecked")
	private static  List<BlockRange> createSources(List<AltChunkCollector.AltChunkRef> locatedChunks, 
			RelationshipsPart rp, BlockRange.StyleHandler styleHandler) throws Docx4JException {
				
		List<BlockRange> sources = new  ArrayList<BlockRange>();
		
		// Counts only chunks that are handled, starting at 1, so placeholder tag N and the chunk's
		// content control N match; a skipped chunk stays as an altChunk and uses no number.
		int counter = 0;
		for (AltChunkCollector.AltChunkRef locatedChunk : locatedChunks) {
			
			CTAltChunk altChunk = locatedChunk.getChunk();
			
			String relId = altChunk.getId();
			AlternativeFormatInputPart afip = (AlternativeFormatInputPart)rp.getPart(relId);
			
			// Only docx (or xml) chunks are handled
			if (!afip.getContentType().equals(
					"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml")
					&&
					!afip.getContentType().equals(
						"application/xml")					
				) {
				log.info("TODO: How to handle altChunk: " + afip.getContentType());
				
				continue;
			} 
			
			log.info(".. handling docx w:altChunk");
			counter++;
			
			// The placeholder goes in before the chunk is loaded, so if loading fails below, the
			// source document has already been changed.
			makeAltChunkRefCC(counter, locatedChunk, altChunk);

			log.info("converting AFIP " + relId + " to BlockRange ");
			
			// We need these as WordprocessingMLPackages when creating BlockRanges
			ByteBuffer buf = afip.getBuffer();
			// clear() resets position to 0 and limit to capacity, so the whole buffer is copied
			// whatever was read from it before.
			buf.clear();
			byte[] bytes = new byte[buf.capacity()];
	        buf.get( bytes, 0, bytes.length);
			WordprocessingMLPackage afipPkg = (WordprocessingMLPackage)
			  OpcPackage.load(new ByteArrayInputStream(bytes));

			
			MainDocumentPart mdp = afipPkg.getMainDocumentPart();
			
			Document afipDoc = null;
			Exception exception = null;
			try {
				afipDoc = mdp.getContents();
			} catch (Exception e) {
				exception = e;
			}	
			
			// A Docx4JException is rethrown as is, any other exception is wrapped, and null
			// contents without an exception still fail.
			if (exception!=null || afipDoc==null ) {
				
				if (DEBUG_TO_FILE) {
					
					try {
						File temp = File.createTempFile("bad_chunk_", Long.toString(System.nanoTime()));
						afipPkg.save(temp);
						log.info("\n\n Bad chunk docx saved at " + temp.getAbsolutePath());
					} catch (IOException ioe) {
						log.error(ioe.getMessage(), ioe);
					}
							
				}
				
				log.error("Can't read chunk contents; please check docx4j can open that chunk as a free standing docx");
				if (exception!=null) {
					if ( exception instanceof Docx4JException ) {
						throw (Docx4JException)exception;
					}
					throw new Docx4JException("Problem with chunk contents", exception);
				}
				throw new Docx4JException("Problem with chunk contents");		
			}
			
			// Removes the chunk's own section properties so they do not reach the merged result.
			afipDoc.getBody().setSectPr(null);  // clean
			
			// place it in a block level SDT
			SdtBlock block = BlockRange.encapsulate(counter+"", afipDoc.getBody().getContent() ); 
			// Clean the body
			afipDoc.getBody().getContent().clear();
			// Put the SdtBlock in the body
			afipDoc.getBody().getContent().add(block);
			
			BlockRange afipBR = new BlockRange( afipPkg );
			afipBR.setSectionBreakBefore(BlockRange.SectionBreakBefore.NONE);
			
			afipBR.setStyleHandler(styleHandler);		
				
			sources.add(afipBR);
			
			log.info(".. done converting AFIP " + relId + " to BlockRange ");
			
		}
			
		log.info("Split into " + sources.size() + " sources.");
		
		return sources;		
		
	}
	
	
	/**
	 * Replaces the altChunk in its parent with a placeholder content control.
	 * 
	 * @param counter
	 * @param locatedChunk
	 * @param altChunk
	 */
	protected static void makeAltChunkRefCC(int counter, AltChunkCollector.AltChunkRef locatedChunk, CTAltChunk altChunk) {
		
		log.info("replacing altChunk " + counter + " with placeholder content control");
		log.debug("altChunk parent is " + (locatedChunk.parent.getClass().getName() ) );
		
		// We want to replace the ALT_CHUNK with a content control
		// which tells the SourceMover where to move ranges to
		
		if (locatedChunk.parent instanceof org.docx4j.wml.ContentAccessor) {
			org.docx4j.wml.ContentAccessor parent = (org.docx4j.wml.ContentAccessor)locatedChunk.parent;
			
			int index = parent.getContent().indexOf(altChunk);

			// The content list may hold the altChunk inside a JAXBElement, so entries are compared
			// after unwrapping.
			if (index==-1) {

				// it might be wrapped in JAXBElement?
				log.info("altChunk parent seems to be a JAXBElement");

				int pos = 0;
				for (Object areYouMyJAXBElement : parent.getContent() ) {

					Object unwrapped = XmlUtils.unwrap(areYouMyJAXBElement);
					if (unwrapped.equals(altChunk)) {

						index =pos;
						break;
					}
					pos++;
				}
			}
			
			// If the altChunk is not found it stays in place; only an error is logged.
			if (index==-1) {
				log.error("Index not found!");
				return;
			}
			
			log.warn("replacing at index " + index);
			parent.getContent().set(index, getAltChunkRef(counter));

		} else if (locatedChunk.parent instanceof ArrayList) {

			// Cannot do ArrayList<Object> to ArrayList<?>
			ArrayList parent = (ArrayList)locatedChunk.parent;

			int index = parent.indexOf(altChunk);

			if (index==-1) {

				// What if it is wrapped in JAXBElement?
				log.info("altChunk parent seems to be a JAXBElement");

				for(int pos = 0; pos < parent.size(); pos++) {

					Object areYouMyJAXBElement = parent.get(pos);
					Object unwrapped = XmlUtils.unwrap(areYouMyJAXBElement);
					if (unwrapped.equals(altChunk)) {

						index =pos;
						break;
					}

				}
			}

			if (index==-1) {
				log.error("Index not found!");
				return;
			}
			
			log.warn("replacing at index " + index);
			parent.set(index, getAltChunkRef(counter));

		} else							
		{
			// For any other parent nothing is replaced, yet the chunk is still turned into a
			// source.
			log.warn("TODO: altChunk parent is " + locatedChunk.parent.getClass().getName() );
			
		}

		
	}
	/**
	 * An empty block content control whose tag names the chunk number, e.g. counter 2 gives
	 * "MergeDocx:BlockRangeIDREF=2".
	 */
	private static SdtBlock getAltChunkRef(int counter) {
		SdtPr sdtPr = Context.getWmlObjectFactory().createSdtPr();
		Tag tag = Context.getWmlObjectFactory().createTag(); 
		tag.setVal("MergeDocx:BlockRangeIDREF=" + counter); 
		sdtPr.setTag(tag);			

		SdtBlock sdt = Context.getWmlObjectFactory().createSdtBlock();
		sdt.setSdtPr(sdtPr);
		sdt.setSdtContent(Context.getWmlObjectFactory().createSdtContentBlock());
		
		
		log.info(XmlUtils.marshaltoString(sdt, true, true));
		return sdt;
	}
	
}
