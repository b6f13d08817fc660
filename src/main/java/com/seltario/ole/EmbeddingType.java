package com.seltario.ole;

/**
 * Each constant pairs an OLE ProgID with the template file used to build its OLE binary. Several
 * types share the ProgID "Package" and differ only by template.
 */
public enum EmbeddingType {

		DOC("Word.Document.8", "NIL"),
		PPT("PowerPoint.Show.8", "NIL"),
		XLS("Excel.Sheet.8", "NIL"),
		/**
		 * DOCX and DOCM carry a template because OfficeEmbeddingHelper returns null for them under
		 * the xl host, so they take the template path there.
		 */
		DOCX("Word.Document.12", "template_docx.cbf"),
		DOCM("Word.DocumentMacroEnabled.12", "template_docx.cbf"),
		PPTX("PowerPoint.Show.12", "NIL"),
		PPTM("PowerPoint.ShowMacroEnabled.12", "NIL"),
		SLDX("PowerPoint.Slide.12", "NIL"),
		SLDM("PowerPoint.SlideMacroEnabled.12", "NIL"),
		XLSX("Excel.Sheet.12", "NIL"),
		XLSM("Excel.SheetMacroEnabled.12", "NIL"),
		VSD("Visio.Drawing.11", "NIL"),
		VSDX("Visio.Drawing.15", "NIL"),
		VSDM("Visio.DrawingMacroEnabled.15", "NIL"),
		ODT("Word.OpenDocumentText.12", "template_odt.cbf"),
		ODP("PowerPoint.OpenDocumentPresentation.12", "template_odp.cbf"),
		ODS("Excel.OpenDocumentSpreadsheet.12", "template_ods.cbf"),
		MPP("Package", "template_Package.cbf"),
		MMAP("Package", "template_mindmap_mmap.cbf"),
		ONE("Package", "template_OneNote.cbf"),
		ONE_PKG("Package", "template_OneNote-Notebook.cbf"),
		MSG("Package", "template_outlook-msg.cbf"),
		Package("Package", "template_Package.cbf"),
		PDF("AcroExch.Document.7", "template_pdf.cbf"),
		TXT("Package", "template_txt.cbf"),
		/**
		 * CSV and XML reuse the txt template.
		 */
		CSV("Package", "template_txt.cbf"),
		XML("Package", "template_txt.cbf"),
		HTML("Package", "template_html.cbf"),
		MHT("Package", "template_mht.cbf"),
		ZIP("Package", "template_zip.cbf"),
		MOV("Package", "template_mov.cbf"),
		WAV("Package", "template_wav.cbf"),
		WMV("Package", "template_wmv.cbf");
		
		
		EmbeddingType(String progID, String templateName) {
			this.progID = progID;
			this.templateName = templateName;
		}

		/**
		 * progName stays null unless this constructor is used.
		 */
		EmbeddingType(String progID, String progName, String templateName) {
			this.progID = progID;
			this.progName = progName;
			this.templateName = templateName;
		}

		private String progID;
	    private String progName = null;
	    private String templateName; //the exact template that to apply for an embed type

	    public String getProgID() {
	        return progID;
	    }

	    public String getProgName() {
	        return progName;
	    }

	    public String getTemplateName() {
	        return templateName;
	    }

}
