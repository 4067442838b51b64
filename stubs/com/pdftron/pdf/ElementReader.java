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
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.cos.COSString;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.font.PDFontFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the content stream of a page (and, on formBegin, of a form XObject) element by element,
 * keeping track of the graphics and text state. next() returns null at the end of the current
 * stream.
 */
public class ElementReader {

    private static final Set<String> PATH_OPERATORS = new HashSet<>(Arrays.asList(
            "m", "l", "c", "v", "y", "h", "re", "S", "s", "f", "F", "f*", "B", "B*", "b", "b*", "n", "W", "W*"));

    private final Deque<Context> contexts = new ArrayDeque<>();
    private final Map<COSDictionary, Font> fonts = new IdentityHashMap<>();
    private PDFDoc doc;

    /** Reading state of one content stream. */
    private static final class Context {
        List<Object> tokens;
        int position;
        COSDictionary resources;
        GState state;
        Deque<GState> saved = new ArrayDeque<>();
        Matrix2D lineMatrix = new Matrix2D(1, 0, 0, 1, 0, 0);
        Deque<Element> pending = new ArrayDeque<>();
        Element last;
    }

    public ElementReader() throws PDFNetException {
    }

    /** Starts reading the content of the page. */
    public void begin(Page page) throws PDFNetException {
        contexts.clear();
        doc = page.doc();
        PDPage pdPage = page.pdPage();
        Context context = new Context();
        try {
            context.tokens = pdPage.hasContents() ? parse(pdPage.getContents()) : new ArrayList<>();
        } catch (IOException e) {
            throw new PDFNetException("The page content could not be read", e);
        }
        context.resources = pdPage.getResources().getCOSObject();
        context.state = new GState();
        contexts.push(context);
    }

    /** @return the next element of the current stream, or null at its end */
    public Element next() throws PDFNetException {
        Context context = contexts.peek();
        if (context == null) {
            return null;
        }
        while (context.pending.isEmpty() && context.position < context.tokens.size()) {
            List<Object> operands = new ArrayList<>();
            Object token = context.tokens.get(context.position++);
            while (!(token instanceof Operator)) {
                operands.add(token);
                if (context.position >= context.tokens.size()) {
                    return null;
                }
                token = context.tokens.get(context.position++);
            }
            process(context, (Operator) token, operands);
        }
        context.last = context.pending.poll();
        return context.last;
    }

    /** Continues reading inside the form XObject of the e_form element last returned. */
    public void formBegin() throws PDFNetException {
        Context parent = contexts.peek();
        if (parent == null || parent.last == null || parent.last.type != Element.e_form) {
            throw new PDFNetException("The current element is no form XObject");
        }
        COSStream form = (COSStream) parent.last.xObject.getCOSBase();
        Context context = new Context();
        try {
            context.tokens = parse(form.createInputStream());
        } catch (IOException e) {
            throw new PDFNetException("The form content could not be read", e);
        }
        COSBase resources = form.getDictionaryObject(COSName.RESOURCES);
        context.resources = resources instanceof COSDictionary ? (COSDictionary) resources : parent.resources;
        context.state = parent.state.copy();
        COSBase matrix = form.getDictionaryObject(COSName.MATRIX);
        double[] m = numbers(matrix);
        if (m != null && m.length >= 6) {
            context.state.transform = Matrix2D.multiply(new Matrix2D(m[0], m[1], m[2], m[3], m[4], m[5]), context.state.transform);
        }
        contexts.push(context);
    }

    /** Ends reading the current form XObject, or the page. */
    public void end() throws PDFNetException {
        contexts.poll();
    }

    public void destroy() throws PDFNetException {
        contexts.clear();
        fonts.clear();
    }

