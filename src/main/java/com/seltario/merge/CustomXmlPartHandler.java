/*
 * Merges the custom XML data-storage parts of source packages into one target
 * WordprocessingMLPackage, keeping each content control's data binding pointed at the right store
 * item. The constructor first attaches any saved answer documents, each as a new part with a fresh
 * item ID, recorded by its root-element QName. copyCustomXml is then called once per block range;
 * it clones each source package's parts only once, drops or deduplicates well-known and identical
 * parts, renames colliding item IDs and rewrites SdtPr storeItemIDs. The first OpenDoPE xpaths,
 * conditions, questions and components parts become the target's own; later ones are merged entry
 * by entry by migrateOpenDoPEParts, which suffixes clashing IDs with "_BR" plus the block range
 * index and rewrites content-control tags. The trackers and kept-part fields persist across calls,
 * so the order of block ranges decides which source's parts are kept.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.XmlUtils;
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
import org.opendope.components.Components;
import org.opendope.conditions.Condition;
import org.opendope.conditions.Conditionref;
import org.opendope.conditions.Conditions;
import org.opendope.conditions.Evaluable;
import org.opendope.conditions.Xpathref;
import org.opendope.questions.Question;
import org.opendope.xpaths.Xpaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code to handle CustomXmlParts, part of BlockRange
 * 
 *
 */
public class CustomXmlPartHandler {
	
	protected static Logger log = LoggerFactory.getLogger(CustomXmlPartHandler.class);

	
	/**
	 * Target package; every injected or cloned part is attached under its main document part.
	 */
	private WordprocessingMLPackage newDoc;
	// Saved answers (optional)
	private Map<javax.xml.namespace.QName, org.w3c.dom.Document> answerDomDocs;
	/**
	 * Maps an answer's root-element QName to the item ID generated for it, so copyCustomXml can
	 * bind a source part with the same root element to the saved answer instead of copying it.
	 */
	private Map<javax.xml.namespace.QName, String> answersToCxpItemId= new java.util.HashMap<javax.xml.namespace.QName, String>(); 


	/**
	 * Answers are attached before any copyCustomXml call. customXmlDataStorageParts, though
	 * declared further down, is already initialised here because field initializers run before the
	 * constructor body.
	 */
	protected CustomXmlPartHandler(
			WordprocessingMLPackage newDoc,
			Map<javax.xml.namespace.QName, org.w3c.dom.Document> answerDomDocs) {
		
		this.newDoc = newDoc;
		this.answerDomDocs = answerDomDocs;
		attachAnswerDomDocs();
	}

	
	
	private void attachAnswerDomDocs() {

		// With no saved answers nothing is attached, and copyCustomXml skips its answer lookup.
		if (answerDomDocs == null) {			
			return;
		}

		for (java.util.Map.Entry<javax.xml.namespace.QName, org.w3c.dom.Document> entry : answerDomDocs.entrySet()) {

			// Each entry has its own try, so a failure logs and moves on, leaving that QName
			// without an item ID.
			try {
				CustomXmlDataStoragePart customXmlDataStoragePart =
					injectCustomXmlDataStoragePart(newDoc.getMainDocumentPart(), entry.getValue() );

				// The generated item ID becomes the key in all three maps below.
				String itemId = addProperties(customXmlDataStoragePart);

				answersToCxpItemId.put(entry.getKey(), itemId);
				customXmlDataStorageParts.put(itemId, customXmlDataStoragePart);
				// The package's own map is keyed in lower case, while this class's maps use upper
				// case; both conventions must be kept when adding, e.g. "{AB12-...}" is stored
				// here as "{ab12-...}".
				newDoc.getCustomXmlDataStorageParts().put(itemId.toLowerCase(), customXmlDataStoragePart);

			} catch (Docx4JException e) {
				log.error(e.getMessage(), e);
			}

		}
	}

