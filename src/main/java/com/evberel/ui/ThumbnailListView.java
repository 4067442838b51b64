/*
 * A horizontal strip of page thumbnails with a top bar for moving through the pages: tapping a
 * thumbnail, typing a page number, jumping to the first or last thumbnail, or stepping between
 * envelopes. The view tracks the selected document-wide page index and the current 1-based
 * envelope, keeps them in step with the adapter, and converts between document-wide indexes and
 * (envelope, page-in-envelope) pairs through the WorkstepDocument. setPageNumber, update and
 * showPage do nothing until setWorkstep has supplied a document. Choosing a page hands it to the
 * shared document image and hides the strip, which makes that image's buttons clickable again.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.enums.ZoomMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.ThumbnailClickListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.recyclerview.stickyheaders.StickyRecyclerHeadersDecoration;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.ThumbnailAdapter;

import java.util.ArrayList;

/**
 * Backward and forward arrows arrive through onClick, the envelope buttons through onTouch, the
 * page input through onKey, and thumbnail taps from the adapter through onItemClick.
 */
public class ThumbnailListView extends RelativeLayout implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener, ThumbnailClickListener {

    private RecyclerView   recyclerView;
    private View dummyEntry;
    private WorkstepDocument workstepDocument;
    private ThumbnailAdapter adapter;
    private RelativeLayout   topBar;
    private ImageView        forwardButton;
    private ImageView        backwardButton;
    private TextView         previousEnvelopeButton;
    private TextView         nextEnvelopeButton;
    /**
     * 1-based envelope number; it is compared against 1 and the envelope count, and reduced by one
     * to index the per-envelope page count list.
     */
    private int currentEnvelope;
    private LinearLayout selectPageLayout;
    private TextView     pageNumberView;
    private EditText pageSelectInput;
    /**
     * Zero-based index over all pages of the document; setWorkstep sets it to -1 so the following
     * setPageNumber is never skipped as unchanged.
     */
    private int currentPageIndex;
    /**
     * Set after the first measure pass; from then on the top bar visibility is recalculated, since
     * it depends on how many thumbnails the laid-out list shows.
     */
    private boolean       measured = false;

    public ThumbnailListView(Context context) {
        super( context );
        initViews();
    }

    public ThumbnailListView(Context context, AttributeSet attrs) {
        super( context, attrs );
        initViews();
    }

    public ThumbnailListView(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        initViews();
    }

