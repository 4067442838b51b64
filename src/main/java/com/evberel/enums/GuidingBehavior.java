/*
 * Two guiding choices parcelled as their ordinal (0 or 1) and rebuilt by indexing values(), so
 * constant order is part of the parcel format.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum GuidingBehavior implements Parcelable {
	GuideRequiredAndOptionalTasks,
	GuideOnlyRequiredTasks;
	
	public static final Parcelable.Creator<GuidingBehavior> CREATOR = new Parcelable.Creator<GuidingBehavior>() {
        @Override
        public GuidingBehavior[] newArray(int size) {
            return new GuidingBehavior[size];
        }

        @Override
        public GuidingBehavior createFromParcel(Parcel source) {
            // Any int other than 0 or 1 throws ArrayIndexOutOfBoundsException.
            return GuidingBehavior.values()[source.readInt()];
        }
    };

    @Override
    public final int describeContents() { return 0; }

    @Override
    public final void writeToParcel(Parcel dest, int flags) { dest.writeInt(this.ordinal()); }
}
