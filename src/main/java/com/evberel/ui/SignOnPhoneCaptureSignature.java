/*
 * Runs a full-screen signature capture screen that repeatedly asks a web service for a sign task
 * tied to a token, shows the task's document area in a SigView, and uploads the captured
 * signature. onCreate reads device pen support and preferences, then the Intent extras and any
 * state kept across a configuration change. It then starts a token check every 2 s, and a task
 * poll every 1 s unless the extras already carried the task. handleGetSignTaskAsyncTaskResult
 * turns a found task into a second request that loads the view. Accept encrypts the pen data,
 * renders a PNG, and sends both through a set-sign-task request, whose success re-checks the token
 * to resume polling for the next task. The getSignTaskTask and setSignTaskTask fields allow one
 * request of each kind at a time, and every exit path goes through finishWithResult.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.Draw;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.FileHandling;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.IBinding;
import com.evberel.signature.Packet;
import com.evberel.signature.SignOnPhoneHashBinding;
import com.evberel.signature.SignOnPhoneTransactionBinding;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.Customer;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.SetSignTaskResultResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetSignTaskAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareSetSignTaskResultAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.kobjects.base64.Base64;

/**
 * Of the many listener callbacks this Activity implements, only handleGetSignTaskAsyncTaskResult
 * and handleSetSignTaskResultAsyncTaskResult act; the rest are empty.
 */
