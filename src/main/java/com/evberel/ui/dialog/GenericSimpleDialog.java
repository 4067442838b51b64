/*
 * Shows one-button information, warning and error alerts, each picked from a fixed list of dialog
 * types. A caller picks a DialogType and can add a Bundle of extra values keyed by the public
 * constants. newInstance or showGenericDialog stores both in the fragment's arguments. When the
 * framework later calls onCreateDialog, the type name is read back and one switch case fills the
 * AlertDialog title and message from string resources and those extras. An OK button that
 * dismisses the dialog is then added, and onStart makes links in the message clickable, which the
 * two help dialogs rely on.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.handler.AutoSteppingHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.Network;
import com.evberel.signature_sdk.R;

import java.util.Locale;

/**
 * Keeps no state in fields: every input lives in the arguments bundle. The framework keeps that
 * bundle when it recreates the fragment, for example after a rotation, and onCreateDialog then
 * rebuilds the same dialog from it.
 */
@SuppressWarnings("deprecation")
public class GenericSimpleDialog extends AllowingStateLossDialogFragment {
	// This is the parameter that defines the type of Dialog to be shown
	private static final String TYPE_ARGUMENT_KEY = "extra_id";

	// The following are various parameters that can be used to pass additional
	// data to the Dialog

	// The parameter passed along with the DOCUMENTSAVED dialog denoting the
	// file path
	public static final String DOCUMENTSAVED_PATH = "DOCUMENTSAVED_PATH";
	// The document name shown in the GENERIC_SYNC_ERROR dialog
	public static final String DialogParameter_GENERIC_SYNC_ERROR_DOCUMENT_NAME = "GENERIC_SYNC_ERROR_DOCUMENT_NAME";

	// The following are for enrollment errors, they define the name of the profile or bio user that causes the error
	public static final String BIOUSER_UNKNOWN_BIOUSER = "BIOUSER_UNKNOWN_BIOUSER";
	public static final String PROFILE_UNKNOWN_PROFILE = "PROFILE_UNKNOWN_PROFILE";
	public static final String PROFILE_INACTIVE_PROFILE = "PROFILE_INACTIVE_PROFILE";
	public static final String BIOUSER_INACTIVE_BIOUSER = "BIOUSER_INACTIVE_BIOUSER";

	/**
	 * Each template name is read with getString and formatted into the message of
	 * TEMPLATE_NOT_FOUND or TEMPLATE_INVALID.
	 */
	public static final String TEMPLATE_NOT_FOUND_TEMPLATE_NAME = "TEMPLATE_NOT_FOUND_TEMPLATE_NAME";
	public static final String TEMPLATE_INVALID_TEMPLATE_NAME = "TEMPLATE_INVALID_TEMPLATE_NAME";

	// The title and message for UNKNOWN_ERROR
	public static final String UNKNOWN_ERROR_TITLE = "UNKNOWN_ERROR_TITLE";
	public static final String UNKNOWN_ERROR_MESSAGE = "UNKNOWN_ERROR_MESSAGE";

	// The title and message text of the totally generic error dialog
	public static final String TITLETEXT = "TITLETEXT";
	public static final String MESSAGETEXT = "MESSAGETEXT";

	// The string passed along with the HANDLED_OBJECT dialogs used to more
	// closely describe the object that was the base of the operation
	public static final String HANDLED_OBJECT_NAME = "HANDLED_OBJECT_NAME";
	/**
	 * Read with getInt, so it must be put as an int. MOVED_OBJECT_TO and DELETED_OBJECTS use it
	 * both to choose the plural form and as the first format argument. If it is absent, both use
	 * 0.
	 */
	public static final String HANDLED_OBJECT_COUNT = "HANDLED_OBJECT_COUNT";
	/**
	 * The second string after HANDLED_OBJECT_NAME in FOLDER_RENAME_FAILED and MOVED_OBJECT_TO. In
	 * DELETED_OBJECTS it is the last format argument and becomes an empty string when the key is
	 * absent.
	 */
	public static final String HANDLED_OBJECT_EXTRA_STRING = "HANDLED_OBJECT_EXTRA_STRING";

	/**
	 * Read by INVALIDCHARACTERINFILENAME and formatted into that dialog's message.
	 */
	public static final String DialogParameter_NewPDFFilenameWithoutInvalidCharacters =
			"DialogParameter_NewPDFFilenameWithoutInvalidCharacters";
	/**
	 * ACTUAL_SERVER_ERROR shows this string unchanged as the message under the hint title, so the
	 * caller must pass text that is already localized.
	 */
	public static final String DialogParameter_LocalizedErrorMessage =
			"DialogParameter_LocalizedErrorMessage";
	/**
	 * GETWORKSTEPINFOV1_ERROR uses this string unchanged as its message. No resource text is added
	 * around it.
	 */
	public static final String DialogParameter_WorkstepInfoErrorMessage =
			"DialogParameter_WorkstepInfoErrorMessage";
	/**
	 * Read as a String, so the caller formats the date. It is the second format argument of
	 * WORKSTEP_EXPIRED, after DOCUMENT_NAME.
	 */
	public static final String DOCUMENT_EXPIRE_DATE = "DOCUMENT_EXPIRE_DATE";

