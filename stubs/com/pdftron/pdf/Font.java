// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDFontDescriptor;
import com.tom_roush.pdfbox.pdmodel.font.PDFontFactory;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.IOException;
import java.io.InputStream;

/**
 * A font of a document.
 */
public class Font {

    /** the standard 14 fonts, numbered Times (0..3), Helvetica (4..7), Courier (8..11), each as
     *  regular, bold, italic, bold italic, then Symbol (12) and ZapfDingbats (13) */
    private static final PDType1Font[] STANDARD = {
            PDType1Font.TIMES_ROMAN, PDType1Font.TIMES_BOLD, PDType1Font.TIMES_ITALIC, PDType1Font.TIMES_BOLD_ITALIC,
            PDType1Font.HELVETICA, PDType1Font.HELVETICA_BOLD, PDType1Font.HELVETICA_OBLIQUE, PDType1Font.HELVETICA_BOLD_OBLIQUE,
            PDType1Font.COURIER, PDType1Font.COURIER_BOLD, PDType1Font.COURIER_OBLIQUE, PDType1Font.COURIER_BOLD_OBLIQUE,
            PDType1Font.SYMBOL, PDType1Font.ZAPF_DINGBATS};

    final PDFont font;

    /** @param fontDict a font dictionary of the document */
    public Font(Obj fontDict) throws PDFNetException {
        if (!(fontDict.getCOSBase() instanceof COSDictionary)) {
            throw new PDFNetException("A font needs a font dictionary");
        }
        try {
            font = PDFontFactory.createFont((COSDictionary) fontDict.getCOSBase());
        } catch (IOException | RuntimeException e) {
            throw new PDFNetException("The font could not be read", e);
        }
    }

    Font(PDFont font) {
        this.font = font;
    }

    /** @param type number of a standard 14 font (see STANDARD) */
    public static Font create(PDFDoc doc, int type) throws PDFNetException {
        if (type < 0 || type >= STANDARD.length) {
            throw new PDFNetException("Unknown standard font " + type);
        }
        return new Font(STANDARD[type]);
    }

    /**
     * Loads a TrueType font as composite (CID) font; the font program is always embedded.
     *
     * @param subset whether only the used glyphs are embedded
     */
    public static Font createCIDTrueTypeFont(PDFDoc doc, InputStream in, boolean embed, boolean subset) throws PDFNetException {
        try {
            return new Font(PDType0Font.load(doc.pdDocument(), in, subset));
        } catch (IOException e) {
            throw new PDFNetException("The TrueType font could not be loaded", e);
        }
    }

    public String getName() throws PDFNetException {
        return font.getName();
    }

    public boolean isEmbedded() throws PDFNetException {
        return font.isEmbedded();
    }

    /** @return the ascent in glyph space units (1/1000 of the font size) */
    public double getAscent() throws PDFNetException {
        PDFontDescriptor descriptor = font.getFontDescriptor();
        if (descriptor != null && descriptor.getAscent() != 0) {
            return descriptor.getAscent();
        }
        try {
            return font.getBoundingBox().getUpperRightY();
        } catch (IOException e) {
            throw new PDFNetException("The font has no ascent", e);
        }
    }

    /** @return the length of the embedded font program, 0 if it is not embedded */
    public long getEmbeddedFontBufSize() throws PDFNetException {
        PDFontDescriptor descriptor = font.getFontDescriptor();
        if (descriptor == null) {
            return 0;
        }
        PDStream[] programs = {descriptor.getFontFile2(), descriptor.getFontFile(), descriptor.getFontFile3()};
        for (PDStream program : programs) {
            if (program != null) {
                COSStream stream = program.getCOSObject();
                int length1 = stream.getInt(COSName.LENGTH1, -1);
                return length1 >= 0 ? length1 : stream.getLength();
            }
        }
        return 0;
    }
}
