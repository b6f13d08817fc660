/*
 * Renames the slides of a presentation package, and the parts they lead to, by putting a numeric
 * index into each part name. mergeMainPresentation starts at the main presentation part. It hands
 * each renamed slide to mergeSlide and every other target to mergePart, which walks the rest of
 * the graph depth-first. The seenParts set is shared by all three walkers, so no part is handled
 * twice and cycles end. Each rename takes the same steps: keep the old name, rename the part,
 * point the relationship at the new name relative to its source part, add the part to the package
 * under the new name, and move its content-type override.
 */
package com.seltario.merge.pptx;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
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
 * Renames the slides of a presentation, and the parts they reference,
 * so that they can be merged into another presentation.
 */
public class PptxSlideMerger {

   protected static Logger log = LoggerFactory.getLogger(PptxSlideMerger.class);
   
   /**
    * The package whose parts are renamed in place; main saves this same object afterwards.
    */
   PresentationMLPackage presentationPackage;
   /**
    * The number put into every new part name, so parts from different calls with different indexes
    * get different names.
    */
   int renameIndex;

     /**
      * Parts already handled by any of the walkers; it is never cleared, so a second
      * mergeMainPresentation on the same instance skips every part that was seen before.
      */
     protected Set<Part> seenParts = new HashSet<Part>();

     /**
      * Filled once at class load; entries serve as relationship types and target modes to compare
      * against, and as log message text.
      */
     private static final String[] STRINGS;

     static {
          // Forty slots; count moves on by one for each decoded chunk, in order across both runs.
          String[] table = new String[40];
          int count = 0;
          // The constant strings are stored as two XOR-encoded runs of length-prefixed chunks
          String[] runs = { "", "" };
          // The first chunk of each run takes its length from here; every later chunk reads its
          // length from the char just before it.
          int[] firstLengths = { 'O', '\u0014' };
          for (int run = 0; run < runs.length; run++) {
               String data = runs[run];
               int chunkLength = firstLengths[run];
               int pos = 0;
               while (true) {
                    char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                    int i = 0;
                    do {
                         int mask;
                         // The key repeats every seven chars: position 0 uses 74, 7 uses 74 again,
                         // and 9 (9 % 7 = 2) uses 48.
                         switch (i % 7) {
                              case 0:
                                   mask = 74;
                                   break;
                              case 1:
                                   mask = 28;
                                   break;
                              case 2:
                                   mask = 48;
                                   break;
                              case 3:
                                   mask = 47;
                                   break;
                              case 4:
                                   mask = 30;
                                   break;
                              case 5:
                                   mask = 106;
                                   break;
                              default:
                                   mask = 109;
                                   break;
                         }
                         chars[i] = (char) (chars[i] ^ mask);
                         i++;
                    } while (i < chars.length);
                    // Interning gives the same String object for equal text.
                    table[count++] = new String(chars).intern();
                    pos += chunkLength;
                    if (pos >= data.length()) {
                         break;
                    }
                    // The char at pos gives the next chunk's length, and the chunk itself starts
                    // one char later.
                    chunkLength = data.charAt(pos);
                    pos++;
               }
          }
          STRINGS = table;
     }

     /**
      * Does no work itself; all the renaming happens in mergeMainPresentation.
      */
     public PptxSlideMerger(PresentationMLPackage presentationPackage, int renameIndex)
     {
          this.presentationPackage =  presentationPackage;
          this.renameIndex = renameIndex;
          
     }     

