package com.seltario.merge;

import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlPart;

import com.seltario.merge.sdt.SdtContentMerger;

/**
 * <p>
 * This builder supports incremental merging.
 * 
 */
public class DocumentBuilderIncremental extends DocumentBuilder {

    /**
     * Creates a new DocumentBuilderIncremental object.
     */	
	public DocumentBuilderIncremental() {
		this(null);
	}

	public DocumentBuilderIncremental(Map<QName,CustomXmlPart> answerDomDocs) {

		initialized = true; 
		
		try {
	    	// Construct our target docx4j document for output
			pkgInProgress = createTargetPackage();
		} catch (InvalidFormatException e1) {
			log.error(e1.getMessage(), e1);
		}
    	// Create a font merger before inserting any content
        this.fontMerger = new FontMerger(pkgInProgress);
        this.documentMerger = new DocumentMerger(pkgInProgress, answerDomDocs);
	}
	

	private boolean firstRange = true;

	private int blockCount = 1;
	
	/** add block from a BlockRange
	 * @param blockRange BlockRange
	 * @param lastDocument whether this is the last document to be added
	 */
	public void addBlockRange(BlockRange blockRange, boolean lastDocument) throws InvalidFormatException {
				
		if (firstRange) {
			try {
				// First time through, also publish the job's start event
				new MergeDocxStartEvent(job).publish(); 
				new MergeDocxStartEvent(job, blockRange).publish(); 
				
				// First range only: set up the target from its package
			    prepareTarget(blockRange.getUnderlyingPkg());
			} catch (InvalidFormatException e) {
				throw e;
			} 
			firstRange = false;
		} else {
			new MergeDocxStartEvent(job, blockRange).publish(); 
		}		
		
        log.info(infoPrefix + blockCount );
		blockRange.sequenceNumber = blockCount;					
		
	    appendBlockRange( blockRange, lastDocument);
	    blockCount++;
	    
		new MergeDocxEventFinished(job, blockRange).publish();		
		
	}

	
	public WordprocessingMLPackage finish() {
		
		if (contentControlsPending) {
			SdtContentMerger.fillContentControls(
					(org.docx4j.wml.Document)pkgInProgress.getMainDocumentPart().getJaxbElement());
		}
		
		new MergeDocxEventFinished(job).publish();	
		
		return pkgInProgress;
	}	

	public WordprocessingMLPackage getPkgInProgress() {
		return pkgInProgress;
	}

	private static final String infoPrefix;

	static {
		// XOR-decode the log message prefix
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 140;
					break;
				case 1:
					key = 142;
					break;
				case 2:
					key = 165;
					break;
				case 3:
					key = 70;
					break;
				case 4:
					key = 34;
					break;
				case 5:
					key = 197;
					break;
				default:
					key = 89;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		infoPrefix = new String(chars).intern();
	}
	
}
