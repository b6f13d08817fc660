/*
 * Builds one merged package one source at a time. The constructor creates the target package and
 * the font and custom-XML handlers, each addBlockRange call appends one range, and finish ends the
 * job. The first call also copies the starting parts from that range's package and publishes a
 * job-level start event before the per-range one.
 */
package com.seltario.merge;

import com.seltario.merge.move.SourceMover;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * You can call addBlockRange repeatedly; it isn't necessary
 * that you provide all the BlockRanges up front.
 *
 */
public class DocumentBuilderIncremental extends DocumentBuilder {
	
	public DocumentBuilderIncremental() {
		// TODO: is this reliable? 
		mustRemoveDocDefaults = true;
		try {
			newDoc = createPackage();
		} catch (InvalidFormatException e) {
			log.error(e.getMessage(), e);
		}
		fontHandler = new FontHandler(newDoc);
		customXmlPartHandler = new CustomXmlPartHandler(newDoc, answerDomDocs);
	}
	
	private boolean isFirst = true;
	private int pos = 1;
	public void addBlockRange(BlockRange blockRange, boolean lastDocument) throws InvalidFormatException {
		if (isFirst) {
			new MergeDocxStartEvent(jobIdentifier).publish();
			new MergeDocxStartEvent(jobIdentifier, blockRange).publish();
			copyStartingParts(blockRange.getUnderlyingPkg());
			isFirst = false;
		} else {
			new MergeDocxStartEvent(jobIdentifier, blockRange).publish();
		}
		log.info("\n\n source document " + pos );
		appendDocument(blockRange, lastDocument);
		pos++;
		
		new MergeDocxEventFinished(jobIdentifier, blockRange).publish();
	}
	
	public WordprocessingMLPackage finish() {
		// Source moving runs once over the whole main document, so finish belongs after the last
		// addBlockRange call.
		if (mustMoveSources ) {
			SourceMover.resolve (newDoc.getMainDocumentPart().getJaxbElement() );
		}
		new MergeDocxEventFinished(jobIdentifier).publish();
		return newDoc;
	}
	
	
	
}
