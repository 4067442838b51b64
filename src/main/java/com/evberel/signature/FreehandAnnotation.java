package com.evberel.signature;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AppMembers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jdom2.Element;

/**
 * This class represents a "package" of strokes on one page. All of the strokes in this package
 * share the same color and thickness.
 */
public class FreehandAnnotation implements Parcelable, Serializable {

    private static final long serialVersionUID = 2804713774861975075L;

    public Date mLocalTimeInUtc;

    protected static final String XmlNameFreeHandAnnotation = "freeHandAnnotation";
    public static final String XmlNameLocalTimeInUtc = "localTimeInUtc";

    private ArrayList<FreehandAnnotationStroke> mStrokes;

    public int getDocRefNumber() {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int mDocRefNumber) {
        this.mDocRefNumber = mDocRefNumber;
    }

    /**
     * Defaults to 1.
     */
    private int mDocRefNumber = 1;

    protected static final String XmlNameDocRefNumber = "DocRefNumber";

    /**
     * Order A, R, G, B matches indices 0 to 3 used in toJDomElement.
     */
    protected static final String[] XmlNamePenColors = {
            "A", "R", "G", "B"
    };
    protected static final String XmlNamePenColor = "penColor";
    protected static final String XmlNamePenWidth = "penWidth";

    protected static final String XmlNamePageNumber = "pageNumber";

    private int mPageIndex;

    private int mColor;
    private int mThicknessPoints;
    private int mThicknessPixel;

    public FreehandAnnotation() {

        mStrokes = new ArrayList<FreehandAnnotationStroke>();
    }

    public FreehandAnnotation(ArrayList<FreehandAnnotationStroke> strokes) {

        setStrokes(strokes);
    }

    /**
     * The read order must match writeToParcel exactly: page index, color, points, pixels, strokes,
     * time, doc ref number. A time written as 0 comes back as null.
     */
    public FreehandAnnotation(Parcel source) {

        mPageIndex = source.readInt();
        mColor = source.readInt();
        mThicknessPoints = source.readInt();
        mThicknessPixel = source.readInt();
        mStrokes = new ArrayList<FreehandAnnotationStroke>();
        source.readTypedList(mStrokes, FreehandAnnotationStroke.CREATOR);

        long localTime = source.readLong();
        mLocalTimeInUtc = localTime != 0L ? new Date(localTime) : null;
        mDocRefNumber = source.readInt();
    }

    /**
     * @param color The android <code>Color</code>.
     */
    public void setColor(int color) {

        this.mColor = color;
    }

    public int getColor() {

        return mColor;
    }

    public boolean isEmpty() {

        return mStrokes == null || mStrokes.isEmpty();
    }

    /**
     * Sets the strokes for this {@link FreehandAnnotation}.
     *
     * @param strokes The new {@link ArrayList} of strokes. If this is <code>null</code>, an empty
     *                {@link ArrayList} is set.
     */
    public void setStrokes(ArrayList<FreehandAnnotationStroke> strokes) {

        mStrokes = strokes == null ? new ArrayList<FreehandAnnotationStroke>() : strokes;
    }

    /**
     * Adds a {@link FreehandAnnotationStroke} to this {@link FreehandAnnotation}.
     *
     * @param stroke The {@link FreehandAnnotationStroke} to add. If this is <code>null</code>,
     *               nothing gets added.
     * @return <code>true</code> if the {@link FreehandAnnotationStroke} was added successfully,
     * otherwise <code>false</code>.
     */
    public boolean addStroke(FreehandAnnotationStroke stroke) {

        if (mStrokes == null) {
            mStrokes = new ArrayList<FreehandAnnotationStroke>();
        }
        // A null stroke is not added and gives false.
        return stroke != null && mStrokes.add(stroke);
    }

    /**
     * Removes a {@link FreehandAnnotationStroke} from this {@link FreehandAnnotation}.
     *
     * @param index The index of the {@link FreehandAnnotationStroke} to remove. If this is smaller
     *              than <code>0</code>, index <code>0</code> is assumed. If this is bigger than the
     *              {@link ArrayList}s size, the last index is assumed.
     * @return <code>true</code> if the {@link FreehandAnnotationStroke} was removed successfully,
     * otherwise <code>false</code>.
     */
    public boolean removeStroke(int index) {

        if (mStrokes == null || mStrokes.isEmpty()) {

            return false;

        } else {

            // Out-of-range indices are clamped. With 4 strokes, -3 removes index 0 and 10 removes
            // index 3.
            if (index < 0) {
                index = 0;
            }
            if (index >= mStrokes.size()) {
                index = mStrokes.size() - 1;
            }

            mStrokes.remove(index);
            return true;
        }
    }

