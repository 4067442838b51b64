/*
 * Feeds a grid of enrollment signature images, keeping real signatures first and empty placeholder
 * slots at the tail, with dummyCount counting those placeholders. Placeholders start as one
 * empty-rectangle bitmap per required signature, or as the null entries of a supplied list.
 * addSignature fills the first placeholder or appends. A change of the required count adds, trims
 * or resets placeholders, reading EnrollActivity.sNumberOfRequiredSigns as the count before the
 * change.
 */
package com.evberel.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.EnrollActivity;

import java.util.ArrayList;

public class SignatureImageAdapter extends BaseAdapter
{
	private ArrayList<Bitmap> images;
	/**
	 * Placeholder slots at the end of images; addSignature writes at images.size() - dummyCount,
	 * which relies on every placeholder coming after every signature.
	 */
	private int dummyCount;

	/**
	 * With false, images stays null and getCount reports 0 until initDefaultView runs.
	 */
	public SignatureImageAdapter(boolean initDefaultView)
	{
		if (initDefaultView)
		{
			initDefaultView();
		}
	}

	public SignatureImageAdapter(ArrayList<Bitmap> signatures)
	{
		images = signatures;
		dummyCount = 0;
		// Null entries count as placeholders; for example [a, b, null] gives dummyCount 1 and logs
		// 2 real signatures.
		for (int i = 0; i < images.size(); i++)
		{
			if (images.get(i) == null)
			{
				dummyCount++;
			}
		}
		SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "SignatureImageAdapter: Create image adapter for Real signatures: " + (images.size() - dummyCount) + ", Dummy signatures: " + dummyCount + ", Required signatures: " + EnrollActivity.sNumberOfRequiredSigns);
	}

	@Override
	public int getCount()
	{
		return images==null ? 0 : images.size();
	}

	@Override
	public Object getItem(int position)
	{
		return images.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		if (convertView == null)
		{
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(AppContext.mCurrentActivity);

			// Every cell fills the column width at a fixed height from resources, and
			// CENTER_INSIDE scales the bitmap down to fit without cropping.
			int height = (int) AppContext.mResources.getDimension(R.dimen.enroll_grid_size_height);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setBackgroundResource(R.drawable.card_background_dark);

		}
		else
		{
			imageView = (ImageView) convertView;
		}
		Bitmap bmp = images.get(position);
		// A null slot shows an empty cell over the card background.
		imageView.setImageBitmap(bmp);

		return imageView;
	}

	public void initDefaultView()
	{
		images = new ArrayList<Bitmap>();
		// One decoded bitmap is shared by every placeholder; 3 required signatures give three
		// references to it and dummyCount 3.
		Bitmap defaultImage = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.empty_rect);
		for (int i = 0; i < EnrollActivity.sNumberOfRequiredSigns; i++)
		{
			images.add(defaultImage);
		}
		dummyCount = EnrollActivity.sNumberOfRequiredSigns;
		SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "SignatureImageAdapter: Create image adapter for Real signatures: " + (images.size() - dummyCount) + ", Dummy signatures: " + dummyCount + ", Required signatures: " + EnrollActivity.sNumberOfRequiredSigns);
	}

	public int addSignature(Bitmap signature)
	{
		int index;
		if ( dummyCount > 0 )
		{
			// With 3 slots and 2 placeholders the signature goes to index 1, leaving one
			// placeholder; the returned index is 0-based while the log shows it 1-based.
			index = images.size() - dummyCount;
			images.set(index, signature);
			dummyCount--;
		}
		else
		{
			images.add(signature);
			index = images.size() - 1;
		}
		SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "SignatureImageAdapter: Add signature at field: "+(index+1));
		notifyDataSetChanged();
		return index;
	}

	public void onPreferenceNumberOfRequiredSignsChanged( int numberOfRequiredSignaures )
	{
		int currentNumberOfDummies = dummyCount;

		// An unchanged count equal to the current placeholder count resets every slot to an empty
		// placeholder.
		if ( currentNumberOfDummies == numberOfRequiredSignaures && numberOfRequiredSignaures == EnrollActivity.sNumberOfRequiredSigns )
		{
			// The user wants to clear all signatures and set up all required empty fields
			initDefaultView();
		}
		else
		{
			// The delta compares the new count with the old one, so a positive value means more
			// signatures are now required.
			int numberOfRequiredSignauresDelta = numberOfRequiredSignaures - EnrollActivity.sNumberOfRequiredSigns;
			int currentSignatureCount = -1;

			if ( currentNumberOfDummies > 0 )
			{
				// Real signatures are the old required count minus placeholders, which holds while
				// the list size equals that count.
				currentSignatureCount = EnrollActivity.sNumberOfRequiredSigns - currentNumberOfDummies;
			}
			else if ( null != images )
			{
				currentSignatureCount = images.size();
			}
			else
			{
				// acutally you should never reach this branch but default to 0 signatures
				currentSignatureCount = 0;
			}

			if ( currentSignatureCount < numberOfRequiredSignaures )
			{
				// We need to add more fields
				if ( numberOfRequiredSignauresDelta > 0 )
				{
					Bitmap defaultImage = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.empty_rect);

					// Appends until the list reaches the new count: old 3 with 1 signature and 2
					// placeholders, new 5, adds two placeholders, giving size 5 and dummyCount 4.
					for (int i = images.size(); i < numberOfRequiredSignaures; i++)
					{
						images.add(defaultImage);
						dummyCount++;
					}
				}
				else
				{
					// Removes -delta trailing placeholders: old 4 with 1 signature and 3
					// placeholders, new 2, removes two and leaves one; a delta of 0 removes
					// nothing.
					for ( int i = 0; i > numberOfRequiredSignauresDelta; i-- )
					{
						images.remove(images.size()-1);
						dummyCount--;
					}
				}
			}
			else
			{
				// The signatures already meet or exceed the new count, so every placeholder is
				// dropped and all real signatures stay, even beyond the new count.
				while ( dummyCount > 0 )
				{
					images.remove(images.size()-1);
					dummyCount--;
				}
			}

			SIGNificantLog.d(EnrollActivity.DEBUG_TAG,
					"SignatureImageAdapter: Changed number of required signatures from "
							+ EnrollActivity.sNumberOfRequiredSigns + " to "
							+ numberOfRequiredSignaures
							+ ". Currently added signatures = "
							+ currentSignatureCount);
		}

		notifyDataSetChanged();
	}

	public int getNoDummySignatures()
	{
		// Returns how many placeholder slots are still unfilled.
		return dummyCount;
	}

	public ArrayList<Bitmap> getImages()
	{
		// Returns the adapter's own list, placeholders included, so changes made through it bypass
		// dummyCount and notifyDataSetChanged.
		return images;
	}

}
