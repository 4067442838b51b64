/*
 * Models one signature field on a document: its id and state flags, its placement in PDF units,
 * its screen and document rectangles, attached signature data and string parameters. Instances are
 * passed as Parcelables and also written with Java serialization. The RectF and Bundle fields are
 * transient and streamed by writeObject and readObject, while writeToParcel and the Parcel
 * constructor keep their own field order. set makes a shallow copy that shares rectangles, bundle
 * and signature data with its source, and deepCopy duplicates the rectangles and bundle.
 */
package com.evberel.signature;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.SigType;
import com.evberel.helper.Rects;
import com.evberel.helper.SignatureParams;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

public class SignatureRectangle implements Parcelable, Serializable {
    
    private static final long serialVersionUID = -8827359396664033055L;
    public static final float DEFAULTWIDTH_unscaled = 236;
    public static final float DEFAULTHEIGHT_unscaled = 110;

    public String mId;
    public boolean mIsEnabled;
    public boolean mIsCompleted;
    
    public boolean mRequired = false;
    
    // PDF components
    public float mPDF_X = -1f;
    public float mPDF_Y = -1f;
    public float mPDF_Width = -1f;
    public float mPDF_Height = -1f;

    public boolean mSelected = false;
    private int mPage = -1;
    private transient RectF mScreenRect;
    private transient RectF mOldScreenRect;
    private transient RectF mDocRect;
    private SignatureDataContainer mSignatureData;
    public transient Bundle mParamsBundle;
    private String mDateFormat;
    public AllowedSignatureTypes mAllowedSigTypes;

    private int mDocRefNumber = 1;
    
    /**
     * set copies this value from the source, so a copy keeps the original creation time rather
     * than its own.
     */
    long mTimestampCreated = System.currentTimeMillis(); // when rect is created
    long mTimestampSigned = -1;

    /**
     * Returns null, not an empty list, when the input is null or empty. Every element must be a
     * SignatureRectangle or the cast throws ClassCastException.
     */
    public static ArrayList<SignatureRectangle> convertParcelableArrayArrayList2SignatureRectangleArrayList(
            ArrayList<Parcelable> in)
    {
        ArrayList<SignatureRectangle> sigRectangles = null;
        
        if (in != null && in.size() > 0) {
            sigRectangles = new ArrayList<SignatureRectangle>();
            for (Parcelable p: in) {
                sigRectangles.add((SignatureRectangle) p);
            }
        }
        
        return sigRectangles;
    }
    

    public SignatureRectangle() {
        mScreenRect = new RectF();
        mOldScreenRect = new RectF();
        mDocRect = new RectF();
        mParamsBundle = new Bundle();
    }

    public SignatureRectangle(RectF asignatureRect, RectF aoldSignatureRect,
            RectF asignatureRectInDocCoordinates) {
        mScreenRect = asignatureRect;
        mOldScreenRect = aoldSignatureRect;
        mDocRect = asignatureRectInDocCoordinates;
        mParamsBundle = new Bundle();
    }

    /**
     * After the default fields, writes the bundle as a count followed by key and value pairs taken
     * with getString, so only string values round-trip. Then come the three rectangles and the doc
     * reference number, which readObject reads in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // write the bundle
        final Set<String> keys = mParamsBundle.keySet();
        out.writeInt(mParamsBundle.size());
        for (final String key : keys) {
            out.writeUTF(key);
            out.writeUTF(mParamsBundle.getString(key));
        }

        Rects.writeRectF(out, mScreenRect);
        Rects.writeRectF(out, mOldScreenRect);
        Rects.writeRectF(out, mDocRect);
        
        out.writeInt(mDocRefNumber);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        mParamsBundle = new Bundle();
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
            final String key = in.readUTF();
            final String value = in.readUTF();
            mParamsBundle.putString(key, value);
        }
        mScreenRect = Rects.readRectF(in);
        mOldScreenRect = Rects.readRectF(in);
        mDocRect = Rects.readRectF(in);
        // The trailing int is read inside a try so that a stream ending before it still loads,
        // with mDocRefNumber set to 1.
        try {
            mDocRefNumber = in.readInt();
        } catch (Exception e) {
            mDocRefNumber = 1; // default when the stream holds no doc ref number
        }
    }

    /**
     * Shallow copy through set: rectangles, bundle, signature data and allowed types are the same
     * objects as in src.
     */
    public SignatureRectangle(SignatureRectangle src) {
        set(src);
    }

    /**
     * backup and clone both return this shallow copy, so changing a RectF of the copy in place
     * also changes the original.
     */
    public SignatureRectangle backup() {
        return new SignatureRectangle(this);
    }

    @Override
    public SignatureRectangle clone() {
        return backup();
    }

    public void set(SignatureRectangle src) {
        mSelected = src.mSelected;
        mScreenRect = src.mScreenRect;
        mOldScreenRect = src.mOldScreenRect;
        mDocRect = src.mDocRect;
        mSignatureData = src.mSignatureData;
        mDateFormat = src.mDateFormat;
        mPage = src.mPage;
        mTimestampCreated = src.mTimestampCreated;
        mTimestampSigned = src.mTimestampSigned;
        mId = src.mId;
        mIsEnabled = src.mIsEnabled;
        mIsCompleted = src.mIsCompleted;
        mRequired = src.mRequired;
        mPDF_X = src.mPDF_X;
        mPDF_Y = src.mPDF_Y;
        mPDF_Height = src.mPDF_Height;
        mPDF_Width = src.mPDF_Width;
        mParamsBundle = src.mParamsBundle;
        mAllowedSigTypes = src.mAllowedSigTypes;
        mDocRefNumber = src.mDocRefNumber;
    }

