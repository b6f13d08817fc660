package com.seltario.merge.pptx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.docx4j.events.JobIdentifier;
import org.docx4j.events.WellKnownJobTypes;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.JaxbPmlPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.pml.CTPlaceholder;
import org.pptx4j.pml.Shape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: create a PresentationBuilder,
 * then call addSlideRange for each of your
 * source presentations.
 * 
 *         when done, call getResult()
 *         
 */
public class PresentationBuilder {

    protected static Logger log = LoggerFactory.getLogger(PresentationBuilder.class);
    /**
     * Layout and theme diagnostics log under ThemeTreatment's category, so they can be switched on
     * apart from this class's log.
     */
    protected static Logger layoutDiagnostics = LoggerFactory.getLogger(ThemeTreatment.class);
	
	private JobIdentifier jobIdentifier = WellKnownJobTypes.MERGE;
	public void setJobIdentifier(JobIdentifier jobIdentifier) {
		this.jobIdentifier = jobIdentifier;
	}    

        private PresentationMLPackage pkgOUT;
        private SlideCommentHandler slideCommentHandler;
        
    /**
     * This is static, so the setting is shared by every builder.
     */
    private static boolean conserveMemory = true;
    
    private Map<String, SlideLayoutPart> layouts;
    
    private Map<String, SlideMasterPart> mastersByName;

    private ThemeTreatment themeTreatment = ThemeTreatment.IGNORE;
    
    public void setThemeTreatment(ThemeTreatment themeTreatment) {
        this.themeTreatment = themeTreatment;
    }
    

    
    /**
     * To use this method, the source pptx are loaded before calling
     * this method.
     */
	@Deprecated
	public static PresentationMLPackage merge(List<PresentationMLPackage> pmlPkgs) throws Docx4JException, MergePptxException {
		
        List<SlideRange> sources = new ArrayList<SlideRange>();
        for( PresentationMLPackage pmlPkg : pmlPkgs ) {
        	sources.add(new SlideRange(pmlPkg));
        }        
        
        return new PresentationBuilder().mergeSlideRanges(sources);
	}
	
	private void removeSlides(PresentationMLPackage pmlPkg) {
    		
		log.info("\n\n removeSlides \n\n");
    		
		MainPresentationPart presentation = pmlPkg.getMainPresentationPart();
		RelationshipsPart rels = presentation.getRelationshipsPart();
		org.pptx4j.pml.Presentation.SldIdLst sldIdLst = presentation.getJaxbElement().getSldIdLst();

		// The rIds are needed to drop the relationships, so this runs before the id list is
		// cleared.
		for ( org.pptx4j.pml.Presentation.SldIdLst.SldId sldId : sldIdLst.getSldId() ) {
			String relId = sldId.getRid();
			Relationship r = rels.getRelationshipByID(relId);			
			rels.removeRelationship(r);
		}
		sldIdLst.getSldId().clear();
	
		
		// Also remove all slide parts (and their comments)
		List<Part> deletions = new ArrayList<Part>();
		for (Part p : pmlPkg.getParts().getParts().values() ) {
			if (p instanceof SlidePart) {
				if (((SlidePart)p).getCommentsPart()!=null ) {
					deletions.add(((SlidePart)p).getCommentsPart());
				}
				deletions.add(p);
			}
		}
		for (Part p : deletions ) {
			pmlPkg.getParts().getParts().remove(p.getPartName());
		}		
	}
	
	
	private void removeNotes(PresentationMLPackage pmlPkg) {
        	
		log.info("\n\n removeNotes \n\n");

		List<Part> deletions = new ArrayList<Part>();
		for (Part p : pmlPkg.getParts().getParts().values() ) {
			if (p instanceof NotesSlidePart) {
				deletions.add(p);
			}
		}
		for (Part p : deletions ) {
			pmlPkg.getParts().getParts().remove(p.getPartName());
		}			
	}
	
	private void removeCommentAuthorsPart(PresentationMLPackage pmlPkg) {
		
		MainPresentationPart presentation = pmlPkg.getMainPresentationPart();
		CommentAuthorsPart cap = presentation.getCommentAuthorsPart();
		
		if (cap==null) return;
		
		log.info("\n\n removeCommentAuthorsPart \n\n");

		presentation.getRelationshipsPart().removePart(cap.getPartName());
	}	
	
