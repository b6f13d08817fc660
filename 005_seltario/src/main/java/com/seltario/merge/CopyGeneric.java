/*
 * Makes standalone copies of docx4j parts so they can go into another package, with one static
 * cloner for each kind of part: raw bytes, JAXB content trees, DrawingML content, DOM-backed XML
 * and custom XML data storage. Each cloner builds a new part of the source's class, copies the
 * content into a new byte array or tree, and gives the copy the source part name again. The
 * instance methods work on a target package. nameAndAttachPart renames and links one cloned part
 * and stores the resulting name map in partNameMap. copyDescendants then passes that map to
 * TreeCopy when it copies the parts beneath a source part.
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
	 * Name map from the most recent nameAndAttachPart call; null until that runs, and each later
	 * call replaces it, so copyDescendants uses whichever mapping was stored last.
	 */
	Map<PartName, PartName> partNameMap = null;
	
	/**
	 * TreeCopy.start gathers the parts below sourceParent, and addParts puts them into newDoc
	 * using partNameMap. Any exception from either step, checked or unchecked, is wrapped in
	 * InvalidFormatException, so callers handle one failure type.
	 */
	void copyDescendants(Part sourceParent, WordprocessingMLPackage newDoc) throws InvalidFormatException {
		
		// Copy the parts below sourceParent into newDoc
		try {
			TreeCopy treeCopy = new TreeCopy(); 
			List<Part> children = treeCopy.start(sourceParent);			
			treeCopy.addParts(newDoc, children, partNameMap);
		
		} catch (Exception e) {
			throw new InvalidFormatException("error copying subtree", e);
		}

	}		

	// Rename clonedPart (and what it refers to) so it fits into newDoc,
	// then attach it to attachmentPoint.
	Relationship nameAndAttachPart(Part clonedPart, WordprocessingMLPackage newDoc, Part attachmentPoint) throws InvalidFormatException {
		
		log.debug("nameAndAttachPart " + clonedPart.getPartName().getName()  );
					
		
		// Renaming runs first, against the attachment point's relationships part, and only then is
		// the part attached; the map it returns becomes the one later copyDescendants calls hand
		// to TreeCopy.
		RelationshipsPart rp = attachmentPoint.getRelationshipsPart();
		partNameMap = PartUtils.renamePart(rp, clonedPart, newDoc);
		
		Relationship rel = PartUtils.attachPart(newDoc, attachmentPoint, clonedPart);
				
		return rel;
	}

	
	
	
	/**
	 * Chooses the new part's class through an instanceof chain, where the first matching branch
	 * wins. It then copies the bytes and reassigns the source name. Classes without their own
	 * branch are built with their no-arg constructor. If construction throws, the catch builds a
	 * plain BinaryPart carrying the source content type and relationship type instead.
	 */
	protected static BinaryPart cloneBinaryPart(BinaryPart inputPart) {

		log.debug("Cloning " + inputPart.getClass().getName() );
		Object newPart = null;

		PartName existingName = inputPart.getPartName();

		try {
			// Construct new part of same type
			if (inputPart instanceof AlternativeFormatInputPart) {
				newPart = new AlternativeFormatInputPart(existingName);									
				((BinaryPart) newPart).setContentType(new ContentType( inputPart.getContentType() ));
				// TODO - do we need to set alt chunk type
			}  else if (inputPart instanceof ImageEpsPart ) {
				newPart = new ImageEpsPart(existingName);
			} else if (inputPart instanceof ImageGifPart) {
				newPart = new ImageGifPart(existingName);
			} else if (inputPart instanceof ImageJpegPart) {
				newPart = new ImageJpegPart(existingName);									
			} else if (inputPart instanceof ImagePngPart) {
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
				((BinaryPart) newPart).setContentType(new ContentType( inputPart.getContentType() ));
				((BinaryPart) newPart).setRelationshipType(inputPart.getRelationshipType());						
			} else {
				// easy way, but relies on part having default constructor
				newPart = (BinaryPart) inputPart.getClass().newInstance();			
				((BinaryPart) newPart).setContentType(new ContentType( inputPart.getContentType() ));
				((BinaryPart) newPart).setRelationshipType(inputPart.getRelationshipType());										
			}			
		} catch (Exception e) {
			// e.g. javax.xml.bind.PropertyException, or org.xml.sax.SAXException
			// or its a part which lacks a default constructor
			log.error("Can't construct " + inputPart.getClass().getName());
			log.warn(e.getMessage());
			log.info("trying to recover from that..");
			// Fallback: whatever the source class was, the copy becomes a generic BinaryPart, and
			// only its content type and relationship type are kept from the source.
			try {
				newPart = new BinaryPart(existingName);
				((BinaryPart) newPart).setContentType(new ContentType( inputPart.getContentType() ));
				((BinaryPart) newPart).setRelationshipType(inputPart.getRelationshipType());
				log.info("ok, fell back to new binary part ..");
			} catch (InvalidFormatException e1) {
				// should never happen
				log.error(e1.getMessage(), e1);
			}
		}

		// now add the byte contents
		ByteBuffer buffer = inputPart.getBuffer();
		// You can't call buffer.array(), because you can't directly access the underlying byte array!   Use .get
		byte[] bytes = null;
		// Assumes the source buffer's position is 0. get(bytes) reads limit() bytes from the
		// current position, throws BufferUnderflowException if fewer remain, and leaves the source
		// position at the limit.
		bytes = new byte[buffer.limit()];
		buffer.get(bytes);
		((BinaryPart) newPart).setBinaryData(bytes);
		
		log.debug("have new  " + newPart.getClass().getName());
		try {
			// Parts made through a no-arg constructor have no name until this call; for the
			// branches that passed existingName, the same name string is assigned again.
			PartUtils.setPartName( (Part)newPart, new PartName(inputPart.getPartName().getName()));
		} catch (InvalidFormatException e) {
			// Should never get here, since we
			// preserve an existing PartName
			e.printStackTrace();
		}
		return (BinaryPart)newPart;
	}
	
	/**
	 * Follows the cloneBinaryPart pattern for JAXB-backed parts: construct a part of the same
	 * class, deep-copy the content tree through a JAXBContext able to handle it, then reassign the
	 * name. There is no fallback here; a construction failure is logged and rethrown as
	 * IllegalArgumentException.
	 */
	protected static JaxbXmlPart cloneJaxbXmlPart(JaxbXmlPart inputPart) {

		log.debug("Cloning " + inputPart.getClass().getName() );
		Object newPart = null;

		PartName existingName = inputPart.getPartName();

		try {
			// Construct new part of same type
			if (inputPart instanceof ComponentsPart) {
				newPart = new ComponentsPart(existingName);
			} else if (inputPart instanceof ConditionsPart) {
				newPart = new ConditionsPart(existingName);
			} else if (inputPart instanceof QuestionsPart) {
				newPart = new QuestionsPart(existingName);
			} else if (inputPart instanceof XPathsPart) {
				newPart = new XPathsPart(existingName);
			} else if (inputPart.getClass().getName().equals("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart")) {					
		        Class<?> sapClass =  Class.forName("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart");
		        newPart = (JaxbXmlPart)sapClass.getConstructor(existingName.getClass()).newInstance(existingName);
			} else if (inputPart instanceof DocPropsCoverPagePart) {
				newPart = new DocPropsCoverPagePart(existingName);
			} else if (inputPart instanceof RelationshipsPart) { 
				// relationship type is not copied for a relationships part
				newPart = inputPart.getClass().newInstance();			
			} else {
				// Needs a public no-arg constructor; the source relationship type is copied
				// because this constructor sets none, and any failure becomes the
				// IllegalArgumentException below.
				newPart = (JaxbXmlPart) inputPart.getClass().newInstance();			
				((JaxbXmlPart) newPart).setRelationshipType(inputPart.getRelationshipType());						
			}
		} catch (Exception e) {
			// e.g. javax.xml.bind.PropertyException, or org.xml.sax.SAXException
			log.error(e.getMessage(), e);
			throw new IllegalArgumentException("Can't construct " + inputPart.getClass().getName(), e);
		}

		// now add the JAXB contents

		if (inputPart instanceof RelationshipsPart) {
	    	((JaxbXmlPart) newPart).setJaxbElement( XmlUtils.deepCopy(inputPart.getJaxbElement(), Context.jcRelationships) ) ;			
		} else if (inputPart instanceof CustomXmlDataStoragePropertiesPart) {
	    	((JaxbXmlPart) newPart).setJaxbElement( XmlUtils.deepCopy(inputPart.getJaxbElement(), Context.jcCustomXmlProperties) ) ;												
		} else if (inputPart instanceof ThemePart) {
	    	((JaxbXmlPart) newPart).setJAXBContext(Context.jcThemePart);	    	
	    	((JaxbXmlPart) newPart).setJaxbElement( XmlUtils.deepCopy(inputPart.getJaxbElement(), Context.jcThemePart) ) ;							
		} else {
			// Relationships, custom XML properties and theme parts were deep-copied above with
			// fixed contexts from Context, and theme parts also get that context set on the new
			// part. Every other part asks cloneSetJaxbElement to find a context on the part
			// itself.
			cloneSetJaxbElement(inputPart, (JaxbXmlPart)newPart);			
		}		
					
		log.debug("have new  " + newPart.getClass().getName());
		try {
			PartUtils.setPartName( (Part)newPart, new PartName(inputPart.getPartName().getName()));
		} catch (InvalidFormatException e) {
			// Should never get here, since we
			// preserve an existing PartName
			log.error(e.getMessage(), e);
		}
		return (JaxbXmlPart)newPart;
	}

	/**
	 * getMethods includes inherited public methods, and when several are named getJAXBContext the
	 * last one in the array is kept. If none is found, XmlUtils uses its default context. If the
	 * reflective call or the copy throws, the error is only logged and setJaxbElement is not
	 * called on newPart.
	 */
	private static void cloneSetJaxbElement(JaxbXmlPart inputPart, JaxbXmlPart newPart) {
		// Use the part's own getJAXBContext method, if it has one, for the deep copy
		Method getJAXBContextMethod = null;
		Method[] methods = inputPart.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals("getJAXBContext") ) {
				getJAXBContextMethod = methods[i];
			}
		}		
		
		if (getJAXBContextMethod==null) {
	        newPart.setJaxbElement(  XmlUtils.deepCopy(inputPart.getJaxbElement())  ) ;				
		} else {
			try {
				JAXBContext jaxbContext = (JAXBContext)getJAXBContextMethod.invoke(inputPart);
 		        newPart.setJaxbElement( XmlUtils.deepCopy(inputPart.getJaxbElement(), jaxbContext ) ) ;			 		       
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Chart receives the source name through its constructor. Other DrawingML classes use the
	 * no-arg constructor plus the source relationship type. Content copying goes through
	 * cloneSetJaxbElement, which the JaxbXmlPart casts allow.
	 */
	protected static JaxbDmlPart cloneJaxbDmlPart(JaxbDmlPart inputPart) {

		log.debug("Cloning " + inputPart.getClass().getName() );
		JaxbDmlPart newPart = null;

		PartName existingName = inputPart.getPartName();

		try {
			// Construct new part of same type
			if (inputPart instanceof Chart) {
				newPart = new Chart(existingName);
			} else {
				newPart = (JaxbDmlPart) inputPart.getClass().newInstance();			
				newPart.setRelationshipType(inputPart.getRelationshipType());
			}
		} catch (Exception e) {
			// e.g. javax.xml.bind.PropertyException, or org.xml.sax.SAXException
			log.error(e.getMessage(), e);
			throw new IllegalArgumentException("Can't construct " + inputPart.getClass().getName(), e);
		}

		// now add the JAXB contents

    	cloneSetJaxbElement((JaxbXmlPart)inputPart, (JaxbXmlPart)newPart);							
		
		log.debug("have new  " + newPart.getClass().getName());
		
		try {
			PartUtils.setPartName( (Part)newPart, new PartName(inputPart.getPartName().getName()));
		} catch (InvalidFormatException e) {
			// Should never get here, since we
			// preserve an existing PartName
			e.printStackTrace();
		}
		return (JaxbDmlPart)newPart;
	}

	
	

	/**
	 * DOM-backed parts get a deep cloneNode(true) of the source Document, so the copy owns its own
	 * node tree. Construction and document-read failures are rethrown as InvalidFormatException,
	 * not IllegalArgumentException as in the JAXB cloners.
	 */
	protected static XmlPart cloneXmlPart(XmlPart inputPart) throws InvalidFormatException {

		log.debug("Cloning " + inputPart.getClass().getName() );
		XmlPart newPart = null;

		try {
			// Construct new part of same type
			if (inputPart instanceof DefaultXmlPart) {
				PartName existingName = inputPart.getPartName();
				newPart = new DefaultXmlPart(existingName);
				newPart.setContentType(new ContentType( inputPart.getContentType() ));				
			} else {
				newPart = (XmlPart) inputPart.getClass().newInstance();			
			}
			// Copied in both branches, since neither constructor path takes a relationship type.
			newPart.setRelationshipType(inputPart.getRelationshipType());
		} catch (Exception e) {
			throw new InvalidFormatException("Can't construct " + inputPart.getClass().getName(), e);
		}
		
		// now add the Document part
		Document newDoc;
		try {
			newDoc = (Document)((org.w3c.dom.Document)inputPart.getDocument()).cloneNode(true);
		} catch (Docx4JException e1) {
			throw new InvalidFormatException("Can't clone document", e1);
		}

		newPart.setDocument(newDoc);

		try {
			PartUtils.setPartName( (Part)newPart, new PartName(inputPart.getPartName().getName()));
		} catch (InvalidFormatException e) {
			// Should never get here, since we
			// preserve an existing PartName
			e.printStackTrace();
		}
		return (XmlPart)newPart;
	}

	/**
	 * The DOM sits inside a CustomXmlDataStorage, so a new CustomXmlDataStorageImpl wraps a deep
	 * clone of the source document rather than sharing the source's storage object.
	 */
	protected static CustomXmlDataStoragePart cloneCustomXmlDataStoragePart(CustomXmlDataStoragePart inputPart) throws InvalidFormatException {

		log.debug("Cloning " + inputPart.getClass().getName() );
		PartName existingName = inputPart.getPartName();
		CustomXmlDataStoragePart newPart = new CustomXmlDataStoragePart(existingName);
		CustomXmlDataStorage dataStorage = new CustomXmlDataStorageImpl();
		
		// now add the Document part
		Document newDoc;
		try {
			newDoc = (Document)((org.w3c.dom.Document)inputPart.getData().getDocument()).cloneNode(true);
		} catch (Docx4JException e1) {
			throw new InvalidFormatException("Can't clone document", e1);
		}
		dataStorage.setDocument(newDoc);
		newPart.setData(dataStorage );

		try {
			PartUtils.setPartName( (Part)newPart, new PartName(inputPart.getPartName().getName()));
		} catch (InvalidFormatException e) {
			// Should never get here, since we
			// preserve an existing PartName
			e.printStackTrace();
		}
		return (CustomXmlDataStoragePart)newPart;
	}
	
	
}
