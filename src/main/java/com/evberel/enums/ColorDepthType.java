/*
 * Colour depth choices that are parcelled as their ordinal value.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum ColorDepthType implements Parcelable {
	Color16M, Grayscale256;

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		// Writer and CREATOR must agree on ordinal order; inserting a constant before Grayscale256
		// would change its written value from 1.
		dest.writeInt(this.ordinal());
	}

	public static final Creator<ColorDepthType> CREATOR = new Creator<ColorDepthType>() {
		@Override
		public ColorDepthType createFromParcel(Parcel source) {
			// Values other than 0 or 1 throw ArrayIndexOutOfBoundsException.
			return ColorDepthType.values()[source.readInt()];
		}

		@Override
		public ColorDepthType[] newArray(int size) {
			return new ColorDepthType[size];
		}
	};
}