    private void process(Context context, Operator operator, List<Object> operands) throws PDFNetException {
        String name = operator.getName();
        GState state = context.state;
        List<Object> tokens = new ArrayList<>(operands);
        tokens.add(operator);
        switch (name) {
            case "q":
                context.saved.push(state.copy());
                emit(context, Element.OTHER, tokens);
                return;
            case "Q":
                if (!context.saved.isEmpty()) {
                    context.state = context.saved.pop();
                }
                emit(context, Element.OTHER, tokens);
                return;
            case "cm": {
                double[] m = numbers(operands);
                if (m != null && m.length >= 6) {
                    state.transform = Matrix2D.multiply(new Matrix2D(m[0], m[1], m[2], m[3], m[4], m[5]), state.transform);
                }
                emit(context, Element.OTHER, tokens);
                return;
            }
            case "BT":
                state.textMatrix = new Matrix2D(1, 0, 0, 1, 0, 0);
                context.lineMatrix = new Matrix2D(1, 0, 0, 1, 0, 0);
                emit(context, Element.e_text_begin, tokens);
                return;
            case "ET":
                emit(context, Element.e_text_end, tokens);
                return;
            case "Tf":
                if (operands.size() >= 2 && operands.get(0) instanceof COSName && operands.get(1) instanceof COSNumber) {
                    state.font = font(context.resources, (COSName) operands.get(0));
                    state.fontSize = ((COSNumber) operands.get(1)).doubleValue();
                }
                emit(context, Element.OTHER, tokens);
                return;
            case "Tc":
                state.charSpacing = number(operands, 0, state.charSpacing);
                emit(context, Element.OTHER, tokens);
                return;
            case "Tw":
                state.wordSpacing = number(operands, 0, state.wordSpacing);
                emit(context, Element.OTHER, tokens);
                return;
            case "Tz":
                state.horizontalScale = number(operands, 0, state.horizontalScale);
                emit(context, Element.OTHER, tokens);
                return;
            case "TL":
                state.leading = number(operands, 0, state.leading);
                emit(context, Element.OTHER, tokens);
                return;
            case "Ts":
                state.rise = number(operands, 0, state.rise);
                emit(context, Element.OTHER, tokens);
                return;
            case "Td":
            case "TD": {
                double tx = number(operands, 0, 0);
                double ty = number(operands, 1, 0);
                if ("TD".equals(name)) {
                    state.leading = -ty;
                }
                moveLine(context, tx, ty);
                emit(context, ty != 0 ? Element.e_text_new_line : Element.OTHER, tokens);
                return;
            }
            case "Tm": {
                double[] m = numbers(operands);
                if (m != null && m.length >= 6) {
                    double previousY = context.lineMatrix.values()[5];
                    context.lineMatrix = new Matrix2D(m[0], m[1], m[2], m[3], m[4], m[5]);
                    state.textMatrix = context.lineMatrix.copy();
                    emit(context, m[5] != previousY ? Element.e_text_new_line : Element.OTHER, tokens);
                } else {
                    emit(context, Element.OTHER, tokens);
                }
                return;
            }
            case "T*":
                moveLine(context, 0, -state.leading);
                emit(context, Element.e_text_new_line, tokens);
                return;
            case "Tj":
                if (!operands.isEmpty() && operands.get(0) instanceof COSString) {
                    showText(context, ((COSString) operands.get(0)).getBytes(), 0);
                }
                return;
            case "TJ":
                if (!operands.isEmpty() && operands.get(0) instanceof COSArray) {
                    double adjustment = 0;
                    for (COSBase item : (COSArray) operands.get(0)) {
                        if (item instanceof COSNumber) {
                            double value = ((COSNumber) item).doubleValue();
                            adjustment += value;
                            double tx = -value / 1000.0 * state.fontSize * state.horizontalScale / 100.0;
                            state.textMatrix = Matrix2D.multiply(new Matrix2D(1, 0, 0, 1, tx, 0), state.textMatrix);
                        } else if (item instanceof COSString) {
                            showText(context, ((COSString) item).getBytes(), adjustment);
                            adjustment = 0;
                        }
                    }
                }
                return;
            case "'":
            case "\"": {
                if ("\"".equals(name) && operands.size() >= 3) {
                    state.wordSpacing = number(operands, 0, state.wordSpacing);
                    state.charSpacing = number(operands, 1, state.charSpacing);
                    emit(context, Element.OTHER, new ArrayList<Object>(Arrays.asList(operands.get(0), Operator.getOperator("Tw"))));
                    emit(context, Element.OTHER, new ArrayList<Object>(Arrays.asList(operands.get(1), Operator.getOperator("Tc"))));
                }
                moveLine(context, 0, -state.leading);
                emit(context, Element.e_text_new_line, new ArrayList<Object>(Arrays.asList(Operator.getOperator("T*"))));
                Object text = operands.isEmpty() ? null : operands.get(operands.size() - 1);
                if (text instanceof COSString) {
                    showText(context, ((COSString) text).getBytes(), 0);
                }
                return;
            }
            case "Do": {
                COSBase xObject = operands.isEmpty() || !(operands.get(0) instanceof COSName) ? null
                        : category(context.resources, COSName.XOBJECT).getDictionaryObject((COSName) operands.get(0));
                if (xObject instanceof COSStream && COSName.FORM.equals(((COSStream) xObject).getCOSName(COSName.SUBTYPE))) {
                    Element form = emit(context, Element.e_form, tokens);
                    form.xObject = new Obj(doc, xObject);
                } else {
                    emit(context, Element.IMAGE, tokens);
                }
                return;
            }
            case "BI":
                // In this stub an inline image is reported with the same type as an image XObject,
                // unlike PDFNet, whose Element gives inline images a separate type of their own.
                emit(context, Element.IMAGE, tokens);
                return;
            case "sh":
                emit(context, Element.SHADING, tokens);
                return;
            default:
                emit(context, PATH_OPERATORS.contains(name) ? Element.PATH : Element.OTHER, tokens);
        }
    }

