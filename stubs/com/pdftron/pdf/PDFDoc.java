// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;
import com.pdftron.sdf.SDFDoc;
import com.pdftron.sdf.SecurityHandler;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSObject;
import com.tom_roush.pdfbox.cos.COSUpdateInfo;
import com.tom_roush.pdfbox.multipdf.PDFCloneUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageTree;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A PDF document, read from a file or from bytes into a pdfbox PDDocument. An encrypted document
 * stays locked until initStdSecurityHandler is called with its password. Pages are numbered from 1.
 */
public class PDFDoc {

    private static final COSName POPUP = COSName.getPDFName("Popup");

    private final String fileName;
    private final byte[] source;
    private PDDocument document;

    /**
     * Reads the document from the given file. The file is read at once, so the document can be
     * saved over it.
     */
    public PDFDoc(String path) throws PDFNetException {
        PDFNet.ensureInitialized();
        fileName = path;
        source = readFile(path);
        open("");
    }

    public PDFDoc(byte[] data) throws PDFNetException {
        PDFNet.ensureInitialized();
        fileName = "";
        source = data;
        open("");
    }

    /** @return the path the document was read from, empty if it was read from bytes */
    public String getFileName() throws PDFNetException {
        return fileName;
    }

    /**
     * Opens an encrypted document with the given password.
     *
     * @return whether the document is open: true for a document that is not encrypted or opens
     *         without a password, false if the password is wrong
     */
    public boolean initStdSecurityHandler(String password) throws PDFNetException {
        if (document != null) {
            return true;
        }
        return open(password == null ? "" : password);
    }

    /** @return the permissions the document was opened with */
    public SecurityHandler getSecurityHandler() {
        if (document == null) {
            return new SecurityHandler(new AccessPermission(0));
        }
        return new SecurityHandler(document.isEncrypted() ? document.getCurrentAccessPermission() : null);
    }

    public void close() throws PDFNetException {
        if (document == null) {
            return;
        }
        try {
            document.close();
        } catch (IOException e) {
            throw new PDFNetException("The document could not be closed", e);
        }
    }