	/**
	 * Used by SPECTATOR_MODE_LOCKED and SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED. It is read as a
	 * String and inserted into the message unchanged.
	 */
	public static final String SPECTATOR_MODE_END_TIME = "SPECTATOR_MODE_END_TIME";
	/**
	 * WORKSTEP_EXPIRED formats this key straight into its message.
	 * SPECTATOR_MODE_WORKSTEP_NOT_CHANGED wraps it in parentheses and drops it when it is absent.
	 */
	public static final String DOCUMENT_NAME = "DOCUMENT_NAME";
	/**
	 * Read with getInt for FILE_SIZE_EXCEEDED. A missing key yields 0.
	 */
	public static final String DialogParameter_MaxFileSize = "DialogParameter_MaxFileSize";
	/**
	 * Read with getBoolean, defaulting to false. It only matters for INVALID_BULKLOADFILE_ERROR,
	 * and only when the resource flag for the alternate empty-file message is on.
	 */
	public static final String BULKLOAD_ERROR_EMPTY = "BULKLOAD_ERROR_EMPTY";
	/**
	 * This int count and the one below serve twice: once to choose the plural string and once as
	 * the number formatted into it.
	 */
	public static final String DialogParameter_FaultyLoadedWorksteps = "DialogParameter_FaultyLoadedWorksteps";
	public static final String DialogParameter_FaultyLoadedTemplates = "DialogParameter_FaultyLoadedTemplates";

	// This enum defines the different types of Dialogs that can be used with
	// this class
	public enum DialogType {
		/**
		 * Each constant is stored in the arguments by name() and restored with valueOf. The
		 * constant names are therefore the stored form of the type, and renaming one changes what
		 * valueOf accepts.
		 */
		NOFILE2SEND, NOSIGNRECTS, NETWORK_ERROR_UPLOAD, PDFFILEPATH_ERROR, PDFFOLDER_ERROR, NETWORK_ERROR_GENERIC_UNKNOWN, NOFILE2SAVE, PDFALREADYSIGNED, GETWORKSTEPINFOV1_ERROR_DOWNLOAD, WORKSTEPFINISHED, WORKSTEPREJECTED, WORKSTEPUNDONE, GETWORKSTEPINFOV1_ERROR, WORKSTEPSYNCED_ALL, DOCUMENTCONTENTV1_ERROR, DOCUMENTCONTENTSENT, WEBSERVICE_UNKNOWN_ERROR, WEBSERVICE_SIGNING_ERROR, WEBSERVICE_WRONG_RESULT_ERROR, WRONG_FILE_EXTENSION, WORKSTEP_WRONG_SigPositioningType, NETWORK_ERROR_GENERIC, WEBSERVICE_GENERIC_ERROR, WEBSERVICE_SAVING_ERROR, WORKSTEPHASUNSUPPORTEDSIGTYPES, WORKSTEPHASTOMUCHSIGTYPES, NO_CAMERA_AVAILABLE, UNSUPPORTED_WORKSTEPINFORMATION_ERROR, INVALID_WORKSTEPINFORMATION_ERROR, PDF_TOO_LARGE, GENERIC_SYNC_ERROR, TEMPLATE_NULL, TEMPLATE_NOT_FOUND, TEMPLATE_INVALID, BACKGROUNDTHREAD_PREVIEW, BACKGROUNDTHREAD_SIGN, BACKGROUNDTHREAD_SIGNSEND, BACKGROUNDTHREAD_RETRIEVEPNGPAGE, DOCUMENTSAVED, MAX_SIGNATURES, PROFILE_ALREADY_ENROLLED, BIOUSER_UNKNOWN, SIGNATURE_DECYPTION_FAILD, MALFORMED_URL, GENERIC_ERROR, GENERIC_ERROR_SIMPLIFIED, PROFILE_UNKNOWN, NO_PROFILE_TO_COMPARE, PROFILE_INACTIVE, BIOUSER_INACTIVE, INVALID_SIGNATURE, UNKNOWN_ERROR, INVALID_START_PARAMETERS, INVALID_BULKLOADFILE_ERROR, DOCUMENTCONTENTSAVED, DOCUMENTCONTENTSAVEDFLATTENED, BOTHDOCUMENTCONTENTSSAVED, WEBSERVICE_UPLOADING_ERROR, OUT_OF_MEMORY, IMAGE_CANNOT_BE_LOADED, FILE_CANNOT_BE_LOADED, FILE_SIZE_EXCEEDED, OUT_OF_MAINMEMORY, INVALIDCHARACTERINFILENAME, ACTUAL_SERVER_ERROR, WORKSTEP_EXPIRED, ATTACHMENT_DOWNLOAD_ERROR, FOLDER_DELETED_AFTER_FINISH, NO_UNDO_WORKSTEP_IS_SYNCING,

