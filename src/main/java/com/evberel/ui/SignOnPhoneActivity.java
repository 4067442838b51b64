/*
 * Drives a token-based signing flow: it loads a customer list from a fixed server, applies the
 * chosen customer's colours and logo, then turns a typed or scanned token into a signing task.
 * Every network step runs as one background task stored in currentTask, and a new request starts
 * only when that field is null or its task has finished. Each task reports back through a listener
 * callback, which may chain the next request: the version check leads to the sign-task request,
 * and that opens the capture screen. The callbacks clear currentTask so that later requests can
 * start. Customer choice and credentials live in default shared preferences, and changes to them
 * reach the activity through the registered change listener.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.ErrorHandler;
import com.evberel.helper.CheckString;
import com.evberel.helper.FileHandling;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.Customer;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.GetVersionResult;
import com.evberel.webservice.result.LoadMappingResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetSignTaskAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetVersionAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareLoadMappingAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareLoadMappingLogoAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.kobjects.base64.Base64;

/**
 * Main screen for entering a token and handing the resulting sign task to the capture activity,
 * acting as the listener for every background task it starts.
 */
@SuppressLint("NewApi")
public class SignOnPhoneActivity extends ActionBarActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		ConfigChangeAwareAsyncTaskListener {

	/**
	 * 
	 * Enum class for server versions
	 * 
	 */
	public enum ServerVersion {
		V1, V2;

		/**
		 * Reads the major number before the first dot: "2.5.1" gives "2" and V2, "3.0" reaches the
		 * default and gives V1, "x.1" fails to parse and also gives V1.
		 */
		public static ServerVersion getVersion(String version) {
			int intVersion = 1;
			// A string with no dot makes indexOf return -1, so substring throws here; the parse
			// fallback below does not catch that.
			String versionPrefix = version.substring(0, version.indexOf("."));
			try {
				intVersion = Integer.parseInt(versionPrefix);
			} catch (NumberFormatException e) {
				intVersion = 1;
			}

			switch (intVersion) {
			case 1:
				return V1;
			case 2:
				return V2;

			// Any major number other than 1 or 2 is treated as V1.
			default:
				return V1;
			}
		}
	}

	// intent bundle keys
	public static final String BACKGROUND_IMAGE_DIR = "bg_images";
	/**
	 * The same key is used to save and restore the token in the instance state bundle.
	 */
	public static final String LASTCONFIG_token = "token";
	public static String DEBUG_TAG = "SignOnPhone";
	/**
	 * Set from onCreate, so getAppContext returns null until an instance of this activity has been
	 * created.
	 */
	private static Context appContext = null;
	// server version
	private static ServerVersion serverVersion = null;

	/**
	 * Extra name and value sent with the scan intent to ask for QR-only scanning.
	 */
	private final static String SCANMODE = "SCAN_MODE";
	private final static String QRMODE = "QR_CODE_MODE";

	/**
	 * The two request codes must stay different, because onActivityResult uses them to tell a scan
	 * result (0) from a capture result (1).
	 */
	protected final static int zxingActivityRequestCode = 0;
	private static int captureRequestCode = 1;

	// the 'active' token
	private String token;
	// settings
	private String customerUrl;
	/**
	 * Names from the last successful mapping load, in server order; passed to the settings screen
	 * and null before the first load.
	 */
	private ArrayList<String> customerNames;
	private boolean useCredentials;
	private String username;
	private String password;
	private String serverUrl;
	/**
	 * Only a starting value; onCreate replaces it with the network timeout string from resources,
	 * read as milliseconds here.
	 */
	private int timeout = 30 * 1000;
	private boolean debugMode = false;
	/**
	 * Updated by the global layout listener; used only to choose where the "no token" toast
	 * appears.
	 */
	private boolean keyboardVisible = false;
	// qr scan
	private boolean qrScanInProgress = false;

	// UI references
	// views
	private View rootContainer;
	private ProgressBar mappingProgressBar;
	/**
	 * Holds the progress indicator shown while a token request runs; the code always shows either
	 * this or tokenSubContainer.
	 */
	View progressTokenContainer;
	View tokenSubContainer;
	// UI elements
	private EditText tokenEditText;
	private ImageButton acceptTokenButton;
	private Button retryButton;
	private ImageView customerImageView;

	// Error handler
	private ErrorHandler errorHandler;

	// Other WebService or background related objects
	private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> currentTask = null;
	/**
	 * Mapping entry for the selected customer; it stays null until a stored or picked name
	 * matches, and requestLogo, loadOfflineLogo and applyCustomerBranding read its fields without
	 * a null check.
	 */
	private Customer customer;
	private FragmentManager fragmentManager;
	
	// hit the hardware backButton twice to terminate the app
	private int backPressCount;

