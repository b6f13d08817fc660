/*
 * Renames a presentation's slide parts, and the parts reached from them through relationships, by
 * putting "p<presN>_" before each file name. doIt walks the main presentation part's
 * relationships: each slide is renamed and passed to handleSlideRels, and every other target goes
 * to handleRels, which recurses. Each rename re-keys the part in the package's part map, moves its
 * content-type override and rewrites the relationship target relative to its source part. The
 * handledAlready set is shared by all three walkers, so a part reached along several paths is
 * processed once.
 */
package com.seltario.merge.pptx;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create one instance per package and presentation number, then call doIt once; handledAlready
 * keeps state between the recursive calls of that run.
 */
public class SlideRenamer {
			
	protected static Logger log = LoggerFactory.getLogger(SlideRenamer.class);  
	
	public SlideRenamer(PresentationMLPackage pmlPkg, int presN) {
		this.pmlPkg = pmlPkg;
		this.presN = presN;
	}
	
	PresentationMLPackage pmlPkg;
	int presN;
	
	/**
	 * Parts whose relationships have been processed; membership relies on Part's equals and
	 * hashCode.
	 */
	protected Set<Part> handledAlready = new HashSet<Part>();
	
	/**
	 * Only relationships of the main presentation part start a walk, so parts that no chain of
	 * relationships reaches from it keep their names.
	 */
	public void doIt() {
		
		// For each rel in the presentation.xml rels file
		
		// where it is a relationship to a slide
		// namely r.getType() = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide"
		// add a prefix to the name of the slide part
		
		// Then look at the relationships in the slide.
		
		// Then for each relationship in another relationships part
		// change the name, eg media1.jpeg gets changed to p3_media1.jpeg
				
		RelationshipsPart rp = pmlPkg.getMainPresentationPart().getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship() ) {
			
			if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide")) {
				log.info(".. rel " + r.getTarget() );
				
				Part p = rp.getPart(r);
				// A slide lands in this set only through handleSlideRels, so a second relationship
				// to the same slide part is skipped rather than prefixed twice.
				if (handledAlready.contains(p) ) {
					log.warn("already handled " + r.getTarget() );
					continue;
				}
				// Slide part 
				
				log.info("renaming " + r.getTarget() );
				try {
					PartName oldPartName = p.getPartName();
					PartName newPartName = getNewPartName(oldPartName);
					p.rename(newPartName);
					// The target is recomputed from the part's new name, relative to the main
					// presentation part that owns this relationship.
					r.setTarget( relative(pmlPkg.getMainPresentationPart(), p.getPartName().getURI()) );
					
					// Registers the part under its new name in the package's part map, which is
					// keyed by PartName.
					pmlPkg.getParts().getParts().put(newPartName, p);
					
					// Map the content type
					mapContentType(oldPartName.getURI(), newPartName.getURI());
					
				} catch (InvalidFormatException e) {
					log.error(e.getMessage(), e );
				}
				// Runs even if the rename above threw, so the slide's own targets are still
				// processed.
				handleSlideRels( (SlidePart)p );
			} else {
				// optional slideLayout, slideMaster, and any other level 1 part
				log.info("NOT renaming " + r.getTarget() );
				// Layouts, masters and similar targets keep their names, but handleRels still
				// renames what they point to.
				handleRels(rp.getPart(r) ); 
			}
		}
		
	}

	/**
	 * Renames each internal target of one slide except its slide layout, recursing into each
	 * renamed part, and points the notes slide's back-relationship at the slide's new name.
	 */
	private void handleSlideRels( SlidePart slidePart) {
		
		handledAlready.add(slidePart);
		
		log.info("Renaming rels of " + slidePart.getPartName() );
		RelationshipsPart rp = slidePart.getRelationshipsPart(); 
		
		for ( Relationship r : rp.getRelationships().getRelationship() ) {
			
			log.info(".. rel " + r.getTarget() );
			
			String oldTarget = r.getTarget();
			
			// External targets are URLs rather than parts of the package, so there is nothing to
			// rename.
			if (r.getTargetMode()!=null && r.getTargetMode().equals("External")) {
				// ignore
			} else if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout") ) {
				// don't rename the slide layout
							
			} else {
				
				Part p = rp.getPart(r);				
				// A part shared by several slides, such as one image, is renamed on its first
				// visit only.
				if (handledAlready.contains(p) ) {
					log.info(".. already handled; " + r.getTarget() );
				} else if (p==null) {
					// Target part wasn't loaded; just retarget the rel to the new name
					log.info("This code not dead!" + r.getTarget() );
					URI uri=null;
					try {
						// With no loaded part, the relative target is resolved against the slide's
						// URI to get an absolute part name; only the relationship is rewritten.
						uri = URIHelper.resolvePartUri(slidePart.getPartName().getURI(), new URI(r.getTarget()) );
					} catch (URISyntaxException e3) {
						log.error("Cannot convert " + r.getTarget() + " in a valid relationship URI-> ignored", e3);
						continue;
					} 
					
					try {
						
						PartName newPartName = getNewPartName(new PartName(uri, true));
						r.setTarget( relative(slidePart, newPartName.getURI()) );
						
						log.info( oldTarget + " was missing; Altered rel target to " + r.getTarget());
						
					} catch (InvalidFormatException e1) {
						log.error("Couldn't get part using PartName: " + uri, e1);
					} 
					
				} else {

					log.debug("Partname: " + p.getPartName().getName());
					try {
						PartName oldPartName = p.getPartName();
						PartName newPartName = getNewPartName(p.getPartName());
						p.rename(newPartName);
						
						r.setTarget( relative(slidePart, p.getPartName().getURI()) );
						
						log.info( oldTarget + "  rel retargeted to " + r.getTarget() );
						
						pmlPkg.getParts().getParts().put(newPartName, p);
						
						// Map the content type
						mapContentType(oldPartName.getURI(), newPartName.getURI());
						
					} catch (InvalidFormatException e) {
						e.printStackTrace();
					} 
					
					// Recurses so that the renamed part's own targets are prefixed too.
					handleRels(p); 	
				}			
			}
			
			/* The notes slide may also have a relationship back to the slide,
			 * so point it at the slide's new name.
			 */

			NotesSlidePart nsp = slidePart.getNotesSlidePart();
			// The notes slide's relationship of type slide is retargeted relative to the notes
			// part, using the slide's name after renaming.
			if (nsp!=null) {
				Relationship dodgySlideRel 
					= nsp.getRelationshipsPart().getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide");
				if (dodgySlideRel==null) {
					log.info(nsp.getPartName().getName() + " does not point to a slide");
				} else {
					dodgySlideRel.setTarget( relative(nsp, slidePart.getPartName().getURI() ) );							
				}
			}
		}		
						
	}
	
	
	/**
	 * Recursive walker for any non-slide part: null or already-seen parts return at once, and the
	 * part is marked before its relationships are read, so cycles end.
	 */
	private void handleRels(Part somePart) {
		
		if (somePart==null) {
			return;
		}
		if (handledAlready.contains(somePart) ) {
			return;
		}
		handledAlready.add(somePart);
		
		log.info("Renaming rels of " + somePart.getPartName() );
		RelationshipsPart rp = somePart.getRelationshipsPart(); 
		
		for ( Relationship r : rp.getRelationships().getRelationship() ) {
			
			log.info(".. rel " + r.getTarget() );
			
			// External targets are skipped; layout and master targets are followed but keep their
			// names; slide, notes master and theme targets are neither renamed nor followed.
			if (r.getTargetMode()!=null && r.getTargetMode().equals("External")) {
				// ignore
				continue;
			} else if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout") 
					|| r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster") ) {
				// don't mangle these	
												
				handleRels(rp.getPart(r) );
				
			} else if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide")
					|| r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout")
					|| r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster")
					|| r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/notesMaster")
					|| r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme") ) {
				
				// Not renamed here
				
				continue;
			} else {
				
				Part p = rp.getPart(r);
					
				
				String oldTarget = r.getTarget();
				
				if (handledAlready.contains(p) ) {
					log.info(".. already handled; " + r.getTarget() );
					
				} else if (p==null) {
					// Target part wasn't loaded; just retarget the rel to the new name
					log.info("This code not dead!" + r.getTarget() );
					URI uri=null;
					try {
						// Resolves the relative target against this part's URI, as handleSlideRels
						// does for slides, and rewrites only the relationship target.
						uri = URIHelper.resolvePartUri(somePart.getPartName().getURI(), new URI(r.getTarget()) );
					} catch (URISyntaxException e3) {
						log.error("Cannot convert " + r.getTarget() + " in a valid relationship URI-> ignored", e3);
						continue;
					} 
					
					try {
						
						PartName newPartName = getNewPartName(new PartName(uri, true));
						r.setTarget( relative(somePart, newPartName.getURI()) );
						
						log.info( oldTarget + " was missing; Altered rel target to " + r.getTarget());
						
					} catch (InvalidFormatException e1) {
						log.error("Couldn't get part using PartName: " + uri, e1);
					} 
					
				} else {

					try {
						PartName oldPartName = p.getPartName();
						PartName newPartName = getNewPartName(p.getPartName());
						p.rename(newPartName);
						
						r.setTarget( relative(somePart, p.getPartName().getURI()) );
						
						log.info( oldTarget + "  rel retargeted to " + r.getTarget() );
						
						pmlPkg.getParts().getParts().put(newPartName, p);
						
						// Map the content type
						mapContentType(oldPartName.getURI(), newPartName.getURI());
						
					} catch (InvalidFormatException e) {
						e.printStackTrace();
					} 
					
					// Marking happens at the top of the recursive call, so revisiting a part is
					// cut off there.
					handleRels(p); // handle its rels; eg if that part is a chart, handle the rels of the chart
				}			
			}
		}				
	}
	
	
	/**
	 * @param oldPartName
	 * @param newPartName
	 */
	private void mapContentType(URI oldPartName, URI newPartName) {
		ContentTypeManager ctm = pmlPkg.getContentTypeManager();
		CTOverride override = ctm.getOverrideContentType().remove(oldPartName);

		if (override==null) {
			/* No override for this part; nothing to map
			 */
			
			
		} else {
			override.setPartName(newPartName.toASCIIString());
			ctm.addOverrideContentType(newPartName, override);			
		}
	}

	/**
	 * Returns the target as a path relative to the source part's name. When the source is the
	 * package root "/", a leading slash is dropped, so the target does not start with "/".
	 */
	private String relative(Part sourceP, URI tobeRelativized) {
		
		URI relativizeAgainst = sourceP.getPartName().getURI();
		
		log.debug("Relativising target " + tobeRelativized + " against source " + relativizeAgainst );
		
		String target = URIHelper.relativizeURI(relativizeAgainst, tobeRelativized).toString();
		
		if (relativizeAgainst.getPath().equals("/") && target.startsWith("/")) {
			target = target.substring(1);
		}
		
		log.debug("Result " + target );
		return target;
		
	}


	/**
	 * Keeps the folder and prefixes the file name: with presN 3, /ppt/slides/slide2.xml becomes
	 * /ppt/slides/p3_slide2.xml.
	 */
	private PartName getNewPartName(PartName existing) throws InvalidFormatException {
		
		String existingName = existing.getName();
		
		// eg /ppt/slides/slide2.xml
		
		String prefix = existingName.substring(0, existingName.lastIndexOf("/")+1);
		String suffix = existingName.substring(existingName.lastIndexOf("/")+1);
		
		PartName newPartName;
		
		// Now change slideN.xml to p<presentationNumber>_slideN.xml	
		newPartName = new PartName(prefix + "p" + presN +"_" + suffix);								

		log.info( existingName + " --> " + newPartName ); 
		
		return newPartName;
		
	}

	/**
	 * Loads pptx-basic.pptx from the working directory, prefixes its parts with p3_, and saves the
	 * result as OUT.pptx in the same directory.
	 */
	public static void main(String[] args) throws Exception {
		
		PresentationMLPackage pkg = (PresentationMLPackage) OpcPackage
				.load(new File(System.getProperty("user.dir") + "/pptx-basic.pptx"));
		
		SlideRenamer sr = new SlideRenamer(pkg,3);
		sr.doIt();
		
		SaveToZipFile saver = new SaveToZipFile(pkg);
		saver.save(new File(System.getProperty("user.dir") + "/OUT.pptx") );
	}

}