		FOLDER_ADDED_FAILED, FOLDER_RENAME_FAILED, MOVED_OBJECT_TO, DELETED_OBJECTS, SIGINFO_TEXTSIZE_TOO_SMALL, SIGNATURE_RESULT_OTHER_DOCUMENT_ERROR, SIGNATURE_RESULT_DOCUMENT_VIEW_ERROR, SPECTATOR_MODE_FAILED, SPECTATOR_MODE_LOCKED, SPECTATOR_MODE_USER_UNLOCKED, SPECTATOR_MODE_TIME_UNLOCKED, SPECTATOR_MODE_FUNCTION_BLOCKED, PATTERN_LOCK_CANCELED, LOCK_FAILED_WRONG_PASSWORD, UNLOCK_FAILED_WRONG_PASSWORD, SPECTATOR_MODE_WORKSTEP_NOT_CHANGED, SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED, IN_APP_BILLING_ERROR, STANDALONE_DPI_CORRECTION, TRANSACTION_CODE_ERROR, LOAD_BULKLOAD_XML_ERROR, STANDALONE_ATTACHMENT_DOWNLOAD_ERROR, EXPORT_DOCUMENT_ERROR, TOTALLY_GENERIC, DEVICE_IS_NOT_ALLOWED_TO_SIGN, DIALOG_SIGNONPHONE_HELP_WEB, DIALOG_SIGNONPHONE_HELP_DESKTOP, IMMEDIATE_SIGN_WEBSERVICE_UNAVAILABLE, IMMEDIATE_SIGN_SYNC_FAILED, ERROR_ACTIVITY_NOT_FOUND, ERROR_WAIT_ENVELOPE_UPLOAD, KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED, FINGER_IS_NOT_ALLOWED_TO_SIGN, TRANSACTION_CODE_REMOTE_SIGNATURE_ERROR, REMOTE_SIGNATURE_WEBSERVICE_UNAVAILABLE, REMOTE_SIGN_SYNC_FAILED, WRONG_LICENSE_TYPE, DIALOG_SIGNANYWHERE_WRITE_PERMISSION_FAILED, ALLOW_MODIFICATIONS_AFTER_SIGNATURE_SEQUENCE_BREAK, DIALOG_SIGNANYWHERE_SSL_ERROR, DIALOG_VIEW_GETS_OBSCURED, FAULTY_LOADED_WORKSTEPS, FAULTY_LOADED_TEMPLATES, CONFIRM_FINISH_WORKSTEP
	}

	/**
	 * Shorthand for a dialog that needs no extra values. It delegates with a null bundle.
	 */
	public static GenericSimpleDialog newInstance(DialogType type) {
		return newInstance(type, null);
	}

	/**
	 * Builds the fragment and attaches its arguments. The dialog itself is only built later, in
	 * onCreateDialog.
	 */
	public static GenericSimpleDialog newInstance(DialogType type,
			Bundle extraData) {
		GenericSimpleDialog dialog = new GenericSimpleDialog();

		// The 2 is only an initial capacity hint, and putAll below can add any number of entries.
		Bundle arguments = new Bundle(2);
		arguments.putString(TYPE_ARGUMENT_KEY, type.name());

		// Extras are copied after the type, so every extra key ends up as a direct entry in the
		// same arguments bundle that onCreateDialog reads.
		if (extraData != null) {
			arguments.putAll(extraData);
		}

		dialog.setArguments(arguments);

		return dialog;
	}

