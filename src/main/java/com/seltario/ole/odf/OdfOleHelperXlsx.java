package com.seltario.ole.odf;

import com.seltario.ole.AbstractOleHelperXlsx;
import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleObjectBinaryPartHelper;
import com.seltario.ole.anchor.SpreadsheetMLOleObjectHelper;
import com.seltario.ole.utils.IconGenerator;

import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Worksheet;

/**
 * Helper for embedding ODF objects into SpreadsheetML packages
 * 
 */
public class OdfOleHelperXlsx extends AbstractOleHelperXlsx {

    protected static Logger log = LoggerFactory.getLogger(OdfOleHelperXlsx.class);

    public OdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
		super(pkg);
		
	}

    /**
     * One shared factory, used to create the oleObjects list when a sheet has none.
     */
    static final ObjectFactory smlObjectFactory
        = Context.getsmlObjectFactory(); 

	
    /**
     * Embed an ODF file with a surface based on the supplied icon parameters
     * 
     * @param sheet  The Worksheet to operate on
     * @param anchorLocation int[] {col, row, xOffset, yOffset} where xOffset
     *          is distance in pixels from col in same row, and yOffset is
     *          distance in pixels from row in same column.
     * @param embeddingType  eg EmbeddingType.ODT
     * @param odfBytes  The bytes of the ODF document
     * @param caption The caption for the icon
     * @throws OLEException
     */
	public void embedUsingIcon(WorksheetPart sheet,
			int[] anchorLocation, 
			EmbeddingType embeddingType, byte[] odfBytes,
			String caption) throws OLEException {
		
        // The icon is generated for the given type with the caption drawn on it. Its MIME type is
        // taken from the same generator.
        IconGenerator iconGenerator = new IconGenerator();
        byte[] imageBytes;
        try {
            imageBytes = iconGenerator.createIcon(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException( "Error generating icon", e);
        }
        
        // icon=true marks the object as displayed as an icon.
        embed( sheet,anchorLocation, embeddingType, odfBytes,
        		imageBytes, true, iconGenerator.getMime());			
	}

	
    /**
     * Embed an ODF file with the supplied surface
     * 
     * @param sheet  The Worksheet to operate on
     * @param anchorLocation int[] {col, row, xOffset, yOffset} where xOffset
     *          is distance in pixels from col in same row, and yOffset is
     *          distance in pixels from row in same column.
     * @param embeddingType  eg EmbeddingType.ODT
     * @param odfBytes  The bytes of the ODF document (eg .odt)
     * @param imageBytes
     * @param  mime Optional, if the MIME type of the surface is known
     * @throws OLEException
     */
	public void embedEditInPlace(WorksheetPart sheet,
			int[] anchorLocation, 
			EmbeddingType embeddingType, byte[] odfBytes,
			byte[] imageBytes,
			String mime) throws OLEException {
		
        // A null surface falls back to a generated icon without a caption, but the object is still
        // embedded with icon=false.
        if (imageBytes==null) {
        	
            // Generate surface based on an icon
            IconGenerator iconGenerator = new IconGenerator();
            try {
                imageBytes = iconGenerator.createIcon(embeddingType, null);
                // Any MIME type supplied by the caller described the missing image, so it is
                // replaced by the generator's MIME type for the generated icon.
                mime = iconGenerator.getMime();
            } catch (IOException e) {
                throw new OLEException( "Error generating icon", e);
            }
            embed( sheet, anchorLocation, embeddingType, odfBytes,
            		imageBytes, false, mime);
        } else {
            embed( sheet, anchorLocation, embeddingType, odfBytes,
            		imageBytes, false, mime);
        }
		
	}
	
	/**
	 * Embed.
	 * 
     * @param sheet  The Worksheet to operate on
     * @param anchorLocation int[] {col, row, xOffset, yOffset} where xOffset
     *          is distance in pixels from col in same row, and yOffset is
     *          distance in pixels from row in same column.
     * @param embeddingType  eg EmbeddingType.ODT
     * @param odfBytes  The bytes of the ODF document,
	 * @param imageBytes The bytes of the embedded surface image
	 * @param icon is the embedded surface is an icon
	 * @param mime  The MIME type of the surface.
	 * @throws OLEException
	 */
	private void embed(WorksheetPart sheet,
			int[] anchorLocation, 
			EmbeddingType embeddingType, byte[] odfBytes,
			byte[] imageBytes, boolean icon, String mime) throws OLEException 
	{
        
        // For now, anyway, limit to what we support.
		if (embeddingType==null
				|| !(embeddingType.equals(EmbeddingType.PDF)
						|| embeddingType.equals(EmbeddingType.ODP)
						|| embeddingType.equals(EmbeddingType.ODS)
						|| embeddingType.equals(EmbeddingType.ODT) ) ) {
			// Only PDF, ODP, ODS and ODT are accepted; a null type is rejected too. The check runs
			// before any part is added, so a rejected call leaves the package untouched.
			throw new OLEException( "This Helper class is only suitable for embedding ODF objects");		
		}
		
        try {
                                
            // The part is created by a helper specific to xlsx, then registered under the sheet.
            // Its relationship id is needed later for the oleObject element.
            OleObjectBinaryPart olePart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForXLSX();

        	// RENAME_IF_NAME_EXISTS gives each embedding a distinct part name, so several objects
        	// can be embedded in the same sheet without overwriting each other.
        	Relationship rel = sheet.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
        	
        	// Persist the CFB
        	OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
        	// The template must be written first. addODF then opens this CFB, replaces its
        	// EmbeddedOdf stream and writes the result back.
        	helper.invokeTemplate(embeddingType);
        	
        	// Now add the ODF bytes 
        	OdfUtils.addODF( olePart,odfBytes,
        			icon );
            
            // The same helper instance builds both the VML shape (next line) and the CTOleObject
            // below, so both must come from this one instance.
            SpreadsheetMLOleObjectHelper oleObjectHelper = new SpreadsheetMLOleObjectHelper(getSheetId(sheet));        
            addVMLWithImage(oleObjectHelper, sheet, anchorLocation,imageBytes, mime);     
            
            // Reuse an existing oleObjects list so this object is appended to any already on the
            // sheet. Create and attach the list only when the sheet has none.
            CTOleObjects oleobjects = sheet.getContents().getOleObjects();
            if (oleobjects==null) {
            	oleobjects = smlObjectFactory.createCTOleObjects();
            	sheet.getContents().setOleObjects(oleobjects);
            }
            
            // rel.getId() ties this element to the binary part added above. icon controls whether
            // the object is shown as an icon or as content.
            CTOleObject oleobject = oleObjectHelper.getObjectEmbed( embeddingType, rel.getId(), icon);
            oleobjects.getOleObject().add(oleobject);
            
            
        } catch (OLEException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }
    }
	

    /**
     * Link, based on an icon
     * 
     * @param sheet  The Worksheet to operate on
     * @param anchorLocation int[] {col, row, xOffset, yOffset} where xOffset
     *          is distance in pixels from col in same row, and yOffset is
     *          distance in pixels from row in same column.
     * @param embeddingType  eg EmbeddingType.ODT
     * @throws OLEException
     */
	public void linkUsingIcon(WorksheetPart sheet,
			int[] anchorLocation, 
			EmbeddingType embeddingType,
			String targetURL,
			String caption) throws OLEException {
		
        // The icon is generated from the type and caption and passed with the generator's MIME
        // type.
        IconGenerator iconGenerator = new IconGenerator();
        byte[] imageBytes;
        try {
            imageBytes = iconGenerator.createIcon(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException( "Error generating icon", e);
        }
        
        linkUsingImage(sheet, anchorLocation,
        		embeddingType, targetURL,
        		imageBytes, iconGenerator.getMime());
		
	}

	/**
	 * Link, based on the supplied surface image, and a generic MIME type
	 * 
	 * @param sheet  The Worksheet to operate on
	 * @param anchorLocation int[] {col, row, xOffset, yOffset} where xOffset
	 *          is distance in pixels from col in same row, and yOffset is
	 *          distance in pixels from row in same column.
	 * @param embeddingType  eg EmbeddingType.ODT
	 * @param targetURL The URL of the ODF document (eg .odt, .odp or .ods)
	 * @param imageBytes
	 * @throws OLEException
	 */
	public void linkUsingImage(WorksheetPart sheet,
			int[] anchorLocation, 
			EmbeddingType embeddingType, String targetURL,
			byte[] imageBytes) throws OLEException {
		
		// A null MIME type here means the type of the surface is not known.
		linkUsingImage(sheet, anchorLocation,
				embeddingType, targetURL,
				imageBytes, null);
	}

	/**
	 * Link, based on the supplied surface image, and an optional specific MIME type 
	 * 
	 * @param sheet  The Worksheet to operate on
	 * @param anchorLocation int[] {col, row, xOffset, yOffset} where xOffset
	 *          is distance in pixels from col in same row, and yOffset is
	 *          distance in pixels from row in same column.
	 * @param embeddingType  eg EmbeddingType.ODT
	 * @param targetURL The URL of the ODF document (eg .odt, .odp or .ods)
	 * @param imageBytes
	 * @param  mime Optional, if the MIME type of the surface is known
	 * @throws OLEException
	 */
	public void linkUsingImage(WorksheetPart sheet,
			int[] anchorLocation, 
			EmbeddingType embeddingType, String targetURL,
			byte[] imageBytes, String mime) throws OLEException {
    
        // For now, anyway, limit to what we support.
		if (embeddingType==null
				|| !(embeddingType.equals(EmbeddingType.PDF)
						|| embeddingType.equals(EmbeddingType.ODP)
						|| embeddingType.equals(EmbeddingType.ODS)
						|| embeddingType.equals(EmbeddingType.ODT) ) ) {
			// Same type rule as in embed. It runs before the workbook, image or target URL are
			// examined.
			throw new OLEException( "This Helper class is only suitable for embedding ODF objects");		
		}

        try {

			// The external link is recorded at workbook level, so a package without a WorkbookPart
			// cannot be linked into.
			WorkbookPart workbook = pkg.getWorkbookPart();
			if (workbook==null) {
				throw new OLEException( "No WorkbookPart found in pkg");						
			}
			
			// Unlike embedEditInPlace, linking has no icon fallback. A null image is an error
			// rather than a cue to generate one.
			if (imageBytes==null) {
				throw new OLEException( "You must provide non-null byte[] imageBytes");						
			}
						
            // This registers the target URL with its ProgID on the workbook. Nothing is stored in
            // the sheet's own parts for the target itself.
            int extRefIndex = SpreadsheetMLOleObjectHelper.externalReference(
            		workbook, targetURL, embeddingType.getProgID());
            
            SpreadsheetMLOleObjectHelper oleObjectHelper = new SpreadsheetMLOleObjectHelper(getSheetId(sheet));        
            // The VML surface shape is added to the sheet before the oleObject entry, the same
            // order as in embed.
            addVMLWithImage(oleObjectHelper, sheet, anchorLocation,imageBytes, mime);     
            
            // Reuse an existing oleObjects list, or create and attach one if the sheet has none
            // yet.
            CTOleObjects oleobjects = sheet.getContents().getOleObjects();
            if (oleobjects==null) {
            	oleobjects = smlObjectFactory.createCTOleObjects();
            	sheet.getContents().setOleObjects(oleobjects);
            }
            
            CTOleObject oleobject = oleObjectHelper.getObjectLink( 
            		embeddingType.getProgID(), extRefIndex);
            oleobjects.getOleObject().add(oleobject);

        } catch (OLEException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }
	
    }

}
