/*
 * Workstep sync states that travel in a Parcel as their ordinal and are read back by indexing
 * values(), so writer and reader need the same constant order.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The synchronization state of a workstep.
 */
public enum SyncState implements Parcelable
{
	unsynced,
	syncing,
	downloading,
	loadingImages,
	error;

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

	public static final Creator<SyncState> CREATOR = new Creator<SyncState>()
	{
		@Override
		public SyncState createFromParcel(Parcel source)
		{
			// Any int outside 0 to 4 throws ArrayIndexOutOfBoundsException.
			return SyncState.values()[source.readInt()];
		}

		@Override
		public SyncState[] newArray(int size)
		{
			return new SyncState[size];
		}
	};
}
