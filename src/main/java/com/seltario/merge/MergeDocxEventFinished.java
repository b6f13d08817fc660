/*
 * Finished event for a merge job; the job-only constructor marks the whole job, the other one
 * package.
 */
package com.seltario.merge;

import org.docx4j.events.EventFinished;
import org.docx4j.events.JobIdentifier;
import org.docx4j.events.PackageIdentifier;

public class MergeDocxEventFinished extends EventFinished {
	
	public MergeDocxEventFinished(JobIdentifier job) {
		super(job);
	}

	
	public MergeDocxEventFinished(JobIdentifier job, PackageIdentifier pkgIdentifier) {
		super(job, pkgIdentifier);
	}

}
