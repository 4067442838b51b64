/*
 * Describes one document image reference: its document id, a DPI value, the image file path and a
 * thumbnail path, plus flags for disk caching and forced reload. Instances pass between Android
 * components as Parcelables, where writeToParcel and the Parcel constructor must keep the same
 * field order, and can also be Java-serialized. The thumbnail path is derived from the file path,
 * lazily in getPath2Thumbnail and again whenever the file path is set.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.Calculate;

import java.io.Serializable;
import java.util.Vector;

public class BitmapReference implements Parcelable, Serializable {
    public static final Parcelable.Creator<BitmapReference> CREATOR = new Parcelable.Creator<BitmapReference>() {

        @Override
        public BitmapReference createFromParcel(Parcel in) {
            return new BitmapReference(in);
        }

        @Override
        public BitmapReference[] newArray(int size) {
            return new BitmapReference[size];
        }
    };
    private static final long serialVersionUID = 5764067790355596696L;
    private String mDocId;
    private boolean mCached2Disk = false;
    private String mPath2File;
    private String mPath2Thumbnail;
    /**
     * Stays -1 until a DPI is given, and getPointsFactor passes it to Calculate unchanged.
     */
    private float mDPI = -1;
    private boolean mForceReload = false; // Flag indicates if image should be reloaded

    /**
     * Reads fields in the order writeToParcel writes them: id, a two-element boolean array holding
     * the cache and reload flags, file path, thumbnail path, DPI.
     */
    public BitmapReference(Parcel in) {
        mDocId = in.readString();
        boolean[] boolArray = new boolean[2];
        in.readBooleanArray(boolArray);
        mCached2Disk = boolArray[0];
        mForceReload = boolArray[1];
        mPath2File = in.readString();
        mPath2Thumbnail = in.readString();
        mDPI = in.readFloat();
    }
    public BitmapReference() {
    }
    public BitmapReference(String docId, float dpi) {
        mDocId = docId;
        mCached2Disk = false;
        mForceReload = false;
        mDPI = dpi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDocId);
        boolean[] boolArray = new boolean[2];
        boolArray[0] = mCached2Disk;
        boolArray[1] = mForceReload;
        dest.writeBooleanArray(boolArray);
        dest.writeString(mPath2File);
        dest.writeString(mPath2Thumbnail);
        dest.writeFloat(mDPI);
    }

    /**
     * Returns null rather than an empty vector for null or empty input; an element that is not a
     * BitmapReference makes the cast throw ClassCastException.
     */
    public static Vector<BitmapReference> convertParcelableArray2Vector(Parcelable[] parcelables) {
        Vector<BitmapReference> vector = null;
        if (parcelables != null && parcelables.length > 0) {
            vector = new Vector<>();
            for (Parcelable parcelable : parcelables) {
                vector.add((BitmapReference) parcelable);
            }
        }
        return vector;
    }

    public String getDocId() {
        return mDocId;
    }

    public void setDocId(String docId) {
        this.mDocId = docId;
    }

    public boolean hasValidDocId() {
        // Only the length is checked: an id of 11 or more characters counts as valid, and the id
        // must not be null.
        return mDocId.length() > 10;
    }

    public boolean isCached2Disk() {
        return mCached2Disk;
    }

    public void setCached2Disk(boolean cached2Disk) {
        this.mCached2Disk = cached2Disk;
    }

    public String getPath2File() {
        return mPath2File;
    }

    public void setPath2File(String mPath2File) {
        this.mPath2File = mPath2File;
        setPath2Thumbnail();
    }

    public String getPath2Thumbnail() {
        if (mPath2Thumbnail == null) {
            setPath2Thumbnail();
        }
        return mPath2Thumbnail;
    }

    public void setPath2Thumbnail(String path) {
        this.mPath2Thumbnail = path;
    }

    public void setPath2Thumbnail() {
        if (this.mPath2File == null) {
            return;
        }
        // Example: "/a/doc.jpg" splits on ".jpg" into "/a/doc", giving "/a/doc_thumbnail.jpg"; a
        // path without ".jpg" comes back whole, so "scan.png" gives "scan.png_thumbnail.jpg".
        String[] split = this.mPath2File.split("\\.jpg");
        if (split.length == 0) {
            split = this.mPath2File.split("\\.png");
        }
        this.setPath2Thumbnail(split[0] + "_thumbnail.jpg");
    }

    public float getDPI() {
        return mDPI;
    }

    public void setDPI(float dpi) {
        this.mDPI = dpi;
    }

    public float getPointsFactor() {
        return Calculate.getPixel2PointsFactor(mDPI);
    }

    public boolean isForceReload() {
        return mForceReload;
    }

    public void setForceReload(boolean forceReload) {
        this.mForceReload = forceReload;
    }

}
