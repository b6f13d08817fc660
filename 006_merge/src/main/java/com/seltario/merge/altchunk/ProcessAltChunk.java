/*
 * Expands the altChunk elements of a WordprocessingML package by merging each embedded document
 * into a newly built package, then fills the content controls of the merged main document. Each
 * process and processWith overload routes to processPackage, which calls buildDocument.
 * buildDocument copies the input into a DocumentBuilderIncremental, collects altChunks from that
 * copy, and hands them to insertAltChunks. For each supported chunk, insertAltChunks calls
 * replaceChunk to swap the altChunk for an empty numbered SdtBlock, then adds the chunk's own body
 * to the builder inside an SdtBlock carrying the same number. Log texts and tag prefixes are read
 * from the static strings table, which is built once when the class loads.
 */
package com.seltario.merge.altchunk;

import com.seltario.merge.BlockRange;
import com.seltario.merge.BlockRange.SectionBreakBefore;
import com.seltario.merge.BlockRange.StyleHandler;
import com.seltario.merge.DocumentBuilderIncremental;
import com.seltario.merge.altchunk.AltChunkCollector.AltChunkRef;
import com.seltario.merge.sdt.SdtContentMerger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Tag;
import org.opendope.conditions.Condition;
import org.opendope.xpaths.Xpaths.Xpath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessAltChunk {

	/**
	 * Table of log messages and tag prefixes, indexed by position; every method reads it, and it
	 * is filled before any of them can run.
	 */
	private static final String[] strings;

	static {
		// Sized for the entries the two unpack calls produce; the second call starts at the index
		// the first one returned, so the entries are stored one after another.
		String[] decoded = new String[34];
		int count = 0;
		count = unpack("", 23, decoded, count);
		unpack("", ')', decoded, count);
		strings = decoded;
	}

	protected static Logger logger = LoggerFactory.getLogger(ProcessAltChunk.class);

// When true, intermediate packages are saved to temporary files
	public static boolean dumpDebugFiles=false;

	private static List<Boolean> ensureContinuous;

	public ProcessAltChunk() {}

	// Each chunk after the first is prefixed by a char holding its length
	private static int unpack(String packed, int firstLength, String[] out, int count) {
		// For example, with firstLength 3, chars 0–2 become the first entry; if the char at index
		// 3 is 2, chars 4–5 become the second entry, and so on until the end is reached.
		int chunkLength = firstLength;
		int position = 0;
		while (true) {
			out[count++] = decode(packed.substring(position, position + chunkLength));
			position += chunkLength;
			// Stops once the last chunk ends at or past the end of the input and returns the next
			// free index, so a later call can keep appending to the same array.
			if (position >= packed.length()) {
				return count;
			}
			chunkLength = packed.charAt(position);
			position++;
		}
	}

	/**
	 * XORs each char with a key chosen by its index modulo 7, so the key sequence repeats every
	 * seven chars; the result is interned.
	 */
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int j = 0; j < chars.length; j++) {
			int key;
			switch (j % 7) {
				case 0:
					key = 54;
					break;
				case 1:
					key = 15;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 15;
					break;
				case 4:
					key = 121;
					break;
				case 5:
					key = 42;
					break;
				default:
					key = 4;
					break;
			}
			chars[j] = (char) (chars[j] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Uses USE_EARLIER as the handler for conflicting styles and passes no custom XML parts,
	 * XPaths, conditions or answers.
	 */
	public static WordprocessingMLPackage process(WordprocessingMLPackage wmlp) throws Docx4JException {
	
		return process(wmlp,
				BlockRange.StyleHandler.USE_EARLIER);
		
	}

	/**
	 * Like process(wmlp), but forwards the custom XML parts, OpenDoPE maps and answers, so that
	 * processPackage can tag each chunk with its source.
	 */
	public static WordprocessingMLPackage processWithCustomXmlParts(WordprocessingMLPackage wmlp,
			Map<QName, CustomXmlPart> customXmlParts,
			Map<String, Xpath> xpathsMap,
			Map<String, Condition> conditionsMap,
			Map<String, String> answers) throws Docx4JException {

		return processPackage( wmlp, customXmlParts,
				BlockRange.StyleHandler.USE_EARLIER, xpathsMap, conditionsMap, answers);

	}
			
	/**
	 * Passes null for the custom XML parts and for answers; processPackage replaces a null answers
	 * map with an empty one.
	 */
	@Deprecated
	public static WordprocessingMLPackage process(WordprocessingMLPackage wmlp,
			Map<String, Xpath> xpathsMap,
			Map<String, Condition> conditionsMap) throws Docx4JException {

		// Delegate to the variant taking customXmlParts
		return processPackage( wmlp, null,
                BlockRange.StyleHandler.USE_EARLIER, xpathsMap, conditionsMap, null);

	}

	public static WordprocessingMLPackage process(WordprocessingMLPackage wmlp,
												  StyleHandler conflictingStyleHandler)
	 throws Docx4JException {

		return processPackage( wmlp, null, conflictingStyleHandler, null, null, null);

	}

	@Deprecated
	public static WordprocessingMLPackage processWithStyleHandler(WordprocessingMLPackage wmlp,
                                                                  StyleHandler conflictingStyleHandler,
                                                                  Map<String, Xpath> xpathsMap,
                                                                  Map<String, Condition> conditionsMap) throws Docx4JException {

        return processPackage( wmlp, null, conflictingStyleHandler, xpathsMap, conditionsMap, null);

    }

    /**
     * Returns true if the class name of any frame in t's stack trace contains x as a substring; an
     * empty trace gives false.
     */
    private static boolean stackTraceContains(Throwable t,String x) {
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < st.length; i++) {
            if (st[i].getClassName().contains(x)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts the content of each altChunk, then fills the content controls.
     * If nothing was inserted, the given package is returned.
     */
	public static WordprocessingMLPackage processPackage(
            WordprocessingMLPackage wmlp, Map<QName, CustomXmlPart> customXmlParts,
			StyleHandler conflictingStyleHandler,
			Map<String, Xpath> xpathsMap,
			Map<String, Condition> conditionsMap,
            Map<String, String> answers
	) throws Docx4JException  {
		
		if (answers==null) {
            // A fresh Throwable captures the current call stack, so the warning is logged only
            // when some caller's class name contains strings[23].
            if (stackTraceContains(new Throwable(), strings[23])) {
                logger.warn(strings[9]);
            }
            answers = new HashMap();
        }
		
		WordprocessingMLPackage docxfinal = buildDocument( wmlp, customXmlParts,
				conflictingStyleHandler, xpathsMap, conditionsMap, answers);
		
		// Identity comparison: buildDocument hands back the very same object only when it found no
		// altChunk, so content controls are then left untouched.
		if (docxfinal==wmlp) {
			logger.warn(strings[8]);
			return docxfinal;
		}
		
		if(logger.isDebugEnabled()) {
			// Debug output is produced only when debug logging is on; dumpDebugFiles then chooses
			// between saving a temp file and logging the whole main document XML.
			if (dumpDebugFiles) {
				try {				
					File file = File.createTempFile(strings[0], Long.toString(System.nanoTime()));
					docxfinal.save(file);
					logger.info(strings[3] + file.getAbsolutePath() );
				}
				catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe );
				}
			} else {
				logger.info(strings[17]);
				logger.debug(docxfinal.getMainDocumentPart().getXML() );
			}
			
		}
		
		logger.info(strings[11]);
		// Runs only after every chunk has been inserted and the builder finished, so it operates
		// on the merged main document and not on the input package.
		SdtContentMerger.fillContentControls((Document) docxfinal.getMainDocumentPart().getJaxbElement());
		
		if(logger.isDebugEnabled()) {	
				if (dumpDebugFiles) {
				try {				
					File file = File.createTempFile(strings[2], Long.toString(System.nanoTime()));
					docxfinal.save(file);
					logger.info(strings[14] + file.getAbsolutePath() );
				}
				catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe );
				}
			} else {
				try {
					logger.debug(docxfinal.getMainDocumentPart().getXML() );
				} catch(RuntimeException e) {
					logger.error(e.getCause().getMessage(),e.getCause());
				}
			}
		}
		
		return docxfinal;
	}

	/**
	 * Inserts any altChunks in packageInProgress.
	 * Returns the given package unchanged if it contains no altChunk.
	 */
	public static WordprocessingMLPackage buildDocument(WordprocessingMLPackage wmlp, Map<QName, CustomXmlPart> customXmlParts,
			StyleHandler conflictingStyleHandler,
			Map<String, Xpath> xpathsMap,
			Map<String, Condition> conditionsMap,
			Map<String, String> answers) throws Docx4JException {

		// The caller's style handler is applied to every chunk's BlockRange in insertAltChunks.
		StyleHandler currentStyleHandler = conflictingStyleHandler;

		DocumentBuilderIncremental dbi = new DocumentBuilderIncremental(customXmlParts);
		dbi.getOpenDoPEContext().setConditions(conditionsMap);
		dbi.getOpenDoPEContext().setXpaths(xpathsMap);

		// The whole input package becomes the first block range, with no section break before it,
		// so the document in progress starts as a copy of the input.
		BlockRange rng = new BlockRange(wmlp);
		rng.setSectionBreakBefore(SectionBreakBefore.NONE);


		dbi.addBlockRange(rng, false);
		dbi.setOpenDoPEAnswers(customXmlParts);

		AltChunkCollector altChunkCollector = new AltChunkCollector();

		// altChunks are collected from the builder's copy and not from wmlp, because replaceChunk
		// edits the parent lists that the collector recorded.
		new TraversalUtil(dbi.getPkgInProgress().getMainDocumentPart().getContent(),altChunkCollector);

		logger.debug(strings[27] + altChunkCollector.getChunks().size() + strings[25]);

		if (altChunkCollector.getChunks().size()>0) {
			insertAltChunks( dbi, altChunkCollector.getChunks(),
					dbi.getPkgInProgress()
					.getMainDocumentPart().getRelationshipsPart(),
					currentStyleHandler, answers);
			// finish() produces the merged package, which is always a different object from wmlp;
			// processPackage relies on this.
			return dbi.finish();
		} else {
			logger.info(strings[26]);
		}

		return wmlp;
	}

	/**
     * @param ensureContinuous  the ensureContinuous to set
     */
    public static void setEnsureContinuous(List<Boolean> ensureContinuous2) {
    	ensureContinuous = ensureContinuous2;
    }

    private static void insertAltChunks(DocumentBuilderIncremental dbi,
            List<AltChunkRef> altChunkRefs,
            RelationshipsPart rp,
            StyleHandler conflictingStyleHandler,
            Map<String, String> mapAltChunkToName) throws Docx4JException {

		// Counts only the chunks whose content type is accepted, so numbering has no gaps: if the
		// first chunk is skipped and the next two are accepted, those get 1 and 2.
		int i = 0;
        for (AltChunkCollector.AltChunkRef altChunkRef : altChunkRefs) {

            // What sort of package to expect?
            CTAltChunk altChunk = altChunkRef.getChunk();
            String altChunkId = altChunk.getId();

            // The altChunk's id is a relationship id, resolved against the main document part of
            // the package being built.
            AlternativeFormatInputPart afiPart = (AlternativeFormatInputPart) rp.getPart(altChunkId);

            if (!(afiPart.getContentType().equals(strings[13])
                  || afiPart.getContentType().equals(strings[19]))) {

                logger.info(strings[5] + afiPart.getContentType());
            } else {

				logger.info(strings[6] + altChunkId + strings[12] + mapAltChunkToName.get(altChunkId) );

				// The counter is incremented before use, so the first accepted chunk gets number 1
				// for both the placeholder tag and the wrapping SdtBlock.
				i++;

				replaceChunk( i, altChunkRef, altChunk);

				logger.info(strings[15] + altChunkId + strings[7] );

				// Now add the altChunk package

				ByteBuffer bb =  afiPart.getBuffer();
                // clear() sets the position back to zero and the limit to the capacity, so the
                // following get copies capacity bytes starting from the beginning of the buffer.
                bb.clear();
				byte[] bytes = new byte[bb.capacity()];
                bb.get(bytes, 0, bytes.length);
                WordprocessingMLPackage sourceWordProcessingPackage = (WordprocessingMLPackage) OpcPackage
                        .load(new ByteArrayInputStream(bytes));

				Document doc = null;
                Exception caught = null;
                try {
                    doc = (Document) sourceWordProcessingPackage.getMainDocumentPart().getContents();
                } catch (Exception e) {
                    caught = e;
                }
                // A missing main document and a failure while reading it are handled alike:
                // optionally dump the package, log, then throw.
                if (caught != null || doc == null) {
                    // optionally save the altChunk package for inspection
                    if (dumpDebugFiles) {
                        try {
                            File file = File.createTempFile(strings[21], Long.toString(System.nanoTime()));
                            sourceWordProcessingPackage.save(file);
                            logger.info(strings[28] + file.getAbsolutePath());
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    logger.error(strings[24]);
                    if (caught != null) {
                        if (caught instanceof Docx4JException) {
                            throw (Docx4JException) caught;
                        } else {
                            // Keep the cause for its stack trace
                            throw new Docx4JException(strings[33], caught);
                        }
                    }
                    else {
                        throw new Docx4JException(strings[33]);
                    }
                }
                // The source body's section properties are dropped, so the inserted chunk brings
                // no section settings of its own into the merged document.
                doc.getBody().setSectPr(null);

                // The whole source body becomes the content of one SdtBlock tagged with the chunk
                // number ("1", "2", …), which then replaces the body's content.
                SdtBlock sdt = BlockRange.wrapInSdtBlock("" + i, doc.getBody().getContent(), false);
				doc.getBody().getContent().clear();
				doc.getBody().getContent().add(sdt);

                BlockRange rng = new BlockRange(sourceWordProcessingPackage);
                rng.setSectionBreakBefore(SectionBreakBefore.NONE);

                rng.setStyleHandler(conflictingStyleHandler);
                // The name comes from the builder's own id-to-name map; that name, not the id, is
                // then looked up in the answers map.
                String name = (String) dbi.getAltChunkNames().get(altChunkId);
                String source = mapAltChunkToName.get(name);

                // The OpenDoPE context is shared across loop iterations, so a missing source is
                // set to null explicitly instead of leaving the previous chunk's value in place.
                if (source == null) {
                    logger.debug(strings[31] + name + strings[20]);
                    dbi.getOpenDoPEContext().setSource((String) null);
                }
                else {
                    dbi.getOpenDoPEContext().setSource(source);
                }

                dbi.addBlockRange(rng, false);

				logger.info(strings[22] + altChunkId + strings[7] );
			}
		}
	}

	/**
	 * Replaces the altChunk in its recorded parent with an empty SdtBlock tagged with number; if
	 * the chunk cannot be found, or the parent is neither a ContentAccessor nor an ArrayList, it
	 * only logs and changes nothing.
	 */
	protected static void replaceChunk( int number, AltChunkRef altChunkRef, CTAltChunk altChunk) {

		logger.info(strings[16] + number + strings[29]);

		logger.debug(strings[1] + altChunkRef.parent.getClass().getName());
		if (altChunkRef.parent instanceof ContentAccessor) {

			ContentAccessor ca = (ContentAccessor)altChunkRef.parent;
			int index = ca.getContent().indexOf(altChunk);
			// indexOf fails when the list holds the chunk inside a JAXBElement, so the second pass
			// compares each entry after XmlUtils.unwrap.
			if (index==-1) {
				// Perhaps its wrapped
				logger.info(strings[32]);
				int position = 0;
                for (Object o : ca.getContent()) {
                    boolean found = XmlUtils.unwrap(o).equals(altChunk);
                    if (found) {
                        index = position;
                        break;
                    } else {
                        position++;
                    }
                }
            }
            if (index == -1) {
                logger.error(strings[10]);
            } else {
                logger.warn(strings[30] + index);
                ca.getContent().set(index, createSdtBlock2(number));
            }
        } else if (altChunkRef.parent instanceof ArrayList) {
            List list = (List) altChunkRef.parent;

            int index = list.indexOf(altChunk);
			if (index==-1) {
				// Perhaps its wrapped
				logger.info(strings[32]);
                for (int i = 0; i < list.size(); i++) {
                    boolean found = XmlUtils.unwrap(list.get(i)).equals(altChunk);
                    if (found) {
                        index = i;
                        break;
                    }
                }
            }
            if (index == -1) {
                logger.error(strings[10]);
            } else {
                logger.warn(strings[30] + index);
                list.set(index, createSdtBlock2(number));
            }
        } else {
            logger.warn(strings[4] + altChunkRef.parent.getClass().getName());
        }
	}

	/**
	 * Builds the placeholder SdtBlock: its tag is strings[18] followed by i, and its content is an
	 * empty block container. The marshalled XML is logged at info level.
	 */
	private static SdtBlock createSdtBlock2(int i) {

		SdtPr sdtPr = Context.getWmlObjectFactory().createSdtPr();
		Tag tag = Context.getWmlObjectFactory().createTag();
		tag.setVal(strings[18] + i);
		sdtPr.setTag(tag);

		SdtBlock sdtBlock = Context.getWmlObjectFactory().createSdtBlock();
		sdtBlock.setSdtPr(sdtPr);
		sdtBlock.setSdtContent(Context.getWmlObjectFactory().createSdtContentBlock());

		logger.info(XmlUtils.marshaltoString(sdtBlock, true, true));

		return sdtBlock;
	}


}
