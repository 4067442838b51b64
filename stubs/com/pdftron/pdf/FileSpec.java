// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.filters.Filter;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file specification dictionary: names a file and may hold its content embedded (/EF).
 */
public class FileSpec {

    private final Obj obj;

    public FileSpec(Obj obj) {
        this.obj = obj;
    }

    /**
     * Creates a file specification for the file at the given path.
     *
     * @param embed whether the content of the file is embedded in the document
     */
    public static FileSpec create(PDFDoc doc, String path, boolean embed) throws PDFNetException {
        File file = new File(path);
        PDComplexFileSpecification spec = new PDComplexFileSpecification();
        spec.setFile(file.getName());
        spec.setFileUnicode(file.getName());
        if (embed) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                PDEmbeddedFile embedded = new PDEmbeddedFile(doc.pdDocument(), in);
                embedded.setSize((int) file.length());
                spec.setEmbeddedFile(embedded);
                spec.setEmbeddedFileUnicode(embedded);
            } catch (IOException e) {
                throw new PDFNetException("The file " + path + " could not be embedded", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // the file was read
                    }
                }
            }
        }
        return new FileSpec(new Obj(doc, spec.getCOSObject()));
    }

    /** Sets the description of the file (/Desc). */
    public void setDesc(String description) throws PDFNetException {
        obj.putString("Desc", description);
    }

    public Obj getSDFObj() throws PDFNetException {
        return obj;
    }

    /** @return the embedded content of the file, or null if it is not embedded */
    public Filter getFileData() throws PDFNetException {
        if (!(obj.getCOSBase() instanceof COSDictionary)) {
            return null;
        }
        COSBase ef = ((COSDictionary) obj.getCOSBase()).getDictionaryObject(COSName.EF);
        if (!(ef instanceof COSDictionary)) {
            return null;
        }
        COSName[] keys = {COSName.UF, COSName.F, COSName.getPDFName("DOS"), COSName.getPDFName("Mac"), COSName.getPDFName("Unix")};
        for (COSName key : keys) {
            COSBase stream = ((COSDictionary) ef).getDictionaryObject(key);
            if (stream instanceof COSStream) {
                return new Filter((COSStream) stream);
            }
        }
        return null;
    }
}
