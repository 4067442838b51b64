// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSFloat;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSObject;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.cos.COSString;
import com.tom_roush.pdfbox.pdfwriter.ContentStreamWriter;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDPageTree;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes elements into new content: appended to a page (begin(Page)) or into a new form XObject
 * (begin(PDFDoc)). Names of fonts, images and other resources are carried over into the
 * resources of the target, renamed where they would clash. Text runs are written at their
 * absolute text matrix; a changed transform of an element is applied relative to the state the
 * written content is in.
 */
public class ElementWriter {

    private PDFDoc doc;
    private PDPage page;
    private COSDictionary resources;
    private ByteArrayOutputStream buffer;
    private ContentStreamWriter out;
    private Matrix2D transform;
    private COSBase font;
    private double fontSize;
    private final Deque<Object[]> saved = new ArrayDeque<>();
    private final Map<COSName, Map<Object, COSName>> names = new HashMap<>();

    public ElementWriter() throws PDFNetException {
    }

    /** Starts writing content that is appended to the page. */
    public void begin(Page target) throws PDFNetException {
        start(target.doc());
        page = target.pdPage();
        COSDictionary pageDict = page.getCOSObject();
        COSBase pageResources = pageDict.getDictionaryObject(COSName.RESOURCES);
        if (!(pageResources instanceof COSDictionary)) {
            COSBase inherited = PDPageTree.getInheritableAttribute(pageDict, COSName.RESOURCES);
            pageResources = inherited instanceof COSDictionary ? new COSDictionary((COSDictionary) inherited) : new COSDictionary();
            pageDict.setItem(COSName.RESOURCES, pageResources);
        }
        resources = (COSDictionary) pageResources;
    }

    /** Starts writing the content of a new form XObject, returned by end(). */
    public void begin(PDFDoc target) throws PDFNetException {
        start(target);
        page = null;
        resources = new COSDictionary();
    }

    public void writeElement(Element element) throws PDFNetException {
        try {
            write(element, false);
        } catch (IOException e) {
            throw new PDFNetException("The element could not be written", e);
        }
    }

    /** Writes the element in a group of its own (saved and restored state) at its transform. */
    public void writePlacedElement(Element element) throws PDFNetException {
        try {
            write(element, true);
        } catch (IOException e) {
            throw new PDFNetException("The element could not be written", e);
        }
    }

    /**
     * Does nothing in this stub, unlike the com.pdftron library, where flush writes out the
     * pending element writing operations; here all content stays in the buffer until end() appends
     * it to the page or stores it in the form XObject.
     */
    public void flush() throws PDFNetException {
    }

    /**
     * Ends writing: the content is appended to the page (returns null), or the new form XObject
     * stream is returned.
     */
    public Obj end() throws PDFNetException {
        if (buffer == null) {
            throw new PDFNetException("The writer was not begun");
        }
        byte[] content = buffer.toByteArray();
        buffer = null;
        try {
            if (page != null) {
                PDPageContentStream stream = new PDPageContentStream(doc.pdDocument(), page,
                        PDPageContentStream.AppendMode.APPEND, true, true);
                stream.appendRawCommands(content);
                stream.close();
                return null;
            }
            COSStream form = doc.pdDocument().getDocument().createCOSStream();
            OutputStream formOut = form.createOutputStream(COSName.FLATE_DECODE);
            formOut.write(content);
            formOut.close();
            form.setItem(COSName.RESOURCES, resources);
            return new Obj(doc, form);
        } catch (IOException e) {
            throw new PDFNetException("The content could not be written", e);
        }
    }

    public void destroy() throws PDFNetException {
        buffer = null;
        names.clear();
    }

    private void start(PDFDoc target) {
        doc = target;
        buffer = new ByteArrayOutputStream();
        out = new ContentStreamWriter(buffer);
        transform = new Matrix2D(1, 0, 0, 1, 0, 0);
        font = null;
        fontSize = 0;
        saved.clear();
        names.clear();
    }

    private void write(Element element, boolean placed) throws IOException, PDFNetException {
        if (buffer == null) {
            throw new PDFNetException("The writer was not begun");
        }
        GState state = element.state;
        switch (element.type) {
            case Element.e_text:
                writeFont(state);
                Matrix2D textMatrix = Matrix2D.multiply(Matrix2D.multiply(state.textMatrix, state.transform), transform.inverse());
                writeNumbers(textMatrix.values());
                op("Tm");
                out.writeTokens(new COSString(element.textData), Operator.getOperator("Tj"));
                return;
            case Element.e_text_begin:
                if (!element.built) {
                    writeTokens(element);
                    return;
                }
                op("BT");
                if (state.leadingSet) {
                    writeNumbers(new double[]{state.leading});
                    op("TL");
                }
                if (state.fillColor != null) {
                    int components = state.fillColorSpace == null ? 3 : state.fillColorSpace.components;
                    double[] color = new double[components];
                    for (int i = 0; i < components; i++) {
                        color[i] = state.fillColor.get(i);
                    }
                    writeNumbers(color);
                    op(components == 1 ? "g" : components == 4 ? "k" : "rg");
                }
                writeFont(state);
                return;
            case Element.e_text_new_line:
                if (element.built) {
                    op("T*");
                } else {
                    writeTokens(element);
                }
                return;
            case Element.e_text_end:
                if (element.built) {
                    op("ET");
                } else {
                    writeTokens(element);
                }
                return;
            case Element.GROUP_BEGIN:
                save();
                op("q");
                moveTo(state.transform);
                return;
            case Element.GROUP_END:
                op("Q");
                restore();
                return;
            case Element.CLIP_RECT:
                writeNumbers(element.rect);
                op("re");
                op("W");
                op("n");
                return;
            default:
                break;
        }
        boolean wrap = placed || element.built
                || ((element.type == Element.IMAGE || element.type == Element.SHADING || element.type == Element.e_form)
                && !state.transform.sameAs(transform));
        if (wrap) {
            save();
            op("q");
            moveTo(state.transform);
        }
        if (element.image != null) {
            COSName name = name(COSName.XOBJECT, element.image.image.getCOSObject(), "Im");
            out.writeTokens(name, Operator.getOperator("Do"));
        } else {
            writeTokens(element);
        }
        if (wrap) {
            op("Q");
            restore();
        }
    }

