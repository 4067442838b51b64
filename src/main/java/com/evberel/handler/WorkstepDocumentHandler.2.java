package com.evberel.handler;
import android.net.Uri;
import android.util.Pair;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.SyncStateManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The {@link WorkstepDocumentHandler} handles workstep documents (e.g. closing, saving, sending, removing, syncing).
 */
public class WorkstepDocumentHandler {
    
    /**
     * Closes the current document.
     */
    public static void closeCurrentDocument() {
        // Reads the current document once; with no open document, or one without a workstep id,
        // nothing is saved or closed.
        WorkstepDocument currentDocument = mWorkstepDocument;
        if (currentDocument != null) {
            int step = lastFlowCounter + 13;
            flowCounter = step % 128;
            if (step % 2 != 0) {
                currentDocument.getWorkstepId();
                throw null;
            }
            if (currentDocument.getWorkstepId() != null) {
                lastFlowCounter = (flowCounter + 107) % 128;
                // Maps the view's current item to a document reference and page, so the saved
                // state belongs to the page on screen. The save runs before the close event and
                // the detach, while the view still shows the document.
                SIGNificantDataPair<Integer, Integer> refAndPage = mWorkstepDocument
                        .getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
                updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, refAndPage.getValue(),
                        refAndPage.getKey());
                SdkEventListenerWrapper.sharedInstance().onCloseDocument();
                detachDocumentFromView(true, -1);
                flowCounter = (lastFlowCounter + 25) % 128;
            }
        }
    }
    
    /**
     * Sets the workstep document as template.
     */
    public static void setWorkstepDocumentAsTemplate() {
        flowCounter = (lastFlowCounter + 41) % 128;
        
        // A standalone app has no server to sync with, so nothing is set as template.
        if (AppContext.isStandaloneApp()) {
            return;
        }
        
        if (mWorkstepDocument != null) {
            if (mWorkstepDocument.getWorkstepId() != null) {
                closeAllEditors(EditMode.none, true);
                // The post-sync action is registered before the sync starts. If the sync does not
                // start (returns false), the action is cleared so a later, unrelated sync does not
                // run it, and dialog 72 is shown.
                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SetAsTemplate);
                if (!syncWorkstepDocument(mWorkstepDocument, true, true)) {
                    Action2CallAfterSyncHandler.clear();
                    (AppContext.mCurrentActivity).showDialog(72);
                }
            }
        }
        lastFlowCounter = (flowCounter + 95) % 128;
    }
    
    /**
     * Synchronizes a workstep document using the provided workstepId value.
     * @param inWorkstepId The workstepId which identifies the document to synchronize.
     * @param bulkloadImages Passed on to the document sync.
     * @param sync Passed on to the document sync.
     * @return True if the document exists and its sync returned true, otherwise false.
     */
    public static boolean syncWorkstepDocument(String inWorkstepId, boolean bulkloadImages, boolean sync) {
        if (inWorkstepId != null) {
            // A blank id such as "  " trims to length 0 and returns false without a lookup; a null
            // id also returns false.
            if (inWorkstepId.trim().length() == 0) {
                return false;
            }
            
            WorkstepDocument workstepDocument = findWorkstepDocumentById(inWorkstepId);
            if (workstepDocument != null) {
                // Overwrites any pending post-sync action with DoNothing, so this sync triggers no
                // follow-up action.
                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);
                return syncWorkstepDocument(workstepDocument, bulkloadImages, sync);
            }
            // No document with this id exists, so nothing is synced.
            flowCounter = (lastFlowCounter + 51) % 128;
            lastFlowCounter = (flowCounter + 15) % 128;
        }
        return false;
    }
    
    /**
     * Saves the workstep document.
     * @param pFilename The file name to save the workstep.
     * @param pFilePath The path to the folder where to save the workstep document.
     * @param inIsSendCBExist Passed on when the document content is requested.
     */
    public static void saveDocument(String pFilename, String pFilePath, EvberelBoolean inIsSendCBExist) {
        flowCounter = (lastFlowCounter + 107) % 128;
        // Without storage permission, the arguments are kept at the end of this method so the save
        // can be repeated once the user grants it.
        if (PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext)) {
            // Only when the caller gives no path and the preference (default from resources) asks
            // for it is the public sigdata folder under "/storage/emulated/0/" used.
            if ((pFilePath == null) && (AppContext.mPreferences.getBoolean(
                    AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder),
                    AppContext.mResources.getBoolean(R.bool.pref_default_always_export_to_sigdata_folder)))) {
                pFilePath = new StringBuilder("/storage/emulated/0/")
                        .append(com.evberel.handler.FileHandler.sPublicsigdatafolder).toString();
            }
            // The save goes ahead now, so any stored retry request is dropped.
            sSaveFunctionCalledStateForDisabledPermission = null;
            
            WorkstepDocument currentDocument = mWorkstepDocument;
            if (currentDocument != null) {
                int step = lastFlowCounter + 55;
                flowCounter = step % 128;
                if (step % 2 != 0) {
                    currentDocument.getWorkstepId();
                    throw new ArithmeticException("/ by zero");
                }
                if (currentDocument.getWorkstepId() != null) {
                    if (mWorkstepDocument.getDocument() != null) {
                        step = lastFlowCounter + 83;
                        flowCounter = step % 128;
                        if (step % 2 != 0) {
                            throw null;
                        }
                        // A null or blank path keeps the document's existing folder; a given path
                        // is stored trimmed.
                        if (pFilePath != null) {
                            if (pFilePath.trim().length() > 0) {
                                mWorkstepDocument.getDocument().setFilePathOnly(pFilePath.trim());
                            }
                        }
                        
                        File folder = new File(mWorkstepDocument.getDocument().getFilePathOnly());
                        // The result of mkdirs is not checked; the following exists test decides,
                        // and a folder that could not be created leads to the export error dialog.
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        if (folder.exists()) {
                            closeAllEditors(EditMode.none, true);
                            // Unsynced documents and documents created from a template not yet on the server
                            // are synced first; the content is fetched after the sync.
                            boolean needsSync = mWorkstepDocument.isUnSynced();
                            if (!needsSync && mWorkstepDocument.isTemplateCreatedDocument()) {
                                flowCounter = (lastFlowCounter + 121) % 128;
                                needsSync = !mWorkstepDocument.isTemplateCreatedDocumentOnServer();
                            }
                            if (needsSync) {
                                // The file name is stored under "filename2SaveSend" before the
                                // sync, so the content fetch that runs after the sync can use it.
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1);
                                Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString(
                                        "filename2SaveSend", pFilename);
                                syncWorkstepDocument(mWorkstepDocument, true, true);
                                
                            } else {
                                // A standalone app annotates the document locally instead of
                                // fetching its content from the server.
                                if (AppContext.isStandaloneApp()) {
                                    flowCounter = (lastFlowCounter + 97) % 128;
                                    annotateOfflineDocument(DocumentContentNeeded4.SaveOnly, pFilename,
                                            inIsSendCBExist);
                                } else {
                                    getDocumentContent_v1(pFilename, inIsSendCBExist);
                                }
                            }
                        } else {
                            flowCounter = (lastFlowCounter + 49) % 128;
                            DialogHandler.getInstance().showGenericDialog(
                                    GenericSimpleDialog.DialogType.EXPORT_DOCUMENT_ERROR);
                        }
                    } else {
                        // A document without content cannot be exported.
                        DialogHandler.getInstance().showGenericDialog(
                                GenericSimpleDialog.DialogType.EXPORT_DOCUMENT_ERROR);
                    }
                }
            }
        } else {
            sSaveFunctionCalledStateForDisabledPermission = new Pair<>(pFilename, pFilePath);
        }
    }
    
    /**
     * Removes a given workstep document given by its workstepId from the {@link WorkstepDocument} list and deletes its
     * local files.
     * @param pWorkstepId The workstepId to be removed
     * @param tryRemove If true, removal goes through {@code tryRemoveWorkstep}, otherwise the workstep document is
     *            removed from the list and its files directly.
     */
    public static void removeWorkstepDocumentFromListAndFile(String pWorkstepId, boolean tryRemove) {
        flowCounter = (lastFlowCounter + 21) % 128;
        
        // An unknown id removes nothing.
        WorkstepDocument workstepDocument = findWorkstepDocumentById(pWorkstepId);
        if (workstepDocument != null) {
            if (tryRemove) {
                lastFlowCounter = (flowCounter + 3) % 128;
                tryRemoveWorkstep(workstepDocument);
            } else {
                removeWorkstepDocumentFromListAndFile(workstepDocument);
            }
        }
    }
    
    /**
     * @return The list of workstepIds which can be found on mobile device.
     */
    public static ArrayList<String> getWorkstepIds() {
        // Never returns null: a missing or empty document list gives an empty list. Ids keep the
        // list order and may include null if a document has no id.
        ArrayList<String> arrayList = new ArrayList<String>();
        
        if (mWorkstepDocumentList != null) {
            
            flowCounter = (lastFlowCounter + 51) % 128;
            
            if (!mWorkstepDocumentList.isEmpty()) {
                for (WorkstepDocument doc : mWorkstepDocumentList) {
                    flowCounter = (lastFlowCounter + 93) % 128;
                    arrayList.add(doc.getWorkstepId());
                }
            }
        }
        
        return arrayList;
    }
    
    /**
     * Synchronizes all available unsynced workstep documents.
     */
    public static void syncAllWorkstepDocuments(boolean bulkLoad, boolean autoSync) {
        // A standalone app has no server, so nothing is synced.
        if (AppContext.isStandaloneApp()) {
            return;
        }
        
        // Auto-sync runs only when no post-sync action is pending or the pending one is a finish
        // action; any other pending action cancels the run, which is logged.
        PostSyncAction tmpAction = Action2CallAfterSyncHandler.getAction2CallAfterSync();
        if (tmpAction == null
                || tmpAction == PostSyncAction.DoNothing
                || tmpAction == PostSyncAction.CallFinishActionAfterFinish
                || tmpAction == PostSyncAction.CallFinishActionAfterReject) {
            
            if (mWorkstepDocumentList != null) {
                
                for (int i = 0; i < mWorkstepDocumentList.size(); i++) {
                    flowCounter = (lastFlowCounter + 115) % 128;
                    WorkstepDocument workstepDocument = mWorkstepDocumentList.get(i);
                    
                    // The open document is synced only when autoSync is set, or it is finished or
                    // rejected, or it is the only document during a bulk load. Other documents are
                    // synced whenever they are unsynced.
                    boolean autoSyncAction = autoSync || workstepDocument != mWorkstepDocument;
                    
                    if (workstepDocument != null) {
                        if (workstepDocument.isUnSynced()) {
                            if (autoSyncAction
                                    || workstepDocument.isFinished()
                                    || workstepDocument.isRejected()
                                    || (mWorkstepDocumentList.size() == 1 && bulkLoad)) {
                                
                                // Images are bulk loaded only for a single-document list; with
                                // three documents and bulkLoad true, bulk is false while bulkLoad
                                // is still passed as the sync flag.
                                boolean bulk = false;
                                if ((mWorkstepDocumentList.size() == 1)
                                        && (bulkLoad)) {
                                    lastFlowCounter = (flowCounter + 3) % 128;
                                    bulk = true;
                                } else {
                                    bulk = false;
                                }
                                if (syncWorkstepDocument(workstepDocument, bulk, bulkLoad)) {
                                    // The state becomes syncing only if the sync was started
                                    // (returned true).
                                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                                            workstepDocument.getWorkstepId(), SyncState.syncing);
                                }
                            }
                        }
                    }
                }
            }
            
            ArrayList<WorkstepSyncState> syncStates = SyncStateManager.sharedInstance()
                    .getWorkstepSyncStateListe();
            // The reloads run over a separate list of the error entries, so changes the reloads
            // make to the state list do not affect which entries are reloaded.
            ArrayList<WorkstepSyncState> tmpSyncErrorList = new ArrayList<WorkstepSyncState>();
            for (int i = 0; i < syncStates.size(); i++) {
                WorkstepSyncState tmpState = syncStates.get(i);
                if (tmpState.getSyncState() == SyncState.error) {
                    tmpSyncErrorList.add(tmpState);
                }
            }
            for (int j = 0; j < tmpSyncErrorList.size(); j++) {
                WorkstepSyncState state = tmpSyncErrorList.get(j);
                DocumentImage.sWorkstepListenerHandler.onReloadWorkstepSelected(state, bulkLoad);
            }
            // The global sync state is updated once, after all syncs and reloads were started.
            DocumentImage.updateGlobalSyncState();
        } else {
            SIGNificantLog.d(new StringBuilder(
                    "Auto-Sync: syncAllWorkstepDocuments: postSyncAction = ")
                    .append(tmpAction).append(". Auto-Sync cancelled").toString());
        }
    }
    
    /**
     * Prepares the current document for sending under the given file name, syncing it first if needed.
     * @param filename the filename to call the document by.
     */
    public static void sendDocument(String filename) {
        if (mWorkstepDocument != null) {
            lastFlowCounter = (flowCounter + 5) % 128;
            if (mWorkstepDocument.getWorkstepId() != null) {
                // Editors are closed before the content is synced or requested.
                closeAllEditors(EditMode.none, true);
                // Unsynced documents, and template-created documents not yet on the server, are
                // synced first; the content for sending is fetched after the sync.
                boolean needsSync = mWorkstepDocument.isUnSynced();
                if (!needsSync) {
                    lastFlowCounter = (flowCounter + 71) % 128;
                    if (mWorkstepDocument.isTemplateCreatedDocument()) {
                        lastFlowCounter = (flowCounter + 79) % 128;
                        needsSync = !mWorkstepDocument.isTemplateCreatedDocumentOnServer();
                    }
                }
                if (needsSync) {
                    
                    Action2CallAfterSyncHandler
                            .setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4Send);
                    // Stored under the same key as in saving, so the post-sync content fetch uses
                    // this file name.
                    Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString(
                            "filename2SaveSend", filename);
                    syncWorkstepDocument(mWorkstepDocument, true, true);
                } else {
                    if (AppContext.isStandaloneApp()) {
                        // A standalone app annotates the document locally for sending instead of
                        // fetching its content from the server.
                        annotateOfflineDocument(DocumentContentNeeded4.Save4Send, filename, EvberelBoolean.True);
                        int step = flowCounter + 115;
                        lastFlowCounter = step % 128;
                        if (step % 2 == 0) {
                            throw null;
                        }
                    } else {
                        getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4Send, filename);
                    }
                }
            }
        }
    }
    
    /**
     * Loads the workstep document specified by the {@link Uri}.
     * @param infoFileUri The path from where to load the workstep document.
     * @param bulkLoad Passed on to the loading.
     */
    public static void loadWorkstepDocumentFromUri(Uri infoFileUri, boolean bulkLoad) {
        flowCounter = (lastFlowCounter + 3) % 128;
        
        // Delegates with a null first argument and false for the third parameter.
        loadWorkstepDocumentFromUri(null, infoFileUri, false, bulkLoad);
        
        int step = lastFlowCounter + 29;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
    }
    
    // Counters stepped alongside the control flow.
    private static int lastFlowCounter = 1;
    private static int flowCounter;
    
    static final String BULKLOADING_KEY = "Bulkloading";
    
    /**
     * The currently available workstep document objects.
     */
    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
    
    /**
     * The current workstep document.
     */
    public static WorkstepDocument mWorkstepDocument;
    
    /**
     * If saving is disabled, the parameters of the save function call are stored here to be then used after the
     * permission was granted by the user (in the prompt).
     */
    public static Pair<String, String> sSaveFunctionCalledStateForDisabledPermission;
    
}
