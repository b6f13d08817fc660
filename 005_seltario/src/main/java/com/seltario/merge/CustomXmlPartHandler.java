/*
 * Merges the custom XML data parts of several source word-processing packages into one target
 * package, newDoc, and keeps content-control data bindings pointing at the right parts. The
 * constructor first attaches any caller-supplied answer DOM documents as new data-store parts with
 * freshly generated item IDs. copyCustomXml is then called once per block range: it copies or
 * drops the source package's custom XML parts and rewrites the storeItemID of each data binding in
 * the given sdtPr list. Fields carry state across calls: which source packages were already
 * processed, a map from item ID to target part, and one target part of each OpenDoPE kind.
 * migrateOpenDoPEParts merges later packages' xpaths, conditions, questions and components into
 * those target parts.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.docx4j.XmlUtils;
import org.docx4j.customXmlProperties.DatastoreItem;
import org.docx4j.customXmlProperties.ObjectFactory;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.model.sdt.QueryString;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DocPropsCoverPagePart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.opendope.ComponentsPart;
import org.docx4j.openpackaging.parts.opendope.ConditionsPart;
import org.docx4j.openpackaging.parts.opendope.JaxbCustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.opendope.QuestionsPart;
import org.docx4j.openpackaging.parts.opendope.XPathsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;
import org.docx4j.wml.CTDataBinding;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Tag;
import org.opendope.conditions.Condition;
import org.opendope.conditions.Conditionref;
import org.opendope.conditions.Conditions;
import org.opendope.conditions.Evaluable;
import org.opendope.conditions.Xpathref;
import org.opendope.questions.Question;
import org.opendope.questions.Questionnaire;
import org.opendope.xpaths.Xpaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class CustomXmlPartHandler {
	
	protected static Logger log = LoggerFactory.getLogger(CustomXmlPartHandler.class);
	
	/**
	 * Target package; every cloned part is attached to its main document part.
	 */
	private WordprocessingMLPackage newDoc;
	/**
	 * Answer documents keyed by the QName of their root element. May be null, in which case
	 * nothing is attached and no source part is replaced by an answer.
	 */
	private Map<QName, Document> answerDomDocs;
	/**
	 * Root QName of each answer document mapped to the braced upper-case item ID of the part
	 * created for it. copyCustomXml uses it to redirect bindings away from a source part whose
	 * root matches an answer document.
	 */
	private Map<QName, String> answersToCxpItemId = new HashMap<QName, String>();
	
	/**
	 * Answers are attached here, so their item IDs exist before any copyCustomXml call can look
	 * them up. Java runs every field initializer before the constructor body, so
	 * customXmlDataStorageParts, declared further down, is already non-null.
	 */
	protected CustomXmlPartHandler(WordprocessingMLPackage newDoc, Map<QName, Document> answerDomDocs) {
		this.newDoc = newDoc;
		this.answerDomDocs = answerDomDocs;
		
		attachAnswerDomDocs();
		
	}

	/**
	 * For each answer document, creates a data-store part and its properties part, then records
	 * the new item ID in three maps. A Docx4JException for one entry is logged and the remaining
	 * entries are still processed.
	 */
	private void attachAnswerDomDocs() {
		if (answerDomDocs!=null) {
			for (Map.Entry<QName, Document> entry : answerDomDocs.entrySet() ) {
				// Create a CustomXmlPart containing the data store
				
				try {
					CustomXmlDataStoragePart customXmlDataStoragePart
						= injectCustomXmlDataStoragePart(newDoc.getMainDocumentPart(), entry.getValue() );
					
					String itemId = addProperties(customXmlDataStoragePart);
					
					answersToCxpItemId.put(entry.getKey(), itemId);  
					
		    		// Keys here are upper-case, but the package's own map below uses the
		    		// lower-case form of the same ID.
		    		customXmlDataStorageParts.put(itemId, customXmlDataStoragePart);
		    		
		            // TODO: do we need to do this?
		    		newDoc.getCustomXmlDataStorageParts().put(itemId.toLowerCase(), customXmlDataStoragePart);
					
				} catch (Docx4JException e) {
					log.error(e.getMessage(), e);
				}
				
			}
		}
	}
	
	/**
	 * Wraps the DOM document in a storage object and relates the new part to parent.
	 * RENAME_IF_NAME_EXISTS lets a second or later part be added without its default part name
	 * clashing.
	 */
	private CustomXmlDataStoragePart injectCustomXmlDataStoragePart(Part parent, Document d) throws Docx4JException {
		
		CustomXmlDataStoragePart customXmlDataStoragePart = new CustomXmlDataStoragePart();
				
    	CustomXmlDataStorage data = new CustomXmlDataStorageImpl();
    	data.setDocument( d );
    	customXmlDataStoragePart.setData( data );
    	
    	// Bind that part to this part
    	parent.addTargetPart(customXmlDataStoragePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS );
    	
    	return customXmlDataStoragePart;
		
	}

	/**
	 * Creates the properties part that carries the data-store item ID and hangs it off the given
	 * data part. The returned ID is a random UUID, upper-cased and wrapped in braces, 36 + 2 = 38
	 * characters. It is upper-case because the ID maps in this class are keyed that way.
	 */
	private String addProperties(CustomXmlDataStoragePart customXmlDataStoragePart) throws InvalidFormatException {
		
		CustomXmlDataStoragePropertiesPart part = new CustomXmlDataStoragePropertiesPart();
		
		// Create a DatastoreItem
		
		ObjectFactory of = new ObjectFactory();
		DatastoreItem dsi = of.createDatastoreItem();
		
		String newItemId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		dsi.setItemID( newItemId );
		// Eg  {344D4C8A-9EF5-455B-A785-78B003653384}
		
		part.setJaxbElement(dsi);
		
		// Bind it to the CustomXMLDataStoragePart
		customXmlDataStoragePart.addTargetPart(part, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS );

		return newItemId;
	}


    // map for tracking custom xml parts between bundles
    private  Map<String, HashMap<String, String>> customXmlPartsTracker = new HashMap<String, HashMap<String, String>>();
    /**
     * Item ID (upper-case) to data-store part in the target. It is filled by the answer parts and
     * by generic cloned parts, and is used to spot a reused GUID and to test whether the reused
     * part has identical content.
     */
    private  HashMap<String, CustomXmlDataStoragePart> customXmlDataStorageParts
    	= new  HashMap<String, CustomXmlDataStoragePart>();
    	
    /**
     * Target-side OpenDoPE parts. Each is set from the first source package that has that kind of
     * part, and later packages' parts of the same kind are merged into it.
     */
    private XPathsPart xPathsPart;
    private ConditionsPart conditionsPart;
    private QuestionsPart questionsPart;
    private ComponentsPart componentsPart;
    private JaxbCustomXmlDataStoragePart<?> standardisedAnswersPart;
    /**
     * Cover-page and bibliography parts already in the target. Once one is set, later parts of
     * that kind are dropped. The 2x and 260 fields are set in handleWellDefinedCXP; the 3x and 270
     * fields are set in copyCustomXml.
     */
    private DocPropsCoverPagePart docPropsCoverPagePart3x; 
    private CustomXmlDataStoragePart docPropsCoverPagePart2x;
    private CustomXmlDataStoragePart bibliographyPropsPart260; 
    private JaxbCustomXmlDataStoragePart<?> bibliographyPropsPart270;
	
	
    /**
     * Per-call holders for a source package's OpenDoPE parts whose kind the target already has.
     * They are read by migrateOpenDoPEParts.
     */
    private XPathsPart migratingXPathsPart = null;
    private ConditionsPart migratingConditionsPart = null;
    private QuestionsPart migratingQuestionsPart = null;
    private ComponentsPart migratingComponentsPart = null;
    private JaxbCustomXmlDataStoragePart<?> migratingStandardisedAnswersPart = null;

	/**
	 * Copies the custom XML parts of blockRange's package into newDoc and rewrites, in place, the
	 * data bindings in sdtPrList, which belong to the content being copied from that package. A
	 * repeat call for the same package copies nothing and only remaps bindings.
	 */
	void copyCustomXml(BlockRange blockRange, List<SdtPr> sdtPrList) throws InvalidFormatException {
		
		WordprocessingMLPackage oldDoc = blockRange.getUnderlyingPkg();
		
		// Cleared so that parts recorded for a previous package are not merged a second time.
		migratingXPathsPart = null;
		migratingConditionsPart = null;
		migratingQuestionsPart = null;
		migratingComponentsPart = null;
		migratingStandardisedAnswersPart = null;
		
		/*
		<w:sdtPr><w:id w:val="796184902"/><w:tag w:val="CHANGE_ME"/><w:text/>
		  <w:dataBinding w:prefixMappings="xmlns:ns0=&apos;http://purl.org/dc/elements/1.1/&apos; xmlns:ns1=&apos;http://schemas.openxmlformats.org/package/2006/metadata/core-properties&apos; "
		                 w:xpath="/ns1:coreProperties[1]/ns0:title[1]" w:storeItemID="{A3A4129F-B50C-564C-9355-9D3440735F72}"/></w:sdtPr>	
			 */
		// Have we loaded cxml parts from this package?
		HashMap<String, String> cxmlPartIdMappings = customXmlPartsTracker.get("" + oldDoc.hashCode());
		// Packages are recognised by the string form of their hashCode. On a repeat, each
		// binding's ID is upper-cased before lookup because the mapping keys are stored in upper
		// case. IDs with no mapping stay as they are.
		if (cxmlPartIdMappings!=null) {
			// Update the o4j:storeItemID values
			for (SdtPr sdtPr : sdtPrList) {
				CTDataBinding dataBinding = sdtPr.getDataBinding();
				if (dataBinding!=null) {
					String key = dataBinding.getStoreItemID();
					String newItemId = cxmlPartIdMappings.get(key.toUpperCase());
					if (newItemId!=null) {
						dataBinding.setStoreItemID(newItemId);
					}
				}
			}
			// Returning here also skips the OpenDoPE merge, since that package's parts were merged
			// on the first call.
			return;
		}
		
		// Otherwise, create a cxmlPartIdMapping and add it to customXmlPartsTracker
		cxmlPartIdMappings = new HashMap<String, String>();
		// Registered before any copying, so the mapping built during this call is the one reused
		// by later calls for the same package.
		customXmlPartsTracker.put("" + oldDoc.hashCode(), cxmlPartIdMappings);
		// Kept so that the final xpaths pass can tell whether this call cloned a new target xpaths
		// part.
		XPathsPart priorXPathsPart = xPathsPart;

		// Copy the cxml parts
		Relationships rels = (Relationships)oldDoc.getMainDocumentPart().getRelationshipsPart().getJaxbElement();
		// Walks the relationships of the source main document part. Only custom XML data parts,
		// plain or JAXB, are handled.
		for (Relationship rel : rels.getRelationship() ) {

			Part migratingPart = oldDoc.getMainDocumentPart().getRelationshipsPart().getPart(rel);
			
			if (migratingPart instanceof CustomXmlDataStoragePart || migratingPart instanceof JaxbCustomXmlDataStoragePart) {
				
				
				// Well-known plain parts, such as cover page or bibliography, are fully handled,
				// by copying or dropping, when handleWellDefinedCXP returns true.
				if (migratingPart instanceof CustomXmlDataStoragePart
						&& handleWellDefinedCXP(migratingPart)) {
					continue;
				} 
				
				// Custom xml parts have relationships to
				// CustomXmlDataStoragePropertiesParts 
				
				if (migratingPart.getRelationshipsPart()==null) {
					
					// Without rels there is no properties part, so no item ID can be read.
					log.warn(migratingPart.getPartName().getName() + " has no rels, so skipping.");
					
					continue;
				}
				
				// Get the p:storeItemID part
				Relationship r = migratingPart.getRelationshipsPart().getRelationshipByType(
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
				
				if (r==null) {
					log.warn(migratingPart.getPartName().getName() + " has no customXmlProps part");
					
					continue;
				}
				
				// When the target already has a part of this kind, the source part is only
				// recorded, for merging or dropping, and is not cloned. StandardisedAnswersPart
				// and BibliographyPart are matched by class-name string rather than by instanceof.
				if (xPathsPart!=null && migratingPart instanceof XPathsPart) {
					migratingXPathsPart = (XPathsPart)migratingPart;
					continue;
				} else if (conditionsPart!=null
						&& migratingPart instanceof ConditionsPart) {
					migratingConditionsPart = (ConditionsPart)migratingPart;
					continue;					
				} else if (questionsPart!=null
						&& migratingPart instanceof QuestionsPart) {
					migratingQuestionsPart = (QuestionsPart)migratingPart;
					continue;					
				} else if (componentsPart!=null
						&& migratingPart instanceof ComponentsPart) {
					migratingComponentsPart = (ComponentsPart)migratingPart;
					continue;					
				} else if (standardisedAnswersPart!=null
						&& migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart")) {
					migratingStandardisedAnswersPart = (JaxbCustomXmlDataStoragePart<?>)migratingPart;
					continue;					
				} else if (docPropsCoverPagePart3x!=null
						&& migratingPart instanceof DocPropsCoverPagePart) {
					log.debug("Dropping a subsequent DocPropsCoverPagePart");
					continue;
				} else if (bibliographyPropsPart270!=null
						&& migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.WordprocessingML.BibliographyPart")){
					
					
					log.debug("Dropping a subsequent BibliographyPart");
					continue;
				}
				
				
				// The relationship typed customXmlProps leads to the properties part holding the
				// item ID.
				CustomXmlDataStoragePropertiesPart customXmlProps = 
					(CustomXmlDataStoragePropertiesPart)migratingPart.getRelationshipsPart().getPart(r);
				
				if (customXmlProps==null) {
					log.error(migratingPart.getPartName().getName() + 
							"'s CustomXmlDataStoragePropertiesPart target seems to be missing?");
					continue;
				}
				
				// Get the itemID
				String itemId = customXmlProps.getItemId().toUpperCase();
					// Capitalise the UUID, as we compare with storeItemID 
					// which is stored that way
				
				log.info("Identified/registered ds:itemId " + itemId);
				// Only a warning here; for plain parts, a reused ID is handled further down by an
				// identical-content check or by remapping.
				if (customXmlDataStorageParts.containsKey(itemId)) {
					log.warn(".. already have " + migratingPart.getClass().getName() );
				}
				
				Part newPart = null;
				CopyGeneric copier = null;
				// JAXB (OpenDoPE and similar) parts are deep-cloned and attached at once; the
				// clone is stored in the matching singleton field below.
				if (migratingPart instanceof JaxbCustomXmlDataStoragePart) {
					
					// The OpenDoPE ones!
					
					newPart = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart)migratingPart);
					
					copier = new CopyGeneric();
					copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart() );
					
					
				}		
				
				// TODO: OpenDoPE parts should use a configurable singleton ...
				if (migratingPart instanceof XPathsPart) {						
					// Reached only when no target part of this kind existed, so this clone becomes
					// the target's part of this kind.
					xPathsPart = (XPathsPart)newPart;
					
				} else if (migratingPart instanceof ConditionsPart) {
					conditionsPart = (ConditionsPart)newPart;
					
				} else if (migratingPart instanceof QuestionsPart) {
					questionsPart = (QuestionsPart)newPart;

				} else  if (migratingPart instanceof ComponentsPart) {
					componentsPart = (ComponentsPart)newPart;

				} else if (migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart")){
					standardisedAnswersPart = (JaxbCustomXmlDataStoragePart<?>)newPart;

				} else if (migratingPart instanceof DocPropsCoverPagePart) {
					docPropsCoverPagePart3x = (DocPropsCoverPagePart)newPart;
					
				} else if (migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.WordprocessingML.BibliographyPart")) {
					bibliographyPropsPart270 = (JaxbCustomXmlDataStoragePart<?>)newPart;

				} else if (migratingPart instanceof CustomXmlDataStoragePart) {
				
					// Plain data part: its root element's namespace and local name form the QName
					// used to match an answer document.
					CustomXmlDataStoragePart thisCxdPart = (CustomXmlDataStoragePart)migratingPart;
	
					String namespace = null;
					String localname = null;
					QName qname = null;
					try {
						namespace = thisCxdPart.getData().getDocument().getDocumentElement().getNamespaceURI();
						localname = thisCxdPart.getData().getDocument().getDocumentElement().getLocalName();
						qname = new QName(namespace, localname);
						
					} catch (Docx4JException e) {
						log.error(e.getMessage(), e);
					}
					// The source part is replaced by the answer part: the mapping is stored for
					// repeat calls, and matching bindings (compared case-insensitively) are
					// redirected to the answer's item ID. The part itself is not copied.
					if (answerDomDocs!=null && answerDomDocs.containsKey(qname)) {
						
						String newItemId = answersToCxpItemId.get(qname);
						log.info(qname + " --> " + newItemId);
						cxmlPartIdMappings.put(itemId, newItemId);

						// Update the o4j:storeItemID values
						for (SdtPr sdtPr : sdtPrList) {
							CTDataBinding dataBinding = sdtPr.getDataBinding();
							if (dataBinding==null) continue;
							
							if (dataBinding.getStoreItemID().equalsIgnoreCase(itemId)) {
								dataBinding.setStoreItemID(newItemId);
							}
							
						}						
						
						continue; // don't add this one
					} else {
						
						// Is it identical?
						if (customXmlDataStorageParts.containsKey(itemId)) {
							
							// Same item ID already in the target: if both DOMs serialise to the
							// same string, the existing part already serves these bindings
							// unchanged, so the part is skipped with no mapping.
							try {
								
								Document thisDocument = thisCxdPart.getData().getDocument();
								Document otherDocument = customXmlDataStorageParts.get(itemId).getData().getDocument();
								// If thisDocument and otherDocument are the same document, skip this cXP
								if (XmlUtils.w3CDomNodeToString(thisDocument).equals(XmlUtils.w3CDomNodeToString(otherDocument))) {
									continue;
								}
								
							} catch (Docx4JException e) {
								log.error(e.getMessage(), e);
							}
						}
						
						
						// New or differing content: clone the part and attach it to the target's
						// main document part.
						newPart = CopyGeneric.cloneCustomXmlDataStoragePart(thisCxdPart);
						
						copier = new CopyGeneric();
						copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart() );
		        		
						// Now there's the issue of assigning a unique datastore
						// item ID .. ?
						
						if (customXmlDataStorageParts.containsKey(itemId)) {
							
							// A reused GUID with different content gets a fresh braced upper-case
							// ID. The ID is set on the source's properties part before its
							// descendants are copied at the end of this loop body, and bindings to
							// the old ID are redirected.
							log.info("Detected customxml part with duplicate GUID " 
									+ itemId + "; remapping..");
							
							String newItemId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
							((DatastoreItem)customXmlProps.getJaxbElement()).setItemID( newItemId );
							log.info("Mapping ds:itemId from " + itemId + " -> " + newItemId);
					
							cxmlPartIdMappings.put(itemId, newItemId);
							// Update the o4j:storeItemID values
							for (SdtPr sdtPr : sdtPrList) {
								CTDataBinding dataBinding = sdtPr.getDataBinding();
								if (dataBinding==null) continue;
								
								if (dataBinding.getStoreItemID().equalsIgnoreCase(itemId)) {
									dataBinding.setStoreItemID(newItemId);					
								}							
							}		
							
							// update the itemId so we track the true value
							itemId = newItemId;
							
						}
						
						// Registered under its final ID so a later package reusing that ID is
						// detected.
						customXmlDataStorageParts.put(itemId, (CustomXmlDataStoragePart)newPart);
		        		
						// TODO: do we need to do this?
						newDoc.getCustomXmlDataStorageParts().put(itemId.toLowerCase(), (CustomXmlDataStoragePart)newPart);
						
					}
				} else {

					// Reached only by a JAXB data part of a kind not named above; it was already
					// cloned and attached, so only its descendants are copied next.
					log.warn("What to do with " + migratingPart.getClass().getName() );
	        		
				}
				

				// Copies the parts reachable from the source part, such as its properties part,
				// into newDoc.
				copier.copyDescendants(migratingPart, newDoc);
				
			}
		}
		
		// OpenDoPE
		migrateOpenDoPEParts(cxmlPartIdMappings, blockRange.docNumber, sdtPrList);		
		
		// Runs only when the target xpaths part was cloned from this package, so earlier
		// packages' bindings are left alone. Keys in cxmlPartIdMappings are upper-case, hence
		// toUpperCase.
		if (xPathsPart!=null && xPathsPart!=priorXPathsPart) {
		
			// Finally, the xpaths part, in case the paths got relinked to another part
            for (Xpaths.Xpath xpath : ((Xpaths)xPathsPart.getJaxbElement()).getXpath() ) {
               	// Is the storeItemId me relinked?
            	String newItemId = cxmlPartIdMappings.get(xpath.getDataBinding().getStoreItemID().toUpperCase());
            	if (newItemId!=null) {
            		xpath.getDataBinding().setStoreItemID(newItemId);
            	}
            }
		}
		
	}
	
	/**
	 * Exact, case-sensitive comparison of storeItemID and XPath expression only. When called, the
	 * incoming xpath's storeItemID has not yet been remapped.
	 */
	private boolean xPathIsSame(org.opendope.xpaths.Xpaths.Xpath xp1,
			org.opendope.xpaths.Xpaths.Xpath xp2) {
		return xp1.getDataBinding().getStoreItemID().equals(xp2.getDataBinding().getStoreItemID() )
				&& xp1.getDataBinding().getXpath().equals(xp2.getDataBinding().getXpath());
	}
		

	/**
	 * Merges the recorded source OpenDoPE parts into the target's parts, renaming clashing ids
	 * with "_BR" plus docNumber; for example, xpath "x1" from block range 3 becomes "x1_BR3". It
	 * needs the target part of each merged kind, which copyCustomXml only records a migrating part
	 * alongside.
	 */
	private void migrateOpenDoPEParts(HashMap<String, String> cxmlPartIdMappings, int docNumber, List<SdtPr> sdtPrList ) {

		// Old to new id, only for xpaths renamed because their id clashed with a different
		// definition. Conditions use it to follow those renames.
		Map<String, String> xpathIdMap = new HashMap<String, String>();
		
		// Migrate any XPaths parts.
		
		if (migratingXPathsPart!=null) {

			// First, handle the XPaths
			Xpaths migratingXPaths = (Xpaths)XmlUtils.deepCopy(migratingXPathsPart.getJaxbElement()); 
			
			// The entries come from a deep copy, so those added to the target share no objects
			// with the source package.
			for (org.opendope.xpaths.Xpaths.Xpath xpath : migratingXPaths.getXpath() ) {
	
				// Does newDoc xpaths contain this xpath?
				Xpaths.Xpath existingXP = null;
				try {
					// Any exception from the lookup is treated the same as "not found".
					existingXP = XPathsPart.getXPathById(((Xpaths)xPathsPart.getJaxbElement()), xpath.getId() );
				} catch (Exception e) {}

				// Unknown id: added as is, with its storeItemID remapped if this package's data
				// part was given a new ID.
				if (existingXP==null) {
					
					log.warn("Copying xpath " + xpath.getId() );
					
	            	String newItemId = cxmlPartIdMappings.get(xpath.getDataBinding().getStoreItemID().toUpperCase());
	            	if (newItemId!=null) {
	            		xpath.getDataBinding().setStoreItemID(newItemId);
	            	}
					
					
					((Xpaths)xPathsPart.getJaxbElement()).getXpath().add( xpath);
				}
				else {
					// Does it have the same xpath and storeItemId?
					if (xPathIsSame(xpath, existingXP )) {
						log.warn("Already have identical xpath " + xpath.getId() + " .. ignoring" );
						
					} else {
						log.warn("Adding xpath " + xpath.getId() );	
            			// Same id, different binding: renamed, e.g. "x1" with docNumber 2 becomes
            			// "x1_BR2", and recorded so tags and conditions can follow.
            			xpathIdMap.put(xpath.getId(), xpath.getId() + "_BR"+docNumber);
						xpath.setId(xpath.getId() + "_BR"+docNumber);
						
		            	String newItemId = cxmlPartIdMappings.get(xpath.getDataBinding().getStoreItemID().toUpperCase());
		            	if (newItemId!=null) {
		            		xpath.getDataBinding().setStoreItemID(newItemId);
		            	}
		            	
						((Xpaths)xPathsPart.getJaxbElement()).getXpath().add( xpath);
	            	
					}					
				}
			}
			// update sdts		
			for (SdtPr sdtPr : sdtPrList) {
				
				// Rewrites the od:xpath and od:repeat values in each content control's tag query
				// string. A tag is only rebuilt when its id was actually renamed.
				Tag tag = sdtPr.getTag();
				if (tag==null) {
					log.debug("No tag present on sdt " + sdtPr.getId() );
					continue;
				}
				
	    		HashMap<String, String> map = QueryString.parseQueryString(tag.getVal(), true);
	    		String bindingId = map.get("od:xpath");
	    		if (bindingId!=null) {
	    			String newId = xpathIdMap.get(bindingId);
	    			if (newId!=null) {
	    				map.put("od:xpath", newId);
	    				tag.setVal(QueryString.create(map));
	    			}	    			
	    		}
	    		String repeatId = map.get("od:repeat");
	    		if (repeatId!=null) {
	    			String newId = xpathIdMap.get(repeatId);
	    			if (newId!=null) {
	    				map.put("od:repeat", newId);
	    				tag.setVal(QueryString.create(map));
	    			}	    			
	    		}	    					    	    			    								
			}
		}
	

		// For the conditions
		Map<String, String> conditionIdMap = new HashMap<String, String>();

		// Unlike xpaths, every incoming condition is renamed without checking the target, e.g.
		// "c4" from block range 3 becomes "c4_BR3". The full map is built first so that references
		// to later conditions can be remapped.
		if (migratingConditionsPart!=null) {
			Conditions migratingConditions = (Conditions)XmlUtils.deepCopy(migratingConditionsPart.getJaxbElement());
			
			for (org.opendope.conditions.Condition condition : migratingConditions.getCondition() ) {
			
				conditionIdMap.put(condition.getId(), condition.getId() + "_BR"+docNumber);
			}
			
			try {  // docx4j 3.0: use Condition.mapIds
				
				// If Condition declares mapIds(Map, Map), each condition is renamed, added and
				// then asked to remap its own xpath and condition references. Any exception falls
				// through to the manual mapping below.
				Method m  = Condition.class.getDeclaredMethod("mapIds", new Class[]{ Map.class, Map.class });
				log.debug("Using docx4j 3.0 condition mapping.");
				
				for (org.opendope.conditions.Condition condition : migratingConditions.getCondition() ) {

					condition.setId(condition.getId() + "_BR"+docNumber);
	            	log.debug("adding condition " + condition.getId() );
	            	((Conditions)conditionsPart.getJaxbElement()).getCondition().add( condition);
	            	
	    			m.invoke(condition, xpathIdMap, conditionIdMap);
	    			
	            	
				}
				
			} catch (Exception e) { // docx4j 2.8.1: do it manually
				
				// Manual mapping covers only a top-level particle that is an Xpathref or a
				// Conditionref; any other particle type is added unmapped with a warning.
				log.info("Using docx4j 2.8.1 (ie pre 3.0) condition mapping.");
				
				for (org.opendope.conditions.Condition condition : migratingConditions.getCondition() ) {
					
					condition.setId(condition.getId() + "_BR"+docNumber);
	            	log.debug("adding condition " + condition.getId() );
	            	((Conditions)conditionsPart.getJaxbElement()).getCondition().add( condition);
	            	
					Evaluable evaluable = condition.getParticle();
					if (evaluable instanceof Xpathref) {
						Xpathref xpathref = (Xpathref)evaluable;
		    			String newId = xpathIdMap.get(xpathref.getId());
		    			if (newId!=null) {
		    				xpathref.setId(newId);
		    			}					    					
					} else if (evaluable instanceof Conditionref) {
						Conditionref xpathref = (Conditionref)evaluable;
		    			String newId = conditionIdMap.get(xpathref.getId());
		    			if (newId!=null) {
		    				xpathref.setId(newId);
		    			}					    					
		    		} else {
		    			log.warn("With docx4j 2.8.1, can't map ids in OpenDoPE " +  evaluable.getClass().getName());
		    		}    					    					
				}
			}
			
			// update sdts		
			for (SdtPr sdtPr : sdtPrList) {
				
				// Every migrated condition was renamed, so an od:condition value with no mapping
				// is logged as an error and its tag is left untouched.
				Tag tag = sdtPr.getTag();
				if (tag==null) {
					log.debug("No tag present on sdt " + sdtPr.getId() );
					continue;
				}
				
	    		HashMap<String, String> map = QueryString.parseQueryString(tag.getVal(), true);
	    		String bindingId = map.get("od:condition");
	    		if (bindingId!=null) {
	    			String newId = conditionIdMap.get(bindingId);
	    			if (newId==null) {
	    				log.error("condition " + bindingId + " is not mapped!");
	    				continue;
	    			}
	    			map.put("od:condition", newId);
	    			tag.setVal(QueryString.create(map));
	    		}	    			
	    		
			}
		}
		
		// Now, handle questions
		if (migratingQuestionsPart!=null) {
			
			// Questions are added by reference, without renaming. When the target already has the
			// id, the incoming question is ignored.
			for (org.opendope.questions.Question question : ((Questionnaire)migratingQuestionsPart.getJaxbElement()).getQuestions().getQuestion() ) {
				
				Question existingQ = null;
				try {
					existingQ = QuestionsPart.getQuestionById(((Questionnaire)questionsPart.getJaxbElement()),
							question.getId() );
				} catch (Exception e) {}

				if (existingQ==null) {
					
					log.warn("Copying question " + question.getId() );
					((Questionnaire)questionsPart.getJaxbElement()).getQuestions().getQuestion().add( question);
				}
				else {
						log.warn("Already have question " + question.getId() + " .. ignoring" );
				}
			}
			
			
		}		

		
		// Now handle Components
		if (migratingComponentsPart!=null) {
			// Components follow the same rule: added when their id is new, otherwise ignored.
			for (org.opendope.components.Components.Component component : ((org.opendope.components.Components)migratingComponentsPart.getJaxbElement()).getComponent() ) {
				
				org.opendope.components.Components.Component existingC = null;
				try {
					existingC = ComponentsPart.getComponentById((org.opendope.components.Components)componentsPart.getJaxbElement(), component.getId() );
				} catch (Exception e) {}

				if (existingC==null) {
					
					log.debug("Copying component " + component.getId() );
					((org.opendope.components.Components)componentsPart.getJaxbElement()).getComponent().add( component);
				}
				else {
						log.warn("Already have component " + component.getId() + " .. ignoring" );
				}
			}			
		}		
		

		// StandardisedAnswers
		if (migratingStandardisedAnswersPart!=null) {
			
			// We just drop it:
			
			log.debug("Dropping a subsequent StandardisedAnswersPart");
			
			
		}
	}

	/**
	 * Some known parts require special treatment.
	 */
	private boolean handleWellDefinedCXP(Part migratingPart) {
		
		Part newPart;
		CopyGeneric copier;

		// Recognises a part by its root's default namespace or its root local name. The first
		// cover-page or bibliography part is cloned and attached and its descendants are copied;
		// later ones are dropped. The other four kinds are always dropped. True means handled;
		// false sends the part down the generic path, which also happens after a Docx4JException.
		try {
			Document document = ((CustomXmlDataStoragePart)migratingPart).getData().getDocument();
			String localName = document.getDocumentElement().getLocalName();

			log.debug(localName);
			
			if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/coverPageProps" )
					|| localName.equals("CoverPageProperties")) {
				
				// A cover-page part is already in the target, so this one is dropped.
				if (docPropsCoverPagePart2x!=null) {
					log.debug("Dropping a subsequent CoverPageProperties Custom XML Part");
					return true;
				}

				// Otherwise this is the first DocPropsCoverPagePart2x;
				// clone the cxml part
				newPart = CopyGeneric.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart)migratingPart);
				
				copier = new CopyGeneric();
				copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart() );
				copier.copyDescendants(migratingPart, newDoc);				
				
				docPropsCoverPagePart2x = (CustomXmlDataStoragePart)newPart;

				return true;
				
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.openxmlformats.org/officeDocument/2006/bibliography" )
					|| localName.equals("Sources")) {
				
				// A bibliography part is already in the target, so this one is dropped.
				if (bibliographyPropsPart260!=null) {
					log.debug("Dropping a subsequent bibliography Custom XML Part");
					return true;
				}

				// Otherwise this is the first bibliography part;
				// clone the cxml part
				newPart = CopyGeneric.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart)migratingPart);
				
				copier = new CopyGeneric();
				copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart() );
				copier.copyDescendants(migratingPart, newDoc);				
				
				bibliographyPropsPart260 = (CustomXmlDataStoragePart)newPart;
				
				return true;
				
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/metadata/contentType" )
					|| localName.equals("contentTypeSchema")) {
				
				// Don't copy this part
				log.debug("Dropping contentTypeSchema Custom XML Part");
				// Dropped every time, even for the first package, and never cloned.
				return true;
				
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/customDocumentInformationPanel" )
					|| localName.equals("customPropertyEditors")) {
				
				// Don't copy this part
				log.debug("Dropping customPropertyEditors Custom XML Part");
				return true;
				
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/metadata/customXsn" )
					|| localName.equals("customXsn")) {
				
				// Don't copy this part
				log.debug("Dropping customXsn Custom XML Part");
				return true;

			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/metadata/longProperties" )
					|| localName.equals("longProperties")) {
				
				// Don't copy this part
				log.debug("Dropping longProperties Custom XML Part");
				return true;

			}
		
			
		} catch (Docx4JException e) {
			e.printStackTrace();
		}
		
		// Unrecognised root: the caller copies it like any other data part.
		return false;

	}
	
}