    /** Writes the operator with its operands, renaming resources, and follows its state change. */
    private void writeTokens(Element element) throws IOException, PDFNetException {
        List<Object> tokens = new ArrayList<>(element.tokens);
        Operator operator = (Operator) tokens.get(tokens.size() - 1);
        String name = operator.getName();
        int last = tokens.size() - 2;
        switch (name) {
            case "Tf":
                if (last >= 0 && tokens.get(0) instanceof COSName) {
                    COSBase fontDict = ElementReader.category(element.resources, COSName.FONT).getItem((COSName) tokens.get(0));
                    if (fontDict != null) {
                        tokens.set(0, name(COSName.FONT, fontDict, ((COSName) tokens.get(0)).getName()));
                        font = resolve(fontDict);
                        fontSize = element.state.fontSize;
                    }
                }
                break;
            case "Do":
                rename(tokens, 0, COSName.XOBJECT, element);
                break;
            case "gs":
                rename(tokens, 0, COSName.EXT_G_STATE, element);
                break;
            case "sh":
                rename(tokens, 0, COSName.SHADING, element);
                break;
            case "cs":
            case "CS":
                rename(tokens, 0, COSName.COLORSPACE, element);
                break;
            case "scn":
            case "SCN":
                rename(tokens, last, COSName.PATTERN, element);
                break;
            case "BDC":
            case "DP":
                rename(tokens, 1, COSName.PROPERTIES, element);
                break;
            case "q":
                save();
                break;
            case "Q":
                restore();
                break;
            case "cm": {
                double[] m = new double[6];
                for (int i = 0; i < 6 && i < tokens.size() - 1; i++) {
                    m[i] = tokens.get(i) instanceof com.tom_roush.pdfbox.cos.COSNumber
                            ? ((com.tom_roush.pdfbox.cos.COSNumber) tokens.get(i)).doubleValue() : 0;
                }
                transform = Matrix2D.multiply(new Matrix2D(m[0], m[1], m[2], m[3], m[4], m[5]), transform);
                break;
            }
            default:
                break;
        }
        out.writeTokens(tokens);
    }

    private void rename(List<Object> tokens, int index, COSName category, Element element) {
        if (index < 0 || index >= tokens.size() - 1 || !(tokens.get(index) instanceof COSName)) {
            return;
        }
        COSName original = (COSName) tokens.get(index);
        COSBase value = ElementReader.category(element.resources, category).getItem(original);
        if (value != null) {
            tokens.set(index, name(category, value, original.getName()));
        }
    }

    /** Sets font and size of the written content to those of the state, if they differ. */
    private void writeFont(GState state) throws IOException {
        if (state.font == null) {
            return;
        }
        COSDictionary fontDict = state.font.font.getCOSObject();
        if (fontDict == font && state.fontSize == fontSize) {
            return;
        }
        out.writeTokens(name(COSName.FONT, fontDict, "F"), new COSFloat((float) state.fontSize), Operator.getOperator("Tf"));
        font = fontDict;
        fontSize = state.fontSize;
    }

    /** Changes the transform of the written content to the given one. */
    private void moveTo(Matrix2D target) throws IOException, PDFNetException {
        if (target.sameAs(transform)) {
            return;
        }
        writeNumbers(Matrix2D.multiply(target, transform.inverse()).values());
        op("cm");
        transform = target.copy();
    }

    /**
     * @return the name under which the object is in the target resources, adding it under the
     *         wanted name (or a free variant of it) if it is not there yet
     */
    private COSName name(COSName category, COSBase value, String wanted) {
        Map<Object, COSName> known = names.get(category);
        if (known == null) {
            known = new IdentityHashMap<>();
            names.put(category, known);
        }
        COSBase resolved = resolve(value);
        COSName name = known.get(resolved);
        if (name != null) {
            return name;
        }
        COSBase dict = resources.getDictionaryObject(category);
        if (!(dict instanceof COSDictionary)) {
            dict = new COSDictionary();
            resources.setItem(category, dict);
        }
        COSDictionary target = (COSDictionary) dict;
        for (COSName existing : target.keySet()) {
            if (resolve(target.getItem(existing)) == resolved) {
                known.put(resolved, existing);
                return existing;
            }
        }
        name = COSName.getPDFName(wanted);
        for (int i = 1; target.containsKey(name); i++) {
            name = COSName.getPDFName(wanted + "_" + i);
        }
        target.setItem(name, value);
        known.put(resolved, name);
        return name;
    }

    private void save() {
        saved.push(new Object[]{transform.copy(), font, fontSize});
    }

    private void restore() {
        if (saved.isEmpty()) {
            return;
        }
        Object[] state = saved.pop();
        transform = (Matrix2D) state[0];
        font = (COSBase) state[1];
        fontSize = (Double) state[2];
    }

    private void writeNumbers(double[] values) throws IOException {
        for (double value : values) {
            out.writeToken(new COSFloat((float) value));
        }
    }

    private void op(String name) throws IOException {
        out.writeToken(Operator.getOperator(name));
    }

    private static COSBase resolve(COSBase value) {
        return value instanceof COSObject ? ((COSObject) value).getObject() : value;
    }
}
