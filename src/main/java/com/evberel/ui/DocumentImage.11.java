package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evberel.enums.BackgroundImageType;
import com.evberel.handler.FileHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity showing the workstep document. It also accepts PDF or XML files dragged in from other
 * apps and posts signature capture results as local broadcasts.
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnDragListener, View.OnTouchListener {

    private static int sFlowCounter = 1;
    private static int sFlowSeed;
    private static int sFlowCounterRemainder;

    private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);

    /**
     * A drag is accepted only if every MIME type it offers is in this list.
     */
    private List<String> mAllowedMimeTypes = Arrays.asList("application/pdf", "application/xml", "application/octet-stream", "text/xml");

    private RelativeLayout dragIndicatorContainer;
    private ImageView dragIndicatorImage;
    private TextView dragIndicatorText;
    private GestureDetectorCompat gestureDetector;

    @Override
    public boolean onDrag(View v, DragEvent data) {
        // For ACTION_DRAG_STARTED, returning false tells Android this view wants no further events
        // for that drag, so no drop arrives.
        boolean didDragWork = true;
        int action = data.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The standalone app needs the storage permission before accepting dropped files.
                if (AppContext.isStandaloneApp()) {
                    // When the permission is not granted yet, the drag is declined at once. The
                    // drawer and the drop indicator are then left untouched.
                    if (!PermissionsHandler.sharedInstance().requestStoragePermission(this)) {
                        didDragWork = false;
                        break;
                    }
                }

                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);

                // Determine if this ClipData MIME type is accepted by this View.
                ClipDescription clipDescription = data.getClipDescription();
                // A drag without a description is accepted. One unlisted type among several
                // rejects the whole drag.
                if (clipDescription != null) {
                    for (int i = 0; i < clipDescription.getMimeTypeCount(); i++) {
                        if (!mAllowedMimeTypes.contains(clipDescription.getMimeType(i))) {
                            didDragWork = false;
                            break;
                        }
                    }
                }

                if (didDragWork) {
                    SIGNificantLog.d("Dragging started in other app ... drop the files!");
                } else {
                    SIGNificantLog.d("Dragging started in other app ... but sadly with the false data.");
                }

                // The indicator is shown only for an accepted drag. It starts disabled and turns
                // enabled while the drag is over the view.
                if (dragIndicatorContainer != null) {
                    dragIndicatorContainer.setVisibility(didDragWork ? View.VISIBLE : View.GONE);
                    dragIndicatorContainer.setEnabled(false);
                    // Keeps the indicator drawn above the document content.
                    dragIndicatorContainer.bringToFront();
                    if (dragIndicatorImage != null) {
                        dragIndicatorImage.setEnabled(false);
                    }
                    if (dragIndicatorText != null) {
                        dragIndicatorText.setEnabled(false);
                    }
                }
                break;
            case DragEvent.ACTION_DROP:
                SIGNificantLog.d("Successfully dropped the element here ... hopefully not too hard ;)");
                // Called before the URIs are read, so that content URIs offered by the other app
                // can be opened.
                requestDragAndDropPermissions(data);
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    ArrayList<Uri> files = new ArrayList<>();
                    // Every clip item is passed on, in clip order, as one batch.
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        files.add(clipData.getItemAt(i).getUri());
                    }
                    WorkstepDocumentHandler.loadWorkstepFromNonSignificantUri(files, true);
                }
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                SIGNificantLog.d("Dragged element has hit the view ...");
                if (dragIndicatorContainer != null) {
                    dragIndicatorContainer.setEnabled(true);
                    if (dragIndicatorImage != null) {
                        dragIndicatorImage.setEnabled(true);
                    }
                    if (dragIndicatorText != null) {
                        dragIndicatorText.setEnabled(true);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                SIGNificantLog.d("Dragged element no longer hits the view ...");
                if (dragIndicatorContainer != null) {
                    dragIndicatorContainer.setEnabled(false);
                    if (dragIndicatorImage != null) {
                        dragIndicatorImage.setEnabled(false);
                    }
                    if (dragIndicatorText != null) {
                        dragIndicatorText.setEnabled(false);
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                SIGNificantLog.d("Dropping has ended ...");
                if (dragIndicatorContainer != null) {
                    dragIndicatorContainer.setVisibility(View.GONE);
                }
                // The indicator is hidden whether the drag ended in a drop or not.
                didDragWork = false;
                break;
            default:
                // no specific treatment for other actions
        }
        return didDragWork;
    }

    public void refreshDocumentTitle() {
        String title;
        // Title priority: workstep name, then the document file name, then the app name.
        if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName != null) {
            title = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName;
        } else if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null
                && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFileNameOnly() != null) {
            // The file name is used only when the document also has a doc id. Otherwise the app
            // name is shown.
            title = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getDocId() != null ? WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFileNameOnly() : AppContext.getAppName();
        } else {
            title = AppContext.getAppName();
        }

        SIGNificantLog.d("Significant refreshDocumnetTitle called ... title = " + title);

        getSupportActionBar().setTitle(title);
    }

    private String resolveServerUrl() {
        final boolean isClientApp = AppContext.isClientApp();

        // Put default finger / pen mode
        boolean penModeValue;
        // Registers this activity for preference changes as a side effect of resolving the URL.
        AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);

        penModeValue = AppContext.mPreferences.getBoolean(
                AppContext.mResources.getString(R.string.pref_key_usepenmode), false);
        // A stored false is not final: a device with a pen still switches the local value to pen
        // mode.
        if (!penModeValue) {
            penModeValue = PenDeviceDetector.isDeviceWithPen();
        } else {
            PenDeviceDetector.newPenDetected();
        }
        // Without a pen, the stored pen mode becomes the opposite of the finger-allowed default.
        // With a pen, true is written only when fingers may not sign. Otherwise the stored value
        // is kept.
        if (!penModeValue) {
            AppContext.mPreferences.putBoolean(getResources().getString(R.string.pref_key_usepenmode),
                    AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) == false);
        } else {
            if (AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) == false) {
                AppContext.mPreferences.putBoolean(getResources().getString(R.string.pref_key_usepenmode), true);
            }
        }

        FileHandler.sPublicsigdatafolder = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigdata_folder),
                FileHandler.sDefaultPublicsigdatafolder);

        // drop the stored gfx quality setting
        AppContext.mPreferences.remove(getResources().getString(R.string.pref_key_gfx_quality));

        // Replace outdated server URLs with the current default
        String server = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_server_url),
                getResources().getString(R.string.pref_default_server4_url));
        // Exact or substring matches of either retired default URL are replaced by the current
        // default and written back.
        if (server.equalsIgnoreCase(getResources().getString(R.string.pref_default_OLD_server_url))
                || server.equalsIgnoreCase(getResources().getString(R.string.pref_default_server_url))
                || server.contains(getResources().getString(R.string.pref_default_OLD_server_url))
                || server.contains(getResources().getString(R.string.pref_default_server_url))) {
            server = getResources().getString(R.string.pref_default_server4_url);
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_server_url)
                    , server);
            SIGNificantLog.i("Significant", "Documentimage onCreate, alte server URL ersetzt!");
        }

        // The client suffix is appended after the value is saved, so the stored URL never carries
        // it.
        if (isClientApp) {
            server += "/WorkstepController.";
        }

        return server;
    }

    private void preserveActiveDocument() {
        final boolean preserveActiveDocumentOption = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_preserve_active_document),
                getResources().getBoolean(R.bool.pref_default_preserve_active_document));
        // A locked document is stored even when the preserve option is off, together with the time
        // its lock ends.
        if (SdkManager.sharedInstance().isDocumentLocked()) {
            // if a document is selected, which is locked!
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
            AppContext.mPreferences.putLong(getResources().getString(R.string.pref_key_preserved_document_locking_ended),
                    LockPatternHandler.sDocumentLockTimeEnding);
        } else if (preserveActiveDocumentOption && WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
            // an opened document should be preserved
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
            // -1 marks a preserved document that carries no lock.
            AppContext.mPreferences.putLong(getResources().getString(R.string.pref_key_preserved_document_locking_ended),
                    -1L);
        } else if (preserveActiveDocumentOption && AppMembers.sDocumentView != null && AppMembers.sDocumentView.mBackgroundImageType != null) {
            // a background image is set
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), AppMembers.sDocumentView.mBackgroundImageType.name());
        } else if (preserveActiveDocumentOption) {
            // otherwise preserve the default background image
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), BackgroundImageType.Idle.name());
        } else {
            // if no document is set, remove the preserved-preference-key of the known preferences
            AppContext.mPreferences.remove(getResources().getString(R.string.pref_key_preserved_document));
        }

    }

    public static void sendBroadcast2CaptureSignature(int status, int internalErrorCode) {
        Intent intent = new Intent("bio-verification");
        intent.putExtra("status", status);
        // A negative code means there is no error code, so the extra is left out.
        if (internalErrorCode >= 0) {
            intent.putExtra("internalErrorCode", internalErrorCode);
        }
        // Delivered through the current activity, so listeners must be registered with
        // LocalBroadcastManager under the action "bio-verification".
        LocalBroadcastManager.getInstance(AppContext.mCurrentActivity).sendBroadcast(intent);
    }

    public static void sendBroadcast2CaptureSignature(int status, String unlocalizedErrorMessage) {
        Intent intent = new Intent("bio-verification");
        intent.putExtra("status", status);
        // The message extra is added only for a non-empty message.
        if (unlocalizedErrorMessage != null && !TextUtils.isEmpty(unlocalizedErrorMessage)) {
            intent.putExtra("unlocalizedError", unlocalizedErrorMessage);
        }
        LocalBroadcastManager.getInstance(AppContext.mCurrentActivity).sendBroadcast(intent);
    }
}