    /**
     * Goes through the main presentation part's relationships; targets of type STRINGS[39] are
     * renamed and handled as slides, and every other target goes to mergePart.
     */
    public void mergeMainPresentation() {
        RelationshipsPart rp = presentationPackage.getMainPresentationPart().getRelationshipsPart();
        Iterator<Relationship> it = rp.getRelationships().getRelationship().iterator();
        while (it.hasNext()) {
            Relationship rel =  it.next();
            if (rel.getType().equals(STRINGS[39])) {
                log.info(STRINGS[30] + rel.getTarget());
                Part slidePart = rp.getPart(rel);
                // A relationship with no part behind it is logged and left unchanged.
                if (slidePart==null) {
                    log.error(STRINGS[32] + rel.getTarget());
                    continue;
                }
                if (seenParts.contains(slidePart)) {
                    log.warn(STRINGS[28] +  rel.getTarget());
                    continue;
                }
                log.info(STRINGS[3] + rel.getTarget());
                
                try {
                    // The old name is kept before rename because getPartName gives the new name
                    // afterwards, and the content-type override is still filed under the old one.
                    PartName oldPartName = slidePart.getPartName();
                    PartName newPartName = renamedPartName(slidePart.getPartName());
                    slidePart.rename(newPartName);
                    // Relativized against the main presentation part, since that is the source of
                    // this relationship.
                    rel.setTarget(  relativizeTarget(presentationPackage.getMainPresentationPart(), slidePart.getPartName().getURI())  );
                    this.presentationPackage.getParts().getParts().put( newPartName, slidePart);
                    moveContentTypeOverride(oldPartName.getURI(), newPartName.getURI());
                    
                } catch (InvalidFormatException e1) {
                    log.error(e1.getMessage(), e1);
                }
                // Runs even when the rename above failed and was only logged.
                mergeSlide((SlidePart)slidePart);
            } else {
                log.info(STRINGS[29] + rel.getTarget());
                mergePart(rp.getPart(rel));
            }
        }
        return;
    }


	/**
	 * Renames the parts a slide references, relative to the slide, and sends each one on to
	 * mergePart; the slide goes into seenParts first so a path that leads back to it stops.
	 */
	private void mergeSlide(SlidePart originalPart) {
		seenParts.add(originalPart);
		log.info(STRINGS[22] + originalPart.getPartName() + "\n");

        RelationshipsPart rp = originalPart.getRelationshipsPart();
        Iterator<Relationship> it = rp.getRelationships().getRelationship().iterator();
        while (it.hasNext()) {
			Relationship rel = it.next();
			log.info(STRINGS[1] +  rel.getTarget() );
			// Relationships with target mode STRINGS[31] or type STRINGS[24] are not followed or
			// changed.
			if (rel.getTargetMode() != null && rel.getTargetMode().equals(
                    STRINGS[31])
                    || rel.getType().equals(STRINGS[24])) {
				// left as it is
			}
			else {
				
				Part part = rp.getPart(rel);
				String originalRelTarget = rel.getTarget();
				if (seenParts.contains(part)) {
					// already handled; leave it alone
					log.info(STRINGS[38] +  rel.getTarget() );
				}
				else if (part == null) {
					// A missing part is only logged; at debug level a new Throwable records the
					// call stack that reached it.
					log.warn(STRINGS[37] + rel.getTarget() );
			        if (log.isDebugEnabled()) {
			                log.debug( STRINGS[26], new Throwable() );
			        }
				}
				else {
			        log.debug(STRINGS[34] + part.getPartName().getName());

			        // A relationship of type STRINGS[39] leads from one slide to another; that
			        // slide is neither renamed nor followed from here.
			        if (!rel.getType().equals(STRINGS[39])) {
			            try {
			                PartName oldPartName = part.getPartName();
			                PartName newPartName = renamedPartName(part.getPartName());
			                part.rename(newPartName);
			                // originalPart because that is the source part
			                rel.setTarget(  relativizeTarget(originalPart, part.getPartName().getURI())  );
			                log.info(originalRelTarget + STRINGS[11] + rel.getTarget());
			                this.presentationPackage.getParts().getParts().put( newPartName, part);
			                moveContentTypeOverride(oldPartName.getURI(), newPartName.getURI());
			            } catch (InvalidFormatException e) {
			                log.error(e.getMessage(), e);
			            }
			            // Recursion goes on from the renamed part even if its rename threw.
			            mergePart(part);
			        }
				}
			}

            // A notes slide points back at its slide; update that relationship
            // to the renamed slide part
            NotesSlidePart nsp = originalPart.getNotesSlidePart();
            // This sits inside the relationship loop, so it runs once per relationship; each run
            // gives the same target because the slide's name does not change during the loop.
            if (nsp!=null) {
                Relationship slideRel = nsp.getRelationshipsPart().getRelationshipByType(STRINGS[39]);
                if (slideRel==null) {
                    log.info(nsp.getPartName().getName() +  STRINGS[27]);
                } else {
                    slideRel.setTarget(  relativizeTarget(nsp, originalPart.getPartName().getURI())  );
                }
            }

        }

    }

