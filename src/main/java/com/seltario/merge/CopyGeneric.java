/*
 * Clones individual docx4j parts into new part objects and copies a subtree of parts into a target
 * package. Each static clone method handles one family of parts: binary, JAXB-backed XML,
 * DrawingML JAXB, DOM-backed XML and custom XML data storage. Each one builds a fresh instance of
 * the matching class, copies the content into it, and then sets the name through
 * PartMerger.setPartName using a new PartName built from the source name's string. The instance
 * methods share partNameMap. nameAndAttachPart fills it and copyDescendants reads it, so renames
 * reach the copied subtree only if nameAndAttachPart runs first on the same instance.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DocPropsCoverPagePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageEpsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageGifPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageJpegPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageTiffPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileEmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.opendope.ComponentsPart;
import org.docx4j.openpackaging.parts.opendope.ConditionsPart;
import org.docx4j.openpackaging.parts.opendope.QuestionsPart;
import org.docx4j.openpackaging.parts.opendope.XPathsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class CopyGeneric {
	
	protected static Logger log = LoggerFactory.getLogger(CopyGeneric.class);	
	
	
	/**
	 * Stays null until nameAndAttachPart runs, and each later call replaces it. copyDescendants
	 * passes it to addParts as it stands, null included.
	 */
	Map<PartName, PartName> partNameMap = null;
	
	
	void copyDescendants(Part sourceParent, WordprocessingMLPackage newDoc) throws InvalidFormatException {
		
        // Copy the subtree of parts below sourceParent into newDoc,
        // applying any renames recorded in partNameMap
        
		try {
			TreeCopy treeCopy = new TreeCopy();
			// The parts below sourceParent are collected first and then added to newDoc together
			// with the rename map.
			List<Part> children = treeCopy.start(sourceParent);
			treeCopy.addParts(newDoc, children, partNameMap);			
			
		} catch (Exception e) {
			// Any failure in the traversal or in adding the parts, checked or unchecked, surfaces
			// as a single InvalidFormatException that keeps the cause.
			throw new InvalidFormatException("error copying subtree", e);
		}				
	}	

	
	/**
	 * After building the deep-copy subtree of the body, add
	 * it to the target document, which might require that the 
	 * part be renamed.
	 */
	Relationship nameAndAttachPart(Part clonedPart, WordprocessingMLPackage newDoc, Part attachmentPoint) 
			throws InvalidFormatException {
		
		log.debug("nameAndAttachPart " + clonedPart.getPartName().getName() );

        // The attachment point's own relationships part is what renamePart checks the cloned
        // part's name against.
        RelationshipsPart rp = attachmentPoint.getRelationshipsPart();
        
        // Does a part with same name already exist in the target doc?
        
        partNameMap = PartMerger.renamePart(rp, clonedPart, newDoc);
		
        // Attaching happens after renaming, so the relationship that is returned points at the
        // name the part holds after any rename.
        return PartMerger.addRelatedPart(newDoc, attachmentPoint, clonedPart);
	}
	
	
    protected static BinaryPart cloneBinaryPart(BinaryPart inputPart ) {                    	
    	
    	log.debug("Cloning " +inputPart.getClass().getName());   

    	BinaryPart newPart = null;
    	PartName existingName = inputPart.getPartName();
    	
        try {            
			// Branch order matters: the first instanceof test that matches decides which class is
			// built. Only this branch and the two generic ones below copy the content type. The
			// typed image, font and metafile branches pass only the name.
			if (inputPart instanceof AlternativeFormatInputPart) {
	    		newPart = new AlternativeFormatInputPart(existingName);
	    		newPart.setContentType(new ContentType(
						inputPart.getContentType()));
			} else if (inputPart instanceof ImageEpsPart) {
	    		newPart = new ImageEpsPart(existingName);
			} else if (inputPart instanceof ImageGifPart) {
	    		newPart = new ImageGifPart(existingName);				
			} else if (inputPart instanceof ImageJpegPart) {
	    		newPart = new ImageJpegPart(existingName);				
			} else if (inputPart instanceof ImagePngPart ) {
	    		newPart = new ImagePngPart(existingName);
			} else if (inputPart instanceof ImageTiffPart) {
	    		newPart = new ImageTiffPart(existingName);
			} else if (inputPart instanceof ObfuscatedFontPart) {
	    		newPart = new ObfuscatedFontPart(existingName);
			} else if (inputPart instanceof MetafileEmfPart) {
	    		newPart = new MetafileEmfPart(existingName);
			} else if (inputPart instanceof MetafileWmfPart) {
	    		newPart = new MetafileWmfPart(existingName);
			} else if (inputPart.getClass().getName().equals("org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart")) {
				newPart = new BinaryPart(existingName);
				newPart.setContentType(new ContentType(
						inputPart.getContentType()));
				newPart.setRelationshipType(inputPart.getRelationshipType());
			} else {
				// The no-argument constructor leaves the part unnamed, so the name comes only from
				// the setPartName call after the bytes are copied.
				newPart = (BinaryPart)inputPart.getClass().newInstance();
				newPart.setContentType(new ContentType(
						inputPart.getContentType()));
				newPart.setRelationshipType(inputPart.getRelationshipType());
			}

        } catch (Exception e) {
        	// Should never happen, since we started with something valid
            log.error("Can't construct " + inputPart.getClass().getName() );
            log.warn( e.getMessage() );
            // Fall back to a plain BinaryPart
        	log.info("trying to recover from that..");
        	try {
        		// Construction failed above, so a plain BinaryPart with the source's name, content
        		// type and relationship type is built instead. The bytes are still copied into it
        		// below.
        		newPart = new BinaryPart(existingName);
    			newPart.setContentType(new ContentType(
    					inputPart.getContentType()));
    			newPart.setRelationshipType(inputPart.getRelationshipType());
    			log.info("ok, fell back to new binary part ..");
			} catch (InvalidFormatException e1) {
				log.error( e1.getMessage(), e1);
				// next block of code will fail, since newPart is unusable
			}
        }
        
        ByteBuffer bb = inputPart.getBuffer();
        byte[] bytes = null;
    	// The array is sized to the buffer's limit and filled from the buffer, so the new part
    	// holds its own byte array rather than the source's.
    	bytes = new byte[bb.limit()];
    	bb.get(bytes);
    	newPart.setBinaryData(bytes);
        
        log.debug("have new  " + newPart.getClass().getName() );
        
        try {
			// The name is set through PartMerger.setPartName using a fresh PartName built from the same string.
			PartMerger.setPartName(newPart, new PartName(inputPart.getPartName().getName() ));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
	    
    	return newPart;
    	
    }
    
    
    /**
     * 
     * Handles, among others, the OpenDoPE parts:
     * 
     * org.docx4j.openpackaging.parts.opendope.ComponentsPart
     * org.docx4j.openpackaging.parts.opendope.ConditionsPart 
     * org.docx4j.openpackaging.parts.opendope.QuestionsPart 
     * org.docx4j.openpackaging.parts.opendope.XPathsPart 
     * org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart 
     * 
     */
    protected static JaxbXmlPart cloneJaxbXmlPart(JaxbXmlPart inputPart ) {                    	
    	
    	log.debug("Cloning " +inputPart.getClass().getName());   

    	JaxbXmlPart newPart = null;
    	PartName existingName = inputPart.getPartName();
    	
		try {
			// The four OpenDoPE part types are built directly with the existing name. As with the
			// binary image parts, no relationship type is copied for them.
			if (inputPart instanceof ComponentsPart) {
	    		newPart = new ComponentsPart(existingName);
			} else if (inputPart instanceof ConditionsPart) {
	    		newPart = new ConditionsPart(existingName); 
			} else if (inputPart instanceof QuestionsPart) {
	    		newPart = new QuestionsPart(existingName);
			} else if (inputPart instanceof XPathsPart) {
	    		newPart = new XPathsPart(existingName);
			} else if (inputPart.getClass().getName().equals("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart")) {

				// This part class is resolved by name at run time and built through its
				// constructor that takes the PartName type.
				Class<?> sapClass = Class.forName("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart");
				newPart = (JaxbXmlPart) sapClass.getConstructor(
						existingName.getClass()).newInstance(existingName);
				
			} else if (inputPart instanceof DocPropsCoverPagePart) {
	    		newPart = new DocPropsCoverPagePart(existingName);
			} else if (inputPart instanceof RelationshipsPart ) {
				// no relationship type to set
				newPart = (JaxbXmlPart)inputPart.getClass().newInstance();
			} else {
				newPart = (JaxbXmlPart)inputPart.getClass().newInstance();
				newPart.setRelationshipType(inputPart.getRelationshipType());
			} 
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Unlike cloneBinaryPart, there is no fallback here: a construction failure is logged
			// and rethrown unchecked.
			throw new IllegalArgumentException("Can't construct " + inputPart.getClass().getName(), e);
		} 
        
		if (inputPart instanceof RelationshipsPart) {
			// Relationships, custom XML properties and theme parts are deep-copied with a fixed
			// docx4j JAXB context. For theme parts, the new part is also given that context before
			// its element is set.
			newPart.setJaxbElement((Object)XmlUtils.deepCopy(inputPart.getJaxbElement(), Context.jcRelationships ));
		} else if (inputPart instanceof CustomXmlDataStoragePropertiesPart) {
			newPart.setJaxbElement((Object)XmlUtils.deepCopy(inputPart.getJaxbElement(), Context.jcCustomXmlProperties ) );
		} else if (inputPart instanceof ThemePart) {
			newPart.setJAXBContext(Context.jcThemePart);
			newPart.setJaxbElement((Object)XmlUtils.deepCopy(inputPart.getJaxbElement(), Context.jcThemePart ) );
		} else {
			// All other JAXB parts go through the reflective lookup, so the copy uses the source
			// part's own context.
			cloneSetJaxbElement(inputPart, newPart);
		}
		
        log.debug("have new  " + newPart.getClass().getName() );
        
        try {
			PartMerger.setPartName(newPart, new PartName(inputPart.getPartName().getName() ));
		} catch (InvalidFormatException e) {
			log.error(e.getMessage(), e);
		}
        
    	return newPart;
    }
	
	/**
	 * Returns with the new part's element unset if invoking the context getter or the deep copy
	 * throws, since the exception is only logged.
	 */
	private static void cloneSetJaxbElement(JaxbXmlPart inputPart, JaxbXmlPart newPart) {
    	
		/*
		 * Look up the part's getJAXBContext method by reflection,
		 * so the deep copy uses the part's own context.
		 */

		Method[] methods = inputPart.getClass().getMethods();
		Method getJAXBContextMethod = null;
		for (int i =0; i<methods.length ; i++) {
			// getMethods lists public methods, inherited ones included. The loop keeps the last
			// method with this name, whatever its parameters are.
			if (methods[i].getName().equals("getJAXBContext")) {
				getJAXBContextMethod = methods[i];
			}
		}
		
		if (getJAXBContextMethod==null) {
			// use default context
			newPart.setJaxbElement((Object)XmlUtils.deepCopy(inputPart.getJaxbElement() ));
			return;
		}
		
		try {
			// The getter is invoked with no arguments on the source part, and its result is used
			// as the context for the deep copy.
			JAXBContext jaxbContext = (JAXBContext) getJAXBContextMethod.invoke(inputPart);
			newPart.setJaxbElement( XmlUtils.deepCopy(inputPart.getJaxbElement(), jaxbContext ));
		} catch (Exception e) {
				log.error(e.getMessage(), e);
		} 	
	}
    
    
    protected static JaxbDmlPart cloneJaxbDmlPart(JaxbDmlPart inputPart ) {                    	
    	
    	log.debug("Cloning " +inputPart.getClass().getName());   

    	JaxbDmlPart newPart = null;
    	PartName existingName = inputPart.getPartName();
    	
		try {
		// Charts are built with the existing name. Other DrawingML parts use the no-argument
		// constructor and copy the relationship type, so a chart's relationship type is not copied
		// here.
		if (inputPart instanceof Chart) {
    		newPart = new Chart(existingName);
        } else {
            newPart = (JaxbDmlPart)inputPart.getClass().newInstance();
			newPart.setRelationshipType(
					inputPart.getRelationshipType());
		}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new IllegalArgumentException("Can't construct " + inputPart.getClass().getName(), e);
		} 

    	// The content is copied through the same reflective context lookup used for JAXB XML
    	// parts.
    	cloneSetJaxbElement(inputPart, newPart);
    	
        log.debug("have new  " + newPart.getClass().getName() );
        
        try {
			PartMerger.setPartName(newPart, new PartName(inputPart.getPartName().getName() ));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
	    
    	return newPart;
    }    
    
    
    protected static XmlPart cloneXmlPart(XmlPart inputPart ) throws InvalidFormatException {                    	
    	
    	log.debug("Cloning " +inputPart.getClass().getName());   

    	XmlPart newPart = null;
    	
		try {
            
            // A DefaultXmlPart gets its name and content type from the source. Other XmlPart
            // subclasses get neither here, only the relationship type below and the name at the
            // end.
            if (inputPart instanceof DefaultXmlPart) {
            	
            	PartName existingName = inputPart.getPartName();
        		newPart = new DefaultXmlPart(existingName);
        		newPart.setContentType(new ContentType(
						inputPart.getContentType()));
            } else {
            
                newPart = (XmlPart)inputPart.getClass().newInstance();
            }
			newPart.setRelationshipType(
					inputPart.getRelationshipType());
        } catch (Exception e) {
            // Any failure while constructing the new part or setting its relationship type is
            // wrapped in the checked InvalidFormatException.
            throw new InvalidFormatException("Can't construct " + inputPart.getClass().getName(), e);
        }
                    
		Document newDoc;
		try {
			// cloneNode(true) copies the whole DOM tree, so edits to the clone do not reach the
			// source document.
			newDoc = (Document)inputPart.getDocument().cloneNode(true);
		} catch (Docx4JException e1) {
			throw new InvalidFormatException("Can't clone document", e1);
		}
      newPart.setDocument(newDoc);
        
        try {
			PartMerger.setPartName(newPart, new PartName(inputPart.getPartName().getName() ));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
	    
    	return newPart;
    	
    } 
    
    
    
    protected static CustomXmlDataStoragePart cloneCustomXmlDataStoragePart(CustomXmlDataStoragePart inputPart ) throws InvalidFormatException {                    	
    	
    	log.debug("Cloning " +inputPart.getClass().getName());   

    	PartName existingName = inputPart.getPartName();
		// Only the name is taken from the source part. The data is wrapped in a new storage object
		// whose DOM is a deep clone of the source storage's document.
		CustomXmlDataStoragePart newPart = new CustomXmlDataStoragePart(existingName);

		CustomXmlDataStorage dataStorage = new CustomXmlDataStorageImpl();
		Document newDoc;
		try {
			newDoc = (Document)inputPart.getData().getDocument().cloneNode(true);
			dataStorage.setDocument(newDoc);
		} catch (Docx4JException e1) {
			throw new InvalidFormatException("Can't clone document", e1);
		}
      // Attaching the storage only after the clone succeeds means that a failure in getDocument
      // throws before the new part is given any data.
      newPart.setData(dataStorage);
        
        try {
			PartMerger.setPartName(newPart, new PartName(inputPart.getPartName().getName() ));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
	    
    	return newPart;
    }     
}