	private void initLayouts() {
		layouts = new HashMap<String, SlideLayoutPart>();
		
		// Register the layouts in the new pkg
		for (Part p : pkgOUT.getParts().getParts().values() ) {
			if (p instanceof SlideLayoutPart) {
			    String layoutName = getQualifiedLayoutName((SlideLayoutPart)p); 
			    layoutDiagnostics.info("Registering layout: " + layoutName );
				// Layouts sharing a qualified name overwrite each other here, and which one
				// survives depends on map iteration order.
				layouts.put(layoutName, (SlideLayoutPart)p);
			}
		}		
	}
	
	private void initMasters() {
	    mastersByName = new HashMap<String, SlideMasterPart>();
		
		// Register the masters in the new pkg
		for (Part p : pkgOUT.getParts().getParts().values() ) {
			if (p instanceof SlideMasterPart) {
			    SlideMasterPart master = (SlideMasterPart)p;
			    String namespace = getLayoutNamespace(master);
			    // A master without a theme is not registered, so it is never found by theme name.
			    if (namespace!=null) {
			        mastersByName.put(namespace, master);
	                layoutDiagnostics.info("Registered master: " + namespace + ", " + master.getPartName().getName());
			    }
			}
		}		
	
	}
	
	
	
	private int slideRangeCounter = 0;
	
	public void addSlideRange(SlideRange slideRange) throws Docx4JException {
		    	

    		PresentationMLPackage srcPkg = slideRange.getUnderlyingPkg();
    		
    		// Only the first range seeds pkgOUT. The counter is incremented only after
    		// appendSlideRange returns, so if the first append throws, the next call seeds again.
    		if ( slideRangeCounter==0) {
    			initFromFirstPkg(srcPkg);
    		}
    		
    		MergePptxStartEvent addRangeStartEvent = new MergePptxStartEvent(jobIdentifier, slideRange);			
			addRangeStartEvent.publish();
			
			
            appendSlideRange(slideRange);
            
			slideRangeCounter++;
			
            // Update content types                
            ContentTypeCopier.copyContentTypes(slideRange.getUnderlyingPkg().getContentTypeManager(),
                            pkgOUT.getContentTypeManager());
            
            if (conserveMemory) {
            	new MergePptxEventFinished(addRangeStartEvent).publish();
            	srcPkg = null;
            	slideRange = null;
            } else {            	
            	new MergePptxEventFinished(addRangeStartEvent).publish();
            }
            
	}
	
	private void initFromFirstPkg(PresentationMLPackage firstPkg) throws Docx4JException {

		MergePptxStartEvent mergeStartEvent = new MergePptxStartEvent(jobIdentifier);			
		mergeStartEvent.publish();

		layoutDiagnostics.info("themeTreatment setting: " + themeTreatment.toString());

		OpcPackage result = null;
		
		log.info("\n\nCreate target pkg\n");
		
		// Copy the first package by saving it and loading it again
			ByteArrayOutputStream baos = new ByteArrayOutputStream();			
			SaveToZipFile saver = new SaveToZipFile(firstPkg);
			saver.save(baos);
			
			byte[] template = baos.toByteArray();
			result = OpcPackage.load(new ByteArrayInputStream(template));
            		
	       pkgOUT = (PresentationMLPackage)result;
        
           // The handler is created before the comment authors part is removed from pkgOUT.
           slideCommentHandler = new SlideCommentHandler(pkgOUT);
                        
           // Only the masters, layouts and themes of the first package are kept. Every slide,
           // including those of the first range, is appended later by appendSlideRange.
           removeSlides(pkgOUT);
           removeNotes(pkgOUT);
           removeCommentAuthorsPart(pkgOUT);
        
           // These maps are built after the removals, so they reflect pkgOUT's remaining parts.
           // Layouts and masters from later ranges are added by importLayout.
           initLayouts(); // of pkgOUT
           initMasters(); // of pkgOUT
           // NB subsequent slide ranges may have additional slide layouts.
		
	}
	
	/**
	 * To use this method, the source pptx are loaded before calling
	 * this method.
	 * 
	 * Use addSlideRange instead
	 */
	@Deprecated
	public PresentationMLPackage mergeSlideRanges(List<SlideRange> slideRanges) throws Docx4JException {
		
		if ( slideRanges.size()>0 ) {
			for (Iterator<SlideRange> iter = slideRanges.iterator(); iter.hasNext(); ) {
				SlideRange slideRange = iter.next();
                addSlideRange( slideRange );
                // With conserveMemory set, the caller's list is emptied as it is consumed and
                // cannot be passed in again.
                if (conserveMemory ) {
                    iter.remove();
                }
			}
			
		}
		
		return getResult();		
		
	}
	
