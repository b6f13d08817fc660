package com.seltario.merge.pptx;

import java.util.HashMap;
import java.util.List;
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

public class CommentAuthorMerger {
		 		
	PresentationMLPackage presentationPackage;
	
	Map<String, CTCommentAuthor> authorsByName = null;
	CTCommentAuthorList authorList;
	
	protected CommentAuthorMerger(PresentationMLPackage presentationPackage) {
		super();
		this.presentationPackage = presentationPackage;
	}

    private void ensureAuthorList() throws InvalidFormatException  {
    	
    	if (authorsByName!=null) return;
    	
    	authorsByName = new HashMap<String, CTCommentAuthor>();
    	   			    			
		CommentAuthorsPart commentAuthorsPart = new CommentAuthorsPart();
		authorList =  new CTCommentAuthorList();
	    commentAuthorsPart.setContents(authorList);
		presentationPackage.getMainPresentationPart().addTargetPart(commentAuthorsPart);
		
		
	}
		
	protected void mergeComments(SlidePart sourceSlidePart, CommentAuthorsPart sourceCommentAuthorsPart) throws Docx4JException {
		
		if (sourceSlidePart.getCommentsPart()==null) {
			// there are no comments on this slide
			return;
		}
		//Get the target's list of authors
		ensureAuthorList();

	    Map<Long, CTCommentAuthor> sourceAuthorsById = indexAuthorsById(sourceCommentAuthorsPart);
		   
		// Now if need be:
	    // 	For each comment author referenced by this part,
		//				 if they don't already exist in the list of target comment authors, 
		//				 copy them over as well
	    // And for every comment
	    //       update the author id and the comment index
		
		List<CTComment> commentList = sourceSlidePart.getCommentsPart().getContents().getCm();
		for (CTComment comment : commentList) {
			
			// Get the comment's author
			CTCommentAuthor comment_author = sourceAuthorsById.get(comment.getAuthorId());

			// Is this author already there in the target?
			CTCommentAuthor targetAuthor = authorsByName.get(comment_author.getName() );
			
			if (targetAuthor==null) {
				
				// Do the copying
				targetAuthor =  XmlUtils.deepCopy(comment_author, Context.jcPML);
				targetAuthor.setLastIdx(0);
				targetAuthor.setId(nextAuthorId());
				authorList.getCmAuthor().add(targetAuthor);
				authorsByName.put(targetAuthor.getName(), targetAuthor);
				
			}
			
				// Update comment linkage
			comment.setAuthorId(targetAuthor.getId() );
			//Update comment index
			long nextIdx = targetAuthor.getLastIdx()+1;
			
			comment.setIdx(nextIdx);
			targetAuthor.setLastIdx( nextIdx);
		}
		
	}
	
	
	/**
	 * Index the CTCommentAuthor's by ID
	 */
	private Map<Long, CTCommentAuthor> indexAuthorsById(CommentAuthorsPart commentAuthorsPart) throws Docx4JException {
		
		Map<Long, CTCommentAuthor> authorsById = new HashMap<Long, CTCommentAuthor>();
		List<CTCommentAuthor> catList = commentAuthorsPart.getContents().getCmAuthor();
		for(CTCommentAuthor nextAuthor : catList ) {
			authorsById.put(nextAuthor.getId(), nextAuthor);
		}
		return authorsById;
	}

	public long nextAuthorId() {
		
		do {
			nextId++;
		} while (hasAuthorId(nextId));
		
		return nextId;
	}
	private long nextId = -1;

	public boolean hasAuthorId(long id) {
		
		for (CTCommentAuthor ca : authorList.getCmAuthor() ) {
			if (ca.getId()==id) return true;
		}
		return false;
	}	
	

}
