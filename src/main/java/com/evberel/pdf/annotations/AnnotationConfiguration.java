package com.evberel.pdf.annotations;

import com.pdftron.pdf.PDFDoc;
import com.evberel.signature.WorkstepDocument;

/**
 * An annotation to be added to a PDF document: where it goes (AnnotationInformation) and how it
 * draws itself into the document.
 */
public abstract class AnnotationConfiguration extends AnnotationInformation
{
    /**
     * Adds the annotation to its page of the given document.
     */
    public abstract void AddAnnotationToPdf(PDFDoc doc, WorkstepDocument workstepDocument) throws Exception;
}
