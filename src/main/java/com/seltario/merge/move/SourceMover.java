package com.seltario.merge.move;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.Document;
import org.docx4j.wml.SdtBlock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.seltario.merge.BlockRange;

/**
 * Moves the content of each block content control tagged BlockRange.BLOCK_RANGE_ID + "=" + n
 * into the placeholder content control tagged BlockRange.BLOCK_RANGE_IDREF + "=" + n, wherever
 * that placeholder stands (body, table cell, content control), and removes the emptied source.
 */
public class SourceMover {

	protected static Logger log = LoggerFactory.getLogger(SourceMover.class);

	public static void resolve(Document document) {
		resolve(document.getBody().getContent());
	}

	public static void resolve(List<Object> content) {

		TaggedFinder finder = new TaggedFinder();
		new TraversalUtil(content, finder);

		for (Map.Entry<String, SdtBlock> ref : finder.placeholders.entrySet()) {
			SdtBlock source = finder.sources.get(ref.getKey());
			if (source == null) {
				log.warn("No source for " + BlockRange.BLOCK_RANGE_IDREF + "=" + ref.getKey());
				continue;
			}
			ref.getValue().getSdtContent().getContent().addAll(source.getSdtContent().getContent());
			List<Object> parent = finder.parents.get(source);
			for (int i = 0; i < parent.size(); i++) {
				if (XmlUtils.unwrap(parent.get(i)) == source) {
					parent.remove(i);
					break;
				}
			}
			log.debug("moved source " + ref.getKey());
		}
	}

	/**
	 * Records each tagged block content control with the list that holds it.
	 */
	static class TaggedFinder extends TraversalUtil.CallbackImpl {

		Map<String, SdtBlock> sources = new HashMap<String, SdtBlock>();
		Map<String, SdtBlock> placeholders = new HashMap<String, SdtBlock>();
		Map<SdtBlock, List<Object>> parents = new HashMap<SdtBlock, List<Object>>();

		@Override
		public List<Object> apply(Object o) {
			return null;
		}

		@Override
		public void walkJAXBElements(Object parent) {
			List<Object> children = getChildren(parent);
			if (children == null) {
				return;
			}
			for (Object o : children) {
				o = XmlUtils.unwrap(o);
				if (o instanceof SdtBlock) {
					SdtBlock sdt = (SdtBlock) o;
					String tag = (sdt.getSdtPr() == null || sdt.getSdtPr().getTag() == null) ? null
							: sdt.getSdtPr().getTag().getVal();
					if (tag != null && tag.startsWith(BlockRange.BLOCK_RANGE_ID + "=")) {
						sources.put(tag.substring(BlockRange.BLOCK_RANGE_ID.length() + 1), sdt);
						parents.put(sdt, children);
					} else if (tag != null && tag.startsWith(BlockRange.BLOCK_RANGE_IDREF + "=")) {
						placeholders.put(tag.substring(BlockRange.BLOCK_RANGE_IDREF.length() + 1), sdt);
					}
				}
				if (shouldTraverse(o)) {
					walkJAXBElements(o);
				}
			}
		}
	}
}