    /**
     * Inflates the layout into this view and wires its children; any exception during the lookups
     * is swallowed, leaving the remaining fields null.
     */
    private void initViews() {
        workstepDocument = null;

        adapter = new ThumbnailAdapter();

        LayoutInflater inflater = AppContext.getLayoutInflater( true );
        inflater.inflate(R.layout.thumbnail_list_view, this, true);
        try{
            topBar = (RelativeLayout) findViewById( R.id.thumbnail_listview_topbar );

            forwardButton = (ImageView) findViewById( R.id.thumbnail_listview_forward );
            forwardButton.setClickable( true );
            forwardButton.setOnClickListener( this );

            backwardButton = (ImageView) findViewById( R.id.thumbnail_listview_backward );
            backwardButton.setClickable( true );
            backwardButton.setOnClickListener( this );

            previousEnvelopeButton = (TextView) findViewById( R.id.thumbnail_listview_previous_envelope );
            previousEnvelopeButton.setClickable( true );
            previousEnvelopeButton.setOnTouchListener( this );

            nextEnvelopeButton = (TextView) findViewById( R.id.thumbnail_listview_next_envelope );
            nextEnvelopeButton.setClickable( true );
            nextEnvelopeButton.setOnTouchListener( this );

            recyclerView = (RecyclerView) findViewById( R.id.thumbnail_list );
            recyclerView.setHasFixedSize( true );
            recyclerView.setAdapter( adapter );
            adapter.setOnItemClickListener( this );
            // Horizontal list whose order is reversed when DocumentImage.isRTL() returns true, so
            // thumbnails run right to left in that case.
            recyclerView.setLayoutManager( new LinearLayoutManager( AppContext.mCurrentActivity, LinearLayoutManager.HORIZONTAL, DocumentImage.isRTL() ) );

            final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
            recyclerView.addItemDecoration(headersDecor);
            // The decoration caches header views, so they are invalidated whenever the adapter
            // reports a full data change; otherwise stale headers would remain drawn.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    headersDecor.invalidateHeaders();
                }
            });

            selectPageLayout = (LinearLayout) findViewById( R.id.thumbnail_select_page_layout );
            pageNumberView = (TextView) findViewById( R.id.thumbnail_page_number );
            pageSelectInput = (EditText) findViewById( R.id.thumbnail_page_select_input );
            pageSelectInput.setOnKeyListener( this );

            // May be absent from the layout; setWorkstep checks it for null before use.
            dummyEntry = findViewById( R.id.thumbnail_listview_dummy_entry );

        } catch( Exception e ) {}
    }

    /**
     * Showing the strip makes the document image's buttons unclickable; GONE and INVISIBLE make
     * them clickable again, and GONE also closes the soft keyboard. Focus is cleared from the page
     * label in every case before the base call.
     */
    @Override
    public void setVisibility(int visibility) {
        switch( visibility ) {
            case VISIBLE:
                if( measured ) {
                    updateTopBarVisibility();
                }
                AppContext.mCurrentDocumentImage.setUIButtonsClickable( false );
                break;
            case GONE:
                hideKeyboard();
                AppContext.mCurrentDocumentImage.setUIButtonsClickable( true );
                break;
            case INVISIBLE:
                AppContext.mCurrentDocumentImage.setUIButtonsClickable( true );
                break;
        }
        pageNumberView.clearFocus();
        super.setVisibility( visibility );
    }

    /**
     * A null workstep or the one already shown is ignored, so repeating the call does not reset
     * the list position.
     */
    public void setWorkstep(WorkstepDocument workstep){
        if( ( workstep == null ) || ( workstep == this.workstepDocument)){
            return;
        }
        currentPageIndex = -1;
        currentEnvelope = workstep.mDocRefNumber;
        this.workstepDocument = workstep;
        adapter.setWorkstep( workstep );
        // Converts the workstep's page within its current envelope into a document-wide index,
        // which becomes the selected thumbnail.
        setPageNumber( workstep.getDocumentIndexForPageIndexInDocReference(workstep.mPageIndex, workstep.mDocRefNumber) );

        if( dummyEntry != null ) {
            // keep the header space only when the document has envelopes
            dummyEntry.findViewById( R.id.thumbnail_header_entry_placeholder ).setVisibility( workstep.hasEnvelopes() ? View.INVISIBLE : View.GONE );
        }
    }

    /**
     * The equality check runs before clamping, so passing the current index does nothing.
     * Out-of-range values are clamped: with 12 pages, 15 becomes 11 and -3 becomes 0. The list
     * then scrolls there and the envelope is taken from the pair's key.
     */
    public void setPageNumber(int page) {
        if( workstepDocument == null ){
            return;
        }
        if( page == currentPageIndex ) {
            return;
        }
        if (page < 0)
            page = 0;
        else if (page >= workstepDocument.getPageNumbers())
            page = workstepDocument.getPageNumbers() - 1;

        recyclerView.scrollToPosition( page );

        currentPageIndex = page;
        currentEnvelope = workstepDocument.getDocRefAndPageNumberForDocumentIndex(currentPageIndex).getKey();
        if( adapter != null ) {
            adapter.setCurPageNr( page );
        }
        updatePageControls();
    }

    /**
     * Re-reads the position from the workstep and refreshes the adapter and controls, without
     * scrolling the list as setPageNumber does.
     */
    public void update() {
        if( workstepDocument == null ){
            return;
        }
        currentPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference( this.workstepDocument.mPageIndex, this.workstepDocument.mDocRefNumber );
        currentEnvelope = workstepDocument.mDocRefNumber;

        adapter.setWorkstep( this.workstepDocument );
        updatePageControls();
    }

    /**
     * The input shows the 1-based page within the envelope and the label the page count of that
     * envelope, read at index key - 1. Example: envelope 2, page 0 gives "1" and the count at
     * index 1; a null, empty or too short list gives "/ 0".
     */
    @SuppressLint({"NewApi", "SetTextI18n"})
    private void updatePageControls() {
        SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = workstepDocument.getDocRefAndPageNumberForDocumentIndex( currentPageIndex );
        ArrayList<Integer> pageCountsPerEnvelopes = workstepDocument.getEnvelopePageCounts();
        int envelopeCount = workstepDocument.getEnvelopeCount();

        pageSelectInput.setText( String.valueOf( docRefAndPageNumberForDocumentIndex.getValue() + 1 ) );
        int currentEnvelopePageCount = 0;
        if( ( pageCountsPerEnvelopes != null ) && ( !pageCountsPerEnvelopes.isEmpty() ) && ( pageCountsPerEnvelopes.size() > docRefAndPageNumberForDocumentIndex.getKey() - 1 ) ) {
            currentEnvelopePageCount = pageCountsPerEnvelopes.get( docRefAndPageNumberForDocumentIndex.getKey() - 1 );
        }
        pageNumberView.setText( "/ " + currentEnvelopePageCount );

        // In envelope mode the first/last arrows and page input give way to previous/next envelope
        // buttons; previous is enabled above envelope 1, next below the envelope count.
        if( ( workstepDocument != null ) && ( workstepDocument.hasEnvelopes() ) ) {
            forwardButton.setVisibility( View.GONE );
            backwardButton.setVisibility( View.GONE );

            previousEnvelopeButton.setVisibility( View.VISIBLE );
            nextEnvelopeButton.setVisibility( View.VISIBLE );

            previousEnvelopeButton.setEnabled( currentEnvelope > 1 );
            nextEnvelopeButton.setEnabled( currentEnvelope < envelopeCount );

            // Relative drawables are ordered start, top, end, bottom, so index 0 is the previous
            // button's start icon and index 2 the next button's end icon; a disabled button's icon
            // is dimmed to alpha 75 of 255.
            Drawable[] previousEnvelopeDrawables = previousEnvelopeButton.getCompoundDrawablesRelative(); // (L, T, R, B)
            Drawable[] nextEnvelopeDrawables = nextEnvelopeButton.getCompoundDrawablesRelative(); // (L, T, R, B)
            if( previousEnvelopeButton.isEnabled() ) {
                previousEnvelopeButton.setTextColor( ContextCompat.getColor( AppContext.mContext, R.color.thumbnail_topbar_textcolor ) );
                previousEnvelopeDrawables[0].setAlpha( 255 );
            } else {
                previousEnvelopeButton.setTextColor( ContextCompat.getColor( AppContext.mContext, R.color.thumbnail_topbar_textcolor_disabled ) );
                previousEnvelopeDrawables[0].setAlpha( 75 );
            }
            if( nextEnvelopeButton.isEnabled() ) {
                nextEnvelopeButton.setTextColor( ContextCompat.getColor( AppContext.mContext, R.color.thumbnail_topbar_textcolor ) );
                nextEnvelopeDrawables[2].setAlpha( 255 );
            } else {
                nextEnvelopeButton.setTextColor( ContextCompat.getColor( AppContext.mContext, R.color.thumbnail_topbar_textcolor_disabled ) );
                nextEnvelopeDrawables[2].setAlpha( 75 );
            }

            // INVISIBLE rather than GONE, so the page input still takes up its space in the top
            // bar.
            selectPageLayout.setVisibility( View.INVISIBLE );
        } else {
            forwardButton.setVisibility( View.VISIBLE );
            backwardButton.setVisibility( View.VISIBLE );

            previousEnvelopeButton.setVisibility( View.GONE );
            nextEnvelopeButton.setVisibility( View.GONE );

            selectPageLayout.setVisibility( View.VISIBLE );
        }
        invalidate();
    }

    /**
     * Only scrolls the list to the first or last thumbnail; the selected page is not changed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if( id == R.id.thumbnail_listview_backward ) {
            recyclerView.smoothScrollToPosition( 0 );
        } else if( id == R.id.thumbnail_listview_forward ) {
            if( workstepDocument != null ) {
                recyclerView.smoothScrollToPosition( workstepDocument.getPageNumbers() - 1 );
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP)
            return false;
        int scrollPosition = 0;

        int id = v.getId();
        ArrayList<Integer> pageCountsPerEnvelopes = workstepDocument.getEnvelopePageCounts();

        if( id == R.id.thumbnail_listview_previous_envelope ) {
            for( int i = 1; i < currentEnvelope - 1; i++ ) {
                scrollPosition += pageCountsPerEnvelopes.get( i - 1 );
            }
            currentEnvelope = Math.max( 1, currentEnvelope - 1 );
        } else if( id == R.id.thumbnail_listview_next_envelope ) {
            for( int i = 1; i < currentEnvelope + 1; i++ ) {
                scrollPosition += pageCountsPerEnvelopes.get( i - 1 );
            }
            currentEnvelope = Math.min( workstepDocument.getEnvelopeCount(), currentEnvelope + 1 );
            // A forward smooth scroll stops once the target appears at the trailing edge, so
            // aiming visible-count - 1 items further brings the envelope's first page near the
            // leading side.
            scrollPosition += getVisibleItemCount() - 1;
        }

        recyclerView.smoothScrollToPosition( scrollPosition );
        // Only currentEnvelope changes here; currentPageIndex stays, so the input still shows the
        // selected page.
        updatePageControls();

        return true;
    }

    /**
     * Tapping the already selected thumbnail does nothing; otherwise the adapter highlights it
     * before the page is shown.
     */
    @Override
    public void onItemClick(int position) {
        if( position == currentPageIndex ) {
            return;
        }
        if( adapter != null ) {
            adapter.setCurPageNr( position );
        }
        showPage( position );
    }

    /**
     * Passes the page within its envelope, then the envelope number, to the document image at
     * full-page zoom, then records the selection and hides the strip.
     */
    private void showPage(int page) {
        if( workstepDocument == null ){
            return;
        }
        SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = workstepDocument.getDocRefAndPageNumberForDocumentIndex(page);
        AppContext.mCurrentDocumentImage.setPageBitmapFromThumbnailList( docRefAndPageNumberForDocumentIndex.getValue(), docRefAndPageNumberForDocumentIndex.getKey(), ZoomMode.FullPage );

        setPageNumber( page );
        setVisibility( GONE );
    }

    /**
     * Called when a hardware key is dispatched to a view. This allows listeners to
     * get a chance to respond before the target view.
     * <p>Key presses in software keyboards will generally NOT trigger this method,
     * although some may elect to do so in some situations. Do not assume a
     * software input method has to be key-based; even if it is, it may use key presses
     * in a different way than you expect, so there is no way to reliably catch soft
     * input key presses.
     *
     * @param v       The view the key has been dispatched to.
     * @param keyCode The code for the physical key that was pressed
     * @param event   The KeyEvent object containing full information about
     *                the event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter on key down reads a 1-based page in the workstep's current envelope and clamps it
        // to that envelope's count: with 5 pages, "9" becomes 5 and "0" becomes 1. Non-numeric
        // input or any other failure clears the field and returns false, leaving the event
        // unconsumed.
        if( ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( keyCode == KeyEvent.KEYCODE_ENTER ) ) {
            hideKeyboard();
            int page;
            try {
                page = Integer.parseInt( String.valueOf( pageSelectInput.getText() ) );
                ArrayList<Integer> pageCountsPerEnvelopes = workstepDocument.getEnvelopePageCounts();
                if( page <= 0 ) {
                    page = 1;
                } else if( page >= pageCountsPerEnvelopes.get( workstepDocument.mDocRefNumber - 1 ) ) {
                    page = pageCountsPerEnvelopes.get( workstepDocument.mDocRefNumber - 1 );
                }
                showPage( workstepDocument.getDocumentIndexForPageIndexInDocReference( page - 1, workstepDocument.mDocRefNumber ) );
            } catch( Exception e ) {
                pageSelectInput.setText( "" );
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the page input's window token, so the keyboard opened for page entry is the one
     * dismissed.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) AppContext.mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
        if( inputManager != null ) {
            inputManager.hideSoftInputFromWindow( pageSelectInput.getWindowToken(), 0 );
        }
    }

    /**
     * Hidden when nearly all thumbnails fit, i.e. the visible count reaches the page total minus a
     * resource allowance; with envelopes it depends on a preference defaulting to a resource
     * boolean; otherwise shown.
     */
    private void updateTopBarVisibility() {
        if( ( workstepDocument == null ) || ( getVisibleItemCount() >= workstepDocument.getPageNumbers() - AppContext.mResources.getInteger( R.integer.pref_default_thumbnaillist_offside_thumbnails_for_topbar ) ) ) {
            topBar.setVisibility( View.GONE );
        } else if( workstepDocument.hasEnvelopes() ) {
            boolean showBackAndForthLinks = AppContext.mPreferences.getBoolean( AppContext.mResources.getString( R.string.pref_key_show_envelope_back_next ), AppContext.mResources.getBoolean( R.bool.pref_default_show_envelope_back_next ) );
            if( showBackAndForthLinks ) {
                topBar.setVisibility( View.VISIBLE );
            } else {
                topBar.setVisibility( View.GONE );
            }
        } else {
            topBar.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Difference of last completely visible and first visible positions, cast to byte, so it is
     * one less than the shown count: first 2, last complete 7 gives 5. Returns 0 without a list or
     * layout manager.
     */
    private byte getVisibleItemCount(){
        if (recyclerView == null){
            return 0;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null){
            return 0;
        }
        return (byte) (layoutManager.findLastCompletelyVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition());
    }

    /**
     * The first pass is skipped because the list has no laid-out items yet; later passes refresh
     * the top bar.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        if( measured ) {
            updateTopBarVisibility();
        }
        measured = true;
    }

}
