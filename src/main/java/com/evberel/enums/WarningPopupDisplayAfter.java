/*
 * Single-constant enum parcelled as its ordinal, always 0 for FillOrSignField, and restored by
 * indexing values().
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum WarningPopupDisplayAfter implements Parcelable{
   FillOrSignField;

	public static final Parcelable.Creator<WarningPopupDisplayAfter> CREATOR = new Parcelable.Creator<WarningPopupDisplayAfter>() {
        @Override
        public WarningPopupDisplayAfter[] newArray(int size) {
            return new WarningPopupDisplayAfter[size];
        }

        @Override
        public WarningPopupDisplayAfter createFromParcel(Parcel source) {
            // Any int other than 0 throws ArrayIndexOutOfBoundsException; adding a constant ahead
            // of FillOrSignField would change what 0 means.
            return WarningPopupDisplayAfter.values()[source.readInt()];
        }
    };

    @Override
    public final int describeContents() { return 0; }

    @Override
    public final void writeToParcel(Parcel dest, int flags) { dest.writeInt(this.ordinal()); }
}