	/**
	 * Builds the three listeners here; they touch views only when invoked, which happens after
	 * onCreate has found those views.
	 */
	public SignOnPhoneActivity() {
		/*
		 * define an own editorActionListener for the Editfield.
		 */
		tokenEditorActionListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Reacts to the Done IME action or to a hardware Enter key release; every other
				// action is returned as unhandled so the editor handles it normally.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_UP && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					token = tokenEditText.getText().toString();
					boolean tokenFilledIn = false;
					if (token != null && !token.isEmpty()) {
						tokenFilledIn = true;
					} else {
						// With the keyboard open the toast is moved to the top, 20 pixels down, so
						// the keyboard does not cover it.
						if (keyboardVisible) {
							Toast not_valid_input = Toast
									.makeText(
											SignOnPhoneActivity.this,
											getString(R.string.signonphone_toast_message_no_token_available),
											Toast.LENGTH_SHORT);
							not_valid_input.setGravity(Gravity.TOP, 0, 20);
							not_valid_input.show();
						} else {
							Toast not_valid_input = Toast
									.makeText(
											SignOnPhoneActivity.this,
											getString(R.string.signonphone_toast_message_no_token_available),
											Toast.LENGTH_SHORT);
							not_valid_input.show();
						}
					}

					if (tokenFilledIn) {
						// Swaps the token form for the progress view before the request starts, so
						// the form cannot be submitted again while it is hidden.
						SignOnPhoneActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								tokenSubContainer.setVisibility(View.INVISIBLE);
								progressTokenContainer
										.setVisibility(View.VISIBLE);
							}
						});
						InputMethodManager imm = (InputMethodManager) getAppContext()
								.getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								rootContainer.getApplicationWindowToken(), 0);

						// Only one background task may run at a time; while one is running, the
						// user gets the "still running" toast and no request is made.
						if (currentTask == null
								|| currentTask.getStatus() == Status.FINISHED) {

							WebService webService = new WebService(
									customerUrl, timeout, debugMode);
							// When credentials are enabled, the Authorization header is the
							// username and password joined by a colon, for example "alice:pw1".
							if (useCredentials) {
								HashMap<String, String> requestHeaderProperties = new HashMap<String, String>();
								requestHeaderProperties.put(
										"Authorization",
										username + ":" + password);
								webService
										.setRequestHeaderPropertiesAndCustomQueryParams(
												requestHeaderProperties, null);
							}

							// A token request always begins with the version check on the customer
							// URL; handleGetVersionAsyncTaskResult then sends the token itself.
							currentTask = new ConfigChangeAwareGetVersionAsyncTask(
									SignOnPhoneActivity.this, webService);
							currentTask.setListener(SignOnPhoneActivity.this);
							currentTask.execute();
						} else {
							Toast.makeText(
									getAppContext(),
									getString(R.string.signonphone_toast_message_webservice_still_running),
									Toast.LENGTH_SHORT).show();
						}
					}

					// Returns true for Done or Enter even when the token is empty, so the key
					// event is consumed in both cases.
					return true;
				}
				return false;
			}
		};

		// define a click listener for the accept token button
		acceptTokenClickListener = new View.OnClickListener() {
			// Runs the same steps as the editor listener, so a change to one of them must be
			// copied to the other and to the scan-result handler.
			public void onClick(View v) {

				// hide virtual keyboard and get token
				token = tokenEditText.getText().toString();
				boolean tokenFilledIn = false;
				if (token != null && !token.isEmpty()) {
					tokenFilledIn = true;
				} else {
					if (keyboardVisible) {
						Toast not_valid_input = Toast
								.makeText(
										SignOnPhoneActivity.this,
										getString(R.string.signonphone_toast_message_no_token_available),
										Toast.LENGTH_SHORT);
						not_valid_input.setGravity(Gravity.TOP, 0, 20);
						not_valid_input.show();
					} else {
						Toast not_valid_input = Toast
								.makeText(
										SignOnPhoneActivity.this,
										getString(R.string.signonphone_toast_message_no_token_available),
										Toast.LENGTH_SHORT);
						not_valid_input.show();
					}
				}

				if (tokenFilledIn) {
					SignOnPhoneActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							tokenSubContainer.setVisibility(View.INVISIBLE);
							progressTokenContainer.setVisibility(View.VISIBLE);
						}
					});
					InputMethodManager imm = (InputMethodManager) getAppContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							rootContainer.getApplicationWindowToken(), 0);

					if (currentTask == null
							|| currentTask.getStatus() == Status.FINISHED) {

						WebService webService = new WebService(customerUrl,
								timeout, debugMode);
						if (useCredentials) {
							HashMap<String, String> requestHeaderProperties = new HashMap<String, String>();
							requestHeaderProperties.put("Authorization",
										username+":"+password);
							webService
									.setRequestHeaderPropertiesAndCustomQueryParams(
											requestHeaderProperties, null);
						}

						currentTask = new ConfigChangeAwareGetVersionAsyncTask(
								SignOnPhoneActivity.this, webService);
						currentTask.setListener(SignOnPhoneActivity.this);
						currentTask.execute();
					} else {
						Toast.makeText(
								getAppContext(),
								getString(R.string.signonphone_toast_message_webservice_still_running),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		// Hides the retry button before the mapping request again; the failure branches of the
		// mapping handler show it again.
		retryClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				retryButton.setVisibility(View.INVISIBLE);
				requestCustomerMapping();
			}
		};
	}

	/**
	 * 
	 * Sets up the UI, reads the settings and requests the customer mapping.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before anything else so the base activity can restore its own state before the
		// views are looked up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signonphone_main);

		// make the activity´s context accessible in the entire application
		appContext = getApplicationContext();

		// fragment manager is created
		setFragmentManager();

		// get shared preferences
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The mapping server URL comes only from resources and is not read from preferences, so
		// changing settings never changes it.
		serverUrl = getString(R.string.pref_default_signonphone_server_url);
		username = defaultSharedPreferences.getString(
				getString(R.string.pref_key_signonphone_server_username),
				getString(R.string.pref_default_signonphone_server_username));
		password = defaultSharedPreferences.getString(
				getString(R.string.pref_key_signonphone_server_password),
				getString(R.string.pref_default_signonphone_server_password));
		useCredentials = defaultSharedPreferences
				.getBoolean(
						getString(R.string.pref_key_signonphone_server_use_credentials),
						this.getResources()
								.getBoolean(
										R.bool.pref_default_signonphone_server_use_credentials));
		String localTimeoutString = getResources().getString(
				R.string.pref_default_network_timeout);
		// Throws NumberFormatException if the resource string is not a plain integer.
		timeout = Integer.valueOf(localTimeoutString);
		debugMode = getResources().getBoolean(R.bool.pref_default_debug);

		// Initialize the error handler
		errorHandler = new ErrorHandler(this);

		// find UI references
		tokenEditText = (EditText) findViewById(R.id.editTextToken);
		tokenEditText.setOnEditorActionListener(tokenEditorActionListener);
		// Keeps the editor out of full-screen landscape input mode, so the rest of the screen
		// stays visible while typing.
		tokenEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		acceptTokenButton = (ImageButton) findViewById(R.id.AcceptTokenButton);
		acceptTokenButton.setOnClickListener(acceptTokenClickListener);
		retryButton = (Button) findViewById(R.id.RetryLoadingButton);
		retryButton.setOnClickListener(retryClickListener);

		// progress boxes which are shown for loading the customer information
		rootContainer = findViewById(R.id.signOnPhoneRootContainer);
		progressTokenContainer = findViewById(R.id.progressTokenContainer);
		tokenSubContainer = findViewById(R.id.tokenSubContainer);

		customerImageView = (ImageView) findViewById(R.id.imageViewCustomer);
		mappingProgressBar = (ProgressBar) findViewById(R.id.progressBarLoadingMapping);

		// register for changes in shared preferences
		defaultSharedPreferences
				.registerOnSharedPreferenceChangeListener(SignOnPhoneActivity.this);

		// check if the virtual keyboard is open. On layout change (also opening
		// the keyboard)
		// this method is called.
		final SignOnPhoneActivity thisAct = this;
		// Runs on every layout pass, including the one caused by the soft keyboard opening or
		// closing.
		rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						int heightDiff = rootContainer.getRootView()
								.getHeight() - rootContainer.getHeight();
						// A gap of more than 100 pixels between the root view and the container is
						// taken to mean the keyboard is shown; for example, 1920 against 1200
						// gives 720.
						thisAct.keyboardVisible = heightDiff > 100;
					}
				});

		// custom OnSaveInstanceState
		if (savedInstanceState != null) {
			// Restores the token kept by onSaveInstanceState; the edit text itself is not refilled
			// here.
			token = savedInstanceState.getString(LASTCONFIG_token);
		}

		// call webservice to get mapping for specific customer
		requestCustomerMapping();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Hides the token progress view whenever the activity becomes visible again, for example
		// after the capture screen closes.
		progressTokenContainer.setVisibility(View.INVISIBLE);
		// Also hands the fragment manager to the error handler, which is still null when onCreate
		// calls this method.
		setFragmentManager();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 
	 * Deletes the stored background images.
	 */
	@Override
	protected void onDestroy() {
		// The listener is removed first, so preference changes made during teardown no longer
		// reach this activity.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		File bgImageDir = this.getDir(BACKGROUND_IMAGE_DIR, Context.MODE_PRIVATE);
		File[] bgImageFiles = bgImageDir.listFiles();
		// listFiles returns null when the directory cannot be listed, so nothing is deleted in
		// that case.
		if(bgImageFiles != null)
		{
			for (File currentFile : bgImageFiles) {
				if (currentFile.exists()) {
					currentFile.delete();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.signonphone, menu);
		return true;
	}

	/**
	 * this is the method after the user selected an operation
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int selid = item.getItemId();
		Intent scanIntent = null;
		// The scanner is started through an intent limited to this app's own package, so it must
		// resolve to an activity bundled with the app.
		if (selid == R.id.opt_qrcode) { // QR-CODE Scan Intent
			// This flag stops a second scan from starting until onActivityResult clears it for any
			// scan result.
			if (!qrScanInProgress) {
				qrScanInProgress = true;
				scanIntent = new Intent("com.google.zxing.client.android.SCAN");
				scanIntent.setPackage(this.getPackageName());
				scanIntent.putExtra(SCANMODE, QRMODE);
				startActivityForResult(scanIntent, zxingActivityRequestCode);
			}
		} else if (selid == R.id.opt_prefs) {
			// The settings screen receives the loaded customer names and the current name, or null
			// if no customer is selected yet.
			Intent sgonpSettingsIntent = new Intent(this,
					SignOnPhoneSettingsActivity.class);
			// set customer name list and current customer name
			sgonpSettingsIntent.putStringArrayListExtra("customerNames",
					customerNames);
			sgonpSettingsIntent.putExtra("currentCustomerNames",
					customer == null ? null : customer.mCustomerName);
			// start intent
			startActivity(sgonpSettingsIntent);
		} else if (selid == R.id.opt_about) {
			GenericSimpleDialog.showGenericDialog(this, fragmentManager,
					GenericSimpleDialog.DialogType.ABOUT);
		}

		// The base class result is returned for every item, including the ones handled above.
		boolean ret = super.onOptionsItemSelected(item);

		return ret;
	}

	/**
	 * 
	 * Keeps the token across configuration changes.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns a map holding only the token under the key "token".
		HashMap<String, Object> objectlist = new HashMap<String, Object>();
		// add token
		objectlist.put("token", token);

		return objectlist;
	}

	/**
	 * Stores the token in the instance state bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle b) {
		// Saves the token before calling super, under the same key that onCreate reads.
		b.putString(LASTCONFIG_token, token);
		super.onSaveInstanceState(b);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Result from the capture activity: the token form is shown again whatever the outcome.
		if (requestCode == captureRequestCode) {
			tokenSubContainer.setVisibility(View.VISIBLE);
			progressTokenContainer.setVisibility(View.INVISIBLE);

			// A cancelled capture may return the token and an error; both a code and a message
			// must be present for the error dialog to show.
			if (resultCode == RESULT_CANCELED) {
				if (intent != null) {
					String token = intent
							.getStringExtra("intent_bundle_token");
					this.token = token;
					if (token != null) {
						tokenEditText.setText(token);
					} else {
						// A returned token of null clears the field rather than leaving the old
						// text.
						tokenEditText.setText("");
					}
					String errorCode = intent
							.getStringExtra("intent_error_code");
					String errorMessage = intent
							.getStringExtra("intent_error_message");
					if (errorCode != null && errorMessage != null) {
						showErrorDialog(errorCode, errorMessage);
					}
				}
			} else {
				// any other result resets the token
				token = null;
				tokenEditText.setText("");
			}
		} else {
			// Result of the QR scan. On success the scanned text becomes the token, and the same
			// request chain as the accept button runs, here on the UI thread.
			if (requestCode == zxingActivityRequestCode) {
				if (resultCode == RESULT_OK) {
					// The scanned text is written into the field first, so the block below reads
					// it back exactly as a typed token would be read.
					tokenEditText.setText(intent
							.getStringExtra("SCAN_RESULT"));

					final SignOnPhoneActivity thisAct = this;

					thisAct.runOnUiThread(new Runnable() {
						public void run() {
							boolean tokenFilledIn = false;
							thisAct.token = tokenEditText.getText().toString();
							if (thisAct.token != null
									&& !thisAct.token.isEmpty()) {
								tokenFilledIn = true;
							} else {
								if (keyboardVisible) {
									Toast not_valid_input = Toast
											.makeText(
													thisAct,
													getString(R.string.signonphone_toast_message_no_token_available),
													Toast.LENGTH_SHORT);
									not_valid_input.setGravity(Gravity.TOP, 0,
											20);
									not_valid_input.show();
								} else {
									Toast not_valid_input = Toast
											.makeText(
													thisAct,
													getString(R.string.signonphone_toast_message_no_token_available),
													Toast.LENGTH_SHORT);
									not_valid_input.show();
								}
							}

							if (tokenFilledIn) {
								thisAct.runOnUiThread(new Runnable() {
									public void run() {
										tokenSubContainer
												.setVisibility(View.INVISIBLE);
										progressTokenContainer
												.setVisibility(View.VISIBLE);
									}
								});
								InputMethodManager imm = (InputMethodManager) getAppContext()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										rootContainer
												.getApplicationWindowToken(),
										0);

								// Follows the same single-task rule as the typed-token path: a
								// scan that arrives while a task is running only shows the toast.
								if (thisAct.currentTask == null
										|| thisAct.currentTask.getStatus() == Status.FINISHED) {

									WebService webService = new WebService(
											thisAct.customerUrl, timeout,
											debugMode);
									if (thisAct.useCredentials) {
										HashMap<String, String> requestHeaderProperties = new HashMap<String, String>();
										requestHeaderProperties.put(
												"Authorization",
												thisAct.username+":"+thisAct.password);
										webService
												.setRequestHeaderPropertiesAndCustomQueryParams(
														requestHeaderProperties,
														null);
									}

									currentTask = new ConfigChangeAwareGetVersionAsyncTask(
											thisAct, webService);
									currentTask.setListener(thisAct);
									currentTask.execute();
								} else {
									Toast.makeText(
											getAppContext(),
											getString(R.string.signonphone_toast_message_webservice_still_running),
											Toast.LENGTH_SHORT).show();
								}
							}

						}

					});
				} else if (resultCode == RESULT_CANCELED) {
					// A cancelled scan only shows a toast and leaves the token field unchanged.
					Toast.makeText(
							appContext,
							getString(R.string.signonphone_dialog_text_qr_code_scanner),
							Toast.LENGTH_SHORT).show();
				}
				// Cleared for every result with this request code, so a new scan can start after
				// success, cancel or any other result.
				qrScanInProgress = false;
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {

		// Changing the customer key reloads the whole mapping; the credential keys only refresh
		// their fields, and every other key is ignored.
		if (key.equals(getString(R.string.pref_key_signonphone_customer))) {
			requestCustomerMapping();
		} else {
			// The new credential values take effect on the next request; a task that has already
			// started keeps the header it was built with.
			if (key.equals(getString(R.string.pref_key_signonphone_server_use_credentials))) {
				useCredentials = sharedPreferences
						.getBoolean(
								getString(R.string.pref_key_signonphone_server_use_credentials),
								this.getResources()
										.getBoolean(
												R.bool.pref_default_signonphone_server_use_credentials));
			} else {
				if (key.equals(getString(R.string.pref_key_signonphone_server_password))) {
					password = sharedPreferences
							.getString(
									getString(R.string.pref_key_signonphone_server_password),
									getString(R.string.pref_default_signonphone_server_password));

				} else {
					if (key.equals(getString(R.string.pref_key_signonphone_server_username))) {
						username = sharedPreferences
								.getString(
										getResources()
												.getString(
														R.string.pref_key_signonphone_server_username),
										getString(R.string.pref_default_signonphone_server_username));
					}
				}
			}
		}
	}

	/**
	 * Starts the mapping download against serverUrl and shows the mapping progress bar;
	 * handleLoadMappingAsyncTaskResult receives the result.
	 */
	private void requestCustomerMapping() {

		if (currentTask == null || currentTask.getStatus() == Status.FINISHED) {

			this.mappingProgressBar.setVisibility(View.VISIBLE);
			WebService webService = new WebService(serverUrl, timeout, debugMode);
			if (useCredentials) {
				HashMap<String, String> requestHeaderProperties = new HashMap<String, String>();
				requestHeaderProperties.put("Authorization",
						username+":"+password);
				webService.setRequestHeaderPropertiesAndCustomQueryParams(
						requestHeaderProperties, null);
			}

			currentTask = new ConfigChangeAwareLoadMappingAsyncTask(this,
					webService);
			currentTask.setListener(this);
			currentTask.execute();
		} else {
			Toast.makeText(getAppContext(),
					getString(R.string.signonphone_toast_message_webservice_still_running),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Applies the customer list: it reuses the stored customer when it is found, otherwise it asks
	 * the user to pick one, and it shows the retry button on every failure path.
	 */
	@Override
	public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
		// Remembers which task delivered this result, so currentTask is only cleared if no newer
		// task has replaced it meanwhile.
		ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mappingTask = currentTask;
		if (result != null) {
			try {
				if (result instanceof LoadMappingResult) {
					LoadMappingResult loadMappingResult = (LoadMappingResult) result;
					if (!loadMappingResult.mErrorOccured) {
						SharedPreferences defaultSharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(this);
						String oldCustomer = defaultSharedPreferences
								.getString(
										getResources()
												.getString(
														R.string.pref_key_signonphone_customer),
										null);
						final List<Customer> customers = loadMappingResult.mCustomers;

						// Matches by exact name against the stored preference; when nothing
						// matches, customer keeps any value from an earlier load.
						for (int i = 0; i < customers.size(); i++) {
							if (customers.get(i).mCustomerName
									.equals(oldCustomer)) {
								customer = customers.get(i);
								break;
							}
						}

						this.customerNames = new ArrayList<String>();
						for (int i = 0; i < customers.size(); i++) {
							customerNames
									.add(customers.get(i).mCustomerName);
						}

						retryButton.setVisibility(View.INVISIBLE);
						// Both a stored name and a resolved customer are needed to skip the
						// picker; with no stored name the picker is shown even if customer is set.
						if (customer != null && oldCustomer != null) {
							customerUrl = customer.mCustomerURL;
							applyCustomerBranding();
						} else {
							// create popup list
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							// The picker cannot be dismissed, so the user must choose a customer
							// before the screen can be used.
							builder.setCancelable(false);
							builder.setTitle(getString(R.string.dialog_select_customer_title));
							final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									this,
									android.R.layout.select_dialog_singlechoice);
							for (int i = 0; i < customers.size(); i++) {
								adapter.add(customers.get(i).mCustomerName);
							}
							final SignOnPhoneActivity thisAct = this;
							builder.setAdapter(adapter,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int item) {
											String customerName = adapter
													.getItem(item);
											// The picked label is searched again in customers by
											// name; if two entries share a name, the first one
											// wins.
											for (int i = 0; i < customers
													.size(); i++) {
												if (customers.get(i).mCustomerName
														.equals(customerName)) {
													thisAct.customer = customers
															.get(i);
													thisAct.customerUrl = thisAct.customer.mCustomerURL;

													SharedPreferences preferences = PreferenceManager
															.getDefaultSharedPreferences(thisAct);
													// Storing the name makes later launches skip the
													// picker; when the stored value changes, the
													// registered listener's onSharedPreferenceChanged
													// also requests the mapping again.
													preferences
															.edit()
															.putString(
																	getResources()
																			.getString(
																					R.string.pref_key_signonphone_customer),
																	thisAct.customer.mCustomerName)
															.apply();
													applyCustomerBranding();

													break;
												}
											}
										}
									});
							builder.show();
						}

					} else {
						// A mapping result with its error flag set hides the whole screen and
						// leaves only the retry button.
						showErrorDialog(
								getString(R.string.signonphone_dialog_title_error),
								getString(R.string.signonphone_dialog_text_mapping_error));
						rootContainer.setVisibility(View.INVISIBLE);
						mappingProgressBar.setVisibility(View.INVISIBLE);
						retryButton.setVisibility(View.VISIBLE);
					}
					if (currentTask == mappingTask) currentTask = null;
				} else {
					if (result instanceof ErrorResult) {
						ErrorResult errorResult = (ErrorResult) result;
						// Log the error
						showErrorDialog(errorResult.getError(),
								errorResult.getErrorMessage());
						Log.w(DEBUG_TAG, "Error result: "
								+ errorResult.getError() + ", message: "
								+ errorResult.getErrorMessage());
						rootContainer.setVisibility(View.INVISIBLE);
						mappingProgressBar.setVisibility(View.INVISIBLE);
						retryButton.setVisibility(View.VISIBLE);
						// Cleared without checking the snapshot, unlike the other branches.
						currentTask = null;
					} else {
						// Unknown result
						Log.w(DEBUG_TAG, "Unknown result form server");
						showErrorDialog(
								getString(R.string.signonphone_dialog_title_error),
								getString(R.string.signonphone_dialog_text_unknown_server_error));
						rootContainer.setVisibility(View.INVISIBLE);
						mappingProgressBar.setVisibility(View.INVISIBLE);
						retryButton.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				// Any exception while applying the result, for example from a null customer list,
				// ends in the same retry state as a server error.
				Log.w(DEBUG_TAG, "Error occuried, please try again: " + e);
				showErrorDialog(
						getString(R.string.signonphone_dialog_title_error),
						getString(R.string.signonphone_dialog_text_unknown_error));
				rootContainer.setVisibility(View.INVISIBLE);
				mappingProgressBar.setVisibility(View.INVISIBLE);
				retryButton.setVisibility(View.VISIBLE);
			}
		}
		// Also covers a null result and the unknown-result branch, which do not clear currentTask
		// themselves.
		if (currentTask == mappingTask) currentTask = null;
	}

	/**
	 * Downloads the logo named by the selected customer from serverUrl; customer must not be null,
	 * and the bytes arrive in handleLoadMappingLogoAsyncTaskResult.
	 */
	private void requestLogo() {
		if (currentTask == null || currentTask.getStatus() == Status.FINISHED) {

			WebService webService = new WebService(serverUrl, timeout, debugMode);
			if (useCredentials) {
				HashMap<String, String> requestHeaderProperties = new HashMap<String, String>();
				requestHeaderProperties.put("Authorization",
						username+":"+password);
				webService.setRequestHeaderPropertiesAndCustomQueryParams(
						requestHeaderProperties, null);
			}

			currentTask = new ConfigChangeAwareLoadMappingLogoAsyncTask(this,
					webService, customer.mLogoFileName);
			currentTask.setListener(this);
			currentTask.execute();
		} else {
			Toast.makeText(getAppContext(),
					getString(R.string.signonphone_toast_message_webservice_still_running),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the cached logo from app-private storage under the sanitized name "customer_logoFile";
	 * it returns null if the file is missing or cannot be decoded, which makes the caller download
	 * it.
	 */
	private Bitmap loadOfflineLogo() {
		File fileStreamPath = null;
		Bitmap thumbnail = null;
		try {
			fileStreamPath = getFileStreamPath(new CheckString()
					.replaceInvalidFilenameString(
							customer.mCustomerName + "_" + customer.mLogoFileName));
			InputStream inputStream = new FileInputStream(fileStreamPath);
			thumbnail = BitmapFactory.decodeStream(inputStream);
			inputStream.close();

		}
		// Image file or directory not found
		catch (Exception e) {
			Log.e("load logo offline on internal storage", e.getMessage());
		}
		return thumbnail;
	}

	/**
	 * Shows the downloaded logo, reveals the screen, then caches the image and records its
	 * version; a null result changes nothing but still clears currentTask.
	 */
	@Override
	public void handleLoadMappingLogoAsyncTaskResult(byte[] result) {
		if (result != null) {
			Bitmap logoBitmap = BitmapFactory.decodeByteArray(result, 0,
					result.length);
			customerImageView.setImageBitmap(logoBitmap);
			rootContainer.setVisibility(View.VISIBLE);
			mappingProgressBar.setVisibility(View.INVISIBLE);

			// save logo-bitmap
			boolean writtenSuccessfull = saveLogoToInternalStorage(logoBitmap);

			try {
				// safe logo version
				String fileName = new CheckString()
						.replaceInvalidFilenameString(customer.mCustomerName
								+ "_" + customer.mLogoFileName);
				// The version is recorded only after the file was written and exists, so a failed
				// write leads to a new download next time.
				if (writtenSuccessfull && getFileStreamPath(fileName).exists()) {
					PreferenceManager.getDefaultSharedPreferences(this).edit()
							.putInt(fileName, customer.mLogoVersion).apply();
				}
			} catch (Exception e) {
				Log.e("getThumbnail() on internal storage", e.getMessage());
			}
		}
		currentTask = null;
	}

	/**
	 * Writes the bitmap as PNG (the quality value of 100 has no effect for PNG) into app-private
	 * storage under the sanitized customer and logo name; returns false if opening, compressing or
	 * closing throws.
	 */
	private boolean saveLogoToInternalStorage(
			Bitmap logoBitmap) {
		boolean writtenSuccessfull = false;
		try {

			FileOutputStream out = openFileOutput(
					new CheckString().replaceInvalidFilenameString(customer.mCustomerName
							+ "_" + customer.mLogoFileName),
					MODE_PRIVATE);
			try {
				logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// The stream is closed even if compress throws, and that exception then reaches
				// the outer catch, which returns false.
				out.close();
			}

			writtenSuccessfull = true;
		}

		catch (Exception e) {
			Log.e("saveToInternalStorage()", e.getMessage());
		}
		return writtenSuccessfull;
	}

	/**
	 * Colours the token form from the customer's settings, then uses the cached logo if its stored
	 * version matches or downloads it otherwise.
	 */
	private void applyCustomerBranding() {
		tokenSubContainer.setVisibility(View.VISIBLE);

		rootContainer.setBackgroundColor(customer.mBG);
		tokenEditText.setTextColor(customer.mText);
		((TextView) findViewById(R.id.textViewToken))
				.setTextColor(customer.mText);
		((TextView) findViewById(R.id.textViewProgressTokenInfo))
				.setTextColor(customer.mText);
		// Tints the button icon with the customer's button text colour; SRC_IN keeps the icon's
		// shape and replaces its colour.
		acceptTokenButton.getDrawable().setColorFilter(
				customer.mSigButtonText, PorterDuff.Mode.SRC_IN);
		// A fresh drawable is loaded from resources each time, so the tint is applied to a new
		// copy and not stacked on the previous one.
		Drawable retrievedDrawable = getResources().getDrawable(
				R.drawable.btn_accept_token_selector);
		retrievedDrawable.setColorFilter(customer.mSigButtonBg,
				PorterDuff.Mode.SRC_IN);
		acceptTokenButton.setBackgroundDrawable(retrievedDrawable);
		// aktuelle version laden
		Bitmap logoBitmap = null;
		// A missing entry reads as -1; for example, a stored 2 against a mapping version of 3
		// leads to a new download.
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt(
				customer.mCustomerName + "_" + customer.mLogoFileName,
				-1) == customer.mLogoVersion) {
			logoBitmap = loadOfflineLogo();
		} else {
			// Clearing currentTask lets requestLogo start even though the mapping task that led
			// here may still be referenced.
			currentTask = null;
		}

		if (logoBitmap != null) {
			this.customerImageView.setImageBitmap(logoBitmap);
			mappingProgressBar.setVisibility(View.INVISIBLE);
			rootContainer.setVisibility(View.VISIBLE);
		} else {
			requestLogo();
		}
	}

	/**
	 * After a successful version check, it stores the server version and sends the token as a
	 * sign-task request to the customer URL.
	 */
	@Override
	public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result) {
		// Snapshot of the delivering task, so a task started inside this method is not cleared by
		// the checks at the end.
		ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> versionTask = currentTask;
		if (result != null) {
			try {
				if (result instanceof GetVersionResult) {
					GetVersionResult versionResult = (GetVersionResult) result;
					if (versionResult.isSuccess()) {
						// For example, a result of "2.1" sets serverVersion to V2, which
						// getServerVersion then returns to other code.
						serverVersion = ServerVersion
								.getVersion(versionResult.getResult());
						// Because currentTask is cleared here, the check below always passes and
						// the sign-task request starts at once, using the token kept from the
						// input.
						currentTask = null;

						String token = this.token;

						if (currentTask == null
								|| currentTask.getStatus() == Status.FINISHED) {

							WebService webService = new WebService(customerUrl,
									timeout, debugMode);
							if (useCredentials) {
								HashMap<String, String> requestHeaderProperties = new HashMap<String, String>();
								requestHeaderProperties.put("Authorization",
										username+":"+password);
								webService
										.setRequestHeaderPropertiesAndCustomQueryParams(
												requestHeaderProperties, null);
							}

							currentTask = new ConfigChangeAwareGetSignTaskAsyncTask(
									this, webService, token, true, false);
							currentTask.setListener(this);
							currentTask.execute();
						} else {
							Toast.makeText(
									getAppContext(),
									getString(R.string.signonphone_toast_message_webservice_still_running),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						showErrorDialog(versionResult.getErrorCode(),
								versionResult.getErrorMessage());
					}
					// After the sign task has started, currentTask no longer equals the snapshot
					// and keeps the new task; on an error it is cleared.
					if (currentTask == versionTask) currentTask = null;
				} else {
					if (result instanceof ErrorResult) {
						ErrorResult errorResult = (ErrorResult) result;
						// Log the error
						showErrorDialog(errorResult.getError(),
								errorResult.getErrorMessage());
						Log.w(DEBUG_TAG, "Error result: "
								+ errorResult.getError() + ", message: "
								+ errorResult.getErrorMessage());
						currentTask = null;
					} else {
						// Unknown result
						Log.w(DEBUG_TAG, "Unknown result form server");
						showErrorDialog(
								getString(R.string.signonphone_dialog_title_error),
								getString(R.string.signonphone_dialog_text_unknown_server_error));
					}
				}
			} catch (Exception e) {
				Log.w(DEBUG_TAG, "Error occuried, please try again: " + e);
				showErrorDialog(
						getString(R.string.signonphone_dialog_title_error),
						getString(R.string.signonphone_dialog_text_unknown_error));
			}
		}
		if (currentTask == versionTask) currentTask = null;
	}

	/**
	 * On success it opens the capture activity with the token and customer, and when the task has
	 * a description it adds the background image, the signing rectangle and the server data.
	 */
	@Override
	public void handleGetSignTaskAsyncTaskResult(
			AbstractWebServiceResult result, boolean sendName, boolean sendID) {
		if (result != null) {
			try {
				if (result instanceof GetSignTaskResult) {
					GetSignTaskResult getSignTaskResult = (GetSignTaskResult) result;
					if (getSignTaskResult.isSuccess()) {
						// A successful call for a token the server does not know shows the
						// token-error dialog instead of opening capture.
						if (getSignTaskResult.tokenExists()) {
							Intent intent = new Intent(SignOnPhoneActivity.this,
									SignOnPhoneCaptureSignature.class);
							intent.putExtra("token",
									token);
							intent.putExtra(
									"has_description",
									getSignTaskResult.hasDescription());
							intent.putExtra(
									"customer",
									customer);
							intent.putExtra(
									"SigPositioning",
									SigPositioningType.withinfield);
							if (getSignTaskResult.hasDescription()) {
								// The background image arrives as Base64 text; it is decoded and,
								// together with the token, passed to FileHandling, whose result is
								// put in the intent.
								intent.putExtra(
										"background_image_bytes",
										FileHandling
												.generateSignOnPhoneSigViewBackgroundImage(
														this,
														token,
														Base64.decode(getSignTaskResult
																.getSigningBackgroundImage())));
								// The signing area list is read as left, top, width, height in
								// pixels measured from the upper left corner.
								intent.putExtra(
										"signrectDoc_left",
										(Serializable) getSignTaskResult
												.getSigningAreaInPixelsFromUpperLeft()
												.get(0));
								intent.putExtra(
										"signrectDoc_top",
										(Serializable) getSignTaskResult
												.getSigningAreaInPixelsFromUpperLeft()
												.get(1));
								// Right and bottom are computed as left plus width and top plus
								// height: left 100, width 300 gives 400; top 200, height 50 gives
								// 250.
								intent.putExtra(
										"signrectDoc_right",
										getSignTaskResult
												.getSigningAreaInPixelsFromUpperLeft()
												.get(0) + getSignTaskResult
												.getSigningAreaInPixelsFromUpperLeft()
												.get(2));
								intent.putExtra(
										"signrectDoc_bottom",
										getSignTaskResult
												.getSigningAreaInPixelsFromUpperLeft()
												.get(1) + getSignTaskResult
												.getSigningAreaInPixelsFromUpperLeft()
												.get(3));
								intent.putExtra("binding_xml",
										getSignTaskResult.getBindingXml());
								intent.putExtra(
										"bio_encryp_certificat",
										getSignTaskResult
												.getBiometricEncryptionCertificate());
								intent.putExtra("texts",
										getSignTaskResult.getTexts());
								intent.putExtra("creation_ticks",
										getSignTaskResult.getCreationTicks());
							}

							// The capture result comes back to onActivityResult with request code
							// 1.
							startActivityForResult(intent, captureRequestCode);
						} else {
							showErrorDialog(
									getString(R.string.signonphone_dialog_title_token_error),
									getString(
											R.string.signonphone_dialog_text_token_does_not_exist,
											token));
						}
					} else {
						showErrorDialog(getSignTaskResult.getErrorCode(),
								getSignTaskResult.getErrorMessage());
					}
					currentTask = null;
				} else {
					if (result instanceof ErrorResult) {
						ErrorResult errorResult = (ErrorResult) result;
						// Log the error
						showErrorDialog(errorResult.getError(),
								errorResult.getErrorMessage());
						Log.w(DEBUG_TAG, "Error result: "
								+ errorResult.getError() + ", message: "
								+ errorResult.getErrorMessage());
						currentTask = null;
					} else {
						// Unknown result
						Log.w(DEBUG_TAG, "Unknown result form server");
						showErrorDialog(
								getString(R.string.signonphone_dialog_title_error),
								getString(R.string.signonphone_dialog_text_unknown_server_error));
					}
				}
			} catch (Exception e) {
				Log.w(DEBUG_TAG, "Error occuried, please try again: " + e);
				showErrorDialog(
						getString(R.string.signonphone_dialog_title_error),
						getString(R.string.signonphone_dialog_text_unknown_error));
			}
		}
		// Cleared for every outcome, including a null result, so the next token can be submitted.
		currentTask = null;
	}

	/**
	 * This callback and the ones below have empty bodies, so any result delivered through them is
	 * ignored.
	 */
	@Override
	public void handleSetSignTaskResultAsyncTaskResult(
			AbstractWebServiceResult result) {
	}

	@Override
	public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
	}

	@Override
	public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
	}

	@Override
	public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result) {
	}

	@Override
	public void handleEnrollmentTaskResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleAddBioUserResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
	}

	@Override
	public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
	}

	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
	}

	@Override
	public void handleGetUserInformationResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleAddProfileResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleAsyncTaskResult(WebServiceResult result) {
	}

	@Override
	public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
	}

	/**
	 * Progress reports are ignored; progress is shown only by toggling the progress views.
	 */
	@Override
	public void handleTaskProgress(String msg, int progress) {
	}
	
	@Override
	public void handleGetWorkstepInfoAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
	}

	@Override
	public void handleCreateWorkstepAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
	}

	/**
	 * Maps known error codes to a localized token-error title and message, often including the
	 * current token, then resets the token form and hands the result to the error handler; error
	 * must not be null.
	 */
	private void showErrorDialog(String error, String errorMessage) {
		// check for other codes
		if (error.equals("ERR0002")) {
			error = getString(R.string.signonphone_dialog_title_token_error);
			errorMessage = getString(
					R.string.signonphone_dialog_text_no_task_found, token);
		} else if (error.equals("ERR0003")) {
			error = getString(R.string.signonphone_dialog_title_token_error);
			errorMessage = getString(
					R.string.signonphone_dialog_text_token_has_invalid_length,
					token);
		} else if (error.equals("ERR0005")) {
			error = getString(R.string.signonphone_dialog_title_token_error);
			errorMessage = getString(R.string.signonphone_dialog_text_task_already_processed);
		} else if (error.equals("ERR0004")) {
			error = getString(R.string.signonphone_dialog_title_token_error);
			errorMessage = getString(
					R.string.signonphone_dialog_text_token_was_modified, token);
		} else if (error.equals("ERR0007")) {
			error = getString(R.string.signonphone_dialog_title_token_error);
			errorMessage = getString(
					R.string.signonphone_dialog_text_token_was_modified, token);
		} else if (error.equals("Token does not exist anymore")) {
			error = getString(R.string.signonphone_dialog_title_token_error);
			errorMessage = getString(
					R.string.signonphone_dialog_text_token_does_not_exist_anymore,
					token);
		} else if (error.equals("Token does not exist anymore")) {
			error = getString(R.string.signonphone_dialog_title_token_error);
			errorMessage = getString(
					R.string.signonphone_dialog_text_token_does_not_exist,
					token);
		}

		// Puts the token form back in every case, so after any error the user can enter a token
		// again.
		progressTokenContainer.setVisibility(View.INVISIBLE);
		tokenSubContainer.setVisibility(View.VISIBLE);

		errorHandler.handleError(new ErrorResult(error, errorMessage));
	}
	
	/**
	 * A first press shows a toast and arms the counter; a second press within five seconds
	 * finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if(backPressCount > 0){
			finish();
		} else { 
		    Toast.makeText(this, getString(R.string.toast_close), Toast.LENGTH_SHORT).show();
		    backPressCount++;
		    final SignOnPhoneActivity sopa = this;
		    // sets backpressCount to zero after 5 seconds
            new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	// Resets the counter 5000 ms after the first press, so a later press starts
	            	// the sequence again.
	            	sopa.backPressCount = 0;
	            }
		    }, 5000);
		
		}
	}
	
	/**
	 * Returns the application context stored by onCreate, or null if no instance has been created
	 * yet.
	 */
	public static Context getAppContext() {
		return SignOnPhoneActivity.appContext;
	}
	
	/**
	 * Returns V1 until a version check has set the value, and keeps V1 stored from then on.
	 */
	public static ServerVersion getServerVersion() {
		if (serverVersion == null) {
			serverVersion = ServerVersion.V1;
		}
		return serverVersion;
	}

	/**
	 * Gets the support fragment manager and passes it to the error handler when one exists; called
	 * from both onCreate and onStart.
	 */
	public void setFragmentManager() {
		this.fragmentManager = getSupportFragmentManager();
		if (errorHandler != null)
			errorHandler.setFragmentManager(fragmentManager);
		return;
	}

	/**
	 * Assigned in the constructor; the edit text and the accept button receive them in onCreate.
	 */
	private TextView.OnEditorActionListener tokenEditorActionListener;
	private View.OnClickListener acceptTokenClickListener;

	private View.OnClickListener retryClickListener;

}
