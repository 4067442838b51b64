/*
 * Attachment sources that are parcelled as their ordinal, the same way as AttachMode.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum AttachType implements Parcelable {
	CAMERA, GALLERY, FILE;

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.ordinal());
	}

	public static final Creator<AttachType> CREATOR = new Creator<AttachType>() {
		@Override
		public AttachType createFromParcel(Parcel source) {
			// Reads 0, 1 or 2 back as CAMERA, GALLERY or FILE; any other int throws
			// ArrayIndexOutOfBoundsException.
			return AttachType.values()[source.readInt()];
		}

		@Override
		public AttachType[] newArray(int size) {
			return new AttachType[size];
		}
	};
}
