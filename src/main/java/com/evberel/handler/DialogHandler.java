/*
 * Builds and prepares the app's modal dialogs, most of them keyed by integer IDs through the
 * Activity managed-dialog calls showDialog and removeDialog. onCreateDialog assembles a dialog
 * with an AlertDialog.Builder on whichever activity is in front, or returns one owned by another
 * handler. onPrepareDialog runs before each showing, refreshes texts from the arguments Bundle and
 * attaches button listeners that see those arguments. Simple fragment dialogs go through
 * showGenericDialog, which lets the SDK manager intercept them first. A lazily created shared
 * instance holds the input fields and retained texts linking create, prepare and
 * configuration-change hooks, so an ID must be created before it is prepared.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.strings.cipher.CipherState;
import com.evberel.enums.AttachMode;
import com.evberel.enums.AttachType;
import com.evberel.enums.AuthentificationDialogType;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.PictureAnnotationType;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.FilePathHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.LicenseDeviceRowItem;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.template.Template;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.CategoryListAdapter;
import com.evberel.ui.adapters.FolderMoveListAdapter;
import com.evberel.ui.adapters.FormFillingComboBoxListAdapter;
import com.evberel.ui.adapters.IListAdapterListener;
import com.evberel.ui.adapters.LicenseListAdapter;
import com.evberel.ui.dialog.AllowingStateLossDialogFragment;
import com.evberel.ui.dialog.AuthentificationDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.LicenseDialog;
import com.evberel.ui.dialog.LoadBulkloadXMLDialog;
import com.evberel.ui.dialog.PermissionsDialog;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.webservice.GetLicenseDetailsForUserResult;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Several layouts are inflated without a parent for use as dialog content, hence the InflateParams
 * suppression. Per-dialog input fields live on the instance because the builder step in
 * onCreateDialog and the button wiring in onPrepareDialog run at different times, and the prepare
 * step must reach the same EditText the create step placed in the dialog.
 */
@SuppressLint({"NewApi", "InflateParams"})
public class DialogHandler extends AllowingStateLossDialogFragment {

    // Used only by showGenericDialog. It stays null until setFragmentManager runs, either from
    // outside or lazily from the document image activity on the first generic dialog.
    private FragmentManager fragmentManager;

    // Character limit for workstep and folder names placed in the move-to-folder title (ID 78);
    // truncateWithEllipsis cuts longer names to this length and appends three dots.
    private static final byte maxLabelLength = 16;
    // Shared instance returned by getInstance; onHandlerDestroy sets it back to null so the next
    // request starts with empty fields.
    private static DialogHandler sInstance;

    public static int sSOPPrimaryColor = Integer.MIN_VALUE;

    // Progress dialog built by case 55 of onCreateDialog. It is replaced each time that case runs,
    // so it refers to the most recently created progress dialog.
    public ProgressDialog mProgressDialog;

    // Masked password inputs: passwordField is shared by IDs 90 and 92, invalidPasswordField
    // belongs to 93. Each is created in onCreateDialog and read by the listeners attached in
    // onPrepareDialog, so those listeners depend on creation having run first.
    private EditText passwordField = null;
    private EditText invalidPasswordField = null;

    // exportFileNameField is the save-as name input of ID 64; exportFileName is text carried
    // across a configuration change by onLastDocumentViewData and put back into the field by
    // onPrepareDialog.
    private EditText exportFileNameField = null;
    private String exportFileName = null;

    // One input field serves both reject dialogs 23 and 120; whichever case ran last owns it.
    // rejectText is the message retained across a configuration change and restored by
    // onPrepareDialog for 23.
    private EditText rejectMessageField = null;
    private String rejectText = null;

    // templateNameField names the workstep created from a template (ID 74); templateCreateField
    // names the template created from the open workstep (ID 72).
    private EditText templateNameField = null;
    private EditText templateCreateField = null;

    // Folder name input and category spinner of ID 79. The spinner is hidden when folder
    // categories are disabled in the preferences, but onPrepareDialog still sets a selection on
    // it.
    private EditText folderNameField = null;
    private Spinner folderLabelSpinner = null;

    // Last toast shown by showToast; kept so a toast still on screen is shown again instead of
    // stacking a new one.
    private SIGNificantToast toast = null;

    // Returns the shared instance and creates it on the first call. After onHandlerDestroy the
    // next call creates a fresh instance whose fields all start at null, so any retained text must
    // be restored again through onLastDocumentViewData.
    @SuppressLint("InlinedApi")
    public static DialogHandler getInstance() {
        if (sInstance == null) {
            sInstance = new DialogHandler();
        }

        return sInstance;
    }

    // Shows a GenericSimpleDialog fragment for the given type with extra arguments such as counts
    // or names. When the SDK manager reports that it handles the type itself, nothing is created
    // here. Any exception from the show transaction, for example when no activity can take
    // fragments, is printed and swallowed, so the caller gets no signal that nothing appeared.
    @SuppressLint("CommitTransaction")
    public void showGenericDialog(GenericSimpleDialog.DialogType dialogType, Bundle dialogArgs) {
        // The SDK manager gets the first chance at every type; a true result means the host app
        // shows its own dialog and this method stops before building a fragment.
        boolean dialogIsHandledBySdk = SdkManager.sharedInstance().onShowDialog(dialogType);
        if (dialogIsHandledBySdk) {
            return;
        }

        AllowingStateLossDialogFragment genericErrorDialog = GenericSimpleDialog.newInstance(dialogType, dialogArgs);

        // Binds lazily to the document image activity so callers need not call setFragmentManager
        // beforehand; if that activity is null the next call fails and no dialog is shown.
        if (fragmentManager == null) {
            setFragmentManager(AppContext.getDocumentImage());
        }

        // Every type uses the same tag; show starts its own transaction on a fresh
        // beginTransaction, so the fragment manager must belong to a live activity.
        try {
            genericErrorDialog.show(fragmentManager.beginTransaction(), "GenericErrorDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same flow as the overload above for types that need no arguments: SDK interception, lazy
    // fragment manager, and printed, swallowed failures.
    @SuppressLint("CommitTransaction")
    public void showGenericDialog(GenericSimpleDialog.DialogType dialogType) {
        boolean dialogIsHandledBySdk = SdkManager.sharedInstance().onShowDialog(dialogType);
        if (dialogIsHandledBySdk) {
            return;
        }

        AllowingStateLossDialogFragment genericErrorDialog = GenericSimpleDialog.newInstance(dialogType);

        if (fragmentManager == null) {
            setFragmentManager(AppContext.getDocumentImage());
        }

        try {
            genericErrorDialog.show(fragmentManager.beginTransaction(), "GenericErrorDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Takes the support fragment manager of the given activity and forwards it to the document
    // view when one exists, so generic dialogs and the document view use the same manager. The
    // activity must not be null.
    public void setFragmentManager(FragmentActivity fragmentActivity) {
        fragmentManager = fragmentActivity.getSupportFragmentManager();

        if (AppMembers.sDocumentView != null) {
            AppMembers.sDocumentView.setFragmentManager(fragmentManager);
        }
    }

    // Builds the dialog for an ID; the managed-dialog mechanism caches it, so this runs again only
    // after removeDialog. Buttons whose action depends on the arguments get null or empty
    // listeners here and are rewired in onPrepareDialog. IDs 91, 94 to 97, 106 and 116 return
    // dialogs owned by other handlers. A null result, for unknown IDs or when a case lacks data
    // such as a folder list or a current task, means no dialog is created.
    public Dialog onCreateDialog(int id, Bundle args) {
        // find out which activity is currently visible
        Activity currentDialogActivity = AppContext.mCurrentDialogActivity != null ? AppContext.mCurrentDialogActivity : AppContext.mCurrentActivity;

        // The dialog activity wins over the main activity when both are set, so each dialog is
        // themed and parented by the screen in front; the listeners below reuse the same activity
        // for showDialog and removeDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(currentDialogActivity);

        // Captured by many listeners below; res and currentDialogActivity are effectively final
        // locals, which is what lets anonymous classes and lambdas use them.
        Resources res = AppContext.mResources;

        // some dialogs use the padding on the left and the right of the dialog's EditText child views
        final int paddingLeftRight = res.getDimensionPixelSize(R.dimen.editText_padding_left_right);

        // Stays null when a case leaves early or has no data; the switch falls through to return
        // it unchanged.
        Dialog dialog = null;

        switch (id) {
            // Used when the user leaves or deletes a workstep that still has unsynced changes;
            // onPrepareDialog decides whether the sync choice is offered for the document in the
            // arguments.
            case 54: {
                // unsynced workstep warning, buttons are set in onPrepareDialog
                builder.setTitle(res.getString(R.string.warning_generic));
                builder.setMessage(res.getString(R.string.warning_workstep_unsynced));
                // Registering a text here is what makes each button appear; with a null listener
                // it would only close the dialog, which onPrepareDialog prevents by attaching its
                // own handlers.
                builder.setPositiveButton(R.string.okText, null);
                builder.setNegativeButton(R.string.cancelText, null);
                builder.setNeutralButton(R.string.opt_sync_title, null);
                dialog = builder.create();
                break;
            }
            // Arguments used: progress_dialog_style, progress_dialog_message,
            // progress_dialog_title, progress_dialog_cancelable, progress_dialog_max and
            // asyncTaskId. The max is read only for horizontal bars.
            case 55: {
                // progress dialog, configured by the arguments
                final int progressStyle = args.getInt("progress_dialog_style");
                (mProgressDialog = new ProgressDialog(currentDialogActivity) {
                    // ProgressDialog.onCreate inflates its own layout and passes it through
                    // setView, so after super.onCreate this field holds that layout and the
                    // platform progress bar can be found inside it.
                    View contentView;

                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        // Tints the bar: horizontal bars get the horizontal colour on their
                        // progress drawable with SRC_IN, spinners get a lighting filter that
                        // multiplies by black and adds the indeterminate colour, so only that
                        // colour remains. A missing bar or drawable just prints a stack trace and
                        // leaves the default look.
                        try {
                            ProgressBar progressBar = (ProgressBar) contentView.findViewById(android.R.id.progress);
                            if (progressStyle == ProgressDialog.STYLE_HORIZONTAL) {
                                progressBar.getProgressDrawable().setColorFilter(
                                        ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_horizontal),
                                        PorterDuff.Mode.SRC_IN);
                            }
                            if (progressStyle == ProgressDialog.STYLE_SPINNER) {
                                progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK,
                                        ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_indeterminate)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void setView(View view) {
                        super.setView(view);
                        contentView = view;
                    }
                }).setMessage(args.getString("progress_dialog_message"));
                mProgressDialog.setTitle(args.getString("progress_dialog_title"));
                mProgressDialog.setProgressStyle(progressStyle);
                mProgressDialog.setCancelable(args.getBoolean("progress_dialog_cancelable"));
                // ID of the thread pool task this dialog follows; captured by the cancel button so
                // it can find the task later.
                final String asyncTaskId = args.getString("asyncTaskId");
                // Only cancelable dialogs get a cancel button. It dismisses first, then calls
                // cancel(false) on the pool task, which marks it cancelled without interrupting a
                // running thread. A task already removed from the pool is ignored.
                if (args.getBoolean("progress_dialog_cancelable")) {
                    mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getText(R.string.cancelText),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AsyncTask task = ThreadPool.sharedInstance().get(asyncTaskId);
                                    if (task != null) {
                                        SIGNificantLog.d("ConfigChangeAwareAsyncTask, cancelbutton OnClickListener, canceled successfull: "
                                                .concat(String.valueOf(task.cancel(false))));
                                    }
                                }
                            });
                }
                // A null number format hides the current/max count next to the bar, leaving only
                // the bar and, where set, the percentage.
                mProgressDialog.setProgressNumberFormat(null);
                // Horizontal bars start at 0 of the given max, e.g. 0 of 12 for twelve pages;
                // spinner style ignores both values.
                if (args.getInt("progress_dialog_style") == ProgressDialog.STYLE_HORIZONTAL) {
                    mProgressDialog.setMax(args.getInt("progress_dialog_max"));
                    mProgressDialog.setProgress(0);
                }
                dialog = mProgressDialog;
                break;
            }
            // Shows the items of the active list-box form field. If the active field is absent or
            // not a list box, no items are set and an empty dialog is still created.
            case 59: {
                // list box of the active form field
                PdfFormField activeFormField = FormFillingHandler.sharedInstance().getActiveFormField();
                if (activeFormField != null && activeFormField.getType() == PdfFormFieldType.listBox) {
                    ListBox listBox = (ListBox) FormFillingHandler.sharedInstance().getActiveFormField();

                    // Single-select lists apply a choice immediately on tap; multi-select lists
                    // mark items on screen and apply only when OK is pressed.
                    if (!listBox.isMultiSelect()) {
                        // The preselected row is the field's first selected index. The tap handler
                        // fetches the active field again, sets the chosen index, refreshes the
                        // spinner title and notifies the change listener.
                        builder.setSingleChoiceItems(listBox.getItemTitles(), listBox.getFirstSelectedItemIndex(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ListBox listBox = (ListBox) FormFillingHandler.sharedInstance().getActiveFormField();

                                listBox.setSelectedItem(which);

                                FormFillingHandler.sharedInstance().updateSpinnerTitle();
                                FormFillingHandler.sharedInstance().notifyChangeListener(listBox);

                                // removeDialog drops the cached instance, so the next showing of
                                // 59 is rebuilt from the field's current items and selection
                                // instead of the ones captured here.
                                currentDialogActivity.removeDialog(59);
                            }
                        });
                    } else {
                        // Initial checks come from the field's selected indices; each tap only
                        // flips that item's on-screen flag, and the change listener hears nothing
                        // until OK.
                        builder.setMultiChoiceItems(listBox.getItemTitles(), listBox.getSelectedItemsIndices(), new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                ListBox listBox = (ListBox) FormFillingHandler.sharedInstance().getActiveFormField();
                                ((ListBoxItem) listBox.getItems().get(which)).setSelectedOnScreen(isChecked);
                            }
                        });

                        // OK refreshes the spinner title, notifies the listener with the active
                        // field and removes the cached dialog so the next showing reflects the new
                        // selection.
                        builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FormFillingHandler.sharedInstance().updateSpinnerTitle();
                                FormFillingHandler.sharedInstance().notifyChangeListener(FormFillingHandler.sharedInstance().getActiveFormField());
                                currentDialogActivity.removeDialog(59);
                            }
                        });
                    }
                }

