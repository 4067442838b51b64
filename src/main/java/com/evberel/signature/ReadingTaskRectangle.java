/*
 * ReadingTaskRectangle describes an area on a PDF page. It holds the page number, the position and
 * size in PDF coordinates, three RectF views (screen, old screen and document), the selected,
 * enabled, completed and required flags, an id and a document reference number. Objects travel
 * either as a Parcelable or through Java serialization. For a parcel, writeToParcel and the Parcel
 * constructor must keep the same field order. For serialization, the transient rectangles are
 * written by hand after the default fields, using the Rects helpers. set copies values but shares
 * the RectF instances; deepCopy runs set and then replaces them with fresh copies.
 */
package com.evberel.signature;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.Rects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ReadingTaskRectangle implements Parcelable, Serializable
{
    /**
     * Streams written with a different serialVersionUID fail to deserialize, so this value must
     * stay fixed while stored objects must remain readable.
     */
    private static final long serialVersionUID = 5230492743023861569L;
    /**
     * Carried through parcels, but readObject forces it back to false, so selection never survives
     * Java serialization.
     */
    private boolean mSelected = false;

    public boolean mRequired = false;

    /**
     * The PDF position and size fields start at -1 until assigned; nothing in this class checks
     * for that value.
     */
    public float mPDF_X = -1f;

    public float mPDF_Y = -1f;


    public float mPDF_Height = -1f;

    public float mPDF_Width = -1f;

    // the pdf page
    private int mPage = -1;

    /**
     * The three rectangles are transient because writeObject and readObject write and read them
     * explicitly. During deserialization these initializers do not run, so readObject alone gives
     * them their values.
     */
    private transient RectF screenRect = new RectF();

    private transient RectF oldScreenRect = new RectF();

    private transient RectF docRect = new RectF();

    /**
     * Starts at 1, and readObject falls back to 1 when the stream has no trailing int for it.
     */
    private int mDocRefNumber = 1;

    public String mId;

    public boolean mIsEnabled;

    private boolean mIsCompleted;

    public ReadingTaskRectangle()
    {

    }

    /**
     * Stores the given RectF references as they are, with no copy, so the caller and this object
     * share them.
     */
    public ReadingTaskRectangle(RectF screenRect, RectF localScreenRect, RectF docRect)
    {
        this.screenRect = screenRect;
        this.oldScreenRect = localScreenRect;
        this.docRect = docRect;

    }

    /**
     * Shallow copy: the rectangles are shared with rect because set copies references.
     */
    public ReadingTaskRectangle(ReadingTaskRectangle rect)
    {
        this.set(rect);

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, page, the four flags, four
     * floats, three rectangles, then the reference number. Any change on one side must be mirrored
     * on the other.
     */
    public ReadingTaskRectangle(Parcel in)
    {
        this.mId = in.readString();
        this.mPage = in.readInt();

        // The array length must match the four booleans written, in the order selected, enabled,
        // completed, required.
        boolean[] booleanValues = new boolean[4];
        in.readBooleanArray(booleanValues);
        this.mSelected = booleanValues[0];
        this.mIsEnabled = booleanValues[1];
        this.mIsCompleted = booleanValues[2];
        this.mRequired = booleanValues[3];

        this.mPDF_X = in.readFloat();
        this.mPDF_Y = in.readFloat();
        this.mPDF_Width = in.readFloat();
        this.mPDF_Height = in.readFloat();

        // A rectangle written as null comes back as null here.
        this.screenRect = in.readParcelable(RectF.class.getClassLoader());
        this.oldScreenRect = in.readParcelable(RectF.class.getClassLoader());
        this.docRect = in.readParcelable(RectF.class.getClassLoader());

        this.mDocRefNumber = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Order matters: readObject expects the default fields first, then the three rectangles in
     * this order, then the int.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();

        Rects.writeRectF(out, screenRect);
        Rects.writeRectF(out, oldScreenRect);
        Rects.writeRectF(out, docRect);
        out.writeInt(mDocRefNumber);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        screenRect = Rects.readRectF(in);
        oldScreenRect = Rects.readRectF(in);
        docRect = Rects.readRectF(in);
        // Selection state is deliberately not taken from the stream.
        mSelected = false;

        // If the trailing int cannot be read, for example when the stream ends after the
        // rectangles, the exception is swallowed and the number becomes 1.
        try
        {
            mDocRefNumber = in.readInt();
        }
        catch (Exception e)
        {
            mDocRefNumber = 1;
        }

    }

    /**
     * The returned copy shares its RectF instances with this object; use deepCopy when the
     * rectangles must be independent.
     */
    public ReadingTaskRectangle backup()
    {
        return new ReadingTaskRectangle(this);
    }

    /**
     * Does not call Object.clone; it returns the same shallow copy as backup.
     */
    @Override
    public ReadingTaskRectangle clone()
    {
        return backup();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.mId);
        out.writeInt(this.mPage);

        out.writeBooleanArray(new boolean[]{
                this.mSelected,
                this.mIsEnabled,
                this.mIsCompleted,
                this.mRequired});
        out.writeFloat(this.mPDF_X);
        out.writeFloat(this.mPDF_Y);
        out.writeFloat(this.mPDF_Width);
        out.writeFloat(this.mPDF_Height);

        // RectF is Parcelable, so each rectangle, or a null, is written in order for the Parcel
        // constructor to read back.
        out.writeParcelable(this.screenRect, flags);
        out.writeParcelable(this.oldScreenRect, flags);
        out.writeParcelable(this.docRect, flags);

        out.writeInt(this.mDocRefNumber);
    }

    /**
     * Copies every field, but the rectangles by reference, so mutating a RectF through either
     * object changes both.
     */
    public void set(ReadingTaskRectangle source)
    {
        this.screenRect = source.screenRect;
        this.oldScreenRect = source.oldScreenRect;
        this.docRect = source.docRect;
        this.mId = source.mId;

        this.mPage = source.mPage;
        this.mSelected = source.mSelected;
        this.mIsEnabled = source.mIsEnabled;
        this.mIsCompleted = source.mIsCompleted;
        this.mRequired = source.mRequired;
        this.mPDF_X = source.mPDF_X;
        this.mPDF_Y = source.mPDF_Y;
        this.mPDF_Height = source.mPDF_Height;
        this.mPDF_Width = source.mPDF_Width;

        this.mDocRefNumber = source.mDocRefNumber;
    }

    public void deepCopy(ReadingTaskRectangle source)
    {
        set(source);

        // Replaces the references that set copied with new RectF objects, so later edits to either
        // side stay separate.
        this.screenRect = new RectF(source.screenRect);
        this.oldScreenRect = new RectF(source.oldScreenRect);
        this.docRect = new RectF(source.docRect);
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public void setSelected(boolean mSelected)
    {
        this.mSelected = mSelected;
    }

    public boolean isCompleted()
    {
        return mIsCompleted;
    }

    public void setIsCompleted(boolean isCompleted)
    {
        this.mIsCompleted = isCompleted;
    }

    /**
     * The getters return the stored RectF itself, so changing it changes this object.
     */
    public RectF getScreenRect()
    {
        return screenRect;
    }

    public void setScreenRect(RectF screenRect)
    {
        this.screenRect = screenRect;
    }

    public RectF getOldScreenRect()
    {
        return oldScreenRect;
    }

    public void setOldScreenRect(RectF oldScreenRect)
    {
        this.oldScreenRect = oldScreenRect;
    }

    public RectF getDocRect()
    {
        return docRect;
    }

    public void setDocRect(RectF docRect)
    {
        this.docRect = docRect;
    }

    public int getPage()
    {
        return mPage;
    }

    public void setPage(int mPage)
    {
        this.mPage = mPage;
    }

    public int getDocRefNumber()
    {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int docRefNumber)
    {
        this.mDocRefNumber = docRefNumber;
    }

    /**
     * Returns null, not an empty list, when the input is null or empty. Each element is cast, so
     * any element that is not a ReadingTaskRectangle throws ClassCastException.
     */
    public static ArrayList<ReadingTaskRectangle> convertParcelableArrayArrayList2ReadingTaskRectangleArrayList(
            ArrayList<Parcelable> parcelables)
    {
        ArrayList<ReadingTaskRectangle> readingTaskRectangles = null;
        if (parcelables != null && parcelables.size() > 0)
        {
            readingTaskRectangles = new ArrayList<ReadingTaskRectangle>();

            for (Parcelable parcelable : parcelables)
            {
                readingTaskRectangles.add((ReadingTaskRectangle) parcelable);
            }
        }
        return readingTaskRectangles;
    }

    /**
     * Parcel uses CREATOR to rebuild instances through the Parcel constructor.
     */
    public static final Creator<ReadingTaskRectangle> CREATOR = new Creator<ReadingTaskRectangle>()
    {
        @Override
        public ReadingTaskRectangle createFromParcel(Parcel parcel)
        {

            return new ReadingTaskRectangle(parcel);
        }

        @Override
        public ReadingTaskRectangle[] newArray(int size)
        {

            return new ReadingTaskRectangle[size];
        }
    };

}
