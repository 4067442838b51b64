/*
 * Plays a looping kiosk slideshow of image and video items inside an inner container that is sized
 * and positioned from the screen's slideshow settings. startAdvertisementView sets the index and
 * the running flag, then calls showNextItem, which advances the index and posts the item to the UI
 * thread. Image items then arm a Timer that calls showNextItem again after the item's interval,
 * while video items advance from the MediaPlayer completion or error callbacks. currentIndex,
 * running and timer are touched by the UI thread, the Timer thread and the player callbacks, so
 * showNextItem and the indexed start are synchronized and running is volatile.
 */
package com.evberel.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.evberel.helper.AppContext;
import com.evberel.kiosk.AdvertisementContent;
import com.evberel.kiosk.AdvertisementScreen;
import com.evberel.kiosk.AdvertisementSlideShow;
import com.evberel.kiosk.AdvertisementSlideShowImageItem;
import com.evberel.kiosk.AdvertisementSlideShowItem;
import com.evberel.kiosk.AdvertisementSlideShowVideoItem;
import com.evberel.signature_sdk.R;

import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementView extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Set by setAdvertisementScreen, by the screen-taking constructors or by restored state; while
     * it is null or has no slideshow, playback, sizing and positioning fall back to the superclass
     * behaviour.
     */
    private AdvertisementScreen advertisementScreen;
    private AdvertisementImageSwitcher imageSwitcher;
    private AdvertisementVideoView videoView;
    private RelativeLayout container;
    /**
     * Reference to the outer view, so the inner container's layout code can set this view's
     * gravity.
     */
    private AdvertisementView selfView;

    /**
     * Index of the item last shown. showNextItem increments it before use, so a start index names
     * the item before the first one shown.
     */
    private int currentIndex = 0;
    /**
     * Recreated for each scheduled image and cancelled before each reschedule and on stop, so a
     * new schedule replaces any pending advance.
     */
    private Timer timer;
    /**
     * Written on the UI thread by start and stop and read by the Timer thread and by posted
     * runnables, hence volatile.
     */
    private volatile boolean running = false;

    public AdvertisementView(Context context) {
        super(context);
        initialize(context);
    }

    public AdvertisementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AdvertisementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    @SuppressLint("NewApi")
    public AdvertisementView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context);
    }

    /**
     * Shared setup for every constructor. It builds the child views, registers this view for the
     * video player's prepared, completion and error events, and wraps both children in a container
     * whose measure and layout follow the slideshow settings.
     */
    private void initialize(Context context){
        selfView = this;

        imageSwitcher = new AdvertisementImageSwitcher(context);
        videoView = new AdvertisementVideoView(context);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);

        container = new RelativeLayout(context){

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                if(advertisementScreen != null && advertisementScreen.containsAnyAdvertisementSlideShow()){
                    AdvertisementContent content = advertisementScreen.getAdvertisementSlideShow();
                    int width = MeasureSpec.makeMeasureSpec(content.getWidth(), MeasureSpec.EXACTLY);
                    int height = MeasureSpec.makeMeasureSpec(content.getHeight(), MeasureSpec.EXACTLY);

                    setMeasuredDimension(width, height);
                }
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);

                if(advertisementScreen != null && advertisementScreen.containsAnyAdvertisementSlideShow() && container != null){
                    LayoutParams containerParams = ((RelativeLayout.LayoutParams) this.getLayoutParams());

                    AdvertisementContent content = advertisementScreen.getAdvertisementSlideShow();
                    int slideShowPosX = content.getX();
                    int slideShowPosY = content.getY();

                    int gravityVertical = 0;
                    int gravityHorizontal = 0;
                    if(slideShowPosX < 0){
                        gravityHorizontal = Gravity.CENTER_HORIZONTAL;
                    } else {
                        containerParams.leftMargin = slideShowPosX;
                    }
                    if (slideShowPosY < 0){
                        gravityVertical = Gravity.CENTER_VERTICAL;
                    } else {
                        containerParams.topMargin = slideShowPosY;
                    }

                    container.setLayoutParams(containerParams);
                    container.invalidate();

                    // With neither axis negative the value is 0, which RelativeLayout treats as
                    // top-start, so the margins alone place the container.
                    selfView.setGravity(gravityHorizontal | gravityVertical);
                }
            }
        };

        container.addView(imageSwitcher);
        container.addView(videoView);

        // Only constructors that assign advertisementScreen before calling initialize reach this
        // block; the others get their colours later from setAdvertisementScreen.
        if(advertisementScreen != null && advertisementScreen.containsAnyAdvertisementSlideShow()){
            AdvertisementContent content = advertisementScreen.getAdvertisementSlideShow();
            this.setBackgroundColor(content.getBackColor());
            container.setBackgroundColor(content.getBackColor());
        }
        this.addView(container);

        // Android saves a view's instance state only when it has an ID, so a view created in code
        // gets a resource ID here to keep onSaveInstanceState working.
        if(getId() == NO_ID){
            this.setId(R.id.advertisement_mode_advertisementView);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (advertisementScreen == null) {
            return;
        }

        canvas.drawColor(advertisementScreen.mBackColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if(widthMode != MeasureSpec.EXACTLY && container != null){
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(container.getWidth(), widthMode);
        }
        if(heightMode != MeasureSpec.EXACTLY){
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(container.getHeight(), heightMode);
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Replaces the screen without restarting playback; a running slideshow keeps its current
     * index, which then points into the new screen's items.
     */
    public void setAdvertisementScreen(AdvertisementScreen advertisementScreen) {
        this.advertisementScreen = advertisementScreen;

        if(advertisementScreen != null && advertisementScreen.containsAnyAdvertisementSlideShow()) {
            AdvertisementContent content = advertisementScreen.getAdvertisementSlideShow();
            this.setBackgroundColor(content.getBackColor());
            if(container != null) {
                container.setBackgroundColor(content.getBackColor());
            }
        }
        this.invalidate();
    }

    public AdvertisementView(Context context, AttributeSet attrs, AdvertisementScreen advertisementScreen) {
        super(context, attrs);
        this.advertisementScreen = advertisementScreen;
        initialize(context);
    }

    public AdvertisementView(Context context, AttributeSet attrs, int defStyle, AdvertisementScreen advertisementScreen) {
        super(context, attrs, defStyle);
        this.advertisementScreen = advertisementScreen;
        initialize(context);
    }

    @SuppressLint("NewApi")
    public AdvertisementView(Context context, AttributeSet attrs, int defStyle, int defStyleRes, AdvertisementScreen advertisementScreen) {
        super(context, attrs, defStyle, defStyleRes);
        this.advertisementScreen = advertisementScreen;
        initialize(context);
    }

    public AdvertisementView(Context context, AdvertisementScreen advertisementScreen) {
        super(context);
        this.advertisementScreen = advertisementScreen;
        initialize(context);
    }

    /**
     * Resumes at the current item. Passing currentIndex - 1 lets showNextItem's increment land
     * back on it: for example 2 becomes 1, and item 2 is shown. A fresh view goes from 0 to -1 and
     * starts at item 0.
     */
    public void startAdvertisementView(){
        startAdvertisementView(currentIndex - 1);
    }

    /**
     * startIndex is the item before the one to show. Both -1 and the last index start at item 0,
     * because showNextItem wraps out-of-range values to 0.
     */
    public synchronized void startAdvertisementView(int startIndex){
        this.setVisibility(VISIBLE);
        running = true;
        currentIndex = startIndex;
        showNextItem();
    }

    /**
     * Not synchronized. The volatile flag lets the Timer thread and posted runnables see the stop,
     * and any runnable already posted returns early.
     */
    public void stopAdvertisementView(){
        running = false;
        if(timer != null){
            timer.cancel();
            timer.purge();
        }
        this.setVisibility(GONE);
    }

    /**
     * Runs on the UI thread from the posted runnable. Only image items get a delayed advance; for
     * example, an interval of 5 seconds schedules showNextItem after 5000 ms. For video items the
     * fresh Timer stays empty and the player callbacks advance instead.
     */
    private void scheduleNextItem(){
        if(timer != null){
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();

        if(advertisementScreen != null && advertisementScreen.containsAnyAdvertisementSlideShow()){
            AdvertisementSlideShow content = advertisementScreen.getAdvertisementSlideShow();
            AdvertisementSlideShowItem slideShowItem =  content.getSlideShowItems().get(currentIndex);

            if(slideShowItem.getType() == AdvertisementSlideShowItem.AdvertisementSlideShowItemType.image){
                AdvertisementSlideShowImageItem imageItem = (AdvertisementSlideShowImageItem) slideShowItem;
                long delay = imageItem.mIntervalInSeconds * 1000;

                timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            showNextItem();
                        }
                    },
                    delay
                );
            }
        }
    }

    /**
     * Called from start, from the Timer thread and from the player callbacks. It advances and
     * wraps the index under the lock, then hands the view changes to the current activity's UI
     * thread, because views may only be touched there. With 3 items, index 2 becomes 3 and wraps
     * to 0.
     */
    private synchronized void showNextItem() {
        if(running && advertisementScreen != null && advertisementScreen.containsAnyAdvertisementSlideShow()){
            AdvertisementSlideShow content = advertisementScreen.getAdvertisementSlideShow();
            int slideShowItemCount = content.getSlideShowItems().size();
            currentIndex++;
            if(currentIndex >= slideShowItemCount){
                currentIndex = 0;
            }
            else if(currentIndex < 0){
                currentIndex = 0;
            }

            final AdvertisementSlideShowItem item = content.getSlideShowItems().get(currentIndex);
            AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // stop may have run after this was posted, in which case the item is dropped.
                    if(!running){
                        return;
                    }
                    if(item.getType() == AdvertisementSlideShowItem.AdvertisementSlideShowItemType.image){

                        videoView.setVisibility(INVISIBLE);
                        imageSwitcher.setVisibility(VISIBLE);
                        imageSwitcher.setupAdvertisementImageSwitcher((AdvertisementSlideShowImageItem) item);
                        scheduleNextItem();
                    }
                    else if(item.getType() == AdvertisementSlideShowItem.AdvertisementSlideShowItemType.video){
                        imageSwitcher.setVisibility(INVISIBLE);
                        videoView.setVisibility(VISIBLE);
                        videoView.setupAdvertisementVideoView((AdvertisementSlideShowVideoItem) item);
                    }
                }
            });
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Resetting returns the player to its idle state before the next item is set up.
        if(mp != null) {
            mp.reset();
        }
        showNextItem();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only once the player reports it is prepared.
        if(videoView != null) {
            videoView.start();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(mp != null) {
            mp.reset();
        }
        showNextItem();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance a second time.
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.screen = advertisementScreen;
        savedState.itemIndex = currentIndex;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        advertisementScreen = savedState.screen;
        currentIndex = savedState.itemIndex;
    }

    /**
     * The Parcel holds the super state, then the screen, then the index; the Parcel constructor
     * must read them in the same order.
     */
    static class SavedState extends BaseSavedState {

        AdvertisementScreen screen;
        int itemIndex = 0;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            screen = in.readParcelable(AdvertisementScreen.class.getClassLoader());
            itemIndex = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(screen, flags);
            dest.writeInt(itemIndex);
        }
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