    private void moveLine(Context context, double tx, double ty) {
        context.lineMatrix = Matrix2D.multiply(new Matrix2D(1, 0, 0, 1, tx, ty), context.lineMatrix);
        context.state.textMatrix = context.lineMatrix.copy();
    }

    /** Emits a text run and moves the text matrix behind it. */
    private void showText(Context context, byte[] data, double adjustment) throws PDFNetException {
        Element element = new Element(Element.e_text, context.state.copy(), false);
        element.textData = data;
        element.posAdjustment = adjustment;
        element.resources = context.resources;
        context.pending.add(element);
        double advance = element.getTextLength();
        context.state.textMatrix = Matrix2D.multiply(new Matrix2D(1, 0, 0, 1, advance, 0), context.state.textMatrix);
    }

    private Element emit(Context context, int type, List<Object> tokens) {
        Element element = new Element(type, context.state.copy(), false);
        element.tokens = tokens;
        element.resources = context.resources;
        context.pending.add(element);
        return element;
    }

    private Font font(COSDictionary resources, COSName name) throws PDFNetException {
        COSBase dict = category(resources, COSName.FONT).getDictionaryObject(name);
        if (!(dict instanceof COSDictionary)) {
            return null;
        }
        Font font = fonts.get(dict);
        if (font == null) {
            try {
                font = new Font(PDFontFactory.createFont((COSDictionary) dict));
            } catch (IOException | RuntimeException e) {
                throw new PDFNetException("The font " + name.getName() + " could not be read", e);
            }
            fonts.put((COSDictionary) dict, font);
        }
        return font;
    }

    static COSDictionary category(COSDictionary resources, COSName category) {
        COSBase dict = resources == null ? null : resources.getDictionaryObject(category);
        return dict instanceof COSDictionary ? (COSDictionary) dict : new COSDictionary();
    }

    private static List<Object> parse(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        PDFStreamParser parser = new PDFStreamParser(out.toByteArray());
        parser.parse();
        return parser.getTokens();
    }

    private static double number(List<Object> operands, int index, double fallback) {
        return index < operands.size() && operands.get(index) instanceof COSNumber
                ? ((COSNumber) operands.get(index)).doubleValue() : fallback;
    }

    private static double[] numbers(List<Object> operands) {
        double[] values = new double[operands.size()];
        for (int i = 0; i < values.length; i++) {
            if (!(operands.get(i) instanceof COSNumber)) {
                return null;
            }
            values[i] = ((COSNumber) operands.get(i)).doubleValue();
        }
        return values;
    }

    private static double[] numbers(COSBase array) {
        if (!(array instanceof COSArray)) {
            return null;
        }
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < ((COSArray) array).size(); i++) {
            items.add(((COSArray) array).getObject(i));
        }
        return numbers(items);
    }
}
