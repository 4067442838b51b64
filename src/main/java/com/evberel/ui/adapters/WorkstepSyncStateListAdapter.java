/*
 * Supplies list rows for the workstep sync entries taken from SyncStateManager's shared instance.
 * Each row shows the entry's title and, depending on its sync state, action icons, an info line or
 * a progress bar. getView reuses inflated rows through a ViewHolder kept as the view's tag, so
 * every bind first resets colors and icon visibility before the state branch sets them again. The
 * three icon bitmaps are decoded once in the constructor and shared by every row. Each bound entry
 * is handed the row's ProgressBar, and a recycled row takes that bar back from the entry it showed
 * before.
 */
package com.evberel.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberel.enums.SyncState;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.workstepcontroller.SyncStateManager;

import java.util.ArrayList;

public class WorkstepSyncStateListAdapter extends BaseAdapter
{

    /**
     * Held as returned by SyncStateManager.sharedInstance() at construction; getCount treats null
     * as an empty list, but getView reads it without a null check.
     */
    ArrayList<WorkstepSyncState> workstepSyncStates;
    private LayoutInflater inflater;
    /**
     * Decoded once in the constructor and set on each newly inflated row, so all rows share one
     * bitmap per icon.
     */
    private Bitmap removeIconBitmap;
    private Bitmap reloadIconBitmap;
    private Bitmap syncIconBitmap;
    WorkstepSyncStateListListener listListener;
    private DocumentImage documentImage;

    /**
     * Caches a row's child views so recycled rows skip findViewById; boundState records which
     * entry was last given this row's progress bar.
     */
    static final class ViewHolder
    {
        ImageView removeIcon;
        ImageView reloadIcon;
        ImageView syncIcon;
        TextView topLabel;
        TextView bottomLabel;
        ProgressBar progressBar;
        WorkstepSyncState boundState;
    }

    public WorkstepSyncStateListAdapter(DocumentImage documentImage, WorkstepSyncStateListListener listener)
    {
        // DocumentImage serves as the Context both for inflating rows and for loading the icon
        // resources below.
        inflater = LayoutInflater.from(documentImage);
        workstepSyncStates = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();
        this.documentImage = documentImage;

        removeIconBitmap = BitmapFactory.decodeResource(this.documentImage.getResources(), R.drawable.ic_workstep_list_remove);
        reloadIconBitmap = BitmapFactory.decodeResource(this.documentImage.getResources(), R.drawable.ic_workstep_sync_list_download);
        syncIconBitmap = BitmapFactory.decodeResource(this.documentImage.getResources(), R.drawable.ic_workstep_list_sync);

        listListener = listener;
    }

    /**
     * While the list is null this reports zero rows, so getView is not asked for any position.
     */
    public int getCount()
    {
        if (workstepSyncStates != null)
            return workstepSyncStates.size();
        return 0;
    }

    /**
     * Returns the position itself, not the entry; the WorkstepSyncState for a row must be read
     * from workstepSyncStates.
     */
    public Object getItem(int position)
    {
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Only new rows are inflated and wired here. Bitmaps, listeners and typefaces stay with
        // the view through recycling, so anything that depends on the entry must be set after this
        // block.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.workstep_syncstatelist_entry, null);
            holder = new ViewHolder();

            holder.removeIcon = (ImageView) convertView.findViewById(R.id.workstep_syncstate_remove_icon);
            holder.removeIcon.setImageBitmap(removeIconBitmap);
            holder.removeIcon.setOnClickListener(new RemoveClickListener(this));

            holder.reloadIcon = (ImageView) convertView.findViewById(R.id.workstep_syncstate_reload_icon);
            holder.reloadIcon.setImageBitmap(reloadIconBitmap);
            holder.reloadIcon.setOnClickListener(new ReloadClickListener(this));

            holder.syncIcon = (ImageView) convertView.findViewById(R.id.workstep_syncstate_sync_icon);
            holder.syncIcon.setImageBitmap(syncIconBitmap);
            holder.syncIcon.setOnClickListener(new SyncClickListener(this));

            holder.topLabel = (TextView) convertView.findViewById(R.id.workstep_syncstate_label_top);
            holder.bottomLabel = (TextView) convertView.findViewById(R.id.workstep_syncstate_label_bottom);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.workstep_syncstate_progress);
            // This is only the initial maximum; each bind replaces it with the entry's
            // getProgressMax.
            holder.progressBar.setMax(100);
            holder.topLabel.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            holder.bottomLabel.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Colors are reset on every bind because a recycled row may still be red from an error
        // entry.
        holder.topLabel.setTextColor(Color.BLACK);
        holder.bottomLabel.setTextColor(Color.GRAY);

        WorkstepSyncState workstepSyncState = workstepSyncStates.get(position);
        String text = workstepSyncState.getTitle();
        holder.topLabel.setText(text);
        // All three icons are hidden first and each branch reveals only its own. For example, a
        // row reused from an error entry for an unsynced entry ends up showing only the sync icon.
        holder.syncIcon.setVisibility(View.GONE);
        holder.removeIcon.setVisibility(View.GONE);
        holder.reloadIcon.setVisibility(View.GONE);

        // If the state matches none of the four branches, the bottom label and progress bar keep
        // the text and visibility the recycled row last had.
        if (workstepSyncState.getSyncState() == SyncState.error)
        {
            holder.removeIcon.setVisibility(View.VISIBLE);
            // The position tag is set again on every bind because the recycled icon may have
            // carried another row's position.
            holder.removeIcon.setTag(position);
            holder.reloadIcon.setVisibility(View.VISIBLE);
            holder.reloadIcon.setTag(position);
            holder.topLabel.setTextColor(Color.RED);
            holder.bottomLabel.setText(R.string.sync_state_list_info_error);
            holder.bottomLabel.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }
        else if (workstepSyncState.getSyncState() == SyncState.unsynced)
        {
            holder.syncIcon.setVisibility(View.VISIBLE);
            holder.syncIcon.setTag(position);
            holder.bottomLabel.setText(R.string.sync_state_list_info_unsynced);
            holder.bottomLabel.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }
        else if (workstepSyncState.getSyncState() == SyncState.downloading)
        {
            holder.bottomLabel.setText(R.string.sync_state_list_info_downloading);
            // For downloading and syncing, the info text is set but hidden, and only the progress
            // bar is shown.
            holder.bottomLabel.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        else if (workstepSyncState.getSyncState() == SyncState.syncing)
        {
            holder.bottomLabel.setText(R.string.sync_state_list_info_syncing);
            holder.bottomLabel.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }

        // Takes this row's bar from the entry it showed before, then hands it to the state so
        // later progress changes can reach the visible row.
        if (holder.boundState != null && holder.boundState != workstepSyncState
                && holder.boundState.getProgressBar() == holder.progressBar)
            holder.boundState.setProgressBar(null);
        holder.boundState = workstepSyncState;
        workstepSyncState.setProgressBar(holder.progressBar);
        // The maximum is set before the progress because setProgress clamps to the current max.
        // For example, a bar left at max 100 showing an entry with max 500 and progress 250 would
        // be clamped to 100 if the order were reversed.
        holder.progressBar.setMax(workstepSyncState.getProgressMax());
        holder.progressBar.setProgress(workstepSyncState.getProgress());

        return convertView;
    }
}