	/**
	 * Wraps the DOM document in a CustomXmlDataStorageImpl and attaches the part under parent.
	 * RENAME_IF_NAME_EXISTS makes a name clash with an existing customXml part pick a new part
	 * name instead of replacing that part.
	 */
	private CustomXmlDataStoragePart injectCustomXmlDataStoragePart(
			Part parent, org.w3c.dom.Document d) throws Docx4JException {

		CustomXmlDataStoragePart customXmlDataStoragePart = new CustomXmlDataStoragePart();

		// Add content to the part
		CustomXmlDataStorage data = new CustomXmlDataStorageImpl();
		data.setDocument(d);
		customXmlDataStoragePart.setData(data);

		// Add the part
		parent.addTargetPart(customXmlDataStoragePart, 
				RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		return customXmlDataStoragePart;
	}


	/**
	 * Creates the properties part whose datastoreItem carries the item ID and attaches it as a
	 * target of the data part. The ID is a random UUID, upper-cased and wrapped in braces, e.g.
	 * "{" + "1B4E28BA-..." + "}", which matches the upper-case keys used elsewhere.
	 */
	private String addProperties(CustomXmlDataStoragePart customXmlDataStoragePart) throws InvalidFormatException {

		CustomXmlDataStoragePropertiesPart part = new CustomXmlDataStoragePropertiesPart();

		org.docx4j.customXmlProperties.ObjectFactory of
		= new org.docx4j.customXmlProperties.ObjectFactory();

		org.docx4j.customXmlProperties.DatastoreItem dsi = of.createDatastoreItem();
		String newItemId = "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}";
		dsi.setItemID(newItemId);

		// Add dsi Element to the customXmlPropertiesPart
		part.setJaxbElement(dsi);

		customXmlDataStoragePart.addTargetPart(part, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

		return newItemId;
	}

	

	/**
	 * Keyed by the source package's hashCode as a string. Each value maps upper-cased source item
	 * IDs to the IDs they were renamed to, so a later block range from the same package only has
	 * to rewrite its bindings.
	 */
	private Map<String, HashMap<String, String>> customXmlPartsTracker = new HashMap<String, HashMap<String, String>>();
	/**
	 * Upper-cased item ID to the part held in the target; used to spot duplicate IDs and identical
	 * content.
	 */
	private HashMap<String, CustomXmlDataStoragePart> customXmlDataStorageParts = new HashMap<String, CustomXmlDataStoragePart>();

	/**
	 * The target's OpenDoPE parts, set from the first source that has each kind. Once one is
	 * non-null, later parts of that kind are parked in the migrating fields instead of being
	 * cloned.
	 */
	private XPathsPart xPathsPart;
	private ConditionsPart conditionsPart;
	private QuestionsPart questionsPart;
	private ComponentsPart componentsPart;
	private JaxbCustomXmlDataStoragePart<?> standardisedAnswersPart;
	
	/**
	 * The 3x and 270 fields hold typed JAXB parts kept in copyCustomXml; the 2x and 260 fields
	 * hold DOM-based parts kept in handleWellDefinedCXP. Only the first of each is kept.
	 */
	private DocPropsCoverPagePart docPropsCoverPagePart3x;
	private CustomXmlDataStoragePart docPropsCoverPagePart2x;
	
	private CustomXmlDataStoragePart bibliographyPropsPart260;
	private JaxbCustomXmlDataStoragePart<?> bibliographyPropsPart270;
	
	
	// Variables used when copying one custom xml part
	private XPathsPart migratingXPathsPart=null;
	/**
	 * These hold one source's parked OpenDoPE parts until migrateOpenDoPEParts merges them into
	 * the kept parts.
	 */
	private ConditionsPart migratingConditionsPart=null;
	private QuestionsPart migratingQuestionsPart=null;
	private ComponentsPart migratingComponentsPart=null;
	private JaxbCustomXmlDataStoragePart<?> migratingStandardisedAnswersPart=null;

	/**
	 * Brings one block range's custom XML into newDoc and rewrites the storeItemID of every data
	 * binding in sdtPrList. A package seen for the first time has its parts cloned; a repeat only
	 * has its bindings remapped.
	 */
	void copyCustomXml(BlockRange blockRange, List<SdtPr> sdtPrList) throws InvalidFormatException {

		WordprocessingMLPackage oldDoc = blockRange.getUnderlyingPkg();
		
		// Reset so parts parked for an earlier source are not merged a second time.
		migratingXPathsPart=null;
		migratingConditionsPart=null;
		migratingQuestionsPart=null;
		migratingComponentsPart=null;
		migratingStandardisedAnswersPart=null;
		// Snapshot used at the end to tell whether the xpaths part was first attached during this
		// call.
		XPathsPart existingXPathsPart = xPathsPart;
		
		HashMap<String, String> cxmlPartIdMappings = customXmlPartsTracker.get("" + oldDoc.hashCode());

		// Only storeItemIDs are rewritten on this path; the return skips part copying and the
		// OpenDoPE merge.
		if (cxmlPartIdMappings != null) {
			// we've already merged in this part
			// but we still need to remap this block range's mappings
			for (SdtPr sdtPr : sdtPrList) {
				CTDataBinding dataBinding = sdtPr.getDataBinding();
				if (dataBinding != null) {
					String key = dataBinding.getStoreItemID();
					// Keys are upper-cased source itemIds, so the storeItemID is upper-cased
					// before the lookup.
					String newItemId = cxmlPartIdMappings.get(key.toUpperCase());
					// Item IDs that kept their source value have no entry and are left unchanged.
					if (newItemId != null) {
						dataBinding.setStoreItemID(newItemId);
					}
				}
			}
			return; // we've already merged in this part
		}

		cxmlPartIdMappings = new HashMap<String, String>();
		customXmlPartsTracker.put(""+oldDoc.hashCode(), cxmlPartIdMappings);

		Relationships rels = oldDoc.getMainDocumentPart().getRelationshipsPart().getJaxbElement();

		// Walks the main document part's relationships; only custom XML data-storage targets are
		// handled.
		for (Relationship rel : rels.getRelationship() ) {

			Part migratingPart = oldDoc.getMainDocumentPart().getRelationshipsPart().getPart(rel);
			if (  (migratingPart instanceof CustomXmlDataStoragePart || migratingPart instanceof JaxbCustomXmlDataStoragePart ) ) {

				// DOM-based cover page, bibliography and similar parts go to handleWellDefinedCXP;
				// true means it has already copied or dropped the part.
				if (migratingPart instanceof CustomXmlDataStoragePart 
						&& handleWellDefinedCXP(migratingPart)) {
					continue; // we've already dealt with this part
				}

				
				// A part with no rels or no customXmlProps relationship has no item ID and is
				// skipped without being copied.
				if (migratingPart.getRelationshipsPart()==null) {
					// TODO. What does Word do if there are no rels?
					log.warn(migratingPart.getPartName().getName() + " has no rels, so skipping.");
					continue;
				}
				Relationship r = migratingPart.getRelationshipsPart()
						.getRelationshipByType(
								"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
				
				if (r == null) {
					log.warn(migratingPart.getPartName().getName() + " has no customXmlProps part");
					continue;
				}

				// When the target already has a part of this kind, the source part is parked for
				// merging rather than cloned.
				if (xPathsPart!=null 
						&& migratingPart instanceof XPathsPart ) {
					migratingXPathsPart = (XPathsPart)migratingPart;
					continue;
				}
				else if (conditionsPart!=null 
						&& migratingPart instanceof ConditionsPart ) {
					migratingConditionsPart = (ConditionsPart)migratingPart;
					continue;
				}
				else if (questionsPart!=null 
						&& migratingPart instanceof QuestionsPart ) {
					migratingQuestionsPart = (QuestionsPart)migratingPart;
					continue;
				}
				else if (componentsPart!=null 
						&& migratingPart instanceof ComponentsPart ) {
					migratingComponentsPart = (ComponentsPart)migratingPart;
					continue;
				}
				else if (standardisedAnswersPart!=null 
						&& migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart") ) {
					migratingStandardisedAnswersPart = (JaxbCustomXmlDataStoragePart<?>)migratingPart;
					continue;
				}
				else if (docPropsCoverPagePart3x!=null 
						&& migratingPart instanceof DocPropsCoverPagePart ) {
					log.debug("Dropping a subsequent DocPropsCoverPagePart");
					continue;
				}
				
				else if (bibliographyPropsPart270!=null 
						&& migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.WordprocessingML.BibliographyPart") ) { 
					log.debug("Dropping a subsequent BibliographyPart");
					continue;
				}
								
				
				CustomXmlDataStoragePropertiesPart customXmlProps = (CustomXmlDataStoragePropertiesPart) migratingPart
						.getRelationshipsPart().getPart(r);

				if (customXmlProps == null) {
					log.error(migratingPart.getPartName().getName() + "'s CustomXmlDataStoragePropertiesPart target seems to be missing?");
					continue;
				}

				// Upper-cased so lookups match the keys used in every local map, whatever case the
				// source uses.
				java.lang.String itemId = customXmlProps.getItemId().toUpperCase();

				log.info("Identified/registered ds:itemId " + itemId);

				// A duplicate is only logged here; DOM-based parts resolve it further down.
				if (customXmlDataStorageParts.containsKey(itemId)) {
					log.warn(".. already have " + migratingPart.getClass().getName());
				}

				Part newPart = null;
				CopyGeneric copier = null;

				// Typed parts are cloned and attached here; for DOM-based parts newPart stays null
				// until the clone below.
				if (migratingPart instanceof JaxbCustomXmlDataStoragePart) {
					newPart = CopyGeneric.cloneJaxbXmlPart((JaxbXmlPart<?>) migratingPart);
					copier = new CopyGeneric();
					copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart());
				}
				
				// The first part of each OpenDoPE or typed kind becomes the target's kept part.
				if (migratingPart instanceof XPathsPart ) {
					xPathsPart = (XPathsPart)newPart;
				} else if (migratingPart instanceof ConditionsPart ) {
					conditionsPart = (ConditionsPart)newPart;
				} else if (migratingPart instanceof QuestionsPart ) {
					questionsPart = (QuestionsPart)newPart;
				} else if (migratingPart instanceof ComponentsPart ) {
					componentsPart = (ComponentsPart)newPart;
				} else if (migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.opendope.StandardisedAnswersPart")) { 
					standardisedAnswersPart = (JaxbCustomXmlDataStoragePart<?>)newPart;
				} else if (migratingPart instanceof DocPropsCoverPagePart) { 
					// new style cover page
					docPropsCoverPagePart3x = (DocPropsCoverPagePart)newPart;
				}else if (migratingPart.getClass().getName().equals("org.docx4j.openpackaging.parts.WordprocessingML.BibliographyPart")) { 
					bibliographyPropsPart270 = (JaxbCustomXmlDataStoragePart<?>)newPart;
				}
				
				
				else if (migratingPart instanceof CustomXmlDataStoragePart) {

					CustomXmlDataStoragePart thisCxdPart = (CustomXmlDataStoragePart) migratingPart;

					// If this part is an answer to a question which has
					// previously been loaded into our new doc,
					// then the saved answer takes precedence.
					
					String namespace = null;
					// If reading the root element fails, qname stays null and that null key is
					// what the answer lookup tests.
					String localname = null;
					QName qname = null;
					try {
						namespace = thisCxdPart.getData().getDocument()
								.getDocumentElement().getNamespaceURI();
						localname = thisCxdPart.getData().getDocument()
								.getDocumentElement().getLocalName();
						
						// Built from the root element, e.g. a root named answers in namespace
						// urn:a gives the QName {urn:a}answers.
						qname = new QName(namespace, localname);
						
					} catch (Docx4JException e) {
						log.error(e.getMessage(), e);
					}

					// A match binds this source item ID to the saved answer's part and does not
					// copy the source part.
					if (answerDomDocs != null 
							&& answerDomDocs.containsKey(qname) ) {

						String newItemId = answersToCxpItemId.get(qname);

						log.info(qname + " --> " +  newItemId );

						// Recorded so later block ranges from the same package are rebound through
						// the early-return path.
						cxmlPartIdMappings.put(itemId, newItemId);

						// Update mappings
						for (SdtPr sdtPr : sdtPrList) {
							CTDataBinding dataBinding = sdtPr.getDataBinding();
							if (dataBinding != null) {
								if (dataBinding.getStoreItemID().equalsIgnoreCase(itemId)) {
									dataBinding.setStoreItemID(newItemId);
								}
							}
						}

						continue; // it is an answer
					}
					
					
					// Same item ID already present: the serialized XML strings are compared, and
					// an identical part is not copied, so bindings keep the existing ID with no
					// remap.
					if (customXmlDataStorageParts.containsKey(itemId) ) {

						// We need to see whether we've already got an identical part
						try {
							org.w3c.dom.Document thisDocument = thisCxdPart.getData().getDocument();

							org.w3c.dom.Document otherDocument = customXmlDataStorageParts.get(itemId).getData().getDocument();
							if (org.docx4j.XmlUtils.w3CDomNodeToString(thisDocument).equals(
								org.docx4j.XmlUtils.w3CDomNodeToString(otherDocument) ) ) {

								// Its identical, so we can skip it!
								continue;

							}

						} catch (Docx4JException e) {
							log.error(e.getMessage(), e);
						}
					}


					// Content differs or the ID is new, so the part is cloned and attached.
					newPart = CopyGeneric.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart) migratingPart);
					copier = new CopyGeneric();
					copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart());

					// Same ID but different content: a fresh braced UUID is set on customXmlProps
					// before copyDescendants below is called, and bindings in this block range are
					// moved to it.
					if (customXmlDataStorageParts.containsKey(itemId) ) {
						log.info("Detected customxml part with duplicate GUID " + itemId + "; remapping..");
						// itemId itself isn't unique
						String newItemId = "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}";

						// Set the new ID in the customXmlProps part's dsi
						customXmlProps.getJaxbElement().setItemID(newItemId);

						// Remap involved GDCs:
						log.info("Mapping ds:itemId from " + itemId + " -> " + newItemId );
						cxmlPartIdMappings.put(itemId, newItemId);
						for (SdtPr sdtPr : sdtPrList) {
							CTDataBinding dataBinding = sdtPr.getDataBinding();
							if (dataBinding != null) {
								if (dataBinding.getStoreItemID().equalsIgnoreCase(itemId)) {
									dataBinding.setStoreItemID(newItemId);
								}
							}
						}

						// Reassigned so the clone is registered under its new ID.
						itemId = newItemId;
					}

					customXmlDataStorageParts.put(itemId, (CustomXmlDataStoragePart)newPart);
					newDoc.getCustomXmlDataStorageParts().put(itemId.toLowerCase(), (CustomXmlDataStoragePart)newPart);

				} else {
					// Reached only by typed data-storage parts of other kinds, which were already
					// cloned and attached above.
					log.warn("What to do with " + migratingPart.getClass().getName());
				}

				// Runs only for kept parts; dropped, parked and deduplicated parts left the
				// iteration through continue.
				copier.copyDescendants(migratingPart, newDoc);


			}
		}

