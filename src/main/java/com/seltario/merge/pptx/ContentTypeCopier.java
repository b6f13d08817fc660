/*
 * Copies every default content type, keyed by extension, and every override, keyed by part name
 * URI, from one content type manager into another. It builds new CTDefault and CTOverride objects
 * instead of handing over the source's own entries.
 */
package com.seltario.merge.pptx;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.docx4j.openpackaging.contenttype.CTDefault;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentTypeCopier {
	
	protected static Logger log = LoggerFactory.getLogger(ContentTypeCopier.class);
	
	/**
	 * Package-private and static; the source manager is only read, and each entry is added to the
	 * target under its extension or part name.
	 */
	static void copyContentTypes(ContentTypeManager src, ContentTypeManager tgt) {
    	
        for (Map.Entry<String, CTDefault> entry :
           src.getDefaultContentType().entrySet() ) {
        		// Deep copy
        	
        		CTDefault ctd = new CTDefault();
        		ctd.setContentType(new String(entry.getValue().getContentType()));
        		ctd.setExtension(new String(entry.getValue().getExtension()));
        		tgt.addDefaultContentType(ctd.getExtension(), ctd);
        	
        }
        
        // Override part names become URI keys, so the part name string must parse as a URI.
        for (Map.Entry<URI, CTOverride> entry :
            src.getOverrideContentType().entrySet() ) {
        	try {
    			CTOverride cto = new CTOverride();
    			cto.setContentType(new String(entry.getValue().getContentType()));
    			cto.setPartName(new String(entry.getValue().getPartName()));			
    			URI uri = new URI(new String(cto.getPartName()) );
    			tgt.addOverrideContentType(uri, cto);
    		} catch (URISyntaxException e) {
    			// A part name that is not a valid URI is logged and rethrown unchecked, which ends
    			// the copy; defaults and overrides added before it stay in the target.
    			log.error(e.getMessage(), e);
    			throw new RuntimeException(e);
    		}
     }
        
     
	}

}
