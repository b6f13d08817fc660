/*
 * Traversal callback that gathers the header and footer references it reaches in a
 * WordprocessingML tree into two lists, in visit order. getChildren narrows the walk. Text is a
 * leaf, a paragraph exposes only a section-properties element in its properties, and section
 * properties expose only their header and footer references. Content controls and the body expose
 * their block or run content. Any other object falls back to its first declared method that
 * returns java.util.List.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.Body;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderFooterReferenceFinder extends TraversalUtil.CallbackImpl {

	protected static Logger log = LoggerFactory.getLogger(HeaderFooterReferenceFinder.class);
	
	List<HeaderReference> headers = new ArrayList<HeaderReference>();
	List<FooterReference> footers = new ArrayList<FooterReference>();
	
	@Override
	public List<Object> apply(Object o) {
		
		if (o instanceof  HeaderReference) {
			headers.add( (HeaderReference)o );
		} else if (o instanceof  FooterReference) {
			footers.add( (FooterReference)o );
		} 
		
		return null;
		
	}

	/**
	 * Children to traverse when looking for header and footer references.
	 */
	@Override
	public List<Object> getChildren(Object o) {
		if (o instanceof Text) {
			// You'll get St_XmlName
			return null; 
		} else if (o instanceof java.util.List ) {
			return ((java.util.List)o);
		} else if (o instanceof P) {
			
			// there will be none on a P, unless this one used sectPr for next section
			P p = (P)o;
			// Only a paragraph whose properties hold a sectPr can lead to references; wrapping
			// that sectPr in a one-element list lets the walk reach it.
			if (p.getPPr()==null 
					|| p.getPPr().getSectPr()==null) {
				return null;								
			} else {
				List<Object> artificialList = new ArrayList<Object>();
				artificialList.add(p.getPPr().getSectPr() );
				return artificialList;
			} 		
			
		} else if (o instanceof SectPr) {
			List<Object> artificialList = new ArrayList<Object>();
			artificialList.addAll(((SectPr)o).getEGHdrFtrReferences() );
			return artificialList;
		} else if (o instanceof SdtBlock) {
			try {
				Method sdtContentMethod = o.getClass().getMethod("getSdtContent" );
				Object sdtContent = sdtContentMethod.invoke(o);
				Method getContent;
				// The declared return type of getSdtContent picks the accessor: a ContentAccessor
				// type means getContent, otherwise getEGContentBlockContent. If reflection throws,
				// the stack trace is printed and control continues to the generic list search
				// below.
				if( sdtContentMethod.getReturnType().getName().contains("ContentAccessor") ) {
					getContent = sdtContent.getClass().getMethod("getContent" );					
				} else {
					getContent = sdtContent.getClass().getMethod("getEGContentBlockContent" );										
				}
				return (List)getContent.invoke(sdtContent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (o instanceof SdtContentBlock) {
			return ((SdtContentBlock)o).getEGContentBlockContent();
		} else if (o instanceof SdtRun) {
			try {
				Method sdtContentMethod = o.getClass().getMethod("getSdtContent" );
				Object sdtContent = sdtContentMethod.invoke(o);
				Method getContent;
				// Same as the block case, with getParagraphContent as the other accessor for
				// inline content.
				if( sdtContentMethod.getReturnType().getName().contains("ContentAccessor") ) {
					getContent = sdtContent.getClass().getMethod("getContent" );					
				} else {
					getContent = sdtContent.getClass().getMethod("getParagraphContent" );										
				}
				return (List)getContent.invoke(sdtContent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (o instanceof Body) {
			return ((Body)o).getEGBlockLevelElts();		
		} 
		
		/* TODO: Could test ParagraphAccessor?  Other accessors? */
		
		// Otherwise, use the first declared method which returns a List
		try {
			// getDeclaredMethods skips inherited methods and returns them in no fixed order, so
			// with several List-returning methods the one walked is not fixed. The return type
			// must be exactly java.util.List. A method that needs arguments throws on invoke,
			// which is printed and ends the search with null.
			Method[] methods = o.getClass().getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				if (method.getReturnType().getName().equals("java.util.List")) {
					return (List)method.invoke(o);
				}
			}						
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		log.debug(".. no list member in " + o.getClass().getName() );
		return null;
	}			
}
