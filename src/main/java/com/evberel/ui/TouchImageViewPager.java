/*
 * Shows a document's page bitmaps in a ViewPager2 of TouchImageView pages and keeps the editing
 * state that spans pages: signature, picture and reading-task rectangles, PDF form groups and text
 * annotations. Signature, picture and reading-task rectangles and text annotations each keep a
 * current item that falls back to an empty placeholder object; the current form field falls back
 * to null instead. Construction loads shared static field images, draws the localized sign prompt
 * onto copies of them, then builds the pager. Each Find method maps the current pager index to a
 * document reference and page, selects or clears the matching item, and redraws. The text,
 * freehand and picture annotation bars are looked up from the current DocumentImage by the
 * initialize methods, which must run before the methods that use those views.
 */
package com.evberel.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.InputMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.Draw;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.ConfirmReadingTaskFocusListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepTasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Wrapper for TouchImageView
 *
 */
public class TouchImageViewPager extends ViewGroup
{
    // TouchImageViews for bitmaps of document image viewer
    private ViewPager2 viewPager;

    // Currently shown TouchImageView
    private TouchImageView curView;

    // Rectangle where to sign (Android-Drawable: NinePatch)
    public static NinePatchDrawable mRectRequired9Patch;
    public static NinePatchDrawable mTransactionCodeRectRequired9Patch;
    /**
     * Every Bitmap field here is a copy of the decoded drawable with the sign prompt text drawn on
     * it in initBitmaps, while the NinePatch fields hold the plain drawables. They are static, so
     * all instances share them and each construction overwrites them.
     */
    public static Bitmap mRectRequiredBitmap;
    public static Bitmap mTransactionCodeRectRequiredBitmap;
    public static NinePatchDrawable mRect9Patch;
    public static NinePatchDrawable mTransactionCodeRect9Patch;
    public static NinePatchDrawable mInactiveRect9Patch;
    public static Bitmap mInactiveRectBitmap;
    public static Bitmap mRectBitmap;
    public static Bitmap mAdhocRectBitmap;
    public static Bitmap mTransactionCodeRectBitmap;
    public static NinePatchDrawable mRectSelected9Patch;
    public static Bitmap mRectSelectedBitmap;
    public static Bitmap mAdhocSelectedRectBitmap;
    public static Bitmap mTransactionCodeRectSelectedBitmap;
    public static NinePatchDrawable mTransactionCodeRectSelected9Patch;

    // Rectangle to load pictures into (Android-Drawable: NinePatch)
    public static NinePatchDrawable mPictureRectBitmapFix;
    /**
     * Picture field frames: the fixed, the ad hoc ("zoomable"), the required and the disabled
     * look, all loaded unchanged in initBitmaps.
     */
    public static NinePatchDrawable mPictureRectBitmapZoomable;
    public static NinePatchDrawable mPictureRectBitmapRequired;
    public static NinePatchDrawable mPictureRectBitmapDisabled;

    // Checkbox images for form filling (enabled/disabled)
    public static Bitmap mCheckBoxBitmap;
    /**
     * Decoded directly from resources, with no text drawn on them.
     */
    public static Bitmap mCheckBoxDisabledBitmap;

    // Radio button images for form filling (enabled/disabled)
    public static Bitmap mRadioButtonBitmap;
    /**
     * Decoded directly from resources, like the checkbox images.
     */
    public static Bitmap mRadioButtonDisabledBitmap;

    // Combo box image for form filling
    public static NinePatchDrawable mComboBoxDrawable;

    /**
     * Cast from the view's context in initBitmaps, so this view can only be created with an
     * AppCompatActivity context; any other context makes the cast throw.
     */
    AppCompatActivity activity;

    // Reading Task button Border (Android-Drawable: NinePatch)
    public static NinePatchDrawable mConfirmReadingBorder;
    /**
     * The required variant of the reading task border.
     */
    public static NinePatchDrawable mConfirmReadingBorderRequired;

    /**
     * One entry per page shown by the pager. It stays null until setBitmapRefVector is called, and
     * hasDocuments needs it to be non-null.
     */
    public Vector<BitmapReference> mBitmapRefVector;

    /**
     * Switched to Document by setBitmapRefVector as soon as a non-empty page vector is set.
     */
    public BackgroundImageType mBackgroundImageType = BackgroundImageType.Idle;

    /**
     * Placeholder used as mAktRect when no signature rectangle is selected. Callers compare
     * against it by identity, so it must never be replaced or added to mRects.
     */
    public SignatureRectangle mEmptyRect;
    // Currently selected signature rectangle and collection of all rectangles
    public SignatureRectangle mAktRect = mEmptyRect = new SignatureRectangle();
    /**
     * All signature rectangles of all pages. Each entry carries its own page and document
     * reference, and the Find methods use those to filter by the visible page.
     */
    public ArrayList<SignatureRectangle> mRects = new ArrayList<SignatureRectangle>();

    /**
     * Placeholder for mPictureRect, compared by identity in the same way as mEmptyRect.
     */
    public PictureRectangle mEmptyPictureRect;
    public PictureRectangle mPictureRect = mEmptyPictureRect = new PictureRectangle();
    /**
     * All picture rectangles of all pages, filtered per page by findPictureRect.
     */
    public ArrayList<PictureRectangle> mPictureRects = new ArrayList<PictureRectangle>();

    /**
     * Placeholder held in mAktTextAnno while no annotation is selected. The methods below compare
     * mAktTextAnno against this exact object before they touch the selection.
     */
    TextAnnotation emptyTextAnnotation;
    public TextAnnotation mAktTextAnno = emptyTextAnnotation = new TextAnnotation();
    /**
     * Copy of the selected annotation, taken by openTextAnnotation only when that annotation is
     * valid. Selection changes reset it to null, and removeAktTextAnnotation keeps it unless asked
     * to delete it.
     */
    public TextAnnotation mBackupTextAnno = null;

    public ArrayList<TextAnnotation> mTextAnnotations = new ArrayList<TextAnnotation>();

    /**
     * Placeholder for mAktReadingRect. unsetAktReadingTask only reports a lost focus for a
     * rectangle other than this one.
     */
    public ReadingTaskRectangle mEmptyReadingRect;
    public ReadingTaskRectangle mAktReadingRect = mEmptyReadingRect = new ReadingTaskRectangle();
    /**
     * May be set to null through setReadingTaskRectangles, so the reading task methods check it
     * for null before iterating.
     */
    public ArrayList<ReadingTaskRectangle> mReadingRects = new ArrayList<ReadingTaskRectangle>();

    // Collection of all PDF form groups
    public ArrayList<PdfFormsGroup> mPdfFormsGroups = new ArrayList<PdfFormsGroup>();
    // Reference to the currently selected PDF form field (e.g. textbox)
    private PdfFormField aktPdfFormField = null;
    // flag set to true when user has clicked a form field
    public boolean mPdfFormFieldClicked = false;

    /**
     * Assigned only through setAdapter. It stays null until the first non-empty page vector
     * arrives, and invalidate and setAktBitmapIndex do nothing with the pager while it is null.
     */
    private TouchImageViewPagerAdapter adapter;

    // Listener notified when a reading task gains or loses focus
    private ConfirmReadingTaskFocusListener confirmReadingFocusListener;

    /**
     * Field initializers run after the View super constructor and before the constructor body, so
     * this is already set when initBitmaps uses it.
     */
    Resources resources = getResources();

    // EditText which can receive form field contents
    EditText formFillingEditText = null;
    // Form fields and text annotations with a smaller height get an enlarged touch area of this
    // height in pixels
    float minFormFieldHeight = 40f;
    float formFieldPadding = 20f;

    // User has touched empty rect and holds finger. A new rect is "drawed" based upon this
    // "drawing" variable set to true
    public boolean mCreateNewAktRect = false;
    /**
     * Counterpart of mCreateNewAktRect for picture rectangles. It is set through
     * setCreateNewPictRect and cleared together with mCreateNewAktRect by resetEditState.
     */
    public boolean mCreateNewPictureRect = false;

    /*
     * Text annotation bar
     */
    View textAnnotationBar;

    // Input method manager for force show keyboard
    InputMethodManager inputMethodManager;

    // Input area for current text annotation domain
    public EditText mTextinput;

    // Font spinner for text annotation domain
    Spinner fontSpinner;

    // Font size spinner for text annotation domain
    Spinner fontSizeSpinner;

    // Font color spinner for text annotation domain
    Spinner fontColorSpinner;

    // Button to change style to italic in text annotation domain
    Button italicButton;

    // Button to change style to bold in text annotation domain
    Button boldButton;

    /**
     * Each of these flags is set to true at the start of the matching Find method, whether or not
     * that search hits anything.
     */
    boolean pdfFormFieldSearched;
    boolean rectSearched;
    boolean pictureRectSearched;
    boolean textAnnotationSearched;
    boolean readingTaskSearched;

    ///////////////////////////////////////
    ////// Picture Annotation   ///////////
    ///////////////////////////////////////
    View pictureAnnotationContainer;
    /**
     * Looked up in initializeEditPictureAnnotationGuiElements. setPictureRectSourceImage loads the
     * chosen bitmap into it.
     */
    public PictureAnnotationTouchImageView mPictureAnnotationSourceView;
    // scale and translation of the picture in the picture rectangle, as fractions of its size
    public float pictureScaleX, pictureScaleY, pictureTranslateX, pictureTranslateY;
    /**
     * Start and offset of the picture drag. hideEditPictureAnnotation resets all four to zero.
     */
    float pictureStartX;
    float pictureStartY;
    float pictureOffsetX;
    float pictureOffsetY;

    // Container view for free hand annotation bar
    View freehandAnnotationContainer;

    /**
     * Taken from the activity in initBitmaps and replaceable through setFragmentManager.
     */
    FragmentManager fragmentManager;

    /**
     * Read from this view's resources during construction.
     */
    DisplayMetrics displayMetrics;

    // Last touch position, used to decide whether the current page or the pager scrolls
    private float lastTouchY;
    /**
     * Both values are set to -1 on ACTION_UP. The next ACTION_DOWN sets them again before any
     * ACTION_MOVE reads them.
     */
    private float lastTouchX;

    /**
     * The <code>TextWatcher</code> object set for <code>mTextinput</code> via <code>addTextChangedListener(...)</code>.
     */
    public TextWatcher mTextWatcher = new TextWatcher() {
		
		// Keeps the selected text annotation in step with the input field as the user types. It
		// may shift the annotation sideways so that growing text stays inside the page, and it
		// updates the annotation's validity, timestamp and text rectangles.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing only affects annotations while the text annotation bar is shown and a page
            // view exists. getCurView also refreshes curView, which the code below reads directly.
            if(textAnnotationBar.getVisibility() != View.VISIBLE || getCurView() == null)
                return;

            // if user is annotating and the current typed text equals an already existing annotation, do nothing here
            if ( !isAktTextAnnotationSelected() || !s.toString().equals(mAktTextAnno.mText))
            {
                // Text that is not allowed is still applied when the annotation was valid before.
                // Deleting the text of a valid annotation therefore marks it invalid instead of
                // being ignored.
                if (TextAnnotation.check4AllowedText(s.toString()) || mAktTextAnno.mValid)
                {
                    Matrix matWorld2Screen = new Matrix();
                    curView.matrix.invert(matWorld2Screen);

                    int textLength = s.length();
                    float lastLetterLength = 0;
                    boolean isRTL = DocumentImage.isRTL();

                    if (textLength > 0)
                    {
                        // Only the last typed character is measured, in the annotation's own
                        // paint, because it sets how far the annotation may need to shift.
                        lastLetterLength = mAktTextAnno.mPaint.measureText(String.valueOf(s.charAt(s.length() - 1)));
                    }

                    // The step is 5% wider than the glyph; for example, a last letter 20 px wide
                    // gives a step of 21 px.
                    float newx = lastLetterLength * 1.05f;

                    // writing direction: 1 for left to right, -1 for right to left
                    float RTLhorzFlip = isRTL ? -1f : 1f;

                    // The selection is read into a local so that the null and placeholder checks
                    // apply to one reference.
                    TextAnnotation curTextAnno = mAktTextAnno;

                    if (curTextAnno != null && curTextAnno != emptyTextAnnotation && curTextAnno.mSelected) {
                        // The probe distance is the step plus 10 px, signed by the writing
                        // direction. A 21 px step gives +31 px left to right and -31 px right to
                        // left.
                        float padding = (newx + 10f) * RTLhorzFlip;
                        // The probe point sits on the input field's bottom edge, at its trailing
                        // side: the right edge for left to right, the left edge for right to left.
                        float yPos = mTextinput.getBottom();
                        float xPos;

                        if (isRTL) {
                            xPos = mTextinput.getLeft();
                        } else {
                            xPos = mTextinput.getRight();
                        }
                        // The probe moves a further 5% of the input width in the writing
                        // direction. For example, 400 px of width adds 20 px.
                        xPos += mTextinput.getWidth() * 0.05f * RTLhorzFlip;

                        // If the grown text would leave the page at the trailing side, the leading
                        // side is tested instead. Only when there is room there is the annotation
                        // moved back by one step against the writing direction, so the text grows
                        // away from the page border.
                        if (!curView.isInPictureBounds(xPos + padding, yPos)) {
                            if (isRTL) {
                                xPos = mTextinput.getRight();
                            } else {
                                xPos = mTextinput.getLeft();
                            }
                            if (curView.isInPictureBounds(xPos - padding, yPos)) {
                                // This replaces the matrix contents with a pure translation of the
                                // step. Left to right a 21 px step moves the annotation 21 px
                                // left; right to left it moves 21 px right.
                                matWorld2Screen.setTranslate(newx * -1f * RTLhorzFlip, 0f);
                                mAktTextAnno.MapOldScreen2Screen(matWorld2Screen);
                                invalidate();
                            }
                        }

                        // The text is stored even when it is not allowed, so mText always mirrors
                        // the input field. Only mValid and the UTC timestamp depend on the
                        // allowed-text check.
                        mAktTextAnno.mText = s.toString();
                        if (TextAnnotation.check4AllowedText(s.toString())) {
                            mAktTextAnno.mValid = true;
                            mAktTextAnno.mLocalTimeInUtc = new Date();
                        } else
                            mAktTextAnno.mValid = false;

                        // The text rectangles are rebuilt after the text change, and the accept
                        // action follows the new validity. Without this step the drawn box and hit
                        // area would still match the old text.
                        mAktTextAnno.generateAllTextRects();
                        TextAnnotateHandler.allowAcceptTextAnnotation(mAktTextAnno.mValid);
                        invalidate();
                    }
                }
            }
		}
		