                dialog = builder.create();
                break;
            }
            // Shows the items of the active combo-box field with an optional custom value. Unlike
            // 59, no dialog is created when the active field is not a combo box.
            case 60: {
                // combo box of the active form field
                PdfFormField activeFormField = FormFillingHandler.sharedInstance().getActiveFormField();
                if (activeFormField != null && activeFormField.getType() == PdfFormFieldType.comboBox) {
                    final ComboBox combobox = (ComboBox) FormFillingHandler.sharedInstance().getActiveFormField();
                    // Inflated with the front activity's inflater so the layout takes that
                    // activity's theme.
                    LayoutInflater comboboxInflater = (LayoutInflater) currentDialogActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View comboboxView = comboboxInflater.inflate(R.layout.formfilling_combobox_dialog, null);
                    builder.setView(comboboxView);
                    ListView listview = (ListView) comboboxView.findViewById(R.id.listView1);
                    if (listview != null) {
                        // Each row is checked from the item's on-screen selection, so reopening
                        // shows the pending choice rather than the committed one.
                        FormFillingComboBoxListAdapter adapter = new FormFillingComboBoxListAdapter(combobox);
                        listview.setAdapter(adapter);
                        for (int i = 0; i < adapter.getCount(); i++) {
                            listview.setItemChecked(i, ((ListBoxItem) adapter.getItem(i)).isSelectedOnScreen());
                        }
                    }

                    // The list, custom text field and custom radio button are stored on
                    // FormFillingHandler before setupComboboxDialogListeners is called, so the
                    // handler works on this dialog's views. The custom value and its radio state
                    // are then prefilled from the field's on-screen state.
                    EditText customValueField = (EditText) comboboxView.findViewById(R.id.editText1);
                    FormFillingHandler.comboBoxDialogEditText = customValueField;
                    FormFillingHandler.comboBoxDialogListView = listview;
                    RadioButton customValueRadioButton = (RadioButton) comboboxView.findViewById(R.id.radioButton1);
                    FormFillingHandler.comboBoxDialogRadioButton = customValueRadioButton;
                    FormFillingHandler.sharedInstance().setupComboboxDialogListeners();

                    if (customValueField != null) {
                        customValueField.setText(combobox.getCustomValueOnScreen());
                    }

                    if (customValueRadioButton != null) {
                        customValueRadioButton.setChecked(combobox.isCustomValueSelectedOnScreen());
                    }

                    // Non-editable combo boxes hide the custom entry row; they also get no OK
                    // button below, so their dialog has only the list.
                    if (!combobox.isEditable()) {
                        View customEntry = comboboxView.findViewById(R.id.customEntry);
                        if (customEntry != null) {
                            customEntry.setVisibility(View.GONE);
                        }
                    }

                    if (combobox.isEditable()) {
                        builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FormFillingHandler.sharedInstance().closeComboBoxDialog();
                            }
                        });
                    }

                    dialog = builder.create();
                }
                break;
            }
            case 68: {
                // server credentials, buttons are set in onPrepareDialog
                builder.setTitle(String.format(res.getString(R.string.dialog_server_credentialsTitle),
                        AppMembers.sWebService.getURLpre()));
                builder.setMessage(res.getString(R.string.dialog_server_credentialsMessage));
                // Stored credentials prefill the fields; a missing preference yields null, which
                // setText shows as an empty field.
                final String server_username = AppContext.mPreferences
                        .getString(res.getString(R.string.pref_key_server_username), null);
                final String server_password = AppContext.mPreferences
                        .getString(res.getString(R.string.pref_key_server_password), null);
                LayoutInflater inflater = (LayoutInflater) currentDialogActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View authView = inflater.inflate(R.layout.serverauthentication, null);
                builder.setView(authView);

                ((EditText) authView.findViewById(R.id.serverusername_dialog)).setText(server_username);
                ((EditText) authView.findViewById(R.id.serverpassword_dialog)).setText(server_password);

                // Both actions depend on the task and document in the arguments, so the null
                // listeners here are replaced in onPrepareDialog.
                builder.setNegativeButton(R.string.cancelText, null);
                builder.setPositiveButton(R.string.try_again, null);

                dialog = builder.create();
                break;
            }
            // Credentials prompt for a template download, tied to the current async task of the
            // document image activity rather than to the arguments.
            case 69: {
                // server credentials for a template download
                if (DocumentImage.sCurAsyncTask != null) {
                    builder.setTitle(String.format(res.getString(R.string.dialog_server_credentialsTitle),
                            DocumentImage.sCurAsyncTask.getWebService().getURLpre()));
                    builder.setMessage(res.getString(R.string.dialog_server_credentialsMessage));

                    final String server_username = AppContext.mPreferences
                            .getString(res.getString(R.string.pref_key_server_username), null);
                    final String server_password = AppContext.mPreferences
                            .getString(res.getString(R.string.pref_key_server_password), null);

                    LayoutInflater inflater = (LayoutInflater) currentDialogActivity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View authView = inflater.inflate(R.layout.serverauthentication, null);
                    builder.setView(authView);

                    ((EditText) authView.findViewById(R.id.serverusername_dialog)).setText(server_username);
                    ((EditText) authView.findViewById(R.id.serverpassword_dialog)).setText(server_password);

                    // Cancel removes the template being downloaded by name, drops the task from
                    // the pool and the web service task list, and clears the current-task
                    // reference.
                    builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TemplateHandler.removeTemplate(((ConfigChangeAwareTemplateDownloadAsyncTask) DocumentImage.sCurAsyncTask).mTemplateDownloadParameters
                                    .getTemplate().getName());

                            ThreadPool.sharedInstance().remove(DocumentImage.sCurAsyncTask.mTaskID);

                            DocumentImage.sCurAsyncTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.sCurAsyncTask);
                            // Cleared after the helper runs, whatever it returns, so no later code
                            // sees this task as current.
                            DocumentImage.sCurAsyncTask = null;

                            dialog.dismiss();
                        }
                    });

                    // Try again puts the typed credentials on the template, stores them in the
                    // preferences only when the task's server matches the configured one and
                    // saving all credentials is enabled, refreshes the auth and request headers,
                    // and queues the same task again.
                    builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Falls back to the default server URL when none is configured; only
                            // used to decide whether the credentials belong to the configured
                            // server.
                            final String serverUrlInSettings = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_url),
                                    res.getString(R.string.pref_default_server4_url));

                            // get username from dialog
                            EditText serverUsernameField = (EditText) authView.findViewById(R.id.serverusername_dialog);
                            String usernameFromDialog = (serverUsernameField != null) ? serverUsernameField.getText().toString() : null;

                            // get password from dialog
                            EditText serverPasswordField = (EditText) authView.findViewById(R.id.serverpassword_dialog);
                            String passwordFromDialog = (serverPasswordField != null) ? serverPasswordField.getText().toString() : null;

                            // Unlike 68, the save choice comes from the preference, not from a
                            // check box in the dialog.
                            final boolean saveInSettingsIsChecked = AppContext.mPreferences.getBoolean(
                                    res.getString(R.string.pref_key_server_save_all_credentials),
                                    res.getBoolean(R.bool.pref_default_server_save_all_credentials));

                            SIGNificantLog.d("DocumentImage, onCreateDialog, " +
                                    "DIALOG_ServerAuthenticationRequiredError_Template, " +
                                    "username vom dialog: " + usernameFromDialog + ", " +
                                    "save-checkbox: " + saveInSettingsIsChecked);

                            // Exact class comparison, so only a task of exactly the template
                            // download type gets the credentials copied onto its template.
                            if (DocumentImage.sCurAsyncTask.getClass() == ConfigChangeAwareTemplateDownloadAsyncTask.class) {
                                Template template = ((ConfigChangeAwareTemplateDownloadAsyncTask) DocumentImage.sCurAsyncTask).mTemplateDownloadParameters.getTemplate();

                                if (template != null) {
                                    template.setServerUsername(usernameFromDialog);
                                    template.setServerPassword(passwordFromDialog);
                                }
                            }

                            // credentials are only stored in the preferences if the server is the one from the settings
                            if (CheckString.compareServerFromUrls(serverUrlInSettings, DocumentImage.sCurAsyncTask.getWebService().getURLpre())) {
                                // The last argument of setAuthInRequestHeaderProperties is true
                                // only when the credentials are also saved to the preferences; the
                                // other two paths pass false.
                                if (saveInSettingsIsChecked) {
                                    AppContext.mPreferences.putString(
                                            res.getString(R.string.pref_key_server_username),
                                            usernameFromDialog);
                                    AppContext.mPreferences.putString(
                                            res.getString(R.string.pref_key_server_password),
                                            passwordFromDialog);

                                    WebService.setAuthInRequestHeaderProperties(DocumentImage.sCurAsyncTask.getWebService().getURLpre(),
                                            usernameFromDialog, passwordFromDialog, null, true);
                                } else {
                                    WebService.setAuthInRequestHeaderProperties(DocumentImage.sCurAsyncTask.getWebService().getURLpre(),
                                            usernameFromDialog, passwordFromDialog, null, false);
                                }
                            } else {
                                WebService.setAuthInRequestHeaderProperties(DocumentImage.sCurAsyncTask.getWebService().getURLpre(),
                                        usernameFromDialog, passwordFromDialog, null, false);
                            }

                            // set credentials in HTTP-Header
                            DocumentImage.sCurAsyncTask.getWebService().setRequestHeaderPropertiesAndCustomQueryParams(SdkManager.sharedInstance().getRequestHeaderProperties(),
                                    AppMembers.sCustomQueryParams);

                            // The task is queued again only after its web service has the new
                            // headers, so the retry sends them.
                            ThreadPool.sharedInstance().enqueue(DocumentImage.sCurAsyncTask);
                            dialog.dismiss();
                        }
                    });

                    dialog = builder.create();
                }
                break;
            }
            // 87 confirms a newly added folder, 110 a renamed one; both offer a button that
            // scrolls to the folder.
            case 87:
            case 110: {
                // folder added / folder renamed, message is set in onPrepareDialog
                builder.setTitle(res.getString(id == 87 ? R.string.title_folder_added : R.string.title_folder_renamed));
                // An empty message is set now because an AlertDialog built without any message has
                // no visible message view for the later setMessage in onPrepareDialog to fill.
                builder.setMessage("");
                builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The empty listener reserves the show-folder button; onPrepareDialog replaces it
                // with one that dismisses and scrolls to the folder from the arguments.
                builder.setPositiveButton(R.string.show_folder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog = builder.create();
                break;
            }
            // Reached for the spectator-mode lock pattern; onPrepareDialog swaps title and message
            // depending on whether the pattern was forgotten or never set.
            case 88: {
                // spectator mode password
                builder.setTitle(res.getString(R.string.dialog_title_spectator_mode_forgot_password));
                builder.setMessage(res.getString(R.string.pref_hint_spectator_change_password));
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Starts creating a new lock pattern; the dialog closes either way.
                builder.setPositiveButton(R.string.pref_title_spectator_set_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LockPatternHandler.createPattern();
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            // The message comes from AppMembers.sInfoGuide, so that text must be set before the
            // first showing.
            case 12: {
                // info guide
                builder.setTitle(res.getString(R.string.dialog_infoguide_title));
                builder.setMessage(AppMembers.sInfoGuide);
                // The negative button stores false for the show-info-guide preference and the
                // positive button stores true, so only the negative choice turns the guide off.
                builder.setNegativeButton(R.string.dialog_infoguide_negativeButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                AppContext.mPreferences.putBoolean(
                                        res.getString(R.string.pref_key_showinfoguide), false);
                            }
                        });
                builder.setPositiveButton(R.string.dialog_infoguide_positiveButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                AppContext.mPreferences.putBoolean(
                                        res.getString(R.string.pref_key_showinfoguide), true);
                            }
                        });

                dialog = builder.create();
                break;
            }
            // Asks for an optional message before rejecting the open workstep; the text typed here
            // is what onRetainCustomNonConfigurationInstance keeps across a rotation.
            case 23: {
                // reject message input
                builder.setTitle(res.getString(R.string.dialog_workstep_rejectmessageinputTitle));
                builder.setMessage(res.getString(R.string.dialog_workstep_rejectmessageinputMessage));

                // A new themed EditText replaces the shared field each time this case runs; its
                // side padding comes from the dimension read at the top of the method.
                rejectMessageField = new EditText(new ContextThemeWrapper(currentDialogActivity, R.style.SignificantEditText));
                rejectMessageField.setPadding(paddingLeftRight, rejectMessageField.getPaddingTop(),
                        paddingLeftRight, rejectMessageField.getPaddingBottom());
                builder.setView(rejectMessageField);
                builder.setNegativeButton(R.string.cancelText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(R.string.opt_reject_title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is read before the field is cleared; rejectText is
                                // nulled too, so onPrepareDialog does not restore this message
                                // into the next reject.
                                String rejectMessage = rejectMessageField.getText().toString();

                                // reset reject-messaging-dialog
                                rejectText = null;
                                rejectMessageField.setText(null);

                                // Open editors are closed with EditMode.none before the reject
                                // request is sent with the message; the workstep argument is null
                                // here.
                                WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
                                WorkstepDocumentHandler.rejectWorkstep2(null, rejectMessage);

                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 28: {
                // workstep server data missing
                builder.setTitle(res.getString(R.string.error_generic));
                builder.setMessage(res.getString(R.string.error_workstepserverdatamissing));
                builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            // The server holds a newer version of the workstep than the local copy; the only
            // choices are to reload it or to leave.
            case 52: {
                // mid-air collision, refresh button is set in onPrepareDialog
                builder.setTitle(res.getString(R.string.error_generic));
                builder.setMessage(res.getString(R.string.error_midair_collision));
                // Refresh needs the workstep document from the arguments, so its null listener is
                // replaced in onPrepareDialog; leaving only dismisses.
                builder.setPositiveButton(R.string.refreshText, null);
                builder.setNegativeButton(R.string.leaveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            // Lets the user pick what kind of picture annotation to add, also during auto stepping
            // through workstep tasks.
            case 113: {
                // picture annotation type, list is set in onPrepareDialog
                builder.setTitle(AppContext.mResources.getString(R.string.dialog_picture_annotation_type_title));
                // Cancelling ends auto stepping when it is running or paused, then closes the
                // dialog.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AutoSteppingHandler.sAutostepping ||
                                AutoSteppingHandler.sAutosteppingPaused) {
                            AutoSteppingHandler.autoStepCanceled();
                        }

                        dialog.dismiss();
                    }
                });
                // Skip removes the cached dialog so the next prompt is rebuilt, then advances auto
                // stepping to the next task when it is running or paused.
                builder.setNeutralButton(R.string.skipText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppContext.mCurrentActivity.removeDialog(113);
                        if (AutoSteppingHandler.sAutostepping ||
                                AutoSteppingHandler.sAutosteppingPaused) {
                            AutoSteppingHandler.autoStepNext();
                        }
                    }
                });
                // Back also ends auto stepping; returning false keeps the normal back handling, so
                // the dialog still closes.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                        if (keyCode == KeyEvent.KEYCODE_BACK &&
                                (AutoSteppingHandler.sAutostepping ||
                                        AutoSteppingHandler.sAutosteppingPaused)) {
                            AutoSteppingHandler.autoStepCanceled();
                        }

                        return false;
                    }
                });
                // Items are set only so the dialog has a list view; onPrepareDialog replaces the
                // adapter and the click handling.
                builder.setItems(res.getStringArray(R.array.picture_annotation_typeArray), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // noop, handled via prepare
                    }
                });

                dialog = builder.create();
                break;
            }
            case 114: {
                // out of picture memory
                builder.setTitle(res.getString(R.string.error_generic));
                builder.setMessage(res.getString(R.string.error_outofpicturememory));
                builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            // Rotates pages by one of three fixed angles; the list chooses between the first entry
            // and any other, the buttons perform the rotation.
            case 115: {
                // rotate pages (first list entry: without rotating all pages)
                builder.setTitle(R.string.dialog_rotate_type_title);
                View rotateView = ((LayoutInflater) currentDialogActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.dialog_rotate_pages, null);
                builder.setView(rotateView);
                // Position 0 is preselected here and again in onPrepareDialog; the list is read
                // only when a rotate button is pressed.
                builder.setSingleChoiceItems(R.array.types_of_rotation, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Created before the button listeners are attached so they can close over the
                // dialog and read its list.
                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                final Dialog rotateDialog = dialog;
                ((ImageButton) rotateView.findViewById(R.id.rotateLeft)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Left passes 270, half passes 180, right passes 90. The second argument
                        // is false only when the first list entry is checked, true for every other
                        // entry.
                        if (((AlertDialog) rotateDialog).getListView().getCheckedItemPosition() == 0) {
                            RotateDocumentHandler.sharedInstance().rotate(270, false);
                        } else {
                            RotateDocumentHandler.sharedInstance().rotate(270, true);
                        }
                        rotateDialog.dismiss();
                    }
                });
                ((ImageButton) rotateView.findViewById(R.id.rotateHalf)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((AlertDialog) rotateDialog).getListView().getCheckedItemPosition() == 0) {
                            RotateDocumentHandler.sharedInstance().rotate(180, false);
                        } else {
                            RotateDocumentHandler.sharedInstance().rotate(180, true);
                        }
                        rotateDialog.dismiss();
                    }
                });
                ((ImageButton) rotateView.findViewById(R.id.rotateRight)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((AlertDialog) rotateDialog).getListView().getCheckedItemPosition() == 0) {
                            RotateDocumentHandler.sharedInstance().rotate(90, false);
                        } else {
                            RotateDocumentHandler.sharedInstance().rotate(90, true);
                        }
                        rotateDialog.dismiss();
                    }
                });
                break;
            }
            // Permission, license, transaction code, bulk load, session lock, app lock and
            // sign-on-phone dialogs come from their own handlers; onPrepareDialog then calls each
            // one's own refresh method.
            case 116:
                return PermissionsHandler.sharedInstance().getPermissionsDialog();
            // Camera permission was denied; the only button opens the app's system settings page.
            case 117: {
                builder.setTitle(res.getString(R.string.warning_generic));
                builder.setMessage(res.getString(R.string.dialog_permissions_camera_denied));
                builder.setPositiveButton(R.string.dialog_permissions_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        GeneralUtils.openSystemApplicationSettings();
                    }
                });

                dialog = builder.create();
                break;
            }
            // Storage permission is missing; like 117 and 122 the only button leads to the app's
            // system settings.
            case 118: {
                builder.setTitle(res.getString(R.string.permission_notGranted));
                builder.setMessage(res.getString(R.string.storage_permission_missingHint));
                builder.setPositiveButton(R.string.dialog_permissions_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        GeneralUtils.openSystemApplicationSettings();
                    }
                });

                dialog = builder.create();
                break;
            }
            // Shows the workstep agreement, which must be accepted or rejected before the document
            // can be used.
            case 119: {
                // workstep agreement
                builder.setTitle(res.getString(R.string.progressDialogAgreementTitle));
                // The text is picked for the device language code, e.g. "de" on a German locale; a
                // current workstep document with info and agreement must exist.
                builder.setMessage(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepAgreement.getAgreement(Locale.getDefault().getLanguage()));
                // Accepting removes the cached dialog and reports the agreement as accepted with
                // an empty reject message.
                builder.setPositiveButton(android.R.string.yes, (dialogInterface, which) -> {
                    AppContext.mCurrentActivity.removeDialog(119);

                    WorkstepDocumentHandler.processWorkstepAgreement(true, "");
                });
                // Rejecting opens the reject message dialog 120 unless the agreement was already
                // processed, then removes this dialog.
                builder.setNegativeButton(R.string.dialog_workstep_rejectmessageinputTitle, (dialogInterface, which) -> {
                    if (!(WorkstepDocumentHandler.workstepAgreementAlreadyProcessed())) {
                        currentDialogActivity.showDialog(120);
                    }
                    AppContext.mCurrentActivity.removeDialog(119);
                });
                // Cancel closes the current document; progress dialog 55 is removed as well so no
                // loading indicator stays on screen.
                builder.setNeutralButton(R.string.cancelText, (dialogInterface, which) -> {
                    WorkstepDocumentHandler.closeCurrentDocument();
                    AppContext.mCurrentActivity.removeDialog(119);
                    AppContext.mCurrentActivity.removeDialog(55);
                });

                dialog = builder.create();
                // The user must press a button: outside touches and back do not close it, and the
                // window behind is dimmed to 95 percent.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setDimAmount(0.95f);
                }
                break;
            }
            // Collects the reject message for a declined agreement; it shares rejectMessageField
            // with 23.
            case 120: {
                // reject message input for the workstep agreement
                builder.setTitle(res.getString(R.string.dialog_workstep_rejectmessageinputTitle));
                builder.setMessage(res.getString(R.string.dialog_workstep_rejectmessageinputMessage));

                rejectMessageField = new EditText(new ContextThemeWrapper(currentDialogActivity, R.style.SignificantEditText));
                rejectMessageField.setPadding(paddingLeftRight, rejectMessageField.getPaddingTop(), paddingLeftRight, rejectMessageField.getPaddingBottom());
                builder.setView(rejectMessageField);
                // Cancel shows the agreement dialog 119 again and removes this one, so the user
                // returns to the choice.
                builder.setNegativeButton(R.string.cancelText, (dialogInterface, which) -> {
                    currentDialogActivity.showDialog(119);
                    AppContext.mCurrentActivity.removeDialog(120);
                });
                // Confirming clears the retained text and the field, closes editors, removes this
                // dialog and reports the agreement as declined with the typed message.
                builder.setPositiveButton(R.string.opt_reject_title, (dialogInterface, which) -> {
                    final String rejectMessage = rejectMessageField.getText().toString();

                    rejectText = null;

                    // reset reject-messaging-dialog
                    rejectMessageField.setText(null);
                    WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

                    AppContext.mCurrentActivity.removeDialog(120);

                    WorkstepDocumentHandler.processWorkstepAgreement(false, rejectMessage);
                });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setDimAmount(0.95f);
                }
                break;
            }
            case 121: {
                builder.setTitle(res.getString(R.string.error_generic));
                builder.setMessage(res.getString(R.string.error_network));
                builder.setNeutralButton(R.string.okText, (dialogInterface, which) -> dialogInterface.dismiss());

                dialog = builder.create();
                break;
            }
            case 122: {
                builder.setTitle(res.getString(R.string.permission_notGranted));
                builder.setMessage(res.getString(R.string.storage_download_permission_missingHint));
                builder.setPositiveButton(R.string.dialog_permissions_to_settings, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    GeneralUtils.openSystemApplicationSettings();
                });

                dialog = builder.create();
                break;
            }
            case 123: {
                builder.setTitle(res.getString(R.string.warning_generic));
                builder.setMessage(res.getString(R.string.root_detected_warning));
                builder.setNeutralButton(R.string.okText, (dialogInterface, which) -> dialogInterface.dismiss());

                dialog = builder.create();
                break;
            }
            // Shown when rooted devices may not use the app.
            case 124: {
                // rooted device, the app is closed
                builder.setTitle(res.getString(R.string.warning_generic));
                builder.setMessage(res.getString(R.string.root_detected_prevent_use));
                builder.setNeutralButton(R.string.okText, (dialogInterface, which) -> {
                    AppContext.mCurrentActivity.removeDialog(124);

                    AppContext.mCurrentActivity.finish();
                });

                dialog = builder.create();
                // The activity window turns black behind the dialog, and the dialog cannot be
                // cancelled, so OK, which finishes the activity, is the only way out.
                AppContext.mCurrentActivity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                break;
            }
            case 125: {
                builder.setTitle(res.getString(R.string.warning_generic));
                builder.setMessage(res.getString(R.string.hooking_detected));
                builder.setNeutralButton(R.string.okText, (dialogInterface, which) -> dialogInterface.dismiss());

                dialog = builder.create();
                break;
            }
            // Shown when a template cannot be used because its workstep was rejected or finished.
            case 126: {
                // template rejected or finished
                builder.setTitle(res.getString(R.string.error_generic));
                // "template_" carries the template name for the message; onPrepareDialog formats
                // it again so a cached dialog shows the current name.
                builder.setMessage(String.format(res.getString(R.string.error_template_rejected_or_finished), args.getString("template_")));
                builder.setNeutralButton(R.string.okText, (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    // Confirming lets TemplateHandler continue after the error.
                    TemplateHandler.onTemplateErrorConfirmed();
                });

                dialog = builder.create();
                break;
            }
            case 127: {
                builder.setTitle(res.getString(R.string.warning_generic));
                builder.setMessage(res.getString(R.string.in_app_billing));
                builder.setNeutralButton(R.string.okText, (dialogInterface, which) -> dialogInterface.dismiss());

                dialog = builder.create();
                break;
            }
            // Asks before undoing the workstep; OK closes editors first and then sends the undo
            // request.
            case 63: {
                // undo workstep
                builder.setTitle(res.getString(R.string.warning_generic));
                builder.setMessage(res.getString(R.string.warning_workstep_undo));
                builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
                        WorkstepDocumentHandler.undoWorkstep_v1();
                    }
                });
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            // Without an open document with a file path no dialog is created.
            case 64: {
                // save as: the message needs the file path of the document
                if (WorkstepDocumentHandler.mWorkstepDocument != null
                        && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null
                        && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() != null) {
                    builder.setTitle(res.getString(R.string.progressDialogSaveTitle));
                    // The emulated-storage segment is removed from the folder path before it is
                    // shown in the message.
                    String filepath = FilePathHelper.removeEmulatedFromPath(
                            WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly());
                    builder.setMessage(String.format(res.getString(R.string.progressDialogSaveMessage), filepath));

                    // the name of the saveAs file
                    exportFileNameField = new EditText(new ContextThemeWrapper(currentDialogActivity, R.style.SignificantEditText));

                    // Prefilled with the processed filename passed through
                    // prepareProcessedPdfFilename; onPrepareDialog overwrites this text on every
                    // showing.
                    String pdfFile = WorkstepDocumentHandler.mWorkstepDocument
                            .prepareProcessedPdfFilename(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename());
                    exportFileNameField.setText(pdfFile);

                    exportFileNameField.setPadding(paddingLeftRight, exportFileNameField.getPaddingTop(),
                            paddingLeftRight, exportFileNameField.getPaddingBottom());
                    builder.setView(exportFileNameField);
                    builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // handled in onPrepareDialog, so the dialog is not dismissed on an empty name
                        }
                    });
                    dialog = builder.create();
                }
                break;
            }
            case 65: {
                // finish workstep
                builder.setTitle(res.getString(R.string.warning_generic));
                builder.setMessage(res.getString(R.string.warning_workstep_finish));
                builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
                        WorkstepDocumentHandler.clearFilePath(null);
                    }
                });
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            // Confirms deleting one named template or all templates, depending on the arguments
            // read in onPrepareDialog.
            case 71: {
                // remove template(s), positive button is set in onPrepareDialog
                builder.setTitle(res.getString(R.string.warning_generic));
                // Singular text as a placeholder; onPrepareDialog picks the plural form from the
                // number of arguments.
                builder.setMessage(res.getQuantityString(R.plurals.warning_template_delete, 1));
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(res.getString(R.string.okText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog = builder.create();
                break;
            }
            // Names a new template made from the open workstep; without an open document with a
            // file path no dialog is created.
            case 72: {
                // create new template from the current workstep
                if (WorkstepDocumentHandler.mWorkstepDocument != null
                        && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null
                        && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() != null) {
                    builder.setTitle(res.getString(R.string.dialog_template_create_title));
                    builder.setMessage(res.getString(R.string.dialog_template_create_message));

                    // the name of the created template
                    templateCreateField = new EditText(new ContextThemeWrapper(currentDialogActivity, R.style.SignificantEditText));

                    templateCreateField.setPadding(paddingLeftRight, templateCreateField.getPaddingTop(), paddingLeftRight, templateCreateField.getPaddingBottom());
                    builder.setView(templateCreateField);
                    builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // handled in onPrepareDialog
                        }
                    });
                    dialog = builder.create();
                }
                break;
            }
            // Reports a failed template download with optional extra detail.
            case 73: {
                // template download error
                builder.setTitle(res.getString(R.string.error_generic));
                // Example: with "template_" set to "Onboarding" and no detail, the message is
                // formatted with "Onboarding" and an empty string instead of "null".
                String errorInformation = args.getString("template_addition_error_information");

                // avoids "null" in the error string
                errorInformation = errorInformation != null ? errorInformation : "";

                builder.setMessage(String.format(res.getString(R.string.error_template_download), args.getString("template_"), errorInformation));
                builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TemplateHandler.onTemplateErrorConfirmed();
                    }
                });

                dialog = builder.create();
                break;
            }
            // Names the workstep that is created from the template given in "template_".
            case 74: {
                // create workstep from template
                final String referencedTemplateName = args.getString("template_");

                // An absent or empty template name produces no dialog.
                if (referencedTemplateName != null && !referencedTemplateName.equals("")) {
                    builder.setTitle(res.getString(R.string.dialog_workstep_create_from_template_title));
                    builder.setMessage(res.getString(R.string.dialog_workstep_create_from_template_message));

                    // the name of the created workstep
                    templateNameField = new EditText(new ContextThemeWrapper(currentDialogActivity, R.style.SignificantEditText));

                    templateNameField.setPadding(paddingLeftRight, templateNameField.getPaddingTop(), paddingLeftRight, templateNameField.getPaddingBottom());
                    builder.setView(templateNameField);
                    builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // This builder listener closes the dialog even on an empty name;
                    // onPrepareDialog replaces it with one that ignores blank names when the
                    // template is found in the list.
                    builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TemplateHandler.createWorkstepFromTemplate(TemplateDefinition.useTemplate(referencedTemplateName,
                                    templateNameField.getText().toString()));
                        }
                    });

                    dialog = builder.create();
                }
                break;
            }
            // License activation for this device against a list of already activated devices.
            case 75: {
                // license activation, content is set in onPrepareDialog
                builder.setTitle(res.getString(R.string.opt_license_activation_title));
                // Inflated with the app inflater; all texts and the device list are filled in
                // onPrepareDialog from the license result in the arguments.
                builder.setView(AppContext.getLayoutInflater(true).inflate(R.layout.licenseactivation, null));
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(res.getString(R.string.activateText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // handled in onPrepareDialog
                    }
                });

                dialog = builder.create();
                break;
            }
            // Confirms removing the list of recent workstep documents.
            case 76: {
                // remove the recent document list
                builder.setTitle(R.string.opt_remove_recentlist_title);
                builder.setMessage(R.string.remove_documentlist_confirmation);
                builder.setPositiveButton(R.string.remove_documentlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
                        WorkstepDocumentHandler.removeRecentWorkstepDocumentLinkMapFile(true);
                    }
                });
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed through the document image activity, so the cached dialog is
                        // reused on the next request.
                        AppContext.getDocumentImage().dismissDialog(76);
                    }
                });

                dialog = builder.create();
                break;
            }
            // Picks the target folder for moving worksteps or merging a folder; with no folder
            // list no dialog is created.
            case 78: {
                // folder list for moving, list is set in onPrepareDialog
                if (FolderHandler.sFolderList == null) {
                    return null;
                }
                // An extra last entry offers a new folder; onPrepareDialog treats the last
                // position as that choice.
                ArrayList<String> folderNames = new ArrayList<>(FolderHandler.sFolderList.getFolderNames());
                folderNames.add(res.getString(R.string.new_folder));
                // Placeholder title so the title view exists for the plural title set in
                // onPrepareDialog.
                builder.setTitle("...");
                builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setItems(folderNames.toArray(new String[folderNames.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog = builder.create();
                break;
            }
            // Creates a folder or renames one, optionally with a category; onPrepareDialog decides
            // which by the arguments.
            case 79: {
                // enter folder name (and category)
                builder.setTitle(res.getString(R.string.dialog_enter_folder_name));
                LayoutInflater inflater = AppContext.getLayoutInflater(true);
                View folderNameView = inflater.inflate(R.layout.dialog_folder_name, null);
                builder.setView(folderNameView);
                folderNameField = (EditText) folderNameView.findViewById(R.id.dialog_folder_name);
                // The preference default comes from resources; when categories are disabled the
                // spinner is hidden.
                boolean categoriesEnabled = AppContext.mPreferences.getBoolean(res.getString(R.string.pref_key_enable_folder_category),
                        res.getBoolean(R.bool.pref_default_enable_folder_category));
                Spinner spinner = (Spinner) folderNameView.findViewById(R.id.dialog_folder_label);
                folderLabelSpinner = spinner;
                if (categoriesEnabled) {
                    spinner.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> adapter = new CategoryListAdapter(FolderHandler.sFolderCategories);
                    adapter.setDropDownViewResource(R.layout.dialog_folder_name);
                    folderLabelSpinner.setAdapter(adapter);
                } else {
                    spinner.setVisibility(View.GONE);
                }
                builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog = builder.create();
                break;
            }
            // Lets the user check several worksteps of one folder and delete or move them
            // together; without a workstep list or folder list no dialog is created.
            case 80: {
                // multiselection of the worksteps in a folder (delete or move)
                if (WorkstepDocumentHandler.mWorkstepDocumentList == null ||
                        FolderHandler.sFolderList == null) {
                    return null;
                }

                builder.setTitle(res.getString(R.string.dialog_multiselection));

                // Without a folder argument, or when the folder holds no worksteps, no dialog is
                // created.
                final Folder folder = args.containsKey("folder")
                        ? (Folder) args.getParcelable("folder")
                        : null;

                if (folder == null) {
                    return null;
                }

                // Positions of checked rows in workstepsToCheck, in the order they were checked.
                final ArrayList<Integer> checkedDocuments = new ArrayList<>();
                final ArrayList<WorkstepDocument> workstepsToCheck = FolderHandler.getWorkstepsInFolder(folder);

                String[] workstepTitles = new String[workstepsToCheck.size()];

                for (int i = 0; i < workstepsToCheck.size(); i++) {
                    workstepTitles[i] = workstepsToCheck.get(i).mWorkstepName;
                }

                if (workstepsToCheck.isEmpty()) {
                    return null;
                }

                builder.setMultiChoiceItems(workstepTitles, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            checkedDocuments.add(which);
                        } else if (checkedDocuments.contains(which)) {
                            // Integer.valueOf makes remove delete by value; a plain int would be
                            // taken as a list index. Example: checked rows [3, 0]; unchecking row
                            // 3 leaves [0].
                            checkedDocuments.remove(Integer.valueOf(which));
                        }
                    }
                });

                // Delete removes every checked workstep from the list and its file, refreshes the
                // drawer, then reports the count, plus the name when exactly one was deleted, in a
                // generic dialog.
                builder.setNegativeButton(R.string.context_opt_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle extraInfoBundle = new Bundle();

                        int numberOfObjectsDeleted = 0;

                        if (!checkedDocuments.isEmpty()) {
                            numberOfObjectsDeleted = checkedDocuments.size();

                            extraInfoBundle.putInt("HANDLED_OBJECT_COUNT", numberOfObjectsDeleted);
                            if (numberOfObjectsDeleted == 1) {
                                extraInfoBundle.putString("HANDLED_OBJECT_NAME", workstepsToCheck.get(checkedDocuments.get(0)).mWorkstepName);
                            }

                            for (int workstepToDelete : checkedDocuments) {
                                WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepsToCheck.get(workstepToDelete));
                            }

                            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
                        }

                        dialog.dismiss();
                        // Removed so the next multiselection starts unchecked and lists the
                        // folder's current worksteps.
                        currentDialogActivity.removeDialog(80);

                        if (numberOfObjectsDeleted > 0) {
                            showGenericDialog(GenericSimpleDialog.DialogType.DELETED_OBJECTS, extraInfoBundle);
                        }
                    }
                });

                builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        currentDialogActivity.removeDialog(80);
                    }
                });

                // Move collects the IDs of the checked worksteps and opens folder picker 78 with
                // them under "workstepIdArray"; nothing opens when none are checked.
                builder.setPositiveButton(R.string.context_opt_move, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!checkedDocuments.isEmpty()) {
                            int numberOfObjectsMoved = checkedDocuments.size();

                            String[] selectedWorkstepIds = new String[numberOfObjectsMoved];

                            for (int i = 0; i < numberOfObjectsMoved; i++) {
                                selectedWorkstepIds[i] = workstepsToCheck.get(checkedDocuments.get(i)).getWorkstepId();
                            }

                            Bundle bundle = new Bundle();
                            bundle.putStringArray("workstepIdArray", selectedWorkstepIds);

                            currentDialogActivity.showDialog(78, bundle);
                        }

                        dialog.dismiss();
                        currentDialogActivity.removeDialog(80);
                    }
                });

                dialog = builder.create();
                break;
            }
            // Assigns a category to a folder; without categories or a folder list no dialog is
            // created.
            case 81: {
                // set folder category, list is set in onPrepareDialog
                if (FolderHandler.sFolderCategories == null || FolderHandler.sFolderList == null) {
                    return null;
                }
                ArrayList<String> categoryLabels = new ArrayList<>(FolderHandler.sFolderCategories.getCategoryLabels());
                builder.setTitle("...");
                builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setItems(categoryLabels.toArray(new String[categoryLabels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog = builder.create();
                break;
            }
            // Renames a folder category; the layout's name field holds the new label.
            case 82: {
                // rename folder category
                if (FolderHandler.sFolderCategories == null) {
                    return null;
                }
                builder.setTitle(res.getString(R.string.dialog_rename_foldercategory));
                LayoutInflater inflater = AppContext.getLayoutInflater(true);
                View folderNameView = inflater.inflate(R.layout.dialog_folder_name, null);
                builder.setView(folderNameView);
                // The spinner lists all categories here; onPrepareDialog replaces its adapter with
                // one that leaves out the last category.
                Spinner spinner = (Spinner) folderNameView.findViewById(R.id.dialog_folder_label);
                ArrayAdapter<String> adapter = new CategoryListAdapter(FolderHandler.sFolderCategories);
                adapter.setDropDownViewResource(R.layout.dialog_folder_name);
                spinner.setAdapter(adapter);
                builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog = builder.create();
                break;
            }
            // Lets the user pick an attachment source, also during auto stepping; onPrepareDialog
            // may narrow the list to the first two types.
            case 83: {
                // attachment type, list is set in onPrepareDialog
                builder.setTitle(res.getString(R.string.dialog_attachment_type_title));
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AutoSteppingHandler.sAutostepping ||
                                AutoSteppingHandler.sAutosteppingPaused) {
                            AutoSteppingHandler.autoStepCanceled();
                        }

                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.skipText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppContext.mCurrentActivity.removeDialog(83);
                        if (AutoSteppingHandler.sAutostepping ||
                                AutoSteppingHandler.sAutosteppingPaused) {
                            AutoSteppingHandler.autoStepNext();
                        }
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                        if (keyCode == KeyEvent.KEYCODE_BACK &&
                                (AutoSteppingHandler.sAutostepping ||
                                        AutoSteppingHandler.sAutosteppingPaused)) {
                            AutoSteppingHandler.autoStepCanceled();
                        }

                        return false;
                    }
                });
                builder.setItems(res.getStringArray(R.array.attachment_typeArray), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // noop, handled via prepare
                    }
                });

                dialog = builder.create();
                break;
            }
            // Picks how an attachment is added; the choice then starts image processing.
            case 84: {
                // attachment mode
                builder.setTitle(res.getString(R.string.dialog_attachment_mode_title))
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AutoSteppingHandler.sAutostepping ||
                                AutoSteppingHandler.sAutosteppingPaused) {
                            AutoSteppingHandler.autoStepCanceled();
                        }

                        dialog.dismiss();
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                        if (keyCode == KeyEvent.KEYCODE_BACK &&
                                (AutoSteppingHandler.sAutostepping ||
                                        AutoSteppingHandler.sAutosteppingPaused)) {
                            AutoSteppingHandler.autoStepCanceled();
                        }

                        return false;
                    }
                }).setSingleChoiceItems(R.array.attachment_modeArray, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AttachAndAppendHandler.mChosenAttachmentMode = AttachMode.valueOf(res.getStringArray(R.array.attachment_modeValuesArray)[which]);

                        dialog.dismiss();

                        // Image processing runs off the UI thread with a progress dialog; an
                        // exception shows the file-cannot-be-loaded dialog, and the progress
                        // dialog is removed in every case.
                        Thread thread = new Thread(() -> {
                            try {
                                AttachAndAppendHandler.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle),
                                        AppContext.mResources.getString(R.string.progressDialogAttachMessage));

                                AttachAndAppendHandler.processImageFromIntent(false);
                            } catch (Exception e) {
                                e.printStackTrace();

                                showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
                            } finally {
                                AttachAndAppendHandler.removeProgressDialog();
                            }
                        });
                        thread.start();
                    }
                });

                dialog = builder.create();
                break;
            }
            // Attachment type prompt that never offers file attachments.
            case 85: {
                // attachment type without file attachments, list is set in onPrepareDialog
                builder.setTitle(res.getString(R.string.dialog_attachment_type_title));
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AutoSteppingHandler.sAutostepping ||
                                AutoSteppingHandler.sAutosteppingPaused) {
                            AutoSteppingHandler.autoStepCanceled();
                        }

                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.skipText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppContext.mCurrentActivity.removeDialog(85);
                        if (AutoSteppingHandler.sAutostepping ||
                                AutoSteppingHandler.sAutosteppingPaused) {
                            AutoSteppingHandler.autoStepNext();
                        }
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                        if (keyCode == KeyEvent.KEYCODE_BACK &&
                                (AutoSteppingHandler.sAutostepping ||
                                        AutoSteppingHandler.sAutosteppingPaused)) {
                            AutoSteppingHandler.autoStepCanceled();
                        }

                        return false;
                    }
                });
                // Only indices 0 and 1 of the type array are offered; every entry from index 2 on
                // is left out.
                builder.setItems(Arrays.copyOfRange(res.getStringArray(R.array.attachment_typeArray), 0, 2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // noop, handled via prepare
                    }
                });

                dialog = builder.create();
                break;
            }
            // Asks for a PDF password: 90 resumes a waiting upload task, 92 restarts ad-hoc
            // workstep creation.
            case 90:
            case 92: {
                // password required, buttons are set in onPrepareDialog
                builder.setTitle(res.getString(R.string.dialog_title_password_required));
                builder.setMessage(res.getString(R.string.dialog_message_password_required));

                passwordField = new EditText(new ContextThemeWrapper(currentDialogActivity, R.style.SignificantEditText));

                // Masked text input; setCancelable(false) below keeps back and outside touches
                // from closing the dialog.
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordField.setPadding(paddingLeftRight, passwordField.getPaddingTop(), paddingLeftRight, passwordField.getPaddingBottom());
                builder.setView(passwordField);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.cancelText, null);
                // Null listeners: onPrepareDialog attaches the actions that use the task or
                // document from the arguments.
                builder.setPositiveButton(R.string.okText, null);
                dialog = builder.create();
                break;
            }
            case 91:
                return LicenseHandler.getLicenseDialog();
            // Retry prompt after a wrong PDF password; onPrepareDialog prefills the password that
            // failed.
            case 93: {
                // invalid password, buttons are set in onPrepareDialog
                builder.setTitle(res.getString(R.string.dialog_title_password_required));
                builder.setMessage(res.getString(R.string.dialog_message_invalid_password));

                invalidPasswordField = new EditText(new ContextThemeWrapper(currentDialogActivity, R.style.SignificantEditText));

                invalidPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                invalidPasswordField.setPadding(paddingLeftRight, invalidPasswordField.getPaddingTop(), paddingLeftRight, invalidPasswordField.getPaddingBottom());
                builder.setView(invalidPasswordField);
                builder.setNegativeButton(R.string.cancelText, null);
                builder.setPositiveButton(R.string.try_again, null);
                dialog = builder.create();
                break;
            }
            case 94:
                return TransactionCodeHandler.getTransactionCodeDialog();
            case 95:
                return LoadBulkloadXMLHandler.getLoadBulkloadDialog();
            case 96:
                return SessionTimeOutHandler.getAuthentificationDialog();
            case 97:
                return AppLockHandler.getAuthentificationDialog();
            // Offers to open the standalone app's store page.
            case 98: {
                // show the app in the store, positive button is set in onPrepareDialog
                builder.setTitle(res.getString(R.string.dialog_show_app_in_store_title));
                // The standalone app name fills the placeholder of the message.
                builder.setMessage(res.getString(R.string.dialog_show_app_in_store_message,
                        AppContext.mResources.getString(R.string.significant_app_name_standalone)));
                // Declining stores false for the show-app-in-store preference.
                builder.setNegativeButton(R.string.dialog_infoguide_negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppContext.mPreferences.putBoolean(
                                res.getString(R.string.pref_key_show_app_in_store_add), false);
                    }
                });
                // Placeholder; onPrepareDialog installs the action that opens the store page.
                builder.setPositiveButton(R.string.dialog_show_app_in_store_positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            // Sign-on-phone pairing failed; the positive button leads to Bluetooth settings.
            case 101: {
                // sign on phone: cannot pair
                builder.setTitle(res.getString(R.string.signonphone_dialog_title_information));
                builder.setMessage(res.getString(R.string.signonphone_dialog_text_cannot_pair));

                builder.setPositiveButton(R.string.signonphone_dialog_button_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system Bluetooth settings; since this is a builder listener
                        // the dialog is also closed after the click.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        currentDialogActivity.startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setCancelable(true);

                dialog = builder.create();
                break;
            }
            case 102: {
                // sign on phone: cannot unpair
                builder.setTitle(res.getString(R.string.signonphone_dialog_title_information));
                builder.setMessage(res.getString(R.string.signonphone_dialog_text_cannot_unpair));

                builder.setPositiveButton(R.string.signonphone_dialog_button_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        currentDialogActivity.startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setCancelable(true);

                dialog = builder.create();
                break;
            }
            // Confirms unpairing a sign-on-phone device given in the arguments.
            case 103: {
                // sign on phone: confirm unpairing a device
                final SOPServerIdentifier deviceToUnpair = (SOPServerIdentifier) args.getParcelable("unpair_device");

                builder.setTitle(res.getString(R.string.signonphone_dialog_title_unpair));
                builder.setMessage(res.getString(R.string.signonphone_dialog_text_unpair, deviceToUnpair.getDisplayName()));

                builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SOPBluetoothCommunication.sharedInstance().sendUnPairRequest(deviceToUnpair);
                    }
                });
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            case 104: {
                // sign on phone: no device paired
                builder.setTitle(res.getString(R.string.signonphone_dialog_title_information));
                builder.setMessage(res.getString(R.string.signonphone_dialog_text_not_paired));

                builder.setPositiveButton(R.string.signonphone_dialog_button_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        currentDialogActivity.startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setCancelable(true);

                dialog = builder.create();
                break;
            }
            case 105: {
                // sign on phone: cannot connect
                builder.setTitle(res.getString(R.string.error_generic));
                builder.setMessage(res.getString(R.string.signonphone_dialog_text_cannot_connect));

                builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            case 106:
                return SOPAuthenticationHandler.sharedInstance().getAuthentificationDialog();
            // Confirms clearing or deleting a folder; onPrepareDialog chooses the text and the
            // action.
            case 107: {
                // delete folder, positive button is set in onPrepareDialog
                builder.setTitle(res.getString(R.string.warning_generic));
                builder.setMessage(res.getString(R.string.warning_folder_delete));
                builder.setPositiveButton(R.string.okText, null);
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            case 108: {
                // delete workstep, positive button is set in onPrepareDialog
                builder.setTitle(res.getString(R.string.warning_generic));
                builder.setMessage(res.getString(R.string.warning_workstep_delete));
                builder.setPositiveButton(R.string.okText, null);
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            // Confirms overwriting a template whose name already exists; reached from 72.
            case 109: {
                // confirm overwriting an existing template
                builder.setTitle(res.getString(R.string.dialog_template_confirm_create_title));
                // Formatted with an empty name for now; onPrepareDialog inserts the template name.
                builder.setMessage(String.format(res.getString(R.string.dialog_template_confirm_create_message), ""));
                builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The neutral button later takes the user back to entering the template name once
                // onPrepareDialog rewires it.
                builder.setNeutralButton(R.string.previousFormField, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(res.getString(R.string.okText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;
            }
            default:
                break;
        }

        return dialog;
    }

    // Runs before each showing of a managed dialog: updates texts from the arguments and attaches
    // View.OnClickListener instances directly to buttons. Such a listener replaces the dialog's
    // own click handling, so the dialog closes only where the code calls dismiss; this lets
    // save-as, folder and template inputs stay open on an empty name. Every dialog passed here is
    // cast to AlertDialog, so each ID must produce an AlertDialog or subclass.
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        AlertDialog alertDialog = (AlertDialog) dialog;

        Resources res = AppContext.mResources;

        // find out which activity is currently visible
        final Activity currentDialogActivity = AppContext.mCurrentDialogActivity != null ? AppContext.mCurrentDialogActivity : AppContext.mCurrentActivity;

        // Looked up once for all cases; each case uses only the buttons its onCreateDialog case
        // registered.
        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        final Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        switch (id) {
            // Restores text kept across a configuration change; after a reject rejectText is null
            // and the field keeps its content.
            case 23: {
                if (rejectText != null) {
                    rejectMessageField.setText(rejectText);
                }
                break;
            }
            case 52: {
                // The local workstep that collided with a newer server version.
                final WorkstepDocument processingWorkstepDocument = (WorkstepDocument) args.getParcelable("processingWorkstepDocument");

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();

                        // server version is more recent than the local workstep
                        // --> delete workstep from workstep-list and load it again
                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                        // Drops cached workstep info, images, offline files and annotation
                        // rectangles so the reload starts from an empty document.
                        processingWorkstepDocument.mWorkstepInfo = null;
                        processingWorkstepDocument.mGetAllImageDocIds = true;
                        processingWorkstepDocument.mBitmapRefVector = null;

                        processingWorkstepDocument.removeOldOfflineFiles();
                        processingWorkstepDocument.mOfflineFilenames.clear();
                        processingWorkstepDocument.mImagesDownloadCompleted = false;
                        processingWorkstepDocument.mHasAnyImageDocIdLoaded = false;

                        processingWorkstepDocument.mRects = new ArrayList<>();
                        processingWorkstepDocument.mPictureRects = new ArrayList<>();
                        processingWorkstepDocument.mReadingRects = new ArrayList<>();
                        processingWorkstepDocument.setTextAnnotations(new ArrayList<>());

                        processingWorkstepDocument.reset(true, true);

                        // Splits the stored URL prefix into protocol, server, port and path, using
                        // the default server URL as fallback.
                        final Bundle bundle = CheckString.splitUrlPre(processingWorkstepDocument.mURLpre,
                                AppContext.mResources.getString(R.string.pref_default_server4_url));
                        final String protocol = bundle.getString("protocol");
                        final String server = bundle.getString("server");
                        String port = bundle.getString("port");
                        // Empty or non-numeric port text becomes 0; "8443" becomes 8443.
                        int myport = 0;
                        if (port != null && !port.isEmpty()) {
                            try {
                                myport = Integer.parseInt(port);
                            } catch (Exception e) {
                                myport = 0;
                            }
                        }
                        final String path = bundle.getString("path");

                        // create new list-entry via the complete workstep-load-routine
                        final ArrayList<String> workstepIdOnServerVector = new ArrayList<>();
                        workstepIdOnServerVector.add(processingWorkstepDocument.getWorkstepIdOnServer());
                        final ArrayList<Folder> targetFolderVector = new ArrayList<>();
                        targetFolderVector.add(processingWorkstepDocument.mFolder);

                        // Reloads the single workstep by its server ID into its former folder
                        // through the same routine as a newly listed workstep.
                        WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(workstepIdOnServerVector, targetFolderVector, server, myport, protocol, path, false);

                        // If the collided workstep is the one on screen, the screen is reloaded
                        // too; this reads the current document's ID, so a document must be open.
                        if (processingWorkstepDocument.getWorkstepId().equals(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId())) {
                            WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
                        }
                    }
                });
                break;
            }
            case 54: {
                final WorkstepDocument processingWorkstepDocument = (WorkstepDocument) args.getParcelable("processingWorkstepDocument");

                // Without a document in the arguments the buttons keep the listeners set in
                // onCreateDialog.
                if (processingWorkstepDocument != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();

                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(processingWorkstepDocument);
                        }
                    });

                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();

                            WorkstepDocumentHandler.syncWorkstepDocument(processingWorkstepDocument, true, true);
                        }
                    });

                    // Syncable documents get the unsynced warning and the sync button; others get
                    // the delete warning and no sync button. OK deletes in both cases.
                    if (processingWorkstepDocument.isSyncable()) {
                        alertDialog.setMessage(res.getString(R.string.warning_workstep_unsynced));
                        neutralButton.setVisibility(View.VISIBLE);
                    } else {
                        alertDialog.setMessage(res.getString(R.string.warning_workstep_delete));
                        neutralButton.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 60: {
                // Clears the padding the dialog's container puts around the combo box view so the
                // layout fills the dialog's content area.
                View comboboxDialogView = dialog.findViewById(R.id.comboboxDialogView);
                if (comboboxDialogView != null) {
                    ViewGroup parent = (ViewGroup) comboboxDialogView.getParent();
                    if (parent != null) {
                        parent.setPadding(0, 0, 0, 0);
                    }
                }
                break;
            }
            case 64: {
                // The content purpose picks the title and message below and is passed on when OK
                // is pressed.
                final DocumentContentNeeded4 documentContentNeeded = (DocumentContentNeeded4) args.getSerializable("");

                // True survives only when reading or casting the extra throws; an absent key
                // assigns null.
                EvberelBoolean overrideExistingFile = EvberelBoolean.True;
                try {
                    overrideExistingFile = (EvberelBoolean) args.getSerializable("overrideExistingFile");
                } catch (Exception ignored) {
                }

                if (documentContentNeeded == DocumentContentNeeded4.SaveOnly) {
                    alertDialog.setTitle(res.getString(R.string.progressDialogSaveTitle));
                    String filepath = FilePathHelper.removeEmulatedFromPath(
                            WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly());
                    alertDialog.setMessage(String.format(res.getString(R.string.progressDialogSaveMessage), filepath));
                } else if (documentContentNeeded == DocumentContentNeeded4.Save4Send) {
                    alertDialog.setTitle(res.getString(R.string.progressDialogSendTitle));
                    // for envelope workstep documents
                    if (args.getBoolean("isEnvelope")) {
                        alertDialog.setMessage(res.getString(R.string.progressDialogSendMessageEnvelope));
                    } else {
                        alertDialog.setMessage(res.getString(R.string.progressDialogSendMessage));
                    }
                } else if (documentContentNeeded == DocumentContentNeeded4.Save4OpenWith) {
                    alertDialog.setTitle(res.getString(R.string.progressDialogOpenWithTitle));
                    alertDialog.setMessage(res.getString(R.string.progressDialogOpenWithMessage));
                } else if (documentContentNeeded == DocumentContentNeeded4.Save4ViewIn) {
                    alertDialog.setTitle(res.getString(R.string.progressDialogViewInTitle));
                    alertDialog.setMessage(res.getString(R.string.progressDialogViewInMessage));
                }

                final EvberelBoolean override = overrideExistingFile;
                // OK ignores a blank name and keeps the dialog open; otherwise it clears the field
                // and the retained name, adds the extension, stores the name on the document and
                // requests the content for the chosen purpose.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The document may have been closed while the dialog was up; then the
                        // dialog just closes.
                        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
                            alertDialog.dismiss();
                            return;
                        }

                        String newFilename = exportFileNameField.getText().toString().trim();

                        if (TextUtils.isEmpty(newFilename)) {
                            return;
                        }

                        exportFileNameField.setText(null);
                        exportFileName = null;

                        // add extension automatically
                        newFilename = WorkstepDocumentHandler.mWorkstepDocument.prepareProcessedPdfFilename(newFilename);
                        WorkstepDocumentHandler.mWorkstepDocument.getDocument().setProcessedFilename(newFilename);

                        WorkstepDocumentHandler.genericGetDocumentContent_v1(documentContentNeeded, override);

                        alertDialog.dismiss();
                    }
                });

                // prefill text
                if (exportFileName != null && exportFileName.length() > 0) {
                    // Prefill order: text retained across a configuration change, then the
                    // workstep name for envelopes from templates (except open-with and view-in),
                    // else the processed filename.
                    exportFileNameField.setText(exportFileName);
                } else if (args.getBoolean("isEnvelope") && args.getBoolean("isFromTemplate")
                        && documentContentNeeded != DocumentContentNeeded4.Save4OpenWith
                        && documentContentNeeded != DocumentContentNeeded4.Save4ViewIn) {
                    exportFileNameField.setText(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName);
                } else {
                    exportFileNameField.setText(WorkstepDocumentHandler.mWorkstepDocument
                            .getDocument().getProcessedFilename());
                }

                // remove the ".pdf" extension
                if (exportFileNameField.getText() != null ||
                        exportFileNameField.getText().toString().equals("")) {
                    // Strips the last ".pdf" and everything after it: "contract.pdf" gives
                    // "contract", "a.pdf.bak" gives "a". A name starting with ".pdf" or lacking it
                    // stays whole.
                    String filename = exportFileNameField.getText().toString();
                    int dotIndex = filename.lastIndexOf(".pdf");
                    String baseName = dotIndex > 0 ? filename.substring(0, dotIndex) : filename;
                    exportFileNameField.setText(baseName);
                }
                break;
            }
            case 68: {
                // Retitled on every showing so the server shown matches the shared web service
                // now.
                alertDialog.setTitle(String.format(res.getString(R.string.dialog_server_credentialsTitle),
                        AppMembers.sWebService.getURLpre()));
                String server_username = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_username), null);
                String server_password = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_password), null);
                View authView = ((LayoutInflater) currentDialogActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.serverauthentication, null);
                ((EditText) authView.findViewById(R.id.serverusername_dialog)).setText(server_username);
                ((EditText) authView.findViewById(R.id.serverpassword_dialog)).setText(server_password);
                // Both values may be null when shown without arguments; the listeners then work on
                // no task and no document.
                final String asyncTaskId = (args != null) ? args.getString("asyncTaskId") : null;
                final PDFDocument pdfDocument = (args != null) ? (PDFDocument) args.getParcelable("pdfDocument") : null;

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_url),
                                res.getString(R.string.pref_default_server4_url));

                        // get username from dialog
                        EditText serverUsernameField = (EditText) alertDialog.findViewById(R.id.serverusername_dialog);
                        String usernameFromDialog = (serverUsernameField != null) ? serverUsernameField.getText().toString() : null;

                        // get password from dialog
                        EditText serverPasswordField = (EditText) alertDialog.findViewById(R.id.serverpassword_dialog);
                        String passwordFromDialog = (serverPasswordField != null) ? serverPasswordField.getText().toString() : null;

                        // Finds the waiting task by ID in the queue; its workstep document, if
                        // any, receives the credentials.
                        ConfigChangeAwareAsyncTask taskFromQueue = ThreadPool.sharedInstance().getFromQueue(asyncTaskId);
                        WorkstepDocument handledWorkstepDocument = taskFromQueue != null ? taskFromQueue.mWorkstepDocument : null;

                        // Here the save choice comes from the dialog's check box; the layout must
                        // contain checkBoxSave.
                        final boolean saveInSettingsIsChecked = ((CheckBox) alertDialog.findViewById(R.id.checkBoxSave)).isChecked();

                        SIGNificantLog.d("DocumentImage, onCreateDialog, " +
                                "DIALOG_ServerAuthenticationRequiredError, " +
                                "username vom dialog: " + usernameFromDialog + ", " +
                                "save-checkbox: " + saveInSettingsIsChecked);

                        if (handledWorkstepDocument != null) {
                            // change credentials on the workstep document
                            handledWorkstepDocument.mServerUsername = usernameFromDialog;
                            handledWorkstepDocument.mServerPassword = passwordFromDialog;

                            // Unchecked ties the credentials to the current session ID; checked
                            // clears that tie.
                            if (saveInSettingsIsChecked) {
                                handledWorkstepDocument.mUseCredentialsOnlyInSessionId = null;
                            } else {
                                // use username/password only during this session
                                handledWorkstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
                            }

                            // The open document is saved through the view so edits on the current
                            // page are kept; other documents are written straight to file.
                            if (handledWorkstepDocument == WorkstepDocumentHandler.mWorkstepDocument) {
                                // Maps the view's current page index to a document reference and
                                // page number, passed in value, key order.
                                SIGNificantDataPair<Integer, Integer> pair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
                                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument,
                                        pair.getValue().intValue(), pair.getKey().intValue());
                            } else {
                                WorkstepDocumentHandler.saveWorkstepDocument2File(handledWorkstepDocument, false);
                            }
                        }

                        if (saveInSettingsIsChecked) {
                            AppContext.mPreferences.putString(
                                    res.getString(R.string.pref_key_server_username),
                                    usernameFromDialog);
                            AppContext.mPreferences.putString(
                                    res.getString(R.string.pref_key_server_password),
                                    passwordFromDialog);

                            WebService.setAuthInRequestHeaderProperties(AppMembers.sWebService.getURLpre(),
                                    usernameFromDialog, passwordFromDialog, handledWorkstepDocument, true);
                        } else {
                            WebService.setAuthInRequestHeaderProperties(AppMembers.sWebService.getURLpre(),
                                    usernameFromDialog, passwordFromDialog, handledWorkstepDocument, false);
                        }

                        // Headers are refreshed on the task's own web service and on the shared
                        // one, so both the retry and later calls send the new credentials.
                        if (taskFromQueue != null && taskFromQueue.getWebService() != null) {
                            // set credentials in HTTP-Header
                            taskFromQueue.getWebService().setRequestHeaderPropertiesAndCustomQueryParams(SdkManager.sharedInstance().getRequestHeaderProperties(),
                                    AppMembers.sCustomQueryParams);
                        }

                        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(SdkManager.sharedInstance().getRequestHeaderProperties(),
                                AppMembers.sCustomQueryParams);

                        // process try again for all tasks in queue
                        if (taskFromQueue != null) {
                            taskFromQueue.setWaitingForCredentials(false);
                        }

                        // Every queued task still waiting for credentials gets the new headers and
                        // is released, not only the one in the arguments; startTasks then runs
                        // them.
                        for (ConfigChangeAwareAsyncTask asyncTask : ThreadPool.sharedInstance().getTasksQueued()) {
                            if (asyncTask.isWaitingForCredentials() && asyncTask.getWebService() != null) {
                                asyncTask.getWebService().setRequestHeaderPropertiesAndCustomQueryParams(SdkManager.sharedInstance().getRequestHeaderProperties(),
                                        AppMembers.sCustomQueryParams);
                                asyncTask.setWaitingForCredentials(false);
                            }
                        }

                        ThreadPool.sharedInstance().startTasks();

                        alertDialog.dismiss();
                    }
                });

                // Cancel drops the task's document entries, puts an upload document back into the
                // view, marks sync states as error, removes the workstep, shows the sync state
                // list and clears every task still waiting for credentials.
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConfigChangeAwareAsyncTask taskFromQueue = ThreadPool.sharedInstance().getFromQueue(asyncTaskId);

                        if (taskFromQueue != null) {
                            WorkstepDocumentHandler.removeDocumentFromHashMaps(taskFromQueue.mTaskID, taskFromQueue.mSyncStateId);
                        }

                        // insert document back to view
                        if (pdfDocument != null) {
                            pdfDocument.resetAfterUploadFailed();
                        }

                        if (taskFromQueue != null) {
                            SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(taskFromQueue.mSyncStateId, SyncState.error);
                        }

                        if (taskFromQueue != null && taskFromQueue.mWorkstepDocument != null) {
                            SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(taskFromQueue.mWorkstepDocument.getWorkstepId(), SyncState.error);
                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(taskFromQueue.mWorkstepDocument, false);
                        }

                        DocumentImage.updateGlobalSyncState();
                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                        ThreadPool.sharedInstance().removeWaitingForCredentialsTasksFromQueue();

                        GeneralUtils.removeAsyncWebServiceTask(taskFromQueue);
                        alertDialog.dismiss();
                    }
                });
                break;
            }
            case 69: {
                if (DocumentImage.sCurAsyncTask != null) {
                    // Refreshes the title with the server of the current task; nothing else
                    // changes on a cached dialog.
                    alertDialog.setTitle(String.format(res.getString(R.string.dialog_server_credentialsTitle),
                            DocumentImage.sCurAsyncTask.getWebService().getURLpre()));
                    String server_username = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_username), null);
                    String server_password = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_password), null);
                    View authView = ((LayoutInflater) currentDialogActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.serverauthentication, null);
                    ((EditText) authView.findViewById(R.id.serverusername_dialog)).setText(server_username);
                    ((EditText) authView.findViewById(R.id.serverpassword_dialog)).setText(server_password);
                }
                break;
            }
            case 71: {
                // The message form follows the number of keys in the arguments: one key such as
                // "templateToRemove" gives the singular text, no arguments the zero form.
                int numberOfTemplates = (args != null) ? args.size() : 0;
                alertDialog.setMessage(res.getQuantityString(R.plurals.warning_template_delete, numberOfTemplates));
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // Arguments mean one named template to remove; without arguments every
                        // template is removed.
                        Bundle templatesToDelete = args;

                        if (templatesToDelete != null) {
                            TemplateHandler.removeTemplate(templatesToDelete.getString("templateToRemove"));
                            return;
                        }
                        TemplateHandler.removeAllTemplates();
                    }
                });
                break;
            }
            case 72: {
                // Blank names keep the dialog open; the drawer still switches to the template list
                // on every press.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String templateName = templateCreateField.getText().toString().trim();

                        if (!TextUtils.isEmpty(templateName)) {
                            WorkstepDocument currentDocument = WorkstepDocumentHandler.mWorkstepDocument;
                            if (currentDocument != null) {
                                final Bundle bundle = CheckString.splitUrlPre(currentDocument.mURLpre,
                                        res.getString(R.string.pref_default_server4_url));

                                // A URL prefix that cannot be split closes the dialog with a
                                // filename error toast.
                                if (bundle == null) {
                                    alertDialog.dismiss();

                                    DialogHandler.this.showToast(res.getString(R.string.dialog_export_send_filename_error), Toast.LENGTH_SHORT);
                                    return;
                                }

                                String port = bundle.getString("port");
                                // An empty port becomes 0; other text is parsed as is, e.g. "443"
                                // to 443.
                                int myport = port != null && port.length() > 0 ? Integer.parseInt(port) : 0;

                                TemplateDefinition templateToCreate = new TemplateDefinition(
                                        bundle.getString("protocol"), bundle.getString("server"),
                                        myport, bundle.getString("path"),
                                        WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(), templateName);

                                // hide software keyboard
                                InputMethodManager inputMethodManager = (InputMethodManager) AppContext.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(templateCreateField.getWindowToken(), 0);

                                // in case the template already exists
                                if (TemplateHandler.sTemplatesList != null && !TemplateHandler.sTemplatesList.isEmpty()
                                        && (Template) TemplateHandler.sTemplatesList.getParcelable(templateName) != null) {
                                    alertDialog.dismiss();
                                    Bundle confirmationBundle = new Bundle();
                                    confirmationBundle.putParcelable("templateToCreate", templateToCreate);
                                    currentDialogActivity.showDialog(109, confirmationBundle);
                                    return;
                                }

                                ArrayList<TemplateDefinition> templateVector = new ArrayList<>();
                                templateVector.add(templateToCreate);

                                TemplateHandler.processTemplatesFromIntent(templateVector);
                                alertDialog.dismiss();
                            }
                        }

                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TemplateList);
                    }
                });

                // prefill with the workstep label or name
                WorkstepDocument currentDocument = WorkstepDocumentHandler.mWorkstepDocument;
                // Prefill prefers the workstep label and falls back to the workstep name when the
                // label is blank or whitespace; with no document or info the field is emptied.
                if (currentDocument != null) {
                    WorkStepInformation workstepInfo = currentDocument.mWorkstepInfo;
                    if (workstepInfo != null) {
                        if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(workstepInfo.mWorkstepLabel)) {
                            templateCreateField.setText(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName);
                        } else {
                            templateCreateField.setText(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepLabel);
                        }
                    } else {
                        templateCreateField.setText("");
                    }
                } else {
                    templateCreateField.setText("");
                }
                // Asks for the soft keyboard to be shown when the dialog window gets focus.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;
            }
            case 73: {
                String errorInformation = args.getString("template_addition_error_information");
                errorInformation = errorInformation == null ? "" : errorInformation;
                alertDialog.setMessage(String.format(res.getString(R.string.error_template_download),
                        args.getString("template_"), errorInformation));
                break;
            }
            case 74: {
                final String referencedTemplateName = args.getString("template_");

                // in case the template exists
                if (TemplateHandler.sTemplatesList != null && !TemplateHandler.sTemplatesList.isEmpty()) {
                    // Buttons are rewired only when the named template is in the list; otherwise
                    // the create-time OK, which proceeds on any name, stays.
                    Template tmpObject = (Template) TemplateHandler.sTemplatesList.getParcelable(referencedTemplateName);

                    if (referencedTemplateName != null && !referencedTemplateName.equals("") && tmpObject != null) {
                        // preselected name is the name of the template
                        String preselectedText = tmpObject.getName();

                        if (preselectedText == null) {
                            preselectedText = "";
                        }

                        // make sure we see the end of the text (if it's too long)
                        templateNameField.setText(preselectedText);
                        // Cursor at the end so a long name shows its tail.
                        templateNameField.setSelection(preselectedText.length());

                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String requestedWorkstepName = templateNameField.getText().toString().trim();

                                if (!TextUtils.isEmpty(requestedWorkstepName)) {
                                    TemplateHandler.createWorkstepFromTemplate(TemplateDefinition.useTemplate(referencedTemplateName, requestedWorkstepName));

                                    alertDialog.dismiss();
                                }
                            }
                        });
                    }
                }
                break;
            }
            case 75: {
                // This device's identifier string, shown in the dialog and sent on activation.
                final String deviceIdAndEmail = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
                final String activationEmail = args.getString("ActivationEmail");
                // The activation key travels under the "urlPre" key.
                final String activationKey = args.getString("urlPre");
                final GetLicenseDetailsForUserResult licenseDetails = (GetLicenseDetailsForUserResult) args.getParcelable("licenseResult");
                final String[] utilizedDevicesArray = licenseDetails.getClientIdentifiers();

                TextView deviceInfo = (TextView) alertDialog.findViewById(R.id.lbl_devices_info);

                // A max of 0 or less means unlimited. Example: 2 devices used and max 5 pass 2 and
                // 5 to the text; max 0 uses the unlimited text with 2.
                if (licenseDetails.getMaxDevices() > 0) {
                    deviceInfo.setText(String.format(res.getString(R.string.license_device_info), utilizedDevicesArray.length, licenseDetails.getMaxDevices()));
                } else {
                    deviceInfo.setText(String.format(res.getString(R.string.license_device_info_unlimited), utilizedDevicesArray.length));
                }

                ((TextView) alertDialog.findViewById(R.id.lbl_account_info)).setText(res.getString(R.string.license_account));
                ((TextView) alertDialog.findViewById(R.id.lbl_account_info_email)).setText(activationEmail);
                TextView activationInfo = (TextView) alertDialog.findViewById(R.id.lbl_activation_info);

                ((TextView) alertDialog.findViewById(R.id.lbl_device_id)).setText(deviceIdAndEmail);

                ((TextView) alertDialog.findViewById(R.id.lbl_new)).setText(res.getString(R.string.device_new));

                List<LicenseDeviceRowItem> licenseRowItems = new ArrayList<>();

                for (int i = 0; i < utilizedDevicesArray.length; i++) {
                    String utilizedDeviceID = utilizedDevicesArray[i];
                    licenseRowItems.add(new LicenseDeviceRowItem(utilizedDeviceID));
                }

                ListView licenseListView = (ListView) alertDialog.findViewById(R.id.lst_devices);
                LicenseListAdapter licenseListAdapter = new LicenseListAdapter(R.layout.dialog_license_row_item, licenseRowItems);
                licenseListView.setAdapter(licenseListAdapter);

                // Deactivation reads the client, product, version and release-date arrays at the
                // same index, so the license result must keep them parallel.
                licenseListAdapter.setListAdapterListener(new IListAdapterListener() {
                    @Override
                    public void onDeactivateSelected(Adapter adapter, int index) {
                        // deactivate the license on the selected device
                        String clientId = licenseDetails.getClientIdentifiers()[index];
                        String productName = licenseDetails.getProductString()[index];
                        String productVersion = licenseDetails.getProductVersionString()[index];
                        String maxReleaseDate = licenseDetails.getProductMaxReleaseDate()[index];

                        LicenseHandler.updateLicenseActiveState_v1(activationKey, activationEmail, clientId, productName, productVersion, maxReleaseDate, false);
                        currentDialogActivity.dismissDialog(75);
                    }

                    @Override
                    public void onRemoveSelected(ListAdapter adapter, int index) {
                    }
                });

                // Activation sends this device's identifier with the app's product name, version
                // and build date, then closes the dialog.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // perform license activation for this device
                        String productName = TransactionInformation.mNameProductName;
                        String productVersion = SdkManager.getAppVersion();
                        String maxReleaseDate = SdkManager.getAppBuildDate();

                        LicenseHandler.updateLicenseActiveState_v1(activationKey, activationEmail, deviceIdAndEmail, productName, productVersion, maxReleaseDate, true);
                        currentDialogActivity.dismissDialog(75);
                    }
                });

                // A full license blocks activation: with max 3 and 3 devices used the positive
                // button stops taking clicks; max 0 never blocks.
                if (utilizedDevicesArray.length >= licenseDetails.getMaxDevices() && licenseDetails.getMaxDevices() > 0) {
                    activationInfo.setText(String.format(res.getString(R.string.license_activation_info), utilizedDevicesArray.length));
                    positiveButton.setClickable(false);
                } else {
                    activationInfo.setText(res.getString(R.string.license_activation_new_device));
                }
                break;
            }
            case 78: {
                if (FolderHandler.sFolderList == null) {
                    return;
                }
                // The extra last entry opens the new-folder dialog.
                final ArrayList<String> folderNames = new ArrayList<>(FolderHandler.sFolderList.getFolderNames());
                folderNames.add(res.getString(R.string.new_folder));
                final ArrayList<WorkstepDocument> workstepsToMove = new ArrayList<>();
                String label;
                int count;
                Folder folder;
                // Two modes: workstep IDs to move, or one folder to merge under "integrateFolder";
                // without either the dialog is left unchanged.
                if (args.containsKey("workstepIdArray")) {
                    String[] workstepIds = args.getStringArray("workstepIdArray");
                    if (workstepIds != null) {
                        // IDs with no matching workstep are skipped.
                        for (int i = 0; i < workstepIds.length; i++) {
                            WorkstepDocument document = WorkstepDocumentHandler.findWorkstepDocumentById(workstepIds[i]);
                            if (document != null) {
                                workstepsToMove.add(document);
                            }
                        }
                    }
                    // One workstep: the title shows its shortened name; several: only the count.
                    // Example: "Quarterly contract renewal" becomes "Quarterly contra..." with
                    // count 1.
                    if (workstepsToMove.size() == 1) {
                        label = truncateWithEllipsis(workstepsToMove.get(0).mWorkstepName, maxLabelLength);
                        count = 1;
                    } else {
                        count = workstepsToMove.size();
                        label = "";
                    }
                    folder = null;
                } else {
                    if (!args.containsKey("integrateFolder")) {
                        return;
                    }
                    folder = (Folder) args.getParcelable("integrateFolder");
                    if (folder == null) {
                        return;
                    }
                    FolderHandler.getWorkstepsInFolder(folder);
                    count = FolderHandler.getNumberOfDocumentsInFolder(folder);
                    // A folder with at most one document is titled with that document's name, or
                    // the folder's when empty, and counted as one.
                    if (count <= 1) {
                        ArrayList<WorkstepDocument> workstepsInFolder = FolderHandler.getWorkstepsInFolder(folder);
                        label = !workstepsInFolder.isEmpty() && workstepsInFolder.get(0) != null
                                ? truncateWithEllipsis(workstepsInFolder.get(0).mWorkstepName, maxLabelLength)
                                : truncateWithEllipsis(folder.getName(), maxLabelLength);
                        count = 1;
                    } else {
                        label = truncateWithEllipsis(folder.getName(), maxLabelLength);
                    }
                }

                // folders that are not offered as target
                ArrayList<String> excludedFolders = new ArrayList<>();
                // Source folders of the moved worksteps and the merged folder itself are passed to
                // the adapter as excluded targets, each name once.
                for (WorkstepDocument document : workstepsToMove) {
                    Folder documentFolder = document != null ? document.mFolder : null;
                    if (documentFolder != null && !excludedFolders.contains(documentFolder.getName())) {
                        excludedFolders.add(documentFolder.getName());
                    }
                }
                if (folder != null) {
                    excludedFolders.add(folder.getName());
                }

                // The count picks the plural form and fills the first format argument; the label
                // fills the second.
                alertDialog.setTitle(res.getQuantityString(R.plurals.dialog_move_to_folder, count, count, label));
                ListView listView = alertDialog.getListView();
                FolderMoveListAdapter adapter = new FolderMoveListAdapter(android.R.layout.simple_list_item_1, folderNames);
                adapter.setExcludedFolderList(excludedFolders);
                listView.setAdapter(adapter);
                final Folder integrateFolder = folder;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        alertDialog.dismiss();
                        // last entry: new folder
                        if (position == folderNames.size() - 1) {
                            // Passes the same arguments on, so 79 moves or merges into the folder
                            // it creates.
                            currentDialogActivity.showDialog(79, args);
                            return;
                        }
                        if (!workstepsToMove.isEmpty()) {
                            FolderHandler.moveWorkstepsToFolder(workstepsToMove,
                                    FolderHandler.sFolderList.getFolder(folderNames.get(position)), true);
                            return;
                        }
                        // Merge mode: the chosen folder receives the integrate folder.
                        FolderHandler.integrateFolderInFolder(integrateFolder,
                                FolderHandler.sFolderList.getFolder(folderNames.get(position)), true);
                    }
                });
                break;
            }
            case 79: {
                final ArrayList<WorkstepDocument> workstepsToMove = new ArrayList<>();
                if (args.containsKey("workstepIdArray")) {
                    String[] workstepIds = args.getStringArray("workstepIdArray");
                    if (workstepIds != null) {
                        for (int i = 0; i < workstepIds.length; i++) {
                            WorkstepDocument document = WorkstepDocumentHandler.findWorkstepDocumentById(workstepIds[i]);
                            if (document != null) {
                                workstepsToMove.add(document);
                            }
                        }
                    }
                }
                Folder parcelable;
                boolean createNewFolder;
                // A folder argument means renaming it; its list index must be above 0, otherwise
                // nothing is prepared. Without it a new folder is created.
                if (args.containsKey("folder")) {
                    parcelable = (Folder) args.getParcelable("folder");
                    if (FolderHandler.sFolderList.getFolderIndex(parcelable) <= 0) {
                        return;
                    }
                    createNewFolder = false;
                } else {
                    parcelable = null;
                    createNewFolder = true;
                }
                // "integrateFolder" replaces the folder but keeps create mode, so OK creates a
                // folder and merges that one into it.
                if (args.containsKey("integrateFolder")) {
                    parcelable = (Folder) args.getParcelable("integrateFolder");
                    FolderHandler.sFolderList.getFolderIndex(parcelable);
                }
                final Folder folder = parcelable;
                // The last category is the default when there is no folder or its category is not
                // found.
                int categoryIndex = FolderHandler.sFolderCategories.getSize() - 1;
                if (folder != null) {
                    folderNameField.setText(folder.getName());
                    int index = FolderHandler.sFolderCategories.getIndex(folder.getCategory());
                    if (index >= 0) {
                        categoryIndex = index;
                    }
                } else {
                    folderNameField.setText(null);
                }
                folderLabelSpinner.setSelection(categoryIndex);
                final boolean isNewFolder = createNewFolder;
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String folderName = folderNameField.getText().toString();
                        // An empty name keeps the dialog open; whitespace is not trimmed here.
                        if (TextUtils.isEmpty(folderName)) {
                            return;
                        }
                        alertDialog.dismiss();
                        FolderCategory category = FolderHandler.sFolderCategories.get(folderLabelSpinner.getSelectedItemPosition());
                        // Create mode adds the folder, then merges the integrate folder or moves
                        // the worksteps into it; only a plain new folder refreshes the drawer
                        // here.
                        if (isNewFolder) {
                            if (FolderHandler.sFolderList != null) {
                                Folder newFolder = new Folder(folderName, category);
                                if (folder != null) {
                                    FolderHandler.addFolder(newFolder, false);
                                    FolderHandler.integrateFolderInFolder(folder, newFolder, true);
                                    return;
                                }
                                if (!workstepsToMove.isEmpty()) {
                                    FolderHandler.addFolder(newFolder, false);
                                    FolderHandler.moveWorkstepsToFolder(workstepsToMove, newFolder, true);
                                    return;
                                }
                                FolderHandler.addFolder(newFolder, true);
                                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
                            }
                        } else {
                            // Rename mode also applies the chosen category.
                            FolderHandler.renameFolder(folder, folderName);
                            FolderHandler.setFolderCategory(folder, category);
                        }
                    }
                });
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;
            }
            case 81: {
                if (FolderHandler.sFolderCategories != null && FolderHandler.sFolderList != null) {
                    final Folder folder = args.containsKey("folder") ? (Folder) args.getParcelable("folder") : null;
                    if (folder == null) {
                        return;
                    }
                    // Folder name goes into the title and the categories into the list; a tap sets
                    // that category and closes.
                    alertDialog.setTitle(String.format(res.getString(R.string.title_set_category), folder.getName()));
                    ListView listView = alertDialog.getListView();
                    listView.setAdapter(new CategoryListAdapter(FolderHandler.sFolderCategories));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                            FolderHandler.setFolderCategory(folder, FolderHandler.sFolderCategories.get(position));
                            alertDialog.dismiss();
                        }
                    });
                }
                break;
            }
            case 82: {
                if (FolderHandler.sFolderCategories == null) {
                    return;
                }
                final EditText categoryNameField = (EditText) dialog.findViewById(R.id.dialog_folder_name);
                final Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_folder_label);
                // Copied so removing the last category leaves the shared list intact.
                ArrayList<FolderCategory> categories = new ArrayList<>(FolderHandler.sFolderCategories.getCategories());
                // the last category is not offered for renaming
                categories.remove(categories.size() - 1);
                ArrayAdapter<String> adapter = new CategoryListAdapter(new FolderCategoryList(categories));
                adapter.setDropDownViewResource(R.layout.dialog_folder_name);
                spinner.setAdapter(adapter);
                // Selecting a category fills its current label into the text field; positions
                // match the shared list because only the last entry was dropped.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                        FolderCategoryList folderCategories = FolderHandler.sFolderCategories;
                        if (folderCategories != null) {
                            FolderCategory category = folderCategories.get(position);
                            categoryNameField.setText(category.getLabel());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank labels keep the dialog open; exceptions from lookup or rename are
                        // swallowed and leave it open too.
                        try {
                            FolderCategory category = FolderHandler.sFolderCategories.get(spinner.getSelectedItemPosition());
                            String newLabel = categoryNameField.getText().toString().trim();
                            if (!TextUtils.isEmpty(newLabel)) {
                                FolderHandler.renameFolderCategory(category, newLabel);
                                alertDialog.dismiss();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
                break;
            }
            case 83: {
                // Clears checks left from the previous showing of the cached dialog.
                for (int i = 0; i < alertDialog.getListView().getCount(); i++) {
                    alertDialog.getListView().setItemChecked(i, false);
                }
                boolean attachmentAllowed;
                String clickedTaskId;
                // Without arguments all types are offered and no task is bound.
                if (args != null) {
                    clickedTaskId = args.getString("clickedTaskId");
                    attachmentAllowed = args.getBoolean("attachmentAllowed");
                } else {
                    clickedTaskId = null;
                    attachmentAllowed = true;
                }
                String[] attachmentTypes = res.getStringArray(R.array.attachment_typeArray);
                String[] shownTypes = !attachmentAllowed ? Arrays.copyOfRange(attachmentTypes, 0, 2) : attachmentTypes;
                // Auto stepping decides the skip button's visibility for the clicked task.
                neutralButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(clickedTaskId));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(currentDialogActivity,
                        android.R.layout.select_dialog_singlechoice, android.R.id.text1, shownTypes);
                alertDialog.getListView().setAdapter(adapter);
                final String taskId = clickedTaskId;
                alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        // The position is looked up in the full values array even when only two
                        // rows are shown, so the first two entries of both arrays must match.
                        AttachAndAppendHandler.mChosenAttachmentType = AttachType.valueOf(res.getStringArray(R.array.attachment_typeValuesArray)[position]);
                        alertDialog.dismiss();
                        // Nothing starts unless a document is open and the view has a current
                        // page. With a task ID the handler starts a workstep intent; without one
                        // the SDK opens camera, gallery or file picker.
                        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0) {
                            if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.CAMERA) {
                                if (taskId != null) {
                                    AttachAndAppendHandler.startWorkstepImageIntent(taskId, null, AttachType.CAMERA, -1);
                                    return;
                                }
                                SdkManager.sharedInstance().openCamera();
                                return;
                            }
                            if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.GALLERY) {
                                if (taskId != null) {
                                    AttachAndAppendHandler.startWorkstepImageIntent(taskId, null, AttachType.GALLERY, -1);
                                    return;
                                }
                                SdkManager.sharedInstance().openGallery(null);
                                return;
                            }
                            if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.FILE) {
                                if (taskId != null) {
                                    // File intents for a task run on a background thread between
                                    // showing and removing the progress dialog.
                                    new Thread(() -> {
                                        AttachAndAppendHandler.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle),
                                                AppContext.mResources.getString(R.string.progressDialogAttachMessage));
                                        AttachAndAppendHandler.startWorkstepFileIntent(taskId, null, -1, false);
                                        AttachAndAppendHandler.removeProgressDialog();
                                    }).start();
                                    return;
                                }
                                SdkManager.sharedInstance().openFile(null);
                            }
                        }
                    }
                });
                break;
            }
            case 84: {
                alertDialog.setTitle(res.getString(R.string.dialog_attachment_mode_title));

                // Clears checks left from the previous showing.
                for (int i = 0; i < alertDialog.getListView().getCount(); i++) {
                    alertDialog.getListView().setItemChecked(i, false);
                }
                break;
            }
            case 85: {
                alertDialog.setTitle(res.getString(R.string.dialog_attachment_mode_title));
                for (int i = 0; i < alertDialog.getListView().getCount(); i++) {
                    alertDialog.getListView().setItemChecked(i, false);
                }
                String[] shownTypes = Arrays.copyOfRange(res.getStringArray(R.array.attachment_typeArray), 0, 2);
                neutralButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(args != null ? args.getString("clickedTaskId") : null));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(currentDialogActivity,
                        android.R.layout.select_dialog_singlechoice, android.R.id.text1, shownTypes);
                alertDialog.getListView().setAdapter(adapter);
                alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        // The same first-two slice of the values array as the rows, so the
                        // position maps directly.
                        AttachAndAppendHandler.mChosenAttachmentType = AttachType.valueOf(Arrays.copyOfRange(res.getStringArray(R.array.attachment_typeValuesArray), 0, 2)[position]);
                        alertDialog.dismiss();
                        String clickedTaskId = args != null ? args.getString("clickedTaskId") : null;
                        // Without a task ID neither choice starts anything.
                        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0) {
                            if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.CAMERA) {
                                if (clickedTaskId != null) {
                                    AttachAndAppendHandler.startWorkstepImageIntent(clickedTaskId, null, AttachType.CAMERA, -1);
                                }
                            } else if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.GALLERY && clickedTaskId != null) {
                                AttachAndAppendHandler.startWorkstepImageIntent(clickedTaskId, null, AttachType.GALLERY, -1);
                            }
                        }
                    }
                });
                break;
            }
            case 87: {
                // Needs the new folder in the arguments; its name fills the message and the show
                // button scrolls to it.
                final Folder folder = args.containsKey("folder") ? (Folder) args.getParcelable("folder") : null;
                if (folder == null) {
                    return;
                }
                alertDialog.setMessage(String.format(res.getString(R.string.dialog_folder_added), folder.getName()));
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        FolderHandler.scrollToFolder(folder);
                    }
                });
                break;
            }
            case 88: {
                // A missing "forgotPattern" counts as true and shows the forgot-password texts;
                // only an explicit false switches to the password-not-set texts.
                if (args.containsKey("forgotPattern") ? args.getBoolean("forgotPattern") : true) {
                    alertDialog.setTitle(res.getString(R.string.dialog_title_spectator_mode_forgot_password));
                    alertDialog.setMessage(res.getString(R.string.pref_hint_spectator_change_password));
                    return;
                }
                alertDialog.setTitle(res.getString(R.string.pref_title_spectator_set_password));
                alertDialog.setMessage(res.getString(R.string.dialog_message_spectator_mode_password_not_set));
                break;
            }
            case 90: {
                final String asyncTaskId = args.getString("asyncTaskId");
                // "client_password_invalid" switches both the message and the button text to the
                // retry form.
                boolean passwordInvalid = args.containsKey("client_password_invalid") && args.getBoolean("client_password_invalid");
                alertDialog.setMessage(AppContext.mResources.getString(passwordInvalid
                        ? R.string.dialog_message_invalid_password
                        : R.string.dialog_message_password_required));
                positiveButton.setText(AppContext.mResources.getString(passwordInvalid ? R.string.try_again : R.string.okText));
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK stores the typed password on the task's PDF document, switches its
                        // call to create-after-upload-with-password, releases the task and starts
                        // the pool; the field is cleared in any case.
                        ConfigChangeAwareCreateWorkstepAsyncTask task = (ConfigChangeAwareCreateWorkstepAsyncTask) ThreadPool.sharedInstance().get(asyncTaskId);
                        if (task != null) {
                            task.mPDFDocument.mDocumentPassword = passwordField.getText().toString();
                            task.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUploadWithPassword;
                            task.setWaitingForCredentials(false);
                            ThreadPool.sharedInstance().startTasks();
                        }
                        passwordField.setText(null);
                        alertDialog.dismiss();
                    }
                });
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel marks the task's sync state as error, refreshes the global state,
                        // shows the sync list and removes the task from the pool and the web
                        // service task list.
                        ConfigChangeAwareAsyncTask task = (ConfigChangeAwareCreateWorkstepAsyncTask) ThreadPool.sharedInstance().get(asyncTaskId);
                        if (task != null) {
                            SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(task.mSyncStateId, SyncState.error);
                            DocumentImage.updateGlobalSyncState();
                            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                            ThreadPool.sharedInstance().remove(task.mTaskID);
                            GeneralUtils.removeAsyncWebServiceTask(task);
                        }
                        alertDialog.dismiss();
                    }
                });
                break;
            }
            // The license dialog refreshes its own status.
            case 91:
                ((LicenseDialog) alertDialog).updateStatus();
                break;
            case 92: {
                final PDFDocument pdfDocument = (PDFDocument) args.getParcelable("pdfDocument");
                final Bundle additionalParams = args.getBundle("additionalParams");
                // Focuses the password field and asks for the keyboard.
                if (passwordField != null) {
                    passwordField.requestFocus();
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restarts ad-hoc workstep creation for the PDF with the typed password
                        // and the extra parameters from the arguments.
                        WorkstepDocumentHandler.prepareAdhocWorkstepCreation(pdfDocument, passwordField.getText().toString(), true, true, additionalParams);
                        passwordField.setText(null);
                        alertDialog.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passwordField.setText(null);
                        alertDialog.dismiss();
                    }
                });
                break;
            }
            case 93: {
                final PDFDocument pdfDocumentInvalidPW = (PDFDocument) args.getParcelable("pdfDocument");
                final Bundle additionalParamsInvalidPW = args.getBundle("additionalParams");

                // Prefills the password that failed so it can be corrected instead of retyped.
                if (invalidPasswordField != null) {
                    invalidPasswordField.requestFocus();

                    // try again (the password can also be changed)
                    invalidPasswordField.setText(args.getString("invalidPassword"));

                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WorkstepDocumentHandler.prepareAdhocWorkstepCreation(pdfDocumentInvalidPW, invalidPasswordField.getText().toString(),
                                true, true, additionalParamsInvalidPW);
                        invalidPasswordField.setText(null);
                        alertDialog.dismiss();
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invalidPasswordField.setText(null);
                        alertDialog.dismiss();
                    }
                });
                break;
            }
            case 94:
                ((TransactionCodeDialog) alertDialog).updateDialogView();
                break;
            case 95:
                ((LoadBulkloadXMLDialog) alertDialog).updateDialogViewFromSharedPrefs();
                break;
            // Both authentication IDs reuse AuthentificationDialog and differ only in the state
            // set here.
            case 96:
                ((AuthentificationDialog) alertDialog).setDialogState(AuthentificationDialogType.SessionAuthentification);
                break;
            case 97:
                ((AuthentificationDialog) alertDialog).setDialogState(AuthentificationDialogType.AppSessionAuthentification);
                break;
            case 98: {
                // OK closes the dialog, takes the package name from "storePackageName" or the
                // product name when that is absent or empty, tries to open the store page and
                // stores false for the show-app-in-store preference.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    private static int flowCounter = 1;
                    private static int flowState;
                    private static long decodeKey = -7427001238735979963L;

                    @Override
                    public void onClick(View v) {
                        int step = flowCounter + 113;
                        flowState = step % 128;
                        int branch = step % 2 != 0 ? 1 : 49;
                        String packageName = null;
                        if (branch != 49) {
                            alertDialog.dismiss();
                            boolean containsKey = args.containsKey("storePackageName");
                            try {
                                int unused = 78 / 0;
                            } catch (Throwable e) {
                                throw e;
                            }
                            if (containsKey) {
                                packageName = args.getString("storePackageName");
                            }
                        } else {
                            alertDialog.dismiss();
                            if (args.containsKey("storePackageName")) {
                                packageName = args.getString("storePackageName");
                            }
                        }
                        if (TextUtils.isEmpty(packageName)) {
                            int nextStep = flowState + 45;
                            flowCounter = nextStep % 128;
                            if (nextStep % 2 == 0) {
                                packageName = AppContext.getProductName();
                                try {
                                    int unused = 1 / 0;
                                } catch (Throwable e) {
                                    throw e;
                                }
                            } else {
                                packageName = AppContext.getProductName();
                            }
                            int lastStep = flowCounter + 95;
                            flowState = lastStep % 128;
                            int unused = lastStep % 2;
                        }

                        String storeLink = "market://details?id=".concat(String.valueOf(packageName));
                        StringBuilder webLinkBuilder = new StringBuilder();
                        int decodeSeed = (ViewConfiguration.getTouchSlop() >> 8) + 31247;
                        Object[] decoded = new Object[1];
                        decodeString("", decodeSeed, decoded);
                        String webStoreLink = webLinkBuilder.append(((String) decoded[0]).intern()).append(packageName).toString();
                        try {
                            // open the store app directly if it is installed
                            Intent launchIntent = AppContext.mContext.getPackageManager()
                                    .getLaunchIntentForPackage("com.android.vending");
                            // Targets the store app's URL handler activity with the store link;
                            // nothing is launched when the store app has no launch intent.
                            ComponentName component = new ComponentName("com.android.vending",
                                    "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
                            if (launchIntent != null) {
                                launchIntent.setComponent(component);
                                launchIntent.setData(Uri.parse(storeLink));
                                currentDialogActivity.startActivity(launchIntent);
                                int finalStep = flowState + 79;
                                flowCounter = finalStep % 128;
                                int unused = finalStep % 2;
                            }
                        } catch (ActivityNotFoundException e) {
                            // When that activity cannot be found, the web link is opened with a
                            // view intent instead.
                            currentDialogActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webStoreLink)));
                        }

                        // Stored as false after any attempt, including when nothing was launched.
                        AppContext.mPreferences.putBoolean(
                                res.getString(R.string.pref_key_show_app_in_store_add), false);
                    }

                    private static void decodeString(String encoded, int key, Object[] result) {
                        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
                        String decodedString;
                        synchronized (CipherState.lock) {
                            CipherState.key = key;
                            char[] decodedChars = new char[encodedChars.length];
                            CipherState.index = 0;
                            while (true) {
                                int index = CipherState.index;
                                if (index >= encodedChars.length) {
                                    break;
                                }
                                decodedChars[index] = (char) (int) (encodedChars[index] ^ CipherState.key * index ^ decodeKey);
                                CipherState.index++;
                            }
                            decodedString = new String(decodedChars);
                        }
                        result[0] = decodedString;
                    }
                });
                break;
            }
            case 106:
                ((AuthentificationDialog) alertDialog).setDialogState(AuthentificationDialogType.SignOnPhoneAuthentifcation);
                break;
            case 107: {
                final Folder folder = (Folder) args.getParcelable("folder");
                // "delete_also_folder" chooses between clearing the folder's contents and deleting
                // the folder; the message and the removeFolder flag follow it.
                final boolean deleteAlsoFolder = args.getBoolean("delete_also_folder");
                if (folder != null) {
                    if (!deleteAlsoFolder) {
                        alertDialog.setMessage(String.format(res.getString(R.string.warning_folder_clear), folder.getName()));
                    } else {
                        alertDialog.setMessage(String.format(res.getString(R.string.warning_folder_delete), folder.getName()));
                    }
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            FolderHandler.removeFolder(folder, deleteAlsoFolder, false);
                        }
                    });
                }
                break;
            }
            case 108: {
                // OK removes the selected workstep, passed as a WorkstepSyncState under
                // "processingWorkstepDocument".
                final WorkstepSyncState processingWorkstep = (WorkstepSyncState) args.getParcelable("processingWorkstepDocument");
                if (processingWorkstep != null) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            WorkstepListenerHandler.removeWorkstepSelected(processingWorkstep);
                        }
                    });
                }
                break;
            }
            case 109: {
                // Reached from 72 when the name exists; OK processes the definition as 72 would
                // have, neutral returns to 72.
                final TemplateDefinition template = (TemplateDefinition) args.getParcelable("templateToCreate");
                String templateToOverwrite = template != null ? template.getTemplateName() : "";

                alertDialog.setMessage(String.format(res.getString(R.string.dialog_template_confirm_create_message), templateToOverwrite));

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (template != null) {
                            // user wants to overwrite
                            alertDialog.dismiss();

                            ArrayList<TemplateDefinition> templateVector = new ArrayList<>();
                            templateVector.add(template);

                            TemplateHandler.processTemplatesFromIntent(templateVector);
                        }
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                // Goes back to entering the template name; 72 is prepared afresh and prefilled
                // again.
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // back to entering the template name
                        alertDialog.dismiss();
                        currentDialogActivity.showDialog(72);
                    }
                });
                break;
            }
            case 110: {
                final Folder folder = args.containsKey("folder") ? (Folder) args.getParcelable("folder") : null;
                if (folder == null) {
                    return;
                }
                // First format argument from "folderName", second from the folder's current name.
                alertDialog.setMessage(String.format(res.getString(R.string.dialog_folder_rename),
                        args.getString("folderName"), folder.getName()));
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        FolderHandler.scrollToFolder(folder);
                    }
                });
                break;
            }
            case 113: {
                for (int i = 0; i < alertDialog.getListView().getCount(); i++) {
                    alertDialog.getListView().setItemChecked(i, false);
                }
                neutralButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(args != null ? args.getString("clickedTaskId") : null));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(currentDialogActivity, android.R.layout.select_dialog_singlechoice,
                        android.R.id.text1, res.getStringArray(R.array.picture_annotation_typeArray));
                alertDialog.getListView().setAdapter(adapter);
                alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        // The position indexes PictureAnnotationType.values(), so the array
                        // resource must list types in the enum's declaration order.
                        PictureAnnotationHandler.mChosenPictureAnnotationType = PictureAnnotationType.values()[position];
                        alertDialog.dismiss();
                        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0) {
                            PictureAnnotationHandler.startWorkstepImageIntent(null, null, PictureAnnotationHandler.mChosenPictureAnnotationType);
                        }
                    }
                });
                break;
            }
            case 115:
                // preselect the first rotation type
                alertDialog.getListView().setItemChecked(0, true);
                break;
            // The permissions dialog refreshes itself.
            case 116:
                ((PermissionsDialog) alertDialog).onPrepareDialog();
                break;
            case 119: {
                // Refreshes the agreement text for the current language; a document with agreement
                // info must still be open.
                alertDialog.setTitle(res.getString(R.string.progressDialogAgreementTitle));
                alertDialog.setMessage(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepAgreement.getAgreement(Locale.getDefault().getLanguage()));
                break;
            }
            case 126: {
                // Reformats the message with the current "template_" name.
                alertDialog.setMessage(String.format(res.getString(R.string.error_template_rejected_or_finished), args.getString("template_")));
                break;
            }
            default:
                break;
        }
    }

    // Rebuilds a managed dialog with new arguments. When stateChanged is false it removes the
    // cached dialog and shows it again, so both onCreateDialog and onPrepareDialog run afresh, and
    // returns true. When stateChanged is true it does nothing and returns false.
    public static boolean refreshAlertDialog(int dialogType, boolean stateChanged, Bundle args) {
        // find out which activity is currently visible
        Activity currentDialogActivity = AppContext.mCurrentDialogActivity != null ? AppContext.mCurrentDialogActivity : AppContext.mCurrentActivity;

        if (stateChanged) {
            return false;
        }

        currentDialogActivity.removeDialog(dialogType);

        // Null arguments use the single-argument showDialog.
        if (args != null) {
            currentDialogActivity.showDialog(dialogType, args);
        } else {
            currentDialogActivity.showDialog(dialogType);
        }

        return true;
    }

    // Saves the current reject and save-as texts under "mRejectText" and "exportFileName" before a
    // configuration change; onLastDocumentViewData reads the same keys back. Fields not yet
    // created are skipped; toString never yields null, so a created field is saved even when
    // empty.
    public void onRetainCustomNonConfigurationInstance(HashMap<String, Object> map) {
        if (rejectMessageField != null &&
                rejectMessageField.getText().toString() != null) {
            map.put("mRejectText", rejectMessageField.getText().toString());
        }

        if (exportFileNameField != null &&
                exportFileNameField.getText().toString() != null) {
            map.put("exportFileName", exportFileNameField.getText().toString());
        }
    }

    // Restores the retained texts; missing keys set null. onPrepareDialog for 23 and 64 then
    // applies them to the new fields.
    public void onLastDocumentViewData(HashMap<String, Object> map) {
        rejectText = (String) map.get("mRejectText");
        exportFileName = (String) map.get("exportFileName");
    }

    // Drops the shared instance so its fields and views are not reused by the next getInstance.
    public static void onHandlerDestroy() {
        sInstance = null;
    }

    // A new toast is made only when none exists or the last one is no longer shown; while one is
    // on screen, show is called on it again with its old text and duration.
    void showToast(String toastText, int duration) {
        if (toast == null || !toast.isShown()) {
            toast = SIGNificantToast.makeText(AppContext.mContext, toastText, duration);
        }

        toast.show();
    }

    // Cuts str to maxLength characters and adds "...", treating limits below 1 as 1. Example with
    // 16: "Quarterly contract renewal" (26 chars) gives "Quarterly contra..."; a 16-character name
    // is returned unchanged. str must not be null.
    private static String truncateWithEllipsis(String str, byte maxLength) {
        byte l = maxLength > 1 ? maxLength : 1;

        if (str.length() <= l) {
            return str;
        }

        return str.substring(0, l) + "...";
    }
}
