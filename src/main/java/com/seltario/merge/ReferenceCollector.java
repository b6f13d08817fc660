/*
 * Collects the header and footer references reached while a docx4j traversal walks a document.
 * getChildren decides where the walk descends. Paragraphs yield only their section properties, and
 * section properties yield their header and footer references. Content controls and the body yield
 * their content lists. apply records each reference it meets. The static initializer fills the
 * name table and the logger that getChildren relies on.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.Body;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceCollector extends TraversalUtil.CallbackImpl {
	
	protected static Logger log;

	/**
	 * Filled by apply in visiting order, with no duplicate check; other classes in the package
	 * read these lists after the traversal.
	 */
	List<HeaderReference> headerReferences = new ArrayList<HeaderReference>();
	List<FooterReference> footerReferences = new ArrayList<FooterReference>();	
	
	@Override
	public List<Object> apply(Object o) {
		
		if (o instanceof HeaderReference) {
			headerReferences.add( (HeaderReference)o);
		} else  if (o instanceof FooterReference) {
			footerReferences.add( (FooterReference)o);
		}
		
		// apply never supplies children; descent is decided only by getChildren.
		return null;
	}
	
	public List<Object> getChildren(Object o) {
		
		// Text nodes are leaves, so the walk stops there.
		if (o instanceof Text) {
			return null;
		}
				
		else 
		if (o instanceof List) {
			return (List)o;
		}
				
		else  if (	o instanceof P ) {
			// Only the section properties of a paragraph are of interest
			P p = (P)o;
			// A paragraph without pPr or sectPr gets no children, so its runs and text are never
			// visited.
			if (p.getPPr()!=null && p.getPPr().getSectPr()!=null) {
				List<Object> list = new ArrayList<Object>();
				list.add( p.getPPr().getSectPr() );				
				return list;
			} 
			return null;
			
		}  else  if (	o instanceof SectPr ) {
			
			// Visit the header and footer references of the section
			List<Object> list = new ArrayList<Object>();
			// The references list holds both HeaderReference and FooterReference objects, which
			// then reach apply.
			list.addAll( ((SectPr)o).getEGHdrFtrReferences());
			
			return list;
			
		}  else  if (	o instanceof SdtBlock) {
            // Reach the sdt content reflectively
            try {
                Class<?> clazz = o.getClass();
                // Calls a no-argument getter named by a table entry, then chooses the list
                // accessor on its result by whether the getter's declared return type name
                // contains another entry. Any failure is printed and control falls through to the
                // generic fallback below.
                Method method = clazz.getMethod(stringTable[3]);
                
                Object obj = method.invoke(o);
                
                String typeR = method.getReturnType().getName();
                if (typeR.contains(stringTable[6])) {
                    method = obj.getClass().getMethod(stringTable[5]);
                } else {
                    method = obj.getClass().getMethod(stringTable[1]);
                }
                
                // The unchecked cast fails with ClassCastException if the result is not a list,
                // which the same catch handles.
                List<Object> list = (List<Object>) method.invoke(obj);
                return list;
                
            } catch (Exception e) {
                e.printStackTrace();
            }            
            
		}  else  if (	o instanceof SdtContentBlock)  {

			return ((SdtContentBlock)o).getEGContentBlockContent();			

		}  else  if (	o instanceof SdtRun )  {
            // Reach the sdt content reflectively
            try {
                Class<?> clazz = o.getClass();
                Method method = clazz.getMethod(stringTable[3]);
                
                Object obj = method.invoke(o);
                
                String typeR = method.getReturnType().getName();
                if (typeR.contains(stringTable[6])) {
                    method = obj.getClass().getMethod(stringTable[5]);
                } else {
                    // Differs from the block case only in which table entry names the accessor
                    // when the return type does not match.
                    method = obj.getClass().getMethod(stringTable[0]);
                }
                
                List<Object> list = (List<Object>) method.invoke(obj);
                return list;
            } catch (Exception e) {
                e.printStackTrace();
            } 
            
            
		}  else  if (	o instanceof Body )  {

			return ((Body)o).getEGBlockLevelElts();			
			
		}

		// Fall back to the first declared method returning the list type
		try {
			// Only methods declared on the runtime class are searched, and their order is
			// unspecified, so with several matching methods the one used is not fixed. A matching
			// method that takes parameters makes invoke throw, which ends the loop.
			for(Method method : o.getClass().getDeclaredMethods()) {
				if(method.getReturnType().getName().equals(stringTable[2])) {
					return (List<Object>) method.invoke(o);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

		// Reached whenever no branch returned a list, including after a caught reflection failure.
		log.debug(stringTable[4] +  o.getClass().getName());
		
		return null;
	}		
	
	 private static final String[] stringTable;
     // Decodes the packed string table
     static {
         // Each chunk is XORed with a seven-character key cycled by position. Each chunk's length
         // is taken from the character that follows the previous chunk.
         String[] s = new String[7];
         String t = "";
         int chunk = 19;
         int i = 0, l = t.length(), j = -1, a;
         boolean second = false;
         while (true) {
             // ++j runs before the end index is computed, so from j = -1 with chunk 19 this takes
             // substring(0, 19), and j += chunk then lands on index 19, the next length character.
             char[] x = t.substring(++j, j + chunk).toCharArray();
             a = 0;
             do {
                 x[a] ^= "\u00ed\u005d\u0087\u009c\u00bd\u00b4\u00ba".charAt(a % 7);
             } while (++a < x.length);
             s[i++] = new String(x).intern();
             if ((j += chunk) < l) {
                 chunk = t.charAt(j);
             } else if (!second) {
                 // Moves to the second source string, whose first chunk length is 10, restarting
                 // at index 0.
                 chunk = 10;
                 t = "";
                 l = t.length();
                 j = -1;
                 second = true;
             } else {
                 break;
             }
         }
         stringTable = s;
         // Assigned after the table, so log is null until the initializer finishes.
         log = LoggerFactory.getLogger(ReferenceCollector.class);
     }
}
