package com.seltario.enterprise.license;

/**
 * The parts of the library that a licence covers.
 */
public enum Product {

	/** merging Word documents (com.seltario.merge) */
	MERGE_DOCX,

	/** merging presentations (com.seltario.merge.pptx) */
	MERGE_PPTX,

	/** embedding and extracting OLE objects (com.seltario.ole) */
	OLE
}
