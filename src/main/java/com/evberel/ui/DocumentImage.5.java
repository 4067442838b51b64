package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
                                                                View.OnDragListener,
                                                                View.OnTouchListener {

    // flow counters, updated along the branches below
    private static int flowCounterA = 01;
    private static int flowCounterAlt;
    private static int flowCounterB;

    private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);

    private boolean alreadyRootDetected = false;
    private boolean alreadyHookDetected = false;

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        SIGNificantLog.d("\n\n\nDocumentImage, onSaveInstanceState!\n\n\n");

        // root and hook detection state
        outState.putBoolean("already_root_detected", this.alreadyRootDetected);
        outState.putBoolean("already_hook_detected", this.alreadyHookDetected);

        // persist workstep document links, folders and categories
        WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();
        // The folder and category lists are also written to file here, in addition to the Bundle
        // copies further down.
        FolderHandler.saveFolderList2File();
        FolderHandler.saveFolderCategoryList2File();

        // save Current Workstep and Document
        if (null != WorkstepDocumentHandler.mWorkstepDocumentList && !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()) {
            // This key is written only when the list holds entries, so a missing key means a null
            // or empty list.
            final int curObjIdx;
            // A current document that is not in the list also gives -1 from indexOf, so restore
            // sees the same -1 for that case and for no current document.
            if(WorkstepDocumentHandler.mWorkstepDocument != null) curObjIdx = WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(WorkstepDocumentHandler.mWorkstepDocument);
            else curObjIdx = -1;
            outState.putInt("WorkstepDocIndex", curObjIdx);
        }

        final boolean isOffline = AppMembers.sIsOffline;
        // Save the current state of run online or offline
        outState.putBoolean("offline", isOffline);

        outState.putBundle("Action2CallAfterSyncParams", Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters);

        // Save current state of special annotation screens
        outState.putInt("mIsEditTextAnnotationGuiVisible", findViewById(R.id.TextAnnotationBar).getVisibility());
        // Despite their names, the mIs...Visible keys hold a View visibility int (VISIBLE,
        // INVISIBLE or GONE), not a boolean.
        outState.putInt("mIsEditFreehandAnnotationGuiVisible", findViewById(R.id.freehand_annotation_container).getVisibility());
        outState.putInt("mIsEditPictureAnnotationGuiVisible", findViewById(R.id.picture_annotation_container).getVisibility());

        FreehandAnnotationHandler.sharedInstance().onSaveInstanceState(outState);

        // Save Current Document Page position for Document View
        if(AppMembers.sDocumentView != null)
        {
            if(AppMembers.sDocumentView.getCurrentItem() >= 0)
            {
                final int flow = flowCounterB + 49;
                flowCounterA = flow % 128;
                outState.putInt("Seite", AppMembers.sDocumentView.getCurrentItem());
                if(flow % 2 == 0)
                {
                    throw null;
                }
            }

            // aktuelle states der dialoge
            outState.putBoolean("create_new_adhoc_signrect", AppMembers.sDocumentView.mCreateNewAktRect);
            outState.putBoolean("create_new_adhoc_pictrect", AppMembers.sDocumentView.mCreateNewPictureRect);

            WorkstepDocumentHandler.onSaveInstanceState(outState);
            // The background type is kept by enum name, so renaming a constant stops an older
            // saved state from restoring. These keys are written only while a document view
            // exists.
            outState.putString("backgroundImageType", AppMembers.sDocumentView.mBackgroundImageType.name());
        }

        // Save additional RequestHeaderProperties
        if(AppMembers.sRequestHeaderProperties != null)
        {
            final int flow = flowCounterB + 75;
            flowCounterA = flow % 128;
            if(flow % 2 == 0)
            {
                throw new ArithmeticException("/ by zero");
            }

            // An empty map writes neither array, so restore has to handle both keys being absent.
            if(AppMembers.sRequestHeaderProperties.size() > 0)
            {
                // Index i of keys and vals forms one header pair only because keySet and values
                // walk the map in the same entry order. The map must not change between the two
                // toArray calls.
                final String[] headerProps = new String[AppMembers.sRequestHeaderProperties.size()];		// get all keys
                final String[] keys = AppMembers.sRequestHeaderProperties.keySet().toArray(headerProps);
                final String[] values = new String[AppMembers.sRequestHeaderProperties.size()];		// get all values
                final String[] vals = AppMembers.sRequestHeaderProperties.values().toArray(values);   // keys and values must be string arrays

                outState.putStringArray("ReqHeaderPropertyKeys", keys);
                outState.putStringArray("ReqHeaderPropertyValues", vals);

                // values are not logged, they may hold credentials
                for(int i = 0; i < keys.length; ++i)
                    SIGNificantLog.d("onSaveInstanceState, sichere RequestHeaderProperties: key == > value: " + keys[i] + " ==> " + "***");
            }
        }

        // Save mAuthSetFromMe
        outState.putBoolean("AuthSetFromMe", AppMembers.sAuthSetFromMe);

        // Save CustomQueryParams
        outState.putString("CustomQueryParams", AppMembers.sCustomQueryParams);

        // Save sessionId
        outState.putString("sessionId", AppMembers.sSessionId);

        outState.putParcelable("activeFormField", FormFillingHandler.sharedInstance().getActiveFormField());
        // Without a navigation drawer this is stored as false.
        outState.putBoolean("isWorkstepSpecific", NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null ? NavigationDrawerHandler.sharedInstance().mNavigationDrawer.getTabWorkstepSpecific() : false);

        if(null != ThumbnailHandler.sharedInstance().mThumbnailListView)
            outState.putInt("thumbnaillist_visibility", ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility());

        outState.putBoolean("autostep_active", AutoSteppingHandler.sAutostepping);
        outState.putBoolean("autostep_paused", AutoSteppingHandler.sAutosteppingPaused);
        // keep the av_thumb_width
        outState.putInt("average_thumbnail_width", ThumbnailHandler.sharedInstance().mAverageThumbnailWidth);

        outState.putSerializable("license_combination_type", LicenseCombinationHandler.sharedInstance().getLicenseType());
        outState.putSerializable("server_licensed_state", LicenseCombinationHandler.sharedInstance().getServerLicensedState());

        // Any failure in this cast chain stores -1 instead, for example a null drawer, a different
        // adapter type or a missing tab 0.
        try
        {
            outState.putInt("last_opened_folder", ((NavigationDrawerWorkstepAdapter) ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter()).getItem(0)).getListAdapter()).getShownGroup());
        }
        catch (final Exception e)
        {
            outState.putInt("last_opened_folder", -1);
        }

        // Save "Folders"
        final FolderList folderList = FolderHandler.sFolderList;
        // A null folder list leaves the FolderList key absent rather than storing an empty list.
        if(null != folderList)
            outState.putParcelableArrayList("FolderList", folderList.getContent());

        // Save "Categories"
        final FolderCategoryList folderCategories = FolderHandler.sFolderCategories;
        // As with folders, null categories leave the FolderCategoryList key absent.
        if(null != folderCategories)
        {
            final int flow = flowCounterB + 59;
            flowCounterA = flow % 128;
            outState.putParcelableArrayList("FolderCategoryList", folderCategories.getCategories());
            if(flow % 2 == 0)
            {
                throw new ArithmeticException("/ by zero");
            }
        }

        // Save attachment type and mode
        outState.putParcelable("attachmentType", AttachAndAppendHandler.mChosenAttachmentType);
        outState.putParcelable("attachmentMode", AttachAndAppendHandler.mChosenAttachmentMode);

        // Save Temp File
        if(AttachAndAppendHandler.mTempFile != null)
        {
            // Only the absolute path is kept, not the file content. The key is absent when there
            // is no temp file.
            outState.putString("TempFile", AttachAndAppendHandler.mTempFile.getAbsolutePath());
        }

        // Save Temp Attachment ID
        outState.putString("TempAttachmentId", AttachAndAppendHandler.getTempAttachmentId());

        // save document-ref number
        outState.putInt("docRefNumber", AttachAndAppendHandler.mTempDocRefNumber);

        // offline_result is always written: null when there is no result, otherwise the result's
        // toString form.
        final String offlineResult;
        if(AppMembers.sOfflineResult != null)
        {
            offlineResult = AppMembers.sOfflineResult.toString();
        }
        else
        {
            final int flow = flowCounterA + 69;
            flowCounterB = flow % 128;
            offlineResult = null;
        }
        outState.putString("offline_result", offlineResult);

        // Any exception here is swallowed. If the first put already ran, only
        // transactionCodeResult may be present.
        try
        {
            outState.putParcelable(
                    "transactionCodeResult",
                    TransactionCodeHandler.sTransactionCodeDialog != null ? TransactionCodeHandler.sTransactionCodeDialog.getTransactionCodeResult() : null);
            // With no dialog, the last constant of TransactionCodeDialogState is stored as the
            // default. The state is kept by ordinal, so reordering that enum changes what a saved
            // value restores to.
            outState.putInt(
                    "transactionDialogStateOrdinal",
                    TransactionCodeHandler.sTransactionCodeDialog != null
                            ? TransactionCodeHandler.sTransactionCodeDialog.getCurState().ordinal() : TransactionCodeDialog.TransactionCodeDialogState.values().length - 1);
        }
        catch(final Exception ignore)
        {
        }

        outState.putParcelable("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);

        outState.putInt("docRefNumber_viewIn", WorkstepDocumentHandler.mDocRefNumberToViewIn);

        KioskAdvertisementHandler.onSavedInstanceState(outState);
    }

}
