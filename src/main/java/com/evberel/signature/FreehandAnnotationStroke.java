package com.evberel.signature;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * One stroke of a freehand annotation: its points in drawing order, and the height of the page
 * it was drawn on, in bitmap pixels and in points. Document positions in points use the PDF
 * origin (bottom left, y upwards), computed with that page height.
 */
public class FreehandAnnotationStroke extends ArrayList<FreehandAnnotationStrokePoint> implements Parcelable
{
    private static final long serialVersionUID = 1L;

    protected static final String XmlNameStroke = "stroke";
    protected static final String XmlNamePoint = "point";
    protected static final String XmlNameX = "x";
    protected static final String XmlNameY = "y";

    private float mReferenceDocHeightPixel;
    private float mReferenceDocHeightPoints;

    public static final Parcelable.Creator<FreehandAnnotationStroke> CREATOR = new Parcelable.Creator<FreehandAnnotationStroke>()
    {
        public FreehandAnnotationStroke createFromParcel(Parcel in)
        {
            FreehandAnnotationStroke stroke = new FreehandAnnotationStroke();
            stroke.mReferenceDocHeightPixel = in.readFloat();
            stroke.mReferenceDocHeightPoints = in.readFloat();
            in.readTypedList(stroke, FreehandAnnotationStrokePoint.CREATOR);
            return stroke;
        }

        public FreehandAnnotationStroke[] newArray(int size)
        {
            return new FreehandAnnotationStroke[size];
        }
    };

    public FreehandAnnotationStroke()
    {
        super();
    }

    public void setReferenceDocHeightPixel(float referenceDocHeightPixel)
    {
        mReferenceDocHeightPixel = referenceDocHeightPixel;
    }

    public void setReferenceDocHeightPoints(float referenceDocHeightPoints)
    {
        mReferenceDocHeightPoints = referenceDocHeightPoints;
    }

    /**
     * Bounds of the points on the page bitmap in pixels; as in FreehandAnnotation, top holds the
     * larger y and bottom the smaller one.
     */
    public RectF getDocBoundsPixel()
    {
        RectF bounds = emptyBounds();
        for (FreehandAnnotationStrokePoint point : this)
        {
            if (point != null)
                include(bounds, point.getDocPosPixel());
        }
        return bounds;
    }

    /**
     * Bounds of the points on the page in points (PDF origin, so top is the larger y).
     */
    public RectF getDocBoundsPoints()
    {
        RectF bounds = emptyBounds();
        for (FreehandAnnotationStrokePoint point : this)
        {
            if (point != null)
                include(bounds, point.getDocPosPoints(mReferenceDocHeightPoints));
        }
        return bounds;
    }

    private static RectF emptyBounds()
    {
        return new RectF(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private static void include(RectF bounds, PointF point)
    {
        bounds.left = Math.min(bounds.left, point.x);
        bounds.right = Math.max(bounds.right, point.x);
        bounds.top = Math.max(bounds.top, point.y);
        bounds.bottom = Math.min(bounds.bottom, point.y);
    }

    /**
     * Appends the stroke in page bitmap pixels to the path.
     */
    public void addDocPathPixel(Path path, boolean includeThickness)
    {
        ArrayList<PointF> points = new ArrayList<PointF>();
        for (FreehandAnnotationStrokePoint point : this)
        {
            if (point != null)
                points.add(point.getDocPosPixel());
        }
        addPath(path, points, includeThickness);
    }

    /**
     * Appends the stroke in page points (PDF origin) to the path.
     */
    public void addDocPathPoints(Path path, boolean includeThickness)
    {
        ArrayList<PointF> points = new ArrayList<PointF>();
        for (FreehandAnnotationStrokePoint point : this)
        {
            if (point != null)
                points.add(point.getDocPosPoints(mReferenceDocHeightPoints));
        }
        addPath(path, points, includeThickness);
    }

    /**
     * Appends the stroke to the path in screen pixels: the page bitmap positions mapped with the
     * given document-to-screen matrix.
     */
    public void addScreenPathPixel(Path path, Matrix screenTransform)
    {
        ArrayList<PointF> points = new ArrayList<PointF>();
        float[] mapped = new float[2];
        for (FreehandAnnotationStrokePoint point : this)
        {
            if (point == null)
                continue;
            PointF docPos = point.getDocPosPixel();
            mapped[0] = docPos.x;
            mapped[1] = docPos.y;
            if (screenTransform != null)
                screenTransform.mapPoints(mapped);
            points.add(new PointF(mapped[0], mapped[1]));
        }
        addPath(path, points, true);
    }

    /**
     * Lines through the points in order. A stroke of a single point only shows when the path is
     * stroked with a width: with includeThickness it becomes a zero-length line, which the pen's
     * round cap draws as a dot.
     */
    private static void addPath(Path path, ArrayList<PointF> points, boolean includeThickness)
    {
        if (points.isEmpty())
            return;

        path.moveTo(points.get(0).x, points.get(0).y);
        if (points.size() == 1 && includeThickness)
        {
            path.lineTo(points.get(0).x, points.get(0).y);
            return;
        }
        for (int i = 1; i < points.size(); i++)
        {
            path.lineTo(points.get(i).x, points.get(i).y);
        }
    }

    /**
     * The stroke as XML: a "stroke" element with one "point" element (x and y in points, PDF
     * origin) per point.
     */
    public Element toJDomElement()
    {
        Element stroke = new Element(XmlNameStroke);
        for (FreehandAnnotationStrokePoint point : this)
        {
            if (point == null)
                continue;
            PointF position = point.getDocPosPoints(mReferenceDocHeightPoints);
            Element pointElement = new Element(XmlNamePoint);
            pointElement.setAttribute(XmlNameX, String.valueOf(position.x));
            pointElement.setAttribute(XmlNameY, String.valueOf(position.y));
            stroke.addContent(pointElement);
        }
        return stroke;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeFloat(mReferenceDocHeightPixel);
        dest.writeFloat(mReferenceDocHeightPoints);
        dest.writeTypedList(this);
    }
}