		// Not used; all handling happens in onTextChanged.
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};


	/**
	 * Every constructor only delegates to the matching View constructor and then runs initBitmaps,
	 * so every instance reloads the shared static images and creates its own pager.
	 */
	public TouchImageViewPager(Context context) {
        super(context);
        initBitmaps();
    }

    public TouchImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmaps();
    }

    public TouchImageViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBitmaps();
    }

    /**
     * This four-argument View constructor exists only from API 21 on, which the annotation
     * declares.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TouchImageViewPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBitmaps();
    }

    /**
     * Loads the shared field drawables and builds the text-bearing sign field bitmaps. It then
     * creates the ViewPager2 child, registers the page callback and applies the scrolling
     * direction preference. It relies on resources having been set by the field initializer and on
     * the context being an AppCompatActivity.
     */
    private void initBitmaps() {
        // The bitmap config chosen by the Bitmaps helper is used for every mutable copy and final
        // copy below.
        Bitmap.Config conf = Bitmaps.getBestBitmapConfig();

        activity = (AppCompatActivity) getContext();

        displayMetrics = resources.getDisplayMetrics();

        // The NinePatch drawables are loaded through AppContext.mContext rather than this view's
        // context.
        mRectRequired9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_required);
        mTransactionCodeRectRequired9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.transaction_code_sigfield_unsigned_required);
        mRect9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_unselected);
        mTransactionCodeRect9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.transaction_code_sigfield_unsigned_unselected);
        mInactiveRect9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_unselected_inactive);
        mRectSelected9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_selected);
        mTransactionCodeRectSelected9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.transaction_code_sigfield_unsigned_selected);
        mPictureRectBitmapFix = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_active);
        mPictureRectBitmapDisabled = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_disabled);
        mPictureRectBitmapZoomable = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_adhoc_active);
        mPictureRectBitmapRequired = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_required);

        /* ---- sign fields bitmaps ------------------------------------------------------------------------------- */

        Bitmap mRectRequired = BitmapFactory.decodeResource(resources, R.drawable.sigfield_unsigned_required);
        // The prompt is drawn in white on every sign field variant.
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);

        Rect boundsFirstLine = new Rect();
        Rect boundsSecondLine = new Rect();
        // The first prompt line is drawn for every locale. A second line is only added for some
        // languages below.
        String textFirstLine = resources.getString(R.string.drawable_language_tap_to_sign);

        Locale currentLocale = null;
        // The display locale category exists from API 24 (N) on; older devices fall back to the
        // default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = Locale.getDefault(Locale.Category.DISPLAY);
        } else {
            currentLocale = Locale.getDefault();
        }
        String textSecondLine = null;

        // The prompt starts at 10% of the field bitmap width and may use at most 60% of it. A
        // bitmap 300 px wide gives a 30 px text size and a 180 px width limit.
        float scalingFactor = 0.10f;
        float maxWidthFactor = 0.6f;

        float MAX_WIDTH = maxWidthFactor * mRectRequired.getWidth();
        // The text size shrinks by 1 px on each pass of the fitting loop.
        float WIDTH_STEPPING = 1f;
        float textWidthMax;
        float textSize = scalingFactor * mRectRequired.getWidth();

        textPaint.setTextSize(textSize);

        int x1, y1, y2, x2;

        // The bounds are measured at the starting size before any shrinking.
        textPaint.getTextBounds(textFirstLine, 0, textFirstLine.length(), boundsFirstLine);

        // Add second line if locale equals in German or Indonesian
        if (currentLocale.getLanguage().equals(Locale.GERMAN.toString()) || currentLocale.getLanguage().equals("in")) {
            // Only these languages measure a second line. Otherwise boundsSecondLine stays an
            // empty Rect of width 0, and the maximum below equals the first line's width.
            textSecondLine = resources.getString(R.string.drawable_language_tap_to_sign_second_line);
            textPaint.getTextBounds(textSecondLine, 0, textSecondLine.length(), boundsSecondLine);
        }

        // The wider of the two lines decides whether the text fits.
        textWidthMax = Math.max(boundsFirstLine.width(), boundsSecondLine.width());

        // Shrink the text until it fits into the field
        while (textWidthMax > MAX_WIDTH) {
            textSize -= WIDTH_STEPPING;

            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(textFirstLine, 0, textFirstLine.length(), boundsFirstLine);

            if (textSecondLine != null) {
                textPaint.getTextBounds(textSecondLine, 0, textSecondLine.length(), boundsSecondLine);
            }

            // Check current needed space for bitmap text
            textWidthMax = Math.max(boundsFirstLine.width(), boundsSecondLine.width());
        }

        // Each line is centered horizontally. A 300 px bitmap and a 150 px line give x1 = 75.
        x1 = (mRectRequired.getWidth() - boundsFirstLine.width()) / 2;

        // Set location for one line text case
        if (textSecondLine == null) {
            // drawText takes the baseline as y, so adding the text height centers one line
            // vertically. A 100 px field and 20 px text give a baseline of 60.
            y1 = (mRectRequired.getHeight() + boundsFirstLine.height()) / 2;
            x2 = 0;
            y2 = 0;
        } else {
            // The second line is centered on its own width. Its vertical offset uses the first
            // line's height.
            x2 = (mRectRequired.getWidth() - boundsSecondLine.width()) / 2;
            // The two baselines sit half a line height plus 2 px above and below the single-line
            // baseline. With a 100 px field and 20 px text, y1 = 48 and y2 = 72.
            y1 = (mRectRequired.getHeight() + boundsFirstLine.height()) / 2 - boundsFirstLine.height() / 2 - 2;
            y2 = (mRectRequired.getHeight() + boundsFirstLine.height()) / 2 + boundsFirstLine.height() / 2 + 2;
        }
        // Add dynamic drawable text depending on locale and height
        Bitmap mRectRequired_mutable = Bitmaps.convertToMutable(mRectRequired,conf);
        Canvas canvasRequired = new Canvas(mRectRequired_mutable);
        canvasRequired.drawText(textFirstLine, x1, y1, textPaint);

        // Handle text size
        if (textSecondLine != null) {
            canvasRequired.drawText(textSecondLine, x2, y2, textPaint);
        }

        // A copy of the drawn bitmap becomes the shared field. Both intermediates are then handed
        // to Bitmaps.dumpBitmap.
        mRectRequiredBitmap = Bitmaps.copyBitmapWithCheck(mRectRequired_mutable, 0, 0, mRectRequired_mutable.getWidth(), mRectRequired_mutable.getHeight(), conf);
        Bitmaps.dumpBitmap(mRectRequired_mutable);
        Bitmaps.dumpBitmap(mRectRequired);

        // The text positions computed from the required sign field are reused here, so every
        // variant gets the prompt at the same offsets.
        Bitmap mTransactionCodeSignFieldRequired = BitmapFactory.decodeResource(resources, R.drawable.transaction_code_sigfield_unsigned_required);
        Bitmap mTransactionCodeSignFieldRequired_mutable = Bitmaps.convertToMutable(mTransactionCodeSignFieldRequired,conf);

        Canvas canvasTransactionCodeRequired = new Canvas(mTransactionCodeSignFieldRequired_mutable);
        canvasTransactionCodeRequired.drawText(textFirstLine, x1, y1, textPaint); //x1, y1 is bounding box for first text line
        if (textSecondLine != null) {
            canvasTransactionCodeRequired.drawText(textSecondLine, x2, y2, textPaint);
        }
        mTransactionCodeRectRequiredBitmap = Bitmaps.copyBitmapWithCheck(mTransactionCodeSignFieldRequired_mutable, 0, 0, mTransactionCodeSignFieldRequired_mutable.getWidth(), mTransactionCodeSignFieldRequired_mutable.getHeight(), conf);
        Bitmaps.dumpBitmap(mTransactionCodeSignFieldRequired_mutable);
        Bitmaps.dumpBitmap(mTransactionCodeSignFieldRequired);

        /* ------------------------------------ */

        Bitmap mRect = BitmapFactory.decodeResource(resources, R.drawable.sigfield_unsigned_unselected);
        // Same steps as for the required field: mutable copy, draw one or two lines, keep a copy,
        // dump the intermediates.
        Bitmap mRect_mutable = Bitmaps.convertToMutable(mRect,conf);
        Canvas canvasNotRequired = new Canvas(mRect_mutable);

        canvasNotRequired.drawText(textFirstLine, x1, y1, textPaint);
        if (textSecondLine != null) {
            canvasNotRequired.drawText(textSecondLine, x2, y2, textPaint);
        }

        mRectBitmap = Bitmaps.copyBitmapWithCheck(mRect_mutable, 0, 0, mRect_mutable.getWidth(), mRect_mutable.getHeight(), conf);
        Bitmaps.dumpBitmap(mRect_mutable);
        Bitmaps.dumpBitmap(mRect);

        // Unselected ad hoc sign field with the same prompt.
        Bitmap mRectAdhoc = BitmapFactory.decodeResource(resources, R.drawable.sigfield_adhoc_unsigned_unselected);
        Bitmap mRectAdhoc_mutable = Bitmaps.convertToMutable( mRectAdhoc, conf);
        Canvas canvasAdhocNotRequired = new Canvas(mRectAdhoc_mutable);

        canvasAdhocNotRequired.drawText(textFirstLine, x1, y1, textPaint);
        if (textSecondLine != null) {
            canvasAdhocNotRequired.drawText(textSecondLine, x2, y2, textPaint);
        }

        mAdhocRectBitmap = Bitmaps.copyBitmapWithCheck(mRectAdhoc_mutable, 0, 0, mRectAdhoc_mutable.getWidth(), mRectAdhoc_mutable.getHeight(), conf);
        Bitmaps.dumpBitmap(mRectAdhoc_mutable);
        Bitmaps.dumpBitmap(mRectAdhoc);

        // Unselected transaction code sign field with the same prompt.
        Bitmap mTransactionCodeSignField = BitmapFactory.decodeResource(resources, R.drawable.transaction_code_sigfield_unsigned_unselected);
        Bitmap mTransactionCodeSignField_mutable = Bitmaps.convertToMutable(mTransactionCodeSignField,conf);

        Canvas canvasTransactionCodeNotRequired = new Canvas(mTransactionCodeSignField_mutable);
        canvasTransactionCodeNotRequired.drawText(textFirstLine, x1, y1, textPaint);
        if (textSecondLine != null) {
            canvasTransactionCodeNotRequired.drawText(textSecondLine, x2, y2, textPaint);
        }
        mTransactionCodeRectBitmap = Bitmaps.copyBitmapWithCheck(mTransactionCodeSignField_mutable, 0, 0, mTransactionCodeSignField_mutable.getWidth(), mTransactionCodeSignField_mutable.getHeight(), conf);
        Bitmaps.dumpBitmap(mTransactionCodeSignField_mutable);
        Bitmaps.dumpBitmap(mTransactionCodeSignField);

        /* ------------------------------------ */

        Bitmap mRectSelected = BitmapFactory.decodeResource(resources, R.drawable.sigfield_unsigned_selected);
        // Selected sign field with the same prompt.
        Bitmap mRectSelected_mutable = Bitmaps.convertToMutable(mRectSelected,conf);
        Canvas canvasRequiredSelected = new Canvas(mRectSelected_mutable);

        canvasRequiredSelected.drawText(textFirstLine, x1, y1, textPaint);
        if (textSecondLine != null) {
            canvasRequiredSelected.drawText(textSecondLine, x2, y2, textPaint);
        }
        mRectSelectedBitmap = Bitmaps.copyBitmapWithCheck(mRectSelected_mutable, 0, 0, mRectSelected_mutable.getWidth(), mRectSelected_mutable.getHeight(), conf);
        Bitmaps.dumpBitmap(mRectSelected_mutable);
        Bitmaps.dumpBitmap(mRectSelected);

        // Selected ad hoc sign field with the same prompt.
        Bitmap mRectAdhocSelected = BitmapFactory.decodeResource(resources, R.drawable.sigfield_adhoc_unsigned_selected);
        Bitmap mRectAdhocSelected_mutable = Bitmaps.convertToMutable(mRectAdhocSelected,conf);
        Canvas canvasAdhocRequired = new Canvas(mRectAdhocSelected_mutable);

        canvasAdhocRequired.drawText(textFirstLine, x1, y1, textPaint);
        if (textSecondLine != null) {
            canvasAdhocRequired.drawText(textSecondLine, x2, y2, textPaint);
        }
        mAdhocSelectedRectBitmap = Bitmaps.copyBitmapWithCheck(mRectAdhocSelected_mutable, 0, 0, mRectAdhocSelected_mutable.getWidth(), mRectAdhocSelected_mutable.getHeight(), conf);
        Bitmaps.dumpBitmap(mRectAdhocSelected_mutable);
        Bitmaps.dumpBitmap(mRectAdhocSelected);

        // Selected transaction code sign field with the same prompt.
        Bitmap mTransactionCodeSignFieldSelected = BitmapFactory.decodeResource(resources, R.drawable.transaction_code_sigfield_unsigned_selected);
        Bitmap mTransactionCodeSignFieldSelected_mutable = Bitmaps.convertToMutable(mTransactionCodeSignFieldSelected, conf);

        Canvas canvasTransactionCodeSelected = new Canvas(mTransactionCodeSignFieldSelected_mutable);
        canvasTransactionCodeSelected.drawText(textFirstLine, x1, y1, textPaint);
        if (textSecondLine != null)
            canvasTransactionCodeSelected.drawText(textSecondLine, x2, y2, textPaint);
        mTransactionCodeRectSelectedBitmap = Bitmaps.copyBitmapWithCheck(mTransactionCodeSignFieldSelected_mutable, 0, 0, mTransactionCodeSignFieldSelected_mutable.getWidth(), mTransactionCodeSignFieldSelected_mutable.getHeight(), conf);
        Bitmaps.dumpBitmap(mTransactionCodeSignFieldSelected_mutable);
        Bitmaps.dumpBitmap(mTransactionCodeSignFieldSelected);

        /* ----------------------------------- */

        Bitmap mRectInactive = BitmapFactory.decodeResource(resources, R.drawable.sigfield_unsigned_unselected_inactive);
        // The inactive field goes through the same mutable copy and final copy, but it gets no
        // prompt text.
        Bitmap mRectInactive_mutable = Bitmaps.convertToMutable(mRectInactive,conf);

        new Canvas(mRectInactive_mutable);
        mInactiveRectBitmap = Bitmaps.copyBitmapWithCheck(mRectInactive_mutable, 0, 0, mRectInactive_mutable.getWidth(), mRectInactive_mutable.getHeight(), conf);
        Bitmaps.dumpBitmap(mRectInactive_mutable);
        Bitmaps.dumpBitmap(mRectInactive);

        /* ---- fill in fields images ------------------------------------------------------------------------------- */

        mCheckBoxBitmap = BitmapFactory.decodeResource(resources, R.drawable.btn_check_on);
        // The disabled checkbox and both radio button images are decoded directly from resources,
        // with no text drawn on them.
        mCheckBoxDisabledBitmap = BitmapFactory.decodeResource(resources, R.drawable.btn_check_on_disabled);
        mRadioButtonBitmap = BitmapFactory.decodeResource(resources, R.drawable.btn_radio_on);
        mRadioButtonDisabledBitmap = BitmapFactory.decodeResource(resources, R.drawable.btn_radio_on_disabled);
        // The combo box frame is kept as a NinePatch so it can be stretched to any field size.
        mComboBoxDrawable =  (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.btn_dropdown_normal);
        BitmapFactory.decodeResource(resources, R.drawable.confirm_reading_bounds);
        // The reading task borders are kept as NinePatch drawables, the plain and the required
        // variant.
        mConfirmReadingBorder =  (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.confirm_reading_bounds);
        mConfirmReadingBorderRequired =  (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.confirm_reading_bounds_required);

        // The activity's support fragment manager is the default until setFragmentManager replaces
        // it.
        fragmentManager = activity.getSupportFragmentManager();
        // The pager is created in code and added as the only child. onMeasure and onLayout size it
        // to fill this view.
        viewPager = new ViewPager2(getContext());
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The callback keeps curView, the form-field editor, the thumbnails and the navigation bar
        // in step with the selected page.
        viewPager.registerOnPageChangeCallback(new PageChangeCallback());
        // setOffscreenPageLimit always applies 1, whatever value it receives.
        setOffscreenPageLimit(1);
        addView(viewPager);

        // The scrolling direction comes from the shared preferences, with a default from a
        // resource boolean.
        boolean verticalScrolling = AppContext.mPreferences.getBoolean(resources.getString(R.string.pref_key_document_viewer_use_vertical_scrolling),
                resources.getBoolean(R.bool.pref_default_document_viewer_use_vertical_scrolling));
        setScrollingDirection(verticalScrolling);
    }

    /**
     * Looks up the text annotation bar and its controls from the current DocumentImage and applies
     * the default font size and color. It must run before onTextChanged, fillTextEditor,
     * showTextEditor or getActInputMode use these views.
     */
    public void initializeEditTextAnnotationGuiElements(int visibility) {
        // Input area for current text annotation domain
        textAnnotationBar = AppContext.mCurrentDocumentImage.findViewById(R.id.TextAnnotationBar);
        mTextinput = (EditText) AppContext.mCurrentDocumentImage.findViewById(R.id.textinput);
        // Input method manager for force show keyboard
        inputMethodManager = (InputMethodManager) AppContext.mCurrentDocumentImage.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Font spinner for text annotation domain
        fontSpinner = (Spinner) AppContext.mCurrentDocumentImage.findViewById(R.id.spinnerFont);

        // Font size spinner for text annotation domain
        fontSizeSpinner = (Spinner) AppContext.mCurrentDocumentImage.findViewById(R.id.spinnerFontSize);
        // 12 pt is used when the integer resource cannot be read; the exception is swallowed.
        int textSizeInPt = 12;
        try
        {
            textSizeInPt = AppContext.mResources.getInteger (R.integer.pref_default_text_annotation_fontsize);
        }
        catch (Exception ex){}

        TextAnnotateHandler.setTextAnnotationFontSizeInSpinner(fontSizeSpinner, textSizeInPt);

        // Font color spinner for text annotation domain
        fontColorSpinner = (Spinner) AppContext.mCurrentDocumentImage.findViewById(R.id.spinnerFontColor);

        // Black is used when the color resource cannot be read.
        int textColor = Color.BLACK;
        try
        {
            textColor = AppContext.mResources.getInteger (R.integer.pref_default_text_annotation_color);
        }
        catch (Exception ex){}

        TextAnnotateHandler.setTextAnnotationFontColorInSpinner(fontColorSpinner, textColor);

        // Button to change style to italic in text annotation domain
        italicButton = (Button) AppContext.mCurrentDocumentImage.findViewById(R.id.italicButton);
        // Button to change style to bold in text annotation domain
        boldButton = (Button) AppContext.mCurrentDocumentImage.findViewById(R.id.boldButton);

        textAnnotationBar.setVisibility(visibility);

        // Passing VISIBLE opens the editor at once. Through showTextAnnotationEditor that path
        // opens without forcing the keyboard.
        if (visibility == VISIBLE) {
            openTextAnnotation(visibility);
        }
    }

    /**
     * The container is only made visible or hidden when it exists. The source view is looked up
     * either way and may be null.
     */
    public void initializeEditPictureAnnotationGuiElements(int visibility) {
        pictureAnnotationContainer = AppContext.mCurrentDocumentImage.findViewById(R.id.picture_annotation_container);
        if (pictureAnnotationContainer != null) {
            pictureAnnotationContainer.setVisibility(visibility);
        }
        mPictureAnnotationSourceView = (PictureAnnotationTouchImageView) AppContext.mCurrentDocumentImage.findViewById(R.id.picture_annotation_sourceView);
    }

    /**
     * The two pen width spinners are handed to the shared FreehandAnnotationHandler instance. The
     * bar is only opened when its container exists and visibility is VISIBLE.
     */
    public void initializeEditFreehandAnnotationGuiElements(int visibility) {

        // Container view for free hand annotation bar
        freehandAnnotationContainer = AppContext.mCurrentDocumentImage.findViewById(R.id.freehand_annotation_container);
        FreehandAnnotationHandler.sharedInstance().mFreehandPenWidthSpinner = (FreehandAnnotationWidthSpinner) AppContext.mCurrentDocumentImage.findViewById(R.id.freehand_annotation_thickness_spinner);
        FreehandAnnotationHandler.sharedInstance().mFreehandHighlightPenWidthSpinner = (FreehandAnnotationWidthSpinner) AppContext.mCurrentDocumentImage.findViewById(R.id.freehand_annotation_highlight_thickness_spinner);

        if (freehandAnnotationContainer != null) {
            freehandAnnotationContainer.setVisibility(visibility);

            if (visibility == VISIBLE) {
                openFreehandAnnotation();
            }
        }
    }

    /**
     * Replaces the fragment manager taken from the activity during construction.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     *
     * @return Vector of bitmaps shown in this TouchImageViewPager
     */
    public Vector<BitmapReference> getBitmapRefVector() {
        return mBitmapRefVector;
    }

    /**
     * Compares the new vector with the stored one by reference. A different vector, or no adapter
     * yet, gets a fresh adapter; the same vector lets the existing adapter refresh its views. A
     * null vector is stored and nothing else happens, and an empty vector leaves the adapter and
     * the background type unchanged.
     */
    public void setBitmapRefVector(Vector<BitmapReference> newBitmapRefVector) {

        boolean isNewBitmapRefVector = (this.mBitmapRefVector != newBitmapRefVector);
        mBitmapRefVector = newBitmapRefVector;

        if (newBitmapRefVector == null) {
            return;
        }
        if (newBitmapRefVector.size() > 0) {
            mBackgroundImageType = BackgroundImageType.Document;
        }

        SIGNificantLog.d("setBitmapRefVector ... newBitmapRefVector==" + isNewBitmapRefVector);

        if (!mBitmapRefVector.isEmpty()) {
            if (isNewBitmapRefVector || adapter == null) {
                setAdapter(new TouchImageViewPagerAdapter(mBitmapRefVector));
            } else {
                adapter.updateViewsFromBitmapRefVector(mBitmapRefVector);
            }
        }
    }

    /**
     * Sets adapter for views pager.
     */
    public void setAdapter(TouchImageViewPagerAdapter adapter) {
        // The adapter is only stored when the pager exists. invalidate then asks it to rebind the
        // visible pages.
        if (viewPager != null) {
            this.adapter = adapter;
            viewPager.setAdapter(adapter);
        }
        this.invalidate();
    }

    public NinePatchDrawable getSignRectBitmap() {
        return mRectRequired9Patch;
    }

    /**
     * Writes the static field, so all instances switch to the new required-field drawable.
     */
    public void setSignRectBitmap(NinePatchDrawable mRectRequired) {
        TouchImageViewPager.mRectRequired9Patch = mRectRequired;
    }

    public NinePatchDrawable getRectBitmap() {
        return mRect9Patch;
    }

    /**
     * Also static, so the change affects every instance.
     */
    public void setRectBitmap(NinePatchDrawable mRect) {
        TouchImageViewPager.mRect9Patch = mRect;
    }

    /**
     * @return : true, if there is a selected text annotation on current page.
     * Returns false otherwise.
     */
    public boolean isAktTextAnnotationSelected()
    {
        // The pair holds the document reference as key and the zero-based page as value. Without a
        // workstep document the reference is 1 and the page is the pager index, so index 3 yields
        // (1, 3).
        SIGNificantDataPair<Integer, Integer> curDocAndPageNr = null;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            curDocAndPageNr = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
        } else
            curDocAndPageNr = new SIGNificantDataPair<>(1, getCurrentItem());

        // With no annotations at all the answer is false, even if mAktTextAnno still points at an
        // annotation.
        if (mTextAnnotations.size() <= 0) {
            return false;
        }

        // Annotations store one-based pages, hence the +1. At index 3 with no workstep document,
        // the selected annotation must have mPage 4 and mDocRefNumber 1.
        if (mAktTextAnno == null
                || mAktTextAnno == emptyTextAnnotation
                || mAktTextAnno.mPage != curDocAndPageNr.getValue().intValue() + 1
                || mAktTextAnno.mDocRefNumber != curDocAndPageNr.getKey().intValue()
                || !mAktTextAnno.mSelected) {
            return false;
        }
        return true;
    }

    public boolean isCreateNewAktRect() {
        return mCreateNewAktRect;
    }

    public void setCreateNewAktRect(boolean createNewAktRect) {
        this.mCreateNewAktRect = createNewAktRect;
    }

    /**
     * Requires mBitmapRefVector to be set; it reports whether any page exists.
     */
    boolean hasDocuments() {
        return mBitmapRefVector.size() > 0;
    }

    public void openTextAnnotation(int visibility) {
        // An exception from the lock query is ignored, so the editor opens as if the document were
        // not locked.
        try
        {
            if (SdkManager.sharedInstance().isDocumentLocked())
                return;
        }
        catch(Exception ex){}

        if (!hasDocuments())
            return;

        // When the visible page has a selected annotation, its current state is backed up, but
        // only if it is valid. The editor is then filled from it and shown with the text input.
        if (isAktTextAnnotationSelected())
        {
            TextAnnotation curTextAnno = mAktTextAnno;

            if (curTextAnno.mValid)
                mBackupTextAnno = curTextAnno.backup();
            else
                mBackupTextAnno = null;

            fillTextEditor(curTextAnno);
            showTextAnnotationEditor(true, curTextAnno, visibility);
        }
        else
        {
            // Otherwise the bar is shown with an empty, hidden input, ready for a new annotation.
            clearTextEditor();
            showTextAnnotationEditor(false, null, visibility);
        }

        // The action and navigation bars are hidden while annotating. Without a current
        // DocumentImage the activity's action bar is hidden instead.
        if (AppContext.mCurrentDocumentImage != null) {
            AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);
        } else {
            activity.getSupportActionBar().hide();
        }

        this.invalidate();
    }

    /**
     * Escapes XML characters first and then recomputes validity on the escaped text, so mValid
     * matches what will be stored.
     */
    void sanitizeTextAnnotation(@NonNull TextAnnotation textAnnotation)
    {
        textAnnotation.mText = CheckString.check4XMLCharacters(textAnnotation.mText);
        textAnnotation.mValid = TextAnnotation.check4AllowedText(textAnnotation.mText);
    }

    /**
     * Mirrors the annotation into the editor controls: text, color, typeface, caret at the end,
     * the bold and italic button looks, and the font, size and color spinners.
     */
    void fillTextEditor(TextAnnotation textAnnotation)
    {
        // An invalid annotation shows an empty input rather than its stored text.
        if (textAnnotation.mValid)
            mTextinput.setText(textAnnotation.mText);
        else
            mTextinput.setText(null);
        mTextinput.setTextColor(textAnnotation.mPaint.getColor());
        mTextinput.setTypeface(textAnnotation.mPaint.getTypeface());
        mTextinput.setSelection(mTextinput.getText().length());

        // The bold button gets a bold face and the pressed background while the annotation's
        // typeface is bold; otherwise it gets the plain look.
        if (mTextinput.getTypeface() != null && mTextinput.getTypeface().isBold())
        {
            Typeface boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
            boldButton.setTypeface(boldTypeface, Typeface.BOLD);
            boldButton.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
        }
        else
        {
            Typeface defaultTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
            boldButton.setTypeface(defaultTypeface, Typeface.NORMAL);
            boldButton.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_background));
        }
        // The italic button follows the same rule for the italic style.
        if (mTextinput.getTypeface() != null && mTextinput.getTypeface().isItalic())
        {
            Typeface italicTypeface = Typeface.defaultFromStyle(Typeface.ITALIC);
            italicButton.setTypeface(italicTypeface, Typeface.ITALIC);
            italicButton.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
        }
        else
        {
            Typeface defaultTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
            italicButton.setTypeface(defaultTypeface, Typeface.NORMAL);
            italicButton.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_background));
        }

        // Select active item in update spinner for font style
        String[] fontUID = resources.getStringArray(R.array.font_namesValuesArray);
        // The spinner position is the index of the annotation's typeface string in the font value
        // array.
        int pos = Arrays.asList(fontUID).indexOf(textAnnotation.mTypefaceString);
        fontSpinner.setSelection(pos);

        // The resolution resource is a string parsed as a float. The visible page's own DPI
        // replaces it when a page view exists.
        float dpi = Float.parseFloat(resources.getString(R.string.pref_default_gfx_resolution));

        if (getCurView() != null)
            dpi = curView.mDPI;

        // The document text size is rounded to whole pixels, converted to points at that DPI and
        // rounded again before it selects the size spinner entry.
        int newTextScaleInPt = Math.round(Calculate.Pixel2Points(Math.round(textAnnotation.mDocTextSize), dpi));
        TextAnnotateHandler.setTextAnnotationFontSizeInSpinner(fontSizeSpinner, newTextScaleInPt);

        int textAnnotationColor = textAnnotation.mPaint.getColor();
        TextAnnotateHandler.setTextAnnotationFontColorInSpinner(fontColorSpinner, textAnnotationColor);
    }

    /**
     * Currently identical to fillTextEditor.
     */
    void refreshTextEditor(TextAnnotation textAnnotation)
    {
        fillTextEditor( textAnnotation);
    }

    /**
     * Acts only while the bar is visible. It hides the bar and the input, dismisses the keyboard,
     * clears the text and brings back the action and navigation bars.
     */
    public void hideEditTextAnnotation(){
        if (textAnnotationBar != null && textAnnotationBar.getVisibility() == VISIBLE) {
            textAnnotationBar.setVisibility(GONE);
            mTextinput.setVisibility(GONE);
            inputMethodManager.hideSoftInputFromWindow(mTextinput.getWindowToken(), 0);
            mTextinput.setText(null);

            if (AppContext.mCurrentDocumentImage != null) {
                AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
            } else {
                activity.getSupportActionBar().show();
            }
        }
    }

    /**
     * Shows the input without padding or background and puts the caret at the end. The keyboard is
     * forced open only on request.
     */
    void showTextEditor(TextAnnotation curTextAnno, boolean bShowVirtuelKeyBoard) {
        mTextinput.setVisibility(View.VISIBLE);
        mTextinput.requestFocus();
        mTextinput.setSelection(mTextinput.getText().length());
        mTextinput.setPadding(0, 0, 0, 0);
        mTextinput.setBackgroundDrawable(null);
        mTextinput.requestFocus();

        if (bShowVirtuelKeyBoard) {
            // toggleSoftInput with SHOW_FORCED is followed by an implicit show request for the
            // input field.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            inputMethodManager.showSoftInput(mTextinput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The page switches to FullKeep zoom mode before the bar appears, and the bar is brought to
     * the front so it draws above the pages.
     */
    void showTextAnnotationEditor(boolean bShowTextEditor, TextAnnotation curTextAnno, int visibility) {

        if (getCurView() != null) {
            curView.mAktZoomMode = ZoomMode.FullKeep;
        }
        // Display annotation bar, text input view
        textAnnotationBar.setVisibility(View.VISIBLE);
        if (bShowTextEditor) {
            // The keyboard is forced only when the caller's visibility is not VISIBLE. Opening
            // through initializeEditTextAnnotationGuiElements(VISIBLE) therefore shows the editor
            // without the keyboard.
            boolean bShowVirtuelKeyBoard = !(visibility == View.VISIBLE);

            showTextEditor(curTextAnno, bShowVirtuelKeyBoard);
        }
        textAnnotationBar.bringToFront();
    }

    /**
     * Empties the input and resets its caret and selected state. Visibility stays as it is.
     */
    void clearTextEditor()
    {
        mTextinput.setText(null);
        mTextinput.setSelection(0);
        mTextinput.setSelected(false);
    }

    /**
     * Walks all annotations. Invalid, unselected annotations are dropped while the bar is hidden.
     * Annotations on the given page are remapped: with both matrices the document matrix is
     * stored, the annotation is mapped to the screen and its old screen state is saved; with only
     * the document matrix it is mapped from the screen back to the document.
     */
    public void updateTextAnnotations(Matrix curDocMatrix, Matrix curScreenMatrix, int curBitmapIndex)
    {
        SIGNificantDataPair<Integer, Integer> curDocAndPageNr = null;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            curDocAndPageNr = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(curBitmapIndex);
        } else
            curDocAndPageNr = new SIGNificantDataPair<>(1, curBitmapIndex);

        for (Iterator<TextAnnotation> iObj = mTextAnnotations.iterator(); iObj.hasNext(); ) {
            TextAnnotation curTextAnno = iObj.next();

            // Removal uses the iterator's remove, which avoids a ConcurrentModificationException
            // during the loop.
            if (!(curTextAnno.mValid) && textAnnotationBar.getVisibility() != View.VISIBLE && !curTextAnno.mSelected) {
                // remove empty text annotations which are no longer edited
                SIGNificantLog.d("TouchImageView, removeAllInvalidTextAnnotations, l\u00f6sche leere textannotation wieder weg!");
                iObj.remove();
            } else {
                // Only annotations on the page of curBitmapIndex are remapped, using the one-based
                // page and the document reference as in the other page checks.
                if (curTextAnno.mPage == curDocAndPageNr.getValue().intValue() + 1 && curTextAnno.mDocRefNumber == curDocAndPageNr.getKey().intValue()) {
                    if (curDocMatrix != null) {
                        if (curScreenMatrix != null) {
                            curTextAnno.mDocmatrix = curDocMatrix;
                            curTextAnno.MapDoc2Screen(curScreenMatrix);
                            curTextAnno.SaveScreen2OldScreen();
                        } else {
                            curTextAnno.MapScreen2Doc(curDocMatrix);
                        }
                    }
                }
            }
        }
    }

    /**
     * The function updates the visibility of the lightweight editable edit
     * text view (if any currently visible) created for form filling (used for editable text fields
     * in forms).
     *
     */
    public void updateFormFillingEditTextVisibility() {
        // Without an edit text there is nothing to show or hide.
        if (formFillingEditText == null) {
            return;
        }

        if (aktPdfFormField == null) {
            formFillingEditText.setVisibility(View.GONE);
        } else {
            // The form field's page and document reference are turned into a pager document index.
            int currentDocumentIndexForPdfFormField;
            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                currentDocumentIndexForPdfFormField = WorkstepDocumentHandler.mWorkstepDocument.
                        getDocumentIndexForPageIndexInDocReference(aktPdfFormField.getPositionPage(),
                                aktPdfFormField.getDocRefNumber());
            } else {
                // without a workstep document the page is used as document index
                currentDocumentIndexForPdfFormField = aktPdfFormField.getPositionPage();
            }
            // The editor is shown only for a text box whose index equals the current item plus
            // one. With the current item at 2, the field's index must be 3; every other case hides
            // it.
            if (aktPdfFormField.getType() == PdfFormFieldType.textBox &&
                    currentDocumentIndexForPdfFormField == getCurrentItem() + 1) {
                formFillingEditText.setVisibility(View.VISIBLE);
                formFillingEditText.requestFocus();
            } else {
                formFillingEditText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Skips opening while the document is locked. Exceptions from the lock query are ignored.
     * Otherwise it shows the bar, hides the action and navigation bars and redraws.
     */
    public void openFreehandAnnotation() {
        try
        {
            if (SdkManager.sharedInstance().isDocumentLocked())
                return;
        }
        catch(Exception ex){}

        showFreehandAnnotationBar();
        if (AppContext.mCurrentDocumentImage != null) {
            AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);
        } else {
            activity.getSupportActionBar().hide();
        }

        this.invalidate();
    }

    /**
     * Like the text bar, this sets FullKeep zoom and brings the container to the front. It
     * requires the container to exist.
     */
    void showFreehandAnnotationBar()
    {
        if (getCurView() != null) {
            curView.mAktZoomMode = ZoomMode.FullKeep;
        }
        freehandAnnotationContainer.setVisibility(VISIBLE);
        freehandAnnotationContainer.bringToFront();
    }

    /**
     * Returns true only when the bar was visible and has now been hidden, so callers can tell
     * whether the call had an effect.
     */
    public boolean hideEditFreehandAnnotation(){
        if (freehandAnnotationContainer != null && freehandAnnotationContainer.getVisibility() == VISIBLE) {
            freehandAnnotationContainer.setVisibility(GONE);

            if (AppContext.mCurrentDocumentImage != null) {
                AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
            } else {
                activity.getSupportActionBar().show();
            }
            return true;
        }
        return false;
    }

    public InputMode getActInputMode()
    {
        // Checked in a fixed priority: text annotation, then form field, then freehand, then
        // picture, then document lock. The first match wins, and all three containers must already
        // have been looked up.
        if (textAnnotationBar.getVisibility() == View.VISIBLE)
            return InputMode.TextAnnotation;
        else if (aktPdfFormField != null)
            return InputMode.FormField;
        else if (freehandAnnotationContainer.getVisibility() == View.VISIBLE)
            return InputMode.FreehandAnnotation;
        else if (pictureAnnotationContainer.getVisibility() == View.VISIBLE)
            return InputMode.PictureAnnotation;
        else
        {
            try
            {
                // An exception from the lock query counts as not locked, so the method returns
                // None.
                if (SdkManager.sharedInstance().isDocumentLocked())
                    return InputMode.DocumentLock;
            }
            catch(Exception ex){}
        }
        return InputMode.None;
    }

    public ArrayList<SignatureRectangle> getSignatureRectangles()
    {
        // Returns the live list, not a copy.
        return mRects;
    }

    public ArrayList<PictureRectangle> getPictureRectangles()
    {
        return mPictureRects;
    }

    public void setSignatureRectangles(ArrayList<SignatureRectangle> rectArray)
    {
        // The list is taken over as is and the current rectangle reset to the placeholder. The
        // loop then deselects entries without a document rectangle and makes the last selected
        // entry current, clearing the flag of any earlier one. With #1 and #3 selected, #3 ends up
        // current and #1 deselected.
        mRects = rectArray;
        mAktRect = mEmptyRect;

        for (Iterator<SignatureRectangle> iObj = rectArray.iterator(); iObj.hasNext();)
        {
            SignatureRectangle curSigRect = iObj.next();

            if (curSigRect.getDocRect().isEmpty())
                curSigRect.mSelected = false;
            else if (curSigRect.mSelected)
            {
                mAktRect.mSelected = false;
                mAktRect = curSigRect;
            }
        }
        invalidate();
    }

    public void setPictureRectangles(ArrayList<PictureRectangle> rectArray)
    {
        // Same rule as setSignatureRectangles. A null list is stored, and the loop is skipped.
        mPictureRects = rectArray;
        mPictureRect = mEmptyPictureRect;

        if (mPictureRects != null)
        {
            for (Iterator<PictureRectangle> iObj = rectArray.iterator(); iObj.hasNext();)
            {
                PictureRectangle curSigRect = iObj.next();

                if (curSigRect.getPictureRect().isEmpty())
                    curSigRect.mSelected = false;
                else if (curSigRect.mSelected)
                {
                    mPictureRect.mSelected = false;
                    mPictureRect = curSigRect;
                }
            }
        }
        invalidate();
    }

    public SignatureRectangle getAktRect()
    {
        return mAktRect;
    }

    public PictureRectangle getPictureRect()
    {
        return mPictureRect;
    }

    public SignatureRectangle getEmptyRect()
    {
        return mEmptyRect;
    }

    public PictureRectangle getEmptyPictureRect()
    {
        return mEmptyPictureRect;
    }

    public void setAktRect(SignatureRectangle curSigRect)
    {
        // Nothing happens when the rectangle is already current. There is no redraw here, so
        // callers invalidate themselves.
        if (curSigRect != mAktRect) {
            mAktRect.mSelected = false;
            curSigRect.mSelected = true;
            mAktRect = curSigRect;
        }
    }

    public void setPictureRect(PictureRectangle curPictureRect)
    {
        if (curPictureRect != mPictureRect) {
            // Same swap of selection flags as setAktRect, without a redraw.
            mPictureRect.mSelected = false;
            curPictureRect.mSelected = true;
            mPictureRect = curPictureRect;
        }
    }

    public void unsetAktRect()
    {
        // Clears the flag before switching to the placeholder and redraws.
        mAktRect.mSelected = false;
        mAktRect = mEmptyRect;
        invalidate();
    }

    public void unsetPictureRect()
    {
        mPictureRect.mSelected = false;
        mPictureRect = mEmptyPictureRect;
        invalidate();
    }

    public void unsetAllRects()
    {
        // Clears the selection in both the signature and the picture lists. FindAktRect and
        // findPictureRect call this, so selecting one kind always clears the other.
        for (Iterator<SignatureRectangle> iObj = mRects.iterator(); iObj.hasNext();)
        {
            iObj.next().mSelected = false;
        }
        mAktRect = mEmptyRect;

        for (Iterator<PictureRectangle> iObjPicture = mPictureRects.iterator(); iObjPicture.hasNext();)
        {
            iObjPicture.next().mSelected = false;
        }
        mPictureRect = mEmptyPictureRect;
        invalidate();
    }

    public void removeAktRect()
    {
        // Only a real rectangle that is in the list is removed. In the standalone app the
        // navigation drawer's task list is refreshed afterwards.
        if (mRects.contains(mAktRect) && mAktRect != mEmptyRect)
        {
            mRects.remove(mAktRect);
            mAktRect = mEmptyRect;
            invalidate();
            if(AppContext.isStandaloneApp()) {
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
            }
        }
    }

    public void removePictureRect()
    {
        // Beyond what removeAktRect does, the thumbnail list view is refreshed when it exists.
        if (mPictureRects.contains(mPictureRect) && mPictureRect != mEmptyPictureRect)
        {
            mPictureRects.remove(mPictureRect);
            mPictureRect = mEmptyPictureRect;
            invalidate();

            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            }

            if(AppContext.isStandaloneApp()){
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
            }
        }
    }

    /**
     * Sets reference to edit text which can be used to fill in form fields. The style of this
     * edit text (e.g. background) is removed.
     */
    public void setFormFillingEditText(EditText editText) {
        // The argument must not be null. Padding and background are stripped so the text lines up
        // with the form field drawn on the page.
        formFillingEditText = editText;
        formFillingEditText.setPadding(0, 0, 0, 0);
        formFillingEditText.setBackgroundDrawable(null);
    }

    /**
     * Switches to signature rectangle (field) with given id
     */
    public void switchToRectWithId(String id) {
        SignatureRectangle sigRect = findSignatureRectById(id);

        // Disabled and completed fields are ignored, and the current selection stays.
        if (sigRect != null && sigRect.mIsEnabled && !sigRect.mIsCompleted) {
            setAktRect(sigRect);
        }
    }

    /**
     * Switches to picture rectangle with given id
     */
    public void switchToPictureRectWithId(String id) {
        PictureRectangle pictureRect = findPictureRectById(id);

        // Only the enabled flag matters here; picture rectangles have no completed check.
        if (pictureRect != null && pictureRect.mIsEnabled) {
            setPictureRect(pictureRect);
        }
    }

    /**
     * Finds signature rectangle (field) with given id.
     */
    private SignatureRectangle findSignatureRectById(String id) {
        // Linear search that returns the first match. Every mId in the list must be non-null for
        // equals to be called.
        for (SignatureRectangle sr : mRects) {
            if (sr.mId.equals(id)) {
                return sr;
            }
        }
        return null;
    }

    /**
     * Finds picture rectangle with given id.
     */
    public PictureRectangle findPictureRectById(String id) {
        for (PictureRectangle sr : mPictureRects) {
            if (sr.mId.equals(id)) {
                return sr;
            }
        }
        return null;
    }

    /**
     * Sets mIsEnabled flag to given state for all signature rectangle (fields).
     *
     * @param isEnabled state to set for all rectangle (field)
     */
    public void setAllRectsIsEnableState(boolean isEnabled) {
        // Applies to every page, not just the visible one.
        for (SignatureRectangle sr : mRects) {
            sr.mIsEnabled = isEnabled;
        }
    }

    public void setAllPictureRectsInEnableState(boolean isEnabled) {

        for (PictureRectangle pictureRect : mPictureRects) {
            pictureRect.mIsEnabled = isEnabled;
        }
    }

    /**
     * Hit-tests signature rectangles of the visible page. Every rectangle on the page first saves
     * its screen rectangle as its old one. Negative coordinates, or any active input mode, skip
     * the hit test, and the missing hit then clears the selection. Returns whether a rectangle is
     * selected afterwards.
     */
    public boolean FindAktRect(float x, float y) {

        InputMode actInputMode = getActInputMode();
        rectSearched = true;
        boolean hitsomething = false;
        SIGNificantDataPair<Integer, Integer> curDocAndPageNr = null;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            curDocAndPageNr = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
        } else
            curDocAndPageNr = new SIGNificantDataPair<>(1, getCurrentItem());

        for (SignatureRectangle curSigRect : mRects) {
            // Rectangles without a screen rectangle, or on another page or document reference, are
            // skipped. The page check uses the one-based page as elsewhere.
            if (curSigRect.getScreenRect().isEmpty() || curSigRect.getPage() != curDocAndPageNr.getValue().intValue() + 1 || curSigRect.getDocRefNumber() != curDocAndPageNr.getKey().intValue())
                continue;

            /* alloc a new rect for later visual inval/redraw trick */
            curSigRect.getOldScreenRect().set(curSigRect.getScreenRect());

            // Calling with (-1, -1) only saves the old screen rectangles and then unselects.
            if (x < 0 || y < 0 || actInputMode != InputMode.None) continue;
            // Disabled and completed fields cannot be selected. The loop keeps going after a hit,
            // so when rectangles overlap the last one in the list wins.
            if (curSigRect.getScreenRect().contains(x, y) && curSigRect.mIsEnabled
                    && !curSigRect.mIsCompleted) {
                this.unsetAllRects();
                this.setAktRect(curSigRect);
                hitsomething = true;
            }
        }

        if (!hitsomething)
            unsetAktRect();
        if (mAktRect != null && mAktRect.mSelected)
            return true;

        return false;
	}

    /**
     * Same flow as FindAktRect for picture rectangles, except there is no completed check. A hit
     * also clears the signature selection through unsetAllRects.
     */
    public boolean findPictureRect(float x, float y)
    {
        InputMode actInputMode = getActInputMode();

        pictureRectSearched = true;
        boolean hitsomething = false;
        SIGNificantDataPair<Integer, Integer> curDocAndPageNr = null;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            curDocAndPageNr = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
        } else
            curDocAndPageNr = new SIGNificantDataPair<>(1, getCurrentItem());

        for(PictureRectangle curPictureRect : mPictureRects)
        {
            if(curPictureRect.getScreenRect().isEmpty() || curPictureRect.getPage() != curDocAndPageNr.getValue().intValue() +1 || curPictureRect.getDocRefNumber() != curDocAndPageNr.getKey().intValue())
                continue;

            // The old screen rectangle is saved for each rectangle on the page before the input
            // mode check.
            curPictureRect.getOldScreenRect().set(curPictureRect.getScreenRect());

            if (x < 0 || y < 0 || actInputMode != InputMode.None) continue;
            if (curPictureRect.getScreenRect().contains(x, y) && curPictureRect.mIsEnabled) {
                this.unsetAllRects();
                this.setPictureRect(curPictureRect);
                hitsomething  = true;
            }
        }

        if(!hitsomething)
            unsetPictureRect();
        if ( mPictureRect != null && mPictureRect.mSelected)
            return true;

        return false;
    }

    /**
     * Reports whether the touch lies in the resize corner at the bottom right of the selected
     * signature rectangle. The corner is 20% of the width and 30% of the height, each clamped to
     * 50 to 150 px. A 400x200 rectangle gets 80x60; a 1000x100 rectangle gets 150x50.
     */
    public boolean FindAktRectZoomThumb(float x, float y){

        if ( mAktRect != null && mAktRect.mSelected && !mAktRect.getScreenRect().isEmpty()) {

            if(mAktRect.getScreenRect().contains(x, y)) {

                RectF zoomThumb = new RectF();

                int zoomThumbWidth = (int)(mAktRect.getScreenRect().width()*0.2);
                int zoomThumbHeight = (int)(mAktRect.getScreenRect().height()*0.3);
                if (zoomThumbWidth < 50)
                    zoomThumbWidth = 50;
                if (zoomThumbHeight < 50)
                    zoomThumbHeight = 50;
                if (zoomThumbWidth > 150)
                    zoomThumbWidth = 150;
                if (zoomThumbHeight > 150)
                    zoomThumbHeight = 150;

                zoomThumb.set(mAktRect.getScreenRect().left + mAktRect.getScreenRect().width() - zoomThumbWidth,
                                       mAktRect.getScreenRect().top + mAktRect.getScreenRect().height() - zoomThumbHeight,
                              mAktRect.getScreenRect().left + mAktRect.getScreenRect().width(), mAktRect.getScreenRect().top + mAktRect.getScreenRect().height());

                if(zoomThumb.contains(x, y))
                {   return true;}
            }
        }
        return false;
    }

    /**
     * Same corner rule as FindAktRectZoomThumb, applied to the selected picture rectangle.
     */
    public boolean findPictureRectZoomThumb(float x, float y)
    {
        if ( mPictureRect != null && mPictureRect.mSelected && !mPictureRect.getScreenRect().isEmpty()) {

            if(mPictureRect.getScreenRect().contains(x, y)) {

                RectF zoomThumb = new RectF();

                int zoomThumbWidth = (int)(mPictureRect.getScreenRect().width()*0.2);
                int zoomThumbHeight = (int)(mPictureRect.getScreenRect().height()*0.3);

                if (zoomThumbWidth < 50)
                    zoomThumbWidth = 50;
                if (zoomThumbHeight < 50)
                    zoomThumbHeight = 50;
                if (zoomThumbWidth > 150)
                    zoomThumbWidth = 150;
                if (zoomThumbHeight > 150)
                    zoomThumbHeight = 150;

                zoomThumb.set(mPictureRect.getScreenRect().left + mPictureRect.getScreenRect().width() - zoomThumbWidth,
                        mPictureRect.getScreenRect().top + mPictureRect.getScreenRect().height() - zoomThumbHeight,
                        mPictureRect.getScreenRect().left + mPictureRect.getScreenRect().width(), mPictureRect.getScreenRect().top + mPictureRect.getScreenRect().height());

                if(zoomThumb.contains(x, y))
                {
                    return true;}
            }
        }
        return false;
    }

    /**
     * This function deletes the selected picture rectangle if user tapped on the remove rectangle button.
     *
     * @return true if the picture rectangle was removed
     */
    public boolean findPictureRectDeleteThumb(float x, float y)
    {
        // Only the selected ad hoc picture rectangle has a delete corner, at its top right. Its
        // size is 10% of width and height, each clamped to 20 to 100 px, so a 600x150 rectangle
        // gets 60x20.
        if ( mPictureRect != null && mPictureRect != getEmptyPictureRect() && mPictureRect.mSelected && !mPictureRect.getScreenRect().isEmpty()) {

            if(mPictureRect.getScreenRect().contains(x, y) && mPictureRect.isPictureAdhoc()) {

                RectF deleteThumb = new RectF();

                int deleteThumbWidth = (int)(mPictureRect.getScreenRect().width()*0.1);
                int deleteThumbHeight = (int)(mPictureRect.getScreenRect().height()*0.1);
                if (deleteThumbWidth > 100) { deleteThumbWidth = 100; }
                if (deleteThumbWidth < 20) { deleteThumbWidth = 20; }
                if (deleteThumbHeight > 100) { deleteThumbHeight = 100; }
                if (deleteThumbHeight < 20) { deleteThumbHeight = 20; }

                deleteThumb.set(mPictureRect.getScreenRect().left + mPictureRect.getScreenRect().width() - deleteThumbWidth,
                        mPictureRect.getScreenRect().top,
                        mPictureRect.getScreenRect().right, mPictureRect.getScreenRect().top + deleteThumbHeight);

                // A hit removes the rectangle through AppMembers.sDocumentView and shows the
                // workstep icons again. True is returned only in this case.
                if(deleteThumb.contains(x, y))
                {
                    AppMembers.sDocumentView.removePictureRect();
                    AppContext.getDocumentImage().setWorkstepIconsVisibility(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This function sets for all form fields of the current page the old screen values equal to the new screen values. This is important as the image on the screen might have changed
     * for example by panning or zooming.
     *
     */
    public void SaveScreen2OldScreen4AllPdfFormFields()
    {
        // Form fields compare their zero-based page index directly with the pair value, with no
        // +1, unlike rectangles and annotations.
        SIGNificantDataPair<Integer, Integer> curDocAndPageNr = null;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            curDocAndPageNr = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
        } else
            curDocAndPageNr = new SIGNificantDataPair<>(1, getCurrentItem());

        for(PdfFormsGroup curGroup : mPdfFormsGroups)
        {
            for(PdfFormField curPdfFormField : curGroup.getFormFields())
            {
                if(!curPdfFormField.getScreenRect().isEmpty() && ( curPdfFormField.getPositionPageIndex() == curDocAndPageNr.getValue().intValue()  &&
                        curPdfFormField.getDocRefNumber() == curDocAndPageNr.getKey().intValue()) )
                {
                    curPdfFormField.SaveScreen2OldScreen();
                }
            }
        }
    }

    /**
     * Selects the form field under the touch on the visible page. Small fields get an enlarged
     * touch area, and if no field is hit directly, the nearest enlarged match is selected. When
     * nothing matches, the current field stays selected and only mPdfFormFieldClicked remains
     * false.
     */
    public void FindAktPdfFormField(float x, float y)
    {
        pdfFormFieldSearched = true;
        mPdfFormFieldClicked = false;
        RectF curFormRect = new RectF();
        RectF rect4Touch = new RectF();
        Matrix matrix = new Matrix();
        PointF topLeft = new PointF();
        PointF topRight = new PointF();
        PointF bottomLeft = new PointF();
        PointF bottomRight = new PointF();
        PointF touchPoint = new PointF(x, y);
        float[] distancesFromFormFieldsToTouchPoint = new float[4];
        PdfFormField targetFormField = null;
        // Starting distance larger than any distance on screen, so the first enlarged match always
        // replaces it.
        float distanceToTargetFormField = 1000000000f;

        InputMode actInputMode = getActInputMode();

        SIGNificantDataPair<Integer, Integer> curDocAndPageNr = null;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            curDocAndPageNr = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
        } else
            curDocAndPageNr = new SIGNificantDataPair<>(1, getCurrentItem());

        // run through the PDF form fields, search a hit
        boolean hitsomething = false;
        for(PdfFormsGroup curGroup : mPdfFormsGroups)
        {
            // The scan stops at the first finished group, so groups after it are not searched.
            if (curGroup.isFinished()) break;

            if (x < 0 || y < 0) continue;
            // While a field is current, only its own group is searched.
            if (aktPdfFormField != null && aktPdfFormField.getFormsGroup() != curGroup) continue;

            for(PdfFormField curPdfFormField : curGroup.getFormFields())
            {
                // the field is not located in the current page bitmap
                if (  curPdfFormField.getScreenRect().isEmpty() ||
                      !(  curPdfFormField.getPositionPageIndex() == curDocAndPageNr.getValue().intValue() &&
                        curPdfFormField.getDocRefNumber() == curDocAndPageNr.getKey().intValue() ))
                {
                    continue;
                }

                curFormRect.set(curPdfFormField.getScreenRect());
                // Text and freehand annotation modes block form field hits, but the screen
                // rectangle has already been copied.
                if (   actInputMode == InputMode.TextAnnotation || actInputMode == InputMode.FreehandAnnotation )
                    continue;

                // A direct hit needs an enabled group and a field that is not read-only. Later
                // direct hits in the loop replace earlier ones.
                if (curFormRect.contains(x, y) && curGroup.isEnabled() && !(curPdfFormField.isReadonly()))
                {
                    setAktPdfFormField(curPdfFormField);
                    hitsomething = true;
                    mPdfFormFieldClicked = true;
                }
                else if( curFormRect.height() <= minFormFieldHeight  && !hitsomething && !curPdfFormField.isReadonly())
                {
                    // Fields at most 40 px tall are scaled about their center to 40 px height, and
                    // the width scales by the same factor. A 20 px field gets scale 2, so a 100x20
                    // rectangle becomes 200x40.
                    float scale = minFormFieldHeight / curFormRect.height();
                    matrix.setScale(scale, scale, curFormRect.centerX(), curFormRect.centerY());
                    matrix.mapRect(rect4Touch, curFormRect);
                    matrix.reset();

                    if (rect4Touch.contains(x, y) && curGroup.isEnabled())
                    {
                        // The candidate's distance is its smallest distance from the touch to any
                        // of its four edges. The closest candidate over all groups is kept.
                        RectF screenRect = curPdfFormField.getScreenRect();
                        topLeft.set(screenRect.left, screenRect.top);
                        topRight.set(screenRect.right, screenRect.top);
                        bottomLeft.set(screenRect.left, screenRect.bottom);
                        bottomRight.set(screenRect.right, screenRect.bottom);
                        distancesFromFormFieldsToTouchPoint[0] = Calculate.LineToPointDistance2D(topLeft, topRight, touchPoint, true);
                        distancesFromFormFieldsToTouchPoint[1] = Calculate.LineToPointDistance2D(topLeft, bottomLeft, touchPoint, true);
                        distancesFromFormFieldsToTouchPoint[2] = Calculate.LineToPointDistance2D(bottomLeft, bottomRight, touchPoint, true);
                        distancesFromFormFieldsToTouchPoint[3] = Calculate.LineToPointDistance2D(bottomRight, topRight, touchPoint, true);

                        Arrays.sort(distancesFromFormFieldsToTouchPoint);
                        if (distancesFromFormFieldsToTouchPoint[0] < distanceToTargetFormField) {
                            distanceToTargetFormField = distancesFromFormFieldsToTouchPoint[0];
                            targetFormField = curPdfFormField;
                        }
                    }
                }
            }
        }

        // The nearest enlarged match is used only when no field was hit directly.
        if (!hitsomething && targetFormField != null) {

            setAktPdfFormField(targetFormField);
            mPdfFormFieldClicked = true;
        }

        this.invalidate();
    }

    /**
     * Registers the given pdf form groups and takes over the selected form field, if any.
     */
    public void setPdfFormsGroups(ArrayList<PdfFormsGroup> pdfFormsGroups)
    {
        // Resets the current field and takes the last selected field with a document rectangle as
        // current, deselecting any earlier one. Fields without a document rectangle are
        // deselected.
        mPdfFormsGroups = pdfFormsGroups;
        aktPdfFormField = null;

        for(PdfFormsGroup curPdfFormGroup : mPdfFormsGroups)
        {
            for(PdfFormField curPdfFormField : curPdfFormGroup.getFormFields())
            {
                if (curPdfFormField.getDocRect().isEmpty()) {
                    curPdfFormField.setSelected(false);
                } else if (curPdfFormField.isSelected()) {

                    if (aktPdfFormField != null) { aktPdfFormField.setSelected(false); }
                    aktPdfFormField = curPdfFormField;
                }
            }
        }
        this.invalidate();
    }

    public void setAktPdfFormField(PdfFormField curPdfFormField)
    {
        // The argument must not be null. Changing the field hides the edit text;
        // updateFormFillingEditTextVisibility shows it again for text boxes on the current page.
        if (curPdfFormField != aktPdfFormField)
        {
            if (aktPdfFormField != null)
            { aktPdfFormField.setSelected(false);}

            curPdfFormField.setSelected(true);
            aktPdfFormField = curPdfFormField;

            if (formFillingEditText != null)
            {
                formFillingEditText.setVisibility(View.GONE);
            }
        }
    }

    public void unsetAktPdfFormField()
    {
        // The edit text is hidden even when no field was selected.
        if (aktPdfFormField != null)
        {
            aktPdfFormField.setSelected(false);
            aktPdfFormField = null;
        }
        if (formFillingEditText != null)
        {
            formFillingEditText.setVisibility(View.GONE);
        }
    }

    /**
     * Hit-tests text annotations of the visible page with the same 40 px minimum touch height as
     * form fields. With the bar open, a miss saves the current valid annotation through the page
     * view; otherwise a miss clears the selection.
     */
    public void FindAktTextAnnotation(float x, float y)
    {
        InputMode actInputMode = getActInputMode();
        textAnnotationSearched = true;
        TextAnnotation curTextAnno;
        RectF curFormRect = new RectF();
        Matrix matrix = new Matrix();

        SIGNificantDataPair<Integer, Integer> curDocAndPageNr = null;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            curDocAndPageNr = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
        } else
            curDocAndPageNr = new SIGNificantDataPair<>(1, getCurrentItem());

        boolean hitsomething = false;
        for(Iterator<TextAnnotation>  iObj = mTextAnnotations.iterator(); iObj.hasNext();)
        {
            curTextAnno = iObj.next();

            if (curTextAnno.mScreenRect.isEmpty() || !(curTextAnno.mPage == curDocAndPageNr.getValue().intValue() + 1) || !(curTextAnno.mDocRefNumber == curDocAndPageNr.getKey().intValue()))
                continue;

            // The old screen state is saved for every annotation on the page before the mode and
            // coordinate checks.
            curTextAnno.SaveScreen2OldScreen();
            if (x >= 0 && y >= 0 && actInputMode != InputMode.FormField && actInputMode != InputMode.FreehandAnnotation && actInputMode != InputMode.PictureAnnotation)
            {
                curFormRect.set(curTextAnno.mScreenRect);
                if(curFormRect.height() <= minFormFieldHeight)
                {
                    // The enlargement is applied in place to the copy, so the annotation's own
                    // screen rectangle is unchanged.
                    float scale = minFormFieldHeight / curFormRect.height();
                    matrix.setScale(scale, scale, curFormRect.centerX(), curFormRect.centerY());
                    matrix.mapRect(curFormRect);
                    matrix.reset();
                }

                // Disabled annotations cannot be selected. The loop keeps going, so the last hit
                // wins.
                if (curFormRect.contains(x, y) && curTextAnno.mIsEnabled)
                {
                    this.unsetAktTextAnnotation();
                    this.setAktTextAnnotation(curTextAnno);
                    hitsomething = true;
                }
            }
        }
        // Negative coordinates leave the selection unchanged; this threshold is -1, whereas the
        // hit test above uses 0.
        if (x > -1 && y > -1 && !hitsomething)
        {
            if( textAnnotationBar.getVisibility() == View.VISIBLE )
            {
                if( mAktTextAnno != null && mAktTextAnno != emptyTextAnnotation && mAktTextAnno.mValid && getCurView() != null)
                {
                    curView.saveTextAnnotation(false, true, true);
                }
            }
            else
                unsetAktTextAnnotation();
        }
        this.invalidate();
    }

    public void setTextAnnotations(ArrayList<TextAnnotation> textAnnotations)
    {
        // Same rule as the rectangle setters: the last selected annotation with a document
        // rectangle becomes current and earlier ones are deselected. The backup is dropped.
        mTextAnnotations = textAnnotations;
        mAktTextAnno = emptyTextAnnotation;
        mBackupTextAnno = null;

        for(TextAnnotation curTextAnno : textAnnotations)
        {
            if (curTextAnno.mDocRect.isEmpty()) {
                curTextAnno.mSelected = false;
            } else if (curTextAnno.mSelected) {

                mAktTextAnno.mSelected = false;
                mAktTextAnno = curTextAnno;
            }
        }
        this.invalidate();
    }

    public void setAktTextAnnotation(TextAnnotation curTextAnno)
    {
        // Nothing happens for the current annotation. Otherwise the editor is cleared and refilled
        // only for a valid, real annotation, the backup is dropped and the accept action follows
        // the new annotation's validity.
        if (curTextAnno != mAktTextAnno)
        {
            mAktTextAnno.mSelected = false;
            clearTextEditor();

            curTextAnno.mSelected = true;
            if (curTextAnno != emptyTextAnnotation && curTextAnno.mValid)
            {
                mTextinput.setText(curTextAnno.mText);
                mTextinput.setTextColor(curTextAnno.mPaint.getColor());
                mTextinput.setTypeface(curTextAnno.mPaint.getTypeface());
                mTextinput.setSelection(mTextinput.getText().length());
            }

            mAktTextAnno= curTextAnno;
            mBackupTextAnno = null;

            TextAnnotateHandler.allowAcceptTextAnnotation(mAktTextAnno.mValid);
        }
    }

    /**
     * Makes the annotation the current one and shows the text input on it, with the keyboard when
     * asked.
     */
    public void selectTextAnnotation(TextAnnotation textAnnotation, boolean showKeyboard)
    {
        // Calls setAktTextAnnotation, then showTextEditor; the keyboard opens only when
        // showKeyboard is true.
        setAktTextAnnotation(textAnnotation);
        showTextEditor(textAnnotation, showKeyboard);
    }

    /**
     * Leaves the modes that create a new signature or picture rectangle.
     */
    public void resetEditState()
    {
        // Clears the flags for creating new signature and picture rectangles.
        mCreateNewAktRect = false;
        mCreateNewPictureRect = false;
    }

    public void unsetAktTextAnnotation()
    {
        // Clears the selection only for a real annotation. The input field is hidden in every
        // case, once it has been looked up.
        if (mAktTextAnno != null && mAktTextAnno != emptyTextAnnotation )
        {
            mAktTextAnno.mSelected = false;
            mAktTextAnno = emptyTextAnnotation;
            mBackupTextAnno = null;
        }
        if( mTextinput != null )
            mTextinput.setVisibility(View.GONE);
    }

    public void removeAktTextAnnotation(boolean deleteBackup)
    {
        // Only a real annotation in the list is removed. Passing false keeps mBackupTextAnno, so
        // the earlier valid state can still be restored.
        if (mTextAnnotations.contains(mAktTextAnno) && mAktTextAnno != emptyTextAnnotation)
        {
            mTextAnnotations.remove(mAktTextAnno);
            mAktTextAnno = emptyTextAnnotation;

            if( deleteBackup )
                mBackupTextAnno = null;

            clearTextEditor();
            this.invalidate();
        }
    }

    public boolean isTextAnotationEditorShown()
    {
        // Also false before the bar has been looked up.
        return textAnnotationBar != null && textAnnotationBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Switches to reading task rectangle with given id
     */
    public void switchToReadingRectWithId(String id) {

        ReadingTaskRectangle readingRect = findReadingRectById(id);

        // Disabled reading rectangles are ignored.
        if (readingRect != null && readingRect.mIsEnabled) {
            setAktReadingTask(readingRect);
        }
    }

    /**
     * Sets mIsEnabled flag to given state for all reading task rectangle (fields).
     *
     * @param isEnabled state to set for all rectangle (field)
     */
    public void setAllReadingRectsRectsIsEnableState(boolean isEnabled) {
        // A null list is skipped rather than iterated.
        if(mReadingRects != null){
            for (ReadingTaskRectangle rr : mReadingRects) {
                rr.mIsEnabled = isEnabled;
            }
        }
    }

    public void setAllReadingRectsTaskCorrespondingState(WorkstepTasks workStepTasks, boolean isEnabled){

        // Each rectangle takes the enabled state of the task with its id. Rectangles without a
        // task fall back to the given flag. Nothing happens when either argument is null.
        if(workStepTasks != null && mReadingRects != null){

            for (ReadingTaskRectangle rr : mReadingRects) {
                Task task = workStepTasks.getTaskById(rr.mId);

                if(task != null){
                    rr.mIsEnabled = task.mIsEnabled;
                }else{
                    rr.mIsEnabled = isEnabled;
                }
            }
        }
    }

    /**
     * Finds (confirm) reading task rectangle with given id
     */
    private ReadingTaskRectangle findReadingRectById(String id) {
        // First match wins. mReadingRects must not be null here, unlike in the other reading task
        // methods.
        for (ReadingTaskRectangle rr : mReadingRects) {
            if (rr.mId.equals(id)) {
                return rr;
            }
        }
        return null;
    }

    /**
     * Same hit flow as FindAktRect for reading rectangles. Selection changes go through
     * setAktReadingTask and unsetAktReadingTask with the action Nothing, so the focus listener is
     * told about them.
     */
    public void FindAktReadingTask(float x, float y)
    {
        InputMode actInputMode = getActInputMode();
        readingTaskSearched = true;

        if(mReadingRects == null){
            return;
        }

        SIGNificantDataPair<Integer, Integer> curDocAndPageNr = null;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            curDocAndPageNr = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
        } else
            curDocAndPageNr = new SIGNificantDataPair<>(1, getCurrentItem());

        boolean hitsomething = false;
        for (ReadingTaskRectangle curReadingRect : mReadingRects) {
            // Reading rectangles use the one-based page check, like signature rectangles.
            if(curReadingRect.getScreenRect().isEmpty()|| curReadingRect.getPage() != curDocAndPageNr.getValue().intValue() +1 || curReadingRect.getDocRefNumber() != curDocAndPageNr.getKey().intValue())
                continue;

            curReadingRect.getOldScreenRect().set(curReadingRect.getScreenRect());

            if (x < 0 || y < 0 || actInputMode != InputMode.None) continue;
            if (curReadingRect.getScreenRect().contains(x, y) && curReadingRect.mIsEnabled) {
                this.unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
                this.setAktReadingTask(curReadingRect);
                hitsomething = true;
            }
        }

        if (!hitsomething)
            unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
    }


    public void setReadingTaskRectangles(ArrayList<ReadingTaskRectangle> rectArray)
    {
        // The current rectangle is reset before the null check, so a null list still clears the
        // selection. The last selected entry with a document rectangle becomes current.
        mReadingRects = rectArray;
        mAktReadingRect = mEmptyReadingRect;

        if( mReadingRects == null )
            return;

        for (ReadingTaskRectangle curReadRect : rectArray)
        {

            if (curReadRect.getDocRect().isEmpty())
                curReadRect.setSelected(false);
            else if (curReadRect.isSelected())
            {
                mAktReadingRect.setSelected(false);
                mAktReadingRect = curReadRect;
            }
        }
        invalidate();
    }

    public void setAktReadingTask(ReadingTaskRectangle curReadingRect)
    {
        // The listener is told about the gained focus only when the rectangle actually changes,
        // and a redraw follows.
        if (curReadingRect != mAktReadingRect) {
            mAktReadingRect.setSelected(false);
            curReadingRect.setSelected(true);
            mAktReadingRect = curReadingRect;

            if (confirmReadingFocusListener != null) {
                confirmReadingFocusListener.onConfirmReadingTaskGotFocus(curReadingRect);
            }

            invalidate();
        }
    }

    public void unsetAktReadingTask( ConfirmReadingNextAction confirmReadingNextAction) {
        // KeepSelected leaves the selection in place. Any other action clears it and reports the
        // previous rectangle together with the action to the listener.
        if (mAktReadingRect != null && mAktReadingRect != mEmptyReadingRect && (confirmReadingNextAction != ConfirmReadingNextAction.KeepSelected)) {
            mAktReadingRect.setSelected(false);

            ReadingTaskRectangle curRect = mAktReadingRect;
            mAktReadingRect = mEmptyReadingRect;

            if (confirmReadingFocusListener != null) {
                confirmReadingFocusListener.onConfirmReadingTaskLostFocus(curRect, confirmReadingNextAction);
            }

            invalidate();
        }
    }

    public ReadingTaskRectangle getAktReadingTask() {
        return mAktReadingRect;
    }

    public void setOnConfirmReadingFocusListener(ConfirmReadingTaskFocusListener listener){
        confirmReadingFocusListener = listener;
    }

    /**
     * Without a workstep document the index stays 0, so the first page is shown. Indexes outside
     * the adapter's item count are ignored. The jump is not animated.
     */
    public void setAktBitmapIndex( int newPageNumber, int docRefNumber)
    {
        int newBitmapIndex = 0;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            newBitmapIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(newPageNumber, docRefNumber);
        }

        if (adapter == null || newBitmapIndex < 0 || newBitmapIndex >= adapter.getItemCount()) {
            return;
        }
        this.setCurrentItem(newBitmapIndex, false);
    }

    public void navigateToRect(RectF worldRect)
    {
        if (getCurView() != null) {
            curView.navigateToRect(worldRect);
        }

        this.invalidate();
    }

    public void navigateToAnyRect(RectF worldRect)
    {
        if (getCurView() != null) {
            curView.navigateToRect(worldRect, false);
        }

        this.invalidate();
    }

    public boolean isVerticalScrolling() {
        // False before the pager exists.
        return ( viewPager != null && viewPager.getOrientation() == ViewPager2.ORIENTATION_VERTICAL);
    }

    public Matrix getCurMatrix()
    {
        // Returns the page's live matrix, so changes to it move the page. Without a page view a
        // new identity matrix is returned.
        if (getCurView() != null)
            return curView.matrix;

        return new Matrix();
    }

    public void setMatrix(Matrix newMatrix)
    {
        // Copies the matrix into all five matrices of the page view so that later touch and zoom
        // steps start from the same state.
        if (getCurView() != null)
        {
            curView.matrix.set(newMatrix);
            curView.tempMatrix.set(newMatrix);
            curView.baseMatrix.set(newMatrix);
            curView.savedZoomMatrix.set(newMatrix);
            curView.touchDownMatrix.set(newMatrix);
        }
    }

    public TouchImageView getCurView()
    {
        // Resolves the page view again when nothing is cached or the cached view shows another
        // index than the pager's current item.
        if(viewPager != null && (curView == null || curView.getAktBitmapIndex() != viewPager.getCurrentItem()))
            updateCurView(viewPager.getCurrentItem());
        return curView;
    }

    /**
     * The first child of a ViewPager2 is its internal RecyclerView. The page's view holder is
     * found by layout position and is null until that page is laid out, which leaves curView null.
     */
    private void updateCurView(int newCurrentItem) {
        try {
            curView = null;
            if(viewPager != null && viewPager.getChildCount() > 0){
                View child = viewPager.getChildAt(0);
                if(child instanceof RecyclerView) {
                    RecyclerView recyclerView = (RecyclerView) child;
                    TouchImageView.TouchImageViewHolder touchImageViewHolder = (TouchImageView.TouchImageViewHolder) recyclerView.findViewHolderForLayoutPosition(newCurrentItem);
                    if(touchImageViewHolder != null){
                        curView = touchImageViewHolder.mTouchImageView;
                    }
                }
            }
        } catch(Exception e)
        {
            // Any failure, such as a holder of another type, is logged and leaves curView null.
            SIGNificantLog.w("TouchImageViewPager - setCurView failed", e);
            curView = null;
        }
    }

    public PdfFormField getAktPdfFormField() {
        return aktPdfFormField;
    }

    /**
     * @return the textAnnotationBar
     */
    public View getEditTextAnnotationView() {
        return textAnnotationBar;
    }

    /**
     * @param textAnnotationBar the textAnnotationBar to set
     */
    public void setEditTextAnnotationView(View textAnnotationBar) {
        this.textAnnotationBar = textAnnotationBar;
    }

    /**
     * Remembered so other code can reach the listener that was set on this view.
     */
    public View.OnTouchListener mDocumentImageTouchListener;

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        super.setOnTouchListener(onTouchListener);
        mDocumentImageTouchListener = onTouchListener;
    }

    @Override
    public void setClickable(boolean isClickable) {
        // The clickable state is forwarded to the visible page view when one exists.
        super.setClickable(isClickable);
        if (getCurView() != null) {
            SIGNificantLog.d("TouchImageViewPager, setClickable, setze clickable auf " + isClickable);
            curView.setClickable(isClickable);
        }
    }

    public void setOffscreenPageLimit(int limit) {
        if (viewPager != null) {
            // Always set to 1, whatever limit is passed.
            viewPager.setOffscreenPageLimit(1);
            SIGNificantLog.d("setOffscreenPageLimit(" + limit + ") for TouchImageViewPager will be set to 1 in order to avoid OutOfMemoryExceptions.");
        }
    }

    public int getCurrentItem() {
        if (viewPager != null) {
            // Returns -1 when there is no pager.
            return viewPager.getCurrentItem();
        }
        return -1;
    }

    public void setCurrentItem(int item) {
        // Animated by default.
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item, smoothScroll);
        }
    }

    public void setPageMargin(int marginPx) {
        if (viewPager != null) {
            // Installs a margin transformer, which replaces any page transformer set earlier.
            viewPager.setPageTransformer(new MarginPageTransformer(marginPx));
        }
    }

    public void setScrollingDirection(boolean verticalScrolling) {
        int orientation = verticalScrolling ? ViewPager2.ORIENTATION_VERTICAL : ViewPager2.ORIENTATION_HORIZONTAL;
        // The orientation is only set when it actually changes.
        if (viewPager != null && viewPager.getOrientation() != orientation) {
            viewPager.setOrientation(orientation);
        }
    }

    @Override
    public void invalidate() {
        // redraw the current page and its neighbours
        if (viewPager != null && adapter != null) {
            // Rebinds three pages, starting one before the current page, so the visible page and
            // its neighbours redraw. From page 5 this covers pages 4, 5 and 6.
            adapter.notifyItemRangeChanged(getCurrentItem() - 1, 3);
        }
        super.invalidate();
    }

    public boolean isCreateNewPictRect() {
        // Read by touch handling outside this class.
        return mCreateNewPictureRect;
    }

    public void setCreateNewPictRect(boolean createNewPictureRect) {
        this.mCreateNewPictureRect = createNewPictureRect;
    }

    public void setPictureRectSourceImage(Bitmap bitmap) {
        try
        {
            // Exceptions from the lock query are ignored, as elsewhere.
            if (SdkManager.sharedInstance().isDocumentLocked())
                return;
        }
        catch(Exception ex){}

        // The picture editor opens only with a bitmap, a real selected picture rectangle and both
        // views looked up.
        if (bitmap != null && mPictureRect != null && mPictureRect != mEmptyPictureRect
                && pictureAnnotationContainer != null && mPictureAnnotationSourceView != null) {
            pictureAnnotationContainer.setVisibility(View.VISIBLE);
            PictureAnnotationHandler.sharedInstance().setSkipButtonVisibility(mPictureRect.mId);

            if (AppContext.mCurrentDocumentImage != null) {
                AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);
            } else {
                activity.getSupportActionBar().hide();
            }

            // The source view is cleared before it receives the rectangle id and the new bitmap,
            // so nothing from an earlier picture remains.
            mPictureAnnotationSourceView.clear();
            mPictureAnnotationSourceView.setmPictureRectangleID(mPictureRect.mId);
            mPictureAnnotationSourceView.setImageBitmap(bitmap);
            mPictureAnnotationSourceView.setVisibility(View.VISIBLE);
        }

        this.invalidate();
    }

    public void clearPictureAnnotationSource(int visibility) {
        // Does nothing before the source view has been looked up.
        if (mPictureAnnotationSourceView != null) {
            mPictureAnnotationSourceView.clear();
            mPictureAnnotationSourceView.setVisibility(visibility);
        }
    }

    public void hideEditPictureAnnotation() {
        // Acts only while the container is visible. The drag start and offset are reset so the
        // next picture starts without any offset.
        if (pictureAnnotationContainer != null && pictureAnnotationContainer.getVisibility() == VISIBLE) {
            pictureAnnotationContainer.setVisibility(GONE);
            clearPictureAnnotationSource(GONE);
            pictureStartY = 0f;
            pictureStartX = 0f;
            pictureOffsetX = 0f;
            pictureOffsetY = 0f;

            if (AppContext.mCurrentDocumentImage != null) {
                AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
            } else {
                activity.getSupportActionBar().show();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Uses the cached curView without resolving it, so events pass through unchanged until a
        // page view is known.
        if (viewPager != null && curView != null && curView.isAttachedToWindow()) {
            RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
            if (recyclerView != null) {
                // While the page blocks scrolling, the pager's RecyclerView may not intercept the
                // gesture at all.
                if (curView.internallyBlockedToScroll()) {
                    recyclerView.requestDisallowInterceptTouchEvent(true);
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                            // On touch down the page gets the gesture first, and the start point
                            // is stored for the first move.
                            recyclerView.requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            lastTouchX = -1f;
                            lastTouchY = -1f;
                            recyclerView.requestDisallowInterceptTouchEvent(true);
                            break;
                        // The move direction comes from the previous point. With lastTouchY 500
                        // and y 480 the difference is 20, so the page is asked whether it can
                        // scroll in direction 1. If it cannot, intercepting is allowed and the
                        // pager turns the page.
                        case MotionEvent.ACTION_MOVE:
                            float x = event.getX();
                            float y = event.getY();
                            // let the page scroll itself as long as it can, otherwise the pager takes over
                            recyclerView.requestDisallowInterceptTouchEvent(isVerticalScrolling()
                                    ? curView.canScrollVerticallyFroyo(lastTouchY - y >= 0f ? 1 : -1)
                                    : curView.canScrollHorizontallyFroyo(lastTouchX - x >= 0f ? 1 : -1));
                            lastTouchX = x;
                            lastTouchY = y;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The event always goes on to the normal dispatch; the code above only changes who may
        // intercept it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (viewPager != null) {
            // The pager fills this view exactly; its offsets are relative to this view.
            viewPager.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (viewPager != null) {
            // The pager is measured with the same specs as this view.
            viewPager.measure(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Follows pager events: clears the reading task on a page change, moves the form field editor
     * with the swipe, and refreshes curView and dependent views on selection.
     */
    private class PageChangeCallback extends ViewPager2.OnPageChangeCallback {

        // Position of the last fully selected page
        private int lastSelectedPage = 0;

        @Override
        public void onPageScrollStateChanged(int state) {
            // Fires once settling toward a page other than the last selected one. While
            // auto-stepping runs or is paused, the reading task is released with AutoStepCancel;
            // otherwise with Nothing.
            if (state == ViewPager2.SCROLL_STATE_SETTLING && lastSelectedPage != getCurrentItem()) {
                if(AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                    unsetAktReadingTask(ConfirmReadingNextAction.AutoStepCancel);

                } else {
                    unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // Only a selected text box has an on-screen editor that must follow the swipe.
            PdfFormField field = getAktPdfFormField();
            if( field != null && field.getType() == PdfFormFieldType.textBox )
            {
                RectF displacePort = new RectF(field.getScreenRect());

                // When moving to an earlier page the field is placed one page width plus margin to
                // the right, minus the offset. Width 1080, margin 20 and offset 300 shift it by
                // 800 px; otherwise it shifts left by the offset.
                if( position < getCurrentItem() )
                {
                    float pageMarginPx = resources.getDimension(R.dimen.touchimageview_pager_page_margin);
                    displacePort.left += getWidth() + pageMarginPx - positionOffsetPixels;
                    displacePort.right += getWidth() + pageMarginPx - positionOffsetPixels;
                }
                else
                {
                    displacePort.left -= positionOffsetPixels;
                    displacePort.right -= positionOffsetPixels;
                }
                // The editor is moved over the shifted rectangle and sized with the field's text
                // size.
                Draw.updateFormFillingEditText(formFillingEditText, displacePort, field.getPaint().getTextSize() );
            }
        }

        @Override
        public void onPageSelected(int position) {
            SIGNificantLog.d("onPageSelected(" + position + ") setting curView.");
            // The new page's view is resolved first, because the steps below read the current item
            // and curView.
            updateCurView(position);

            updateFormFillingEditTextVisibility();

            if(ThumbnailHandler.sharedInstance().mThumbnailListView != null){
                ThumbnailHandler.sharedInstance().mThumbnailListView.setPageNumber(position);
            }

            if(mBitmapRefVector != null){
                // The navigation bar shows one-based page numbers, so position 0 of 5 pages shows
                // 1 of 5; without pages it receives -1, -1.
                DocumentImage.updateNavigationBar(position + 1, mBitmapRefVector.size());
            } else {
                DocumentImage.updateNavigationBar(-1,-1);
            }

            // Stored last, so onPageScrollStateChanged compares against the page that is now
            // selected.
            lastSelectedPage = position;
        }
    }

}
