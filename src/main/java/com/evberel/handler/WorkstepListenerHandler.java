/*
 * Reacts to list choices to reload, sync or remove worksteps. A reload resumes loading in stages:
 * workstep info, then document ids, then page images. Each call starts only the first missing
 * stage and marks the entry as downloading while anything is missing. An entry without a document
 * is removed from SyncStateManager and loaded again from its URI. Removing a sync-state entry
 * shows dialog 108 with the entry in its bundle, and removeWorkstepSelected deletes an entry from
 * SyncStateManager and refreshes the global state.
 */
package com.evberel.handler;

import android.net.Uri;
import android.os.Bundle;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.workstepcontroller.SyncStateManager;

public class WorkstepListenerHandler implements WorkstepListListener,
        WorkstepSyncStateListListener {

    /**
     * refresh is used only on the URI path; the document path ignores it.
     */
    @Override
    public void onReloadWorkstepSelected(WorkstepSyncState wsSyncState, boolean refresh) {
        WorkstepDocument doc = wsSyncState.getWorkstepDocument();
        if(doc != null) {
            // This matches the branch conditions below, so the state becomes downloading exactly
            // when one of them starts a load.
            if(doc.getWorkstepInfo() == null || !doc.hasAllDocIdsLoaded()
                    || !doc.allPageImagesDownloaded()) {
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                        doc.getWorkstepId(), SyncState.downloading);
            }

            if(doc.getWorkstepInfo() == null) {
                WorkstepDocumentHandler.getWorkstepInformation_v1(doc);
            }
            else if(!doc.hasAllDocIdsLoaded()) {
                // Order matters: the DPI from preferences first, then the view parameters built
                // from getDefaultDocumentDPI(), then the request for the page ids.
                WorkstepDocumentHandler.setDpiFromPrefs(doc);
                // Initialize everything needed to show the pages at all:
                doc.initializeViewParameters(doc.getDefaultDocumentDPI(), 0);

                // start getting pageIds
                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(doc);
            }
            else {
                if(!doc.allPageImagesDownloaded()) {
                    WorkstepDocumentHandler.retrieveAllPagePNGs(doc);
                }
            }
        }
        else {
            // direct way with an uri
            SyncStateManager.sharedInstance().removeItem(wsSyncState);
            Uri wsUri = wsSyncState.getWorkstepUri();
            SdkManager.sharedInstance().loadWorkstepDocumentFromUri(wsUri, refresh);
        }

        // Runs on every path, including when nothing was missing and no load was started.
        DocumentImage.updateGlobalSyncState();
    }

    @Override
    public void onSyncWorkstepSelected(WorkstepDocument workstepDocument, PostSyncAction action) {
        // The post-sync action is stored before the sync is started.
        Action2CallAfterSyncHandler.setAction2CallAfterSync(action);
        WorkstepDocumentHandler.syncWorkstepDocument(workstepDocument, true, true);
    }

    @Override
    public void onRemoveWorkstepSelected(WorkstepSyncState wsSyncState) {
        tryRemoveWorkstep(wsSyncState);
    }

    @Override
    public void onRemoveWorkstepSelected(WorkstepDocument workstepDocument) {
        WorkstepDocumentHandler.tryRemoveWorkstep(workstepDocument);
    }

    /**
     * A null entry is only logged; it is still put into the bundle and dialog 108 is shown with
     * it.
     */
    public static void tryRemoveWorkstep(WorkstepSyncState processingWorkstepDocument) {
        if(processingWorkstepDocument == null) {
            SIGNificantLog.d("ich wollte workstep sync entry "
                    + processingWorkstepDocument + " löschen, aber der ist null!");
        }

        Bundle data = new Bundle();
        data.putParcelable("processingWorkstepDocument", processingWorkstepDocument);
        AppContext.mCurrentActivity.showDialog(108, data);
    }

    /**
     * Removes a non-null entry and refreshes the global sync state; a null entry is only logged.
     */
    public static void removeWorkstepSelected(final WorkstepSyncState wsSyncState) {
        if(wsSyncState != null) {
            SIGNificantLog.d("ich remove workstep sync entry: " + wsSyncState);
            SyncStateManager.sharedInstance().removeItem(wsSyncState);
            DocumentImage.updateGlobalSyncState();
        }
        else {
            SIGNificantLog.d("ich wollte workstep sync entry " + wsSyncState + " löschen, "
                    + "aber der ist null!");
        }
    }


}
