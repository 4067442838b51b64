/*
 * Unit tests that check point geometry on plain objects, with no Android runner. a4 builds a new
 * A4 page description for each call, so no test sees another test's changes to its public fields.
 * Each test computes a size, a corner or a transformed rectangle and compares it with a value
 * worked out from the numbers in the test, allowing a small tolerance for double rounding. The
 * last test checks that the pair type behaves as a value key in a hash set.
 */
package com.evberel.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.internal.Utils;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.RectangleD;
import com.evberel.utilities.types.SizeD;
import com.pdftron.common.Matrix2D;
import com.pdftron.pdf.Rect;

import java.util.HashSet;

import org.junit.Test;

/**
 * Page and field geometry in PDF points (1/72 inch): page images rendered at a DPI, rotated
 * pages, signature field sizes and the corner a found signature string is placed at.
 */
public class PageGeometryTest {

    /**
     * Sets the page size and the crop box to the same 595 x 842 points, so either getter sees the
     * same numbers. The rotation is stored as given, in degrees.
     */
    private static PdfPageInformation a4(int rotation) {
        PdfPageInformation page = new PdfPageInformation();
        page.mPageSizeInPoints = new SizeD(595, 842);
        page.mCropBoxSizeInPoints = new SizeD(595, 842);
        page.mPageRotationInDegrees = rotation;
        return page;
    }

    @Test
    public void pageImageSizeFollowsTheDpi() {
        SizeD at144 = a4(0).imageSizeWithDpi(144);
        assertEquals(1190, at144.mWidth, 1e-6);   // 595 pt = 8.26 in, times 144 dpi
        assertEquals(1684, at144.mHeight, 1e-6);

        SizeD at72 = a4(0).imageSizeWithDpi(72);  // one pixel per point
        assertEquals(595, at72.mWidth, 1e-6);
    }

    @Test
    public void quarterTurnedPageSwapsWidthAndHeightOnlyForOddQuarters() {
        // 90 degrees is an odd number of quarter turns, so the unrotated size comes back as 842 x
        // 595. At 180 degrees, two quarters, the crop box keeps its stored width and height.
        SizeD turned = a4(90).GetPageSizeInPointsWithoutRotation();
        assertEquals(842, turned.mWidth, 1e-6);
        assertEquals(595, turned.mHeight, 1e-6);

        SizeD upsideDown = a4(180).GetCropBoxSizeInPointsWithoutRotation();
        assertEquals(595, upsideDown.mWidth, 1e-6);
        assertEquals(842, upsideDown.mHeight, 1e-6);
    }

    @Test
    public void signatureFieldSizeDoesNotDependOnCornerOrder() {
        SignatureField field = new SignatureField();
        field.mPositionLowerLeft = new PointD(300, 120.5);
        // This lower-left corner lies above and to the right of the upper-right one. Both sizes
        // must still come out positive: 300 - 130 = 170 wide and 120.5 - 48.5 = 72 high.
        field.mPositionUpperRight = new PointD(130, 48.5);   // corners given the wrong way round

        SizeD size = field.size();

        assertEquals(170, size.mWidth, 1e-9);
        assertEquals(72, size.mHeight, 1e-9);
    }

    @Test
    public void foundSignatureStringIsPlacedAtItsBoundsOrigin() {
        FieldInformation found = new FieldInformation(2, new RectangleD(56.5, 700.25, 90, 12), "{{sig}}");

        // The corner is the bounds' x and y as given, 56.5 and 700.25. The width of 90 and the
        // height of 12 play no part.
        PointD lowerLeft = found.lowerLeft();

        assertEquals(56.5, lowerLeft.mX, 1e-9);
        assertEquals(700.25, lowerLeft.mY, 1e-9);
    }

    @Test
    public void fieldPositionGoesThroughThePageMatrixAndBack() throws Exception {
        // With matrix terms a b c d h v, a point maps to x' = c*y + h = y and y' = b*x + v = 595 -
        // x. So (100, 700) becomes (700, 495) and (270, 772) becomes (772, 325).
        Matrix2D quarterTurn = new Matrix2D(0, -1, 1, 0, 0, 595);   // A4 page turned by 90 degrees
        Rect position = new Rect(100, 700, 270, 772);

        Utils.TransformPosition(quarterTurn, position);

        // TransformPosition changes the rect in place and puts the smaller coordinates first, so
        // Y1 takes 325 from the second corner. The result is 72 wide and 170 high.
        assertEquals(700, position.getX1(), 1e-9);
        assertEquals(325, position.getY1(), 1e-9);
        assertEquals(772, position.getX2(), 1e-9);
        assertEquals(495, position.getY2(), 1e-9);
        // The inverse maps x = 595 - y' and y = x', so (700, 325) goes to (270, 700) and (772,
        // 495) goes to (100, 772). That gives a lower-left of (100, 700) and the original 170 x 72
        // size.
        RectangleD back = Utils.InversePosition(quarterTurn, new RectangleD(700, 325, 72, 170));
        assertEquals(100, back.mX, 1e-9);
        assertEquals(700, back.mY, 1e-9);
        assertEquals(170, back.mWidth, 1e-9);
        assertEquals(72, back.mHeight, 1e-9);
    }

    @Test
    public void equalDocRefAndPagePairsAreOneKey() {
        // The set must find a second, separately built pair with the same values, which needs both
        // equals and hashCode to depend only on the two values.
        HashSet<SIGNificantDataPair<Integer, Integer>> pages = new HashSet<>();
        pages.add(new SIGNificantDataPair<>(1, 3));

        assertEquals(new SIGNificantDataPair<>(1, 3).hashCode(), new SIGNificantDataPair<>(1, 3).hashCode());
        assertTrue(pages.contains(new SIGNificantDataPair<>(1, 3)));
    }
}
