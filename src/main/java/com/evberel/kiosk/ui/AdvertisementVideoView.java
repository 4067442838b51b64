package com.evberel.kiosk.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.evberel.kiosk.AdvertisementSlideShowVideoItem;

import java.io.File;

/**
 * Plays the videos of a slide show; the AdvertisementView starts playback once a video is
 * prepared and moves on when it has finished.
 */
public class AdvertisementVideoView extends VideoView
{
	public AdvertisementVideoView(Context context)
	{
		super(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(params);
	}

	public void setupAdvertisementVideoView(AdvertisementSlideShowVideoItem item)
	{
		File file = item != null ? resolve(getContext(), item.mPath) : null;
		setVideoPath(file != null ? file.getAbsolutePath() : "");
	}

	/**
	 * A slide show file: an absolute path, or a path relative to the app's files folder.
	 */
	static File resolve(Context context, String path)
	{
		if (path == null || path.length() == 0)
		{
			return null;
		}
		File file = new File(path);
		return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
	}
}
