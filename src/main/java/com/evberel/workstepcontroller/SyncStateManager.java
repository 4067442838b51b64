/*
 * Keeps one process-wide list of per-workstep sync entries, reached through a lazily created
 * shared instance, and keeps an optional list adapter, action bar, button and progress circle in
 * step with it. Callers add entries, then find them by workstep id or by sync state id to change
 * state, progress or document, and nearly every change ends by notifying the adapter when one is
 * set. updateGlobalSyncState rebuilds the unsynced entries from a list of local documents. It then
 * sends a workstep id to state Bundle to the SDK event listener and chooses the action bar icon
 * and custom view. The UI setters must be called first for that last step to show anything,
 * because each widget is skipped while null.
 */
package com.evberel.workstepcontroller;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerSyncStateAdapter;

import java.util.ArrayList;

public class SyncStateManager {
    // Variables

    private ArrayList<WorkstepSyncState> mWorkstepSyncStateListe = new ArrayList<>();
    /**
     * When set, list changes below call notifyDataSetChanged on it; while null, changes happen
     * without any UI refresh.
     */
    private NavigationDrawerSyncStateAdapter mListAdapter = null;
    /**
     * Gets the icon chosen by updateGlobalSyncState and becomes the action bar custom view
     * whenever no entry is active.
     */
    private ImageButton mSyncStateButton = null;
    /**
     * Swapped in as the action bar custom view while any entry is syncing, downloading or
     * loadingImages.
     */
    private ProgressBar mSyncStateActivityCircle = null;

    /**
     * While null, updateGlobalSyncState never changes the custom view.
     */
    private ActionBar mActionBar  = null;

    private static SyncStateManager mSharedInstance = null;

    /**
     * Created on first call and reused after that, so widgets and adapter registered through the
     * setters are seen by every later caller.
     */
    public static SyncStateManager sharedInstance() {
        if (null==mSharedInstance) {
            mSharedInstance = new SyncStateManager();
        }

        return mSharedInstance;
    }

    private SyncStateManager() {}

    // Methods

    public ArrayList<WorkstepSyncState> getWorkstepSyncStateListe() {
        // Returns the live list, not a copy, so changes made through it do not notify the adapter.
        return mWorkstepSyncStateListe;
    }

    public void setWorkstepSyncStateListe(ArrayList<WorkstepSyncState> workstepSyncStateListe) {
        // Replaces the list reference; the adapter is not notified here.
        mWorkstepSyncStateListe = workstepSyncStateListe;
    }

    public void setListAdapter(NavigationDrawerSyncStateAdapter listAdapter) {
        this.mListAdapter = listAdapter;
    }

    public void setSyncStateButton(ImageButton syncStateButton) {
        mSyncStateButton = syncStateButton;
    }

    public void setSyncStateButtonVisibility(int visibility) {
        // Does nothing until a button has been registered.
        if (null!=mSyncStateButton) mSyncStateButton.setVisibility(visibility);
    }

    public void setSyncStateActivityCircle(ProgressBar syncStateActivityCircle) {
        mSyncStateActivityCircle = syncStateActivityCircle;
    }

