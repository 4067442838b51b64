package com.evberel.signature;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.evberel.helper.Fonts;
import com.evberel.helper.Rects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * A text (typewriter) annotation placed on a document page. It is kept in two coordinate
 * spaces: on the page bitmap (doc: position of the text's baseline start, its rectangle and
 * text size in bitmap pixels) and on the screen (the same after the view's zoom and pan). The
 * "old screen" values are the screen state a running gesture started from; mDocmatrix maps
 * screen to doc coordinates.
 */
public class TextAnnotation implements Serializable, Comparable<TextAnnotation>
{
    private static final long serialVersionUID = 1L;

    public String mText;
    /** Whether mText is a text that may be saved (see check4AllowedText). */
    public boolean mValid;
    public boolean mSelected;
    public boolean mIsEnabled = true;
    /** One-based page number. */
    public int mPage;
    public int mDocRefNumber = 1;

    public String mTypefaceString;
    public String mFontfamilyName;
    public Date mLocalTimeInUtc;

    /** Height of the page bitmap in pixels. */
    public int mDocHeight;
    /** Text size on the page bitmap in pixels. */
    public float mDocTextSize;
    /** Screen text size at the start of the running gesture. */
    public float mOldScreenTextSize;

    public transient Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public transient RectF mScreenRect = new RectF();
    public transient RectF mOldScreenRect = new RectF();
    public transient RectF mDocRect = new RectF();
    public float[] mScreenPos = new float[2];
    public float[] mOldScreenPos = new float[2];
    public float[] mDocPos = new float[2];
    /** Screen to page bitmap. */
    public transient Matrix mDocmatrix = new Matrix();

    /** Points per page bitmap pixel (72 / dpi of the page bitmap). */
    private float mPointsFactor = 1.0f;

    public TextAnnotation()
    {
    }

    /**
     * An annotation with the given text; it is valid if the text is allowed.
     */
    public TextAnnotation(String text)
    {
        mText = text;
        mValid = check4AllowedText(text);
        mLocalTimeInUtc = new Date();
    }

    /**
     * A deep copy of the given annotation.
     */
    public TextAnnotation(TextAnnotation other)
    {
        mText = other.mText;
        mValid = other.mValid;
        mSelected = other.mSelected;
        mIsEnabled = other.mIsEnabled;
        mPage = other.mPage;
        mDocRefNumber = other.mDocRefNumber;
        mTypefaceString = other.mTypefaceString;
        mFontfamilyName = other.mFontfamilyName;
        mLocalTimeInUtc = other.mLocalTimeInUtc != null ? new Date(other.mLocalTimeInUtc.getTime()) : null;
        mDocHeight = other.mDocHeight;
        mDocTextSize = other.mDocTextSize;
        mOldScreenTextSize = other.mOldScreenTextSize;
        mPaint = new Paint(other.mPaint);
        mScreenRect = new RectF(other.mScreenRect);
        mOldScreenRect = new RectF(other.mOldScreenRect);
        mDocRect = new RectF(other.mDocRect);
        mScreenPos = other.mScreenPos.clone();
        mOldScreenPos = other.mOldScreenPos.clone();
        mDocPos = other.mDocPos.clone();
        mDocmatrix = new Matrix(other.mDocmatrix);
        mPointsFactor = other.mPointsFactor;
    }

    /**
     * True for a text that has something else than white space.
     */
    public static boolean check4AllowedText(String text)
    {
        return text != null && text.trim().length() > 0;
    }

    /**
     * A copy to restore the annotation from when editing is cancelled.
     */
    public TextAnnotation backup()
    {
        return new TextAnnotation(this);
    }

    public float getPointsFactor()
    {
        return mPointsFactor;
    }

    public void setPointsFactor(float pointsFactor)
    {
        mPointsFactor = pointsFactor;
    }

    /** The scale factor of a matrix without rotation or skew. */
    private static float scaleOf(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /**
     * Screen rectangle, position and text size from the doc ones, with the doc-to-screen matrix.
     */
    public void MapDoc2Screen(Matrix docToScreen)
    {
        docToScreen.mapRect(mScreenRect, mDocRect);
        docToScreen.mapPoints(mScreenPos, mDocPos);
        mPaint.setTextSize(mDocTextSize * scaleOf(docToScreen));
    }

    /**
     * Doc rectangle, position and text size from the screen ones, with the screen-to-doc matrix.
     */
    public void MapScreen2Doc(Matrix screenToDoc)
    {
        screenToDoc.mapRect(mDocRect, mScreenRect);
        screenToDoc.mapPoints(mDocPos, mScreenPos);
        mDocTextSize = mPaint.getTextSize() * scaleOf(screenToDoc);
    }

    /**
     * Screen rectangle, position and text size from the state the running gesture started
     * from, moved and scaled with the gesture's matrix.
     */
    public void MapOldScreen2Screen(Matrix matrix)
    {
        matrix.mapRect(mScreenRect, mOldScreenRect);
        matrix.mapPoints(mScreenPos, mOldScreenPos);
        mPaint.setTextSize(mOldScreenTextSize * scaleOf(matrix));
    }

    /**
     * Keeps the current screen state as the one the next gesture starts from.
     */
    public void SaveScreen2OldScreen()
    {
        mOldScreenRect.set(mScreenRect);
        mOldScreenPos = mScreenPos.clone();
        mOldScreenTextSize = mPaint.getTextSize();
    }

    /**
     * Recomputes the rectangles after the text, font or position changed: the screen rectangle
     * is the text's extent drawn at the screen position (baseline start; from the ascent above
     * to the descent below the baseline), then the doc values follow with mDocmatrix and the
     * screen state is kept as the old one.
     */
    public void generateAllTextRects()
    {
        String text = mText != null ? mText : "";
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        float width = mPaint.measureText(text);
        float left = mScreenPos[0];
        if (mPaint.getTextAlign() == Paint.Align.CENTER)
            left -= width / 2;
        else if (mPaint.getTextAlign() == Paint.Align.RIGHT)
            left -= width;

        mScreenRect.set(left, mScreenPos[1] + metrics.ascent, left + width, mScreenPos[1] + metrics.descent);
        MapScreen2Doc(mDocmatrix);
        SaveScreen2OldScreen();
    }

    /**
     * Orders annotations as the document's pages are ordered: by document reference number,
     * then by page.
     */
    @Override
    public int compareTo(TextAnnotation other)
    {
        if (mDocRefNumber != other.mDocRefNumber)
            return mDocRefNumber < other.mDocRefNumber ? -1 : 1;
        return Integer.compare(mPage, other.mPage);
    }

    /**
     * The matrix, the rectangles and the paint are not serializable; they are written as their
     * values after the default fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        Rects.writeRectF(out, mScreenRect);
        Rects.writeRectF(out, mOldScreenRect);
        Rects.writeRectF(out, mDocRect);
        float[] values = new float[9];
        mDocmatrix.getValues(values);
        out.writeObject(values);
        out.writeInt(mPaint.getColor());
        out.writeFloat(mPaint.getTextSize());
        out.writeInt(mPaint.getTypeface() != null ? mPaint.getTypeface().getStyle() : Typeface.NORMAL);
        out.writeInt(mPaint.getTextAlign().ordinal());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        mScreenRect = orEmpty(Rects.readRectF(in));
        mOldScreenRect = orEmpty(Rects.readRectF(in));
        mDocRect = orEmpty(Rects.readRectF(in));
        mDocmatrix = new Matrix();
        mDocmatrix.setValues((float[]) in.readObject());
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(in.readInt());
        mPaint.setTextSize(in.readFloat());
        int style = in.readInt();
        mPaint.setTextAlign(Paint.Align.values()[in.readInt()]);
        if (mFontfamilyName != null)
            mPaint.setTypeface(Fonts.getFontFromFontFamilyName(mFontfamilyName, style));
    }

    private static RectF orEmpty(RectF rect)
    {
        return rect != null ? rect : new RectF();
    }
}