    /**
     * Get the result.  If using addSlideRange, and conserveMemory, 
     * this should not be called more than once.
     */
    public PresentationMLPackage getResult() {

    	/*
    	 * When done adding slides, strip unused parts
    	 */

        log.info("\n\nStrip unused parts\n");
        SlideLayoutStripper stripper = new SlideLayoutStripper();
        stripper.doIt(pkgOUT);        
        SlideMasterStripper masterStripper = new SlideMasterStripper();
        masterStripper.doIt(pkgOUT);          
        
        
        // Each call to getResult strips parts again and publishes another finished event.
        new MergePptxEventFinished(jobIdentifier).publish();
        
		return pkgOUT;
    }
	    
	
	
	private void appendSlideRange(SlideRange slideRange) throws InvalidFormatException {

		log.info("\n\n appendSlideRange  \n\n" );
		
		for (SlidePart sp : slideRange.getContents() ) {
			
		    layoutDiagnostics.info(sp.getPartName().getName());
			// Add it to pkgOUT's part hierarchy,
			// overwriting existing parts by name
	        pkgOUT.getMainPresentationPart().addSlideIdListEntry(
	                sp,
	                org.docx4j.openpackaging.parts.relationships.RelationshipsPart.AddPartBehaviour.OVERWRITE_IF_NAME_EXISTS);
			
	        handleLayout(sp); 
			
			// Notes slide handling
            NotesSlidePart nsp = sp.getNotesSlidePart();
            if (nsp!=null) {
                // Fix the zany rel
                Relationship dodgySlideRel = nsp.getRelationshipsPart().getRelationshipByType(
                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide");
                
                // A missing back-relationship is only logged; the notes slide is still pointed at
                // sp below.
                if (dodgySlideRel==null) {
                    
                    log.info(nsp.getPartName().getName() + " does not point to a slide");
                    
                } else {
                    // The source rel targets the slide in its original package. It is replaced by
                    // a rel to sp as placed in pkgOUT.
                    nsp.getRelationshipsPart().removeRelationship( dodgySlideRel);
                }
                nsp.addTargetPart(sp);
    			
    			// The override registers the notes part's content type in pkgOUT.
    			pkgOUT.getContentTypeManager().addOverrideContentType(nsp.getPartName().getURI(), nsp.getContentType());                
			}
            
            
            
            // Comments
            try {
                // Comment authors come from the range's own package, because pkgOUT's part was
                // removed at init. This may be null when the source has none.
                slideCommentHandler.handleComments(sp, 
                				slideRange.getUnderlyingPkg().getMainPresentationPart().getCommentAuthorsPart());
            } catch (Docx4JException e) {
                log.error(e.getMessage(), e);
                // The exception is rewrapped because this method declares only
                // InvalidFormatException.
                throw new InvalidFormatException(e.getMessage(), e);
            }

            // Retargeting runs per slide, after its layout, notes and comments are settled.
            if (conserveMemory) {
    			PptxPartMerger partMerger = new PptxPartMerger(pkgOUT);
            	partMerger.copySlideRelationships(sp);
            }
            
		}

	}


    /**
     * Point the slide at a layout in pkgOUT, importing the layout if necessary.
     * 
     * @param sp, presented with layout it should use
     */
    private void handleLayout(SlidePart sp) throws InvalidFormatException {
        
        // Handle layout
		
		// Get the layout, relative to the pkgIn
		Relationship layoutRel = sp.getRelationshipsPart().getRelationshipByType(
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout" );
		
		if (layoutRel==null) {
		    
			// A slide with no layout rel is left as it is, and its notes and comments are still
			// processed by the caller.
			log.error("No layout for slide " + sp.getPartName().getName() );
			layoutDiagnostics.info("No layout for slide " + sp.getPartName().getName() );
			return;
		}
        SlideLayoutPart slideLayoutPart = (SlideLayoutPart)sp.getRelationshipsPart().getPart(layoutRel);
		
		//.. which layout should we be using?
		String layoutName = getQualifiedLayoutName(slideLayoutPart);
		layoutDiagnostics.info("Uses layout " + layoutName);
		
        // Check whether we need to relocate the layout to pkgOut
		SlideLayoutPart newLayout = layouts.get(layoutName);
		if (newLayout==null) {
		    layoutDiagnostics.info(".. which we need to add ");
			importLayout(sp, layoutRel, slideLayoutPart);
		} else {
		    layoutDiagnostics.info(".. which is already present  (in " +newLayout.getPartName().getName() );
			// The layout is already present in pkgOut; use it
			// But we need the relID for newLayout, relative to sp
			
			sp.getRelationshipsPart().removeRelationship(layoutRel);			
			sp.addTargetPart(newLayout, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
            
            // Slides can override the frame positions on the layout.
			// In so doing, they identify the layout placeholder
			// by its type and idx.
			// If a slide does this, and is sourced from slide range 2
			// +, the placeholder's idx may not match the reused layout
			// (ie the one for slide range 1); 
			// in this case, we need to set the placeholder's idx.
            if (sp.getJaxbElement()==null || sp.getJaxbElement().getCSld() == null
                    || sp.getJaxbElement().getCSld().getSpTree() == null) {
                log.info("Slide has no shape tree");
                return;
            }		
            for (Object o : sp.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame() ) {
                
                if (o instanceof Shape) {
                	Shape shape = (Shape)o;
                    if (shape.getNvSpPr()!=null && shape.getNvSpPr().getNvPr()!=null && shape.getNvSpPr().getNvPr().getPh()!=null ) {
                        CTPlaceholder ph = shape.getNvSpPr().getNvPr().getPh();
                        // Only placeholders with a positive idx are checked; an idx of 0 is left
                        // untouched.
                        if (ph.getIdx()>0) {
                            /*
                             *  This may be a shape taken from a different layout,
                             *  so lets verify that its type:idx pair match a 
                             *  type:idx pair from some shape in the new layout. 
                             *  If not, set the idx to some value we know is in
                             *  the layout.
                             */
                            
                            if (ph.getType()==null) {
                                log.warn("Placeholder " + ph.getIdx() + " has no type; can't check it.");
                                continue;
                            }
                            
                            if (newLayout.getJaxbElement()==null || newLayout.getJaxbElement().getCSld() == null ||
                                newLayout.getJaxbElement().getCSld().getSpTree() == null) {
                                log.warn("SlideLayout has no shape tree");
                                // A layout with no shape tree offers nothing to match against, so
                                // the idx is cleared.
                                ph.setIdx(null);
                                continue;
                            }
                            
                            // -1 means no layout placeholder of the same type has been seen yet,
                            // and the first one found becomes the fallback. For example, a slide
                            // body placeholder with idx 13 checked against a layout whose body
                            // placeholders have idx 1 and 2 gets idx 1. Against a layout that has
                            // body idx 13, it keeps 13.
                            long idxCandidate = -1;
                            boolean idxVerified = false;
                            for (Object o2 : newLayout.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame() ) {
                                if (o2 instanceof Shape) {
                                    Shape layoutShape = (Shape)o2;
                                    if (layoutShape.getNvSpPr()!=null && layoutShape.getNvSpPr().getNvPr()!=null && layoutShape.getNvSpPr().getNvPr().getPh()!=null ) {
                                        CTPlaceholder lPh = layoutShape.getNvSpPr().getNvPr().getPh();
                                        if (lPh.getType()==null) {
                                            log.warn("Placeholder " + lPh.getIdx() + " has no type; can't check it.");
                                            // Layout placeholders without a type can never match,
                                            // so they are neither a match nor a fallback.
                                            continue;
                                        } else if (lPh.getType()!=ph.getType()) continue;
                                        
                                        // An exact type and idx match means the slide already
                                        // lines up with the reused layout.
                                        if (lPh.getIdx()==ph.getIdx() ) {
                                            idxVerified=true;
                                            break;
                                        }
                                        if (idxCandidate==-1) {
                                            idxCandidate = lPh.getIdx();
                                        }
                                    }
                                }
                            }

                            if (!idxVerified) {
                                
                                // The layout has no placeholder of this type, so the idx is
                                // cleared rather than left pointing at nothing.
                                if (idxCandidate==-1) {
                                    log.warn("Couldn't set placeholder index for " + ph.getType() + "; setting it to null.");
                                    ph.setIdx(null);
                                } else {
                                    log.debug("setting placeholder index ");
                                    ph.setIdx( idxCandidate );
                                }                                
                            }
                            
                        }
                        
                    }
                    
                }
           
            }
            
		}
		
    }

    /**
     * Prefix the layout's name with its theme's name, so we can disambiguate
     * layouts which have the same name (unless themes are ignored).
     * 
     * @param slideLayoutPart
     */
    private String getQualifiedLayoutName(SlideLayoutPart slideLayoutPart) {

        String localName = slideLayoutPart.getJaxbElement().getCSld().getName();
	    
	    // With IGNORE, same-named layouts from different themes share one key, so the first one
	    // registered is reused by later slides.
	    if (themeTreatment==ThemeTreatment.IGNORE) {
	        return localName;
	    }

        String ns = getLayoutNamespace(slideLayoutPart);   
        
        if (ns==null) {
        	
    		layoutDiagnostics.warn("No theme for slideLayoutPart: " + slideLayoutPart.getPartName().getName() );
    		// Without a theme, the bare name is used, which can collide with the name of a layout
    		// from another master.
    		return localName;
        	
        } else {
        
 	        // For example, theme "Office Theme" and layout "Title Slide" give "Office Theme:Title
 	        // Slide".
 	        return ns + ":" +  localName;
        }
	}
	
    private String getLayoutNamespace(SlideLayoutPart slideLayoutPart) {

	    return getLayoutNamespace(slideLayoutPart.getSlideMasterPart());
	}	
    
    private String getLayoutNamespace(SlideMasterPart masterPart) {
        
        Relationship themeRel = masterPart.getRelationshipsPart().getRelationshipByType(
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme" );
        
        ThemePart themePart = (ThemePart)masterPart.getRelationshipsPart().getPart(themeRel);

        if (themePart==null) {
            
            layoutDiagnostics.warn("No theme for SlideMasterPart: " + masterPart.getPartName().getName() );
            return null;
            
        } else {
        
            // The theme's name serves as the namespace
            return themePart.getJaxbElement().getName();
        }
    
    }
    
    /**    
     * @param sp
     * @param layoutRel relationship between sp and slideLayoutPart
     * @param slideLayoutPart
     * @throws InvalidFormatException
     */
	private void importLayout(SlidePart sp, Relationship layoutRel, SlideLayoutPart slideLayoutPart) throws InvalidFormatException {

	    String layoutName = getQualifiedLayoutName(slideLayoutPart);


		SlideMasterPart masterPart = null;
		
    	// Move it to pkgOUT
    	// First, its associated master
		
		// First, look for a master in pkgOUT
		// Otherwise, add the master
        
        if (themeTreatment==ThemeTreatment.IGNORE) {

    		// The master which this refers to, looked up in pkgOUT by part name
            String masterTarget = slideLayoutPart.getRelationshipsPart().getRelationshipByType(
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster").getTarget();
            
            URI uri = null;
            try {
                uri = URIHelper.resolvePartUri(slideLayoutPart.getPartName().getURI(), new URI( masterTarget ));
            } catch (URISyntaxException e) {
                log.error("Cannot convert "+ masterTarget+" in a valid relationship URI-> ignored", e);
            }

            // The lookup is by part name, so a master already at the same part name in pkgOUT is
            // reused whatever its content.
            masterPart = (SlideMasterPart)pkgOUT.getParts().get(new PartName(uri, true));
            
            // As a fallback, the master from pkgOUT's first slideMaster relationship is used.
            if (masterPart==null) {
            	// can't find master under layout, so use the presentation's master
				Relationship masterRel = pkgOUT.getMainPresentationPart().getRelationshipsPart().getRelationshipByType(
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster" );
				masterPart = (SlideMasterPart)pkgOUT.getMainPresentationPart().getRelationshipsPart().getPart(masterRel);
			}
        } else { 
        
            // Look for a master by theme name
            String namespace  = getLayoutNamespace(slideLayoutPart);
            
            // The namespace may be null. No null key is ever stored, so the lookup then yields
            // null and the master is imported.
            masterPart = mastersByName.get(namespace);
        }
        
		if (masterPart==null) {
				
           masterPart = slideLayoutPart.getSlideMasterPart();
            
			layoutDiagnostics.info("Importing master " + masterPart.getPartName());
			
			// The master is renamed on a clash so it does not replace a master already in pkgOUT.
			Relationship mRel = pkgOUT.getMainPresentationPart().addTargetPart(masterPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			// Theme
			Relationship themeRel = masterPart.getRelationshipsPart().getRelationshipByType(
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme" );
		    // The theme is fetched now because its relationship is removed below.
		    ThemePart themePart = (ThemePart)masterPart.getRelationshipsPart().getPart(themeRel);
		    
		    log.debug("Theme name: " + themePart.getJaxbElement().getName());
		    
            PptxPartMerger partMerger = new PptxPartMerger(pkgOUT);
            partMerger.copyPart(masterPart);
            
            // Add the id 
            org.pptx4j.pml.Presentation.SldMasterIdLst sldMasterIdLst = pkgOUT.getMainPresentationPart().getJaxbElement().getSldMasterIdLst();
            org.pptx4j.pml.Presentation.SldMasterIdLst.SldMasterId sldMasterId = org.pptx4j.jaxb.Context.getpmlObjectFactory().createPresentationSldMasterIdLstSldMasterId();
            // The rId ties this id list entry to the relationship just created.
            sldMasterId.setRid(mRel.getId());

            // Master and layout ids both come from getSlideLayoutOrMasterId.
            sldMasterId.setId( new Long(JaxbPmlPart.getSlideLayoutOrMasterId()));
            
            
            sldMasterIdLst.getSldMasterId().add(sldMasterId);
			
			// Clear the master's layouts and theme; only the layouts
			// actually used get added (by importLayout), plus the theme
			masterPart.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().clear();			
			
			// Matching relationships are collected first and then removed, so the list is not
			// altered while it is being iterated.
			List<Relationship> relsToClear = new ArrayList<Relationship>();
			for( Relationship r : masterPart.getRelationshipsPart().getRelationships().getRelationship() ) {
				if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout")
						|| r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme")) {
					relsToClear.add(r);
				}
			}
			for( Relationship r : relsToClear ) {
				masterPart.getRelationshipsPart().getRelationships().getRelationship().remove(r);
			}
			
			//.. add the theme we are about to import
			masterPart.addTargetPart(themePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
     
            partMerger.copyPart(themePart);
            
            // Registering by theme name lets later layouts of this theme reuse this master instead
            // of importing it again.
            String namespace  = getLayoutNamespace(masterPart);
            if (namespace!=null) {
                mastersByName.put(namespace, masterPart);
            }
            
		}
		
		// Add layout to master, and localise its IDs there
		Relationship added = masterPart.addTargetPart(slideLayoutPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
        org.pptx4j.pml.SlideLayoutIdList.SldLayoutId sldLayoutId =  org.pptx4j.jaxb.Context.getpmlObjectFactory().createSlideLayoutIdListSldLayoutId();
        sldLayoutId.setRid(added.getId());
        sldLayoutId.setId( new Long(JaxbPmlPart.getSlideLayoutOrMasterId()));       
        
        
		log.debug("Added to master " + added.getId() +"  "  + added.getTarget() );
        masterPart.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().add(sldLayoutId);
		
		// Point the layout at the master
		Relationship old = slideLayoutPart.getRelationshipsPart().getRelationshipByType(
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster" );
		// The layout's master rel still targets the source master, so it is replaced with one
		// pointing at masterPart.
		slideLayoutPart.getRelationshipsPart().removeRelationship(old);
        // By this point the layout must belong to pkgOUT; anything else is treated as a fatal
        // error.
        if (slideLayoutPart.getPackage()!=pkgOUT) {
		    log.error(slideLayoutPart.getPackage().name() );
		    log.error("pkgOUT: " + pkgOUT.getPackage().name() );
        	throw new RuntimeException("Unexpected package!");
        }
		Relationship inverse = slideLayoutPart.addTargetPart(masterPart, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
		log.debug("Added to layout " + slideLayoutPart.getPartName() + ", rel  "  + inverse.getTarget() );

		log.info("Registering layout: " + layoutName );
		// Registering the layout lets later slides with the same qualified name reuse it.
		layouts.put(layoutName, slideLayoutPart); 
		
		// Switch the slide's layout rel
		
		//removing sp's old layout relationship
		sp.getRelationshipsPart().removeRelationship(layoutRel);
		//changing the rel to point to the imported layout
		sp.addTargetPart(slideLayoutPart, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
        
	}
	
}