	/**
	 * Runs after onCreateDialog, once the dialog's views exist, so the message TextView can be
	 * found here rather than while the builder is being filled.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			// android.R.id.message is the AlertDialog's own message view. With LinkMovementMethod
			// set, spans added by Linkify in the help cases react to taps. Without it, those links
			// would only be styled text.
			TextView text = (TextView) getDialog().findViewById(
					android.R.id.message);
			if (text != null)
				text.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Requires arguments set by newInstance: getArguments() is used without a null check. Each
	 * case sets the title and message, and every dialog gets the same OK button at the end.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// valueOf throws IllegalArgumentException for a name that matches no constant, and it
		// throws NullPointerException if the type key is missing.
		DialogType type = DialogType.valueOf(getArguments().getString(
				TYPE_ARGUMENT_KEY));

		Bundle arguments = getArguments();

		// Built with the hosting activity as context, so the dialog takes the activity's theme.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// A type with no case here leaves the title and message unset, and the resulting dialog
		// carries only the OK button added after the switch.
		switch(type) {
			case NETWORK_ERROR_GENERIC:
				builder.setTitle(getString(R.string.error_generic));
				// The message is chosen in two steps. With no network, the device-side network
				// text is shown. With a network, one of two server-unreachable texts is shown,
				// depending on whether either app-variant check on AppContext is true.
				if (Network.isNetworkAvailable()) {
					if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp()) {
						builder.setMessage(getString(R.string.signonphone_dialog_text_serverNotReachable));
					} else {
						builder.setMessage(getString(R.string.error_server_down));
					}
				} else {
					builder.setMessage(getString(R.string.error_network));
				}

				// Side effect beyond display: any running or paused auto-stepping is canceled.
				// Because this runs inside onCreateDialog, it also runs again when the dialog is
				// recreated.
				if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
					AutoSteppingHandler.autoStepCanceled();
				}
			break;
			case NETWORK_ERROR_GENERIC_UNKNOWN:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_network_unknown));
			break;
			case WEBSERVICE_GENERIC_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_webservice_generic));
			break;
			case WEBSERVICE_UNKNOWN_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_network_unknown));
			break;
			case WEBSERVICE_WRONG_RESULT_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_network_wrong_server_result));
			break;
			case WEBSERVICE_SIGNING_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_signing));
			break;
			case WEBSERVICE_SAVING_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_saving));
			break;
			case WRONG_FILE_EXTENSION:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_wrong_file_extension));
			break;
			case NETWORK_ERROR_UPLOAD:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_network_upload));
			break;
			case WEBSERVICE_UPLOADING_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_uploading));
			break;
			case PDFFOLDER_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				// The app name from AppContext fills the placeholder in this resource string.
				// OUT_OF_MAINMEMORY works the same way.
				builder.setMessage(
						getString(R.string.error_pdffolder, AppContext.getAppName()));
			break;
			case PDFFILEPATH_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_pdffile));
			break;
			case INVALID_WORKSTEPINFORMATION_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_workstepinformation_invalid));
			break;
			case UNSUPPORTED_WORKSTEPINFORMATION_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_workstepinformation_unsupported));
			break;
			case BACKGROUNDTHREAD_PREVIEW:
				builder.setTitle(getString(R.string.error_network));
				builder.setMessage(getString(R.string.error_network_preview));
			break;
			case BACKGROUNDTHREAD_RETRIEVEPNGPAGE:
				builder.setTitle(getString(R.string.error_network));
				builder.setMessage(getString(R.string.error_network_retrievepng));
			break;
			case BACKGROUNDTHREAD_SIGN:
				builder.setTitle(getString(R.string.error_network));
				builder.setMessage(getString(R.string.error_network_finish));
			break;
			case BACKGROUNDTHREAD_SIGNSEND:
				builder.setTitle(getString(R.string.error_network));
				builder.setMessage(getString(R.string.error_network_finish));
			break;
			case NOFILE2SEND:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_no_file_2_send));
			break;
			case NOFILE2SAVE:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_no_file_2_save));
			break;
			case NOSIGNRECTS:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_no_signrects));
			break;
			// The document name comes from the extras. If the key is absent, getString returns
			// null and that null is what String.format receives.
			case GENERIC_SYNC_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				String documentName = arguments
						.getString(DialogParameter_GENERIC_SYNC_ERROR_DOCUMENT_NAME);
				builder.setMessage(String.format(
						getString(R.string.error_workstep_synced), documentName));
			break;
			case TEMPLATE_NULL:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_template_null));
			break;
			case TEMPLATE_INVALID:
				builder.setTitle(getString(R.string.error_generic));
				String templateName = arguments
						.getString(TEMPLATE_INVALID_TEMPLATE_NAME);
				builder.setMessage(String.format(
						getString(R.string.error_template_corrupt), templateName));
			break;
			case TEMPLATE_NOT_FOUND:
				builder.setTitle(getString(R.string.error_generic));
				// templateName was declared in the TEMPLATE_INVALID case above. Java scopes it to
				// the whole switch block, so it is only assigned here, not declared again.
				templateName = arguments.getString(TEMPLATE_NOT_FOUND_TEMPLATE_NAME);
				builder.setMessage(String.format(
						getString(R.string.error_template_not_found), templateName));
			break;
			case PDFALREADYSIGNED:
				builder.setTitle(getString(R.string.warning_generic));
				builder.setMessage(getString(R.string.error_pdf_alreadysigned));
			break;
			case NO_CAMERA_AVAILABLE:
				builder.setTitle(getString(R.string.hint_generic));
				builder.setMessage(getString(R.string.hint_no_camera_available));
			break;
			case GETWORKSTEPINFOV1_ERROR_DOWNLOAD:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_getworkstepinfo_v1_download));
			break;
			case WORKSTEPUNDONE:
				builder.setTitle(getString(R.string.hint_generic));
				builder.setMessage(getString(R.string.hint_workstep_undone));
			break;
			case WORKSTEPFINISHED:
				builder.setTitle(getString(R.string.hint_generic));
				builder.setMessage(getString(R.string.hint_workstep_finished));
			break;
			case WORKSTEPREJECTED:
				builder.setTitle(getString(R.string.hint_generic));
				builder.setMessage(getString(R.string.hint_workstep_rejected));
			break;
			case DOCUMENTCONTENTSENT:
				builder.setTitle(getString(R.string.hint_generic));
				builder.setMessage(getString(R.string.hint_workstep_documentsent));
			break;
			case DOCUMENTCONTENTSAVED:
			case DOCUMENTCONTENTSAVEDFLATTENED:
			case BOTHDOCUMENTCONTENTSSAVED:
			// All four saved-document types share one hint text. The braces keep pathName local to
			// this group of cases.
			case DOCUMENTSAVED: {
			builder.setTitle(getString(R.string.hint_generic));

			// The saved path is passed through FilePathHelper.removeEmulatedFromPath before it is
			// inserted into the message, so the text shows that helper's result rather than the
			// raw path.
			String pathName = FilePathHelper.removeEmulatedFromPath(
					arguments.getString(DOCUMENTSAVED_PATH));

			builder.setMessage(String.format(getString(R.string.hint_workstep_documentsaved), pathName));
		}
			break;
			case WORKSTEPHASUNSUPPORTEDSIGTYPES:
				builder.setTitle(getString(R.string.hint_generic));
				builder.setMessage(getString(R.string.hint_workstep_readonly));
			break;
			case WORKSTEPHASTOMUCHSIGTYPES:
				builder.setTitle(getString(R.string.hint_generic));
				builder.setMessage(getString(R.string.hint_workstep_to_much_signature_types));
			break;
			case WORKSTEP_WRONG_SigPositioningType:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_workstep_wrong_sigpositioningtype));
			break;
			case PDF_TOO_LARGE:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_pdffiletoolarge));
			break;
			// Builds a help text that names the web screen and appends a fixed help address. The
			// desktop case below repeats these steps with a different screen title and address.
			case DIALOG_SIGNONPHONE_HELP_WEB: {
			builder.setTitle(getString(R.string.signonphone_DialogTitleHelp));
			String formatString = getString(R.string.signonphone_ActionBarTitleWeb);
				// Locale.Category.DISPLAY needs API level 24 (N). Older devices fall back to the
				// plain default locale for the same lowercasing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					formatString = formatString.toLowerCase(Locale.getDefault(Locale.Category.DISPLAY));
				} else {
					formatString = formatString.toLowerCase(Locale.getDefault());
				}
				// Only the first letter is capitalized again. For example, a title "WEB VIEW"
				// becomes "web view" and then "Web view" before it is placed into the help text.
				// substring(0, 1) needs the title to be non-empty.
				formatString = getString(R.string.signonphone_DialogTextHelp, formatString.substring(0, 1).toUpperCase((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault())) + formatString.substring(1));
				formatString += "\n\nhttps://www.help.example/support/helppages?t=sop_web_step_1";
			// Linkify adds URL spans to the appended address, and the SpannableString keeps them
			// in the message. onStart then makes those spans clickable.
			final SpannableString s = new SpannableString(formatString);
			Linkify.addLinks(s, Linkify.WEB_URLS);
			builder.setMessage(s);
		}
			break;
			case DIALOG_SIGNANYWHERE_WRITE_PERMISSION_FAILED: {
			builder.setTitle(getString(R.string.esaw_dialog_permission_write_external_denied_title));
			builder.setMessage(getString(R.string.esaw_dialog_permission_write_external_denied_message));
		}
			break;
			case DIALOG_SIGNANYWHERE_SSL_ERROR: {
			builder.setTitle(getString(R.string.esaw_dialog_permission_ssl_error_title));
			builder.setMessage(getString(R.string.esaw_dialog_permission_ssl_error_message));
		}
			break;
			// Same steps as the web help case. Only the title resource and the appended help
			// address differ.
			case DIALOG_SIGNONPHONE_HELP_DESKTOP: {
			builder.setTitle(getString(R.string.signonphone_DialogTitleHelp));
			String formatString = getString(R.string.signonphone_ActionBarTitleDesktop);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					formatString = formatString.toLowerCase(Locale.getDefault(Locale.Category.DISPLAY));
				} else {
					formatString = formatString.toLowerCase(Locale.getDefault());
				}
				formatString = getString(R.string.signonphone_DialogTextHelp, formatString.substring(0, 1).toUpperCase((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault())) + formatString.substring(1));
				formatString += "\n\nhttps://www.help.example/support/helppages?t=sop_desktop_selector";
			final SpannableString s = new SpannableString(formatString);
			Linkify.addLinks(s, Linkify.WEB_URLS);
			builder.setMessage(s);
		}
			break;
			case MAX_SIGNATURES:
				builder.setTitle(getString(R.string.dialog_enroll_error_max_title));
				builder.setMessage(getString(R.string.dialog_enroll_error_max_message));
			break;
			case PROFILE_ALREADY_ENROLLED:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_enroll_allready_enrolled));
			break;
			case BIOUSER_UNKNOWN:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(String.format(
						getString(R.string.error_enroll_biouser_unknown),
						arguments.getString(BIOUSER_UNKNOWN_BIOUSER)));
			break;
			case SIGNATURE_DECYPTION_FAILD:
				builder.setTitle(getString(R.string.error_enroll_encryption_title));
				builder.setMessage(getString(R.string.error_enroll_encryption_message));
			break;
			case MALFORMED_URL:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_malformed_url));
			break;
			case PROFILE_UNKNOWN:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(String.format(
						getString(R.string.error_enroll_profile_unknown),
						arguments.getString(PROFILE_UNKNOWN_PROFILE)));
			break;
			case NO_PROFILE_TO_COMPARE:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_enroll_all_inactive));
			break;
			case PROFILE_INACTIVE:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(String.format(
						getString(R.string.error_enroll_profile_inactive),
						arguments.getString(PROFILE_INACTIVE_PROFILE)));
			break;
			case BIOUSER_INACTIVE:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(String.format(
						getString(R.string.error_enroll_biouser_inactive),
						arguments.getString(BIOUSER_INACTIVE_BIOUSER)));
			break;
			case INVALID_SIGNATURE:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_enroll_invalid_signature));
			break;
			case UNKNOWN_ERROR:
				builder.setTitle(arguments.getString(UNKNOWN_ERROR_TITLE));
				builder.setMessage(arguments.getString(UNKNOWN_ERROR_MESSAGE));
			break;
			case GENERIC_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_generic_text));
			break;
			case GENERIC_ERROR_SIMPLIFIED:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_generic_text_simplified));
			break;
			case INVALID_START_PARAMETERS:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_invalid_start_parameters));
			break;
			case INVALID_BULKLOADFILE_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				// When the resource flag is off, the BULKLOAD_ERROR_EMPTY extra is ignored and the
				// general invalid-file message is always shown.
				if (AppContext.mResources.getBoolean(R.bool.pref_default_use_alternate_bulkload_empty_error)) {
					boolean bulkloadErrorEmpty = arguments
							.getBoolean(BULKLOAD_ERROR_EMPTY, false);
					if (bulkloadErrorEmpty) {
						builder.setMessage(getString(R.string.error_invalied_bulkloadfile_empty));
					} else {
						builder.setMessage(getString(R.string.error_invalied_bulkloadfile));
					}
				} else {
					builder.setMessage(getString(R.string.error_invalied_bulkloadfile));
				}
			break;
			case OUT_OF_MEMORY:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_outofmemory));
			break;
			case IMAGE_CANNOT_BE_LOADED:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_image_cannot_be_loaded));
			break;
			case FILE_CANNOT_BE_LOADED:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_file_cannot_be_loaded));
			break;
			case FILE_SIZE_EXCEEDED:
				builder.setTitle(getString(R.string.error_generic));
				// The limit comes from getInt, so an absent key formats as 0.
				builder.setMessage(String.format(getString(R.string.error_file_size_exceeded),
						arguments.getInt(DialogParameter_MaxFileSize)));
			break;
			case OUT_OF_MAINMEMORY:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_outofmainmemory, AppContext.getAppName()));
			break;
			case WORKSTEPSYNCED_ALL:
				builder.setTitle(getString(R.string.hint_generic));
				builder.setMessage(getString(R.string.hint_workstep_synced_all));
			break;
			case DOCUMENTCONTENTV1_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_workstep_document_not_saved));
			break;
			case INVALIDCHARACTERINFILENAME:
				builder.setTitle(getString(R.string.dialog_invalid_character_innameTitle));
				builder.setMessage(String.format(getString(R.string.dialog_invalid_character_innameMessage),
						arguments
								.getString(DialogParameter_NewPDFFilenameWithoutInvalidCharacters)));
			break;
			case GETWORKSTEPINFOV1_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(arguments
						.getString(DialogParameter_WorkstepInfoErrorMessage));
			break;
			case FAULTY_LOADED_WORKSTEPS:
				builder.setTitle(getString(R.string.warning_generic));
				// getQuantityString picks the plural form for the count, and String.format then
				// inserts the same count. With a count of 3, the form for 3 is chosen and 3 fills
				// its placeholder. An absent key gives 0 for both.
				builder.setMessage(String.format(AppContext.mResources.getQuantityString(R.plurals.warning_faulty_loaded_worksteps,
						arguments.getInt(DialogParameter_FaultyLoadedWorksteps)),
						arguments.getInt(DialogParameter_FaultyLoadedWorksteps)));
			break;
			case FAULTY_LOADED_TEMPLATES:
				builder.setTitle(getString(R.string.warning_generic));
				builder.setMessage(String.format(AppContext.mResources.getQuantityString(R.plurals.warning_faulty_loaded_templates,
						arguments.getInt(DialogParameter_FaultyLoadedTemplates)),
						arguments.getInt(DialogParameter_FaultyLoadedTemplates)));
			break;
			case ACTUAL_SERVER_ERROR:
				builder.setTitle(getString(R.string.hint_generic));
				builder.setMessage(arguments.getString(DialogParameter_LocalizedErrorMessage));
			break;
			case WORKSTEP_EXPIRED:
				builder.setTitle(getString(R.string.title_dialog_expired));
				// The two arguments go in the order document name, then expiry date, matching the
				// resource's placeholders.
				builder.setMessage(String.format(getString(R.string.message_dialog_expired),
						arguments.getString(DOCUMENT_NAME), arguments.getString(DOCUMENT_EXPIRE_DATE)));
			break;
			case ATTACHMENT_DOWNLOAD_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_attachment_download));
			break;
			case STANDALONE_ATTACHMENT_DOWNLOAD_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_attachment_standalone_download));
			break;

			case FOLDER_DELETED_AFTER_FINISH:
				builder.setTitle(getString(R.string.title_folder_deleted_after_finish));
				builder.setMessage(
						String.format(getString(R.string.msg_folder_deleted_after_finish),
						arguments.getString(HANDLED_OBJECT_NAME)));
			break;

			case NO_UNDO_WORKSTEP_IS_SYNCING:
				builder.setTitle(getString(R.string.warning_generic));
				builder.setMessage(getString(R.string.warning_no_undo_workstep_is_syncing));
			break;

			case FOLDER_ADDED_FAILED:
				builder.setTitle(getString(R.string.title_folder_added_failed));
				builder.setMessage(String.format(getString(R.string.dialog_folder_added_failed),
						arguments.getString(HANDLED_OBJECT_NAME)));
			break;

			case FOLDER_RENAME_FAILED:
				builder.setTitle(getString(R.string.title_folder_rename_failed));
				builder.setMessage(String.format(getString(R.string.dialog_folder_rename_failed),
						arguments.getString(HANDLED_OBJECT_NAME),
						arguments.getString(HANDLED_OBJECT_EXTRA_STRING)));
			break;

			case MOVED_OBJECT_TO:
				builder.setTitle(getString(R.string.title_moved_object_to));
				// Defaults to 0 when no count was passed. That 0 chooses the plural form and is
				// also the first format argument, followed by the object name and the extra
				// string.
				int moveCount = 0;

				if (arguments.containsKey(HANDLED_OBJECT_COUNT)) {
					moveCount = arguments.getInt(HANDLED_OBJECT_COUNT);
				}

				builder.setMessage(String.format(getResources().getQuantityString(
						R.plurals.dialog_moved_object_to, moveCount), moveCount,
						arguments.getString(HANDLED_OBJECT_NAME),
						arguments.getString(HANDLED_OBJECT_EXTRA_STRING)));
			break;

			case DELETED_OBJECTS:
				builder.setTitle(getString(R.string.title_deleted_objects));
				int deleteCount = 0;

				if (arguments.containsKey(HANDLED_OBJECT_COUNT)) {
					deleteCount = arguments.getInt(HANDLED_OBJECT_COUNT);
				}

				// The empty default applies only when the key is absent. A key that is present but
				// holds null still gives null.
				String deletedObjectName = "";

				if (arguments.containsKey(HANDLED_OBJECT_EXTRA_STRING)) {
					deletedObjectName = arguments.getString(HANDLED_OBJECT_EXTRA_STRING);
				}

				builder.setMessage(String.format(getResources().getQuantityString(
						R.plurals.dialog_deleted_objects, deleteCount), deleteCount,
						arguments.getString(HANDLED_OBJECT_NAME),
						deletedObjectName));
			break;

			case SIGINFO_TEXTSIZE_TOO_SMALL:
				builder.setTitle(getString(R.string.title_siginfo_textsize_small));
				builder.setMessage(getString(R.string.message_siginfo_textsize_small));
			break;

			case SIGNATURE_RESULT_OTHER_DOCUMENT_ERROR:
				builder.setTitle(getString(R.string.title_signature_result_other_document_error));
				builder.setMessage(getString(R.string.message_signature_result_other_document_error));
			break;

			case SIGNATURE_RESULT_DOCUMENT_VIEW_ERROR:
				builder.setTitle(getString(R.string.title_signature_result_other_document_error));
				builder.setMessage(getString(R.string.message_signature_result_document_view_error));
			break;

			case SPECTATOR_MODE_FAILED:
				builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
				builder.setMessage(getString(R.string.dialog_message_spectator_mode_failed));
			break;

			case SPECTATOR_MODE_LOCKED:
				// Declared here and reused in the next case, because both cases share the switch
				// block's scope.
				String lockedEndtime = arguments.getString(SPECTATOR_MODE_END_TIME);

				builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
				builder.setMessage(String.format(
						getString(R.string.dialog_message_spectator_mode_locked),
						lockedEndtime));
			break;

			case SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED:
				lockedEndtime = arguments.getString(SPECTATOR_MODE_END_TIME);
				builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
				builder.setMessage(
						String.format(getString(R.string.dialog_message_spectator_mode_preserved_document_locked), lockedEndtime));
			break;

			case SPECTATOR_MODE_USER_UNLOCKED:
				builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
				builder.setMessage(getString(R.string.dialog_message_spectator_mode_unlocked));
			break;

			case SPECTATOR_MODE_TIME_UNLOCKED:
				builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
				builder.setMessage(getString(R.string.dialog_message_spectator_mode_time_unlocked));
			break;

			case SPECTATOR_MODE_FUNCTION_BLOCKED:
				builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
				builder.setMessage(getString(R.string.dialog_message_spectator_mode_function_blocked));
			break;

			case PATTERN_LOCK_CANCELED:
				builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
				builder.setMessage(getString(R.string.dialog_message_spectator_mode_lock_canceled));
			break;

			case LOCK_FAILED_WRONG_PASSWORD:
				builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
				builder.setMessage(
						getString(R.string.dialog_message_spectator_mode_lock_failed_wrong_password));
			break;

			case UNLOCK_FAILED_WRONG_PASSWORD:
				builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));
				builder.setMessage(
						getString(R.string.dialog_message_spectator_mode_unlock_failed_wrong_password));
			break;

			case SPECTATOR_MODE_WORKSTEP_NOT_CHANGED:
				builder.setTitle(getString(R.string.pref_title_enable_spectator_mode));

				// With a document name such as Contract, the text receives "(Contract) " including
				// the trailing space. Without a name, it receives an empty string, so the sentence
				// reads without a gap.
				String workstepDocumentName = null;

				if (arguments.containsKey(DOCUMENT_NAME)) {
					workstepDocumentName = arguments.getString(DOCUMENT_NAME);
				}

				if (workstepDocumentName != null) {
					workstepDocumentName = "(".concat(workstepDocumentName).concat(") ");
				}

				builder.setMessage(
						String.format(getString(R.string.dialog_message_spectator_mode_workstep_not_changed),
								workstepDocumentName != null ? workstepDocumentName : ""));
			break;

			case IN_APP_BILLING_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_in_app_billing));
			break;

			case STANDALONE_DPI_CORRECTION:
				builder.setTitle(getString(R.string.warning_generic));
				builder.setMessage(getString(R.string.dialog_message_standalone_dpi_correction));
			break;

			// The plain and the remote-signature transaction-code errors show the same resource
			// message.
			case TRANSACTION_CODE_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.ERROR_63571));
			break;

			case TRANSACTION_CODE_REMOTE_SIGNATURE_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.ERROR_63571));
			break;

			case LOAD_BULKLOAD_XML_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.dialog_bulkloading_load_xml_failed));
			break;

			case EXPORT_DOCUMENT_ERROR:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_export_document));
			break;

			case DEVICE_IS_NOT_ALLOWED_TO_SIGN:
				builder.setTitle(getString(R.string.warning_generic));
				builder.setMessage(getString(R.string.dialog_message_device_is_not_allowed_to_sign));
			break;

			case FINGER_IS_NOT_ALLOWED_TO_SIGN:
				builder.setTitle(getString(R.string.warning_generic));
				builder.setMessage(getString(R.string.dialog_message_finger_is_not_allowed_to_sign));
			break;

			case IMMEDIATE_SIGN_WEBSERVICE_UNAVAILABLE:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string
						.error_immediate_signature_server_unreachable));
			break;

			case REMOTE_SIGNATURE_WEBSERVICE_UNAVAILABLE:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string
						.RemoteSignatureViewServerUnreachable));
			break;

			case IMMEDIATE_SIGN_SYNC_FAILED:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_immediate_signature_sync_failed));
			break;

			case REMOTE_SIGN_SYNC_FAILED:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string
						.RemoteSignatureViewSyncFailed));
			break;

			case ERROR_ACTIVITY_NOT_FOUND:
				// This extra uses the literal key "attachment_name" rather than a public constant,
				// so callers must spell it the same way. An absent key gives an empty string.
				String attName = "";

				if (arguments.containsKey("attachment_name")) {
					attName = arguments.getString("attachment_name");
				}

				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(String.format(getString(R.string.error_activity_not_found), attName));
			break;

			case ERROR_WAIT_ENVELOPE_UPLOAD:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_wait_for_envelope_upload));
			break;

			case KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.kiosk_advertisement_mode_show_failed));
			break;

			case WRONG_LICENSE_TYPE:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.wrong_license_error_message));
			break;

			case ALLOW_MODIFICATIONS_AFTER_SIGNATURE_SEQUENCE_BREAK:
				builder.setTitle(getString(R.string.warning_generic));
				builder.setMessage(getString(R.string.allow_modifications_after_signature_sequence_break_warningMessage));
			break;

			case TOTALLY_GENERIC:
				// Title and message come from the extras. Without MESSAGETEXT, neither is set and
				// only the OK button remains. Without TITLETEXT, the title is an empty string.
				if (arguments.containsKey(MESSAGETEXT)) {
					String title = "";
					if (arguments.containsKey(TITLETEXT)) {
						title = arguments.getString(TITLETEXT);
					}

					String message = arguments.getString(MESSAGETEXT);

					builder.setTitle(title);
					builder.setMessage(message);
				}
			break;
			case DIALOG_VIEW_GETS_OBSCURED:
				builder.setTitle(getString(R.string.hint_generic));
				builder.setMessage(getString(R.string.warning_view_gets_obscured));
		}

		// Every type gets the same single OK button. It dismisses with dismissAllowingStateLoss,
		// so a tap after the activity has saved its state still closes the dialog.
		builder.setNeutralButton(getActivity().getString(R.string.okText),
				(dialog, which) -> GenericSimpleDialog.this.dismissAllowingStateLoss());

		return builder.create();
	}

	/**
	 * Creates the dialog and shows it at once, returning the fragment so the caller can keep a
	 * reference. All dialogs shown this way use the tag "GenericErrorDialog", so several open at
	 * once share that tag.
	 */
	@SuppressLint("CommitTransaction")
	public static GenericSimpleDialog showGenericDialog(FragmentActivity activity,
														FragmentManager fragmentManager,
														DialogType type,
														Bundle extraData) {
		// A null manager falls back to the activity's support manager. In that case activity must
		// not be null.
		if (fragmentManager == null) {
			fragmentManager = activity.getSupportFragmentManager();
		}

		final GenericSimpleDialog dialog = GenericSimpleDialog.newInstance(type, extraData);
		// DialogFragment.show with a transaction adds the fragment and commits the transaction
		// itself. Lint cannot see that commit, hence the CommitTransaction suppression.
		dialog.show(fragmentManager.beginTransaction(), "GenericErrorDialog");

		return dialog;
	}

	/**
	 * Overload without extras. It behaves like the method above, with no extra values in the
	 * arguments.
	 */
	@SuppressLint("CommitTransaction")
	public static GenericSimpleDialog showGenericDialog(FragmentActivity activity,
														FragmentManager fragmentManager,
														DialogType type) {
		if (fragmentManager == null) {
			fragmentManager = activity.getSupportFragmentManager();
		}

		final GenericSimpleDialog dialog = GenericSimpleDialog.newInstance(type);
		dialog.show(fragmentManager.beginTransaction(), "GenericErrorDialog");

		return dialog;
	}
}
