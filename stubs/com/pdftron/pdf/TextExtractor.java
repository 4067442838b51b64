// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Extracts the text of a page as lines of words with their boxes in user space. Glyphs are read
 * with an ElementReader (form XObjects included), gathered into lines by their baseline and split
 * into words at spaces and at gaps.
 */
public class TextExtractor {

    private final List<Line> lines = new ArrayList<>();

    public TextExtractor() throws PDFNetException {
    }

    public void begin(Page page) throws PDFNetException {
        lines.clear();
        List<Element.Glyph> glyphs = new ArrayList<>();
        List<double[]> baselines = new ArrayList<>();
        ElementReader reader = new ElementReader();
        reader.begin(page);
        collect(reader, glyphs, baselines, 0);
        reader.end();

        // gather the glyphs into lines: same baseline within a third of the glyph height
        List<List<Integer>> lineGlyphs = new ArrayList<>();
        List<Double> lineY = new ArrayList<>();
        for (int i = 0; i < glyphs.size(); i++) {
            double y = baselines.get(i)[1];
            double tolerance = Math.max(glyphs.get(i).fontHeight / 3, 0.5);
            int found = -1;
            for (int l = 0; l < lineY.size(); l++) {
                if (Math.abs(lineY.get(l) - y) <= tolerance) {
                    found = l;
                    break;
                }
            }
            if (found < 0) {
                lineY.add(y);
                lineGlyphs.add(new ArrayList<Integer>());
                found = lineY.size() - 1;
            }
            lineGlyphs.get(found).add(i);
        }
        List<Integer> order = new ArrayList<>();
        for (int l = 0; l < lineY.size(); l++) {
            order.add(l);
        }
        final List<Double> ys = lineY;
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer first, Integer second) {
                return Double.compare(ys.get(second), ys.get(first));
            }
        });
        for (int l : order) {
            final List<double[]> starts = baselines;
            List<Integer> members = lineGlyphs.get(l);
            Collections.sort(members, new Comparator<Integer>() {
                @Override
                public int compare(Integer first, Integer second) {
                    return Double.compare(starts.get(first)[0], starts.get(second)[0]);
                }
            });
            Line line = new Line(this, lines.size());
            StringBuilder text = null;
            double[] box = null;
            double lastRight = 0;
            for (int index : members) {
                Element.Glyph glyph = glyphs.get(index);
                boolean space = glyph.text.trim().isEmpty();
                boolean gap = text != null && glyph.box[0] - lastRight > glyph.fontHeight * 0.25;
                if ((space || gap) && text != null) {
                    line.words.add(new Word(line, line.words.size(), text.toString(), box));
                    text = null;
                    box = null;
                }
                if (!space) {
                    if (text == null) {
                        text = new StringBuilder();
                    }
                    text.append(glyph.text);
                    box = Element.union(box, glyph.box);
                    lastRight = glyph.box[2];
                }
            }
            if (text != null) {
                line.words.add(new Word(line, line.words.size(), text.toString(), box));
            }
            if (!line.words.isEmpty()) {
                lines.add(line);
            }
        }
    }

    /** @return the text of the page: words separated by a space, lines by a line break */
    public String getAsText() throws PDFNetException {
        StringBuilder text = new StringBuilder();
        for (Line line : lines) {
            if (text.length() > 0) {
                text.append('\n');
            }
            for (int i = 0; i < line.words.size(); i++) {
                if (i > 0) {
                    text.append(' ');
                }
                text.append(line.words.get(i).text);
            }
        }
        return text.toString();
    }

    /** @return the first line, top to bottom; not valid if the page has no text */
    public Line getFirstLine() throws PDFNetException {
        return lines.isEmpty() ? new Line(this, -1) : lines.get(0);
    }

    public void destroy() {
        lines.clear();
    }

    private static void collect(ElementReader reader, List<Element.Glyph> glyphs, List<double[]> baselines, int depth)
            throws PDFNetException {
        Element element;
        while ((element = reader.next()) != null) {
            if (element.type == Element.e_text) {
                for (Element.Glyph glyph : element.glyphs()) {
                    glyphs.add(glyph);
                    baselines.add(element.toUser(glyph.start, 0));
                }
            } else if (element.type == Element.e_form && depth < 16) {
                reader.formBegin();
                collect(reader, glyphs, baselines, depth + 1);
                reader.end();
            }
        }
    }

    /** A line of text. */
    public static class Line {

        private final TextExtractor extractor;
        private final int index;
        final List<Word> words = new ArrayList<>();

        Line(TextExtractor extractor, int index) {
            this.extractor = extractor;
            this.index = index;
        }

        public boolean isValid() {
            return index >= 0;
        }

        /** @return the first word from the left; not valid if the line has none */
        public Word getFirstWord() {
            return words.isEmpty() ? new Word(this, -1, "", null) : words.get(0);
        }

        /** @return the line below; not valid after the last line */
        public Line getNextLine() {
            int next = index + 1;
            return index >= 0 && next < extractor.lines.size() ? extractor.lines.get(next) : new Line(extractor, -1);
        }
    }

    /** A word of a line. */
    public static class Word {

        private final Line line;
        private final int index;
        final String text;
        private final double[] box;

        Word(Line line, int index, String text, double[] box) {
            this.line = line;
            this.index = index;
            this.text = text;
            this.box = box;
        }

        public boolean isValid() {
            return index >= 0;
        }

        public String getString() {
            return text;
        }

        public int getStringLen() {
            return text.length();
        }

        /** @return the box of the word in user space */
        public Rect getBBox() {
            return box == null ? Rect.make(0, 0, 0, 0) : Rect.make(box[0], box[1], box[2], box[3]);
        }

        /** @return the next word to the right; not valid after the last word */
        public Word getNextWord() {
            int next = index + 1;
            return index >= 0 && next < line.words.size() ? line.words.get(next) : new Word(line, -1, "", null);
        }
    }
}
