/*
 * Merges slide comments from several source presentations into one output package by keeping a
 * single comment author list there and rewriting each comment's author id and index to match it.
 * handleComments is called once per source slide together with that slide's own source
 * CommentAuthorsPart; the first slide that has comments triggers ensureGlobalCommentAuthors, which
 * creates the shared list and attaches it to the output's main presentation part. Authors from
 * different sources are matched by name: an unseen name gets a copied author with a fresh id from
 * getNextId, and each comment takes the next index after its author's lastIdx.
 */
package com.seltario.merge.pptx;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTComment;
import org.pptx4j.pml.CTCommentAuthor;
import org.pptx4j.pml.CTCommentAuthorList;
import org.pptx4j.pml.CTCommentList;

public class SlideCommentHandler {

	protected SlideCommentHandler(PresentationMLPackage pkgOUT) {
		this.pkgOUT = pkgOUT;
	}
	
	PresentationMLPackage pkgOUT;
	
	 /* Consolidate authors into global comment authors, which
	  * are written on the CommentAuthorsPart
	  * of the output presentation.
	  */
	 
	Map<String, CTCommentAuthor> commentAuthors = null;
	/**
	 * Created together with commentAuthors and holds the same author objects that map indexes by
	 * name, so changes made through either are seen by both.
	 */
	CTCommentAuthorList globalCommentAuthorList;
	
	/**
	 * The null check on commentAuthors means the part is created and attached to the output
	 * package only once, however many slides are handled.
	 */
	private void ensureGlobalCommentAuthors() throws InvalidFormatException {		
		if (commentAuthors==null) {
			commentAuthors = new HashMap<String, CTCommentAuthor>();
			CommentAuthorsPart cap = new CommentAuthorsPart();
			globalCommentAuthorList = new CTCommentAuthorList();
			cap.setContents(globalCommentAuthorList);
			
			pkgOUT.getMainPresentationPart().addTargetPart(cap);			
		}
	}
	
	// This should be called for each source slide, since
	// comment author ids are only significant within a presentation
	protected void handleComments(SlidePart sp, 
			CommentAuthorsPart localCommentAuthorsPart) throws Docx4JException {
	
		if (sp.getCommentsPart()!=null) {
			
			ensureGlobalCommentAuthors();
			
						
			// Source author ids are resolved against this slide's own source list before any
			// global lookup, so equal ids from two presentations do not clash.
			Map<Long, CTCommentAuthor> localAuthors = mapLocalAuthors(localCommentAuthorsPart);
			
			CTCommentList ctCommentList = sp.getCommentsPart().getContents();
			for( CTComment comment : ctCommentList.getCm() ) {
				
				// Handle authorId
				CTCommentAuthor localAuthor = localAuthors.get( comment.getAuthorId() );
				
				// Two source authors with the same name collapse into one global author, even if
				// their ids differ.
				CTCommentAuthor globalAuthor = commentAuthors.get(localAuthor.getName()); 
				
				if (globalAuthor==null) {
					// Have to copy the author (map stores by reference)
					
					globalAuthor = XmlUtils.deepCopy(localAuthor, Context.jcPML);
					// Resetting to 0 gives this author's first merged comment index 1.
					globalAuthor.setLastIdx(0); // we'll start at 1 below
					globalAuthor.setId(getNextId());
					
					globalCommentAuthorList.getCmAuthor().add(globalAuthor);
					commentAuthors.put(globalAuthor.getName(), globalAuthor);					
				}
				
				comment.setAuthorId(globalAuthor.getId());
				
				// Handle @idx
				long idx = globalAuthor.getLastIdx()+1;
				// An author whose lastIdx is 2 gives this comment idx 3 and then stores 3, so
				// numbering continues across slides and sources.
				comment.setIdx(idx);
				globalAuthor.setLastIdx(idx);	
				
			}
			
		}
	}

	private Map<Long, CTCommentAuthor> mapLocalAuthors(
			CommentAuthorsPart localCommentAuthorsPart) throws Docx4JException {
				
		Map<Long, CTCommentAuthor> localAuthors = new HashMap<Long, CTCommentAuthor>();
		
		CTCommentAuthorList localCommentAuthorList = localCommentAuthorsPart.getContents();
		
		for (CTCommentAuthor commentAuthor : localCommentAuthorList.getCmAuthor() ) {
			// If two entries share an id, the later one wins.
			localAuthors.put(commentAuthor.getId(), commentAuthor);
		}
		
		return localAuthors;
	}
	
	// Next author id not yet used in the global author list
	private long nextId = -1;
	/**
	 * nextId persists between calls, so ids are never reused; with ids 0 and 1 already present,
	 * the first call steps through 0 and 1 and returns 2.
	 */
	public long getNextId() {
		do {
			nextId++;
		} while (isIdOccupied(nextId) );
		return nextId;
	}
	
	public boolean isIdOccupied(long id) {
		for (CTCommentAuthor commentAuthor : globalCommentAuthorList.getCmAuthor() ) {
			if (commentAuthor.getId()==id) return true;
		}
		return false;
	}


	
}
