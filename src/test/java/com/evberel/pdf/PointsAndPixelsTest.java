/*
 * Robolectric tests that check Calculate's point and pixel helpers directly, then build a real PDF
 * and read the placement of appended photos back from its content stream. Every written PDF goes
 * into a temporary folder, which the rule deletes after each test. placement reads the saved page
 * with PdfBox rather than through the app's PdfDocument, so the numbers checked are those written
 * into the file.
 */
package com.evberel.pdf;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.evberel.enums.PositionReferenceCorner;
import com.evberel.helper.Calculate;
import com.evberel.testing.Host;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Points (1/72 inch) against pixels where the app converts them: the DPI page images are
 * rendered at, signature positions given from the upper page corner, and a photo appended as a
 * page (taken at 96 dpi, shrunk to fit the page).
 */
@RunWith(RobolectricTestRunner.class)
public class PointsAndPixelsTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pageImageDpiKeepsALowerDefaultAndOtherwiseFitsTheLimit() {
        // as every page image is created: at most 842 x 1191 pixels, the longer side against 1191
        assertEquals(72f, Calculate.getMaxPossibleDPI(595, 842, 842, 1191, 72), 1e-3f);
        // At 144 dpi the 842 pt height would be 1684 px, above 1191, so the result drops to 1191 *
        // 72 / 842, about 101.8. The shorter side would allow 842 * 72 / 595, about 101.9, so the
        // longer side decides.
        float limited = Calculate.getMaxPossibleDPI(595, 842, 842, 1191, 144);
        assertEquals(1191 * 72f / 842, limited, 1e-3f);
        // A landscape page gets the same value, so the page's longer side is held against the
        // limit's longer side. Comparing width with width would give 842 * 72 / 842 = 72 instead.
        assertEquals(limited, Calculate.getMaxPossibleDPI(842, 595, 842, 1191, 144), 1e-3f);   // landscape
        // For a square page the shorter limit of 842 px decides, at 72 dpi. A default of 0 does
        // not pull the result down to 0.
        assertEquals(842 * 72f / 842, Calculate.getMaxPossibleDPI(842, 842, 842, 1191, 0), 1e-3f);
    }

    @Test
    public void positionFromTheUpperCornerIsMeasuredFromTheFootOfThePage() {
        // Measured from the upper-left, y = 50 is the gap above the field's top edge. Its lower
        // edge therefore sits 842 - 50 - 72 = 720 above the foot of the page, while x stays 100.
        PointF lowerLeft = Calculate.getUpdatedPositionForReferenceCorners(100, 50, 170, 72, 595, 842,
                PositionReferenceCorner.Upper_Left, PositionReferenceCorner.Lower_Left);
        assertEquals(100, lowerLeft.x, 0f);
        assertEquals(842 - 50 - 72, lowerLeft.y, 0f);

        // With the same corner on both sides, the position passes through unchanged.
        PointF same = Calculate.getUpdatedPositionForReferenceCorners(100, 50, 170, 72, 595, 842,
                PositionReferenceCorner.Lower_Left, PositionReferenceCorner.Lower_Left);
        assertEquals(50, same.y, 0f);
    }

    /** The operands of the image's placement (cm) on the page. */
    private static float[] placement(File pdf, int pageIndex) throws Exception {
        PDDocument doc = PDDocument.load(pdf);
        PDFStreamParser parser = new PDFStreamParser(doc.getPage(pageIndex));
        parser.parse();
        List<Object> tokens = parser.getTokens();
        doc.close();
        // A cm operator comes after its six numeric operands a b c d e f. Starting at index 6
        // keeps i - 6 in range, and the first cm found is the one returned.
        for (int i = 6; i < tokens.size(); i++) {
            if (tokens.get(i) instanceof Operator && "cm".equals(((Operator) tokens.get(i)).getName())) {
                float[] m = new float[6];
                for (int j = 0; j < 6; j++) {
                    // m[0] and m[3] are the image's horizontal and vertical scale. m[4] and m[5]
                    // are its offset from the lower-left corner of the page.
                    m[j] = ((COSNumber) tokens.get(i - 6 + j)).floatValue();
                }
                return m;
            }
        }
        throw new AssertionError("no placement on the appended page");
    }

    @Test
    public void appendedPhotoPageIsSizedAt96DpiAndShrunkToThePage() throws Exception {
        File target = new File(folder.getRoot(), "appended.pdf");
        PdfDocument document = new PdfDocument(new File("src/main/res/raw/demo_contract.pdf").getAbsolutePath(), null);
        document.AppendBitmap(Bitmap.createBitmap(192, 96, Bitmap.Config.ARGB_8888));    // 144 x 72 pt
        document.AppendBitmap(Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888));  // 1200 x 600 pt
        document.SaveToFile(target);
        document.Close();

        PdfDocument saved = new PdfDocument(target.getAbsolutePath(), null);
        // One page of the contract plus the two appended photos.
        assertEquals(3, saved.NumberOfPages());
        saved.Close();
        // getPage is zero-based, so index 1 is the first appended page. 192 x 96 px at 96 dpi is 2
        // x 1 inch, which is 144 x 72 points and fits without scaling.
        float[] m = placement(target, 1);
        assertEquals(144, m[0], 0.01f);
        assertEquals(72, m[3], 0.01f);
        m = placement(target, 2);
        assertEquals(595, m[0], 0.01f);                // shrunk by 595 / 1200
        // The height keeps the aspect ratio: 600 * 595 / 1200 = 297.5 points.
        assertEquals(297.5f, m[3], 0.01f);
        assertEquals(842 - 297.5f, m[5], 0.01f);       // at the top of the page
    }
}
