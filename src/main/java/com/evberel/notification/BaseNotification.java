package com.evberel.notification;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.evberel.handler.NotificationHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Describes one notification and builds it through create(). It travels between components by
 * parcel or by Java serialization. Identity is the notification id alone (see equals).
 */
public class BaseNotification
implements Parcelable, Serializable
{
	/**
	 * Whether the notification is cancelled automatically when the user taps it.
	 * NotificationCompat.Builder#setAutoCancel(boolean).
	 */
	protected boolean mAutoCancellable = true;
	/**
	 * This is transient, so Java serialization drops the bitmap, though the parcel keeps it. After
	 * deserialization, create() decodes it again from mLargeIconId when that is non-zero.
	 */
	protected transient Bitmap mLargeIcon;

	protected ArrayList<NotificationActionButton> mActionButtons;
	protected int mColorId = R.color.namirial_primary_color;
	protected String mNotificationTag;
	protected int mNotificationId;
	protected String mNotificationChannel;
	/**
	 * This reads AppContext.mContext whenever an instance is made, including one unpacked from a
	 * parcel. AppContext.mContext must therefore be set before any notification is constructed.
	 */
	protected String mNotificationGroup = AppContext.mContext.getPackageName();
	protected int mSmallIconId = R.drawable.ic_notification_default;
	protected int mContentTitleId;
	protected String mContentTitleText;
	protected int mContentTextId;
	protected int mLargeIconId;
	protected boolean mOngoing;
	protected int mPriority = NotificationCompat.PRIORITY_HIGH;
	protected String mCategory = NotificationCompat.CATEGORY_MESSAGE;
	/**
	 * -1 means not yet shown. create() replaces any negative value with the current time.
	 */
	protected long mTimeShown = -1;


	/**
	 * An id of zero or less is replaced by the time of day read as a number. For example, 14:05:09
	 * gives 140509 and 00:00:07 gives 7. Two notifications built in the same second get the same
	 * id and compare equal.
	 */
	@SuppressLint("SimpleDateFormat")
	public BaseNotification(String tag, int id, String channelId, boolean clearTag)
	{
		// With clearTag the tag is always null and the tag argument is ignored. Otherwise a null
		// or empty tag becomes a random UUID, so untagged notifications never share a tag.
		if(clearTag)
		{
			mNotificationTag = null;
		}
		else
		{
			mNotificationTag = TextUtils.isEmpty(tag) ? UUID.randomUUID().toString() : tag;
		}

		/*
		 * Generate a default ID for this notification from the current time of day,
		 * removing any spaces
		 */
		mNotificationId = id > 0
				? id
				: Integer
						.parseInt(new SimpleDateFormat("HHmmss").format(new Date()).trim());


		mNotificationChannel = channelId;
		mNotificationGroup = AppContext.mContext.getPackageName();
		// addActionButton only adds to a non-null list, so this must stay initialised here and in
		// the parcel constructor.
		mActionButtons = new ArrayList<>();
	}


	public BaseNotification(String tag, int id, String channelId)
	{
		this(tag, id, channelId, false);
	}


	/**
	 * Get the tag for this notification.
	 *
	 * @return
	 */

	public String getNotificationTag()
	{
		return mNotificationTag;
	}


	/**
	 * Get the ID for this notification.
	 *
	 * @return
	 */

	public int getNotificationId()
	{
		return mNotificationId;
	}


	/**
	 * Set the notification's group.
	 *
	 * @param group
	 */

	public void setNotificationGroup(String group)
	{
		// A null or empty group is ignored, keeping the package name as the group.
		if(!TextUtils.isEmpty(group))
		{
			mNotificationGroup = group;
		}
	}


	/**
	 * Get the notification's group.
	 *
	 * @return
	 */

	public String getNotificationGroup()
	{
		return mNotificationGroup;
	}


	/**
	 * Set the ID of the small icon to use for this notification.
	 *
	 * @param resId
	 */

	public void setSmallIconId(int resId)
	{
		// Zero is ignored, so the default icon cannot be cleared through this setter.
		if(resId != 0)
		{
			mSmallIconId = resId;
		}
	}


	/**
	 * Get the ID of the small icon to use for this notification.
	 *
	 * @return
	 */

	public int getSmallIconId()
	{
		return mSmallIconId;
	}


	/**
	 * Set the ID of the notification's title.
	 *
	 * @param resId
	 */

	public void setContentTitleId(int resId)
	{
		// Zero is ignored, so a title id once set cannot be cleared here.
		if(resId != 0)
		{
			mContentTitleId = resId;
		}
	}


	/**
	 * Get this notification's title ID.
	 *
	 * @return
	 */

	public int getContentTitleId()
	{
		return mContentTitleId;
	}


	/**
	 * Set the ID of the notification's text.
	 *
	 * @param resId
	 */

	public void setContentTextId(int resId)
	{
		// Zero is ignored, so a text id once set cannot be cleared here.
		if(resId != 0)
		{
			mContentTextId = resId;
		}
	}


	/**
	 * Returns the ID of this notification's text.
	 *
	 * @return
	 */

	public int getContentTextId()
	{
		return mContentTextId;
	}


	/**
	 * Set the ID of the Bitmap to use as the notification's large
	 * icon.
	 *
	 * @param resId - The resource ID of the Bitmap to use.
	 */
	public void setLargeIconId(int resId)
	{
		if(resId != 0)
		{
			// The cached bitmap is recycled only when the id changes. Setting the same id again
			// keeps the decoded bitmap.
			if(mLargeIconId != resId)
			{
				/*
				 * If the large icon has already been decoded from
				 * another resource, release it.
				 */

				if(mLargeIcon != null && !mLargeIcon.isRecycled())
				{
					// This also recycles a bitmap handed in through setLargeIcon, so callers must
					// not reuse it after changing the id.
					mLargeIcon.recycle();
					mLargeIcon = null;
				}
			}

			mLargeIconId = resId;
		}
	}


	/**
	 * Get the resource ID of the Bitmap being used as the notification's large icon.
	 *
	 * @return
	 */

	public int getLargeIconId()
	{
		return mLargeIconId;
	}


	/**
	 * Set the Bitmap to use as the notification's large icon.
	 *
	 * @param roundIcon - The Bitmap to use.
	 */

	public void setLargeIcon(Bitmap roundIcon)
	{
		// A null or already recycled bitmap is ignored and the previous icon stays.
		if(roundIcon != null && !roundIcon.isRecycled())
		{
			mLargeIcon = roundIcon;
		}
	}


	/**
	 * Get the Bitmap being used as this notification's large icon.
	 *
	 * @return
	 */

	public Bitmap getLargeIcon()
	{
		return mLargeIcon;
	}


	/**
	 * Set whether this notification is dismissed when the user touches it.
	 * NotificationCompat.Builder#setAutoCancel(boolean).
	 *
	 * @param autoCancellable true if this notification should automatically be dismissed when the user interacts with it, false otherwise.
	 */

	public void setAutoCancellable(boolean autoCancellable)
	{
		mAutoCancellable = autoCancellable;
	}


	/**
	 * Returns true if this notification is dismissed when the user touches it.
	 * NotificationCompat.Builder#setAutoCancel(boolean).
	 *
	 * @return
	 */

	public boolean isAutoCancellable()
	{
		return mAutoCancellable;
	}


	/**
	 * State whether this notification is still ongoing. Ongoing notifications cannot be dismissed.
	 *
	 * @param ongoing - true if the notification should be ongoing, false otherwise.
	 */

	public void setOngoing(boolean ongoing)
	{
		mOngoing = ongoing;
	}


	/**
	 * Returns whether this notification is still ongoing. Ongoing notifications cannot be dismissed.
	 * See setOngoing(boolean).
	 *
	 * @return
	 */

	public boolean isOngoing()
	{
		return mOngoing;
	}


	/**
	 * Set the display priority for this notification.
	 * NotificationCompat.Builder#setPriority(int).
	 *
	 * @param priority - The priority to set this notification to.
	 */

	public void setPriority(int priority)
	{
		// Clamps to PRIORITY_MIN..PRIORITY_MAX (-2..2). For example, 5 becomes 2 and -7 becomes
		// -2.
		mPriority = Math.min(NotificationCompat.PRIORITY_MAX, Math.max(NotificationCompat.PRIORITY_MIN, priority));
	}


	/**
	 * Get the priority this notification has been set to.
	 * NotificationCompat.Builder#setPriority(int).
	 *
	 * @return
	 */

	public int getPriority()
	{
		return mPriority;
	}


	/**
	 * Set the category this notification should be classified as.
	 * NotificationCompat.Builder#setCategory(String).
	 *
	 * @param category - The category this notification has been classified as.
	 */

	public void setCategory(String category)
	{
		if(!TextUtils.isEmpty(category))
		{
			mCategory = category;
		}
	}


	/**
	 * Get the category this notification has been classified as.
	 * See setCategory(String).
	 *
	 * @return
	 */

	public String getCategory()
	{
		return mCategory;
	}


	/**
	 * Add a button to the notification.
	 * NotificationCompat.Builder#addAction(int, CharSequence, PendingIntent).
	 *
	 * @param id - The ID of the button. This is used to respond to user interactivity.
	 * @param actionIconId - The resource ID of the icon used for the button.
	 * @param actionTextId - The resource ID of the string used as a label for the button.
	 */
	public void addActionButton(int id, int actionIconId, int actionTextId)
	{
		addActionButton(new NotificationActionButton(id, actionIconId, actionTextId));
	}


	/**
	 * Add an action button to the notification.
	 * NotificationCompat.Builder#addAction(int, CharSequence, PendingIntent).
	 *
	 * @param actionButton - The button to describe the newly added action.
	 */

	public void addActionButton(NotificationActionButton actionButton)
	{
		// Duplicates are detected by button id (NotificationActionButton.equals). The first button
		// added with an id is kept and later ones are dropped.
		if(actionButton != null && mActionButtons != null && !mActionButtons.contains(actionButton))
		{
			mActionButtons.add(actionButton);
		}
	}


	/**
	 * Get the resource id of the color to be used as the accent color.
	 * NotificationCompat.Builder#setColor(int).
	 *
	 * @return
	 */

	public int getColorId()
	{
		return mColorId;
	}


	/**
	 * Set the accent color for this notification.
	 * NotificationCompat.Builder#setColor(int).
	 *
	 * @param colorId The resource ID of the color to be used.
	 */

	public void setColorId(int colorId)
	{
		// 0 means no accent color; create() then skips setColor.
		mColorId =  colorId;
	}


	/**
	 * Sets when this notification was shown.
	 * NotificationCompat.Builder#setWhen(long).
	 *
	 * @param time - When the notification occurred.
	 */

	public void setTimeShown(long time)
	{
		mTimeShown = time;
	}


	/**
	 * Get the time this notification was shown.
	 * See setTimeShown(long).
	 *
	 * @return
	 */

	public long getTimeShown()
	{
		return mTimeShown;
	}


	public String getNotificationChannelId()
	{
		return mNotificationChannel;
	}


	/**
	 * Create a notification based on the notification given.
	 * @param context The context of the application.
	 *
	 * @return
	 */

	public NotificationCompat.Builder create(Context context)
	{
		// create() dereferences this without a null check. The handler must return a channel for
		// mNotificationChannel before any build.
		NotificationChannel notificationChannel = NotificationHandler.sharedInstance().getNotificationChannel(mNotificationChannel);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannel.getChannelId())
				.setGroup(mNotificationGroup)
				.setPriority(mPriority)
				.setCategory(mCategory)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setAutoCancel(mAutoCancellable)
				.setOngoing(mOngoing)
				.setOnlyAlertOnce(false)
				.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);

		/*
		 * Only set the small icon if one has been given.
		 */

		if(mSmallIconId != 0)
		{
			builder.setSmallIcon(mSmallIconId);
		}

		if(mColorId != 0)
		{
			/*
			 * Apply the specified color to certain parts of the
			 * notification. (See NotificationCompat.Builder#setColor(int) for details).
			 */

			builder.setColor(context.getResources().getColor(mColorId));
		}


		/*
		 * Specify a vibration pattern based on the notification channel.
		 */

		// The vibration pattern always matches the channel's.
		long[] vibrate = notificationChannel.getVibratePattern();
		// A missing or empty channel pattern gives the builder an empty pattern rather than
		// leaving it unset.
		boolean channelCanVibrate = vibrate != null && vibrate.length > 0;

		if(channelCanVibrate)
		{
			builder.setVibrate(vibrate);
		}
		else
		{
			builder.setVibrate(new long[] { });
		}

		// A title resource id takes precedence over mContentTitleText.
		if(mContentTitleId != 0)
		{
			builder.setContentTitle(context.getResources().getString(mContentTitleId));
		}
		else if(!TextUtils.isEmpty(mContentTitleText))
		{
			builder.setContentTitle(mContentTitleText);
		}

		if(mContentTextId != 0)
		{
			builder.setContentText(context.getResources().getString(mContentTextId));
		}

		/*
		 * Decode the bitmap resource only if a large icon hasn't already
		 * been decoded. We assume that if mLargeIcon is populated, it's the same icon being
		 * used as the notification's large Bitmap. Otherwise, use it.
		 */
		if(mLargeIcon != null && !mLargeIcon.isRecycled())
		{
			builder.setLargeIcon(mLargeIcon);
		}
		else if(mLargeIconId != 0)
		{
			Resources res = context.getResources();
			// The decoded bitmap is cached so later builds reuse it. setLargeIconId recycles it
			// when the id changes.
			mLargeIcon = BitmapFactory.decodeResource(res, mLargeIconId);
			builder.setLargeIcon(mLargeIcon);
		}

		Uri notificationSound = notificationChannel.getSoundUri(context);
		if(notificationSound != null)
		{
			builder.setSound(notificationSound);
		}

		/*
		 * Attach the PendingIntent that will be lauched when the
		 * user taps on the notification.
		 */
		PendingIntent pendingIntent = NotificationHandler
				.sharedInstance()
				.getNotificationTapAction(mNotificationId);

		if(pendingIntent != null)
		{
			builder.setContentIntent(pendingIntent);
		}

		pendingIntent = NotificationHandler.sharedInstance().getDeleteIntent(mNotificationId);
		if(pendingIntent != null)
		{
			builder.setDeleteIntent(pendingIntent);
		}


		if(mActionButtons != null && !mActionButtons.isEmpty())
		{
			for(NotificationActionButton button : mActionButtons)
			{
				// Disabled buttons, and buttons the handler returns no intent for, are left out.
				if(button.isEnabled())
				{
					pendingIntent = NotificationHandler.sharedInstance().getNotificationButtonAction(mNotificationId, button.getId());
					if(pendingIntent != null)
					{
						int iconId = button.getActionIconId();
						// A text id of zero means no label; any other text id must name a string
						// resource.
						String text = button.getActionTextId() != 0 ? context.getResources().getString(button.getActionTextId()) : null;

						/*
						 * Don't allow the notification to be built without either a
						 * button text or the button icon being set.
						 */
						if(iconId != 0 || !TextUtils.isEmpty(text))
						{
							builder.addAction(iconId, text, pendingIntent);
						}
					}
				}
			}
		}

		// Only the first build stamps the time. Later builds keep it, so the displayed time stays
		// stable across updates.
		if(mTimeShown < 0)
		{
			mTimeShown = Calendar.getInstance().getTimeInMillis();
		}

		// This goes through getTimeShown() so a subclass can substitute its own time, such as a
		// completion time.
		builder.setWhen(getTimeShown());
		return builder;
	}


	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Subclasses append their
	 * fields after these.
	 */
	protected BaseNotification(Parcel in)
	{
		mNotificationTag = in.readString();
		mNotificationId = in.readInt();
		mNotificationChannel = in.readString();
		mNotificationGroup = in.readString();
		mSmallIconId = in.readInt();
		mContentTitleId = in.readInt();
		mContentTitleText = in.readString();
		mContentTextId = in.readInt();
		mLargeIconId = in.readInt();
		// Unlike Java serialization, the parcel carries the bitmap itself.
		mLargeIcon = in.readParcelable(Bitmap.class.getClassLoader());
		mAutoCancellable = in.readByte() != 0;
		mOngoing = in.readByte() != 0;
		mPriority = in.readInt();
		mCategory = in.readString();
		mActionButtons = new ArrayList<>();
		in.readTypedList(mActionButtons, NotificationActionButton.CREATOR);
		mColorId = in.readInt();
		mTimeShown = in.readLong();
	}


	/**
	 * Only the id is compared; tag, channel and content are ignored.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(other instanceof BaseNotification)
		{
			return mNotificationId == ((BaseNotification) other).mNotificationId;
		}

		return false;
	}


	@Override
	public int hashCode()
	{
		return mNotificationId;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	/**
	 * The write order must mirror the parcel constructor field for field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mNotificationTag);
		dest.writeInt(mNotificationId);
		dest.writeString(mNotificationChannel);
		dest.writeString(mNotificationGroup);
		dest.writeInt(mSmallIconId);
		dest.writeInt(mContentTitleId);
		dest.writeString(mContentTitleText);
		dest.writeInt(mContentTextId);
		dest.writeInt(mLargeIconId);
		dest.writeParcelable(mLargeIcon, flags);
		dest.writeByte((byte) (mAutoCancellable ? 1 : 0));
		dest.writeByte((byte) (mOngoing ? 1 : 0));
		dest.writeInt(mPriority);
		dest.writeString(mCategory);
		dest.writeTypedList(mActionButtons);
		dest.writeInt(mColorId);
		dest.writeLong(mTimeShown);
	}


	public static final Creator<BaseNotification> CREATOR = new Creator<BaseNotification>()
	{
		@Override
		public BaseNotification createFromParcel(Parcel in)
		{
			return new BaseNotification(in);
		}


		@Override
		public BaseNotification[] newArray(int size)
		{
			return new BaseNotification[size];
		}
	};
}
