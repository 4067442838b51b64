/*
 * Sync state item kinds that travel in a Parcel as their ordinal and are read back through
 * values(), so the three constants must keep their order between writer and reader.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a sync state item stands for.
 */
public enum WorkstepSyncStateType implements Parcelable
{
	WorkstepDocument,
	WorkstepLink,
	URL;

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.ordinal());
	}

	public static final Creator<WorkstepSyncStateType> CREATOR = new Creator<WorkstepSyncStateType>()
	{
		@Override
		public WorkstepSyncStateType createFromParcel(Parcel source)
		{
			// An int outside 0 to 2 throws ArrayIndexOutOfBoundsException.
			return WorkstepSyncStateType.values()[source.readInt()];
		}

		@Override
		public WorkstepSyncStateType[] newArray(int size)
		{
			return new WorkstepSyncStateType[size];
		}
	};
}
