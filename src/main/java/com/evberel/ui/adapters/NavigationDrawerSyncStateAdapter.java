/*
 * Binds navigation drawer rows that show the sync state of worksteps, with delete, sync and reload
 * buttons that forward clicks to a WorkstepSyncStateListListener. Each call first hides every
 * label and button, then shows only those that match the row's SyncState: error rows get delete
 * and reload, unsynced rows get sync, and downloading, syncing and loadingImages rows get the
 * progress bar. The row's progress bar is handed to its WorkstepSyncState so that object can
 * update it. Because rows are recycled, the bar's tag records which state last held it, and that
 * state is detached before the bar is handed to another. Exceptions during binding are swallowed
 * and the view is returned as bound so far.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.WorkstepSyncState;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class NavigationDrawerSyncStateAdapter extends NavigationDrawerAdapter {
    /**
     * Receives every button click from the rows; it is set once in the constructor.
     */
    private WorkstepSyncStateListListener listener = null;

    public NavigationDrawerSyncStateAdapter(ArrayList<NavigationDrawerItem> items,
                                            WorkstepSyncStateListListener listener) {
        super(items);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final NavigationDrawerAdapterContainer.ChildViewHolder holder = (NavigationDrawerAdapterContainer.ChildViewHolder)view.getTag();

        try {
            final NavigationDrawerItem item = mItems.get(position);
            final WorkstepSyncState syncState = item.getSyncState();
            final WorkstepDocument workstep = item.getWorkstep();

            // These weights divide the row between the icon layout and the description layout.
            // Unsynced rows hide the item icon and use weights 1.0 and 0.0; every other row,
            // including one with no sync state, uses 0.7 and 0.3.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.iconLayout.getLayoutParams();
            LinearLayout.LayoutParams paramsText = (LinearLayout.LayoutParams)holder.descriptionLayout.getLayoutParams();
            if (syncState != null) {
                if (syncState.getSyncState() == SyncState.unsynced) {
                    holder.itemIcon.setVisibility(View.GONE);
                    params.weight = 1.0f;
                    paramsText.weight = 0.0f;
                } else {
                    holder.itemIcon.setVisibility(View.VISIBLE);
                    params.weight = 0.7f;
                    paramsText.weight = 0.3f;
                }
            } else {
                holder.itemIcon.setVisibility(View.VISIBLE);
                params.weight = 0.7f;
                paramsText.weight = 0.3f;
            }
            holder.iconLayout.setLayoutParams(params);
            holder.descriptionLayout.setLayoutParams(paramsText);

            Drawable itemIcon = ContextCompat.getDrawable(AppContext.mContext, item.getIcon());
            holder.itemIcon.setImageDrawable(itemIcon);
            holder.itemIcon.setBackgroundColor(Color.TRANSPARENT);

            // The reload button uses the download image and is tinted with the drawer icon colour
            // further down.
            Drawable progressIcon = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_sync_list_download);
            holder.progressIcon.setImageDrawable(progressIcon);

            // the remove icon has a click listener which should be called
            holder.deleteIcon.setClickable(true);
            // The listeners are set again on every call, because a recycled row still holds the
            // listeners of the row it showed before. Each one captures this row's position, state
            // and workstep.
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SIGNificantLog.d("remove_icon.setOnClickListener " + position);
                    // Passes the sync state object itself, not the workstep, to the listener.
                    listener.onRemoveWorkstepSelected(syncState);
                }
            });

            // the sync icon has a click listener which should be called
            holder.syncIcon.setClickable(true);
            holder.syncIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SIGNificantLog.d("sync_icon.setOnClickListener " + position);
                    // Asks for a sync of the workstep, with the sync state dialog to be shown
                    // afterwards.
                    listener.onSyncWorkstepSelected(workstep, PostSyncAction.ShowWorkstepSyncStateDialog);
                }
            });

            // the progress icon has a click listener which should be called
            holder.progressIcon.setClickable(true);
            holder.progressIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SIGNificantLog.d("reload_icon.setOnClickListener " + position);
                    // Reload is requested for this row's sync state, with the flag set to true.
                    listener.onReloadWorkstepSelected(syncState, true);
                }
            });
            int primaryColor = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);
            holder.progressIcon.setColorFilter(primaryColor);

            // start hiding all labels and icon buttons
            holder.extraContainer.setVisibility(View.VISIBLE);

            // These start hidden so that no visibility left over from a recycled row survives; the
            // branches below show only what the current state needs.
            holder.openTasksText.setVisibility(View.GONE);
            holder.creationDateText.setVisibility(View.GONE);
            holder.expireDateText.setVisibility(View.GONE);

            holder.syncProgressBar.setVisibility(View.GONE);
            holder.syncIcon.setVisibility(View.GONE);
            holder.deleteIcon.setVisibility(View.GONE);
            holder.progressIcon.setVisibility(View.GONE);
            // end hiding all labels and icon buttons

            // A reused row view drops the progress bar from the sync state it showed before.
            Object previousSyncState = holder.syncProgressBar.getTag();
            // Example: a row that showed state A is reused for state B. A loses its reference to
            // the bar, so later progress on A cannot move the bar now showing B. The identity
            // check leaves A alone if it has already been given a different bar.
            if (previousSyncState instanceof WorkstepSyncState && previousSyncState != syncState
                    && ((WorkstepSyncState) previousSyncState).getProgressBar() == holder.syncProgressBar) {
                ((WorkstepSyncState) previousSyncState).setProgressBar(null);
            }
            // Records the new owner for the next reuse; it is null when the item has no sync
            // state.
            holder.syncProgressBar.setTag(syncState);

            if (syncState != null) {
                // The sync button is made INVISIBLE rather than GONE, so it keeps its space in the
                // layout while the delete and reload buttons are shown.
                if (syncState.getSyncState() == SyncState.error) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.syncIcon.setVisibility(View.INVISIBLE);
                    holder.progressIcon.setVisibility(View.VISIBLE);

                    // The workstep name turns the rejected colour to flag the error; every other
                    // state resets it to black, because recycled rows keep their old text colour.
                    int stateColor = ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_rejected);
                    holder.nameText.setTextColor(stateColor);

                    holder.expireDateText.setText(R.string.sync_state_list_info_error);
                    holder.expireDateText.setVisibility(View.VISIBLE);
                    holder.syncProgressBar.setVisibility(View.GONE);
                } else if (syncState.getSyncState() == SyncState.unsynced) {
                    holder.syncIcon.setVisibility(View.VISIBLE);

                    holder.nameText.setTextColor(Color.BLACK);
                    holder.expireDateText.setText(R.string.sync_state_list_info_unsynced);
                    holder.expireDateText.setVisibility(View.VISIBLE);
                    holder.syncProgressBar.setVisibility(View.GONE);
                } else if (syncState.getSyncState() == SyncState.downloading) {
                    // While downloading or syncing, the status text is set but hidden and the
                    // progress bar is shown in its place.
                    holder.nameText.setTextColor(Color.BLACK);
                    holder.expireDateText.setText(R.string.sync_state_list_info_downloading);
                    holder.expireDateText.setVisibility(View.GONE);
                    holder.syncProgressBar.setVisibility(View.VISIBLE);
                } else if (syncState.getSyncState() == SyncState.syncing) {
                    holder.nameText.setTextColor(Color.BLACK);
                    holder.expireDateText.setText(R.string.sync_state_list_info_syncing);
                    holder.expireDateText.setVisibility(View.GONE);
                    holder.syncProgressBar.setVisibility(View.VISIBLE);
                } else if (syncState.getSyncState() == SyncState.loadingImages) {
                    // Loading images is the only state that shows both the status text and the
                    // progress bar.
                    holder.nameText.setTextColor(Color.BLACK);
                    holder.expireDateText.setText(R.string.sync_state_list_loadingImages);
                    holder.expireDateText.setVisibility(View.VISIBLE);
                    holder.syncProgressBar.setVisibility(View.VISIBLE);
                }
                // The bar is handed over for every state, even when it is hidden. The maximum is
                // set before the progress because ProgressBar limits progress to the current
                // maximum: with an old maximum of 100, a progress of 300 out of 500 would
                // otherwise show as 100.
                syncState.setProgressBar(holder.syncProgressBar);
                holder.syncProgressBar.setMax(syncState.getProgressMax());
                holder.syncProgressBar.setProgress(syncState.getProgress());
            } else {
                // With no sync state every button stays hidden and only the name colour is reset.
                holder.nameText.setTextColor(Color.BLACK);
            }
        } catch (Exception exc) {
        }

        return view;
    }
}