    public int size() {
        return mStrokes != null ? mStrokes.size() : 0;
    }

    /**
     * Get the stokes for this {@link FreehandAnnotation}.
     *
     * @return the mStrokes
     */
    public ArrayList<FreehandAnnotationStroke> getStrokes() {

        return mStrokes;
    }

    /**
     * Sets the thickness for this {@link FreehandAnnotation} in points.
     *
     * @param thickness The new thickness in points.
     */
    public void setThicknessPoints(int thickness) {

        this.mThicknessPoints = thickness;
    }

    /**
     * Get the thickness for this {@link FreehandAnnotation} in points. In the case the thickness is
     * smaller than <code>1</code>, <code>1</code> is returned.
     *
     * @return The thickness in points.
     */
    public int getThicknessPoints() {
        // A thickness of 0 or below is reported as 1.
        return Math.max(this.mThicknessPoints, 1);
    }

    public void setThicknessPixel(int thickness) {
        this.mThicknessPixel = thickness;
    }

    public int getThicknessPixel() {
        return Math.max(this.mThicknessPixel, 1);
    }

    /**
     * One-based. Page index 0 is page number 1.
     */
    public int getPageNumber() {

        return mPageIndex + 1;
    }

    public int getPageIndex() {

        return mPageIndex;
    }

    public void setPageIndex(int pageIndex) {

        this.mPageIndex = pageIndex;
    }

    public RectF getDocBoundsPixel() {

        // Starts inverted, with left at MAX and right at MIN, so any stroke replaces it. With no
        // strokes this rect comes back unchanged, left > right. Top takes the larger y and bottom
        // the smaller.
        RectF result = new RectF(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MAX_VALUE);

        if (mStrokes != null) {

            // Integer division happens before the float conversion, so a thickness of 5 gives 2,
            // not 2.5. The raw field is used, so 0 and 1 both give 0.
            float thicknessHalf = mThicknessPixel / 2;

            for (FreehandAnnotationStroke stroke : mStrokes) {

                RectF rect = stroke.getDocBoundsPixel();

                float left = rect.left - thicknessHalf;
                // Top grows upward and bottom downward, consistent with top holding the larger y.
                float top = rect.top + thicknessHalf;
                float right = rect.right + thicknessHalf;
                float bottom = rect.bottom - thicknessHalf;

                result.left = Math.min(result.left, left);
                result.top = Math.max(result.top, top);
                result.right = Math.max(result.right, right);
                result.bottom = Math.min(result.bottom, bottom);
            }
        }

        return result;
    }

    public RectF getDocBoundsPoints() {

        RectF result = new RectF(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MAX_VALUE);

        if (mStrokes != null) {

            // Same integer division as the pixel variant. A thickness of 3 gives 1.
            float thicknessHalf = mThicknessPoints / 2;

            for (FreehandAnnotationStroke stroke : mStrokes) {

                RectF rect = stroke.getDocBoundsPoints();

                float left = rect.left - thicknessHalf;
                float top = rect.top + thicknessHalf;
                float right = rect.right + thicknessHalf;
                float bottom = rect.bottom - thicknessHalf;

                result.left = Math.min(result.left, left);
                result.top = Math.max(result.top, top);
                result.right = Math.max(result.right, right);
                result.bottom = Math.min(result.bottom, bottom);
            }
        }

        return result;
    }

    /**
     * All strokes are appended to one Path in list order.
     */
    public Path toDocPathsPixel(boolean includeThickness) {

        Path path = new Path();

        if (mStrokes != null) {

            for (int i = 0; i < mStrokes.size(); i++) {

                FreehandAnnotationStroke stroke = mStrokes.get(i);
                stroke.addDocPathPixel(path, includeThickness);
            }
        }

        return path;
    }

    public Path toDocPathsPoints(boolean includeThickness) {

        Path path = new Path();

        if (mStrokes != null) {

            for (int i = 0; i < mStrokes.size(); i++) {

                FreehandAnnotationStroke stroke = mStrokes.get(i);
                stroke.addDocPathPoints(path, includeThickness);
            }
        }

        return path;
    }

