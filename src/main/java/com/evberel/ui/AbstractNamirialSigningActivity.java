/*
 * Base activity for a signature capture screen built around a SigView, with subclasses deciding
 * policy through abstract hooks. onCreate inflates the layout, wires each optional button to a
 * hook and reads intent extras: background image path, document sign rect, positioning type and
 * field description. It then restores stroke packets, colors and view state, taking them from the
 * retained non-configuration map when one exists and from the saved bundle otherwise. SigView
 * reports back through the listener interfaces: mode changes update the indicator, availability
 * toggles the buttons, and out-of-memory or obscured events open managed dialogs. Accept runs
 * processCompletedSignature, which answers empty input with a toast and too-short input with a
 * preview dialog whose buttons lead back to the same hooks.
 */
package com.evberel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SignatureModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Draw;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.listeners.SignatureModeChangeListener;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class AbstractNamirialSigningActivity extends Activity implements
		SignatureModeChangeListener, SigView.NotificationListener
{
	/**
	 * Tag passed to SIGNificantLog for this class's own messages.
	 */
	private static final String LOG_TAG = "NamirialSigningActivity";

	/**
	 * dialog id for dialog - out of memory
	 */
	public static final int DIALOG_OUT_OF_MEMORY = 2;

	/**
	 * dialog id for dialog - signature too short
	 */
	public static final int DIALOG_SIGNATURE_TOO_SHORT = 10;

	/**
	 * dialog id for dialog - signature view gets obscured
	 */
	public static final int DIALOG_SIGNATURE_VIEW_GETS_OBSCURED = 11;

	/**
	 * Set in onCreate from the layout and set to null at the end of onDestroy, so later callbacks
	 * guard against null.
	 */
	protected SigView mSigView = null;

	/**
	 * Key for the stroke packet list, used both in the saved-state bundle and in the retained
	 * HashMap.
	 */
	private static final String BUNDLE_PACKETS = "packets";

	/**
	 * Key for the per-stroke color list, used in both the bundle and the retained map.
	 */
	private static final String BUNDLE_SIGNATURE_COLORS = "signatureColors";

	/**
	 * api-key to put background image path in extras of an createintent
	 */
	public static final String BUNDLE_BACKGROUND_IMAGE_PATH = "background_image_bytes";

	/**
	 * api-key to put signrect in extras of an createintent
	 */
	public static final String BUNDLE_SIGNRECTDOCLEFT = "signrectDoc_left";

	/**
	 * api-key to put signrect in extras of an createintent
	 */
	public static final String BUNDLE_SIGNRECTDOCTOP = "signrectDoc_top";

	/**
	 * api-key to put signrect in extras of an createintent
	 */
	public static final String BUNDLE_SIGNRECTDOCRIGHT = "signrectDoc_right";

	/**
	 * api-key to put signrect in extras of an createintent
	 */
	public static final String BUNDLE_SIGNRECTDOCBOTTOM = "signrectDoc_bottom";

	/**
	 * Key for the document sign rect in saved state; it is written only when the rect is
	 * non-empty.
	 */
	private static final String BUNDLE_SIGNRECTDOC = "signrectdoc";

	/**
	 * Key for SigView's pen-support flag in saved state.
	 */
	private static final String BUNDLE_IS_ANY_PEN_SUPPORTED = "isAnyPenSupported";

	/**
	 * api-key to put signature positioning type in extras of an createintent
	 */
	public static final String BUNDLE_SIGPOSITIONING = "SigPositioning";

	/**
	 * api-key to put new Field-Descriptor in extras of an createintent
	 */
	public static final String BUNDLE_FIELDDESCRIPTOR = "FieldDescriptor";

	/**
	 * Key for SigView's first-point flag in saved state.
	 */
	private static final String BUNDLE_FIRST_POINT_ALLOWED = "FirstPointAllowed";

	/**
	 * Key for the last on-screen sign rect; it is written only when non-empty.
	 */
	private static final String BUNDLE_SIGNRECTSCREENLAST = "signrectscreenlast";

	/**
	 * Key for the slide state; only the retained map carries it, and the bundle path reads the
	 * preference instead.
	 */
	private static final String BUNDLE_SIGN_VIEW_TO_MIDDLE = "signViewToMiddle";

	/**
	 * Key for the long timestamp SigView keeps for accepting touch events.
	 */
	private static final String BUNDLE_TIME_READY_4_TOUCH_EVENTS = "TimeReady4TouchEvents";

	/**
	 * declares the signature modes of the application
	 */
	protected SignatureModes mCurrentSignatureMode;

	/**
	 * holds the signature-mode image. Only necessary, if all signature-modes
	 * are available
	 */
	protected ImageView mSignModeIndicator;

	/**
	 * Label showing the optional field description; applyFieldDescriptorChanges hides it when the
	 * text is empty.
	 */
	protected TextView mSignatureFieldDescription;

	/**
	 * Container behind the description; it gets a colored background only while a description is
	 * shown.
	 */
	protected LinearLayout mSignatureFieldDescriptionContainer;

	/**
	 * the accumulated data for a signature
	 */
	protected SignatureDataContainer mSignatureData;

	/**
	 * Each action button is looked up by id and may be null when the layout omits it, so every use
	 * is null-checked.
	 */
	protected View mAcceptButton;

	protected View mRetryButton;

	protected View mCancelButton;

	protected View mSkipButton;

	protected View mDisconnectButton;

	protected View mOverflowButton;

	protected ImageButton mSignViewToMiddleImageButton;

	/**
	 * enum to define the direction, where to slide the signature field
	 */
	protected enum SlideMode
	{
		/**
		 * Stored as a string tag on the move button, where it names the direction the next click
		 * will slide the field.
		 */
		TO_MIDDLE, FROM_MIDDLE
	}

	/**
	 * button to change the signature field's color
	 */
	protected Spinner mSignatureColorSpinner;

	/**
	 * This ProgressBar is used to display signature status.
	 */
	protected View mSigViewProgressContainer;
	/**
	 * Text and spinner inside mSigViewProgressContainer, driven by showNotificationText and
	 * hideNotificationText.
	 */
	protected TextView mTextViewProgressSigViewInfo;
	protected ProgressBar mProgressBarSigView;

	/**
	 * Preview image inside the too-short dialog; it is assigned when that dialog is created and
	 * filled in onPrepareDialog.
	 */
	protected ImageView mPreviewShortImageView;

	/**
	 * Created lazily on the first empty accept and reused, so repeated taps while it is visible do
	 * not queue more toasts.
	 */
	protected SIGNificantToast mPleaseSignFirstToast;

	/**
	 * When true, processCompletedSignature skips the minimum packet and time check and accepts any
	 * non-empty signature.
	 */
	protected boolean mIsBioVerificationNeeded;

	/**
	 * Policy hooks queried at setup and on clicks; they decide spinner visibility, forced
	 * landscape, the move button and which too-short dialog buttons appear.
	 */
	protected abstract boolean isAllowedToAlterSignatureColor();

	protected abstract boolean isSigningOnlyAllowedInLandscape();

	protected abstract boolean isMovingSignatureViewAllowed();

	protected abstract boolean isAllowedToShowAcceptButtonForTooShortSignature();

	protected abstract boolean isAllowedToShowCancelButtonForTooShortSignature();

	/**
	 * Called after the SigView's own retry listener and, from the too-short dialog, after
	 * mSigView.clear().
	 */
	protected abstract void onRetrySignatureClicked();

	/**
	 * Default accept path; true skips the too-short check, which the too-short dialog's accept
	 * button uses.
	 */
	protected void onAcceptSignatureClicked(
			boolean skipMinimumSignature)
	{
		processCompletedSignature(skipMinimumSignature);
	}

	/**
	 * Called from the cancel button and from the too-short dialog's cancel button.
	 */
	protected abstract void onCancelSignatureClicked();

	protected abstract void onSkipSignatureClicked();

	protected abstract void onDisconnectSignatureClicked();

	/**
	 * enhance the overflow button's popup menu with additional menu items
	 * 
	 * @param popup
	 *            the created popup menu
	 */
	protected abstract void onCreateOverflowButtonPopupMenu(PopupMenu popup);

	/**
	 * react on the fact, that the user selected an option from the overflow
	 * popup menu
	 * 
	 * @param menuItem
	 *            the item which the user clicked
	 * @return true if the activity handled the menu item, false otherwise
	 */
	protected abstract boolean onOverflowButtonPopupMenuItemClicked(
			MenuItem menuItem);

	/**
	 * Receives a fresh builder for any dialog id this class does not handle and must return the
	 * dialog.
	 */
	protected abstract Dialog internalCreateDialog(AlertDialog.Builder dialog,
			int id, Bundle args);

	/**
	 * Called for ids other than DIALOG_SIGNATURE_TOO_SHORT; the base method casts every prepared
	 * dialog to AlertDialog before it gets here.
	 */
	protected abstract void internalPrepareDialog(Dialog dialog, int id,
			Bundle args);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialize the application context
		AppContext.init(this);

		// Initialize the bitmap factory options
		Bitmaps.initBitmapFactoryOptions();

		// Lock orientation before the content view is set; onResume and onConfigurationChanged
		// repeat the request.
		if (isSigningOnlyAllowedInLandscape())
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// allow displaying signature view in fullscreen mode only
		// for phones and landscape
		if (getResources().getConfiguration().smallestScreenWidthDp <= 400
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Example: a 360dp-wide phone turned to landscape goes fullscreen; a 600dp tablet
			// never does.
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.capturesignature);

		// Tapping the mode indicator shows a toast naming the current input mode.
		mSignModeIndicator = (ImageView) findViewById(R.id.signMode_indicator);

		mSignModeIndicator.setClickable(true);
		mSignModeIndicator.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSignModeToastMessage();
			}
		});

		mSignatureFieldDescription = (TextView) findViewById(R.id.textViewFieldDescriptor);
		mSignatureFieldDescriptionContainer = (LinearLayout) findViewById(R.id.signatur_descriptor_container);

		// Registering this activity as mode listener lets SigView call setNewSignatureMode, which
		// sets the field the toast reads.
		mSigView = (SigView) findViewById(R.id.SigView);
		mSigView.setSignModeListener(this);
		mSigView.setVisibility(View.VISIBLE);
		mSigView.setEnabled(true);

		mSigViewProgressContainer = findViewById(R.id.sigViewProgressContainer);
		mTextViewProgressSigViewInfo = (TextView) findViewById(R.id.textViewProgressSigViewInfo);
		mProgressBarSigView = (ProgressBar) findViewById(R.id.progressBarSigView);

		mAcceptButton = findViewById(R.id.AcceptButton);

		if (mAcceptButton != null)
		{
			mAcceptButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onAcceptSignatureClicked(false);
				}
			});
		}

		mCancelButton = findViewById(R.id.CancelButton);

		if (mCancelButton != null)
		{
			mCancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onCancelSignatureClicked();
				}
			});
		}

		mRetryButton = findViewById(R.id.RetryButton);

		if (mRetryButton != null)
		{
			mRetryButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Run SigView's own retry listener first, then the subclass hook.
					if (mSigView != null && mSigView.getRetryClickListener() != null)
					{
						mSigView.getRetryClickListener().onClick(view);
					}

					onRetrySignatureClicked();
				}
			});
		}

		mSkipButton = findViewById(R.id.SkipButton);

		if (mSkipButton != null)
		{
			mSkipButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onSkipSignatureClicked();
				}
			});
		}

		mDisconnectButton = findViewById(R.id.DisconnectButton);

		if (mDisconnectButton != null)
		{
			mDisconnectButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onDisconnectSignatureClicked();
				}
			});
		}

		mOverflowButton = findViewById(R.id.sig_overflow);

		if (mOverflowButton != null)
		{
			mOverflowButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A new PopupMenu is built on every click, and the subclass fills it before it
					// is shown.
					PopupMenu popupMenu = new PopupMenu(
							getApplicationContext(), view);

					onCreateOverflowButtonPopupMenu(popupMenu);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							return onOverflowButtonPopupMenuItemClicked(item);
						}
					});

					popupMenu.show();

				}
			});
		}

		mSignViewToMiddleImageButton = (ImageButton) findViewById(R.id.SigViewToMiddleButton);
		if (mSignViewToMiddleImageButton != null)
		{
			// Without moving, the field stays slid up and the button is taken out of its parent; a
			// failed removal is only logged.
			if (!isMovingSignatureViewAllowed())
			{
				mSigView.setSlideUpSignatureField(true);
				try
				{
					((ViewGroup) mSignViewToMiddleImageButton.getParent())
							.removeView(mSignViewToMiddleImageButton);
				}
				catch (Exception ex)
				{
					SIGNificantLog.w(LOG_TAG,
							"Failed to remove 'move signature view' button:",
							ex);
				}
			}
			else
			{
				mSignViewToMiddleImageButton
						.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View view)
							{
								// Disable the button during the toggle and re-enable it
								// afterwards.
								setViewEnabled(view, false);

								ImageButton iButton = (ImageButton) view;

								String tag = (String) iButton.getTag();

								// The tag names the pending direction: TO_MIDDLE slides into
								// middle mode and flips the tag and icon to FROM_MIDDLE, and the
								// other branch does the reverse.
								if (tag.equals(SlideMode.TO_MIDDLE.toString()))
								{
									mSigView.setMiddleMode(true);
									iButton.setTag(SlideMode.FROM_MIDDLE
											.toString());
									iButton.setImageResource(R.drawable.btn_move_sigview_down);
								}
								else
								{
									mSigView.setMiddleMode(false);
									iButton.setTag(SlideMode.TO_MIDDLE
											.toString());
									iButton.setImageResource(R.drawable.btn_middle_sigview);
								}

								// Uses the tag read before the toggle, so the slid-down preference
								// becomes true only when this click moved the field out of the
								// middle.
								AppContext.mPreferences
										.putBoolean(
												AppContext.mResources
														.getString(R.string.pref_key_signature_field_slided_down),
												tag.equals(SlideMode.FROM_MIDDLE
														.toString()));

								setViewEnabled(view, true);

							}
						});
			}
		}

		mSignatureColorSpinner = (Spinner) findViewById(R.id.spinnerSignatureColor);

		if (mSignatureColorSpinner != null)
		{
			mSignatureColorSpinner
					.setVisibility((isAllowedToAlterSignatureColor() ? View.VISIBLE
							: View.INVISIBLE));

			// create an adapter out of an R.array String-array from R.strings
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(
							this,
							R.array.signature_colorArray,
							R.layout.spinner_signature_title);

			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSignatureColorSpinner.setAdapter(adapter);
			mSignatureColorSpinner
					.setOnItemSelectedListener(new SpinnerColorSelectionListener());

			// Restore the saved color by finding its string in the values array; the spinner's
			// selection listener then saves it and applies it to SigView.
			String choosedColor = AppContext.mPreferences.getString(
					getResources().getString(R.string.pref_key_sigcolor),
					getResources().getString(R.string.pref_default_sigcolor));

			String[] possibleColors = getResources().getStringArray(
					R.array.signature_colorValuesArray);

			int position = Arrays.asList(possibleColors).indexOf(choosedColor);

			mSignatureColorSpinner.setSelection(position);
		}

		// check, if this activity was fired with an (correct) intent
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (mSigView != null)
			{
				// Missing float extras read as 0, so an intent without a rect gives an empty
				// RectF.
				mSigView.setBackgroundImagePath(extras
						.getString(BUNDLE_BACKGROUND_IMAGE_PATH));

				mSigView.setSignRectDoc(new RectF(
						extras.getFloat(BUNDLE_SIGNRECTDOCLEFT),
						extras.getFloat(BUNDLE_SIGNRECTDOCTOP),
						extras.getFloat(BUNDLE_SIGNRECTDOCRIGHT),
						extras.getFloat(BUNDLE_SIGNRECTDOCBOTTOM)));
				// The positioning type is read as a serializable extra and cast to
				// SigPositioningType.
				mSigView.setSigPositioning((SigPositioningType) extras
						.get(BUNDLE_SIGPOSITIONING));
			}

			String newFieldDescriptionString = null;
			if (extras.containsKey(BUNDLE_FIELDDESCRIPTOR))
			{
				newFieldDescriptionString = extras
						.getString(BUNDLE_FIELDDESCRIPTOR);
			}
			// A missing descriptor key passes null, which hides the label and clears the container
			// background.
			applyFieldDescriptorChanges(newFieldDescriptionString);
		}
		else
		{
			applyFieldDescriptorChanges(null);
		}

		ArrayList<Packet> restoredSignaturePackets = null;
		ArrayList<Integer> restoredColors = null;

		// A retained map from a configuration change is preferred; the saved bundle is only used
		// when none exists.
		Object retainedObject = getLastNonConfigurationInstance();

		if (retainedObject == null)
		{
			SIGNificantLog.d(
					LOG_TAG,
					"CaptureSignature onCreate, keine daten aus getLastNonConfigurationInstance");

			// kein retainedObject vorhanden, dann aus dem bundle holen
			if (savedInstanceState != null)
			{
				restoredSignaturePackets = (ArrayList<Packet>) savedInstanceState
						.getSerializable(BUNDLE_PACKETS);
				restoredColors = (ArrayList<Integer>) savedInstanceState
						.getSerializable(BUNDLE_SIGNATURE_COLORS);

				if (mSigView != null)
				{
					mSigView.setSignRectScreenLast((RectF) savedInstanceState
							.getParcelable(BUNDLE_SIGNRECTSCREENLAST));

					RectF signRectDoc = (RectF) savedInstanceState.getParcelable(BUNDLE_SIGNRECTDOC);

					// An empty rect is not written on save, so a missing or empty entry keeps the
					// rect taken from the intent.
					if (signRectDoc != null && !signRectDoc.isEmpty())
					{
						mSigView.setSignRectDoc(signRectDoc);
					}

					mSigView.setTimeReady4TouchEvents(savedInstanceState
							.getLong(BUNDLE_TIME_READY_4_TOUCH_EVENTS));

					mSigView.setFirstPointAllowed(savedInstanceState
							.getBoolean(BUNDLE_FIRST_POINT_ALLOWED));

					mSigView.setIsAnyPenSupported(savedInstanceState
							.getBoolean(BUNDLE_IS_ANY_PEN_SUPPORTED));
				}
			}

			// On this path the slide state comes from the preference: a slid-down field gets the
			// TO_MIDDLE tag and is not slid up.
			if (isMovingSignatureViewAllowed())
			{
				boolean slidedDown = AppContext.mPreferences
						.getBoolean(
								AppContext.mResources
										.getString(R.string.pref_key_signature_field_slided_down),
								AppContext.mResources
										.getBoolean(R.bool.pref_default_signature_field_slided_down));

				if (mSignViewToMiddleImageButton != null)
				{
					mSignViewToMiddleImageButton
							.setTag((slidedDown ? SlideMode.TO_MIDDLE
									: SlideMode.FROM_MIDDLE).toString());

					mSignViewToMiddleImageButton
							.setImageResource((slidedDown ? R.drawable.btn_middle_sigview
									: R.drawable.btn_move_sigview_down));
				}

				if (mSigView != null)
				{
					mSigView.setSlideUpSignatureField(!slidedDown);
				}
			}
		}
		else
		{
			@SuppressWarnings("unchecked")
			HashMap<String, Object> hashy = (HashMap<String, Object>) retainedObject;

			restoredSignaturePackets = (ArrayList<Packet>) hashy
					.get(BUNDLE_PACKETS);
			restoredColors = (ArrayList<Integer>) hashy
					.get(BUNDLE_SIGNATURE_COLORS);

			if (mSigView != null)
			{
				mSigView.setSignRectScreenLast((RectF) hashy
						.get(BUNDLE_SIGNRECTSCREENLAST));

				RectF signRectDoc = (RectF) hashy.get(BUNDLE_SIGNRECTDOC);

				if (signRectDoc != null && !signRectDoc.isEmpty())
				{
					mSigView.setSignRectDoc(signRectDoc);
				}

				mSigView.setTimeReady4TouchEvents((Long) hashy
						.get(BUNDLE_TIME_READY_4_TOUCH_EVENTS));

				mSigView.setFirstPointAllowed((Boolean) hashy
						.get(BUNDLE_FIRST_POINT_ALLOWED));

				mSigView.setIsAnyPenSupported((Boolean) hashy
						.get(BUNDLE_IS_ANY_PEN_SUPPORTED));

				if (isMovingSignatureViewAllowed())
				{
					// Here the value saved was getSlideUpSignatureField(): true gives FROM_MIDDLE
					// and slides the field up again.
					boolean signViewToMiddle = (Boolean) hashy
							.get(BUNDLE_SIGN_VIEW_TO_MIDDLE);

					if (mSignViewToMiddleImageButton != null)
					{
						mSignViewToMiddleImageButton
								.setTag((!signViewToMiddle ? SlideMode.TO_MIDDLE
										: SlideMode.FROM_MIDDLE).toString());

						mSignViewToMiddleImageButton
								.setImageResource(!signViewToMiddle ? R.drawable.btn_middle_sigview
										: R.drawable.btn_move_sigview_down);
					}

					mSigView.setSlideUpSignatureField(signViewToMiddle);

				}
			}
		}

		if (mSigView != null)
		{
			// Das SigView mit der übergebenen Signatur versorgen, falls es
			// vorbereitete Daten vor gibt
			if (restoredSignaturePackets != null)
			{
				mSigView.setSignaturePackets(restoredSignaturePackets);

				// Falls es wirklich Punkte-Packete zu einer Unterschrift gibt,
				// im UI entsprechend reagieren
				if (restoredSignaturePackets.size() > 0)
				{
					setSignatureAvailable(true);
				}
				else
				{
					setSignatureAvailable(false);
				}
			}
			else
			{
				mSigView.setSignaturePackets(new ArrayList<Packet>());
				setSignatureAvailable(false);
			}

			// Falls die Signatur in einer anderen Farbe dargestellt werden soll
			// als in Black, hier gleich ändern
			if (restoredColors != null)
			{
				mSigView.setSignatureColors(restoredColors);
			}
			else
			{
				mSigView.setSignatureColors(new ArrayList<Integer>());
			}

			// Move a rect with a negative origin back to 0 and keep its size, e.g. left -20, right
			// 180 becomes left 0, right 200.
			if ((mSigView.getSignRectDoc().width() > 0)
					&& (mSigView.getSignRectDoc().height() > 0))
			{
				float signRect_width = mSigView.getSignRectDoc().width();
				float signRect_height = mSigView.getSignRectDoc().height();

				if (mSigView.getSignRectDoc().left < 0)
				{
					mSigView.getSignRectDoc().left = 0;
					mSigView.getSignRectDoc().right = signRect_width;
				}

				if (mSigView.getSignRectDoc().top < 0)
				{
					mSigView.getSignRectDoc().top = 0;
					mSigView.getSignRectDoc().bottom = signRect_height;
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Set in both onStart and onResume so AppContext points at this activity while it is
		// visible.
		AppContext.mCurrentActivity = this;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		AppContext.mCurrentActivity = this;

		if (mSigView != null)
		{
			// Paired with onStop, which clears the listener, so SigView notifications reach only a
			// started activity.
			mSigView.setSigViewNotificationListener(this);
		}

		if (isSigningOnlyAllowedInLandscape())
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Releases the references to the listeners.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (this.mSigView != null)
		{
			this.mSigView.setSigViewNotificationListener(null);
		}
	}

	/**
	 * Ensure, that GC has fewer objects to handle and to free some resources
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		SIGNificantLog.d(LOG_TAG, "CaptureSignature, onDestroy");

		// Bitmaps are released only when the activity is really finishing, not when it is torn
		// down for a configuration change.
		if (isFinishing())
		{
			// release all bitmaps referenced by the signature view
			SIGNificantLog.d("CaptureSignature, onDestroy: delete all bitmaps!");

			Bitmaps.dumpBitmap(mSigView.getBitmap());

			Bitmaps.dumpBitmap(mSigView.getBackgroundBitmap());

			Bitmaps.dumpBitmap(mSigView.getGrayBackgroundBitmap());

			Bitmaps.dumpBitmap(mSigView.getDocumentBackgroundBitmap());

			Bitmaps.dumpBitmap(mSigView.getSignRectBackgroundBitmap());

			if (mPreviewShortImageView != null)
			{
				mPreviewShortImageView.setImageDrawable(null);
			}
		}

		// Recycle View tree
		recycleViewTree(mSigView);
		mSigView = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (isSigningOnlyAllowedInLandscape())
		{
			this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * this method is used to restore the signature data, if the capture
	 * signature was cleaned up from memory and is relaunched from history
	 * stack.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		SIGNificantLog
				.d(LOG_TAG,
						"CaptureSignature, onSaveInstanceState");

		if (mSigView != null)
		{
			// Saves the same fields as onRetainNonConfigurationInstance except the slide state;
			// empty rects are left out and onCreate treats missing entries as keep current.
			ArrayList<Packet> packets = mSigView.getSignaturePackets();

			if (packets != null)
			{
				bundle.putSerializable(BUNDLE_PACKETS, packets);
			}

			ArrayList<Integer> colors = mSigView.getSignatureColors();

			if (colors != null)
			{
				bundle.putSerializable(BUNDLE_SIGNATURE_COLORS, colors);
			}

			if (mSigView.getSignRectScreenLast() != null && !mSigView.getSignRectScreenLast().isEmpty())
			{
				bundle.putParcelable(BUNDLE_SIGNRECTSCREENLAST, mSigView.getSignRectScreenLast());
			}

			if (mSigView.getSignRectDoc() != null && !mSigView.getSignRectDoc().isEmpty())
			{
				bundle.putParcelable(BUNDLE_SIGNRECTDOC, mSigView.getSignRectDoc());
			}

			bundle.putBoolean(BUNDLE_FIRST_POINT_ALLOWED, mSigView.isFirstPointAllowed());

			bundle.putLong(BUNDLE_TIME_READY_4_TOUCH_EVENTS, mSigView.getTimeReady4TouchEvents());
			bundle.putBoolean(BUNDLE_IS_ANY_PEN_SUPPORTED, mSigView.getIsAnyPenSupported());
		}

		// The superclass call runs last so the entries above are already in the bundle it saves.
		super.onSaveInstanceState(bundle);
	}

	/**
	 * This method assists to preserve some informations about the signature, if
	 * the screen gets rotated or something else happens
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		SIGNificantLog
				.d(LOG_TAG,
						"CaptureSignature, onRetainNonConfigurationInstance");

		// Boxed values are stored in this map, and onCreate unboxes them with casts; the returned
		// map comes back from getLastNonConfigurationInstance.
		HashMap<String, Object> hashy = new HashMap<String, Object>();

		if (this.mSigView != null)
		{
			ArrayList<Packet> packets = mSigView.getSignaturePackets();

			if (packets != null)
			{
				hashy.put(BUNDLE_PACKETS, packets);
			}

			ArrayList<Integer> colors = mSigView.getSignatureColors();

			if (colors != null)
			{
				hashy.put(BUNDLE_SIGNATURE_COLORS, colors);
			}

			if (mSigView.getSignRectScreenLast() != null && !mSigView.getSignRectScreenLast().isEmpty())
			{
				hashy.put(BUNDLE_SIGNRECTSCREENLAST, mSigView.getSignRectScreenLast());
			}

			if (mSigView.getSignRectDoc() != null && !mSigView.getSignRectDoc().isEmpty())
			{
				hashy.put(BUNDLE_SIGNRECTDOC, mSigView.getSignRectDoc());
			}

			hashy.put(BUNDLE_FIRST_POINT_ALLOWED, mSigView.isFirstPointAllowed());
			hashy.put(BUNDLE_TIME_READY_4_TOUCH_EVENTS, mSigView.getTimeReady4TouchEvents());
			hashy.put(BUNDLE_IS_ANY_PEN_SUPPORTED, mSigView.getIsAnyPenSupported());
			hashy.put(BUNDLE_SIGN_VIEW_TO_MIDDLE, mSigView.getSlideUpSignatureField());
		}

		return (hashy);
	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle args)
	{
		final AlertDialog.Builder b = new AlertDialog.Builder(
				AbstractNamirialSigningActivity.this);

		AlertDialog alertDialog;

		switch (id)
		{
			// The preview image view is kept in a field so onPrepareDialog can fill it each time
			// the dialog is shown.
			case DIALOG_SIGNATURE_TOO_SHORT:
				b.setTitle(getString(R.string.warning_generic));
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater
						.inflate(R.layout.sig_too_short_dialog, null);

				mPreviewShortImageView = (ImageView) layout
						.findViewById(R.id.previewShortImage);
				b.setView(layout);

				if (isAllowedToShowAcceptButtonForTooShortSignature())
				{
					// These button listeners only dismiss; onPrepareDialog sets listeners on the
					// Button views that add the real actions.
					b.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
				}
				// Retry button is displayed always
				b.setNeutralButton(R.string.retryText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				// Accept and cancel appear only when the subclass allows them; retry is always
				// added.
				if (isAllowedToShowCancelButtonForTooShortSignature())
				{
					b.setNegativeButton(R.string.cancelText,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
								}
							});
				}
				alertDialog = b.create();
				return alertDialog;

			case DIALOG_SIGNATURE_VIEW_GETS_OBSCURED:
				b.setTitle(getString(R.string.hint_generic));
				b.setMessage(getString(R.string.dialog_message_signing_view_gets_obscured));

				b.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				alertDialog = b.create();
				return alertDialog;

			case DIALOG_OUT_OF_MEMORY:
				b.setTitle(getString(R.string.error_generic));
				b.setMessage(getString(R.string.error_outofmemory));

				b.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				alertDialog = b.create();
				return alertDialog;
		}

		// Ids not handled here fall through to the subclass with the same builder.
		return internalCreateDialog(b, id, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d, final Bundle args)
	{
		// Every dialog passed here is cast to AlertDialog, including dialogs from
		// internalCreateDialog.
		final AlertDialog alertDialog = (AlertDialog) d;

		switch (id)
		{
			case DIALOG_SIGNATURE_TOO_SHORT:
			{
				if (mSigView == null)
				{
					return;
				}

				// Render the current strokes into a new bitmap from a fresh container, clipped to
				// the stroke bounding box and using per-stroke colors as fallback.
				RectF sigBounds = mSigView.getSignatureBoundingBoxRectF();
				int[] fallBackColors = mSigView.getSignatureColorsWithIntArray();

				final SignatureDataContainer signatureDataContainer = new SignatureDataContainer();
				mSigView.StoreSignature2SignatureDataContainer(
						signatureDataContainer, false, false);

				final Bitmap previewBitmap = Draw
						.generatePreviewBitmapFromSignature(
								signatureDataContainer, sigBounds,
								fallBackColors, false);

				if (mPreviewShortImageView != null)
				{
					mPreviewShortImageView.setImageBitmap(previewBitmap);
				}

				// getButton returns null for buttons that were not added, which is how the policy
				// hooks hide accept and cancel.
				final Button buttonAccept = alertDialog
						.getButton(DialogInterface.BUTTON_POSITIVE);
				final Button buttonCancel = alertDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				final Button buttonRetry = alertDialog
						.getButton(DialogInterface.BUTTON_NEUTRAL);

				if (buttonAccept != null)
				{
					// A listener set directly on the Button takes the place of the dialog's own
					// handler, so each one dismisses explicitly, frees the preview bitmap and then
					// calls its hook.
					buttonAccept.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							alertDialog.dismiss();
							Bitmaps.dumpBitmap(previewBitmap);

							// True bypasses the too-short check that opened this dialog.
							onAcceptSignatureClicked(true);

						}
					});
				}

				if (buttonCancel != null)
				{
					buttonCancel.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							alertDialog.dismiss();
							Bitmaps.dumpBitmap(previewBitmap);

							onCancelSignatureClicked();
						}
					});
				}

				if (buttonRetry != null)
				{
					buttonRetry.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							alertDialog.dismiss();
							Bitmaps.dumpBitmap(previewBitmap);

							if (mSigView != null)
							{
								// Clear the strokes before the retry hook so the user starts again
								// on an empty field.
								mSigView.clear();
							}

							onRetrySignatureClicked();
						}
					});
				}
				break;
			}
			default:
				internalPrepareDialog(d, id, args);
				break;
		}
	}

	/**
	 * Ensure the Signature Activity is able to get GC'd on devices where memory
	 * is already full
	 */
	private void recycleViewTree(View vg)
	{
		// Depth first: children are released before their parent; for a plain View the ViewGroup
		// cast throws, the exception is caught, and only the view itself is released.
		if (vg != null)
		{
			try
			{
				ViewGroup viewgroup = (ViewGroup) vg;

				int child_count = viewgroup.getChildCount();

				for (int i = 0; i < child_count; i++)
				{
					recycleViewTree(viewgroup.getChildAt(i));
				}
			}
			catch (Exception e)
			{
				// this view is not a viewgroup, alright
			}

			releaseViewResources(vg);
		}
	}

	private void releaseViewResources(View v)
	{
		try
		{
			// Every view loses its background; the cast below fails quietly for anything that is
			// not an ImageView.
			v.setBackgroundDrawable(null);
		}
		catch (Exception e)
		{
			// ignore
		}

		try
		{
			ImageView iv = ((ImageView) v);
			iv.setImageDrawable(null);
			iv.setBackgroundDrawable(null);
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * A convenience method to configure the notifier
	 * 
	 * @param showProgress
	 *            Set to true if you need to show a busy indicator
	 * @param text
	 *            The text to be shown. Set to null to hide the text label
	 */
	protected void showNotificationText(boolean showProgress, String text)
	{
		// Shows the container; the spinner follows showProgress and the label is hidden for null
		// or empty text.
		if (mSigViewProgressContainer != null)
		{
			mSigViewProgressContainer.setVisibility(View.VISIBLE);
			if (mProgressBarSigView != null)
			{
				mProgressBarSigView
						.setVisibility(showProgress ? View.VISIBLE
								: View.GONE);
			}
			if (mTextViewProgressSigViewInfo != null)
			{
				mTextViewProgressSigViewInfo
						.setVisibility(TextUtils.isEmpty(text) ? View.GONE
								: View.VISIBLE);
				mTextViewProgressSigViewInfo.setText(text);
			}
		}

	}

	/**
	 * Hides the container, spinner and label and clears the text, so the next show starts blank.
	 */
	protected void hideNotificationText()
	{
		if (mSigViewProgressContainer != null)
		{
			mSigViewProgressContainer.setVisibility(View.GONE);
			if (mProgressBarSigView != null)
			{
				mProgressBarSigView.setVisibility(View.GONE);
			}

			if (mTextViewProgressSigViewInfo != null)
			{
				mTextViewProgressSigViewInfo.setVisibility(View.GONE);
				mTextViewProgressSigViewInfo.setText("");
			}
		}
	}

	/**
	 * Default-Implementation of a method which just displays the current
	 * signature pen toast, using the default Toast style. Overwrite it within
	 * your own class, if the SDK's standard Toast does not look like your
	 * company-stylish-toast!
	 */
	protected void showSignModeToastMessage()
	{
		// Reads the mode last stored by setNewSignatureMode.
		switch (mCurrentSignatureMode)
		{
			case SignatureMode_Touch:
			{
				SIGNificantToast.makeText(AppContext.mContext,
						getString(R.string.toast_signingPenOrFingerText),
						Toast.LENGTH_SHORT).show();
				break;
			}

			case SignatureMode_Pen:
			{
				SIGNificantToast.makeText(AppContext.mContext,
						getString(R.string.toast_signingOnlyPenText),
						Toast.LENGTH_SHORT).show();
			}
				break;

			case SignatureMode_Bluetooth:
			{
				SIGNificantToast.makeText(AppContext.mContext,
						getString(R.string.toast_signingOnlyBluetoothPenText),
						Toast.LENGTH_SHORT).show();
			}
				break;
		}

	}

	@Override
	public void setNewSignatureMode(SignatureModes newSignatureMode)
	{
		// Called by SigView through SignatureModeChangeListener; stores the mode for the toast and
		// swaps the indicator icon.
		mCurrentSignatureMode = newSignatureMode;

		if (mSignModeIndicator != null)
		{
			switch (newSignatureMode)
			{
				case SignatureMode_Touch:
				{
					mSignModeIndicator
							.setImageResource(R.drawable.ic_action_sign_touch_mode);
					break;
				}

				case SignatureMode_Pen:
				{
					mSignModeIndicator
							.setImageResource(R.drawable.ic_action_sign_pen_mode);
				}
					break;

				case SignatureMode_Bluetooth:
				{
					mSignModeIndicator
							.setImageResource(R.drawable.ic_action_sign_bluetooth_mode);
				}
					break;
			}
		}
	}

	/**
	 * Disabled views are drawn at half opacity and enabled views at full opacity.
	 */
	protected void setViewEnabled(View view, boolean enabled)
	{
		if (view == null)
		{
			return;
		}

		view.setEnabled(enabled);
		if (enabled)
		{
			view.setAlpha(1.0f);
		}
		else
		{
			view.setAlpha(0.5f);
		}
	}

	public void setSignatureAvailable(boolean signatureIsAvailbale)
	{
		/*
		 * Enable or disable "Accept" and "Retry" buttons, and inversely the
		 * "move signature view" button.
		 */
		if (mAcceptButton == null
				|| mAcceptButton.isEnabled() == signatureIsAvailbale)
		{
			return;
		}

		setViewEnabled(mAcceptButton, signatureIsAvailbale);
		setViewEnabled(mRetryButton, signatureIsAvailbale);
		if (isMovingSignatureViewAllowed())
		{
			// Moving the field is offered only while there is no signature, the reverse of Accept
			// and Retry.
			setViewEnabled(mSignViewToMiddleImageButton, !signatureIsAvailbale);
		}
	}

	/**
	 * This method fetches the internal signature data container out of the
	 * signature view and prepares it for data upload
	 * 
	 * @return false - if captured signature was too short, user should re-try
	 *         now, true - if signature was OK
	 */
	protected boolean processCompletedSignature(boolean acceptTooShort)
	{
		ArrayList<Packet> packets = null;
		/*
		 * Check for null. Otherwise app may crash during initialization, if
		 * one of subclass has overriden onCreateOverflowButtonPopupMenu method
		 * and is using accept button within its code.
		 */
		if (mSigView != null)
		{
			packets = mSigView.getSignaturePackets();
		}

		// packetTime is the span between the first and last packet timestamps, e.g. 12 packets
		// stamped 1000 to 1400 give packetSize 12 and packetTime 400.
		int packetSize = 0, packetTime = 0;

		if (packets != null && !packets.isEmpty())
		{
			// directly fetch the time from the packets, if available
			packetSize = packets.size();
			packetTime = packets.get(packetSize - 1).getTime()
					- packets.get(0).getTime();
		}

		// Minimum packet count and duration come from integer resources; falling below either one
		// counts as too short.
		int packetsNeeded = AppContext.mResources
				.getInteger(R.integer.pref_default_min_packets_4_signature);
		int timeNeeded = AppContext.mResources
				.getInteger(R.integer.pref_default_min_time_4_signature);

		// in case, there's no signature data yet, don't show the "too short"
		// dialog, but a simple "no data" text
		if (packetSize == 0)
		{
			// show a "no data" toast
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					SIGNificantLog
							.d(
									"CaptureSignature captureCompleteListener, leere mSignatureData, bzw. leere getSignatureData(), also keine signature da!");

					if (mPleaseSignFirstToast == null)
					{
						mPleaseSignFirstToast = SIGNificantToast.makeText(
								AppContext.mContext, getString(R.string.toast_message_no_signature_available),
								Toast.LENGTH_SHORT);
					}

					if (!mPleaseSignFirstToast.isShown())
					{
						mPleaseSignFirstToast.show();
					}
				}
			});

			return (false);
		}
		else if (!mIsBioVerificationNeeded
				&& !acceptTooShort
				&& (packetSize < packetsNeeded || packetTime < timeNeeded))
		{
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					showDialog(DIALOG_SIGNATURE_TOO_SHORT);
				}
			});

			return (false);
		}

		// abschalten des accept-buttons, nun laufen erst mal die dinge ab,
		// das weiß auch der user, dass da was passiert...
		setSignatureAvailable(false);
		return (true);
	}

	protected void applyFieldDescriptorChanges(final String fieldDescription)
	{
		// Null and empty descriptions are treated the same way.
		boolean hasFieldDescription = !TextUtils.isEmpty(fieldDescription);

		if (mSignatureFieldDescription != null)
		{
			mSignatureFieldDescription.setText(fieldDescription);
			mSignatureFieldDescription.setVisibility(hasFieldDescription ? View.VISIBLE
					: View.GONE);
		}

		if (mSignatureFieldDescriptionContainer != null)
		{
			mSignatureFieldDescriptionContainer
					.setBackgroundColor(hasFieldDescription ? ContextCompat.getColor(
							AppContext.mContext,
							R.color.capturesignature_field_descriptor_background)
							: Color.TRANSPARENT);
			// Bring the container in front of the other views in its parent, which can include the
			// signature view.
			mSignatureFieldDescriptionContainer.bringToFront();
		}
	}

	private class SpinnerColorSelectionListener implements
			AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id)
		{
			try
			{
				// pos indexes the values array that matches the label array shown in the spinner.
				String[] colorStringArray = getResources().getStringArray(
						R.array.signature_colorValuesArray);
				// The preference is written before the color is parsed; any exception is
				// swallowed, so a value Color.parseColor rejects leaves the pen color as it was.
				AppContext.mPreferences.putString(getResources().getString(
						R.string.pref_key_sigcolor), colorStringArray[pos]);

				mSigView.setSignatureColor(Color
						.parseColor(colorStringArray[pos]));
			}
			catch (Exception ex)
			{
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			// Do nothing.
		}
	}

	@Override
	public void notifyIsOutOfMemory()
	{
		// The SigView notifications below open the dialogs defined in onCreateDialog or forward to
		// setSignatureAvailable.
		showDialog(DIALOG_OUT_OF_MEMORY);
	}

	@Override
	public void notifyIsObscured()
	{
		showDialog(DIALOG_SIGNATURE_VIEW_GETS_OBSCURED);
	}

	@Override
	public void notifySignatureIsAvailable(boolean signatureAvailable)
	{
		setSignatureAvailable(signatureAvailable);
	}

	@Override
	public void notifySignaturePacketAdded(Packet packet)
	{
		// Do nothing.
	}

	@Override
	public void notifyOrientationLock(int orientation)
	{
		// Passes SigView's requested orientation lock straight on to the activity.
		setRequestedOrientation(orientation);
	}
}
