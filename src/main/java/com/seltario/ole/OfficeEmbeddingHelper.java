package com.seltario.ole;

import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;

/**
 * Builds native parts for Office formats that are stored as their own files rather than built from
 * a template.
 */
public class OfficeEmbeddingHelper {


    /**
     * Returns null for any type or host combination not listed. Callers treat null as the cue to
     * build an OleObjectBinaryPart from a template. Part names are fixed, for example
     * "/word/embeddings/Document1.doc" for DOC under word. Callers therefore add the part with
     * RENAME_IF_NAME_EXISTS so that repeated embeds get distinct names. contentBytes is stored as
     * given.
     */
    protected static BinaryPart handleOfficeEmbedding(HostPrefix hostPrefix, EmbeddingType embeddingType, byte[] contentBytes) throws InvalidFormatException {

        BinaryPart binaryPart = null;
        // The binary formats DOC, PPT and XLS become OleObjectBinaryPart. The OOXML formats become
        // EmbeddedPackagePart.
        if (embeddingType.equals(EmbeddingType.DOC)) {
            binaryPart = new OleObjectBinaryPart(new PartName("/"+hostPrefix+"/embeddings/Document1.doc"));
            binaryPart.setContentType(new ContentType("application/msword"));
            binaryPart.setBinaryData(contentBytes);
        } else if (embeddingType.equals(EmbeddingType.DOCX) && !(hostPrefix == HostPrefix.xl)) {
            binaryPart = new EmbeddedPackagePart(new PartName("/"+hostPrefix+"/embeddings/Microsoft_Word_Document.docx"));
            binaryPart.setContentType(new ContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
            binaryPart.setBinaryData(contentBytes);
        } else if ((embeddingType.equals(EmbeddingType.DOCM)) && !(hostPrefix == HostPrefix.xl)) {
            binaryPart = new EmbeddedPackagePart(new PartName("/"+hostPrefix+"/embeddings/Microsoft_Word_Macro-Enabled_Document.docm"));
            binaryPart.setContentType(new ContentType("application/vnd.ms-word.document.macroEnabled.12"));
            binaryPart.setBinaryData(contentBytes);
        } else if (embeddingType.equals(EmbeddingType.PPT)) {
            binaryPart = new OleObjectBinaryPart(new PartName("/"+hostPrefix+"/embeddings/Presentation1.ppt"));
            binaryPart.setContentType(new ContentType("application/vnd.ms-powerpoint"));
            binaryPart.setBinaryData(contentBytes);
        } else if (embeddingType.equals(EmbeddingType.PPTX)) {
            binaryPart = new EmbeddedPackagePart(new PartName("/"+hostPrefix+"/embeddings/Microsoft_PowerPoint_Presentation1.pptx"));
            binaryPart.setContentType(new ContentType("application/vnd.openxmlformats-officedocument.presentationml.presentation"));
            binaryPart.setBinaryData(contentBytes);
        } else if (embeddingType.equals(EmbeddingType.PPTM)) {
            binaryPart = new EmbeddedPackagePart(new PartName("/"+hostPrefix+"/embeddings/Microsoft_PowerPoint_Macro-Enabled_Presentation1.pptm"));
            binaryPart.setContentType(new ContentType("application/vnd.ms-powerpoint.presentation.macroEnabled.12"));
            binaryPart.setBinaryData(contentBytes);
        } else if (embeddingType.equals(EmbeddingType.SLDX)) {
            binaryPart = new EmbeddedPackagePart(new PartName("/"+hostPrefix+"/embeddings/Microsoft_PowerPoint_Slide1.sldx"));
            binaryPart.setContentType(new ContentType("application/vnd.openxmlformats-officedocument.presentationml.slide"));
            binaryPart.setBinaryData(contentBytes);
        } else if (embeddingType.equals(EmbeddingType.SLDM)) {
            binaryPart = new EmbeddedPackagePart(new PartName("/"+hostPrefix+"/embeddings/Microsoft_PowerPoint_Macro-Enabled_Slide1.sldm"));
            binaryPart.setContentType(new ContentType("application/vnd.ms-powerpoint.slide.macroEnabled.12"));
            binaryPart.setBinaryData(contentBytes);
        } else if (embeddingType.equals(EmbeddingType.XLS)) {
            binaryPart = new OleObjectBinaryPart(new PartName("/"+hostPrefix+"/embeddings/Microsoft_Excel_97-2003_Worksheet1.xls"));
            binaryPart.setContentType(new ContentType("application/vnd.ms-excel"));
            binaryPart.setBinaryData(contentBytes);
        } else if (embeddingType.equals(EmbeddingType.XLSX)) {
            binaryPart = new EmbeddedPackagePart(new PartName("/"+hostPrefix+"/embeddings/Microsoft_Excel_Worksheet1.xlsx"));
            binaryPart.setContentType(new ContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
            binaryPart.setBinaryData(contentBytes);
        } else if (embeddingType.equals(EmbeddingType.XLSM)) {
            binaryPart = new EmbeddedPackagePart(new PartName("/"+hostPrefix+"/embeddings/Microsoft_Excel_Macro-Enabled_Worksheet1.xlsm"));
            binaryPart.setContentType(new ContentType("application/vnd.ms-excel.sheet.macroEnabled.12"));
            binaryPart.setBinaryData(contentBytes);
        }
        return binaryPart;
    }

    /**
     * Constant names are used through toString as the first path segment, so they must match the
     * package folder names.
     */
    public enum HostPrefix {
        xl, word, ppt
    }
}