    /**
     * Writes the document to the given file.
     *
     * @param flags bit 1 (value 1): incremental save, the original bytes stay unchanged and the
     *              changes are appended; otherwise the whole document is written anew
     * @param progress not used, may be null
     */
    public void save(String path, long flags, Object progress) throws PDFNetException {
        PDDocument doc = pdDocument();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if ((flags & 1L) != 0 && source != null) {
                markAllForUpdate(doc);
                doc.saveIncremental(out);
            } else {
                doc.save(out);
            }
        } catch (IOException | RuntimeException e) {
            throw new PDFNetException("The document could not be saved", e);
        }
        OutputStream file = null;
        try {
            file = new FileOutputStream(path);
            out.writeTo(file);
        } catch (IOException e) {
            throw new PDFNetException("The document could not be written to " + path, e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // the content was written; a failing close is not reported
                }
            }
        }
    }

    public int getPageCount() throws PDFNetException {
        return pdDocument().getNumberOfPages();
    }

    /** @return the page with the given number (1-based), or null if there is none */
    public Page getPage(int pageNumber) throws PDFNetException {
        PDDocument doc = pdDocument();
        if (pageNumber < 1 || pageNumber > doc.getNumberOfPages()) {
            return null;
        }
        return new Page(this, doc.getPage(pageNumber - 1));
    }

    public PageIterator getPageIterator() throws PDFNetException {
        return getPageIterator(1);
    }

    /** @return an iterator that starts at the page with the given number (1-based) */
    public PageIterator getPageIterator(int pageNumber) throws PDFNetException {
        pdDocument();
        return new PageIterator(this, Math.max(0, pageNumber - 1));
    }

    /** @return a new letter sized page that is not part of the document yet */
    public Page pageCreate() throws PDFNetException {
        pdDocument();
        return new Page(this, new PDPage());
    }

    /** @return a new page with the given media box that is not part of the document yet */
    public Page pageCreate(Rect mediaBox) throws PDFNetException {
        pdDocument();
        return new Page(this, new PDPage(mediaBox.toPDRectangle()));
    }

    /**
     * Appends the page at the end of the document. A page that is already part of the document is
     * appended as a copy, so that the old place can be removed afterwards.
     */
    public void pagePushBack(Page page) throws PDFNetException {
        PDDocument doc = pdDocument();
        if (page.doc() != this) {
            page = importPages(new Page[]{page})[0];
        }
        PDPage pdPage = page.pdPage();
        PDPageTree pages = doc.getPages();
        if (pages.indexOf(pdPage) >= 0) {
            COSDictionary copy = new COSDictionary(pdPage.getCOSObject());
            copy.removeItem(COSName.PARENT);
            keepInherited(pdPage.getCOSObject(), copy);
            COSArray annots = copy.getCOSArray(COSName.ANNOTS);
            if (annots != null) {
                COSArray copiedAnnots = new COSArray();
                for (int i = 0; i < annots.size(); i++) {
                    COSBase annot = annots.get(i);
                    copiedAnnots.add(annot);
                    COSBase resolved = annot instanceof COSObject ? ((COSObject) annot).getObject() : annot;
                    if (resolved instanceof COSDictionary) {
                        ((COSDictionary) resolved).setItem(COSName.P, copy);
                    }
                }
                copy.setItem(COSName.ANNOTS, copiedAnnots);
            }
            pdPage = new PDPage(copy);
        }
        pages.add(pdPage);
    }

    /** Removes the page the iterator returns next. */
    public void pageRemove(PageIterator pageIterator) throws PDFNetException {
        PDDocument doc = pdDocument();
        int index = pageIterator.index();
        if (index < 0 || index >= doc.getNumberOfPages()) {
            throw new PDFNetException("The iterator stands on no page");
        }
        doc.getPages().remove(index);
    }

    /**
     * Copies pages of another document into this one. The copies are not part of the page list
     * yet; pagePushBack adds them.
     */
    public Page[] importPages(Page[] pages) throws PDFNetException {
        PDDocument doc = pdDocument();
        PDFCloneUtility cloner = new PDFCloneUtility(doc);
        Page[] imported = new Page[pages.length];
        try {
            for (int i = 0; i < pages.length; i++) {
                COSDictionary original = pages[i].pdPage().getCOSObject();
                COSDictionary shallow = new COSDictionary(original);
                shallow.removeItem(COSName.PARENT);
                keepInherited(original, shallow);
                COSArray annots = shallow.getCOSArray(COSName.ANNOTS);
                if (annots != null) {
                    COSArray detached = new COSArray();
                    for (int j = 0; j < annots.size(); j++) {
                        COSBase annot = annots.getObject(j);
                        if (!(annot instanceof COSDictionary)
                                || POPUP.equals(((COSDictionary) annot).getCOSName(COSName.SUBTYPE))) {
                            continue;
                        }
                        COSDictionary copy = new COSDictionary((COSDictionary) annot);
                        copy.removeItem(COSName.P);
                        copy.removeItem(COSName.PARENT);
                        copy.removeItem(POPUP);
                        detached.add(copy);
                    }
                    shallow.setItem(COSName.ANNOTS, detached);
                }
                COSDictionary clone = (COSDictionary) cloner.cloneForNewDocument(shallow);
                COSArray clonedAnnots = clone.getCOSArray(COSName.ANNOTS);
                if (clonedAnnots != null) {
                    for (int j = 0; j < clonedAnnots.size(); j++) {
                        COSBase annot = clonedAnnots.getObject(j);
                        if (annot instanceof COSDictionary) {
                            ((COSDictionary) annot).setItem(COSName.P, clone);
                        }
                    }
                }
                imported[i] = new Page(this, new PDPage(clone));
            }
        } catch (IOException e) {
            throw new PDFNetException("The pages could not be imported", e);
        }
        return imported;
    }

    /** @return an iterator over all form fields, one entry per widget */
    public FieldIterator getFieldIterator() throws PDFNetException {
        return getFieldIterator("");
    }

    /**
     * @return an iterator over the form fields whose fully qualified name starts with the given
     *         text, one entry per widget (the widgets of a radio button group each come as a field
     *         of the group's name)
     */
    public FieldIterator getFieldIterator(String namePrefix) throws PDFNetException {
        List<Field> fields = new ArrayList<>();
        COSDictionary acroForm = acroFormDictionary(false);
        if (acroForm != null) {
            COSArray roots = acroForm.getCOSArray(COSName.FIELDS);
            if (roots != null) {
                for (int i = 0; i < roots.size(); i++) {
                    COSBase root = roots.getObject(i);
                    if (root instanceof COSDictionary) {
                        collectWidgets((COSDictionary) root, namePrefix == null ? "" : namePrefix, fields,
                                Collections.newSetFromMap(new IdentityHashMap<COSDictionary, Boolean>()));
                    }
                }
            }
        }
        return new FieldIterator(fields);
    }

    /** @return the form field with the given fully qualified name, or null if there is none */
    public Field getField(String name) throws PDFNetException {
        COSDictionary acroForm = acroFormDictionary(false);
        if (acroForm == null || name == null) {
            return null;
        }
        Deque<COSDictionary> open = new ArrayDeque<>();
        Set<COSDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<COSDictionary, Boolean>());
        COSArray roots = acroForm.getCOSArray(COSName.FIELDS);
        if (roots == null) {
            return null;
        }
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.getObject(i) instanceof COSDictionary) {
                open.push((COSDictionary) roots.getObject(i));
            }
        }
        while (!open.isEmpty()) {
            COSDictionary node = open.pop();
            if (!seen.add(node)) {
                continue;
            }
            if (node.containsKey(COSName.T) && name.equals(Field.fullName(node))) {
                return new Field(new Obj(this, node));
            }
            COSArray kids = node.getCOSArray(COSName.KIDS);
            if (kids != null) {
                for (int i = kids.size() - 1; i >= 0; i--) {
                    if (kids.getObject(i) instanceof COSDictionary) {
                        open.push((COSDictionary) kids.getObject(i));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Creates a form field with the given name and type and adds it to the document's form. The
     * field gets its widget from annots.Widget.create.
     */
    public Field fieldCreate(String name, int type) throws PDFNetException {
        COSDictionary field = new COSDictionary();
        field.setString(COSName.T, name);
        switch (type) {
            case Field.e_signature:
                field.setItem(COSName.FT, COSName.SIG);
                break;
            case Field.e_text:
                field.setItem(COSName.FT, COSName.TX);
                break;
            case Field.e_choice:
                field.setItem(COSName.FT, COSName.CH);
                break;
            case Field.e_check:
                field.setItem(COSName.FT, COSName.BTN);
                break;
            case Field.e_radio:
                field.setItem(COSName.FT, COSName.BTN);
                field.setInt(COSName.FF, 1 << 15);
                break;
            case Field.e_button:
                field.setItem(COSName.FT, COSName.BTN);
                field.setInt(COSName.FF, 1 << 16);
                break;
            default:
                throw new PDFNetException("Unknown field type " + type);
        }
        COSDictionary acroForm = acroFormDictionary(true);
        COSArray fields = acroForm.getCOSArray(COSName.FIELDS);
        if (fields == null) {
            fields = new COSArray();
            acroForm.setItem(COSName.FIELDS, fields);
        }
        fields.add(field);
        return new Field(new Obj(this, field));
    }

    /** @return the document's interactive form dictionary, or null if it has none */
    public Obj getAcroForm() throws PDFNetException {
        COSDictionary acroForm = acroFormDictionary(false);
        return acroForm == null ? null : new Obj(this, acroForm);
    }

    /**
     * Draws the appearance of the annotations into the page contents and removes the
     * annotations. Form fields whose widgets are all flattened are removed from the form.
     *
     * @param formsOnly whether only widgets of form fields are flattened
     */
    public void flattenAnnotations(boolean formsOnly) throws PDFNetException {
        PageIterator pages = getPageIterator();
        while (pages.hasNext()) {
            Page page = pages.next();
            for (int i = page.getNumAnnots() - 1; i >= 0; i--) {
                Annot annot = page.getAnnot(i);
                if (!annot.isValid() || (formsOnly && annot.getType() != Annot.e_Widget)) {
                    continue;
                }
                annot.flatten(page);
            }
        }
        COSDictionary acroForm = acroFormDictionary(false);
        if (acroForm != null) {
            acroForm.setItem(COSName.FIELDS, new COSArray());
            acroForm.removeItem(COSName.NEED_APPEARANCES);
        }
    }

    /** Builds new appearances for all form fields from their values. */
    public void refreshFieldAppearances() throws PDFNetException {
        COSDictionary acroFormDictionary = acroFormDictionary(false);
        if (acroFormDictionary == null) {
            return;
        }
        PDAcroForm acroForm = new PDAcroForm(pdDocument(), acroFormDictionary);
        PDFNetException failure = null;
        for (PDField field : acroForm.getFieldTree()) {
            try {
                acroForm.refreshAppearances(Collections.singletonList(field));
            } catch (IOException | RuntimeException e) {
                if (failure == null) {
                    failure = new PDFNetException("The appearance of field " + field.getFullyQualifiedName()
                            + " could not be built", e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** @return the document catalog */
    public Obj getRoot() throws PDFNetException {
        return new Obj(this, pdDocument().getDocumentCatalog().getCOSObject());
    }

    public Obj getTrailer() throws PDFNetException {
        return new Obj(this, pdDocument().getDocument().getTrailer());
    }

    public SDFDoc getSDFDoc() throws PDFNetException {
        return new SDFDoc(this, pdDocument().getDocument());
    }

    /** @return a new empty array */
    public Obj createIndirectArray() throws PDFNetException {
        pdDocument();
        return new Obj(this, new COSArray());
    }

    /**
     * @return the opened pdfbox document
     * @throws PDFNetException if the document is encrypted and has not been opened with its
     *                         password yet
     */
    PDDocument pdDocument() throws PDFNetException {
        if (document == null) {
            throw new PDFNetException("The document is encrypted; it needs its password first");
        }
        return document;
    }

    /** @return the interactive form dictionary, created if asked for */
    COSDictionary acroFormDictionary(boolean create) throws PDFNetException {
        COSDictionary catalog = pdDocument().getDocumentCatalog().getCOSObject();
        COSBase acroForm = catalog.getDictionaryObject(COSName.ACRO_FORM);
        if (acroForm instanceof COSDictionary) {
            return (COSDictionary) acroForm;
        }
        if (!create) {
            return null;
        }
        COSDictionary created = new COSDictionary();
        created.setItem(COSName.FIELDS, new COSArray());
        catalog.setItem(COSName.ACRO_FORM, created);
        return created;
    }

    private void collectWidgets(COSDictionary node, String prefix, List<Field> fields, Set<COSDictionary> seen) {
        if (!seen.add(node)) {
            return;
        }
        COSArray kids = node.getCOSArray(COSName.KIDS);
        List<COSDictionary> fieldKids = new ArrayList<>();
        List<COSDictionary> widgetKids = new ArrayList<>();
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                COSBase kid = kids.getObject(i);
                if (kid instanceof COSDictionary) {
                    if (((COSDictionary) kid).containsKey(COSName.T)) {
                        fieldKids.add((COSDictionary) kid);
                    } else {
                        widgetKids.add((COSDictionary) kid);
                    }
                }
            }
        }
        if (fieldKids.isEmpty()) {
            if (Field.fullName(node).startsWith(prefix)) {
                if (widgetKids.isEmpty()) {
                    fields.add(new Field(new Obj(this, node)));
                } else {
                    for (COSDictionary widget : widgetKids) {
                        fields.add(new Field(new Obj(this, widget)));
                    }
                }
            }
            return;
        }
        for (COSDictionary kid : fieldKids) {
            collectWidgets(kid, prefix, fields, seen);
        }
    }

    private boolean open(String password) throws PDFNetException {
        try {
            document = PDDocument.load(source, password);
            return true;
        } catch (InvalidPasswordException e) {
            document = null;
            return false;
        } catch (IOException e) {
            throw new PDFNetException("The document could not be read", e);
        }
    }

    /** Copies the page attributes a page can inherit from the page tree into the copy. */
    private static void keepInherited(COSDictionary page, COSDictionary copy) {
        COSName[] inheritable = {COSName.RESOURCES, COSName.MEDIA_BOX, COSName.CROP_BOX, COSName.ROTATE};
        for (COSName key : inheritable) {
            if (!copy.containsKey(key)) {
                COSBase value = PDPageTree.getInheritableAttribute(page, key);
                if (value != null) {
                    copy.setItem(key, value);
                }
            }
        }
    }

    /**
     * Marks every object of the document as changed, so that an incremental save writes all of
     * them after the unchanged original bytes.
     */
    private static void markAllForUpdate(PDDocument doc) {
        Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
        Deque<COSBase> open = new ArrayDeque<>();
        open.push(doc.getDocument().getTrailer());
        while (!open.isEmpty()) {
            COSBase base = open.pop();
            if (base == null || !seen.add(base)) {
                continue;
            }
            if (base instanceof COSUpdateInfo) {
                ((COSUpdateInfo) base).setNeedToBeUpdated(true);
            }
            if (base instanceof COSObject) {
                open.push(((COSObject) base).getObject());
            } else if (base instanceof COSDictionary) {
                for (COSBase value : ((COSDictionary) base).getValues()) {
                    open.push(value);
                }
            } else if (base instanceof COSArray) {
                for (int i = 0; i < ((COSArray) base).size(); i++) {
                    open.push(((COSArray) base).get(i));
                }
            }
        }
    }

    private static byte[] readFile(String path) throws PDFNetException {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new PDFNetException("The file " + path + " could not be read", e);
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
}
