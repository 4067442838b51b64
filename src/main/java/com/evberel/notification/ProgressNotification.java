package com.evberel.notification;

import android.content.Context;
import android.os.Parcel;

import androidx.core.app.NotificationCompat;

import com.evberel.handler.NotificationHandler;

import java.util.Calendar;

/**
 * While running, the notification is ongoing, cannot be auto-cancelled and shows a progress bar.
 * Once complete, it shows the completed text and the completion time instead.
 */
public class ProgressNotification extends BaseNotification
{
	protected int mMaxProgress;
	protected int mProgress;
	private boolean mIsIndeterminate;
	private long mTimeCompleted = -1;
	private int mCompletedTextId;


	/**
	 * Base fields come first, then this class's fields in writeToParcel order.
	 */
	protected ProgressNotification(Parcel in)
	{
		super(in);
		mIsIndeterminate = in.readByte() != 0;
		mProgress = in.readInt();
		mMaxProgress = in.readInt();
		mCompletedTextId = in.readInt();
		mTimeCompleted = in.readLong();
	}

	public ProgressNotification(String tag, int id, String channelId)
	{
		this(tag, id, channelId, false);
	}

	/**
	 * Construct a progress notification.
	 * @param tag - The notification tag.
	 * @param id - The notification ID.
	 * @param channelId - The ID of the notification channel.
	 * @param indeterminate - Whether the progress bar is indeterminate.
	 * @param maxProgress - The maximum value of the progress bar.
	 * @param completedTextId - The ID of the notification body text to be used when the progress is completed.
	 * @param clearTag - Set whether not to use a tag for this notification.
	 */

	public ProgressNotification(String tag, int id, String channelId, boolean indeterminate, int maxProgress, int completedTextId, boolean clearTag)
	{
		super(tag, id, channelId, clearTag);

		mOngoing = true;
		mAutoCancellable = false;
		mIsIndeterminate = indeterminate;
		// A negative maximum becomes 0. With a maximum of 0, a determinate notification counts as
		// complete from the start, because progress 0 >= 0.
		mMaxProgress = Math.max(0, maxProgress);
		mCompletedTextId = completedTextId;
	}


	public ProgressNotification(String tag, int id, String channelId, boolean indeterminate, int maxProgress, int completedTextId)
	{
		this(tag, id, channelId, indeterminate, maxProgress, completedTextId, false);
	}

	public ProgressNotification(String tag, int id, String channelId, boolean clearTag)
	{
		// Indeterminate and without completed text, so isCompleted() is always false and update()
		// does nothing.
		this(tag, id, channelId, true, 0, 0, clearTag);
	}


	/**
	 * Update the current value of the progress bar.
	 * @param context The context of the application.
	 * @param progress The new value of the progress bar.
	 */

	public void update(Context context, int progress)
	{
		// Indeterminate notifications ignore updates entirely and are not reposted.
		if(!mIsIndeterminate)
		{
			mProgress = progress;
			// Ongoing is cleared only once and never set back. Progress is stored unclamped, so
			// 120 of 100 stays 120.
			if(mOngoing && progress >= mMaxProgress)
			{
				/*
				 * Progress is complete; the notification is no longer ongoing.
				 */

				mOngoing = false;
			}

			NotificationHandler.sharedInstance().showNotification(context, this);
		}
	}


	/**
	 * Returns whether this notification is indeterminate.
	 * @return
	 */

	public boolean isIndeterminate()
	{
		return mIsIndeterminate;
	}


	/**
	 * Returns the current progress for this notification.
	 * @return
	 */

	public int getProgress()
	{
		return mProgress;
	}


	/**
	 * Get the maximum value of the progress bar.
	 *
	 * @return
	 */

	public int getMaxProgress()
	{
		return mMaxProgress;
	}


	public boolean isCompleted()
	{
		// With a maximum of 100, 99 is not complete; 100 or more is complete.
		return !mIsIndeterminate && mProgress >= mMaxProgress;
	}


	/**
	 * Get the ID of the notification text to be used when the notification is completed.
	 *
	 * @return
	 */

	public int getCompletedTextId()
	{
		return mCompletedTextId;
	}


	@Override
	public long getTimeShown()
	{
		if(isCompleted())
		{
			// Returns -1 until create() first records the completion time.
			return mTimeCompleted;
		}

		return super.getTimeShown();
	}


	@Override
	public void setTimeShown(long time)
	{
		super.setTimeShown(time);
		if(isCompleted())
		{
			/*
			 * Make time shown the same as the completion time while notification is completed.
			 */

			mTimeCompleted = time;
		}
	}


	@Override
	public NotificationCompat.Builder create(Context context)
	{
		NotificationCompat.Builder builder = super.create(context);
		if(isCompleted())
		{
			// mCompletedTextId must be a valid string resource by the time progress completes.
			// setProgress(0, 0, false) removes the bar.
			builder.setContentText(context.getResources().getString(mCompletedTextId))
					.setProgress(0, 0, false);

			builder.setOnlyAlertOnce(false);

			/*
			 * Record the completion time the first time the completed state is built.
			 */

			if(mTimeCompleted < 0)
			{
				mTimeCompleted = Calendar.getInstance().getTimeInMillis();
			}
		}
		else
		{
			builder.setProgress(mMaxProgress, mProgress, mIsIndeterminate)
					.setContentText(null);

			// Progress updates alert only on first posting; completion alerts again.
			builder.setOnlyAlertOnce(true);
		}

		return builder;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (mIsIndeterminate ? 1 : 0));
		dest.writeInt(mProgress);
		dest.writeInt(mMaxProgress);
		dest.writeInt(mCompletedTextId);
		// Appended after the base fields; the order must match the parcel constructor.
		dest.writeLong(mTimeCompleted);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}

	
	public static final Creator<ProgressNotification> CREATOR = new Creator<ProgressNotification>()
	{
		@Override
		public ProgressNotification createFromParcel(Parcel in)
		{
			return new ProgressNotification(in);
		}


		@Override
		public ProgressNotification[] newArray(int size)
		{
			return new ProgressNotification[size];
		}
	};
}
