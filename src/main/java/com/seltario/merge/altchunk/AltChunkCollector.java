package com.seltario.merge.altchunk;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.SdtBlock;

public class AltChunkCollector  extends TraversalUtil.CallbackImpl {
	
	public static class AltChunkRef {
		
		AltChunkRef(CTAltChunk chunk) {
			this.setChunk(chunk);
			// The parent is stored now, so it stays the container seen during this walk even if
			// the chunk is later given another parent.
			this.parent = chunk.getParent();
		}

		private CTAltChunk chunk;

		public CTAltChunk getChunk() {
			return chunk;
		}

		public void setChunk(CTAltChunk chunk) {
			this.chunk = chunk;
		}

		Object parent;		
	}
	
	private List<AltChunkRef> chunks = new ArrayList<AltChunkRef>();

	public List<Object> apply(Object o) {
		if (o instanceof CTAltChunk) {
			getChunks().add( new AltChunkRef((CTAltChunk)o));			
		} 
		// The walk ignores this return value; chunks accumulate in depth-first document order.
		return null;
	}
	
	public void walkJAXBElements(Object parent) {

		List children = getChildren(parent);
		if (children != null) {

			for (Object o : children) {

				// If the child is wrapped in JAXBElement, unwrap it
				// Don't bother rewrapping, since we'll always
				// be dealing with the unwrapped content
				Object o2 = XmlUtils.unwrap(o);

				if (o2 instanceof org.jvnet.jaxb2_commons.ppp.Child) {
					// Let Child elements know about their parent
					if (parent instanceof SdtBlock) {
						// a block sdt's children belong to its sdtContent
						((org.jvnet.jaxb2_commons.ppp.Child) o2)
								.setParent(((SdtBlock) parent)
										.getSdtContent());
					} else {
						((org.jvnet.jaxb2_commons.ppp.Child) o2)
								.setParent(parent);
					}
				}
				// The setParent calls above must run before apply, because AltChunkRef reads the
				// chunk's parent when it is constructed.
				apply(o2);
				if (shouldTraverse(o2)) {
					walkJAXBElements(o2);
				}
			}
		}
	}

	public List<AltChunkRef> getChunks() {
		return chunks;
	}

}
