/*
 * Signature kinds parcelled as their ordinal and restored by indexing values(), so constant order
 * is part of the format.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum SigType implements Parcelable {
	biometricsignature,
	transactioncode,
	picture,
	UNKNOWN,
	TOMUCHSIGTYPES;
	
	private static final long serialVersionUID = -8996158066170597327L;
	public static final Parcelable.Creator<SigType> CREATOR = new Parcelable.Creator<SigType>() {
        @Override
        public SigType[] newArray(int size) {
            return new SigType[size];
        }

        @Override
        public SigType createFromParcel(Parcel source) {
            // Ints outside 0..4 throw ArrayIndexOutOfBoundsException; for example 5 fails, since
            // TOMUCHSIGTYPES is ordinal 4.
            return SigType.values()[source.readInt()];
        }
    };

    @Override
    public final int describeContents() { return 0; }

    @Override
    public final void writeToParcel(Parcel dest, int flags) { dest.writeInt(this.ordinal()); }
}
