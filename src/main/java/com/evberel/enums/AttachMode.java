/*
 * Attachment placement modes that can be sent inside a Parcel by writing and reading back their
 * ordinal.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum AttachMode implements Parcelable {
    asNewPage, asFile;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reordering the constants changes how parcelled values
        // are read back.
        dest.writeInt(ordinal());
    }

    public static final Creator<AttachMode> CREATOR = new Creator<AttachMode>() {
        @Override
        public AttachMode createFromParcel(Parcel source) {
            // An int other than 0 or 1 throws ArrayIndexOutOfBoundsException.
            return values()[source.readInt()];
        }

        @Override
        public AttachMode[] newArray(int size) {
            return new AttachMode[size];
        }
    };
}
