package com.evberel.pdf;

import static org.junit.Assert.assertEquals;

import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.RectangleD;
import com.evberel.utilities.types.SizeD;

import org.junit.Test;

/**
 * Page and field geometry in PDF points (1/72 inch): page images rendered at a DPI, rotated
 * pages, signature field sizes and the corner a found signature string is placed at.
 */
public class PageGeometryTest {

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
        field.mPositionUpperRight = new PointD(130, 48.5);   // corners given the wrong way round

        SizeD size = field.size();

        assertEquals(170, size.mWidth, 1e-9);
        assertEquals(72, size.mHeight, 1e-9);
    }

    @Test
    public void foundSignatureStringIsPlacedAtItsBoundsOrigin() {
        FieldInformation found = new FieldInformation(2, new RectangleD(56.5, 700.25, 90, 12), "{{sig}}");

        PointD lowerLeft = found.lowerLeft();

        assertEquals(56.5, lowerLeft.mX, 1e-9);
        assertEquals(700.25, lowerLeft.mY, 1e-9);
    }
}
