/*
 * Five binding kinds, NONE last at ordinal 4, written to a Parcel as their ordinal and read back
 * by indexing values(); inserting a constant shifts what stored ordinals mean.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum IBindingType implements Parcelable {
	HashBinding,
	SignOnPhoneTransactionBinding,
	SignOnPhoneHashBinding,
	SignOnPhoneMultiBinding,
	NONE ;
	
	public static final Parcelable.Creator<IBindingType> CREATOR = new Parcelable.Creator<IBindingType>() {
        @Override
        public IBindingType[] newArray(int size) {
            return new IBindingType[size];
        }

        @Override
        public IBindingType createFromParcel(Parcel source) {
            // Ints outside 0..4 throw ArrayIndexOutOfBoundsException.
            return IBindingType.values()[source.readInt()];
        }
    };

    @Override
    public final int describeContents() { return 0; }

    @Override
    public final void writeToParcel(Parcel dest, int flags) { dest.writeInt(this.ordinal()); }
}