    /**
     * Depth-first walk from sourcePart; null and already seen parts return at once, and the part
     * is marked before its children so cycles end.
     */
    private void mergePart(Part sourcePart) {
        
        if (sourcePart==null) {
            return;
        }
        if (seenParts.contains(sourcePart) ) {
            return;
        }
        seenParts.add(sourcePart);
        
        
        log.info(STRINGS[5] + sourcePart.getPartName() );
        RelationshipsPart rp = sourcePart.getRelationshipsPart();
        Iterator<Relationship> it = rp.getRelationships().getRelationship().iterator();
        while (it.hasNext()) {
                Relationship rel =  it.next();
                log.info(STRINGS[17] + rel.getTarget() );
                boolean skipped = false;
                // The chain sorts each relationship: target mode STRINGS[18] is left alone, types
                // STRINGS[20] and STRINGS[9] are followed without renaming their targets, and the
                // five types after those are neither followed nor changed.
                if (rel.getTargetMode() != null && rel.getTargetMode().equals(
                                STRINGS[18])) {
                        skipped = true;
                } else if (rel.getType().equals(STRINGS[20])
                                || rel.getType().equals(STRINGS[9])) {
                        // follow these without renaming their targets
                        mergePart(rp.getPart(rel));
                        skipped = true;
                } else if (rel.getType().equals(STRINGS[10])){
                        skipped = true;
                } else if (rel.getType().equals(STRINGS[24])){
                        skipped = true;
                } else if (rel.getType().equals(STRINGS[2])){
                        skipped = true;
                } else if (rel.getType().equals(STRINGS[0])){
                        skipped = true;
                } else if (rel.getType().equals(STRINGS[36])){
                        skipped = true;
                }             
                
                if (!skipped) {
                    Part part = rp.getPart(rel);
                    String originalRelTarget = rel.getTarget();
                    
                    // Only relationships no branch above claimed reach this point.
                    if (seenParts.contains(part)) {
                        // already handled; leave it alone
                        log.info(STRINGS[25] +  rel.getTarget() );
                    } else if (part==null) {
                        // No part behind the relationship: still point the
                        // relationship at the renamed name
                        log.info(STRINGS[8] + rel.getTarget() );

                        URI target = null;
                        try {
                            // The target is resolved against the source part's own URI, giving the
                            // absolute name the missing part would have.
                            target = URIHelper.resolvePartUri(sourcePart.getPartName().getURI(), new URI(rel.getTarget()));
                        } catch (URISyntaxException e) {
                            log.error(STRINGS[13] + rel.getTarget() + STRINGS[16], e);
                        }
                        try {
                            // The name is built and renamed as if the part existed, so the
                            // relationship matches the renamed names used elsewhere.
                            PartName newPartName = renamedPartName( new PartName( target, true) );
                            rel.setTarget(relativizeTarget(sourcePart, newPartName.getURI()));
                            log.info(originalRelTarget + STRINGS[21] + rel.getTarget() );
                        } catch (InvalidFormatException e) {
                            log.error(STRINGS[33] + target, e);
                        }
                        
                    } else {
                        try {
                            PartName oldPartName = part.getPartName();
                            PartName newPartName = renamedPartName(part.getPartName());
                            part.rename(newPartName);
                            rel.setTarget(  relativizeTarget(sourcePart, part.getPartName().getURI())  );
                            log.info(originalRelTarget + STRINGS[6] + rel.getTarget());

                            // Adds the part to the package's map under its new name, so it can be
                            // found there by that name.
                            this.presentationPackage.getParts().getParts().put( newPartName, part);
                            moveContentTypeOverride(oldPartName.getURI(), newPartName.getURI());

                        } catch (InvalidFormatException e) {
                            // Unlike the other walkers, this failure goes to standard error rather
                            // than the logger, and the walk still goes on into the part.
                            e.printStackTrace();
                        }
                        mergePart(part);
                    }
                }
        }
        
        
    }
    