    public Path toScreenPathsPixel(Matrix screenTransform) {

        Path path = new Path();

        if (mStrokes != null) {

            for (int i = 0; i < mStrokes.size(); i++) {

                FreehandAnnotationStroke stroke = mStrokes.get(i);
                stroke.addScreenPathPixel(path, screenTransform);
            }
        }

        return path;
    }

    /**
     * mDocRefNumber is written after the default fields, and readObject reads it back at the same
     * position.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {

        out.defaultWriteObject();
        out.writeInt(mDocRefNumber);
    }

    /**
     * Reads the {@link #mDocRefNumber} if present; streams without it fall back to <code>1</code>.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        in.defaultReadObject();
        try {

            // A stream that ends here makes readInt throw, and any exception resets the value to
            // 1.
            mDocRefNumber = in.readInt();

        } catch (Exception e) {
            mDocRefNumber = 1;
        }
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(mPageIndex);
        dest.writeInt(mColor);
        dest.writeInt(mThicknessPoints);
        dest.writeInt(mThicknessPixel);
        dest.writeTypedList(mStrokes);

        // A null time is written as 0.
        dest.writeLong(mLocalTimeInUtc != null ? mLocalTimeInUtc.getTime() : 0L);
        dest.writeInt(mDocRefNumber);
    }

    public static final Parcelable.Creator<FreehandAnnotation> CREATOR = new Creator<FreehandAnnotation>() {

        @Override
        public FreehandAnnotation createFromParcel(Parcel source) {

            return new FreehandAnnotation(source);
        }

        @Override
        public FreehandAnnotation[] newArray(int size) {

            return new FreehandAnnotation[size];
        }
    };

    /**
     * This method provides a {@link org.jdom2.Element} instance that represents this {@code
     * FreehandAnnotation} instance.
     *
     * @return the {@link Element} that represents this {@link FreehandAnnotation}
     */
    public Element toJDomElement() {

        Element freeHandAnnotation = new Element(XmlNameFreeHandAnnotation);

        Element docRefNumber = new Element(XmlNameDocRefNumber);
        Element pageNumber = new Element(XmlNamePageNumber);
        Element penWidth = new Element(XmlNamePenWidth);
        Element penColor = new Element(XmlNamePenColor);
        Element penColorA = new Element(XmlNamePenColors[0]);
        Element penColorR = new Element(XmlNamePenColors[1]);
        Element penColorG = new Element(XmlNamePenColors[2]);
        Element penColorB = new Element(XmlNamePenColors[3]);

        docRefNumber.setText(String.valueOf(mDocRefNumber));
        // Written one-based, unlike mPageIndex.
        pageNumber.setText(String.valueOf(getPageNumber()));
        // Uses the clamped value, so the XML never holds a width below 1.
        penWidth.setText(String.valueOf(getThicknessPoints()));
        penColorA.setText(String.valueOf(Color.alpha(mColor)));
        penColorR.setText(String.valueOf(Color.red(mColor)));
        penColorG.setText(String.valueOf(Color.green(mColor)));
        penColorB.setText(String.valueOf(Color.blue(mColor)));

        // Combine elements

        freeHandAnnotation.addContent(docRefNumber);
        freeHandAnnotation.addContent(pageNumber);
        freeHandAnnotation.addContent(penWidth);
        penColor.addContent(penColorA);
        penColor.addContent(penColorR);
        penColor.addContent(penColorG);
        penColor.addContent(penColorB);
        freeHandAnnotation.addContent(penColor);

        for (FreehandAnnotationStroke stroke : mStrokes) {
            freeHandAnnotation.addContent(stroke.toJDomElement());
        }

        // add the local time in UTC, if it is set
        if (mLocalTimeInUtc != null) {
            Element localTimeInUtc = new Element(XmlNameLocalTimeInUtc);

            // Created on each call, because SimpleDateFormat instances are not thread-safe to
            // share.
            DateFormat untilFormat = new SimpleDateFormat(AppMembers.sSimpleDateFormatPattern,
                    Locale.ENGLISH);
            untilFormat.setTimeZone(AppMembers.sSimpleTimeZone);
            String localTimeInUtcString = untilFormat.format(mLocalTimeInUtc);
            // "Z" is appended as text after formatting with AppMembers.sSimpleTimeZone.
            localTimeInUtc.setText(localTimeInUtcString + "Z");

            freeHandAnnotation.addContent(localTimeInUtc);
        }

        return freeHandAnnotation;
    }
}
