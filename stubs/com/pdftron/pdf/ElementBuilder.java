// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.tom_roush.pdfbox.pdmodel.font.PDSimpleFont;

import java.io.IOException;

/**
 * Builds new elements for an ElementWriter. All elements built between two reset() calls share
 * one graphics state: changing the state (for example the text matrix) through one of them is
 * seen by the others.
 */
public class ElementBuilder {

    private GState state = new GState();

    public ElementBuilder() throws PDFNetException {
    }

    /** Starts a fresh graphics state for the elements built next. */
    public void reset() throws PDFNetException {
        state = new GState();
    }

    public void destroy() throws PDFNetException {
    }

    /** @return the begin of a text object that writes with the given font and size */
    public Element createTextBegin(Font font, double fontSize) throws PDFNetException {
        state.font = font;
        state.fontSize = fontSize;
        state.textMatrix = new Matrix2D(1, 0, 0, 1, 0, 0);
        return new Element(Element.e_text_begin, state, true);
    }

    /** @return a text run of the given characters, each written as its one-byte code */
    public Element createTextRun(String text) throws PDFNetException {
        Element element = new Element(Element.e_text, state, true);
        if (state.font != null && !(state.font.font instanceof PDSimpleFont)) {
            element.textData = encode(text);
        } else {
            byte[] data = new byte[text.length()];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) text.charAt(i);
            }
            element.textData = data;
        }
        return element;
    }

    /** @return a text run of the given text, encoded through the font */
    public Element createUnicodeTextRun(String text) throws PDFNetException {
        Element element = new Element(Element.e_text, state, true);
        element.textData = encode(text);
        return element;
    }

    /** @return a move to the next line (by the leading) */
    public Element createTextNewLine() throws PDFNetException {
        return new Element(Element.e_text_new_line, state, true);
    }

    public Element createTextEnd() throws PDFNetException {
        return new Element(Element.e_text_end, state, true);
    }

    /** @return the begin of a group: the state is saved, then the group's transform applied */
    public Element createGroupBegin() throws PDFNetException {
        return new Element(Element.GROUP_BEGIN, state, true);
    }

    /** @return the end of a group: the state saved at its begin is restored */
    public Element createGroupEnd() throws PDFNetException {
        return new Element(Element.GROUP_END, state, true);
    }

    /**
     * @return a rectangle given by its lower left corner, width and height; written as clipping
     *         path, it limits what follows in the group to the rectangle
     */
    public Element createRect(double x, double y, double width, double height) throws PDFNetException {
        Element element = new Element(Element.CLIP_RECT, state, true);
        element.rect = new double[]{x, y, width, height};
        return element;
    }

    /** @return the image placed by the matrix, which maps the unit square onto the page */
    public Element createImage(Image image, Matrix2D matrix) throws PDFNetException {
        GState imageState = state.copy();
        imageState.transform = matrix.copy();
        Element element = new Element(Element.IMAGE, imageState, true);
        element.image = image;
        return element;
    }

    private byte[] encode(String text) throws PDFNetException {
        if (state.font == null) {
            throw new PDFNetException("A text run needs a font; call createTextBegin first");
        }
        try {
            return state.font.font.encode(text);
        } catch (IOException | IllegalArgumentException e) {
            throw new PDFNetException("The text cannot be written with the font " + state.font.font.getName(), e);
        }
    }
}
