package com.evberel.kiosk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.evberel.helper.SIGNificantLog;
import com.evberel.kiosk.AdvertisementSlideShowImageItem;

import java.io.File;

/**
 * Shows the images of a slide show, fading from one to the next, each scaled into the view.
 */
public class AdvertisementImageSwitcher extends ImageSwitcher
{
	public AdvertisementImageSwitcher(Context context)
	{
		super(context);
		setFactory(() -> {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		});
		setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
		setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Shows the item's image; a file that cannot be read leaves the view empty.
	 */
	public void setupAdvertisementImageSwitcher(AdvertisementSlideShowImageItem item)
	{
		Bitmap bitmap = item != null ? decode(AdvertisementVideoView.resolve(getContext(), item.mPath), item.getSize().width(), item.getSize().height()) : null;
		if (bitmap == null)
		{
			SIGNificantLog.w("AdvertisementImageSwitcher: image cannot be loaded: " + (item != null ? item.mPath : null));
			setImageDrawable(null);
			return;
		}
		setImageDrawable(new BitmapDrawable(getResources(), bitmap));
	}

	/**
	 * Decodes the file at a size near the requested one (powers of two), so large images do not
	 * exhaust the memory.
	 */
	private static Bitmap decode(File file, int width, int height)
	{
		if (file == null || !file.exists())
		{
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		int sampleSize = 1;
		if (width > 0 && height > 0)
		{
			while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height)
			{
				sampleSize *= 2;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
