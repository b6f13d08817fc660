/*
 * Start event for a merge job; the job-only constructor marks the whole job, the other one
 * package.
 */
package com.seltario.merge;

import org.docx4j.events.JobIdentifier;
import org.docx4j.events.PackageIdentifier;
import org.docx4j.events.StartEvent;

public class MergeDocxStartEvent extends StartEvent {
	
	public MergeDocxStartEvent(JobIdentifier job) {
		super(job);
	}

	
	public MergeDocxStartEvent(JobIdentifier job, PackageIdentifier pkgIdentifier) {
		super(job, pkgIdentifier);
	}

}
