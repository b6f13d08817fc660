package com.seltario.merge;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.docx4j.Docx4jProperties;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Text;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangeMerger {
    protected static Logger log = LoggerFactory.getLogger(RangeMerger.class);

    // Id getters of the start and end markers, found by reflection
    Method startIdMethod = null;
    Method endIdMethod = null;

	protected void processBlockRange(BlockRange range, Map<String, HeaderPart> srcHeaderParts, Map<String, FooterPart> srcFooterParts) throws Exception {
		startIdMethod = null;
		endIdMethod = null;
		insertRangeMarkers(range, strings[9], strings[10], strings[11], null, null);
		startIdMethod = null;
		endIdMethod = null;
		insertRangeMarkers(range, strings[7], strings[3], null, srcHeaderParts, srcFooterParts);
		startIdMethod = null;
		endIdMethod = null;
		insertRangeMarkers(range, strings[20], strings[0], null, null, null);
	}

	private void removeMatchingMarkers(RangeCollector collector, List<Object> blockRangeElements, Map<String, HeaderPart> srcHeaderParts, Map<String, FooterPart> srcFooterParts)
			throws Exception {
		for (CTBookmark bookmark : collector.bookmarks) {
			BigInteger bookmarkId = bookmark.getId();
			try {
				List theContent = null;
				if (bookmark.getParent() instanceof List) {
					theContent = (List<Object>) bookmark.getParent();
				} else if (bookmark.getParent() instanceof SdtElement) {
					theContent = ((SdtElement) bookmark.getParent()).getSdtContent().getContent();
				} else {
					theContent = ((ContentAccessor) bookmark.getParent()).getContent();
				}

				// now remove bookmark..
				Object toRemove = null;
				for (Object o : theContent) {
					if (XmlUtils.unwrap(o).equals(bookmark)) {
						toRemove = o;
						break;
					}
				}
				if (toRemove!=null) {
					theContent.remove(toRemove);
				}

			} catch (ClassCastException e) {
				log.error(e.getMessage(), e);
			}

			// Remove the first range end marker with the same ID
			for (Object contentElement : collector.rangeEnds) {
				if (endIdMethod == null) {
					this.endIdMethod = findGetIdMethod(contentElement);
				}

				BigInteger endId = null;
				String endIdString = null;
				try {
					endId = invokeForId(endIdMethod, contentElement);
					if (bookmarkId.compareTo(endId) == 0) {
						try {
							CTMarkupRange cTMarkupRange = (CTMarkupRange) contentElement;

							List theContent = null;
							if (cTMarkupRange.getParent() instanceof List) {
								theContent = (List<Object>) cTMarkupRange.getParent();
							} else if (cTMarkupRange.getParent() instanceof SdtElement) {
								theContent = ((SdtElement) cTMarkupRange.getParent()).getSdtContent().getContent();
							} else {
							   theContent = ((ContentAccessor) cTMarkupRange.getParent()).getContent();
							}

							// now remove range end..
							Object toRemove = null;
							for (Object o : theContent) {
								if (XmlUtils.unwrap(o).equals(cTMarkupRange)) {
									toRemove = o;
									break;
								}
							}
							if (toRemove!=null) {
								theContent.remove(toRemove);
							}
						} catch (ClassCastException e) {
							log.error(e.getMessage(), e);
						}
						collector.rangeEnds.remove(contentElement);
						break;
					}
				} catch (ClassCastException e) {
					endIdString = invokeForString(endIdMethod, contentElement);
					if (bookmarkId.toString().equals(endIdString)) {
						try {
							CTMarkupRange cTMarkupRange = (CTMarkupRange) contentElement;

				            List theContent = null;
							if (cTMarkupRange.getParent() instanceof List) {
								theContent = (List<Object>)cTMarkupRange.getParent();
							} else if (cTMarkupRange.getParent() instanceof SdtElement) {
								theContent = ((SdtElement) cTMarkupRange.getParent()).getSdtContent().getContent();
							} else {
							   theContent = ((ContentAccessor)cTMarkupRange.getParent()).getContent();
							}

						    // now remove range end (the last matching entry)..
							Object toRemove = null;
							for (Object o : theContent ) {
							    if (XmlUtils.unwrap(o).equals(cTMarkupRange)){
							    	toRemove = o;
							     }
							}
							if (toRemove!=null) {
								theContent.remove(toRemove);
							}
						} catch (ClassCastException e2) {
							log.error(e2.getMessage(), e2);
						}
						collector.rangeEnds.remove(contentElement);
						break;
					}
				}

			}
		}

	}

	private void insertRangeMarkers(BlockRange range, String bookmarkMarkerName, String rangeEndMarkerName, String commentMarkerName, Map<String, HeaderPart> srcHeaderParts,
			Map<String, FooterPart> srcFooterParts) throws Exception {
		List<Object> blockRangeElements = range.getContents();
		RangeCollector collector = new RangeCollector(bookmarkMarkerName, rangeEndMarkerName, commentMarkerName);
		new TraversalUtil(blockRangeElements, collector);

		// process headers/footers, find id's there
		RangeCollector headerFooterCollector = null;
		DocumentBuilder.HyperlinkCollector hyperCollector = null;
		if (bookmarkMarkerName.equals(strings[7])) {
			headerFooterCollector = collectHeaderFooterRanges(srcHeaderParts, srcFooterParts);

			if (Docx4jProperties.getProperty(strings[26], true)) {
				hyperCollector = new DocumentBuilder.HyperlinkCollector();
				new TraversalUtil(blockRangeElements, hyperCollector);
				for (HeaderPart part : srcHeaderParts.values()) {
					new TraversalUtil(part.getContent(), hyperCollector);
				}
				for (FooterPart part : srcFooterParts.values()) {
					new TraversalUtil(part.getContent(), hyperCollector);
				}
			}

			removeMatchingMarkers(collector, blockRangeElements, srcHeaderParts, srcFooterParts);
		}

		Map<Object, MarkerInfo> ids2InsertedMarkers = new HashMap<Object, MarkerInfo>();
		int sequence = 0;
		// Missing start markers are inserted at the beginning of the range,
		// missing end markers are appended at its end.
		for (Object contentElement : collector.elements) {

			sequence++;
			if (startIdMethod == null) {
				startIdMethod = findGetIdMethod(contentElement);
			}
			BigInteger bookmarkId = null;
			Object startIdValue = null;
			try {
				bookmarkId = invokeForId(startIdMethod, contentElement);
				log.debug(strings[1] + idToString(bookmarkId));
				startIdValue = bookmarkId;
			} catch (ClassCastException e) {
				log.debug(strings[17]);
				startIdValue = invokeForString(startIdMethod, contentElement);
			}
			MarkerInfo markerInfo = new MarkerInfo();
			markerInfo.startElement = contentElement;
			markerInfo.key = startIdValue;
			if (contentElement instanceof CommentRangeStart) {
				markerInfo.position = ((BigInteger) startIdValue).longValue();
			} else {
				markerInfo.position = 100000 * range.index + sequence;
			}
			if (ids2InsertedMarkers.containsKey(startIdValue)) {
				log.warn(strings[25] + idToString(startIdValue));
			}
			ids2InsertedMarkers.put(startIdValue, markerInfo);

		}

		for (Object contentElement : collector.rangeEnds) {
			if (endIdMethod == null) {
				endIdMethod = findGetIdMethod(contentElement);
			}

			Object bookmarkId = null;
			try {
				bookmarkId = invokeForId(endIdMethod, contentElement);
			} catch (ClassCastException e) {
				bookmarkId = invokeForString(endIdMethod, contentElement);
			}
			MarkerInfo markerInfo = ids2InsertedMarkers.get(bookmarkId);

			if (markerInfo == null) {
				// Bad luck: unmatched end
				sequence++;
				log.debug(strings[13]);

				markerInfo = new MarkerInfo();
				markerInfo.startElement = null; // no start
				markerInfo.endElement = contentElement;
				markerInfo.key = bookmarkId;
				if (contentElement instanceof CommentRangeEnd) {
					markerInfo.position = ((BigInteger) bookmarkId).longValue();
				} else {
					markerInfo.position = 100000 * range.index + sequence;
				}
				ids2InsertedMarkers.put(bookmarkId, markerInfo);

			} else if (markerInfo.endElement != null) {
				// This could happen if markers had the same id.
				log.warn(strings[23] + idToString(bookmarkId));
			}
			markerInfo.endElement = contentElement;

		}

		if (commentMarkerName != null) {
			for (Object reference : collector.texts) {
				// e.g. org.docx4j.wml.R.CommentReference id=0
				R.CommentReference r = (R.CommentReference) reference;

				BigInteger commentId = r.getId();
				MarkerInfo markerInfo = ids2InsertedMarkers.get(commentId);

				if (markerInfo == null) {
					// Bad luck: unmatched comment
					sequence++;
					log.debug(strings[13]);
					markerInfo = new MarkerInfo();
					markerInfo.startElement = null;
					markerInfo.endElement = null;
					if (markerInfo.commentReference != null) {
						log.warn(strings[22] + idToString(commentId));
					}
					markerInfo.commentReference = r;
					markerInfo.key = commentId;
					markerInfo.position = commentId.longValue();
					ids2InsertedMarkers.put(commentId, markerInfo);

				} else if (markerInfo.commentReference != null) {
					// This could happen if comments had the same id.
					log.warn(strings[22] + idToString(commentId));
					markerInfo.commentReference = r;
				} else {
					markerInfo.commentReference = r;
				}
			}
		}

		for (MarkerInfo markerInfo : ids2InsertedMarkers.values()) {

			if (markerInfo.startElement == null) {
				log.debug(strings[15] + bookmarkMarkerName);

				if (bookmarkMarkerName.equals(strings[20])) {
					RangePermissionStart rps = Context.getWmlObjectFactory().createRangePermissionStart();
					rps.setId("" + markerInfo.position);
					JAXBElement<RangePermissionStart> rpselement = Context.getWmlObjectFactory().createBodyPermStart(rps);
					blockRangeElements.add(0, rpselement);
				} else if (bookmarkMarkerName.equals(strings[7])) {
					Object startMarkerElement;
					startMarkerElement = createMarkerElement(bookmarkMarkerName, Long.valueOf(markerInfo.position));
					blockRangeElements.add(0, startMarkerElement);
					if (startMarkerElement instanceof CTBookmark) {
						String name = range.index + strings[2] + sequence;
						((CTBookmark) startMarkerElement).setName(name);
						log.info(strings[28] + name);
					}
				} else {
					blockRangeElements.add(0, createMarkerElement(bookmarkMarkerName, Long.valueOf(markerInfo.position)));
				}
			} else {

				if (bookmarkMarkerName.equals(strings[20])) {
					((RangePermissionStart) markerInfo.startElement).setId("" + markerInfo.position);
				} else if (bookmarkMarkerName.equals(strings[7])) {
					Method setIdMethod = findMarkerMethod(markerInfo.startElement);
					setIdMethod.invoke(markerInfo.startElement, BigInteger.valueOf(markerInfo.position));
					if (Docx4jProperties.getProperty(strings[26], true)) {
						String oldName = ((CTBookmark) markerInfo.startElement).getName();
						String newName = oldName + "" + range.index;

						// Write the new name to the CTBookmark
						((CTBookmark) markerInfo.startElement).setName(newName);

						// Update references to the old name
						replaceInText(collector, oldName, newName);

						replaceInText(headerFooterCollector, oldName, newName);

						for (P.Hyperlink hl : hyperCollector.hyperlinks) {
							if (hl.getAnchor() != null && hl.getAnchor().equals(oldName)) {
								hl.setAnchor(newName);
							}
						}
					}
				} else {
					findMarkerMethod(markerInfo.startElement).invoke(markerInfo.startElement, BigInteger.valueOf(markerInfo.position));
				}
			}

			if (markerInfo.endElement == null) {
				log.debug(strings[5] + rangeEndMarkerName);
				if (rangeEndMarkerName.equals(strings[3])) {
					CTMarkupRange bookmarkEnd = Context.getWmlObjectFactory().createCTMarkupRange();
					bookmarkEnd.setId(BigInteger.valueOf(markerInfo.position));
					JAXBElement<CTMarkupRange> bookmarkEndElement = Context.getWmlObjectFactory().createBodyBookmarkEnd(bookmarkEnd);
					blockRangeElements.add(bookmarkEndElement);
				} else if (rangeEndMarkerName.equals(strings[0])) {
					CTPerm perm = Context.getWmlObjectFactory().createCTPerm();
					perm.setId("" + markerInfo.position);
					JAXBElement<CTPerm> permEnd = Context.getWmlObjectFactory().createBodyPermEnd(perm);
					blockRangeElements.add(permEnd);
				} else {
					CommentRangeEnd cre = (CommentRangeEnd) createMarkerElement(rangeEndMarkerName, Long.valueOf(markerInfo.position));
					markerInfo.endElement = cre;
					blockRangeElements.add(cre);
				}
			} else {
				if (rangeEndMarkerName.equals(strings[3])) {
					((CTMarkupRange) markerInfo.endElement).setId(BigInteger.valueOf(markerInfo.position));
				} else if (rangeEndMarkerName.equals(strings[0])) {
					((CTPerm) markerInfo.endElement).setId("" + markerInfo.position);
				} else {

					((CommentRangeEnd) markerInfo.endElement).setId(BigInteger.valueOf(markerInfo.position));
				}
			}

			if (commentMarkerName != null && markerInfo.commentReference == null) {
				R r = Context.getWmlObjectFactory().createR();
				R.CommentReference cr = Context.getWmlObjectFactory().createRCommentReference();
				cr.setId(BigInteger.valueOf(markerInfo.position));
				r.getRunContent().add(cr);
				if (((CommentRangeEnd) markerInfo.endElement).getParent() == null) {
					P p = new P();
					p.getContent().add(r);
					blockRangeElements.add(p);
				} else {

					((P) ((CommentRangeEnd) markerInfo.endElement).getParent()).getContent().add(r);
				}
			}
		}

	}

    private String idToString(Object id) {
    	if (id instanceof String) {
    		return (String)id;
    	} else if (id instanceof BigInteger) {
    		return ((BigInteger)id).toString();
    	} else {
    		log.error(strings[6] + id.getClass().getName());
    	}
    	return id.toString();
    }

	protected static void replaceInText(RangeCollector collector, String oldName, String newName) {
		for (Object o : collector.texts) {
			Text t = (Text) o;
			String value = t.getValue();
			if (value.contains(strings[21])) {
				if (value.contains(" " + oldName + " ")) {
					t.setValue(value.replace(oldName, newName));
				}
			}
		}
	}

	static class RangeCollector extends TraversalUtil.CallbackImpl {

		String bookmarkMarkerName;
		String startMarkerName;
		String endMarkerName;

		/**
		 * Constructor.
		 *
		 * @param bookmarkName
		 *            The class name of the start markers to collect.
		 */
		RangeCollector(String bookmarkName, String startBookmarkName, String endBookmarkName) {
			this.bookmarkMarkerName = collectorStrings[1] + bookmarkName;
			this.startMarkerName = collectorStrings[1] + startBookmarkName;
			this.endMarkerName = collectorStrings[1] + endBookmarkName;
		}

		List<Object> elements = new ArrayList<Object>(); // CTBookmark, CTPermStart etc - could be any of the three
		List<Object> rangeEnds = new ArrayList<Object>(); // CTMarkupRange, CTPerm, CommentRangeEnd
		List<Object> texts = new java.util.ArrayList<Object>(); // comment references, or Text when collecting bookmarks
		List<CTBookmark> bookmarks = new ArrayList<CTBookmark>();

		@Override
		public List<Object> apply(Object o) {

			if (o.getClass().getName().equals(this.bookmarkMarkerName)) {
				if (o instanceof CTBookmark) {
					if (((CTBookmark) o).getName().equals(collectorStrings[2])) {
						bookmarks.add((CTBookmark) o);
					} else {
						elements.add(o);
					}
				} else {
					elements.add(o);
				}
			}

			if (o.getClass().getName().equals(this.startMarkerName)) {
				rangeEnds.add(o);
			}

			if (o.getClass().getName().equals(this.endMarkerName)) {
				texts.add(o);
				return null;
			}

			if (bookmarkMarkerName.equals(collectorStrings[0]) && (o instanceof JAXBElement) && ((JAXBElement) o).getName().getLocalPart().equals(collectorStrings[3])) {
				texts.add(XmlUtils.unwrap(o));
			}

			return null;
		}

		// Sets each child's parent before applying the callback and recursing.
		public void walkJAXBElements(Object parent) {
			List children = getChildren(parent);
			if (children != null) {
				for (Object o : children) {

					// A text element keeps its JAXBElement wrapper; other elements are unwrapped
					if (o instanceof javax.xml.bind.JAXBElement && ((JAXBElement) o).getName().getLocalPart().equals(collectorStrings[3])) {
						Text e = (Text) XmlUtils.unwrap(o);
						e.setParent(parent);
						// NB this would set the parent even on Text children
						// of non-textContainer objects like Ins!
					} else {
						o = XmlUtils.unwrap(o);
					}

					// Apply the callback to the object
					if (o instanceof Child) {
						((Child) o).setParent(parent);
					}
					apply(o);

					// Recurse
					if (shouldTraverse(o)) {
						walkJAXBElements(o);
					}

				}
			}
		}

		private static final String[] collectorStrings;
		static {
			String[] decoded = new String[4];
			int count = 0;
			String encoded = "";
			int length = "".length();
			char chunkLength = '\u0019';
			int position = -1;
			boolean lastPart = false;
			while (true) {
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int index = 0;
				do {
					int key;
					switch (index % 7) {
					case 0:
						key = 76;
						break;
					case 1:
						key = 181;
						break;
					case 2:
						key = 129;
						break;
					case 3:
						key = 173;
						break;
					case 4:
						key = 20;
						break;
					case 5:
						key = 11;
						break;
					default:
						key = 35;
						break;
					}
					chars[index] = (char) (chars[index] ^ key);
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position < length) {
					chunkLength = encoded.charAt(position);
					continue;
				}
				if (lastPart) {
					break;
				}
				encoded = "";
				length = "".length();
				chunkLength = '\u0007';
				position = -1;
				lastPart = true;
			}
			collectorStrings = decoded;
		}
	}

    private static Method findGetIdMethod(Object contentElement) throws Exception {
    	for (Method m : contentElement.getClass().getMethods()) {
    		if (m.getName().equals(strings[8])) {
    			return m; // the return type can be BigInteger or String
    		}
    	}
        log.error(strings[29] + contentElement.getClass().getName());
    	return null;
    }

    private static Method findMarkerMethod(Object contentElement) throws Exception {
    	for (Method m : contentElement.getClass().getMethods()) {
    		if (m.getName().equals(strings[30])) {
    			return m;
    		}
    	}
        log.error(strings[19] + contentElement.getClass().getName());
    	return null;
    }

    private static BigInteger invokeForId(Method method, Object contentElement) throws Exception {
    	if (method==null) return null;
        return (BigInteger)method.invoke(contentElement);
    }
    private static String invokeForString(Method method, Object contentElement) throws Exception {
    	if (method==null) return null;
        return (String)method.invoke(contentElement);
    }

	private static Object createMarkerElement(String markerName, Object rangeStart) throws Exception {
		ObjectFactory factory = Context.getWmlObjectFactory();
		log.debug(strings[18] + markerName);
		Object o = factory.getClass().getDeclaredMethod(strings[27] + markerName).invoke(factory);

		Method m = findMarkerMethod(o);
		if (m == null) {
	        log.error(strings[4] + o.getClass().getName());
		} else {
	        log.debug(strings[14] + o.getClass().getName());
		}
		Class argClass = m.getParameterTypes()[0];

		m.invoke(o, convertIdValue(rangeStart, argClass));
		return o;
	}

	/**
	 * Docx4j has a mixture of BigInteger and Long ids.  Convert these by hand.
	 */
	private static Object convertIdValue(Object oldValue, Class newType)
			throws Docx4JException {
		if( newType.isAssignableFrom(oldValue.getClass()) ){
			return oldValue;
		} else if (newType == BigInteger.class && oldValue instanceof Long ) {
			return BigInteger.valueOf((Long)oldValue);
		} else {
			throw new Docx4JException(strings[12] + oldValue.getClass().getName() + strings[24] + newType.getName());
		}
	}

    private static class MarkerInfo {
    	Object key;
    	long position;
		Object startElement;
		Object endElement;
		R.CommentReference commentReference;
    }

	/**
	 * Collects range markers from the given headers and footers.
	 */
	private static RangeCollector collectHeaderFooterRanges(Map<String, HeaderPart> srcHeaderParts, Map<String, FooterPart> srcFooterParts) throws InvalidFormatException {
		RangeCollector collector = new RangeCollector(strings[7], strings[16], null);
		for (HeaderPart part : srcHeaderParts.values()) {
			Hdr hdr = part.getJaxbElement();
			new TraversalUtil(hdr.getEGBlockLevelElts(), collector);
		}
		for (FooterPart part : srcFooterParts.values()) {
			Ftr ftr = part.getJaxbElement();
			new TraversalUtil(ftr.getEGBlockLevelElts(), collector);
		}
		return collector;
	}

	private static final String[] strings;
	static {
		String[] decoded = new String[31];
		int count = 0;
		String encoded = "";
		int length = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 87;
					break;
				case 1:
					key = 163;
					break;
				case 2:
					key = 246;
					break;
				case 3:
					key = 44;
					break;
				case 4:
					key = 149;
					break;
				case 5:
					key = 177;
					break;
				default:
					key = 94;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < length) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			encoded = "";
			length = "".length();
			chunkLength = '\u0018';
			position = -1;
			lastPart = true;
		}
		strings = decoded;
	}
}
