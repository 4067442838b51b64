/*
 * Backs a RecyclerView of page thumbnails for a workstep document, one entry per thumbnail, with
 * sticky headers that name the envelope each page belongs to. setWorkstep works out the selected
 * index, the envelope boundary positions and a per-position width cache. It then loads the
 * thumbnails on a background thread, hands them to setThumbnails on the UI thread, and gathers the
 * task list, including adhoc signature and picture rectangles. Each entry bind counts the open
 * tasks on its page by type and enabled state, then shows, dims or hides four task icons and
 * colours the task bar. Entry binds record measured widths, which header binds sum to cap the
 * envelope title width.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.enums.TaskType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.ThumbnailClickListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.recyclerview.stickyheaders.StickyRecyclerHeadersAdapter;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

public class ThumbnailAdapter extends
        RecyclerView.Adapter<ThumbnailAdapter.BaseViewHolder> implements
        StickyRecyclerHeadersAdapter<ThumbnailAdapter.BaseViewHolder> {

    /**
     * Tags stored in BaseViewHolder.viewType to tell header holders from entry holders;
     * onCreateViewHolder does not read its viewType argument.
     */
    private final static int TYPE_HEADER = 1;
    private final static int TYPE_ENTRY = 2;

    private ArrayList<Thumbnail> thumbnails = null;
    private WorkstepDocument workstepDocument = null;
    private ArrayList<Task> tasks = null;
    /**
     * Flat position of the highlighted thumbnail, counted across all envelopes; set by setWorkstep
     * and setCurPageNr.
     */
    private int selectedIndex = 0;
    /**
     * Positions that draw an envelope-end divider, one for each envelope except the last.
     */
    private ArrayList<Integer> envelopeEndPositions = null;
    /**
     * Container width per position, -1 until an entry bind has measured it; read when binding
     * headers.
     */
    private ArrayList<Integer> thumbnailWidths = null;

    /**
     * Alpha given to a task icon whose open tasks of that type are all disabled.
     */
    private final int dimAlpha = 155; // ~60%
    private final int fullAlpha = 255;

    /**
     * Static, so every adapter instance shares one listener and setting it on any instance
     * replaces it for all.
     */
    private static ThumbnailClickListener clickListener;

    public void setOnItemClickListener(ThumbnailClickListener clickListener) {
        ThumbnailAdapter.clickListener = clickListener;
    }

    /**
     * reset leaves empty lists, so getItemCount returns 0 and the binds find non-null collections
     * before a workstep is set; stable ids are derived from the position in getItemId.
     */
    public ThumbnailAdapter() {
        super();
        reset();
        setHasStableIds(true);
    }

    /**
     * Uses the given list directly as the entries, with no workstep document attached, so
     * getHeaderId returns -1.
     */
    public ThumbnailAdapter(ArrayList<Thumbnail> thumbs) {
        this();
        thumbnails = thumbs;
        envelopeEndPositions = new ArrayList<Integer>();
        thumbnailWidths = new ArrayList<Integer>();
        setHasStableIds(true);
    }

    /**
     * Delegates to setWorkstep, which also starts the asynchronous thumbnail load.
     */
    public ThumbnailAdapter(WorkstepDocument workstepDocument) {
        this();
        setWorkstep(workstepDocument);
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        if (thumbnails != null) {
            return thumbnails.size();
        }
        return 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every item gets an entry layout; header views come only through
        // onCreateHeaderViewHolder, called by the sticky-header adapter contract.
        LayoutInflater layoutInflater = AppContext.getLayoutInflater(true);
        View entryView = layoutInflater.inflate(R.layout.thumbnail_entry,
                parent, false);
        return new EntryViewHolder(entryView);
    }

    @Override
    public BaseViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = AppContext.getLayoutInflater(true);
        View entryView = layoutInflater.inflate(
                R.layout.thumnail_header_entry, parent, false);
        return new HeaderViewHolder(entryView);
    }

    @Override
    public long getItemId(int position) {
        // The id depends only on the position: position 3 yields the hash of "Item #:3", whatever
        // thumbnail sits there.
        String s = "Item #:";
        s += position;
        return s.hashCode();
    }

    @Override
    public long getHeaderId(int position) {
        // Returns the document reference number of the envelope that contains this position, so
        // consecutive pages of one envelope share one sticky header.
        if (workstepDocument != null && workstepDocument.hasEnvelopes()) {
            return workstepDocument.getDocRefAndPageNumberForDocumentIndex(
                    position).getKey();
        }
        return -1L;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewholder, int position) {
        // onCreateViewHolder only creates EntryViewHolder instances, so the cast matches the
        // holders it receives.
        bindEntryViewHolder((EntryViewHolder) viewholder, position);
    }

    @SuppressLint("NewApi")
    private void bindEntryViewHolder(EntryViewHolder viewholder, int position) {
        if (thumbnails != null
                && (thumbnails == null || position < thumbnails.size())) {
            boolean hasEnvelopes = (workstepDocument != null && workstepDocument
                    .hasEnvelopes());
            // INVISIBLE keeps the header's space reserved when envelopes exist; GONE collapses it
            // when there are no headers.
            viewholder.headerPlaceholder
                    .setVisibility(hasEnvelopes ? View.INVISIBLE : View.GONE);

            int backgroundColor, textColor;
            if (position == selectedIndex) {
                backgroundColor = ContextCompat.getColor(AppContext.mContext,
                        R.color.thumbnail_listview_selected);
                textColor = ContextCompat.getColor(AppContext.mContext,
                        R.color.thumbnail_task_page_selected_textColor);
            } else {
                backgroundColor = ContextCompat.getColor(AppContext.mContext,
                        android.R.color.transparent);
                textColor = ContextCompat.getColor(AppContext.mContext,
                        R.color.thumbnail_task_page_unselected_textColor);
            }
            viewholder.background.setBackgroundColor(backgroundColor);
            viewholder.pageNumberText.setTextColor(textColor);

            final ImageView thumbView = viewholder.thumbnailImage;
            thumbView.setImageDrawable(thumbnails.get(position).getThumbnail());

            // Maps the flat position to a pair whose key is the document reference number and
            // whose value is the zero-based page index within that document.
            final SIGNificantDataPair<Integer, Integer> refAndPage = workstepDocument != null ? workstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(position) : null;
            // The page number restarts for each document: the second page of any envelope shows
            // "2", not its overall position plus one.
            viewholder.pageNumberText.setText(String.valueOf(refAndPage != null ? refAndPage
                    .getValue() + 1 : position + 1));

            // Collects the tasks whose page index and document reference both match this entry.
            ArrayList<Task> tasksOnPage = new ArrayList<Task>();
            for (Task task : tasks) {
                if ((task.getCorrespondingPageIndex() == refAndPage.getValue())
                        && (task.getDocRefNumber() == refAndPage.getKey())) {
                    tasksOnPage.add(task);
                }
            }

            // Per-type counts, split into enabled and disabled; a task counts as disabled when the
            // workstep is finished or rejected, or when its mIsEnabled flag is false.
            int formFillingTaskCountEnabled = 0;
            int formFillingTaskCountDisabled = 0;
            int signTaskCountEnabled = 0;
            int signTaskCountDisabled = 0;
            int confirmReadingCountEnabled = 0;
            int confirmReadingCountDisabled = 0;
            int pictureTaskCountEnabled = 0;
            int pictureTaskCountDisabled = 0;

            // Holders are recycled, so the icons are cleared on each bind before they are shown
            // again for this page.
            viewholder.confirmReadingIcon.setVisibility(View.INVISIBLE);
            viewholder.formFillingIcon.setVisibility(View.INVISIBLE);
            viewholder.signIcon.setVisibility(View.INVISIBLE);
            viewholder.pictureAnnotIcon.setVisibility(View.INVISIBLE);

            viewholder.envelopeEndDivider
                    .setVisibility(envelopeEndPositions.contains(position) ? View.VISIBLE
                            : View.GONE);

            if (!tasksOnPage.isEmpty()) {
                for (Task t : tasksOnPage) {
                    // Completed tasks add nothing, so a page whose tasks are all done shows no
                    // icons.
                    if (t.isCompleted()) {
                        continue;
                    }

                    if (t.mType == TaskType.FillFormsGroup) {
                        if (workstepDocument.isFinishedOrRejected()
                                || !t.mIsEnabled) {
                            formFillingTaskCountDisabled++;
                        } else {
                            formFillingTaskCountEnabled++;
                        }
                    } else if (t.mType == TaskType.SignField) {
                        if (!workstepDocument.isFinishedOrRejected()
                                && t.mIsEnabled) {
                            signTaskCountEnabled++;
                        } else {
                            signTaskCountDisabled++;
                        }
                    } else if (t.mType == TaskType.ConfirmReading) {
                        if (!workstepDocument.isFinishedOrRejected()
                                && t.mIsEnabled) {
                            confirmReadingCountEnabled++;
                        } else {
                            confirmReadingCountDisabled++;
                        }
                    } else if (t.mType == TaskType.AddPictureAnnotation) {
                        if (!workstepDocument.isFinishedOrRejected()
                                && t.mIsEnabled) {
                            pictureTaskCountEnabled++;
                        } else {
                            pictureTaskCountDisabled++;
                        }
                    }
                }
            }

            // True when this page has no enabled form-filling task.
            boolean noFormFillingTasksEnabled = (formFillingTaskCountEnabled <= 0 && formFillingTaskCountDisabled >= 0);
            // The icon appears when any open task of this type exists, at full alpha if at least
            // one is enabled. For example, 0 enabled and 2 disabled shows the icon at alpha 155.
            if (formFillingTaskCountEnabled > 0
                    || formFillingTaskCountDisabled > 0) {
                viewholder.formFillingIcon.setVisibility(View.VISIBLE);
                viewholder.formFillingIcon
                        .setImageAlpha(formFillingTaskCountEnabled > 0 ? fullAlpha
                                : dimAlpha);
            }

            boolean noSignTasksEnabled = (signTaskCountEnabled <= 0 && signTaskCountDisabled >= 0);
            if (signTaskCountEnabled > 0 || signTaskCountDisabled > 0) {
                viewholder.signIcon.setVisibility(View.VISIBLE);
                viewholder.signIcon
                        .setImageAlpha(signTaskCountEnabled > 0 ? fullAlpha
                                : dimAlpha);
            }

            boolean noConfirmReadingTasksEnabled = (confirmReadingCountEnabled <= 0 && confirmReadingCountDisabled >= 0);
            if (confirmReadingCountEnabled > 0
                    || confirmReadingCountDisabled > 0) {
                viewholder.confirmReadingIcon.setVisibility(View.VISIBLE);
                viewholder.confirmReadingIcon
                        .setImageAlpha(confirmReadingCountEnabled > 0 ? fullAlpha
                                : dimAlpha);
            }

            boolean noPictureTasksEnabled = (pictureTaskCountEnabled <= 0 && pictureTaskCountDisabled >= 0);
            if (pictureTaskCountEnabled > 0 || pictureTaskCountDisabled > 0) {
                viewholder.pictureAnnotIcon.setVisibility(View.VISIBLE);
                viewholder.pictureAnnotIcon
                        .setImageAlpha(pictureTaskCountEnabled > 0 ? fullAlpha
                                : dimAlpha);
            }

            // The task bar collapses entirely when no icon is visible.
            boolean hasTaskIndicator = (viewholder.confirmReadingIcon
                    .getVisibility() == View.VISIBLE
                    || viewholder.signIcon.getVisibility() == View.VISIBLE
                    || viewholder.formFillingIcon.getVisibility() == View.VISIBLE || viewholder.pictureAnnotIcon
                    .getVisibility() == View.VISIBLE);
            viewholder.taskIndicatorLayout
                    .setVisibility(hasTaskIndicator ? View.VISIBLE : View.GONE);

            // The bar takes the disabled colour when no type has an enabled task. This includes
            // pages without open tasks, where the bar is already GONE.
            boolean completelyDisabled = noFormFillingTasksEnabled
                    && noSignTasksEnabled && noConfirmReadingTasksEnabled
                    && noPictureTasksEnabled;

            if (completelyDisabled) {
                viewholder.taskIndicatorLayout.setBackgroundColor(ContextCompat
                        .getColor(AppContext.mContext,
                                R.color.thumbnail_task_bar_bg_color_disabled));
            } else {
                viewholder.taskIndicatorLayout.setBackgroundColor(ContextCompat
                        .getColor(AppContext.mContext,
                                R.color.thumbnail_task_bar_bg_color));
            }

            // The first bind stores the container width for this position and later binds keep it.
            // If the view has not been laid out yet, getWidth gives 0, so the entry stays at or
            // below 0 and is measured again on a later bind.
            if (thumbnailWidths != null && position < thumbnailWidths.size()
                    && position >= 0) {
                int width = thumbnailWidths.get(position);
                if (width <= 0) {
                    thumbnailWidths
                            .set(position, viewholder.container.getWidth());
                }
            }
        }
    }

    @Override
    public void onBindHeaderViewHolder(ThumbnailAdapter.BaseViewHolder holder,
            int position) {
        bindHeaderViewHolder((HeaderViewHolder) holder, position);
    }

    private void bindHeaderViewHolder(HeaderViewHolder headerViewHolder,
            int position) {
        // Fallback maximum title width, kept when there is no workstep or when the width summation
        // throws.
        int width = 125;
        if (workstepDocument != null) {
            SIGNificantDataPair<Integer, Integer> refAndPage = workstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(position);
            // The reference number minus one is used as the envelope index, so reference numbers
            // are treated as one-based here.
            headerViewHolder.titleView.setText(workstepDocument
                    .getEnvelopeName(refAndPage.getKey() - 1));
            try {
                // Sums the widths of up to 5 positions starting at this one. Unmeasured ones count
                // as 125 and measured ones lose 15. For an envelope of 3 pages with widths 200, -1
                // and 180, the cap is 185 + 125 + 165 = 475. Any failed lookup leaves width at
                // 125.
                int pageNumbers = workstepDocument.getEnvelopePageCounts().get(
                        refAndPage.getKey() - 1), maxNumberDisplayedPages = 5;
                int widthSum = 0;
                for (int i = 0; i < Math.min(maxNumberDisplayedPages,
                        pageNumbers); ++i) {
                    int tempWidth = thumbnailWidths.get(position + i);
                    tempWidth = tempWidth <= 0 ? 125 : tempWidth - 15;
                    widthSum += tempWidth;
                }
                width = widthSum;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            headerViewHolder.titleView.setMaxWidth(width);
            // The title is highlighted when its envelope is the document currently shown, as
            // recorded in mDocRefNumber.
            headerViewHolder.titleView
                    .setTextColor(workstepDocument.mDocRefNumber == refAndPage
                            .getKey() ? ContextCompat.getColor(
                            AppContext.mContext,
                            R.color.thumbnail_topbar_textcolor_selected)
                            : ContextCompat.getColor(AppContext.mContext,
                                    R.color.thumbnail_topbar_textcolor));
        } else {
            // With no workstep there are no envelopes, so the header is left blank in the normal
            // colour.
            headerViewHolder.titleView.setText("");
            headerViewHolder.titleView
                    .setTextColor(ContextCompat.getColor(AppContext.mContext,
                            R.color.thumbnail_topbar_textcolor));
        }
    }

    /**
     * A null document resets the adapter. Otherwise the selection, envelope dividers and width
     * cache are rebuilt, the thumbnail load is started, and the task list is rebuilt synchronously
     * before returning.
     */
    public void setWorkstep(final WorkstepDocument workstepDocument) {
        if (workstepDocument != null) {
            this.workstepDocument = workstepDocument;
            final ThumbnailAdapter adapter = this;
            // Converts the document's current page and reference number into the flat position
            // used for highlighting.
            selectedIndex = workstepDocument
                    .getDocumentIndexForPageIndexInDocReference(
                            workstepDocument.mPageIndex,
                            workstepDocument.mDocRefNumber);

            final ArrayList<Integer> envelopePageCounts = workstepDocument
                    .getEnvelopePageCounts();
            envelopeEndPositions = new ArrayList<Integer>();

            // Running page totals, skipping the last envelope, which needs no divider. With counts
            // [3, 2, 4], left-to-right gives [2, 4] (last page of each envelope) and right-to-left
            // gives [3, 5] (first page of the next).
            int offsetOfDocuments = 0;
            for (int i = 0; i < envelopePageCounts.size() - 1; ++i) {
                int numberPagesPerEnvelope = envelopePageCounts.get(i);
                offsetOfDocuments += numberPagesPerEnvelope;
                boolean isRightToLeft = DocumentImage.isRTL();
                envelopeEndPositions.add(isRightToLeft ? offsetOfDocuments
                        : offsetOfDocuments - 1);
            }

            // One unmeasured marker per page of the document.
            thumbnailWidths = new ArrayList<Integer>();
            for (int pageIndex = 0; pageIndex < workstepDocument
                    .getPageNumbers(); ++pageIndex) {
                thumbnailWidths.add(-1);
            }

            // The thumbnail list is fetched off the UI thread. setThumbnails is posted back to the
            // UI thread because it calls notifyDataSetChanged. The lock on the adapter serializes
            // fetches started by repeated setWorkstep calls, but it is released before the posted
            // update runs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (adapter) {
                        final ArrayList<Thumbnail> thumbnailList = workstepDocument
                                .getThumbnailList();
                        AppContext.mCurrentActivity
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.setThumbnails(thumbnailList);
                                    }
                                });
                    }
                }
            }).start();

            try {
                // Copies the policy's tasks. If any task lacks a page index,
                // defineCorrespondingPagesForTasks is asked to assign pages so the per-page
                // filtering in bindEntryViewHolder can match them.
                tasks = new ArrayList<Task>(
                        workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
                                .getTasks());
                boolean anyTaskDoesAlreadyHaveCorrespondingPage = false;
                for (Task t : tasks) {
                    if (!t.hasCorrespondingPageIndex()) {
                        anyTaskDoesAlreadyHaveCorrespondingPage = true;
                        break;
                    }
                }
                if (anyTaskDoesAlreadyHaveCorrespondingPage) {
                    // at least one task has no corresponding page yet,
                    // so define the pages for the tasks
                    workstepDocument.mWorkstepInfo
                            .defineCorrespondingPagesForTasks();
                }
            } catch (Exception ex) {
                // Any failure while reading the policy tasks leaves an empty list; the adhoc
                // rectangles are still added in the finally block.
                tasks = new ArrayList<Task>();
            } finally {
                if (tasks == null) {
                    tasks = new ArrayList<Task>();
                }
                // add adhoc-signatures
                for (SignatureRectangle rectangle : workstepDocument.mRects) {
                    // Each adhoc signature rectangle is appended as its own task, alongside the
                    // policy tasks.
                    if (rectangle.isSignatureAdhoc()) {
                        tasks.add(new Task(rectangle));
                    }
                }

                // add adhoc-pictures
                if (workstepDocument.mPictureRects != null) {
                    for (PictureRectangle rectangle : workstepDocument.mPictureRects) {
                        if (rectangle.isPictureAdhoc()) {
                            tasks.add(new Task(rectangle));
                        }
                    }
                }
            }
        } else {
            reset();
        }
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        // A null list becomes one placeholder thumbnail per page of the document held by
        // WorkstepDocumentHandler. That is a static reference, not this adapter's field. If it is
        // null as well, the list is empty.
        if (thumbnails == null) {
            thumbnails = new ArrayList<Thumbnail>();
            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                for (int i = 0; i < WorkstepDocumentHandler.mWorkstepDocument
                        .getPageNumbers(); ++i) {
                    thumbnails.add(new Thumbnail(new BitmapReference()));
                }
            }
        }
        this.thumbnails = thumbnails;
        update();
    }

    /**
     * Needs a workstep to be set. Writes the chosen position back into the document as its
     * reference number and page index, so the document's current page follows the selection.
     */
    public void setCurPageNr(int pageNr) {
        SIGNificantDataPair<Integer, Integer> refAndPage = workstepDocument
                .getDocRefAndPageNumberForDocumentIndex(pageNr);
        workstepDocument.mDocRefNumber = refAndPage.getKey();
        workstepDocument.mPageIndex = refAndPage.getValue();
        selectedIndex = pageNr;
        update();
    }

    /**
     * Clears every collection to empty rather than null, so the getters and binds keep working
     * without a workstep.
     */
    public void reset() {
        this.workstepDocument = null;
        this.thumbnails = new ArrayList<Thumbnail>();
        this.tasks = new ArrayList<Task>();
        this.selectedIndex = 0;
        this.envelopeEndPositions = new ArrayList<Integer>();
        thumbnailWidths = new ArrayList<Integer>();
    }

    /**
     * Redraws every item; no per-item change notifications are sent.
     */
    public void update() {
        notifyDataSetChanged();
    }

    public ThumbnailClickListener getOnItemClickListener() {
        return clickListener;
    }

    @Override
    public boolean shouldHeadersUseUpSpace() {
        // Returning false keeps headers from taking their own row; each entry's headerPlaceholder
        // reserves that space instead.
        return false;
    }

    class BaseViewHolder extends RecyclerView.ViewHolder {
        public int viewType;

        /**
         * Subclasses pass TYPE_ENTRY or TYPE_HEADER; the single-argument constructor leaves
         * viewType at 0.
         */
        public BaseViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    class EntryViewHolder extends BaseViewHolder {
        public ImageView confirmReadingIcon, signIcon, formFillingIcon,
                pictureAnnotIcon, thumbnailImage;
        public TextView pageNumberText;
        public RelativeLayout container, background;
        public View headerPlaceholder, envelopeEndDivider;
        public LinearLayout taskIndicatorLayout;

        public EntryViewHolder(View view) {
            super(view, TYPE_ENTRY);
            this.container = (RelativeLayout) view
                    .findViewById(R.id.thumbnail_entry_container);
            this.background = (RelativeLayout) view
                    .findViewById(R.id.thumbnail_background);
            this.taskIndicatorLayout = (LinearLayout) view
                    .findViewById(R.id.thumbnail_task_indicator_layout);
            this.headerPlaceholder = view
                    .findViewById(R.id.thumbnail_header_entry_placeholder);
            this.thumbnailImage = (ImageView) view
                    .findViewById(R.id.thumbnail_image);
            this.confirmReadingIcon = (ImageView) view
                    .findViewById(R.id.thumbnail_confirm_reading_task);
            this.formFillingIcon = (ImageView) view
                    .findViewById(R.id.thumbnail_formfilling_task);
            this.signIcon = (ImageView) view
                    .findViewById(R.id.thumbnail_sign_task);
            this.pictureAnnotIcon = (ImageView) view
                    .findViewById(R.id.thumbnail_picture_annot_task);
            this.pageNumberText = (TextView) view
                    .findViewById(R.id.thumbnail_page);
            this.envelopeEndDivider = view
                    .findViewById(R.id.thumbnail_envelope_end_divider);

            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The static listener is read at click time, so a listener set after the
                    // holder was created still receives clicks, with the holder's current layout
                    // position.
                    if (clickListener != null) {
                        clickListener.onItemClick(getLayoutPosition());
                    }
                }
            });
        }
    }

    class HeaderViewHolder extends BaseViewHolder {
        public TextView titleView;
        public LinearLayout headerContainer;

        public HeaderViewHolder(View view) {
            super(view, TYPE_HEADER);
            headerContainer = (LinearLayout) view
                    .findViewById(R.id.thumbnail_header_entry_container);
            titleView = (TextView) view
                    .findViewById(R.id.thumbnail_header_entry_title);
        }
    }
}