    public void setSupportActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
    }

    /**
     * With a document, an existing entry with the same workstep id is reused; for example, adding
     * a document twice yields one entry whose state is the latest one. Without a document, a new
     * entry is always appended.
     */
    public WorkstepSyncState addItem(WorkstepSyncStateType type, WorkstepDocument document, Uri uri, SyncState syncState) {
        if (null==document) {
            SIGNificantLog.d("SyncStateManager addItem: type " + type + ", " + uri + ", syncState " + syncState);
        }
        else {
            SIGNificantLog.d("SyncStateManager addItem: type " + type + ", " + document.getWorkstepId() + ", " + uri + ", syncState " + syncState);
        }

        WorkstepSyncState workstepSyncState = null;

        // Null documents skip the search, so repeated calls with no document add separate entries.
        if (null!=document) {
            for (WorkstepSyncState tempSyncState : mWorkstepSyncStateListe) {
                // Entries with no document or no workstep id never match.
                if (tempSyncState.getWorkstepDocument() != null && tempSyncState.getWorkstepDocument().getWorkstepId() != null) {
                    if (tempSyncState.getWorkstepDocument().getWorkstepId().equals(document.getWorkstepId())) {
                        workstepSyncState = tempSyncState;

                        break;
                    }
                }
            }
        }

        if (workstepSyncState==null) {
            // Only a newly created entry takes the given type; a reused entry keeps its first
            // type.
            workstepSyncState = new WorkstepSyncState(type);

            mWorkstepSyncStateListe.add(workstepSyncState);
        }

        // Both branches overwrite uri and document, with null too; only the order of the two
        // setters differs.
        if (null!=document) {
            workstepSyncState.setWorkstepUri(uri);
            workstepSyncState.setWorkstepDocument(document);
        }
        else {
            workstepSyncState.setWorkstepDocument(document);
            workstepSyncState.setWorkstepUri(uri);
        }

        workstepSyncState.setSyncState(syncState);

        ///////////////////////////
        ///// PROGRESS POINTER
        ///////////////////////////

        if (syncState == SyncState.loadingImages) {
            // Image loading progress is pages downloaded out of page count, e.g. 3 of 10. This
            // branch needs a non-null document.
            workstepSyncState.setProgress(document.pageImagesDownloaded());
            workstepSyncState.setProgressMax(document.getPageNumbers());
        }
        else {
            // Any other state resets progress to 0 of 100, so re-adding an existing entry drops
            // its earlier progress.
            workstepSyncState.setProgress(0);
            workstepSyncState.setProgressMax(100);
        }

        if (mListAdapter!=null) {
            mListAdapter.notifyDataSetChanged();
        }

        return workstepSyncState;
    }

    public void removeItem(WorkstepSyncState workstepSyncState) {
        // Removes the first element equal to the argument; with no match the list is unchanged but
        // the adapter is still notified.
        mWorkstepSyncStateListe.remove(workstepSyncState);

        if (mListAdapter!=null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    public void removeItem(int position) {
        // Index based; an index outside the list makes ArrayList throw IndexOutOfBoundsException.
        mWorkstepSyncStateListe.remove(position);

        if (mListAdapter!=null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    public WorkstepSyncState removeItemBySyncStateId(String syncStateId) {
        // A null id returns at once, without touching the list or the adapter.
        if(null == syncStateId) {
            return null;
        }

        SIGNificantLog.d("SyncStateManager removeItemBySyncStateId: " + syncStateId);

        WorkstepSyncState removeTemp = null;

        // First match wins; later entries with the same id stay.
        for (WorkstepSyncState syncState : mWorkstepSyncStateListe) {
            if (syncState.getSyncStateId().equals(syncStateId)) {
                removeTemp = syncState;

                break;
            }
        }

        if (removeTemp!=null) {
            mWorkstepSyncStateListe.remove(removeTemp);
        }

        // Notified even when nothing was removed.
        if (mListAdapter!=null) {
            mListAdapter.notifyDataSetChanged();
        }

        // The removed entry, or null when no entry had this id.
        return removeTemp;
    }

    public WorkstepSyncState removeItemByWorkstepId(String workstepId) {
        if (null == workstepId) {
            return null;
        }

        SIGNificantLog.d("SyncStateManager removeItemByWorkstepId: " + workstepId);

        WorkstepSyncState removeTemp = null;

        // Entries without a document or workstep id are skipped; the first match is removed.
        for (WorkstepSyncState syncState : mWorkstepSyncStateListe) {
            if (syncState.getWorkstepDocument() != null && syncState.getWorkstepDocument().getWorkstepId() != null) {
                if (workstepId.equals(syncState.getWorkstepDocument().getWorkstepId())) {
                    removeTemp = syncState;

                    break;
                }
            }
        }

        if (removeTemp != null) {
            mWorkstepSyncStateListe.remove(removeTemp);
        }

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }

        return removeTemp;
    }

    public WorkstepSyncState updateSyncStateBySyncStateId(String syncStateId, SyncState syncState) {
        SIGNificantLog.d("SyncStateManager updateSyncStateBySyncStateId: " + syncStateId + ", state " + syncState);

        WorkstepSyncState updateTemp = null;

        // With a null id or list there is no search and no notification, and null is returned.
        if (mWorkstepSyncStateListe != null && null != syncStateId) {
            for (WorkstepSyncState tempSyncState : mWorkstepSyncStateListe) {
                if (tempSyncState.getSyncStateId() != null && tempSyncState.getSyncStateId().equals(syncStateId)) {
                    updateTemp = tempSyncState;

                    // Only the state changes; progress and document are kept, unlike in addItem.
                    tempSyncState.setSyncState(syncState);

                    break;
                }
            }

            if (null!=mListAdapter) mListAdapter.notifyDataSetChanged();
        }

        return updateTemp;
    }

    public WorkstepSyncState updateSyncStateByWorkstepId(String workstepId, SyncState syncState) {
        SIGNificantLog.d("SyncStateManager updateSyncStateByWorkstepId: " + workstepId + ", state " + syncState);

        WorkstepSyncState updateTemp = null;

        if (mWorkstepSyncStateListe != null && null != workstepId) {
            for (WorkstepSyncState tempSyncState : mWorkstepSyncStateListe) {
                // Matches on the document's workstep id; the first match is updated.
                if (tempSyncState.getWorkstepDocument() != null && tempSyncState.getWorkstepDocument().getWorkstepId() != null  && tempSyncState.getWorkstepDocument().getWorkstepId().equals(workstepId)) {
                    updateTemp = tempSyncState;

                    tempSyncState.setSyncState(syncState);

                    break;
                }
            }

            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }

        return updateTemp;
    }

    public WorkstepSyncState updateProgressByWorkstepId(String workstepId, int progress, boolean incProgress) {
        // A progressMax of 0 leaves the entry's current maximum unchanged.
        return updateProgressByWorkstepId(workstepId, progress, incProgress, 0);
    }

    public WorkstepSyncState updateProgressByWorkstepId(String workstepId, int progress, boolean incProgress, int progressMax) {
        SIGNificantLog.d("SyncStateManager updateProgressByWorkstepId: " + workstepId + ", progress " + progress + ", addProgress " + incProgress);

        // Both progress updates lock on this instance, so their read-add-write steps do not
        // interleave with each other; the other methods take no lock.
        synchronized (this)
        {
            WorkstepSyncState updateTemp = null;

            if (mWorkstepSyncStateListe != null && null != workstepId) {
                for (WorkstepSyncState tempSyncState : mWorkstepSyncStateListe) {
                    if (tempSyncState.getWorkstepDocument() != null && tempSyncState.getWorkstepDocument().getWorkstepId() != null && tempSyncState.getWorkstepDocument().getWorkstepId().equals(workstepId)) {
                        updateTemp = tempSyncState;

                        // Only a positive maximum replaces the stored one.
                        if (progressMax > 0) {
                            updateTemp.setProgressMax(progressMax);
                        }

                        // With incProgress the value is a delta: stored 4 plus progress 1 gives 5;
                        // otherwise progress is the new absolute value.
                        if (incProgress) {
                            SIGNificantLog.d("SyncStateManager updateProgressByWorkstepId: " + workstepId + ", progress " + (tempSyncState.getProgress() + progress));

                            tempSyncState.setProgress(tempSyncState.getProgress() + progress);
                        } else {
                            SIGNificantLog.d("SyncStateManager updateProgressByWorkstepId: " + workstepId + ", progress " + progress);

                            tempSyncState.setProgress(progress);
                        }

                        break;
                    }
                }

                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
            }

            return updateTemp;
        }
    }

    public WorkstepSyncState updateProgressBySyncStateId(String syncStateId, int progress) {
        SIGNificantLog.d("SyncStateManager updateProgressBySyncStateId: " + syncStateId + ", progress " + progress);

        synchronized (this)
        {
            WorkstepSyncState updateTemp = null;

            if (mWorkstepSyncStateListe != null && null != syncStateId) {
                for (WorkstepSyncState tempSyncState : mWorkstepSyncStateListe) {
                    if (tempSyncState.getSyncStateId() != null && tempSyncState.getSyncStateId().equals(syncStateId)) {
                        updateTemp = tempSyncState;

                        // Sets absolute progress; the maximum is left as it is.
                        tempSyncState.setProgress(progress);

                        break;
                    }
                }
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
            }

            return updateTemp;
        }
    }

    public WorkstepSyncState updateWorkstepDocumentBySyncStateId(WorkstepDocument workstepDocument, String syncStateId) {
        WorkstepSyncState updateTemp = null;

        // A null document skips the search. A null syncStateId matches nothing, because
        // String.equals(null) is false, yet the adapter is still notified.
        if (mWorkstepSyncStateListe != null && null != workstepDocument) {
            for (WorkstepSyncState tempSyncState : mWorkstepSyncStateListe) {
                if (tempSyncState.getSyncStateId() != null && tempSyncState.getSyncStateId().equals(syncStateId)) {
                    updateTemp = tempSyncState;

                    tempSyncState.setWorkstepDocument(workstepDocument);

                    break;
                }
            }
            if (mListAdapter!=null) {
                mListAdapter.notifyDataSetChanged();
            }
        }

        return updateTemp;
    }

    public boolean isEmpty() {
        // A null list and an empty list both count as empty.
        return mWorkstepSyncStateListe == null || mWorkstepSyncStateListe.isEmpty();
    }

    /**
     * Counts entries in state unsynced only; states [unsynced, syncing, unsynced] give 2.
     */
    public int getSyncableCount() {
        int syncableCount = 0;

        if (!isEmpty()) {
            for (WorkstepSyncState tempSyncState : mWorkstepSyncStateListe) {
                if (tempSyncState.getSyncState() == SyncState.unsynced) {
                    syncableCount++;
                }
            }
        }

        return syncableCount;
    }

    public SyncState getSyncstateOfWorkstepByWorkstepId(String workstepId) {
        SIGNificantLog.d("SyncStateManager getSyncstateOfWorkstepByWorkstepId: " + workstepId);

        SyncState syncState = null;

        if (mWorkstepSyncStateListe != null && null != workstepId) {
            for (WorkstepSyncState tempSyncState : mWorkstepSyncStateListe) {
                if (tempSyncState.getWorkstepDocument() != null && tempSyncState.getWorkstepDocument().getWorkstepId() != null && tempSyncState.getWorkstepDocument().getWorkstepId().equals(workstepId)) {
                    syncState = tempSyncState.getSyncState();

                    break;
                }
            }
        }

        return syncState;
    }

    /**
     * Order matters: unsynced entries are dropped, rebuilt from localWorksteps, and only then is
     * the Bundle built and the flags computed, so listener and icon see the rebuilt list.
     */
    public void updateGlobalSyncState(ArrayList<WorkstepDocument> localWorksteps)
    {
        boolean hasActive = false;
        boolean hasLoadError = false;
        boolean hasUnsynced = false;

        // Keep every entry except the unsynced ones; those are rebuilt from localWorksteps below
        ArrayList<WorkstepSyncState> unloadedList = new ArrayList<>();

        // Entries in any other state, such as syncing or error, survive the rebuild.
        for (WorkstepSyncState syncState : mWorkstepSyncStateListe) {
            if (syncState.getSyncState() != SyncState.unsynced) {
                unloadedList.add(syncState);
            }
        }

        SIGNificantLog.d("updateGlobalSyncState: List will be cleared");

        // The same list object is refilled rather than replaced, so a reference from
        // getWorkstepSyncStateListe stays current.
        mWorkstepSyncStateListe.clear();

        mWorkstepSyncStateListe.addAll(unloadedList);

        // A null localWorksteps leaves only the surviving entries.
        if (null!=localWorksteps) {
            for (WorkstepDocument d : localWorksteps) {
                if (null != d) {
                    if (d.isUnSynced()) {
                        boolean bAddDoc = true;

                        // Only the first entry for this document decides
                        for (WorkstepSyncState s : mWorkstepSyncStateListe) {
                            // This compares by workstep id, as addItem does.
                            // addItem matches by workstep id, so a non-syncing entry for the same
                            // id is reused and set back to unsynced.
                            if (s.getWorkstepDocument() != null && s.getWorkstepDocument().getWorkstepId() != null && s.getWorkstepDocument().getWorkstepId().equals(d.getWorkstepId())) {
                                // A document whose entry is syncing is not re-added; an entry for
                                // it in any other state is reused by addItem and set back to
                                // unsynced.
                                if (s.getSyncState() == SyncState.syncing) {
                                    bAddDoc = false;
                                }

                                break;
                            }
                        }

                        if (bAddDoc) {
                            // addItem notifies the adapter once for each document added here.
                            addItem(WorkstepSyncStateType.WorkstepDocument, d, null, SyncState.unsynced);

                            // Since all unsynced entries were dropped above, this flag is true
                            // only if at least one document was added in this pass.
                            hasUnsynced = true;
                        }
                    }
                }

            }
        }

        // Keyed by workstep id with the SyncState as a Parcelable; if two entries share an id, the
        // later one's state overwrites the earlier.
        Bundle bundle = new Bundle();

        for (WorkstepSyncState syncState : mWorkstepSyncStateListe) {
            if (syncState.getWorkstepDocument() != null) {
                bundle.putParcelable(syncState.getWorkstepDocument().getWorkstepId(), syncState.getSyncState());
            }
        }

        // Called on every run, even when the Bundle is empty.
        SdkEventListenerWrapper.sharedInstance().onSyncStateChange(bundle);

        for (WorkstepSyncState workstepSyncState : mWorkstepSyncStateListe) {
            // syncing, downloading and loadingImages count as active; error is tracked on its own.
            if (workstepSyncState.getSyncState() == SyncState.syncing ||
                    workstepSyncState.getSyncState() == SyncState.downloading ||
                    workstepSyncState.getSyncState() == SyncState.loadingImages) {
                hasActive = true;
            }
            else if (workstepSyncState.getSyncState() == SyncState.error) {
                hasLoadError = true;
            }
        }

        int actionbar_icon;

        // Error beats unsynced, which beats ok: one error entry plus a newly added unsynced one
        // gives the error icon.
        if (hasLoadError) {
            actionbar_icon = R.drawable.btn_sync_state_error;
        }
        else {
            if (hasUnsynced) {
                actionbar_icon = R.drawable.btn_sync_state_unsynced;
            }
            else {
                actionbar_icon = R.drawable.btn_sync_state_ok;
            }
        }

        // The icon is updated even while the progress circle is the visible custom view.
        if (null!=mSyncStateButton) mSyncStateButton.setImageResource(actionbar_icon);

        if (hasActive) {
            if (null!=mActionBar) {
                // Compared by reference, so the circle is not set again when it is already
                // showing.
                if (null!=mSyncStateActivityCircle&&mActionBar.getCustomView()!=mSyncStateActivityCircle) {
                    SIGNificantLog.d("generateSyncStateList: setting custom action bar view to activity circle!");
                    mActionBar.setCustomView(mSyncStateActivityCircle);
                }
            }
        }

        if (!hasActive) {
            // Whenever nothing is active, the button goes back as custom view, provided both it
            // and the action bar are set.
            if (null != mActionBar && null != mSyncStateButton) {
                SIGNificantLog.d("generateSyncStateList: setting custom action bar view to sync icon!");
                mActionBar.setCustomView(mSyncStateButton);
            }
        }
    }

}
