package com.evberel.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One action button on a notification, identified by its id. The icon and text are resource ids
 * resolved in BaseNotification.create().
 */
public class NotificationActionButton implements Parcelable, Serializable
{
	private int mId;
	private int mActionIcon;
	private int mActionText;
	private boolean mIsEnabled;


	public NotificationActionButton(int id, int iconId, int textId)
	{
		mId = id;
		mActionIcon = iconId;
		mActionText = textId;
		// New buttons start enabled; create() skips buttons that are disabled.
		mIsEnabled = true;
	}


	/**
	 * Returns this button's ID.
	 *
	 * @return
	 */

	public int getId()
	{
		return mId;
	}


	/**
	 * Get the resource ID of this button's icon.
	 *
	 * @return
	 */

	public int getActionIconId()
	{
		return mActionIcon;
	}


	/**
	 * Get the resource ID of this button's text.
	 *
	 * @return
	 */

	public int getActionTextId()
	{
		return mActionText;
	}


	/**
	 * Set whether the button can be used.
	 *
	 * @param enabled
	 */

	public void setEnabled(boolean enabled)
	{
		mIsEnabled = enabled;
	}


	/**
	 * Returns whether the button can be used.
	 *
	 * @return
	 */

	public boolean isEnabled()
	{
		return mIsEnabled;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mId);
		dest.writeInt(mActionIcon);
		dest.writeInt(mActionText);
		dest.writeByte((byte) (mIsEnabled ? 1 : 0));
	}


	/**
	 * Reads the fields in writeToParcel order: id, icon, text, then the enabled byte.
	 */
	private NotificationActionButton(Parcel in)
	{
		mId = in.readInt();
		mActionIcon = in.readInt();
		mActionText = in.readInt();
		mIsEnabled = in.readByte() != 0;
	}


	/**
	 * Only the id is compared, so addActionButton rejects a second button with the same id
	 * whatever its icon or text.
	 */
	@Override
	public boolean equals(Object in)
	{
		if(in instanceof NotificationActionButton)
		{
			return mId == ((NotificationActionButton) in).mId;
		}

		return false;
	}


	public static final Creator<NotificationActionButton> CREATOR = new Creator<NotificationActionButton>()
	{
		@Override
		public NotificationActionButton createFromParcel(Parcel in)
		{
			return new NotificationActionButton(in);
		}


		@Override
		public NotificationActionButton[] newArray(int size)
		{
			return new NotificationActionButton[size];
		}
	};
}
