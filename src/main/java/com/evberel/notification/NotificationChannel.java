/*
 * Describes a notification channel by resource IDs and settings, so it can be passed in a Parcel
 * and later turned into a platform channel on API 26 and up. The constructors set the ID, name and
 * importance; setters fill in the rest; toAppChannel then resolves every resource through the
 * given Context. writeToParcel and the private Parcel constructor must read and write fields in
 * the same order.
 */
package com.evberel.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import androidx.annotation.RawRes;
import androidx.annotation.StringRes;

public class NotificationChannel implements Parcelable
{
	public static final int sVisibility = 1;

	private String channelId;
	private int nameId;
	private int groupId;
	private int descriptionId;
	private long[] vibratePattern;
	/**
	 * Holds a color resource ID, not a color value; toAppChannel resolves it with
	 * context.getColor, and zero means lights stay off.
	 */
	private int lightColor;
	private boolean showBadge;
	@RawRes
	private int soundResId;
	private int importance = NotificationManager.IMPORTANCE_HIGH;


	public NotificationChannel(String id, @StringRes int name)
	{
		this(id, name, NotificationManager.IMPORTANCE_HIGH);
	}


	public NotificationChannel(String id, @StringRes int name, int importance)
	{
		channelId = id;
		nameId = name;
		this.importance = importance;
	}


	public String getChannelId()
	{
		return channelId;
	}


	public int getName()
	{
		return nameId;
	}


	public void setGroup(@StringRes int id)
	{
		groupId = id;
	}


	public int getGroup()
	{
		return groupId;
	}


	public void setDescription(@StringRes int id)
	{
		descriptionId = id;
	}


	public int getDescription()
	{
		return descriptionId;
	}


	public void setVibratePattern(long[] pattern)
	{
		// A null pattern is stored as an empty array, which toAppChannel reads as vibration
		// disabled.
		vibratePattern = pattern == null ? new long[] {} : pattern;
	}


	public long[] getVibratePattern()
	{
		return vibratePattern;
	}


	public void setLightColorValue(int value)
	{
		lightColor = value;
	}


	public Integer getLightColor()
	{
		return lightColor;
	}


	public void setShowBadge(boolean show)
	{
		showBadge = show;
	}


	public boolean shouldShowBadge()
	{
		return showBadge;
	}


	public void setSound(@RawRes int resId)
	{
		soundResId = resId;
	}


	public Uri getSoundUri(Context context)
	{
		if(soundResId != 0)
		{
			return Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);
		}

		return Settings.System.DEFAULT_NOTIFICATION_URI;
	}


	public int getImportance()
	{
		return importance;
	}


	private NotificationChannel(Parcel in)
	{
		channelId = in.readString();
		nameId = in.readInt();
		groupId = in.readInt();
		descriptionId = in.readInt();
		// The length is read first so the array can be sized before readLongArray fills it in
		// place.
		int vibratePatternLength = in.readInt();
		vibratePattern = new long[vibratePatternLength];
		in.readLongArray(vibratePattern);
		lightColor = in.readInt();
		showBadge = in.readByte() != 0;
		soundResId = in.readInt();
		importance = in.readInt();
	}


	@TargetApi(Build.VERSION_CODES.O)
	public android.app.NotificationChannel toAppChannel(Context context)
	{
		// nameId must name a valid string resource, or getString throws.
		android.app.NotificationChannel appChannel = new android.app.NotificationChannel(channelId, context.getResources().getString(nameId), importance);
		appChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		if(groupId != 0)
		{
			/*
			 * Ensure the ID of this group isn't the same as another group.
			 * Messing with uniqueness could lead to all sorts of
			 * unexpected behaviour.
			 */
			String uniqueGroupId = context.getPackageName() + "_" + context.getResources().getString(groupId);
			// For package com.example.app and a group string Sync, the group becomes
			// com.example.app_Sync.
			appChannel.setGroup(uniqueGroupId);
		}

		if(descriptionId != 0)
		{
			appChannel.setDescription(context.getResources().getString(descriptionId));
		}

		boolean hasVibratePattern = vibratePattern != null && vibratePattern.length > 0;
		appChannel.enableVibration(hasVibratePattern);
		// The platform gets an empty array whenever no pattern is set, matching the disabled
		// vibration flag.
		appChannel.setVibrationPattern(hasVibratePattern ? vibratePattern : new long[] {});

		appChannel.enableLights(lightColor != 0);
		if(lightColor != 0)
		{
			appChannel.setLightColor(context.getColor(lightColor));
		}

		Uri notificationSound = getSoundUri(context);
		if(notificationSound != null)
		{
			appChannel.setSound(notificationSound, new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build());
		}
		else
		{
			appChannel.setSound(null, null);
		}

		appChannel.setShowBadge(showBadge);
		// Every channel built here is allowed to bypass Do Not Disturb, whatever its importance.
		appChannel.setBypassDnd(true);

		return appChannel;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(channelId);
		dest.writeInt(nameId);
		dest.writeInt(groupId);
		dest.writeInt(descriptionId);
		// Writes the length before the contents to match the reader; a null pattern goes out as
		// length zero and an empty array, so it comes back as an empty array rather than null.
		dest.writeInt(vibratePattern != null ? vibratePattern.length : 0);
		dest.writeLongArray(vibratePattern != null ? vibratePattern : new long[] {});
		dest.writeInt(lightColor);
		dest.writeByte((byte) (showBadge ? 1 : 0));
		dest.writeInt(soundResId);
		dest.writeInt(importance);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	public static final Parcelable.Creator<NotificationChannel> CREATOR = new Parcelable.Creator<NotificationChannel>()
	{
		@Override
		public NotificationChannel createFromParcel(Parcel parcel)
		{
			return fromParcel(parcel);
		}


		@Override
		public NotificationChannel[] newArray(int size)
		{
			return newChannelArray(size);
		}


		// Both creator calls delegate here so the private Parcel constructor is reached from
		// inside the class.
		public NotificationChannel fromParcel(Parcel in)
		{
			return new NotificationChannel(in);
		}


		public NotificationChannel[] newChannelArray(int length)
		{
			return new NotificationChannel[length];
		}
	};
}
