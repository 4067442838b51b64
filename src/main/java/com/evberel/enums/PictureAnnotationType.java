/*
 * Picture source choice, CAMERA at ordinal 0 or GALLERY at ordinal 1, parcelled as its ordinal and
 * restored by indexing values().
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum PictureAnnotationType implements Parcelable {
    CAMERA,
    GALLERY;

    public static final Parcelable.Creator<PictureAnnotationType> CREATOR = new Parcelable.Creator<PictureAnnotationType>() {
        @Override
        public PictureAnnotationType[] newArray(int size) {
            return new PictureAnnotationType[size];
        }

        @Override
        public PictureAnnotationType createFromParcel(Parcel source) {
            // A value other than 0 or 1 throws ArrayIndexOutOfBoundsException, and swapping the
            // constants would swap the meaning of stored ints.
            return PictureAnnotationType.values()[source.readInt()];
        }
    };

    @Override
    public final int describeContents() { return 0; }

    @Override
    public final void writeToParcel(Parcel dest, int flags) { dest.writeInt(this.ordinal()); }
}