		// Runs after the loop so cxmlPartIdMappings is complete; blockRange.index supplies the
		// "_BR" suffix.
		migrateOpenDoPEParts(cxmlPartIdMappings, blockRange.index, sdtPrList);

		// Only an xpaths part first attached from this source is scanned here; entries merged
		// into an existing part are remapped in migrateOpenDoPEParts.
		if (xPathsPart != null && xPathsPart != existingXPathsPart) {
			// Now change the databinding storeIDs
			// (also used by opendope)
			for (Xpaths.Xpath xpath : xPathsPart.getJaxbElement().getXpath() ) {
				// e.g. an xpath bound to "{OLD}" that was renamed to "{NEW}" in this call is
				// rebound to "{NEW}".
				String newItemId = cxmlPartIdMappings
						.get(xpath.getDataBinding().getStoreItemID().toUpperCase());
				if (newItemId!=null) {
					xpath.getDataBinding().setStoreItemID(newItemId);
				}
			}
		}


	}
	
	/**
	 * Equal only when store item ID and XPath match exactly, case included; ids are not compared
	 * because the caller has already matched them.
	 */
	private boolean xPathIsSame(Xpaths.Xpath xp1, Xpaths.Xpath xp2) {
		return xp1.getDataBinding().getStoreItemID().equals(xp2.getDataBinding().getStoreItemID()) 
				&&  xp1.getDataBinding().getXpath().equals(xp2.getDataBinding().getXpath());
	}


	/**
	 * Merges the parked OpenDoPE parts into the kept ones, renaming clashing ids with "_BR" +
	 * docNumber and rewriting the od:xpath, od:repeat and od:condition tag values in sdtPrList to
	 * match.
	 */
	@SuppressWarnings("unchecked")
	private void migrateOpenDoPEParts(HashMap<String, String> cxmlPartIdMappings, int docNumber, List<SdtPr> sdtPrList) {

		// We need an opendope xpaths mapper
		// xpaths (used by the bindings)
		java.util.Map<String, String> xpathIdMap = new java.util.HashMap<String, String>();
		// Parked only when xPathsPart already exists, so the lookup below has a target to search.
		if (migratingXPathsPart != null) {

			// Deep copy, so renaming and moving entries into the target leaves the source part
			// unchanged.
			Xpaths migratingXPaths = XmlUtils.deepCopy( migratingXPathsPart.getJaxbElement());

			for (Xpaths.Xpath xpath : migratingXPaths.getXpath()) {
				
				Xpaths.Xpath existingXP = null;
				// An exception during lookup is ignored and treated as not found, so the entry is
				// copied.
				try {
					existingXP = XPathsPart.getXPathById(
							xPathsPart.getJaxbElement(), xpath.getId());
				} catch (Exception e) {
				}
				
				// New id: copied as is, with only its storeItemID remapped.
				if (existingXP == null) {
					log.warn("Copying xpath " + xpath.getId());
					String newItemId = cxmlPartIdMappings.get(xpath.getDataBinding().getStoreItemID().toUpperCase());
					if (newItemId != null) {
						xpath.getDataBinding().setStoreItemID(newItemId);
					}
					xPathsPart.getJaxbElement().getXpath().add(xpath);
				} else {
					
					// Same id and same binding: dropped, and references to the id stay valid.
					if (xPathIsSame(xpath, existingXP)) {
						// We won't add it!


						log.warn("Already have identical xpath "	+ xpath.getId()
							+ " .. ignoring");
					
					
					} else {
					
						log.warn("Adding xpath "	+ xpath.getId());
						// Same id, different binding: renamed, e.g. "x1" from block range 2
						// becomes "x1_BR2", and recorded for the tag and condition rewrites.
						xpathIdMap.put(xpath.getId(), xpath.getId() + "_BR"+ docNumber);

						xpath.setId(xpath.getId() + "_BR"	+ docNumber);
						
						String newItemId = cxmlPartIdMappings.get(xpath.getDataBinding().getStoreItemID().toUpperCase());
						if (newItemId != null) {
							xpath.getDataBinding().setStoreItemID(newItemId);
						}
						xPathsPart.getJaxbElement().getXpath().add(xpath);
					}
				}
			}



			// Now look through SdtPrs and fix any OpenDoPE bindings
			Tag tag;
			String bindingId;
			String newId;
			HashMap<String,String>map;
			// Tag values are query strings; each rewrite rebuilds the whole string from map, e.g.
			// "od:xpath=x1" becomes "od:xpath=x1_BR2".
			for (SdtPr sdtPr : sdtPrList) {

				tag = sdtPr.getTag();
				if (tag == null) {
					log.debug("No tag present on sdt " + sdtPr.getId());
					continue;
				} else {
					map = QueryString.parseQueryString(
							tag.getVal(), true);
					bindingId = map.get("od:xpath");

					if (bindingId==null) {
						// Not an OpenDoPE binding					
					} else {
						newId = xpathIdMap.get( bindingId );

						if (newId!=null) {
							map.put("od:xpath", newId);
							tag.setVal(QueryString.create(map)); 
						}
					}

					// Reads the same map that the od:xpath step may have updated, so the second
					// setVal keeps both edits.
					bindingId= map.get("od:repeat");
					if (bindingId==null) {
						// Not an OpenDoPE binding					
					} else {
						newId = xpathIdMap.get( bindingId );

						if (newId!=null) {
							map.put("od:repeat", newId);
							tag.setVal(QueryString.create(map)); 
						}
					}

				}			
			} 
		} 

		// opendope conditions (docx4j 2.8)
		// opendope conditions and conditionrefs (docx4j 3)
		java.util.Map<String, String> conditionIdMap = new java.util.HashMap<String, String>();
		// Unlike xpaths, every incoming condition is renamed, with no check for an existing id.
		if (migratingConditionsPart != null) {
			Conditions migratingConditions = XmlUtils.deepCopy( migratingConditionsPart.getJaxbElement());


			// 1st pass over conditions 
			// - do this first to compile the map of Conditon ids
			// (needed by 2nd pass)
			for ( Condition condition : migratingConditions.getCondition() ) {
				// Built first because a conditionref may point at a condition that comes later in
				// the list.
				conditionIdMap.put(condition.getId(), condition.getId() + "_BR"+ docNumber); 
			}


			// 2nd pass over conditions
			// - use mapIds if this docx4j version has it, else map by hand
			Method m;
			// If Condition declares mapIds(Map, Map), it is invoked on each condition with both
			// maps; if the lookup or call throws, the manual mapping in the catch runs instead.
			try {
				m = Condition.class.getDeclaredMethod("mapIds", Map.class,
						Map.class);

				log.debug("Using docx4j 3.0 condition mapping." );

				// docx4j 3
				for (Condition condition : migratingConditions.getCondition()) {
					condition.setId(condition.getId() + "_BR" + docNumber);
					log.debug("adding condition " + condition.getId());
					conditionsPart.getJaxbElement()
							.getCondition().add(condition);

					m.invoke(condition, xpathIdMap, conditionIdMap);

				}

			} catch (Exception e) {

				// The manual mapping only remaps a top-level particle that is an Xpathref or a
				// Conditionref.
				log.info("Using docx4j 2.8.1 (ie pre 3.0) condition mapping." );
				
				Evaluable evaluable;
				Xpathref xpathref;
				Conditionref conditionref;
				String newId;
				
				for (Condition condition : migratingConditions.getCondition()) {
					
					condition.setId(condition.getId() + "_BR" + docNumber);
					log.debug("adding condition " + condition.getId());
					conditionsPart.getJaxbElement().getCondition().add(condition);
										
					evaluable = condition.getParticle();
					
					if (evaluable instanceof Xpathref) {
						
						xpathref = (Xpathref)evaluable;
						newId = xpathIdMap.get(xpathref.getId());
						if (newId!=null) {
							xpathref.setId(newId);
						}
						
					} else if (evaluable instanceof Conditionref) {
					
						conditionref = (Conditionref)evaluable;
						newId = conditionIdMap.get(conditionref.getId());
						if (newId!=null) {
							conditionref.setId(newId);
						}

					} else {
						
						// Any other particle type is only logged, and ids inside it are not
						// remapped.
						log.warn("With docx4j 2.8.1, can't map ids in OpenDoPE " + evaluable.getClass().getName() );
					}
				}
			} 
			

			// Now look through SdtPrs and fix any OpenDoPE condition bindings
			Tag tag;
			String bindingId;
			String newId;
			HashMap<String,String>map;
			// Every condition was renamed, so an od:condition value with no map entry is logged as
			// an error.
			for (SdtPr sdtPr : sdtPrList) {

				tag = sdtPr.getTag();
				if (tag == null) {
					log.debug("No tag present on sdt " + sdtPr.getId());
					continue;
				} else {
					map = QueryString.parseQueryString(
							tag.getVal(), true);
					bindingId = map.get("od:condition");

					if (bindingId==null) {
						// Not an OpenDoPE binding					
					} else {

						newId = conditionIdMap.get( bindingId );

						if (newId==null) {
							log.error("condition " + bindingId + " is not mapped!");
						} else {
							map.put("od:condition", newId);
							tag.setVal(QueryString.create(map)); 
						}

					}
				}			
			} 
		}




		// Questions are added only when their id is absent, without renaming, and are taken
		// straight from the source's JAXB content with no deep copy.
		if (migratingQuestionsPart != null) {



			for ( Question question : migratingQuestionsPart.getJaxbElement().getQuestions().getQuestion() ) {

				Question existingQ = null;
				try {
					existingQ = QuestionsPart.getQuestionById(
							questionsPart.getJaxbElement(), question.getId() );
				} catch (Exception e) {

				}				

				if (existingQ == null) {
					log.warn("Copying question "	+ question.getId());
					questionsPart.getJaxbElement().getQuestions()
									.getQuestion().add(question);
				} else {
					log.warn("Already have question "	+ question.getId()	+ " .. ignoring");
				}

			}
			
		}



		// Components follow the same rule: added when the id is absent, otherwise ignored.
		if (migratingComponentsPart != null) {



			for (  Components.Component component :  migratingComponentsPart.getJaxbElement().getComponent() ) {

				Components.Component existingC = null;
				try {
					existingC = ComponentsPart.getComponentById(
							componentsPart.getJaxbElement(), component.getId() );
				} catch (Exception e) {
				}				

				if (existingC == null) {
					log.debug("Copying component "	+ component.getId() );
					componentsPart.getJaxbElement().getComponent().add(component);
				} else {
					log.warn("Already have component "	+ component.getId() + " .. ignoring");
				}

			}
			
		}
		
		
		// A parked standardised answers part is only logged; nothing from it is merged.
		if (migratingStandardisedAnswersPart != null) {

			// TODO: standardised answers	
			
			
			log.debug("Dropping a subsequent StandardisedAnswersPart");
		}
	}


	/**
	 * @param migratingPart
	 * @return if true, then we've already migrated this part
	 */
	private boolean handleWellDefinedCXP(Part migratingPart) {
			
		// These are well defined parts, not generated by VBA
		try {
			// Classifies the part by its root element; a matching default namespace or a matching
			// local name is enough on its own.
			org.w3c.dom.Document document = ((CustomXmlDataStoragePart)migratingPart).getData().getDocument();
			String localName = document.getDocumentElement().getLocalName();
			log.debug(localName);
			// Cover page: the first is cloned, attached and has its descendants copied; any later
			// one is dropped. Both cases return true.
			if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/coverPageProps") || localName.equals("CoverPageProperties")) {
				// new style cover page
				if (docPropsCoverPagePart2x!=null) {
					// ie in 2.x, only the first instance!
					log.debug("Dropping a subsequent CoverPageProperties Custom XML Part");
					return true;
				} else {
					// Add this to our new doc
					Part newPart = CopyGeneric.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart) migratingPart);
					CopyGeneric copier = new CopyGeneric();
					copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart());
					copier.copyDescendants(migratingPart, newDoc);
					
					docPropsCoverPagePart2x = (CustomXmlDataStoragePart) newPart;						
					
					return true;
					
				}

			} else 
			if (document.getDocumentElement().isDefaultNamespace("http://schemas.openxmlformats.org/officeDocument/2006/bibliography") || localName.equals("Sources")) {
				// bibliography
				if (bibliographyPropsPart260!=null) {
					// ie in 2.x, only the first instance!
					log.debug("Dropping a subsequent bibliography Custom XML Part"); 
					return true;
				} else {
					// Add this to our new doc
					Part newPart = CopyGeneric.cloneCustomXmlDataStoragePart((CustomXmlDataStoragePart) migratingPart);
					CopyGeneric copier = new CopyGeneric();
					copier.nameAndAttachPart(newPart, newDoc, newDoc.getMainDocumentPart());
					copier.copyDescendants(migratingPart, newDoc);
					
					bibliographyPropsPart260 = (CustomXmlDataStoragePart) newPart;	
					return true;
					
				}
		
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/metadata/contentType") || localName.equals("contentTypeSchema")) { 
				// These kinds are always dropped and never copied.
				log.debug("Dropping contentTypeSchema Custom XML Part");
				return true;
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/customDocumentInformationPanel") || localName.equals("customPropertyEditors")) { 
				log.debug("Dropping customPropertyEditors Custom XML Part");
				return true;
			} else if (document.getDocumentElement().isDefaultNamespace("http://schemas.microsoft.com/office/2006/metadata/customXsn") || localName.equals("customXsn")) { 
				log.debug("Dropping customXsn Custom XML Part");
				return true;
			} else if (document.getDocumentElement().isDefaultNamespace( "http://schemas.microsoft.com/office/2006/metadata/longProperties") || localName.equals("longProperties")) { 
				log.debug("Dropping longProperties Custom XML Part");
				return true;
			} else {
				// Not a well-known kind, so copyCustomXml goes on with its generic handling.
				return false;					
			}
			
		} catch (Docx4JException e) {
			// On a read failure the stack trace is printed and false is returned, so the generic
			// path still sees the part.
			e.printStackTrace();
		}
			
		
		return false;
	}


	
	
}
