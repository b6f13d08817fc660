/*
 * Embeds or links PDF, ODP, ODS or ODT content in an XLSX worksheet. The public methods either
 * generate an icon with IconGenerator or take the caller's image, then pass the work to the
 * private embed method or to the six-argument linkUsingImage. Embedding creates an OLE binary part
 * related to the sheet, fills it from a template and the ODF bytes, adds a VML shape carrying the
 * image, and appends an oleObject entry to the sheet. Linking registers the target URL as an
 * external reference in the workbook, and the sheet's oleObject points at that reference's index
 * instead of at a part.
 */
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

/**
 * Use this helper class to embed (or link) ODF objects in a XLSX file.
 */
public class OdfOleHelperXlsx  extends AbstractOleHelperXlsx {

    protected static Logger log = LoggerFactory.getLogger(OdfOleHelperXlsx.class);


    /**
     * @param pkg the docx4j object describing the xlsx
     */
    public OdfOleHelperXlsx(SpreadsheetMLPackage pkg) {
        super(pkg);
    }

    /**
     * Shared across instances; here it only creates the worksheet's oleObjects container when the
     * sheet has none yet.
     */
    static final ObjectFactory smlObjectFactory = Context.getsmlObjectFactory();

    public void embedUsingIcon(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType,
            byte[] odfBytes, String caption)
            throws OLEException {

        IconGenerator iconGenerator = new IconGenerator();


        byte[] imageBytes;
        try {
            // The caption is drawn into the generated icon; an IOException from generation is
            // rethrown as OLEException.
            imageBytes = iconGenerator.createIcon(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException("Error generating icon", e);
        }

        // Passing true marks the object as shown as an icon, both in the ODF data and in the
        // oleObject entry, and the generator's MIME type describes the image.
        this.embed(sheet, anchorLocation, embeddingType, odfBytes, imageBytes, true,
        		iconGenerator.getMime());
    }

    public void embedEditInPlace(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType,
            byte[] odfBytes, byte[] imageBytes, String mime)
            throws OLEException {

        // With no caller image, an icon generated without a caption becomes the picture, yet the
        // object is still embedded with icon set to false below.
        if (imageBytes==null) {
            IconGenerator iconGenerator = new IconGenerator();

            try {
                imageBytes = iconGenerator.createIcon(embeddingType, null);
                // Any MIME type the caller supplied is dropped here, so null is what reaches
                // addVMLWithImage for the generated image.
                mime = null; // we don't know what it is
            } catch (IOException e) {
                throw new OLEException("Error generating icon", e);
            }
        }


        // false selects the edit-in-place display rather than the icon display.
        this.embed(sheet, anchorLocation, embeddingType, odfBytes, imageBytes, false, mime);
    }


    private void embed(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType,
            byte[] odfBytes, byte[] imageBytes, boolean icon, String mime)
            throws OLEException {

        // The type is checked before the try block, so a rejected type adds nothing to the
        // package.
        if (embeddingType==null
                || ( !embeddingType.equals(EmbeddingType.PDF)
                        && !embeddingType.equals(EmbeddingType.ODP)
                        && !embeddingType.equals( EmbeddingType.ODS)
                        && !embeddingType.equals( EmbeddingType.ODT) ) ) {
            throw new OLEException("This Helper class is only suitable for embedding ODF objects");
        }

        try {
            // Create OLE object part
            OleObjectBinaryPart olePart = OleObjectBinaryPartHelper.createEmbeddedObjectPartForXLSX();
            // RENAME_IF_NAME_EXISTS gives the new part a free name if the default is taken, so
            // several embeds on one sheet do not collide; the returned relationship id is what the
            // oleObject entry references.
            Relationship rel = sheet.addTargetPart(olePart,
                    RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

            // .. and populate it
            OleObjectBinaryPartHelper helper = new OleObjectBinaryPartHelper(olePart);
            // The part is filled in two steps: the template for the embedding type, then the ODF
            // bytes with the icon flag.
            helper.invokeTemplate(embeddingType);

            OdfUtils.addODF(olePart, odfBytes, icon);

            // VML object, with image child
            SpreadsheetMLOleObjectHelper oleObjectHelper = new SpreadsheetMLOleObjectHelper(getSheetId(sheet));
            // The same helper, built from the sheet's id, draws the VML shape at anchorLocation
            // and later produces the oleObject entry.
            addVMLWithImage(oleObjectHelper, sheet, anchorLocation, imageBytes, mime );

            CTOleObjects oleobjects = sheet.getContents().getOleObjects();
            // A worksheet starts without an oleObjects element; it is created and attached on
            // first use, and later calls append to it.
            if (oleobjects==null) {
                oleobjects = smlObjectFactory.createCTOleObjects();
                sheet.getContents().setOleObjects(oleobjects);
            }
            CTOleObject oleobject = oleObjectHelper.getObjectEmbed( embeddingType, rel.getId(), icon);
            oleobjects.getOleObject().add(oleobject);

        } catch (OLEException oleException) {
            // OLEExceptions are logged and rethrown unchanged so they are not wrapped twice; any
            // other exception is wrapped below.
            log.error(oleException.getMessage(), oleException);
            throw oleException;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }

    }

    public void linkUsingIcon(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, String targetURL,
            String caption)
            throws OLEException {

        IconGenerator iconGenerator = new IconGenerator();


        byte[] imageBytes;
        try {
            imageBytes = iconGenerator.createIcon(embeddingType, caption);
        } catch (IOException e) {
            throw new OLEException("Error generating icon", e);
        }

        // The generator's MIME type goes with the icon so the VML image is typed.
        linkUsingImage(sheet, anchorLocation, embeddingType, targetURL, imageBytes, iconGenerator.getMime());
    }

    public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, String targetURL,
            byte[] imageBytes)
            throws OLEException {

        // With no MIME type known, null is passed on to addVMLWithImage.
        linkUsingImage(sheet, anchorLocation, embeddingType, targetURL, imageBytes, null);
    }

    public void linkUsingImage(WorksheetPart sheet, int[] anchorLocation, EmbeddingType embeddingType, String targetURL,
            byte[] imageBytes, String mime)
            throws OLEException {

        if (embeddingType==null
                || ( !embeddingType.equals(EmbeddingType.PDF)
                        && !embeddingType.equals(EmbeddingType.ODP)
                        && !embeddingType.equals( EmbeddingType.ODS)
                        && !embeddingType.equals( EmbeddingType.ODT) ) ) {
            throw new OLEException("This Helper class is only suitable for embedding ODF objects");
        }


        try {

            // The workbook is required because the link is registered there, not on the sheet.
            WorkbookPart workbook = pkg.getWorkbookPart();
            if (workbook==null) {
                throw new OLEException("No WorkbookPart found in pkg");
            }

            // Unlike the embed path, no icon is generated here when the image is missing.
            if (imageBytes==null) {
                throw new OLEException("You must provide non-null byte[] imageBytes");
            }

            // Register the external link in the workbook
            int extLinkIndex = SpreadsheetMLOleObjectHelper.externalReference(workbook, targetURL, embeddingType.getProgID() );


            // VML object, with image child
            SpreadsheetMLOleObjectHelper oleObjectHelper = new SpreadsheetMLOleObjectHelper(getSheetId(sheet));
            // The VML shape is added only after the external reference exists, so a failed
            // registration leaves no shape behind.
            addVMLWithImage(oleObjectHelper, sheet, anchorLocation, imageBytes, mime );

            // reference the external object
            CTOleObjects oleobjects = sheet.getContents().getOleObjects();
            // Same lazy creation of the oleObjects container as in embed.
            if (oleobjects==null) {
                oleobjects = smlObjectFactory.createCTOleObjects();
                sheet.getContents().setOleObjects(oleobjects);
            }
            // No relationship id is passed here. The object refers to the target through the
            // external link index and ProgID registered with the workbook above.
            CTOleObject oleobject = oleObjectHelper.getObjectLink(embeddingType.getProgID(),  extLinkIndex );
            oleobjects.getOleObject().add(oleobject);

        } catch (OLEException oleException) {
            log.error(oleException.getMessage(), oleException);
            throw oleException;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new OLEException(e);
        }


    }


}
