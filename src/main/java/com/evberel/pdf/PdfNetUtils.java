package com.evberel.pdf;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Point;
import com.pdftron.pdf.Rect;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;

/**
 * Maps positions between the page as it is shown (rotated by the page rotation, origin in the
 * lower left corner of the crop box) and the unrotated PDF user space of the page.
 */
public class PdfNetUtils {

    /**
     * Maps a rectangle given on the page as it is shown into the unrotated user space of the page.
     *
     * @param page the page the rectangle lies on
     * @param rect rectangle relative to the lower left corner of the shown page
     * @return the normalized rectangle in user space
     */
    public static Rect GetRotationRect(Page page, Rect rect) throws PDFNetException, ArgumentOutOfRangeException {
        double[] p1 = toUserSpace(page, rect.getX1(), rect.getY1());
        double[] p2 = toUserSpace(page, rect.getX2(), rect.getY2());
        Rect result = new Rect(p1[0], p1[1], p2[0], p2[1]);
        result.normalize();
        return result;
    }

    /**
     * Maps a rectangle in the unrotated user space of the page onto the page as it is shown.
     *
     * @param page the page the rectangle lies on
     * @param rect rectangle in user space
     * @return the normalized rectangle relative to the lower left corner of the shown page
     */
    public static Rect GetUnrotatedRect(Page page, Rect rect) throws PDFNetException, ArgumentOutOfRangeException {
        double[] p1 = toShownPage(page, rect.getX1(), rect.getY1());
        double[] p2 = toShownPage(page, rect.getX2(), rect.getY2());
        Rect result = new Rect(p1[0], p1[1], p2[0], p2[1]);
        result.normalize();
        return result;
    }

    /**
     * Maps a point given on the page as it is shown into the unrotated user space of the page.
     */
    public static Point GetRotationPoint(Page page, Point point) throws PDFNetException, ArgumentOutOfRangeException {
        double[] p = toUserSpace(page, point.x, point.y);
        return new Point(p[0], p[1]);
    }

    /**
     * Turns the axes of a text matrix so that text written with it runs from left to right on the
     * page as it is shown. The translation of the matrix is kept.
     */
    public static Matrix2D updateRotationMatrix(Page page, Matrix2D matrix) throws PDFNetException, ArgumentOutOfRangeException {
        double cos;
        double sin;
        switch (page.getRotation()) {
            case Page.e_0:
                cos = 1;
                sin = 0;
                break;
            case Page.e_90:
                cos = 0;
                sin = 1;
                break;
            case Page.e_180:
                cos = -1;
                sin = 0;
                break;
            case Page.e_270:
                cos = 0;
                sin = -1;
                break;
            default:
                throw new ArgumentOutOfRangeException("rotation");
        }
        // the rotation is applied in text space, before the matrix itself
        return new Matrix2D(
                cos * matrix.getA() + sin * matrix.getC(),
                cos * matrix.getB() + sin * matrix.getD(),
                -sin * matrix.getA() + cos * matrix.getC(),
                -sin * matrix.getB() + cos * matrix.getD(),
                matrix.getH(),
                matrix.getV());
    }

    private static double[] toUserSpace(Page page, double x, double y) throws PDFNetException, ArgumentOutOfRangeException {
        Rect crop = page.getCropBox();
        double width = crop.getWidth();
        double height = crop.getHeight();
        double ux;
        double uy;
        switch (page.getRotation()) {
            case Page.e_0:
                ux = x;
                uy = y;
                break;
            case Page.e_90:
                ux = width - y;
                uy = x;
                break;
            case Page.e_180:
                ux = width - x;
                uy = height - y;
                break;
            case Page.e_270:
                ux = y;
                uy = height - x;
                break;
            default:
                throw new ArgumentOutOfRangeException("rotation");
        }
        return new double[]{ux + Math.min(crop.getX1(), crop.getX2()), uy + Math.min(crop.getY1(), crop.getY2())};
    }

    private static double[] toShownPage(Page page, double x, double y) throws PDFNetException, ArgumentOutOfRangeException {
        Rect crop = page.getCropBox();
        double width = crop.getWidth();
        double height = crop.getHeight();
        double ux = x - Math.min(crop.getX1(), crop.getX2());
        double uy = y - Math.min(crop.getY1(), crop.getY2());
        switch (page.getRotation()) {
            case Page.e_0:
                return new double[]{ux, uy};
            case Page.e_90:
                return new double[]{uy, width - ux};
            case Page.e_180:
                return new double[]{width - ux, height - uy};
            case Page.e_270:
                return new double[]{height - uy, ux};
            default:
                throw new ArgumentOutOfRangeException("rotation");
        }
    }
}