	/**
	 * Returns the target URI relative to the given source part.
	 * 
	 * @param p the source part
	 * @param targetURI
	 * @return
	 */
	private String relativizeTarget(Part p, URI targetURI) {
		
		// The source part's current name is used, so callers must rename a part before they
		// relativize a relationship that starts at it.
		URI sourceURI = p.getPartName().getURI();
        log.debug(STRINGS[12] + targetURI + STRINGS[15] + sourceURI);
        
        String result = URIHelper.relativizeURI(sourceURI, targetURI)
		.toString();
		
		if (p.getPartName().getURI().getPath().equals("")) {
			if (result.startsWith("")) {
				result = result.substring(1);
			}
		}
		log.debug(STRINGS[23] + result);
        
		return result;
	}
	
	/**
	 * Builds a new PartName from the old name's directory, renameIndex and file name; the
	 * constructor's InvalidFormatException goes up to the caller, which logs it.
	 */
	private PartName renamedPartName(PartName partName)
        throws InvalidFormatException {
        // insert the rename index between the path and the file name
        String oldName = new String(partName.getName());
        String dir = oldName.substring(0,
                                                       oldName.lastIndexOf("") + 1);
        String fileName = oldName.substring(oldName.lastIndexOf(
                        "") + 1);
        PartName newName = new PartName(dir + ""
                                        + renameIndex + "" + fileName);
        log.info(oldName + STRINGS[14] + newName);
        return newName;
        
	}


    /**
     * Removes the override filed under oldPath from the manager's override map; if there is none,
     * nothing changes.
     */
    private void moveContentTypeOverride(URI oldPath, URI newPath) {
        ContentTypeManager ctm = presentationPackage.getContentTypeManager();
        //Move Override
        CTOverride o = ctm.getOverrideContentType().remove(oldPath);            
        if (o==null) {
            return;
        }
        // The override keeps its own part name as text, so it must be updated before it is filed
        // again under newPath.
        o.setPartName(newPath.toASCIIString());
        ctm.addOverrideContentType(newPath, o);
        
        
    }	
	

	/**
	 * Loads a package from a file named by a system property plus a fixed suffix, renames it with
	 * index 3, and saves it to a second path built the same way; the cast throws if the loaded
	 * package is not a PresentationMLPackage.
	 */
	public static void main(String[] args) throws Exception {
 		PptxSlideMerger merger = new PptxSlideMerger(
				(org.docx4j.openpackaging.packages.PresentationMLPackage)org.docx4j.openpackaging.packages.OpcPackage
						.load(new java.io.File(System.getProperty(STRINGS[35])
								+ STRINGS[4])),
								3);
		merger.mergeMainPresentation();
		// Saves merger.presentationPackage itself, because the renames changed that package in
		// place.
		new org.docx4j.openpackaging.io.SaveToZipFile(merger.presentationPackage)
				.save(new java.io.File(System
						.getProperty(STRINGS[19])
						+ STRINGS[7]));
	}
	
	
	
	

}
