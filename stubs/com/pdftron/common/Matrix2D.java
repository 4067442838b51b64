// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.common;

import com.pdftron.pdf.Point;

/**
 * Affine matrix [a b c d h v] in the row-vector form of PDF content streams: a point (x, y) maps
 * to (a*x + c*y + h, b*x + d*y + v).
 */
public class Matrix2D {

    private double a;
    private double b;
    private double c;
    private double d;
    private double h;
    private double v;

    public Matrix2D(double a, double b, double c, double d, double h, double v) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.h = h;
        this.v = v;
    }

    public double getA() throws PDFNetException {
        return a;
    }

    public double getB() throws PDFNetException {
        return b;
    }

    public double getC() throws PDFNetException {
        return c;
    }

    public double getD() throws PDFNetException {
        return d;
    }

    public double getH() throws PDFNetException {
        return h;
    }

    public double getV() throws PDFNetException {
        return v;
    }

    /**
     * Moves the result of the matrix by (h, v) in the target space.
     */
    public void translate(double h, double v) throws PDFNetException {
        this.h += h;
        this.v += v;
    }

    /**
     * Puts the given matrix in front of this one (as the content stream operator cm does with the
     * current transformation): this = m * this.
     */
    public void concat(double a, double b, double c, double d, double h, double v) throws PDFNetException {
        set(multiply(new Matrix2D(a, b, c, d, h, v), this));
    }

    /**
     * @return the inverse matrix
     * @throws PDFNetException if the matrix cannot be inverted
     */
    public Matrix2D inverse() throws PDFNetException {
        double det = a * d - b * c;
        if (det == 0 || Double.isNaN(det)) {
            throw new PDFNetException("The matrix cannot be inverted");
        }
        return new Matrix2D(d / det, -b / det, -c / det, a / det,
                (c * v - d * h) / det, (b * h - a * v) / det);
    }

    /**
     * @return the point (x, y) mapped by this matrix
     */
    public Point multPoint(double x, double y) throws PDFNetException {
        return new Point(a * x + c * y + h, b * x + d * y + v);
    }

    /**
     * @return first * second, the matrix that applies first and then second
     */
    public static Matrix2D multiply(Matrix2D first, Matrix2D second) {
        return new Matrix2D(
                first.a * second.a + first.b * second.c,
                first.a * second.b + first.b * second.d,
                first.c * second.a + first.d * second.c,
                first.c * second.b + first.d * second.d,
                first.h * second.a + first.v * second.c + second.h,
                first.h * second.b + first.v * second.d + second.v);
    }

    /** @return a copy of this matrix */
    public Matrix2D copy() {
        return new Matrix2D(a, b, c, d, h, v);
    }

    /** @return whether both matrices have the same values */
    public boolean sameAs(Matrix2D other) {
        return a == other.a && b == other.b && c == other.c && d == other.d && h == other.h && v == other.v;
    }

    /** @return the six values a, b, c, d, h, v */
    public double[] values() {
        return new double[]{a, b, c, d, h, v};
    }

    private void set(Matrix2D m) {
        a = m.a;
        b = m.b;
        c = m.c;
        d = m.d;
        h = m.h;
        v = m.v;
    }
}
