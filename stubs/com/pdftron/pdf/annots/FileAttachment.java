// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf.annots;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.FileSpec;
import com.pdftron.sdf.Obj;

/**
 * A file attachment annotation: a file embedded in the document, shown as an icon on a page.
 */
public class FileAttachment extends Annot {

    /** Views the given annotation as file attachment annotation. */
    public FileAttachment(Annot annot) throws PDFNetException {
        super(annot.getSDFObj());
    }

    /** @return the file specification of the attached file (/FS) */
    public FileSpec getFileSpec() throws PDFNetException {
        Obj fileSpec = getSDFObj().findObj("FS");
        if (fileSpec == null) {
            throw new PDFNetException("The file attachment has no file");
        }
        return new FileSpec(fileSpec);
    }
}