    /**
     * Starts with set, then replaces the three rectangles and the bundle with new objects copied
     * from src, so in-place edits to them no longer reach the source. Signature data and allowed
     * types stay shared.
     */
    public void deepCopy(SignatureRectangle src) {
        set(src);
        mScreenRect = new RectF(src.mScreenRect);
        mOldScreenRect = new RectF(src.mOldScreenRect);
        mDocRect = new RectF(src.mDocRect);
        mSignatureData = src.mSignatureData;
        mParamsBundle = new Bundle(src.mParamsBundle);
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public RectF getScreenRect() {
        return mScreenRect;
    }

    public void setScreenRect(RectF screenRect) {
        mScreenRect = screenRect;
    }

    public RectF getOldScreenRect() {
        return mOldScreenRect;
    }

    public void setOldScreenRect(RectF oldSignatureRect) {
        mOldScreenRect = oldSignatureRect;
    }

    public RectF getDocRect() {
        return mDocRect;
    }

    public void setDocRect(RectF docRect) {
        mDocRect = docRect;
    }

    public SignatureDataContainer getSignatureData() {
        return mSignatureData;
    }

    public void setSignatureData(SignatureDataContainer signatureData) {
        mSignatureData = signatureData;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public String getDateFormat() {
        return mDateFormat;
    }

    public void setDateFormat(String format) {
        mDateFormat = format;
    }

    /**
     * Delegates to SignatureParams with the parameter bundle and the allowed types, so the result
     * depends on both.
     */
    public SigType getSigType() {
        return SignatureParams.getSigType(mParamsBundle, mAllowedSigTypes);
    }
    
    /**
     * An id "adhoc_2" with mPDF_X still -1 gives true. The same id with both PDF X and Y set gives
     * false, as does any id not starting with "adhoc_".
     */
    public boolean isSignatureAdhoc() {
        return mId != null && mId.startsWith("adhoc_") && (mPDF_X == -1f || mPDF_Y == -1f);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDocRefNumber() {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int docnumRef) {
        mDocRefNumber = docnumRef;
    }
    
    /**
     * Reads fields in the exact order writeToParcel writes them; a new field has to go into both
     * methods at the same position.
     */
    public SignatureRectangle(Parcel in) {
        mDateFormat = in.readString();
        mPage = in.readInt();
                
        mTimestampCreated = in.readLong();
        mTimestampSigned = in.readLong();
                
        mId = in.readString();
        
        // The array length must equal the four booleans written, read in the order selected,
        // enabled, completed, required.
        boolean[] bl = new boolean[4];
        in.readBooleanArray(bl);
        mSelected = bl[0];
        mIsEnabled = bl[1];
        mIsCompleted = bl[2];
        mRequired = bl[3];
        
        mPDF_X = in.readFloat();
        mPDF_Y = in.readFloat();
        mPDF_Width = in.readFloat();
        mPDF_Height = in.readFloat();
        
        mScreenRect = in.readParcelable(RectF.class.getClassLoader());
        mOldScreenRect = in.readParcelable(RectF.class.getClassLoader());
        mDocRect = in.readParcelable(RectF.class.getClassLoader());
        
        mSignatureData = in.readParcelable(SignatureDataContainer.class.getClassLoader());
        
        mParamsBundle = in.readParcelable(Bundle.class.getClassLoader());
        
        mAllowedSigTypes = in.readParcelable(AllowedSignatureTypes.class.getClassLoader());
        
        mDocRefNumber = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(mDateFormat);
                dest.writeInt(mPage);
                dest.writeLong(mTimestampCreated);
                dest.writeLong(mTimestampSigned);
                dest.writeString(mId);
                // Packs the four flags into one array whose order matches the indices the Parcel
                // constructor reads.
                dest.writeBooleanArray(new boolean[] {mSelected, mIsEnabled, mIsCompleted, mRequired});
                
                dest.writeFloat(mPDF_X);
                dest.writeFloat(mPDF_Y);
                dest.writeFloat(mPDF_Width);
                dest.writeFloat(mPDF_Height);
                
                dest.writeParcelable(mScreenRect, flags);
                dest.writeParcelable(mOldScreenRect, flags);
                dest.writeParcelable(mDocRect, flags);
                
                dest.writeParcelable(mSignatureData, flags);
                
                dest.writeParcelable(mParamsBundle, flags);
                
                dest.writeParcelable(mAllowedSigTypes, flags);
                
                dest.writeInt(mDocRefNumber);
            }

    public static final Parcelable.Creator<SignatureRectangle> CREATOR = new Parcelable.Creator<SignatureRectangle>() {

        public SignatureRectangle createFromParcel(Parcel inParcel) {
            return new SignatureRectangle(inParcel);
        }

        public SignatureRectangle[] newArray(int size) {
            return new SignatureRectangle[size];
        }
    };

}
