package com.fendanex.plugins.zip;

/**
 * Counts of a zip or unzip run: entries seen, skipped and done, and the byte totals.
 */
class StZipfileInfo {
	int total = 0;
	int failed = 0;
	int success = 0;
	long compressedSize = 0;
	long uncompressSize = 0;
}
