package com.seltario.merge.pptx;

import org.docx4j.events.JobIdentifier;
import org.docx4j.events.PackageIdentifier;
import org.docx4j.events.StartEvent;

public class MergePptxStartEvent extends StartEvent {
	
	public MergePptxStartEvent(JobIdentifier job) {
		super(job);
	}

	
	public MergePptxStartEvent(JobIdentifier job, PackageIdentifier pkgIdentifier) {
		super(job, pkgIdentifier);
	}

}