public class SignOnPhoneCaptureSignature extends Activity implements
		ConfigChangeAwareAsyncTaskListener {
	/**
	 * Signing area in document pixels, built from the four BUNDLE_SIGNRECTDOC* floats when the
	 * extras carry a task.
	 */
	private RectF signRectDoc;
	SigView sigView = null;
	RelativeLayout progressContainer;
	TextView progressInfoText;
	private Bitmap backgroundBitmap = null;
	/**
	 * Each *PenEnabled flag is the matching is* device detection ANDed with the pen-enabling
	 * preference; anyPenSupported below is the OR of the enabled flags.
	 */
	private boolean galaxyNotePenEnabled = false;
	private boolean flyerPenEnabled = false;
	private boolean thinkPadPenEnabled = false;
	private boolean qualcommPenEnabled = false;
	private boolean isFlyer = false;
	private boolean isGalaxyNote = false;
	private boolean isThinkPad = false;
	private boolean isQualcommTablet = false;
	private boolean isFonepad = false;
	private boolean fonepadPenEnabled = false;
	private boolean anyPenSupported = false;
	/**
	 * True when the starting Intent already holds the task data; in that case only token polling
	 * is started.
	 */
	private boolean hasDescription = false;
	private ImageButton middleButton;

	public SignOnPhoneCaptureSignature() {
		super();
		middleButton = null;
	}

	/**
	 * Keys read from the starting Intent's extras; BUNDLE_BACKGROUND_IMAGE_PATH is read with
	 * getString and passed to SigView as a path.
	 */
	public static final String BUNDLE_BACKGROUND_IMAGE_PATH = "background_image_bytes";
	public static final String BUNDLE_SIGNRECTDOCLEFT = "signrectDoc_left";
	public static final String BUNDLE_SIGNRECTDOCTOP = "signrectDoc_top";
	public static final String BUNDLE_SIGNRECTDOCRIGHT = "signrectDoc_right";
	public static final String BUNDLE_SIGNRECTDOCBOTTOM = "signrectDoc_bottom";
	public static final String BUNDLE_BINDING_XML = "binding_xml";
	public static final String BUNDLE_SIGPOSITIONING = "SigPositioning";
	public static final String BUNDLE_TEXTS = "texts";
	public static final String BUNDLE_BIO_ENCRYP_CERTIFICATE = "bio_encryp_certificat";
	public static final String BUNDLE_CREATION_TICKS = "creation_ticks";
	public static final String BUNDLE_CUSTOMER = "customer";
	public static final String BUNDLE_TOKEN = "token";
	public static final String BUNDLE_HAS_DESCRIPTION = "has_description";

	/**
	 * Keys for the result Intent; of these, this class writes only INTENT_BUNDLE_TOKEN,
	 * INTENT_BUNDLE_ERROR_CODE and INTENT_BUNDLE_ERROR_MESSAGE.
	 */
	public static final String INTENT_BUNDLE_BIO_ENCRYP_CERTIFICATE = "intent_bio_encryp_certificat";
	public static final String INTENT_BUNDLE_BINDING_XML = "intent_binding_xml";
	public static final String INTENT_BUNDLE_TEXTS = "intent_texts";
	public static final String INTENT_BUNDLE_CREATION_TICKS = "intent_creation_ticks";
	public static final String INTENT_BUNDLE_ERROR_CODE = "intent_error_code";
	public static final String INTENT_BUNDLE_ERROR_MESSAGE = "intent_error_message";
	public static final String INTENT_BUNDLE_SignatureDataContainer = "SignatureDataContainer";
	public static final String INTENT_BUNDLE_Screen2DocMatrix = "Screen2DocMatrix";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxLeft = "SignatureBoundingBoxLeft";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxTop = "SignatureBoundingBoxTop";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxRight = "SignatureBoundingBoxRight";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxBottom = "SignatureBoundingBoxBottom";
	public static final String INTENT_BUNDLE_SignAreaDocLeft = "SignAreaDocLeft";
	public static final String INTENT_BUNDLE_SignAreaDocTop = "SignAreaDocTop";
	public static final String INTENT_BUNDLE_SignAreaDocRight = "SignAreaDocRight";
	public static final String INTENT_BUNDLE_SignAreaDocBottom = "SignAreaDocBottom";
	public static final String INTENT_BUNDLE_SignatureColors = "SignatureColors";
	public static final String INTENT_BUNDLE_SignatureThicknesses = "Thicknesses";
	public static final String INTENT_BUNDLE_TOKEN = "intent_bundle_token";

	/**
	 * Task data, filled either from the extras in onCreate or from a GetSignTask response when the
	 * signing view is set up; encryptSignature reads bindingXml and biometricCertificate.
	 */
	private String bindingXml;
	private HashMap<String, String> texts;
	private String biometricCertificate;
	long creationTicks;
	Customer customer;
	/**
	 * Identifies the sign task on the server; it is sent with every request and usually returned
	 * in the result extras.
	 */
	String token;
	SignatureDataContainer signatureDataContainer = null;
	String username;
	String password;
	/**
	 * When true, each WebService built here gets an Authorization header of username + ":" +
	 * password.
	 */
	boolean useCredentials;
	/**
	 * The middle button's tag holds one of these names via toString(), and moveButtonClickListener
	 * switches between them.
	 */
	private enum MOVE_TAG {
		TO_MIDDLE, FROM_MIDDLE
	}; // defines movement types

	/**
	 * A request may start only when its field is null or its task reports FINISHED, so at most one
	 * upload and one task request run at once.
	 */
	ConfigChangeAwareSetSignTaskResultAsyncTask setSignTaskTask = null;
	private ConfigChangeAwareGetSignTaskAsyncTask getSignTaskTask = null;
	private SharedPreferences preferences;
	private Timer signPollTimer = null;
	Timer tokenPollTimer = null;
	/**
	 * Milliseconds, used both as the first delay and as the period of the fixed-rate timers.
	 */
	private int signPollInterval = 1000; // 1.0secs
	private int tokenPollInterval = 2000; // 2.0secs
	/**
	 * Set after a successful upload; the next token check that finds the token restarts task
	 * polling only while this is true and signPollTimer is null, then clears it.
	 */
	private boolean signatureSent = false;
	/**
	 * Replaced in onCreate by the resource default, parsed as an int.
	 */
	int networkTimeout = 30000;
	boolean debug = false;

	/**
	 * Called while the Activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView further down, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Credentials default to empty strings and are used only when useCredentials is true.
		username = preferences.getString(
				getString(R.string.pref_key_signonphone_server_username), "");
		password = preferences.getString(
				getString(R.string.pref_key_signonphone_server_password), "");
		useCredentials = preferences.getBoolean(
				getString(R.string.pref_key_signonphone_server_use_credentials),
				false);

		networkTimeout = Integer.valueOf(getResources().getString(
				R.string.pref_default_network_timeout));
		debug = getResources().getBoolean(R.bool.pref_default_debug);

		final boolean hasMultiTouch = FeatureDetector
				.hasTouchscreenMultitouchDistinctSupport(this);
		final float screenDiagonal = Calculate.CalcScreenDiagonal(this
				.getResources());
		// Stylus mode is chosen purely by screen size: any diagonal above the threshold turns it
		// on.
		final boolean useStylusMode = (screenDiagonal > FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL);

		final boolean usePalmProtection = preferences.getBoolean(getResources()
				.getString(R.string.pref_key_usepalmprotection), getResources()
				.getBoolean(R.bool.pref_default_usepalmprotection));

		final boolean useAutoPenDetection = preferences.getBoolean(
				getResources().getString(R.string.pref_key_useautopendetection),
				getResources().getBoolean(
						R.bool.pref_default_useautopendetection));

		// check settings for pen enabling
		final boolean penEnablingEnabled = PenDeviceDetector
				.isPenEnabledInPrefs(preferences, this);

		// check for activation of enabling flyer pen as well as the possibility
		// to enable flyer pen
		isFlyer = PenDeviceDetector.isFlyer(this);
		this.flyerPenEnabled = (isFlyer && penEnablingEnabled);

		isQualcommTablet = PenDeviceDetector.isQualcommSnapdragonTablet(this);
		this.qualcommPenEnabled = (isQualcommTablet && penEnablingEnabled);

		isGalaxyNote = PenDeviceDetector.isGalaxyNote(this);
		this.galaxyNotePenEnabled = (isGalaxyNote && penEnablingEnabled);

		isThinkPad = PenDeviceDetector.isThinkPad();
		this.thinkPadPenEnabled = (isThinkPad && penEnablingEnabled);

		isFonepad = PenDeviceDetector.isFonepad();
		this.fonepadPenEnabled = (isFonepad && penEnablingEnabled);

		anyPenSupported = this.galaxyNotePenEnabled || this.flyerPenEnabled
				|| this.thinkPadPenEnabled || this.fonepadPenEnabled
				|| this.qualcommPenEnabled;

		// Outside stylus mode this is always true; in stylus mode it is true only when the
		// preference equals "right", ignoring case, so a small screen with "left" stored still
		// yields true.
		boolean isRightHandedMode = (useStylusMode && preferences
				.getString(
						getResources().getString(R.string.pref_key_rightlefthanded),
						getResources().getString(
								R.string.pref_default_rightlefthanded))
				.equalsIgnoreCase("right"))
				|| !useStylusMode;

		setContentView(R.layout.capturesignature);

		// Pen-only hint when some pen is enabled; pen-or-finger hint when a pen device is detected
		// but not enabled; finger-only hint otherwise.
		if (anyPenSupported) {
			final Toast t = Toast.makeText(this,
					getString(R.string.toast_signingOnlyPenText),
					Toast.LENGTH_SHORT);
			t.show();
		} else if (isFlyer || isQualcommTablet || isGalaxyNote || isThinkPad
				|| isFonepad) {
			final Toast t = Toast.makeText(this,
					getString(R.string.toast_signingPenOrFingerText),
					Toast.LENGTH_SHORT);
			t.show();
		} else {
			final Toast t = Toast.makeText(this,
					getString(R.string.toast_signingOnlyFingerText),
					Toast.LENGTH_SHORT);
			t.show();
		}
		final String actLanguage = preferences.getString(getResources()
				.getString(R.string.pref_key_leftrightlanguage), getResources()
				.getString(R.string.pref_default_leftrightlanguage));

		// Any stored language value beginning with "Left" (case sensitive) selects left-language
		// layout.
		final boolean isLeftLanguage = actLanguage.startsWith("Left");
		sigView = (SigView) findViewById(R.id.SigView);
		progressContainer = (RelativeLayout) findViewById(R.id.sigViewProgressContainer);
		progressInfoText = (TextView) findViewById(R.id.textViewProgressSigViewInfo);
		// Positional boolean list; the order must match SigView.setSettings exactly, since a
		// swapped pair still compiles.
		sigView.setSettings(true, hasMultiTouch, useStylusMode,
				usePalmProtection, isRightHandedMode, isLeftLanguage,
				isFlyer, flyerPenEnabled, galaxyNotePenEnabled,
				isGalaxyNote, thinkPadPenEnabled, isThinkPad,
				fonepadPenEnabled, isQualcommTablet, qualcommPenEnabled,
				anyPenSupported, FeatureDetector.hasPressureSupport(this, anyPenSupported),
				penEnablingEnabled, useAutoPenDetection);
		sigView.setBitmapConfig(Bitmaps.getBestBitmapConfig(getResources()));

		// Accept uploads, cancel ends the Activity, and retry is handed to SigView's own listener.
		View clear_btn = findViewById(R.id.AcceptButton);
		View cancelbtn = findViewById(R.id.CancelButton);
		View clear2_btn = findViewById(R.id.RetryButton);
		clear_btn.setOnClickListener(acceptClickListener);
		cancelbtn.setOnClickListener(cancelClickListener);
		clear2_btn.setOnClickListener(sigView.getRetryClickListener());

		// MoveButton
		middleButton = (ImageButton) findViewById(R.id.SigViewToMiddleButton);
		// The move-to-middle button starts hidden; SigView gets the reference to control it.
		middleButton.setVisibility(View.GONE);
		sigView.setImageButtonToMiddle(middleButton);

		ArrayList<Packet> savedPackets = null;
		ArrayList<Integer> savedIntegers = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.hasDescription = extras
					.getBoolean(BUNDLE_HAS_DESCRIPTION);

			// Only with a description are the view's background, area and task data set from
			// extras and the view enabled immediately; otherwise they arrive from the first polled
			// task.
			if (this.hasDescription) {
				sigView.setBackgroundImagePath(extras
						.getString(BUNDLE_BACKGROUND_IMAGE_PATH));
				// Missing float keys read as 0, giving an empty rect that the clamping step below
				// skips.
				signRectDoc = new RectF(extras.getFloat(BUNDLE_SIGNRECTDOCLEFT),
						extras.getFloat(BUNDLE_SIGNRECTDOCTOP),
						extras.getFloat(BUNDLE_SIGNRECTDOCRIGHT),
						extras.getFloat(BUNDLE_SIGNRECTDOCBOTTOM));
				sigView.setSignRectDoc(signRectDoc);

				this.bindingXml = extras.getString(BUNDLE_BINDING_XML);
				this.biometricCertificate = extras
						.getString(BUNDLE_BIO_ENCRYP_CERTIFICATE);
				this.texts = (HashMap<String, String>) extras.getSerializable(BUNDLE_TEXTS);
				this.creationTicks = extras.getLong(BUNDLE_CREATION_TICKS);

				progressInfoText.setText("");
				progressContainer.setVisibility(View.INVISIBLE);
				sigView.setVisibility(View.VISIBLE);
				sigView.setEnabled(true);
			}

			// Fixes DPI at 100 whenever extras exist, so the preference fallback below only
			// applies when getDPI() is still not positive.
			sigView.setSignViewToMiddle(true);
			
			sigView.setDPI(100);
			sigView.setSigPositioning((SigPositioningType) extras
					.get(BUNDLE_SIGPOSITIONING));

			token = extras.getString(BUNDLE_TOKEN);
			customer = extras.getParcelable(BUNDLE_CUSTOMER);

			// InitializeColor
			progressContainer.setVisibility(View.VISIBLE);
			View v = findViewById(R.id.SigButtonBar);
			// The customer's colours tint the button bar; index 0 of getCompoundDrawables() is
			// each button's left drawable, recoloured with SRC_IN so its shape keeps the text
			// colour.
			v.setBackgroundColor(this.customer.mSigButtonBg);
			Button ba = (Button) findViewById(R.id.AcceptButton);
			ba.setTextColor(customer.mSigButtonText);
			ba.getCompoundDrawables()[0].setColorFilter(customer.mSigButtonText,
					PorterDuff.Mode.SRC_IN);
			Button br = (Button) findViewById(R.id.RetryButton);
			br.setTextColor(customer.mSigButtonText);
			br.getCompoundDrawables()[0].setColorFilter(customer.mSigButtonText,
					PorterDuff.Mode.SRC_IN);
			Button bc = (Button) findViewById(R.id.CancelButton);
			bc.setTextColor(customer.mSigButtonText);
			bc.getCompoundDrawables()[0].setColorFilter(customer.mSigButtonText,
					PorterDuff.Mode.SRC_IN);
		}
		// Spinner for select color
		final Spinner spinnerColor = (Spinner) findViewById(R.id.spinnerSignatureColor);
		final ArrayAdapter<CharSequence> adapterColor = ArrayAdapter
				.createFromResource(this,
						R.array.signature_colorArray,
						R.layout.spinner_signature_title);
		// layout for each item in spinner
		adapterColor
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerColor.setAdapter(adapterColor);
		// color of selected item in spinner
		spinnerColor
				.setOnItemSelectedListener(new SignatureColorSelectedListener());
		final String actColor = preferences.getString(getResources()
				.getString(R.string.pref_key_sigcolor), getResources()
				.getString(R.string.pref_default_sigcolor));
		// The colour preference is matched against the values array; indexOf gives -1 when the
		// stored colour is not listed, and the label and value arrays must stay in the same order.
		final String[] colors = getResources().getStringArray(R.array.signature_colorValuesArray);
		final int colorIndex = Arrays.asList(colors).indexOf(actColor);
		spinnerColor.setSelection(colorIndex);

		// Posted so it runs after the spinner has laid out its child views; before that
		// getChildCount() would find none to recolour.
		spinnerColor.post(new Runnable() {
			@Override
			public void run() {
				// Loop through all items in spinner and change their color
				for (int i = 0; i < spinnerColor.getChildCount(); ++i) {
					TextView tv = (TextView) spinnerColor.getChildAt(i)
							.findViewById(
									R.id.spinner_signature_color_textview);
					final int currentTextColor = SignOnPhoneCaptureSignature.this.customer.mSigButtonText;
					tv.setTextColor(currentTextColor);
				}
			}
		});

		if (sigView.getDPI() <= 0) {
			String actDpiString = preferences.getString(getResources()
					.getString(R.string.pref_key_gfx_resolution),
					getResources()
							.getString(R.string.pref_default_gfx_resolution));
			sigView.setDPI(Float.valueOf(actDpiString));
		}

		// The map comes from onRetainNonConfigurationInstance of the instance destroyed by a
		// configuration change; the string keys here must match the ones written there.
		Object last = getLastNonConfigurationInstance();
		if (last != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) last;
			savedPackets = (ArrayList<Packet>) map.get("packets");
			savedIntegers = (ArrayList<Integer>) map.get("signatureColors");
			sigView.setSignRectScreenLast((RectF) map.get("signrectscreenlast"));
			RectF savedSignRectDoc = (RectF) map.get("signrectdoc");
			// A saved area overrides the one from extras only when non-empty.
			if (savedSignRectDoc != null && !savedSignRectDoc.isEmpty()) {
				sigView.setSignRectDoc(savedSignRectDoc);
			}
			// These three values are always put into the retained map, so their unboxing has a
			// value to read.
			sigView.setTimeReady4TouchEvents((Long) map
					.get("TimeReady4TouchEvents"));
			sigView.setFirstPointAllowed((Boolean) map.get("FirstPointAllowed"));
			sigView.setIsAnyPenSupported((Boolean) map.get("isAnyPenSupported"));
			sigView.setSignViewToMiddle(true);
		}
		// Called after the retained pen-support flag is restored so the hint reflects it.
		sigView.setupPenHint();

		// restore packets and positions
		if (savedPackets != null) {
			sigView.setSignaturePackets(savedPackets);
		} else {
			sigView.setSignaturePackets(new ArrayList<Packet>());
		}

		// restore colors
		if (savedIntegers != null) {
			sigView.setSignatureColors(savedIntegers);
		} else {
			sigView.setSignatureColors(new ArrayList<Integer>());
		}

		// Shifts a non-empty area with a negative left or top onto the edge while keeping its
		// size; e.g. left -20, right 280 (width 300) becomes left 0, right 300.
		if (sigView.getSignRectDoc().width() > 0
				&& sigView.getSignRectDoc().height() > 0) {
			float width = sigView.getSignRectDoc().width();
			float height = sigView.getSignRectDoc().height();

			if (sigView.getSignRectDoc().left < 0.0f) {
				sigView.getSignRectDoc().left = 0.0f;
				sigView.getSignRectDoc().right = width;
			}
			if (sigView.getSignRectDoc().top < 0.0f) {
				sigView.getSignRectDoc().top = 0.0f;
				sigView.getSignRectDoc().bottom = height;
			}
		}

		// Token polling always runs; task polling starts here only when no task came with the
		// Intent.
		startTokenPolling();

		if (!this.hasDescription) {
			startSignPolling();
		}
	}

	/**
	 * A cancelled Timer cannot be rescheduled, so each start creates a new one; the Timer thread
	 * hands each tick to the UI thread because requestSignTask touches fields and starts an
	 * AsyncTask.
	 */
	private void startTokenPolling() {
		tokenPollTimer = new Timer();
		tokenPollTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestSignTask(false, true);
					}
				});
			}
		}, tokenPollInterval, tokenPollInterval);
	}

	/**
	 * Task polling: each tick asks for the task without setting up the view and without the
	 * token-only flag.
	 */
	private void startSignPolling() {
		signPollTimer = new Timer();
		signPollTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						requestSignTask(false, false);
					}
				});
			}
		}, signPollInterval, signPollInterval);
	}

	/**
	 * Cancels and purges both timers and nulls the fields, which is what lets the signPollTimer ==
	 * null checks elsewhere restart polling.
	 */
	final void stopTimers() {
		if (this.signPollTimer != null) {
			this.signPollTimer.cancel();
			this.signPollTimer.purge();
			this.signPollTimer = null;
		}

		if (this.tokenPollTimer != null) {
			this.tokenPollTimer.cancel();
			this.tokenPollTimer.purge();
			this.tokenPollTimer = null;
		}
	}

	/**
	 * Every outcome, including cancel and the end of tasks, is reported with RESULT_CANCELED;
	 * outcomes differ only in the extras of the Intent.
	 */
	private void finishWithResult(Intent data) {
		stopTimers();

		if (sigView != null) {
			sigView.clear();
		}

		if (data == null) {
			data = new Intent();
		}
		setResult(Activity.RESULT_CANCELED, data);
		finish();
	}

	private View.OnClickListener acceptClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// With no pen packets the user only gets a dialog and nothing is sent.
			if (sigView.getSignaturePackets() == null || sigView.getSignaturePackets().size() <= 0) {
				SignOnPhoneCaptureSignature.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Dialog alertDialog = new AlertDialog.Builder(
								SignOnPhoneCaptureSignature.this)
								// Hint: No Titel Text
								.setTitle("")
								.setMessage(
										R.string.alertdialog_message_please_sign_first)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										R.string.alertdialog_button_try_again,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}

										}).show();
					}
				});
			} else {
				// The view is hidden once an upload starts, so a repeated click returns here.
				if (sigView.getVisibility() == View.INVISIBLE) {
					// when already stored
					return;
				}

				// Token checks stop during the upload; the success handler issues one manual check
				// instead.
				if (tokenPollTimer != null) {
					tokenPollTimer.cancel();
					tokenPollTimer.purge();
					tokenPollTimer = null;
				}

				sigView.setVisibility(View.INVISIBLE);
				sigView.setEnabled(false);
				progressContainer.setVisibility(View.VISIBLE);
				progressInfoText
						.setText(getString(R.string.signonphone_text_view_progress_signing_document));
				// The screen bounding box of the strokes is mapped into document coordinates, and
				// that rect is sent with the upload.
				RectF signatureBoundingBoxRectF = sigView.getSignatureBoundingBoxRectF();
				Matrix screen2DocMatrix = sigView.getScreen2DocMatrix();
				RectF signDocRect = new RectF();
				screen2DocMatrix.mapRect(signDocRect, signatureBoundingBoxRectF);

				// Must run before encryptSignature and generateSignatureImage, which both read the
				// container fetched on the next line.
				sigView.StoreSignature2SignatureDataContainer(false);
				signatureDataContainer = sigView.getSignatureDataContainer();

				// A null from encryption or from rendering ends the Activity with an error code,
				// message and the token.
				final String sigData = encryptSignature();
				if (sigData == null) {
					Intent data = new Intent();
					data.putExtra(INTENT_BUNDLE_TOKEN, token);
					data.putExtra(INTENT_BUNDLE_ERROR_CODE, "Error");
					data.putExtra(INTENT_BUNDLE_ERROR_MESSAGE,
							"Encrypting signature failed");
					finishWithResult(data);
					return;
				}
				final String signatureImage = generateSignatureImage(signatureBoundingBoxRectF);
				if (signatureImage == null) {
					Intent data = new Intent();
					data.putExtra(INTENT_BUNDLE_TOKEN, token);
					data.putExtra(INTENT_BUNDLE_ERROR_CODE, "Error");
					data.putExtra(INTENT_BUNDLE_ERROR_MESSAGE,
							"Generating signature image failed");
					finishWithResult(data);
					return;
				}

				// Starts an upload only when none is in flight; stopTimers here also stops task
				// polling until the upload result restarts it.
				if (setSignTaskTask == null
						|| setSignTaskTask.getStatus() == AsyncTask.Status.FINISHED) {

					stopTimers();

					WebService webService = new WebService(customer.mCustomerURL,
							networkTimeout, debug);
					if (useCredentials) {
						Map<String, String> headerProps = new HashMap<String, String>();
						headerProps.put("Authorization", username + ":"
								+ password);
						webService.setRequestHeaderPropertiesAndCustomQueryParams(headerProps, null);
					}
					setSignTaskTask = new ConfigChangeAwareSetSignTaskResultAsyncTask(
							SignOnPhoneCaptureSignature.this, webService, token,
							creationTicks, sigData, signatureImage,
							signDocRect);
					setSignTaskTask
							.setListener(SignOnPhoneCaptureSignature.this);
					setSignTaskTask.execute();
				}
			}
		}
	};

	@SuppressLint("NewApi")
	private View.OnClickListener moveButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View clickedButton) {
			if (sigView.getVisibility() == View.INVISIBLE) {
				// when already stored
				return;
			}

			// prevent double click
			clickedButton.setClickable(false);
			// Hint change TAG for ButtonClick
			ImageButton mb = (ImageButton) clickedButton;
			String tag = (String) mb.getTag();

			if (tag.equals(MOVE_TAG.TO_MIDDLE.toString())) {
				sigView.setMiddleMode(true);
			} else {
				sigView.setMiddleMode(false);
			}

			if (tag.equals(MOVE_TAG.TO_MIDDLE.toString())) {
				mb.setTag(MOVE_TAG.FROM_MIDDLE.toString());
				mb.setImageResource(R.drawable.btn_move_sigview);
			} else {
				mb.setTag(MOVE_TAG.TO_MIDDLE.toString());
				mb.setImageResource(R.drawable.btn_middle_sigview);
				mb.setRotation(0.0f);
			}
			clickedButton.setClickable(true);
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Made unclickable so a second tap cannot finish twice; the result carries only the
			// token.
			v.setClickable(false);
			Intent data = new Intent();
			data.putExtra(INTENT_BUNDLE_TOKEN, token);
			finishWithResult(data);
		}
	};

	/**
	 * Converts the view's pixel size to points at the current DPI, truncated to int, and records
	 * it in the container's device info. It then attaches the server certificate and the binding
	 * and returns the encrypted container as an XML string. It returns null when no binding can be
	 * built or encryption throws.
	 */
	final String encryptSignature() {
		String sigString = null;

		int heightPoints = (int) Calculate.Pixel2Points(sigView.getHeight(),
				sigView.getDPI());
		int widthPoints = (int) Calculate.Pixel2Points(sigView.getWidth(),
				sigView.getDPI());
		signatureDataContainer.getDeviceInfo().PhysicalSizeInPoints.setHeight(heightPoints);
		signatureDataContainer.getDeviceInfo().PhysicalSizeInPoints.setWidth(widthPoints);
		signatureDataContainer.setUseCertificateFromFileSystem(false);
		signatureDataContainer.setCertificateFromServer(biometricCertificate);

		IBinding binding = createBinding();
		if (binding != null) {
			signatureDataContainer.setBinding(binding);

			try {
				sigString = XmlHandling.elementToString(signatureDataContainer
						.Encrypt(SignOnPhoneCaptureSignature.this).ToElement());
			} catch (Exception e) {
				Log.e(SignOnPhoneActivity.DEBUG_TAG, "Error while encrypting singature!", e);
			}
		}

		return sigString;
	}

	/**
	 * Parses bindingXml and picks the type by substring, checking "TransactionBinding" first, so
	 * text containing both names becomes a transaction binding. Returns null when the text
	 * contains neither name or when parsing fails, including a null bindingXml.
	 */
	private IBinding createBinding() {
		IBinding binding = null;
		try {
			final SAXBuilder builder = new SAXBuilder();
			final Document document = builder.build(new StringReader(
					bindingXml));

			if(bindingXml.contains("TransactionBinding")) {
				binding = SignOnPhoneTransactionBinding.FromXmlElement(document.getRootElement());
			} else if(bindingXml.contains("HashBinding")) {
				binding = SignOnPhoneHashBinding.FromXmlElement(document.getRootElement());
			}
		} catch (Exception e) {
			// unparsable binding: no binding is returned
		}

		return binding;
	}

	@SuppressLint("NewApi")
	private String generateSignatureImage(RectF signArea) {
		String signatureImage = null;

		Canvas canvas = new Canvas();
		Path path = new Path();
		path.incReserve(200);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		float actThickness = Float.valueOf(preferences.getString(getResources()
				.getString(R.string.pref_key_sigthickness),
				getResources().getString(R.string.pref_default_sigthickness)));

		paint.setStrokeWidth(actThickness);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inPreferredConfig = Bitmaps.getBestBitmapConfig(getResources());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			opt.inMutable = true;
		}

		Bitmap bitmap = null;
		try {
			// Math.rint rounds halves to even, so a width of 120.5 gives 120 and 120.6 gives 121.
			int signatureWidth = (int) Math.rint(signArea.width());
			int signatureHeight = (int) Math.rint(signArea.height());
			Bitmaps.dumpBitmap(null);
			bitmap = Bitmap.createBitmap(signatureWidth, signatureHeight,
					opt.inPreferredConfig);
			bitmap.eraseColor(Color.TRANSPARENT);
			canvas.setBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			// On allocation failure a dialog with id 2 is shown and null returned, which the
			// accept handler turns into an error result.
			showDialog(2);
			return signatureImage;
		}

		Packet[] packetArray = signatureDataContainer.getSignatureData();
		// Coordinates are edited on new Packet objects so the container's own array entries keep
		// their values.
		Packet[] tempArray = new Packet[packetArray.length];
		for (int i = 0; i < tempArray.length; i++) {
			tempArray[i] = new Packet(packetArray[i]);
		}

		int areaHeight = signatureDataContainer.getDeviceInfo().SignatureArea
				.getHeight();
		// Flips Y within the signature area height and then shifts by the area origin; e.g. area
		// height 400, packet (150, 100), signArea left 50 top 250: y becomes 300 then 50, x
		// becomes 100.
		for (int i = 0; i < tempArray.length; i++) {
			// adjust coords to update start position for paint action
			// revert y coords, so that the image is correct
			tempArray[i].setYF(areaHeight - tempArray[i].getYF());
			tempArray[i].setXF(tempArray[i].getXF() - signArea.left);
			tempArray[i].setYF(tempArray[i].getYF() - signArea.top);
		}

		List<Packet> packetList = Arrays.asList(tempArray);
		ArrayList<Packet> packetListTmp = new ArrayList<Packet>(packetList);

		final int sigColors[] = sigView.getSignatureColorsWithIntArray();

		// Per-packet colours are used only when there is exactly one per packet; otherwise every
		// packet gets the colour preference, so 3 packets with 2 colours all use the default.
		int[] colors;
		// ensure to have enough colors
		if (sigColors != null && sigColors.length == packetArray.length) {
			colors = sigColors;
		} else {
			colors = new int[packetArray.length];
			final int defaultSigColor = Color.parseColor(preferences.getString(
					getString(R.string.pref_key_sigcolor),
					getString(R.string.pref_default_sigcolor)));
			for (int i = 0; i < packetArray.length; i++) {
				colors[i] = defaultSigColor;
			}
		}
		Draw.rePaintSignature(canvas, paint, path, packetListTmp, colors,
				actThickness, 0.0f, 0.0f);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

		signatureImage = Base64.encode(outputStream.toByteArray());

		return signatureImage;
	}

	@Override
	public void handleSetSignTaskResultAsyncTaskResult(
			AbstractWebServiceResult result) {
		if (result != null) {
			try {
				if (result instanceof SetSignTaskResultResult) {
					SetSignTaskResultResult setSignTaskResultResult = (SetSignTaskResultResult) result;
					if (setSignTaskResultResult.isSuccess()) {
						this.signatureSent = true;
						requestSignTask(false, true);
					} else {
						finishWithError(setSignTaskResultResult.getErrorCode(),
								setSignTaskResultResult.getErrorMessage(), true);
					}
					setSignTaskTask = null;
				} else if (result instanceof ErrorResult) {
					ErrorResult errorResult = (ErrorResult) result;

					Log.w(SignOnPhoneActivity.DEBUG_TAG, "Error result: " + errorResult.getError());
					finishWithError(errorResult.getError(), errorResult.getErrorMessage(), true);
					setSignTaskTask = null;
				} else {
					Log.w(SignOnPhoneActivity.DEBUG_TAG, "Unknown result form server");
					finishWithError(
									getString(R.string.signonphone_dialog_title_error),
									getString(R.string.signonphone_dialog_text_unknown_server_error), true);
				}
			} catch (Exception e) {
				Log.w(SignOnPhoneActivity.DEBUG_TAG, "Error occuried, please try again: " + e);
				finishWithError(
						getString(R.string.signonphone_dialog_title_error),
						getString(R.string.signonphone_dialog_text_unknown_error), true);
			}
		}

		setSignTaskTask = null;
	}

	/**
	 * Starts a GetSignTask request unless one is still running; a new WebService with the optional
	 * Authorization header is built for each request.
	 */
	private void requestSignTask(boolean setupSigningView, boolean checkTokenOnly) {
		if (this.getSignTaskTask == null
				|| this.getSignTaskTask.getStatus() == AsyncTask.Status.FINISHED) {
			WebService webService = new WebService(customer.mCustomerURL,
					networkTimeout, debug);
			if (useCredentials) {
				Map<String, String> headerProps = new HashMap<String, String>();
				headerProps.put("Authorization", username + ":" + password);
				webService
						.setRequestHeaderPropertiesAndCustomQueryParams(headerProps, null);
			}
			this.getSignTaskTask = new ConfigChangeAwareGetSignTaskAsyncTask(
					this, webService, token, setupSigningView,
							checkTokenOnly);
			this.getSignTaskTask.setListener(this);
			this.getSignTaskTask.execute();
		}
	}

	@Override
	public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result,
			boolean setupSigningView, boolean checkTokenOnly) {
		if (result != null) {
			try {
				if (result instanceof GetSignTaskResult) {
					GetSignTaskResult getSignTaskResult = (GetSignTaskResult) result;
					if (getSignTaskResult.isSuccess()) {
						if (getSignTaskResult.tokenExists()) {
							// Token checks never touch the view; after an upload they only restart
							// task polling.
							if (checkTokenOnly) {
								if (signPollTimer == null && signatureSent) {
									signatureSent = false;
									startSignPolling();
								}
								return;
							}

							if (getSignTaskResult.hasDescription()) {
								if (setupSigningView) {
									sigView.setBackgroundImagePath(FileHandling
											.generateSignOnPhoneSigViewBackgroundImage(
													this, token,
													Base64.decode(getSignTaskResult.getSigningBackgroundImage())));
									// The server sends the area as [x, y, width, height]; e.g.
									// [100, 200, 300, 80] becomes RectF(100, 200, 400, 280).
									sigView.setSignRectDoc(new RectF(
											getSignTaskResult.getSigningAreaInPixelsFromUpperLeft()
													.get(0),
											getSignTaskResult.getSigningAreaInPixelsFromUpperLeft()
													.get(1),
											getSignTaskResult.getSigningAreaInPixelsFromUpperLeft()
													.get(0)
													+ getSignTaskResult.getSigningAreaInPixelsFromUpperLeft()
															.get(2),
											getSignTaskResult.getSigningAreaInPixelsFromUpperLeft()
													.get(1)
													+ getSignTaskResult.getSigningAreaInPixelsFromUpperLeft()
															.get(3)));
									sigView.setSignViewToMiddle(true);

									bindingXml = getSignTaskResult
											.getBindingXml();
									biometricCertificate = getSignTaskResult
											.getBiometricEncryptionCertificate();
									texts = getSignTaskResult.getTexts();
									creationTicks = getSignTaskResult
											.getCreationTicks();


									// The view is reset for the new task and shown, and token
									// polling is restarted with a new timer.
									sigView.reset();
									progressInfoText.setText("");
									progressContainer.setVisibility(View.INVISIBLE);
									sigView.setVisibility(View.VISIBLE);
									sigView.setEnabled(true);

									if (tokenPollTimer != null) {
										tokenPollTimer.cancel();
										tokenPollTimer.purge();
										tokenPollTimer = null;
									}
									startTokenPolling();
								} else {
									// A poll found a task: polling stops and a second request with
									// setupSigningView loads it.
									if (signPollTimer != null) {
										signPollTimer.cancel();
										signPollTimer.purge();
										signPollTimer = null;
									}

									// Cleared first so the guard in requestSignTask does not see
									// the task that is delivering this result.
									getSignTaskTask = null;
									requestSignTask(true, false);
									return;
								}
							} else {
								progressInfoText
										.setText(getString(R.string.signonphone_text_view_progress_waiting_for_task));
							}
						} else {
							stopTimers();

							// Token gone during a token check is an error that keeps the token;
							// token gone during task polling is reported with the success texts
							// and no token.
							if (checkTokenOnly) {
								finishWithError("Token does not exist anymore",
										getString(R.string.signonphone_dialog_text_token_does_not_exist_anymore, token),
										true);
							} else {
								finishWithError(getString(R.string.signonphone_dialog_title_success),
									getString(R.string.signonphone_dialog_text_success_signatures),
									false);
							}
						}
					} else {
						stopTimers();

						finishWithError(getSignTaskResult.getErrorCode(),
								getSignTaskResult.getErrorMessage(), true);
					}
					getSignTaskTask = null;
				} else if (result instanceof ErrorResult) {
					stopTimers();

					ErrorResult errorResult = (ErrorResult) result;
					Log.w(SignOnPhoneActivity.DEBUG_TAG, "Error result: " + errorResult.getError());
					finishWithError(errorResult.getError(), errorResult.getErrorMessage(), true);
				} else {
					if (signPollTimer != null) {
						signPollTimer.cancel();
						signPollTimer.purge();
						signPollTimer = null;
					}
					if (tokenPollTimer != null) {
						tokenPollTimer.cancel();
						tokenPollTimer.purge();
						tokenPollTimer = null;
					}
					Log.w(SignOnPhoneActivity.DEBUG_TAG, "Unknown result form server");
					finishWithError(
							getString(R.string.signonphone_dialog_title_error),
							getString(R.string.signonphone_dialog_text_unknown_server_error), true);
				}
			} catch (Exception e) {
				stopTimers();

				Log.w(SignOnPhoneActivity.DEBUG_TAG, "Error occuried, please try again: " + e);
				finishWithError(
						getString(R.string.signonphone_dialog_title_error),
						getString(R.string.signonphone_dialog_text_unknown_error), true);
			}

		}

		getSignTaskTask = null;
	}

	/**
	 * Builds the result Intent from the code and message; with includeToken false the token extra
	 * is put as null.
	 */
	private void finishWithError(String errorCode, String errorMessage, boolean includeToken) {
		Intent signResultData = new Intent();
		signResultData.putExtra(INTENT_BUNDLE_ERROR_CODE, errorCode);
		signResultData.putExtra(INTENT_BUNDLE_ERROR_MESSAGE, errorMessage);
		signResultData.putExtra(INTENT_BUNDLE_TOKEN, includeToken ? this.token : null);
		finishWithResult(signResultData);
	}

	/**
	 * Called to "thaw" re-created object with all data temporarily stored inside
	 * this hash map.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();

		ArrayList<Packet> packets = sigView.getSignaturePackets();
		if (packets != null)
			hashMap.put("packets", packets);

		ArrayList<Integer> signatureColorsList = sigView.getSignatureColors();
		if (signatureColorsList != null)
			hashMap.put("signatureColors", signatureColorsList);

		if (sigView.getSignRectScreenLast() != null
				&& !sigView.getSignRectScreenLast().isEmpty())
			hashMap.put("signrectscreenlast",
					sigView.getSignRectScreenLast());
		if (sigView.getSignRectDoc() != null && !sigView.getSignRectDoc().isEmpty())
			hashMap.put("signrectdoc", sigView.getSignRectDoc());

		hashMap.put("FirstPointAllowed", sigView.isFirstPointAllowed());
		hashMap.put("TimeReady4TouchEvents", sigView.getTimeReady4TouchEvents());
		hashMap.put("isAnyPenSupported", sigView.getIsAnyPenSupported());

		return hashMap;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Timers are stopped before the view is released so no tick calls requestSignTask
		// afterwards.
		stopTimers();
		// Bitmaps are released only when the Activity is truly finishing, not on a configuration
		// change.
		if (isFinishing()) {
			// We're finishing, so clean up.
			backgroundBitmap = Bitmaps.dumpBitmap(backgroundBitmap);
			Bitmaps.dumpBitmap(sigView.getBackgroundBitmap());
			Bitmaps.dumpBitmap(sigView.getGrayBackgroundBitmap());
			Bitmaps.dumpBitmap(sigView.getDocumentBackgroundBitmap());
			Bitmaps.dumpBitmap(sigView.getSignRectBackgroundBitmap());
		}

		backgroundBitmap = null;
		recycleViewTree(sigView);
		sigView = null;
	}

	/**
	 * Clears the drawable references of the given view tree so that the
	 * bitmaps can be released.
	 */
	private void recycleViewTree(View v) {
		// recurse into children
		try {
			// Recursion relies on the ViewGroup cast; for a leaf view the cast throws and is
			// swallowed, so only the background clearing below runs for it.
			if (v != null) {
				ViewGroup vg = (ViewGroup) v;
				int childCount = vg.getChildCount();
				for (int i = 0; i < childCount; i++) {
					recycleViewTree(vg.getChildAt(i));
				}
			}
		} catch (Exception e) {
		}

		// clear background drawable
		try {
			v.setBackgroundDrawable(null);
		} catch (Exception e) {
		}

		// clear image source
		try {
			// Non-ImageView views fail this cast and the exception is ignored, so only image views
			// lose their image drawable.
			ImageView iv = (ImageView) v;
			iv.setImageDrawable(null);
			iv.setBackgroundDrawable(null);
		} catch (Exception e) {
		}
	}

	/**
	 * On a spinner selection, recolours the shown label with the customer text colour and sets
	 * SigView's pen colour from the values array at the same position.
	 */
	private final class SignatureColorSelectedListener implements
			AdapterView.OnItemSelectedListener {
		private SignOnPhoneCaptureSignature captureSignature = SignOnPhoneCaptureSignature.this;

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			TextView tv = (TextView) arg0
					.findViewById(R.id.spinner_signature_color_textview);
			tv.setTextColor(this.captureSignature.customer.mSigButtonText);
			String[] colors = captureSignature.getResources().getStringArray(
					R.array.signature_colorValuesArray);
			captureSignature.sigView.setSignatureColor(Color
					.parseColor(colors[arg2]));
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * Callbacks for other request types; this screen never starts those requests, so they do
	 * nothing.
	 */
	@Override
	public void handleAsyncTaskResult(WebServiceResult resultData) {
		// Nothing to do
		
	}

	@Override
	public void handleImageAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType resultData) {
		// Nothing to do
		
	}

	@Override
	public void handleTemplateDownloadAsyncTaskResult(
			TemplateDownloadReturnType result) {
		// Nothing to do
		
	}

	@Override
	public void handleDocumentUploadAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		// Nothing to do
	}

	@Override
	public void handleDocumentSyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		// Nothing to do
	}

	@Override
	public void handleEnrollmentTaskResult(AbstractWebServiceResult result) {
		// Nothing to do
	}

	@Override
	public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
		// Nothing to do
	}

	@Override
	public void handleAddBioUserResult(AbstractWebServiceResult result) {
		// Nothing to do
	}

	@Override
	public void handleGetUserInformationResult(AbstractWebServiceResult result) {
		// Nothing to do
	}

	@Override
	public void handleAddProfileResult(AbstractWebServiceResult result) {
		// Nothing to do
	}

	@Override
	public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
		// Nothing to do
	}

	@Override
	public void handleTaskProgress(String status, int progress) {
		// Nothing to do
	}

	@Override
	public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
		// Nothing to do
	}

	@Override
	public void handleGetWorkstepInfoAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		// Nothing to do
	}

	@Override
	public void handleCreateWorkstepAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		// Nothing to do
	}

	@Override
	public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result) {
		// Nothing to do
	}

	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		// Nothing to do
	}

	@Override
	public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
		// Nothing to do
	}
	
	@Override
	public void handleLoadMappingLogoAsyncTaskResult(byte[] logo) {
		// Nothing to do
	}
	
	@Override
	public void handleGetPDFFileWithIdChunkAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		// Nothing to do
	}
}
