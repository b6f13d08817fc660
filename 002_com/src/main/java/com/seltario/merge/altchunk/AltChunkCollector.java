package com.seltario.merge.altchunk;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.CTAltChunk;

/**
 * Compile a list of all AltChunks in the document.
 */
public class AltChunkCollector extends TraversalUtil.CallbackImpl {

	private List<AltChunkEntry> entries = new ArrayList<AltChunkEntry>();
	
	public static class AltChunkEntry {
		private CTAltChunk chunk;
		AltChunkEntry (CTAltChunk chunk, Object owner) {
			setChunk(chunk);
			this.owner=owner;
		}
		public CTAltChunk getChunk() {
			return chunk;
		}
		public void setChunk(CTAltChunk chunk) {
			this.chunk = chunk;
		}
		Object owner;
	} 
	
	public List<AltChunkCollector.AltChunkEntry> getEntries() {
		return entries;
	}

	/**
	 * Handle specific kinds of Objects
	 *
	 * @param o an Object.
	 * @return <code>null</code>
	 */
    public List<Object> apply(Object o) {

		if (o instanceof CTAltChunk ) {
			getEntries().add(new AltChunkEntry((CTAltChunk)o, parent ));
		}
		return null;
	}
	
    Object parent;
    
	/**
	 * Recursively walk through the tree,
	 * looking for altChunks
	 * @param parent 
	 */
	public void walkJAXBElements(Object parent) {
		
		List children = getChildren(parent);
		if (children != null) {

			for (Object o : children) {

				o  = XmlUtils.unwrap(o);
								
				this.parent = parent;
				apply(o);
				
				if (this.shouldTraverse(o) )
					walkJAXBElements(o);
			}
		}
		
	}
	


	
}
