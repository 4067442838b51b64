package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.InputMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.TouchImageViewState;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.Draw;
import com.evberel.helper.Fonts;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature.FreehandAnnotationStrokePoint;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.PictureAnnotationTaskInfo;

import java.util.IllegalFormatException;

/**
 * Shows one page bitmap through an image matrix and keeps the screen rectangles of the parent's
 * elements on that page in step with every pan and zoom. Signature, picture and reading rectangles
 * and text annotations are matched by docref number and a 1-based page (page index + 1). PDF form
 * fields are matched by the 0-based page index. Many methods return early while no
 * TouchImageViewPager parent is set.
 */
@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends AppCompatImageView {

    // the touch slop before we decide to ignore the move because it was too small
    static final float touchSlop = 30f;

    //  click duration
    static final int clickDurationMillis = 600;

    // image bitmap reference
    public BitmapReference mBitmapRef;
    // the current associated bitmap
    private Bitmap bitmap;
    /**
     * Translation (1, 1) with unit scale, the same state that initView gives matrix. onSizeChanged
     * compares against it on first layout.
     */
    private final Matrix initialMatrix = new Matrix();

    // we keep actual matrixes around
    public Matrix matrix;
    /**
     * touchDownMatrix is the reference for relative pans and zooms: every move or pinch step
     * starts again from it. tempMatrix is scratch space that many methods overwrite.
     */
    Matrix baseMatrix, savedZoomMatrix, touchDownMatrix, tempMatrix;
    // variables for touch events (scrolling)
    public boolean mTouchEventProcessed;
    /**
     * Set to DRAG on ACTION_DOWN and to ZOOM once two pointers are far enough apart. Tap and
     * border handling set it to CLICK or NONE.
     */
    private TouchImageViewState state;
    /**
     * touchDownPoint is also where a tap creates a text annotation. zoomPivot is the pinch
     * midpoint, or the view center for button zooms. Both start at (-1, -1).
     */
    PointF touchDownPoint, zoomPivot;
    /**
     * Finger distance at ACTION_POINTER_DOWN. The pinch step divides the current distance by it.
     */
    float pinchStartDistance;

    // this is set to the original bitmap size
    PointF bitmapSize;

    // We need to keep the displayRect, bitmapBounds and bitmapSize accurate for
    // the current matrix state
    RectF bitmapBounds, displayRect, mappedRect;

    // temp storage for reducing object creation... We just need some temps
    RectF tempOldScreenRect, tempScreenRect;
    Rect tempRect;

    // the zoom mode of the current page
    public ZoomMode mAktZoomMode = null;

    // the default dpi from the app resources
    private float defaultDpi;
    // the dpi of the attached bitmap reference, or the default dpi
    public float mDPI;

    // this is the index of the currently attached bitmap,
    // default for us is -1 for empty pages
    public int mBitmapIndex;

    // a reference to our viewer parent who has a lot of information we require
    private TouchImageViewPager parent;

    // fast tapping helper
    protected long mStartTime;

    // toast shown while the document is not ready
    private SIGNificantToast toast;

    // this listener handles the freehand annotation touches for the
    // current visible TouchImageView
    private OnFreehandAnnotationDrawTouchListener freehandListener;


    /**
     * All constructors make the view clickable and run the same initialisation, whichever way the
     * view is created.
     */
    public TouchImageView(Context context) {
        super(context);
        super.setClickable(true);
        SIGNificantLog.d("DocumentView constructor, bin geboren um zu leben!");
        initView();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        SIGNificantLog.d("DocumentView constructor mit AttributeSet, bin geboren um zu leben!");
        initView();
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setClickable(true);
        SIGNificantLog.d("DocumentView constructor mit defStyle, bin geboren um zu leben!");
        initView();
    }

    public void setParent(TouchImageViewPager parent) {
        this.parent = parent;
    }


    /**
     * Returns the live matrix, not a copy. Changing it changes the page placement of this view.
     */
    Matrix getCurrentMatrix() {
        return this.matrix;
    }

    /**
     * Returns a new inverse of the current matrix. As a side effect it rewrites the document
     * rectangles of all signature, picture and reading rectangles on this page from their screen
     * rectangles. With a parent set, WorkstepDocumentHandler.mWorkstepDocument must not be null.
     */
    Matrix getScreenToDocMatrix() {
        Matrix invertScreenMatrix = new Matrix();
        this.matrix.invert(invertScreenMatrix);

        // used workstep document reference
        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

        // These rectangles carry 1-based pages, so the 0-based page index of this bitmap is raised
        // by one before comparing.
        if (parent != null) {
            // used document
            SIGNificantDataPair<Integer, Integer> docRefAndPage = workstepDocument.getDocRefAndPageNumberForDocumentIndex(this.mBitmapIndex);

            for (SignatureRectangle rect : parent.mRects) {
                if (rect.getPage() == (docRefAndPage.getValue() + 1) &&
                        rect.getDocRefNumber() == docRefAndPage.getKey()) {
                    invertScreenMatrix.mapRect(rect.getDocRect(), rect.getScreenRect());
                }
            }
            for (PictureRectangle rect : parent.mPictureRects) {
                if (rect.getPage() == (docRefAndPage.getValue() + 1) &&
                        rect.getDocRefNumber() == docRefAndPage.getKey()) {
                    invertScreenMatrix.mapRect(rect.getPictureRect(), rect.getScreenRect());
                }
            }
            if (parent.mReadingRects != null) {
                for (ReadingTaskRectangle rect : parent.mReadingRects) {
                    if (rect.getPage() == (docRefAndPage.getValue() + 1) &&
                            rect.getDocRefNumber() == docRefAndPage.getKey()) {
                        invertScreenMatrix.mapRect(rect.getDocRect(), rect.getScreenRect());
                    }
                }
            }
        }

        return invertScreenMatrix;
    }

    public BitmapReference getBitmapReference() {
        return mBitmapRef;
    }

    /**
     * A null reference falls back to the default DPI from the resources. The bounds correction and
     * the fit check then run against the current bitmap.
     */
    public void setBitmapReference(BitmapReference bitmapRef) {
        if (bitmapRef != null) {
            this.mBitmapRef = bitmapRef;
            this.mDPI = bitmapRef.getDPI();
        } else {
            this.mBitmapRef = null;
            this.mDPI = this.defaultDpi;
        }

        keepInBounds();
        refreshImage();
    }

    public int getAktBitmapIndex() {
        return this.mBitmapIndex;
    }

    public void setAktBitmapIndex(int index) {
        SIGNificantLog.d("setting bitmap index for TouchImageView #" + String.valueOf(index));
        this.mBitmapIndex = index;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Shared setup for all constructors. Every matrix, point and rectangle is allocated once here
     * and reused afterwards.
     */
    private void initView() {
        // the values for the initial matrix
        float[] v = new float[9];
        v[Matrix.MTRANS_X] = 1f;
        v[Matrix.MTRANS_Y] = 1f;
        v[Matrix.MSCALE_X] = 1f;
        v[Matrix.MSCALE_Y] = 1f;
        v[Matrix.MSKEW_X] = 0f;
        v[Matrix.MSKEW_Y] = 0f;
        v[Matrix.MPERSP_0] = 0f;
        v[Matrix.MPERSP_1] = 0f;
        v[Matrix.MPERSP_2] = 1f;

        // The initial values are a one-pixel translation with unit scale; matrix below starts in
        // the same state, so an untouched view still equals initialMatrix.
        this.initialMatrix.setValues(v);

        this.matrix = new Matrix();
        this.baseMatrix = new Matrix();
        this.savedZoomMatrix = new Matrix();
        this.touchDownMatrix = new Matrix();
        this.tempMatrix = new Matrix();
        this.state = TouchImageViewState.NONE;
        this.touchDownPoint = new PointF(-1, -1);
        this.zoomPivot = new PointF(-1, -1);
        this.pinchStartDistance = 1f;
        this.bitmapSize = new PointF();

        this.bitmapBounds = new RectF();
        this.displayRect = new RectF();
        this.mappedRect = new RectF();

        this.tempOldScreenRect = new RectF();
        this.tempScreenRect = new RectF();
        this.tempRect = new Rect();

        // The default resolution resource must hold a plain number, otherwise parseFloat throws
        // during construction.
        this.defaultDpi = Float.parseFloat(getResources().getString(R.string.pref_default_gfx_resolution));
        this.mDPI = this.defaultDpi;

        // start with a translation of one pixel
        this.matrix.setTranslate(1f, 1f);

        // and setup our image view
        setImageMatrix(this.matrix);
        setScaleType(ScaleType.MATRIX);

        setClickable(true);
        // Only this listener is attached to the view. The freehand listener created below receives
        // events from it while the input mode is FreehandAnnotation.
        setOnTouchListener(this.touchListener);

        // set the freehand annotation listener
        this.freehandListener = new OnFreehandAnnotationDrawTouchListener();
    }


    /**
     * calculates the translation needed to keep the image in bounds
     *
     * @param r  a rectangle to calculate the translation for
     * @param dx the user initiated x translation
     * @param dy the user initiated y translation
     * @return a PointF that has the x and y translation
     */
    private PointF calculateTranslation(RectF r, float dx, float dy) {
        // Rules, with a view width of 1000. A rect of width 1200 with an edge inside the view is
        // pulled back to the border: left = 50 gives x = dx - 50, and right = 900 gives x = dx +
        // 100. A rect of width 600 at left 100 is centered: x = dx + 100, which puts its left edge
        // at 200.
        PointF point = new PointF();

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (r.width() > viewWidth) {
            if (r.left > 0) {
                // keep picture from leaving out on the left side
                point.x = dx - r.left;
            } else if (r.right < viewWidth) {
                // keep picture from leaving out on the right side
                point.x = dx + (viewWidth - r.right);
            } else {
                // move the photo as normal
                point.x = dx;
            }
        } else {
            // to get the picture totally centered we must take off the
            // left offset and add half the viewable area to center it
            point.x = dx + ((viewWidth - r.width()) / 2) - r.left;
        }

        // Same rule vertically: taller pages are held at the top and bottom borders, and shorter
        // ones are centered.
        if (r.height() > viewHeight) {
            if (r.top > 0) {
                // keep picture from leaving out on top
                point.y = dy - r.top;
            } else if (r.bottom < viewHeight) {
                // keep picture from leaving out on bottom
                point.y = dy + (viewHeight - r.bottom);
            } else {
                // move the photo as normal
                point.y = dy;
            }
        } else {
            point.y = dy + ((viewHeight - r.height()) / 2) - r.top;
        }

        return point;
    }


    /**
     * keeps the ImageView's bitmap in screen bounds... also the selection
     * rectangle, if existing
     */
    private void keepInBounds() {
        // used workstep document reference
        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

        // set the bounds for all existing rectangles first
        this.tempMatrix.set(this.matrix);
        // mappedRect is the page on screen under the current matrix. The translation that centers
        // or clamps it is computed once and then used for both the elements and the matrix.
        this.tempMatrix.mapRect(this.mappedRect, this.bitmapBounds);
        PointF pt = calculateTranslation(this.mappedRect, 0, 0);
        // setTranslate replaces the copied matrix, so tempMatrix is a pure shift. Screen
        // rectangles are already in screen space and only need the same shift as the page.
        this.tempMatrix.setTranslate(pt.x, pt.y);

        // used docref and page number
        SIGNificantDataPair<Integer, Integer> docRefAndPage = new SIGNificantDataPair<>(1, this.mBitmapIndex);
        if (workstepDocument != null) {
            docRefAndPage = workstepDocument.getDocRefAndPageNumberForDocumentIndex(this.mBitmapIndex);
        }

        if (this.parent != null) {
            // set all other rectangles
            if (this.parent.mRects != null) {
                // signature rectangle ...
                for (SignatureRectangle aktRect : this.parent.mRects) {
                    if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                        this.tempMatrix.mapRect(aktRect.getScreenRect(), aktRect.getScreenRect());
                    }
                }
            }
            if (this.parent.mPictureRects != null) {
                // ...picture rectangle ...
                for (PictureRectangle aktRect : this.parent.mPictureRects) {
                    if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                        this.tempMatrix.mapRect(aktRect.getScreenRect(), aktRect.getScreenRect());
                    }
                }
            }
            if (this.parent.mTextAnnotations != null) {
                // ...text annotations ...
                for (TextAnnotation aktRect : this.parent.mTextAnnotations) {
                    if (aktRect.mPage == (docRefAndPage.getValue() + 1) && aktRect.mDocRefNumber == docRefAndPage.getKey()) {
                        this.tempMatrix.mapRect(aktRect.mScreenRect);
                        this.tempMatrix.mapPoints(aktRect.mScreenPos);
                    }
                }
            }
            if (this.parent.mBackupTextAnno != null) {
                // ...the backup text annotation ...
                if (this.parent.mBackupTextAnno.mPage == (docRefAndPage.getValue() + 1) && this.parent.mBackupTextAnno.mDocRefNumber == docRefAndPage.getKey()) {
                    this.tempMatrix.mapRect(this.parent.mBackupTextAnno.mScreenRect);
                    this.tempMatrix.mapPoints(this.parent.mBackupTextAnno.mScreenPos);
                }
            }
            if (this.parent.mPdfFormsGroups != null) {
                // ...pdf form fields ...
                for (PdfFormsGroup formsGroup : this.parent.mPdfFormsGroups) {
                    for (PdfFormField formRect : formsGroup.getFormFields()) {
                        // Form fields carry a 0-based page index, unlike the 1-based pages of the
                        // other elements.
                        if (formRect.getPositionPageIndex() == docRefAndPage.getValue() &&
                                formRect.getDocRefNumber() == docRefAndPage.getKey()) {
                            this.tempMatrix.mapRect(formRect.getScreenRect(), formRect.getScreenRect());
                            this.tempMatrix.mapPoints(formRect.getScreenPos(), formRect.getScreenPos());
                        }
                    }
                }
            }

            if (this.parent.mReadingRects != null) {
                // ...and reading rectangle ...
                for (ReadingTaskRectangle aktRect : this.parent.mReadingRects) {
                    if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                        this.tempMatrix.mapRect(aktRect.getScreenRect(), aktRect.getScreenRect());
                    }
                }
            }
        }

        // now the matrix can be updated
        this.matrix.postTranslate(pt.x, pt.y);
        // The elements above were shifted first. The matrix gets the same translation last, so
        // both stay aligned.
        setImageMatrix(this.matrix);
    }

    /**
     * update the image view according to current matrix
     */
    private void refreshImage() {
        // calculate the correct zoom and translation factor
        this.tempMatrix.set(this.matrix);
        // Uses only the x scale of the matrix and scales the page bounds around the zoom pivot
        // without the current translation; only the resulting size matters. If the page then fits
        // in the view, or there is no usable bitmap, the view falls back to the full-page layout.
        float dx = getScaleFromMatrix(this.matrix);
        this.tempMatrix.setScale(dx, dx, this.zoomPivot.x, this.zoomPivot.y);
        this.tempMatrix.mapRect(this.mappedRect, this.bitmapBounds);

        // fit to screen
        if ((this.mappedRect.width() <= getWidth() && this.mappedRect.height() <= getHeight())
                ||
                this.bitmap == null
                ||
                this.bitmap.isRecycled()) {
            // the page fits into the view or there is no usable bitmap
            setImage(this.bitmap, ZoomMode.FullPage);
        }
    }


    /**
     * zooms the TouchImageView by delta, with the pivotal point being the
     * current zoom pivot
     *
     * @param delta zoom factor... can be bigger/smaller than 1
     */
    public void zoom(float delta) {
        // Every zoom path reads the parent's element lists, so without a parent nothing changes.
        if (this.parent == null) {
            return;
        }

        // delta is relative to the state at touch down, not to the previous call. Each pinch step
        // restarts from touchDownMatrix, so finger distances 200 -> 300 -> 250 pixels give deltas
        // 1.5 and then 1.25 of the touch-down scale.
        this.matrix.set(this.touchDownMatrix);

        // 1st check for any signature rects, picture rects or text annotations
        // we do not want to get that ruined by a general screen zoom... but only
        // by textview resizing
        boolean hasReadingRects;
        // Reading rectangles may be null. The other element lists are read directly below and must
        // not be null.
        hasReadingRects = true;
        if (this.parent.mReadingRects == null
                || this.parent.mReadingRects.size() <= 0) {
            hasReadingRects = false;
        }

        // With any element present, zooming must also move and scale those elements. A page
        // without elements only changes the matrix (else branch at the end).
        if (this.parent.mRects.size() > 0
                || this.parent.mPictureRects.size() > 0
                || this.parent.mTextAnnotations.size() > 0
                || this.parent.mPdfFormsGroups.size() > 0
                || hasReadingRects) {
            // A selected signature rectangle whose mPDF_X is -1 is resized by the pinch instead of
            // the page being zoomed. The page matrix stays at the touch-down state.
            if (this.parent.mAktRect.mSelected
                    && this.parent.mAktRect.mPDF_X == -1f) {
                this.tempMatrix.set(this.matrix);
                this.tempMatrix.setScale(delta, delta, this.zoomPivot.x, this.zoomPivot.y);
                this.tempScreenRect.set(this.parent.mAktRect.getScreenRect());
                this.tempOldScreenRect.set(this.parent.mAktRect.getOldScreenRect());
                // The candidate size is computed from the old screen rectangle saved at touch
                // down. It is applied only if it stays wholly inside the displayed page; otherwise
                // the rectangle keeps its last size.
                this.tempMatrix.mapRect(this.tempScreenRect, this.tempOldScreenRect);

                if (this.tempScreenRect.left >= this.displayRect.left
                        && this.tempScreenRect.top >= this.displayRect.top
                        && this.tempScreenRect.bottom <= this.displayRect.bottom
                        && this.tempScreenRect.right <= this.displayRect.right) {
                    // Scaling around the pivot in screen space is enough because the rectangle is
                    // already in screen coordinates. The matrix is restored right after.
                    this.matrix.setScale(delta, delta, this.zoomPivot.x, this.zoomPivot.y);
                    this.matrix.mapRect(this.parent.mAktRect.getScreenRect(), this.parent.mAktRect.getOldScreenRect());
                    this.matrix.set(this.touchDownMatrix);
                    invalidate();
                }
                // Returns in both cases, so the page does not zoom while such a rectangle is
                // selected.
                return;
            }

            // we handle two zooming types for the TouchImageView handling
            // picture rectangles
            //
            //      1) Adhoc, manually resizing the PictureRect
            //      2) Template based, auto-scaling, because background imagemode is not fullscreen
            if (this.parent.mPictureRect.mSelected
                    && this.parent.mPictureRect.isPictureAdhoc()
            ) {
                // manual zooming because it is an adhoc picture rectangle

                this.tempMatrix.set(this.matrix);
                this.tempMatrix.setScale(delta, delta, this.zoomPivot.x, this.zoomPivot.y);
                this.tempScreenRect.set(this.parent.mPictureRect.getScreenRect());
                this.tempOldScreenRect.set(this.parent.mPictureRect.getOldScreenRect());
                this.tempMatrix.mapRect(this.tempScreenRect, this.tempOldScreenRect);

                // Minimum on-screen edge for a resized adhoc picture rectangle: 75 pixels at scale
                // 1, for example 37.5 at scale 0.5 and 150 at scale 2.
                float minResizeWidthHeight = getScaleFactor() * 75f;
                if (this.tempScreenRect.left >= this.displayRect.left
                        && this.tempScreenRect.top >= this.displayRect.top
                        && this.tempScreenRect.bottom <= this.displayRect.bottom
                        && this.tempScreenRect.right <= this.displayRect.right
                        && this.tempScreenRect.width() > minResizeWidthHeight
                        && this.tempScreenRect.height() > minResizeWidthHeight
                ) {
                    // we let the rect grow/shrink, it is in reasonable size constraints
                    this.matrix.setScale(delta, delta, this.zoomPivot.x, this.zoomPivot.y);
                    this.matrix.mapRect(this.parent.mPictureRect.getScreenRect(), this.parent.mPictureRect.getOldScreenRect());
                    this.matrix.set(this.touchDownMatrix);

                    invalidate();
                }
                // As with the signature rectangle, the page does not zoom while an adhoc picture
                // rectangle is selected.
                return;
            }

            this.tempMatrix.set(this.matrix);
            // postScale on the touch-down matrix gives the page size the pinch would produce. Only
            // when that size exceeds the view are elements and page zoomed. In that case matrix
            // first holds a pure scale around the pivot, which moves every element from its old
            // screen rectangle to its zoomed one.
            this.tempMatrix.postScale(delta, delta, this.zoomPivot.x, this.zoomPivot.y);
            this.tempMatrix.mapRect(this.mappedRect, this.bitmapBounds);

            // fit to screen
            if (!(this.mappedRect.width() <= getWidth() && this.mappedRect.height() <= getHeight())) {
                // the elements are scaled from their touch down positions
                this.matrix.setScale(delta, delta, this.zoomPivot.x, this.zoomPivot.y);

                // used workstep document reference
                WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

                // used docref and page number
                SIGNificantDataPair<Integer, Integer> docRefAndPage = new SIGNificantDataPair<>(1, this.mBitmapIndex);
                if (workstepDocument != null) {
                    docRefAndPage = workstepDocument.getDocRefAndPageNumberForDocumentIndex(this.mBitmapIndex);
                }

                // set the bounds for all existing rectangles first
                // signature rectangle
                for (SignatureRectangle aktRect : this.parent.mRects) {
                    if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                        this.matrix.mapRect(aktRect.getScreenRect(), aktRect.getOldScreenRect());
                    }
                }
                // picture rectangle
                for (PictureRectangle aktRect : this.parent.mPictureRects) {
                    if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                        this.matrix.mapRect(aktRect.getScreenRect(), aktRect.getOldScreenRect());
                        if (this.parent.mPictureAnnotationSourceView != null) {
                            // In picture annotation mode, the source view showing the picture of
                            // the matching rectangle is re-fitted to the rectangle's new on-screen
                            // size.
                            if (this.parent.getActInputMode() == InputMode.PictureAnnotation &&
                                    aktRect.mId.equals(this.parent.mPictureAnnotationSourceView.getmPictureRectangleID())
                            ) {
                                float rightX = this.parent.mPictureAnnotationSourceView.getLeft() + this.parent.mPictureAnnotationSourceView.getRight() - this.parent.mPictureAnnotationSourceView.getLeft();
                                float bottomY = this.parent.mPictureAnnotationSourceView.getTop() + this.parent.mPictureAnnotationSourceView.getBottom() - this.parent.mPictureAnnotationSourceView.getTop();

                                float picRectWidth = aktRect.getScreenRect().right - aktRect.getScreenRect().left;
                                float picRectHeight = aktRect.getScreenRect().bottom - aktRect.getScreenRect().top;

                                float[] old = new float[9];
                                this.parent.mPictureAnnotationSourceView.pageMatrix.getValues(old);

                                Matrix matrix = new Matrix();
                                matrix.set(this.parent.mPictureAnnotationSourceView.pageMatrix);

                                // The branch is chosen by which cells of the source view's current
                                // matrix hold the scale and by their sign, i.e. by the picture's
                                // rotation. The new matrix keeps that rotation and only replaces
                                // scale and translation.
                                float[] mm = new float[9];

                                // The fractions pictureScaleX/Y saved at ACTION_POINTER_DOWN are
                                // turned back into pixels of the new rectangle size, e.g. 0.5 ×
                                // 300 pixels = 150 pixels.
                                float elemMatrix2 = this.parent.pictureScaleX * picRectWidth;
                                float elemMatrix5 = this.parent.pictureScaleY * picRectHeight;

                                // landscape or portrait specific handling for textRect scale
                                if (old[Matrix.MSCALE_X] == 0 && old[Matrix.MSKEW_X] < 0) {
                                    // landscape

                                    // rotation
                                    mm[Matrix.MSCALE_X] = 0;
                                    mm[Matrix.MSKEW_X] = -(elemMatrix2 / this.parent.mPictureAnnotationSourceView.getBitmapWidth());
                                    // translation
                                    mm[Matrix.MTRANS_X] = elemMatrix2 + (picRectWidth * this.parent.pictureTranslateX);
                                    // rotation
                                    mm[Matrix.MSKEW_Y] = elemMatrix2 / (this.parent.mPictureAnnotationSourceView.getBitmapWidth());
                                    mm[Matrix.MSCALE_Y] = 0;
                                    // translation
                                    mm[Matrix.MTRANS_Y] = picRectHeight * this.parent.pictureTranslateY;
                                } else if (old[Matrix.MSCALE_X] < 0 && old[Matrix.MSKEW_X] == 0) {
                                    // portrait

                                    // rotation
                                    mm[Matrix.MSCALE_X] = -(elemMatrix2 / this.parent.mPictureAnnotationSourceView.getBitmapWidth());
                                    // translation
                                    mm[Matrix.MTRANS_X] = elemMatrix2 + (picRectWidth * this.parent.pictureTranslateX);
                                    // rotation
                                    mm[Matrix.MSKEW_Y] = 0;
                                    mm[Matrix.MSCALE_Y] = -(elemMatrix2 / this.parent.mPictureAnnotationSourceView.getBitmapWidth());
                                    // translation
                                    mm[Matrix.MTRANS_Y] = elemMatrix5 + (picRectHeight * this.parent.pictureTranslateY);
                                } else if (old[Matrix.MSCALE_X] == 0 && old[Matrix.MSKEW_X] > 0) {
                                    // reverse landscape

                                    // rotation
                                    mm[Matrix.MSCALE_X] = 0;
                                    mm[Matrix.MSKEW_X] = elemMatrix2 / (this.parent.mPictureAnnotationSourceView.getBitmapWidth());
                                    // translation
                                    mm[Matrix.MTRANS_X] = picRectWidth * this.parent.pictureTranslateX;
                                    // rotation
                                    mm[Matrix.MSKEW_Y] = -(elemMatrix2 / (this.parent.mPictureAnnotationSourceView.getBitmapWidth()));
                                    mm[Matrix.MSCALE_Y] = 0;
                                    // translation
                                    mm[Matrix.MTRANS_Y] = elemMatrix5 + (picRectHeight * this.parent.pictureTranslateY);
                                } else {
                                    // reverse portrait

                                    // rotation
                                    mm[Matrix.MSCALE_X] = elemMatrix2 / (this.parent.mPictureAnnotationSourceView.getBitmapWidth());
                                    mm[Matrix.MSKEW_X] = 0;
                                    // translation
                                    mm[Matrix.MTRANS_X] = picRectWidth * this.parent.pictureTranslateX;
                                    // rotation
                                    mm[Matrix.MSKEW_Y] = 0;
                                    mm[Matrix.MSCALE_Y] = elemMatrix2 / (this.parent.mPictureAnnotationSourceView.getBitmapWidth());
                                    // translation
                                    mm[Matrix.MTRANS_Y] = picRectHeight * this.parent.pictureTranslateY;
                                }
                                //
                                mm[Matrix.MPERSP_0] = 0;
                                mm[Matrix.MPERSP_1] = 0;
                                mm[Matrix.MPERSP_2] = 1;
                                // The bottom row is fixed to (0, 0, 1), so the result is an affine
                                // matrix.
                                matrix.setValues(mm);
                                // first zoom of MyTouchImageView
                                this.parent.mPictureAnnotationSourceView.pageMatrix.set(matrix);
                                this.parent.mPictureAnnotationSourceView.matrix.set(matrix);
                                this.parent.mPictureAnnotationSourceView.setImageMatrix(this.parent.mPictureAnnotationSourceView.pageMatrix);
                                this.parent.mPictureAnnotationSourceView.invalidate();
                            }
                        }
                    }
                }
                // reading rectangle
                if (this.parent.mReadingRects != null) {
                    for (ReadingTaskRectangle aktRect : this.parent.mReadingRects) {
                        if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                            this.matrix.mapRect(aktRect.getScreenRect(), aktRect.getOldScreenRect());
                        }
                    }
                }
                // text annotations
                for (TextAnnotation aktRect : this.parent.mTextAnnotations) {
                    if (aktRect.mPage == (docRefAndPage.getValue() + 1) && aktRect.mDocRefNumber == docRefAndPage.getKey()) {
                        aktRect.MapOldScreen2Screen(this.matrix);
                    }
                }
                // the pdf form fields
                for (PdfFormsGroup formsGroup : this.parent.mPdfFormsGroups) {
                    // for every form field
                    for (PdfFormField formRect : formsGroup.getFormFields()) {
                        // set bounds of signature field
                        if (formRect.getPositionPageIndex() == docRefAndPage.getValue() &&
                                formRect.getDocRefNumber() == docRefAndPage.getKey()) {
                            formRect.MapOldScreen2Screen(this.matrix);
                        }

                    }
                }

                // matrix held the pure element scale above, so the page matrix is rebuilt from the
                // touch-down state and then scaled. savedZoomMatrix keeps the result.
                this.matrix.set(this.touchDownMatrix);
                this.matrix.postScale(delta, delta, this.zoomPivot.x, this.zoomPivot.y);
                this.savedZoomMatrix.set(this.matrix);
            } else {
                // the page fits into the view, so we show the full page
                setImage(this.bitmap, ZoomMode.FullPage);
            }
        } else {
            // a page without any elements is just zoomed
            this.tempMatrix.set(this.matrix);
            // This fit test scales around the origin rather than the pivot, since only the
            // resulting size is compared.
            this.tempMatrix.postScale(delta, delta);
            this.tempMatrix.mapRect(this.mappedRect, this.bitmapBounds);

            // Zooming out past the fit size snaps back to the full-page layout instead of
            // shrinking further.
            if (this.mappedRect.width() <= getWidth() && this.mappedRect.height() <= getHeight()) {
                setImage(this.bitmap, ZoomMode.FullPage);
                return;
            }
            this.matrix.postScale(delta, delta, this.zoomPivot.x, this.zoomPivot.y);
            this.savedZoomMatrix.set(this.matrix);
        }
    }

    /**
     * returns the aspect ratio of the picture annotation source bitmap
     *
     * @return the ratio, or 1 without a parent
     */
    public float getZoomFactor() {
        // When a parent exists, its mPictureAnnotationSourceView must be set. If the
        // width-to-height ratio comes out as 0, the inverse ratio is returned instead.
        float zoomFactor = 1;
        if (this.parent != null) {
            zoomFactor = this.parent.mPictureAnnotationSourceView.getBitmapWidth() / this.parent.mPictureAnnotationSourceView.getBitmapHeight();
            if (zoomFactor == 0) {
                zoomFactor = this.parent.mPictureAnnotationSourceView.getBitmapHeight() / this.parent.mPictureAnnotationSourceView.getBitmapWidth();
            }
        }

        return zoomFactor;
    }

    /**
     * zoom into the photo
     */
    public void zoomIn() {
        // All reference matrices are set to the current state, so zoom(1.5f) scales relative to
        // what is shown now.
        this.touchDownMatrix.set(this.matrix);
        this.baseMatrix.set(this.matrix);
        this.savedZoomMatrix.set(this.matrix);

        if (this.parent != null) {
            // The element look-ups are called with (-1, -1), a position outside the view. Form
            // fields save their screen rectangles as old ones, so zoom can scale them from there.
            this.parent.FindAktRect(-1, -1);
            this.parent.findPictureRect(-1, -1);
            this.parent.FindAktTextAnnotation(-1, -1);
            this.parent.SaveScreen2OldScreen4AllPdfFormFields();
            this.parent.FindAktPdfFormField(-1, -1);
            // Button zooms pivot on the view center. zoom does nothing without a parent, so the
            // pivot is only set together with the parent calls.
            this.zoomPivot.set(getWidth() / 2, getHeight() / 2);
            this.parent.FindAktReadingTask(-1, -1);
        }
        // One step multiplies the scale by 1.5. zoomOut uses 1/1.5, so an in-out pair returns to
        // the same scale before the bounds correction.
        zoom(1.5f);

        setImageMatrix(this.matrix);
        // Shifts the zoomed page back to the view borders, or centers it when it is smaller than
        // the view.
        keepInBounds();
    }

    /**
     * zoom out of the photo
     */
    public void zoomOut() {
        // and set current states as reference states
        this.touchDownMatrix.set(this.matrix);
        this.baseMatrix.set(this.matrix);
        this.savedZoomMatrix.set(this.matrix);

        if (this.parent != null) {
            this.parent.FindAktRect(-1, -1);
            this.parent.findPictureRect(-1, -1);
            this.parent.FindAktTextAnnotation(-1, -1);
            this.parent.SaveScreen2OldScreen4AllPdfFormFields();
            this.parent.FindAktPdfFormField(-1, -1);
            this.zoomPivot.set(getWidth() / 2, getHeight() / 2);
            this.parent.FindAktReadingTask(-1, -1);
        }
        // Mirror of zoomIn. A step that would leave the page smaller than the view ends in the
        // full-page layout.
        zoom(1 / 1.5f);

        setImageMatrix(this.matrix);
        keepInBounds();
    }


    public void CreateNewDefaultSignRect() {
        // The new signature rectangle is centered on the view center.
        createNewSigRect(getScreenToDocMatrix(), getWidth() / 2, getHeight() / 2);
        setImageMatrix(this.matrix);
    }

    /**
     * x and y are document positions in points. They are converted to bitmap pixels at mDPI and
     * then to screen positions, because createNewSigRect expects a screen point.
     */
    public void CreateNewSignRectOnDocument(float x, float y) {
        // the given position is in points on the document, so we map it
        // to screen coordinates first
        Matrix invertScreenMatrix = getScreenToDocMatrix();
        float usedX = Calculate.Points2Pixel(x, this.mDPI);
        float usedY = Calculate.Points2Pixel(y, this.mDPI);
        float[] pt = new float[2];
        this.matrix.mapPoints(pt, new float[]{usedX, usedY});

        createNewSigRect(invertScreenMatrix, pt[0], pt[1]);
        setImageMatrix(this.matrix);
    }

    public void createNewSignRectOnScreen(float x, float y) {
        Matrix invertScreenMatrix = getScreenToDocMatrix();

        createNewSigRect(invertScreenMatrix, x, y);
        setImageMatrix(this.matrix);
    }

    /**
     * invertScreenMatrix maps screen to bitmap pixels, and (x, y) is the screen point the new
     * rectangle is centered on. The rectangle becomes the parent's mAktRect, unselected, and is
     * appended to mRects.
     */
    public void createNewSigRect(Matrix invertScreenMatrix, float x, float y) {
        if (this.parent == null) {
            return;
        }
        // before adding any new signature rect: ensure that document has been downloaded already
        if (showNotReadyIfNeeded()) {
            // A pending request to place a rectangle is dropped, so the next tap does not try
            // again.
            if (this.parent != null)
                this.parent.mCreateNewAktRect = false;

            return;
        }

        float[] pt = new float[2];
        invertScreenMatrix.mapPoints(pt, new float[]{x, y});

        // Size scales with the bitmap DPI: 236 × 110 at 100 DPI, e.g. 354 × 165 pixels at 150 DPI
        // (2.36 × 1.10 inches).
        float width = (236 * this.mDPI) / 100;
        float height = (this.mDPI * 110) / 100;

        // to save time, we create the points already
        float startX = pt[0] - (width / 2);
        float startY = pt[1] - (height / 2);
        float endX = pt[0] + (width / 2);
        float endY = pt[1] + (height / 2);

        this.parent.mAktRect = new SignatureRectangle();
        this.parent.mAktRect.mParamsBundle = new Bundle();

        // keep the rectangle inside the top and left page border
        if (startX < 0) {
            // The size is kept by moving the far edge to width or height.
            startX = 0;
            endX = width;
        }
        if (startY < 0) {
            startY = 0;
            endY = height;
        }
        // OK, save results ...
        this.parent.mAktRect.getDocRect().set(startX, startY, endX, endY);
        // check if new signature lies in actual bitmap bounds
        if (!this.bitmapBounds.contains(this.parent.mAktRect.getDocRect())) {
            // no? so move it to lie in it...
            float deltaX = this.bitmapBounds.right - this.parent.mAktRect.getDocRect().right;
            // Overflow on the right or bottom shifts the whole rectangle back by the overflow. For
            // example, right = 1300 on a page 1240 wide moves it 60 pixels left.
            float deltaY = this.bitmapBounds.bottom - this.parent.mAktRect.getDocRect().bottom;

            if (deltaX < 0) {
                this.parent.mAktRect.getDocRect().right = this.parent.mAktRect.getDocRect().right + deltaX;
                this.parent.mAktRect.getDocRect().left = this.parent.mAktRect.getDocRect().left + deltaX;
            }
            if (deltaY < 0) {
                this.parent.mAktRect.getDocRect().bottom = this.parent.mAktRect.getDocRect().bottom + deltaY;
                this.parent.mAktRect.getDocRect().top = this.parent.mAktRect.getDocRect().top + deltaY;
            }
        }

        this.parent.mAktRect.mIsCompleted = false;
        this.parent.mAktRect.mIsEnabled = true;

        // Adhoc ids are 'adhoc_' followed by the current time in milliseconds.
        this.parent.mAktRect.mId = "adhoc_" + Long.toString(System.currentTimeMillis());
        this.parent.mAktRect.mParamsBundle.putString("positioning", "onPage");
        this.parent.mAktRect.mParamsBundle.putString("sigType", "BiometricSignature");
        this.parent.mAktRect.mParamsBundle.putString("bio", "0");
        SIGNificantDataPair<Integer, Integer> docRefAndPage =
                WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(this.mBitmapIndex);
        // The docref lookup requires a workstep document. The stored page is 1-based.
        this.parent.mAktRect.setPage(docRefAndPage.getValue() + 1);
        this.parent.mAktRect.setDocRefNumber(docRefAndPage.getKey());
        this.parent.mAktRect.mSelected = false;
        // The screen rectangle is derived from the document rectangle with the current matrix, so
        // it can be drawn right away.
        this.matrix.mapRect(this.parent.mAktRect.getScreenRect(), this.parent.mAktRect.getDocRect());

        // save this rect in memory!
        this.parent.mRects.add(this.parent.mAktRect);
        invalidate();

        // update thumbnails
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();

        // In the standalone app with the preference for adhoc signatures as tasks set, the
        // navigation drawer is updated in task list mode.
        if (AppContext.isStandaloneApp()) {
            if (AppContext.mPreferences.getBoolean(
                    AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask),
                    AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks))) {
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
            }
        }
    }


    public void createNewPictureRectOnScreen(float x, float y) {
        Matrix invertScreenMatrix = getScreenToDocMatrix();

        createNewPictureRect(invertScreenMatrix, x, y);
        setImageMatrix(this.matrix);
    }

    public void createNewPictureRect(Matrix invertScreenMatrix, float x, float y) {
        if (this.parent == null) {
            return;
        }

        // before adding any new picture rect: ensure that document has been downloaded already
        if (showNotReadyIfNeeded()) {
            if (this.parent != null)
                this.parent.mCreateNewPictureRect = false;

            return;
        }

        float[] pt = new float[2];
        invertScreenMatrix.mapPoints(pt, new float[]{x, y});

        // A square of 1.5 inches at the bitmap DPI, e.g. 225 × 225 pixels at 150 DPI.
        float width = (this.mDPI * 150) / 100;
        float height = (this.mDPI * 150) / 100;

        // to save time, we create the points already
        float startX = pt[0] - (width / 2);
        float startY = pt[1] - (height / 2);
        float endX = pt[0] + (width / 2);
        float endY = pt[1] + (height / 2);

        this.parent.mPictureRect = new PictureRectangle();

        // set min and max resolution
        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            if (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null) {
                PictureAnnotationTaskInfo pictureAnnotationTaskInfo = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPicturesInfo;
                if (pictureAnnotationTaskInfo != null) {
                    // Resolution and color depth limits come from the workstep's picture task
                    // info. They keep the PictureRectangle defaults when that info is missing.
                    this.parent.mPictureRect.mMinResolution = pictureAnnotationTaskInfo.mMinResolution;
                    this.parent.mPictureRect.mMaxResolution = pictureAnnotationTaskInfo.mMaxResolution;
                    this.parent.mPictureRect.mColorDepth = pictureAnnotationTaskInfo.mColorDepth;
                }
            }
        }

        // keep the rectangle inside the top and left page border
        if (startX < 0) {
            startX = 0;
            endX = width;
        }
        if (startY < 0) {
            startY = 0;
            endY = height;
        }
        // OK, save results ...
        this.parent.mPictureRect.getPictureRect().set(startX, startY, endX, endY);
        // check if new pictureRect lies in actual bitmap bounds
        if (!this.bitmapBounds.contains(this.parent.mPictureRect.getPictureRect())) {
            // no? so move it to lie in it...
            float deltaX = this.bitmapBounds.right - this.parent.mPictureRect.getPictureRect().right;
            float deltaY = this.bitmapBounds.bottom - this.parent.mPictureRect.getPictureRect().bottom;

            if (deltaX < 0) {
                this.parent.mPictureRect.getPictureRect().right = this.parent.mPictureRect.getPictureRect().right + deltaX;
                this.parent.mPictureRect.getPictureRect().left = this.parent.mPictureRect.getPictureRect().left + deltaX;
            }
            if (deltaY < 0) {
                this.parent.mPictureRect.getPictureRect().bottom = this.parent.mPictureRect.getPictureRect().bottom + deltaY;
                this.parent.mPictureRect.getPictureRect().top = this.parent.mPictureRect.getPictureRect().top + deltaY;
            }
        }

        // The index is the list size before adding, i.e. the position the rectangle gets in
        // mPictureRects.
        this.parent.mPictureRect.mIndex = this.parent.mPictureRects.size();
        this.parent.mPictureRect.mIsCompleted = false;
        this.parent.mPictureRect.mIsEnabled = true;
        // Id is 'adhoc_', the index and the time in milliseconds; index 2 gives 'adhoc_2' followed
        // by the digits of the time.
        this.parent.mPictureRect.mId = "adhoc_" + this.parent.mPictureRect.mIndex + Long.toString(System.currentTimeMillis());
        // Only adhoc picture rectangles are moved and resized by touch and pinch.
        this.parent.mPictureRect.mIsAdhoc = true;

        SIGNificantDataPair<Integer, Integer> docRefAndPage =
                WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(this.mBitmapIndex);
        this.parent.mPictureRect.setPage(docRefAndPage.getValue() + 1);
        this.parent.mPictureRect.setDocRefNumber(docRefAndPage.getKey());
        this.parent.mPictureRect.mSelected = false;
        this.matrix.mapRect(this.parent.mPictureRect.getScreenRect(), this.parent.mPictureRect.getPictureRect());

        // save this rect in memory!
        this.parent.mPictureRects.add(this.parent.mPictureRect);
        invalidate();

        // update thumbnails
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();

        if (AppContext.isStandaloneApp()) {
            if (AppContext.mPreferences.getBoolean(
                    AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask),
                    AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks))) {
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
            }
        }
    }


    /**
     * keepSelected keeps the annotation current after a valid save. hideEditText also allows
     * saving the unchanged default text, and it skips refreshing the other annotations.
     * hideTextAnnotationBar closes the editor bar at the end. Nothing happens without a parent,
     * without documents, or while the bar is hidden.
     */
    public void saveTextAnnotation(boolean keepSelected, boolean hideEditText, boolean hideTextAnnotationBar) {
        if (this.parent == null) {
            return;
        }

        if (!this.parent.hasDocuments()) {
            return;
        }

        // we have nothing to save if the text editor is not on screen!
        if (this.parent.textAnnotationBar.getVisibility() != View.VISIBLE)
            return;

        // the ordering here might be important...
        // is the actual screen matrix always the right one, even if this is not the
        // selected view?
        Matrix screenToDocMatrix = new Matrix();
        // The inverse is taken before anything changes and becomes the document matrix of the
        // saved annotation.
        this.matrix.invert(screenToDocMatrix);

        boolean emptyText = false;
        // Text equal to the default placeholder counts as empty.
        if (this.parent.mTextinput.getText().toString().equals(AppContext.mResources.getString(R.string.default_textannotation_text))) {
            emptyText = true;
        }
        // Saved when the text is allowed, or when the placeholder is kept while the editor is
        // being hidden.
        if (TextAnnotation.check4AllowedText(this.parent.mTextinput.getText().toString()) || (emptyText && hideEditText)) {
            TextAnnotation annotation;

            if (this.parent.isAktTextAnnotationSelected()) {
                annotation = this.parent.mAktTextAnno;
                this.parent.sanitizeTextAnnotation(annotation);
            } else {
                // this is where we need to check the string for usable XML
                this.parent.mTextinput.setText(CheckString.check4XMLCharacters(this.parent.mTextinput.getText().toString()));
                // A new annotation's text first goes through the XML character check, and the
                // editor shows the checked text. The annotation is created at the touch-down
                // point. If creation is refused, e.g. while the document is not ready, the method
                // stops without further changes.
                annotation = createTextAnnotationAtTouch(this.parent.mTextinput.getText().toString());
                if (annotation == null) {
                    return;
                }
                this.parent.mTextAnnotations.add(annotation);
            }

            annotation.mDocmatrix = screenToDocMatrix;
            annotation.generateAllTextRects();
        }

        // An invalid current annotation is removed unless the editor is being hidden.
        if (this.parent.mAktTextAnno.mValid || hideEditText) {
            if (!keepSelected) {
                this.parent.unsetAktTextAnnotation();
            }
        } else {
            this.parent.removeAktTextAnnotation(true);
        }

        // just make sure all the other text positions are updated...
        if (!hideEditText) {
            this.parent.updateTextAnnotations(null, null, getAktBitmapIndex());
        }

        // The backup annotation is dropped after every save.
        this.parent.mBackupTextAnno = null;

        if (hideTextAnnotationBar) {
            this.parent.hideEditTextAnnotation();
        }

        invalidate();
    }

    TextAnnotation createTextAnnotationAtTouch(String text) {
        return createNewTextAnnotationOnScreen(text, this.touchDownPoint.x, this.touchDownPoint.y);
    }

    /**
     * Returns null without a parent, before the document is ready, or without a bitmap. Otherwise
     * the annotation becomes the parent's current one but is not added to mTextAnnotations;
     * callers add it.
     */
    public TextAnnotation createNewTextAnnotationOnScreen(String text, float pos_x, float pos_y) {
        // used document
        SIGNificantDataPair<Integer, Integer> docRefAndPage;

        TextAnnotation textAnnotation;

        if (this.parent == null) {
            return null;
        }

        // before adding any new text annotation: ensure that document has been downloaded already
        if (showNotReadyIfNeeded()) {
            return null;
        }

        if (this.bitmap == null) {
            return null;
        }

        Matrix invertScreenMatrix = new Matrix();
        this.matrix.invert(invertScreenMatrix);

        // 0.) update all elements with our actual matrix...
        SIGNificantLog.d("TouchImageView, createNewTextAnnotation, rufe removeAllInvalidTextAnnotations");
        // All existing annotations are brought up to date with the current inverse matrix before
        // the new one is set up.
        this.parent.updateTextAnnotations(invertScreenMatrix, null, getAktBitmapIndex());

        // 1.) create new TextAnnotation with given text
        //     or the default text
        String usedText;
        // A null or disallowed text gets the default placeholder text.
        if (TextAnnotation.check4AllowedText(text)) {
            usedText = text;
        } else {
            usedText = AppContext.mResources.getString(R.string.default_textannotation_text);
        }
        textAnnotation = new TextAnnotation(usedText);

        // 2.) setup the 'supplementary' information like page number and such

        // used docref and page number
        docRefAndPage = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(this.mBitmapIndex);

        // Requires a workstep document. The page is stored 1-based.
        textAnnotation.mPage = docRefAndPage.getValue() + 1;
        textAnnotation.mDocRefNumber = docRefAndPage.getKey();

        // set the points Factor
        textAnnotation.setPointsFactor(Calculate.getPixel2PointsFactor(this.mDPI));
        SIGNificantLog.d("TouchImageView, createNewTextAnnotation, PointsFactor " + String.valueOf(textAnnotation.getPointsFactor()) + " gespeichert!");
        textAnnotation.mIsEnabled = true;

        // set doc height
        textAnnotation.mDocHeight = this.bitmap.getHeight();

        // we save the textAnnotation into
        // the parent
        this.parent.setAktTextAnnotation(textAnnotation);

        // 3.) update the paint with all textAnnotation interface components information
        //     and save them into the textAnnotation
        int[] colorPallette = getResources().getIntArray(R.array.color_palette_predefined_colors);
        // The font color spinner position indexes the predefined palette, so both must have the
        // same order and length.
        textAnnotation.mPaint.setColor(colorPallette[this.parent.fontColorSpinner.getSelectedItemPosition()]);

        // The font size spinner holds point sizes as text. The size is stored in bitmap pixels at
        // mDPI and drawn at that size times the current scale, e.g. 25 pixels at scale 0.8 draws
        // at 20 pixels.
        textAnnotation.mDocTextSize = Calculate.Points2Pixel(Integer.valueOf(this.parent.fontSizeSpinner.getSelectedItem().toString()), this.mDPI);
        textAnnotation.mOldScreenTextSize = textAnnotation.mDocTextSize * getScaleFromMatrix(this.matrix);
        textAnnotation.mPaint.setTextSize(textAnnotation.mOldScreenTextSize);

        // 4.) set the default position to the touched position
        // screen position
        if ((pos_x > 0) && (pos_y > 0)) {
            // Both coordinates must be positive. Otherwise, including the initial (-1, -1) touch
            // point, the annotation starts at the view center.
            textAnnotation.mScreenPos[0] = pos_x;
            textAnnotation.mScreenPos[1] = pos_y;
        } else {
            textAnnotation.mScreenPos[0] = getWidth() / 2;
            textAnnotation.mScreenPos[1] = getHeight() / 2;
        }
        textAnnotation.mDocmatrix = invertScreenMatrix;

        // 5.) set the correct font names for serialization and -baking
        textAnnotation.mTypefaceString = (String) this.parent.mTextinput.getTag(R.id.TypefaceFontName);
        // just to be secure :)
        if (textAnnotation.mTypefaceString == null) {
            // Fallback when the text input carries no font tag: the name at the font spinner
            // position.
            textAnnotation.mTypefaceString = getResources().getStringArray(R.array.font_namesValuesArray)[this.parent.fontSpinner.getSelectedItemPosition()];
        }

        // here we get the simple string for the font families directly
        // we access our plain values array here!
        textAnnotation.mFontfamilyName = (String) this.parent.mTextinput.getTag(R.id.FontfamilyName);
        // just to be secure :)
        if (textAnnotation.mFontfamilyName == null) {
            textAnnotation.mFontfamilyName = this.parent.resources.getStringArray(R.array.font_familynameValuesArray)[this.parent.fontSpinner.getSelectedItemPosition()];
        }

        boolean boldEnabled = false;
        // Bold and italic are read from the style of the toggle buttons' own typefaces.
        if ((this.parent != null) &&
                (this.parent.boldButton != null) && // should not be null if the app runs...
                (this.parent.boldButton.getTypeface() != null) &&
                (this.parent.boldButton.getTypeface().isBold())) {
            boldEnabled = true;
        }
        boolean italicEnabled = false;
        if ((this.parent != null) &&
                (this.parent.italicButton != null) && // should not be null if the app runs...
                (this.parent.italicButton.getTypeface() != null) &&
                (this.parent.italicButton.getTypeface().isItalic())) {
            italicEnabled = true;
        }
        Typeface typeface = Fonts.getFontFromFontFamilyName(textAnnotation.mFontfamilyName, boldEnabled, italicEnabled);
        textAnnotation.mPaint.setTypeface(typeface);

        textAnnotation.mPaint.setTextAlign(Paint.Align.LEFT);

        return textAnnotation;
    }
    ////region It's drawing time!

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a parent nothing is drawn, not even the page bitmap. displayRect is refreshed on
        // each draw and then read by the touch handling, zoom and bounds checks.
        if (this.parent == null) {
            // no parent... do not draw anything!
            return;
        }

        // let the imageview handle its drawing business...
        super.onDraw(canvas);

        // our local InputMode variable for this onDraw call
        InputMode aktInputMode = this.parent.getActInputMode();

        // update our display rectangle
        this.matrix.mapRect(this.displayRect, this.bitmapBounds);

        // used workstep document reference
        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

        // used docref and page number
        SIGNificantDataPair<Integer, Integer> docRefAndPage = new SIGNificantDataPair<>(1, this.mBitmapIndex);
        // Without a workstep document, docref 1 and the bitmap index as page index are used.
        if (workstepDocument != null) {
            docRefAndPage = workstepDocument.getDocRefAndPageNumberForDocumentIndex(this.mBitmapIndex);
        }

        // the preparation for drawing this page, including all rectangles,
        // pdf form fields, text annotations etc., is done here...
        Draw.prepareBackgroundImage(canvas,
                null,
                docRefAndPage.getValue(),
                docRefAndPage.getKey(),
                this.matrix,
                aktInputMode,
                this.parent.mPdfFormsGroups, // e. g. PDF AcroForms
                this.parent.mTextAnnotations, // e. g. Text-Annotations
                this.parent.mRects, // e. g. Signature-Rectangles
                this.parent.mPictureRects, // e. g. Picture rectangles
                this.parent.mPictureAnnotationSourceView, // e. g.picture for annotation sourceView
                this.parent.mReadingRects, // e. g. Reading rects
                this.parent.getAktPdfFormField(), // e. g. active PDF AcroForm field
                this.parent.formFillingEditText, // e. g. edittext for form filling
                this.parent.mTextinput, // e. g. the normal text annotation edittext
                FreehandAnnotationHandler.sharedInstance().getCurrentFreehandAnnotations()); // e. g. all freehand annotations

    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        // First layout (old size 0 × 0): the page is rebuilt with the current zoom mode now that
        // the view has a size. initialZoom is only logged.
        if (oldw == 0 && oldh == 0) {
            // first run...
            // since the onSizeChanged has not all surrounding information at first run
            // of the view, we have to rebuild the whole image here
            boolean initialZoom = !this.matrix.equals(this.initialMatrix);
            SIGNificantLog.d("onSizeChanged ... starting with initialZoom: " + Boolean.toString(initialZoom));
            setImage(this.bitmap, this.mAktZoomMode);
            return;
        } else {
            // During form filling with an active field on this page, navigation to it is deferred
            // by 750 ms and the method returns here. The bounds and fit checks then run inside the
            // runnable.
            if (FormFillingHandler.sharedInstance().isFormFillingModeActive()) {
                final PdfFormField activeField = FormFillingHandler.sharedInstance().getActiveFormField();
                if (activeField != null) {
                    if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                        SIGNificantDataPair<Integer, Integer> docRefAndPage
                                = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(this.mBitmapIndex);
                        if (activeField.getDocRefNumber() == docRefAndPage.getKey() &&
                                activeField.getPositionPageIndex() == docRefAndPage.getValue()) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    navigateToRect(activeField.getScreenRect());
                                    keepInBounds();
                                    refreshImage();
                                }
                            };

                            // A Handler created without a looper binds to the calling thread's
                            // looper, so the runnable runs on the thread of this size change.
                            Handler handler = new Handler();
                            handler.postDelayed(runnable, 750);
                            return;
                        }
                    } else {
                        keepInBounds();
                    }
                } else {
                    // nothing selected... just adjust the view
                    keepInBounds();
                }
            } else {
                // A selected text annotation is only brought into view when it is not visible;
                // navigation is not forced.
                if (this.parent != null && this.parent.isAktTextAnnotationSelected()) {
                    TextAnnotation textAnnotation = this.parent.mAktTextAnno;
                    navigateToRect(textAnnotation.mScreenRect, false);
                } else {
                    // adjust the view
                    keepInBounds();
                }
            }
        }
        // Reached for all later size changes except the deferred form filling case.
        refreshImage();
    }

    // sets the page bitmap and applies the given zoom mode
    public void setImage(Bitmap bmp, ZoomMode zoomMode) {
        // check for null or recycled bitmap
        if (bmp == null || (bmp != null && bmp.isRecycled())) {
            // A missing or recycled bitmap is rebuilt from mBitmapRef. If that fails too, the view
            // is left unchanged.
            Bitmaps.dumpBitmap(bmp);
            Canvas canvas = new Canvas();
            bmp = Draw.prepareBackgroundCanvas(canvas, this.mBitmapRef);
            if (bmp == null) {
                return;
            }
        }

        // we start with the existing scale, it stays for the FullKeep zoom mode
        float dx = getScaleFromMatrix(this.matrix);

        // and we set our local bitmap object
        Bitmap oldBitmap = this.bitmap;
        // The previous bitmap is released when it is replaced. this.bitmap already holds bmp when
        // setImageBitmap runs, so the override below does not release it a second time.
        if (oldBitmap != bmp) {
            // if it is unequal we kill it...
            Bitmaps.dumpBitmap(oldBitmap);

            // ... and can add the other one
            this.bitmap = bmp;
        }

        // we set the image in the image view.
        setImageBitmap(this.bitmap);

        // directly reset the matrix if we do not keep the zoom
        if (zoomMode != ZoomMode.FullKeep) {
            // Every mode except FullKeep starts from identity. FullKeep keeps the current scale
            // and translation.
            this.matrix.reset();
        }
        setImageMatrix(this.matrix);

        // we center the image and set a white background if we work with an empty page
        // because there is no image to preview
        if (this.parent != null && this.parent.mBackgroundImageType == BackgroundImageType.Idle) {
            // Idle pages are centered without matrix scaling, on white.
            setScaleType(ScaleType.CENTER);
            setBackgroundColor(Color.WHITE);
        } else {
            // in all other cases we use the MATRIX handling for the photo
            setScaleType(ScaleType.MATRIX);
            // we set our default color
            setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.touchimageview_background));
        }

        // we have to set our bitmap bounds properly
        this.bitmapBounds.left = 0;
        // Page bounds are in bitmap pixels with the origin at the top left. They are the source
        // for displayRect and every bounds check.
        this.bitmapBounds.top = 0;
        this.bitmapBounds.right = bmp.getWidth();
        this.bitmapBounds.bottom = bmp.getHeight();

        this.bitmapSize.x = bmp.getWidth();
        this.bitmapSize.y = bmp.getHeight();

        int usedHeight = getHeight();
        int usedWidth = getWidth();
        // Before layout the view has no size. The measured size is used instead, then the parent's
        // display size.
        if (usedWidth <= 0 || usedHeight <= 0) {
            usedWidth = getMeasuredWidth();
            if (usedWidth > 0) {
                usedHeight = getMeasuredHeight();
                if (usedHeight <= 0) {
                    if (this.parent != null && this.parent.displayMetrics != null) {
                        usedHeight = this.parent.displayMetrics.heightPixels;
                        usedWidth = this.parent.displayMetrics.widthPixels;
                    }
                }
            } else {
                usedHeight = this.parent.displayMetrics.heightPixels;
                usedWidth = this.parent.displayMetrics.widthPixels;
            }
        }

        // and calculate what we need to fill the screen
        float scaleWidth = (float) usedWidth / bmp.getWidth();
        float scaleHeight = (float) usedHeight / bmp.getHeight();

        // now handle all given zoom modes
        if (zoomMode != ZoomMode.FullKeep) {
            // FullPage and null use the smaller ratio so the whole page fits. For example, view
            // 1080 × 1920 and bitmap 1240 × 1754 give 0.871 (width) and 1.095 (height), so 0.871
            // is used. Modes not listed below fit the same way.
            if (zoomMode == ZoomMode.FullPage || zoomMode == null) {
                if (scaleHeight >= scaleWidth) {
                    dx = scaleWidth;
                } else {
                    dx = scaleHeight;
                }

                // generate special subset for full-page zoom mode also
                if (AppMembers.sDocumentView != null) {
                    if (AppMembers.sDocumentView.mPictureAnnotationSourceView != null) {
                        // The full-page scale is handed to the picture annotation source view of
                        // the document view.
                        AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScale = dx;
                    }
                }
            } else if (zoomMode == ZoomMode.Fit2Width) {
                dx = scaleWidth;
            } else if (zoomMode == ZoomMode.Fit2Height) {
                dx = scaleHeight;
            } else if (scaleHeight >= scaleWidth) {
                dx = scaleWidth;
            } else {
                dx = scaleHeight;
            }
        }

        this.touchDownMatrix.set(this.matrix);
        if (zoomMode != ZoomMode.FullKeep) {
            this.matrix.postScale(dx, dx);
            setImageMatrix(this.matrix);
        }

        // set the picture translation to get the picture centered in screen
        float deltaY = usedHeight - (dx * bmp.getHeight());
        // Centering offsets for the scaled page. In the example above, (1080 - 0.871 × 1240) / 2 =
        // 0 and (1920 - 0.871 × 1754) / 2 ≈ 196.
        float deltaX = usedWidth - (dx * bmp.getWidth());

        deltaX = deltaX / 2;
        deltaY = deltaY / 2;

        // now we post the translation for the matrix
        this.touchDownMatrix.set(this.matrix);
        if (zoomMode != ZoomMode.FullKeep) {
            this.matrix.postTranslate(deltaX, deltaY);
        }

        // now, if we have pdf form fields, text annotations or
        // signature rectangles in this bitmap, we need to update their position and size
        // according to the new page... we use the doc coords as
        // a reference here!
        if (this.mBitmapRef != null) {
            // Positions of all elements on this page are rebuilt from document coordinates with
            // the new matrix. drawMatrix is its inverse.
            Matrix drawMatrix = new Matrix();
            this.matrix.invert(drawMatrix);

            // used workstep document reference
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

            // used docref and page number
            SIGNificantDataPair<Integer, Integer> docRefAndPage = new SIGNificantDataPair<>(1, this.mBitmapIndex);
            if (workstepDocument != null) {
                docRefAndPage = workstepDocument.getDocRefAndPageNumberForDocumentIndex(this.mBitmapIndex);
            }

            if (this.parent != null) {
                // set all other rectangles
                if (this.parent.mRects != null) {
                    // Signature positions are converted from the workstep's reference corner
                    // (lower left if none is given) to the upper-left origin of the bitmap.
                    PositionReferenceCorner positionReferenceCorner = PositionReferenceCorner.Lower_Left;
                    if (WorkstepDocumentHandler.mWorkstepDocument != null &&
                            WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null &&
                            WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mSignaturesInfo != null &&
                            WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mPositionReferenceCorner != null) {
                        positionReferenceCorner = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mPositionReferenceCorner;
                    }
                    // signature rectangle ...
                    for (SignatureRectangle aktRect : this.parent.mRects) {
                        // Only rectangles with a PDF size are repositioned from points. The others
                        // keep their document rectangle.
                        if ((aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) &&
                                (aktRect.mPDF_Width > 0) && (aktRect.mPDF_Height > 0)) {
                            float x = Calculate.Points2Pixel(aktRect.mPDF_X, this.mDPI);
                            float y = Calculate.Points2Pixel(aktRect.mPDF_Y, this.mDPI);
                            float w = Calculate.Points2Pixel(aktRect.mPDF_Width, this.mDPI);
                            float h = Calculate.Points2Pixel(aktRect.mPDF_Height, this.mDPI);

                            PointF topLeftPos = Calculate.getUpdatedPositionForReferenceCorners(x, y, w, h, this.bitmap.getWidth(), this.bitmap.getHeight(),
                                    positionReferenceCorner, PositionReferenceCorner.Upper_Left);

                            RectF usedRect = new RectF(topLeftPos.x, topLeftPos.y, topLeftPos.x + w, topLeftPos.y + h);
                            aktRect.setDocRect(usedRect);
                        }
                        if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                            this.matrix.mapRect(aktRect.getScreenRect(), aktRect.getDocRect());
                            // The old screen rectangle is the base that later pans and zooms start
                            // from.
                            aktRect.getOldScreenRect().set(aktRect.getScreenRect());
                        }
                    }
                }
                // ...picture rectangle...
                if (this.parent.mPictureRects != null) {
                    for (PictureRectangle aktRect : this.parent.mPictureRects) {
                        // Picture rectangles are set from PDF points once, while their picture
                        // rectangle is still empty. y is flipped from the bottom-left PDF origin:
                        // with bitmap height 1754 and a top edge 500 pixels above the bottom, y =
                        // 1254.
                        if (aktRect.getPictureRect().isEmpty() && (aktRect.getDocRefNumber() == docRefAndPage.getKey()) &&
                                (aktRect.getPage() == (docRefAndPage.getValue() + 1)) &&
                                (aktRect.mPDF_Width > 0) && (aktRect.mPDF_Height > 0)) {
                            float x = Calculate.Points2Pixel(aktRect.mPDF_X, this.mDPI);
                            float y = this.bitmap.getHeight() - Calculate.Points2Pixel((aktRect.mPDF_Y + aktRect.mPDF_Height), this.mDPI);
                            float w = Calculate.Points2Pixel(aktRect.mPDF_Width, this.mDPI);
                            float h = Calculate.Points2Pixel(aktRect.mPDF_Height, this.mDPI);

                            RectF usedRect = new RectF(x, y, x + w, y + h);
                            aktRect.setPictureRect(usedRect);
                        }
                        if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                            this.matrix.mapRect(aktRect.getScreenRect(), aktRect.getPictureRect());
                            aktRect.getOldScreenRect().set(aktRect.getScreenRect());
                        }
                        // when zooming changes due to rotation and a picture interaction was done before
                        // then we need to update the bitmaps position and extend! This also needs
                        // to correspond in size to the resizing border rect!
                        if (!aktRect.getPictureRect().isEmpty()) {
                            if (AppMembers.sDocumentView.mPictureAnnotationSourceView.isBitmapSet()) {
                                // After a scale change, e.g. on rotation, the bitmap in the
                                // picture source view is zoomed by the ratio of new to old scale
                                // for the rectangle it belongs to, e.g. 1.2 / 0.8 = 1.5.
                                if (getScaleFactor() != 1) {
                                    if (AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld != 0) {
                                        if (getScaleFactor() != AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld) {
                                            String pictureRectangleID = AppMembers.sDocumentView.mPictureAnnotationSourceView.mOldPictureRectangleID;
                                            if (pictureRectangleID != null &&
                                                    AppMembers.sDocumentView.mPictureAnnotationSourceView.mOldPictureRectangleID.equals(aktRect.mId)
                                            ) {
                                                // zoom the bitmap in the picture annotation view
                                                float diffRelation = getScaleFactor() / AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld;
                                                AppMembers.sDocumentView.mPictureAnnotationSourceView.zoomAfterOrientationChanged(diffRelation);
                                                AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld = getScaleFactor();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // text annotations
                this.parent.updateTextAnnotations(drawMatrix, this.matrix, getAktBitmapIndex());

                // and finally all existing pdf form fields
                if (this.parent.mPdfFormsGroups != null) {
                    for (PdfFormsGroup formsGroup : this.parent.mPdfFormsGroups) {
                        // for every form field
                        for (PdfFormField formRect : formsGroup.getFormFields()) {
                            // set bounds of signature field
                            if (formRect.getPositionPageIndex() == docRefAndPage.getValue() &&
                                    formRect.getDocRefNumber() == docRefAndPage.getKey()) {
                                // keep both the docmatrix and the new display matrix up to date
                                formRect.setDocmatrix(drawMatrix);
                                // Form fields keep both the document matrix and the screen
                                // rectangles, and save the latter as old ones for later pans and
                                // zooms.
                                formRect.MapDoc2Screen(this.matrix);
                                formRect.SaveScreen2OldScreen();

                            }
                        }
                    }
                }

                // and finally all existing reading tasks
                if (this.parent.mReadingRects != null) {
                    // Reading rectangles use the reading task's reference corner (lower left by
                    // default). Otherwise they are handled like signature rectangles.
                    PositionReferenceCorner positionReferenceCorner;
                    if (WorkstepDocumentHandler.mWorkstepDocument != null &&
                            WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null &&
                            WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mReadingTaskInfo != null &&
                            WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mReadingTaskInfo.getPositionReferenceCorner() != null) {
                        positionReferenceCorner = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mReadingTaskInfo.getPositionReferenceCorner();
                    } else {
                        positionReferenceCorner = PositionReferenceCorner.Lower_Left;
                    }
                    for (ReadingTaskRectangle rect : this.parent.mReadingRects) {
                        if ((rect.getPage() == (docRefAndPage.getValue() + 1) && rect.getDocRefNumber() == docRefAndPage.getKey()) &&
                                ((rect.mPDF_Width > 0) && (rect.mPDF_Height > 0))) {

                            float x = Calculate.Points2Pixel(rect.mPDF_X, this.mDPI);
                            float y = Calculate.Points2Pixel(rect.mPDF_Y, this.mDPI);
                            float w = Calculate.Points2Pixel(rect.mPDF_Width, this.mDPI);
                            float h = Calculate.Points2Pixel(rect.mPDF_Height, this.mDPI);

                            PointF topLeftPos = Calculate.getUpdatedPositionForReferenceCorners(x, y, w, h, this.bitmap.getWidth(), this.bitmap.getHeight(),
                                    positionReferenceCorner, PositionReferenceCorner.Upper_Left);

                            RectF usedRect = new RectF(topLeftPos.x, topLeftPos.y, topLeftPos.x + w, topLeftPos.y + h);
                            rect.setDocRect(usedRect);
                        }
                        if (rect.getPage() == (docRefAndPage.getValue() + 1) && rect.getDocRefNumber() == docRefAndPage.getKey()) {
                            this.matrix.mapRect(rect.getScreenRect(), rect.getDocRect());
                            rect.getOldScreenRect().set(rect.getScreenRect());
                        }
                    }
                }
            }
        }


        // All reference matrices start from the final matrix, so the next pan or zoom is relative
        // to this layout.
        this.touchDownMatrix.set(this.matrix);
        setImageMatrix(this.matrix);

        this.baseMatrix.set(this.matrix);
        this.savedZoomMatrix.set(this.matrix);

        // we set the zoom mode for the page, but only, if we actually show a page
        if (zoomMode != ZoomMode.FullKeep) {
            // The zoom mode is only recorded for real pages. The first time it becomes FullPage;
            // later calls store the passed mode.
            if (this.mBitmapIndex >= 0 && this.mBitmapRef != null) {
                if (this.parent != null && this.parent.mBackgroundImageType != BackgroundImageType.Idle) {
                    if (this.mAktZoomMode == null) {
                        // we use the default
                        this.mAktZoomMode = ZoomMode.FullPage;
                    } else {
                        // we use the passed value
                        this.mAktZoomMode = zoomMode;
                    }
                }
            }
        }

        // and last, but not least: we keep the image ALWAYS inside page bounds
        keepInBounds();
    }


    /**
     * The scale of a rotated matrix sits in the skew cells. So the first positive value of scale
     * x, skew x and skew y is used, else scale y, as an absolute value. For a 90° rotation with
     * scale s (scale x 0, skew x -s, skew y s) this gives s.
     */
    public float getScaleFactor() {
        float scaleFactor = 1;
        float[] values = new float[9];
        this.matrix.getValues(values);

        // the first positive scale or skew value is the zoom, also for rotated matrices
        if (values[Matrix.MSCALE_X] > 0) {
            scaleFactor = values[Matrix.MSCALE_X];
        } else if (values[Matrix.MSKEW_X] > 0) {
            scaleFactor = values[Matrix.MSKEW_X];
        } else if (values[Matrix.MSKEW_Y] > 0) {
            scaleFactor = values[Matrix.MSKEW_Y];
        } else {
            scaleFactor = values[Matrix.MSCALE_Y];
        }

        if (scaleFactor < 0) {
            scaleFactor = -scaleFactor;
        }

        return scaleFactor;
    }

    /**
     * get the distance of the last two touch event points used for zooming
     *
     * @param event the touch event of the multitouch
     * @return the distance between the last two touch points
     */
    private float getPointerDistance(MotionEvent event) {
        // Needs at least two pointers and uses pointer indices 0 and 1; (0, 0) and (30, 40) are 50
        // apart.
        float zoomx = event.getX(0) - event.getX(1);
        float zoomy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((zoomx * zoomx) + (zoomy * zoomy));
    }


    /**
     * sets the mid touch point between two touch events
     *
     * @param point the point to save the midpoint in
     * @param event the motion event with the two pointers
     */
    private void setMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * get the X scale from the given matrix
     *
     * @param x the matrix from which to extract the scale value
     * @return the X scale of the matrix
     */
    public static float getScaleFromMatrix(Matrix x) {
        // get all the needed cells
        float[] values = new float[9];
        x.getValues(values);

        // Only the x scale cell is read, so a rotated matrix yields 0 here, unlike getScaleFactor.
        // A differing y scale is only logged.
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        if (scaleX != scaleY) {
            SIGNificantLog.d("TouchImageView, getScaleFromMatrix, WARNING! scaleX und scaleY sind nicht gleich. scaleX: " + String.valueOf(scaleX) + ", scaleY: " + String.valueOf(scaleY));
        }

        return scaleX;
    }

    /**
     * get the translation vector from the actual matrix
     *
     * @param x the matrix from which to extract the translation value
     * @return a PointF with x/y vector values
     */
    public static PointF getTranslationFromMatrix(Matrix x) {
        // get all the needed cells
        float[] values = new float[9];
        x.getValues(values);

        // the translation cells
        float kx = values[Matrix.MTRANS_X];
        float ky = values[Matrix.MTRANS_Y];

        return new PointF(kx, ky);
    }

    // we default the parameterized call
    public void navigateToRect(RectF rect) {
        this.navigateToRect(rect, true);
    }

    // we add the possibility to have a more granular navigation based
    // on user interaction...
    // if so, we want to keep the view stable, if no action is applied
    // to it!
    public void navigateToRect(RectF rect, boolean alwaysNavigateToRect) {
        // override pdf form field animation if one of the following states comes up...
        if (!alwaysNavigateToRect) {
            // Without forced navigation, a tap or drag in progress only gets the bounds
            // correction.
            if (this.state == TouchImageViewState.CLICK || this.state == TouchImageViewState.DRAG) {
                // we show the bitmap inside the frame if the user turns the device
                keepInBounds();
                // and update the view
                invalidate();

                return;
            }
        }

        if (this.parent == null) {
            return;
        }

        this.tempMatrix.set(this.matrix);

        // create the destination point
        int width = getWidth(); // screen width
        int height = getHeight(); // screen height
        // where our navigation should go to
        float pos_x = width / 2;
        float pos_y = height / 2;

        // do we have a selected form field?
        boolean formFieldSelected = false;
        if ((this.parent.getAktPdfFormField() != null) && this.parent.getAktPdfFormField().isSelected())
            formFieldSelected = true;
        // is the field a text one
        boolean formFieldCanBeDisplayedWhole = false;
        // Check boxes and radio buttons are centered by their middle; other form fields by their
        // top-left corner.
        if (formFieldSelected && this.parent.getAktPdfFormField().getType() != PdfFormFieldType.checkBox
                && this.parent.getAktPdfFormField().getType() != PdfFormFieldType.radioButton)
            formFieldCanBeDisplayedWhole = true;
        // without forced navigation we only center the rectangle, if it is not visible
        if (!alwaysNavigateToRect) {
            // Unforced navigation always takes the path that centers the rectangle's middle and
            // does not move a visible one.
            formFieldSelected = true;
            formFieldCanBeDisplayedWhole = false;
        }

        // the form fields rectangle
        if (formFieldSelected) {
            if (formFieldCanBeDisplayedWhole) {
                // we center the upper left point
                pos_x = rect.left;
                pos_y = rect.top;
            } else {
                // we center the full 2D rectangle
                pos_x = rect.centerX();
                pos_y = rect.centerY();
            }
        } else {
            // we center the full 2D rectangle
            pos_x = rect.centerX();
            pos_y = rect.centerY();
        }

        // so now we can get our delta points
        float dx = (width / 2) - pos_x;
        // Translation that brings the chosen point to the view center. For example, view 1000 ×
        // 800 and point (900, 100) give dx = -400 and dy = 300.
        float dy = (height / 2) - pos_y;

        // when the rectangle is already visible we do not move the page
        if (formFieldSelected &&
                !formFieldCanBeDisplayedWhole &&
                Math.abs(dx) <= width / 2 && Math.abs(dy) <= height / 2) {
            // |dx| <= width / 2 means the point already lies between 0 and width, and likewise
            // vertically, so the page stays.
            invalidate();
            return;
        }
        // when the pdf form fields are selected and can be displayed fully
        else if (formFieldSelected && formFieldCanBeDisplayedWhole) {
            // Frame inset by 15 pixels left and right, 25 at the top and 50 at the bottom. A
            // top-left corner inside it counts as visible.
            RectF visibleFrame = new RectF(
                    15,
                    25,
                    width - 15,
                    height - 50);

            // it is inside the allowed frame
            if (visibleFrame.contains(pos_x, pos_y)) {
                invalidate();
                return;
            }
        }
        // now we have to move the page
        PointF point = new PointF(dx, dy);

        // set the translation
        this.tempMatrix.setTranslate(point.x, point.y);

        // used workstep document reference
        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

        // Without a workstep document only the page matrix moves; the element screen rectangles
        // are not shifted.
        if (workstepDocument != null) {
            // used document
            SIGNificantDataPair<Integer, Integer> docRefAndPage = workstepDocument.getDocRefAndPageNumberForDocumentIndex(this.mBitmapIndex);

            // set the bounds for all existing rectangles first
            // first: signature rectangles...
            for (SignatureRectangle aktRect : this.parent.mRects) {
                if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                    this.tempMatrix.mapRect(aktRect.getScreenRect(), aktRect.getScreenRect());
                }
            }
            // second: picture rectangles...
            for (PictureRectangle aktRect : this.parent.mPictureRects) {
                if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                    this.tempMatrix.mapRect(aktRect.getScreenRect(), aktRect.getScreenRect());
                }
            }
            // third: text annotations on screen...
            for (TextAnnotation aktRect : this.parent.mTextAnnotations) {
                if (aktRect.mPage == (docRefAndPage.getValue() + 1) && aktRect.mDocRefNumber == docRefAndPage.getKey()) {
                    this.tempMatrix.mapRect(aktRect.mScreenRect);
                    this.tempMatrix.mapPoints(aktRect.mScreenPos);
                }
            }
            if (this.parent.mBackupTextAnno != null) {
                // the backup text annotation ...
                if (this.parent.mBackupTextAnno.mPage == (docRefAndPage.getValue() + 1) && this.parent.mBackupTextAnno.mDocRefNumber == docRefAndPage.getKey()) {
                    this.tempMatrix.mapRect(this.parent.mBackupTextAnno.mScreenRect);
                    this.tempMatrix.mapPoints(this.parent.mBackupTextAnno.mScreenPos);
                }
            }
            // fourth: pdf form fields in the template...
            for (PdfFormsGroup formsGroup : this.parent.mPdfFormsGroups) {
                // for every form field
                for (PdfFormField formRect : formsGroup.getFormFields()) {
                    // set bounds of signature field
                    if (formRect.getPositionPageIndex() == docRefAndPage.getValue() &&
                            formRect.getDocRefNumber() == docRefAndPage.getKey()) {
                        this.tempMatrix.mapRect(formRect.getScreenRect(), formRect.getScreenRect());
                        this.tempMatrix.mapPoints(formRect.getScreenPos(), formRect.getScreenPos());
                    }
                }
            }
            // fifth: reading tasks rectangles...
            if (this.parent.mReadingRects != null) {
                for (ReadingTaskRectangle aktRect : this.parent.mReadingRects) {
                    if (aktRect.getPage() == (docRefAndPage.getValue() + 1) && aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                        this.tempMatrix.mapRect(aktRect.getScreenRect(), aktRect.getScreenRect());
                    }
                }
            }
        }

        // now the matrix can actually be updated!
        this.matrix.postTranslate(point.x, point.y);

        // now that we have the right translation, we also want to ensure
        // that the view is kept stable
        keepInBounds();
        // and update the view
        invalidate();
    }

    // we need to handle some interaction outside the gesture steps of the TouchImageView itself
    public boolean internallyBlockedToScroll() {
        // True whenever a touch on this view should not scroll the surrounding container. That is
        // the case without a parent, during a pinch zoom, with a selected element other than the
        // parent's empty placeholders, with visible freehand controls, or in picture annotation
        // mode.
        if (this.parent == null) {
            return true;
        }

        // no scrolling during a zoom operation
        if (this.state == TouchImageViewState.ZOOM) {
            return true;
        }
        if (this.parent.mAktRect != this.parent.mEmptyRect && this.parent.mAktRect.mSelected) {
            return true;
        }
        if (this.parent.mPictureRect != this.parent.mEmptyPictureRect && this.parent.mPictureRect.mSelected) {
            return true;
        }
        if (this.parent.mAktTextAnno != this.parent.emptyTextAnnotation && this.parent.mAktTextAnno.mSelected) {
            return true;
        }
        if (this.parent.freehandAnnotationContainer != null && this.parent.freehandAnnotationContainer.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (this.parent.getActInputMode() == InputMode.PictureAnnotation) {
            return true;
        }

        // no blocking... since the user may look at the main background image, for example
        return false;
    }


    ///region Scroll Stuff

    /**
     * the scroll adapter helper method for froyo
     * <p>
     * see android documentation
     */
    @SuppressLint("NewApi")
    public boolean canScrollHorizontallyFroyo(int direction) {
        return canScrollHorizontally(direction);
    }

    /**
     * Follows the View contract: a negative direction asks about scrolling left, a positive one
     * about scrolling right. Returns false while the scaled page is not wider than the measured
     * width, or before measuring.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        final float[] values = new float[9];
        this.matrix.getValues(values);

        // evaluate zoomed image size
        final float matrixScaleX = values[Matrix.MSCALE_X];
        float usedBitmapWidth = 0;
        if (this.bitmap != null) {
            usedBitmapWidth = this.bitmap.getWidth();
        }
        float imageWidth = matrixScaleX * usedBitmapWidth;

        // the image is not wider than the view, so we never can scroll here
        if (imageWidth <= getMeasuredWidth() || getMeasuredWidth() == 0) {
            return false;
        }

        final float[] x = new float[9];
        this.matrix.getValues(x);
        // A translation of -1 or more means the left page edge is at the view's left border (the
        // initial translation is 1), so scrolling left is refused.
        final float currentXLocation = x[Matrix.MTRANS_X];


        // here we test the current x location, if it is -1 we are at the bounds...
        if (currentXLocation >= -1) {
            if (direction < 0) {
                return false;
            }
        }

        // default return value is false... since we have no bitmap
        // set and the size is 0
        if (this.bitmap == null) {
            return false;
        } else {
            // The right edge is reached when |x translation| + view width + 1 covers the scaled
            // width. For example, width 2000, view 1000 and translation -999 give 2000.
            if ((Math.abs(currentXLocation) + getMeasuredWidth() + 1) >= imageWidth) {
                if (direction > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * the scroll adapter helper method for froyo
     * <p>
     * see android documentation
     */
    @SuppressLint("NewApi")
    public boolean canScrollVerticallyFroyo(int direction) {
        return canScrollVertically(direction);
    }

    /**
     * Same rules as canScrollHorizontally, using the y scale and translation and the measured
     * height.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        final float[] values = new float[9];
        this.matrix.getValues(values);

        // evaluate zoomed image size
        final float matrixScaleY = values[Matrix.MSCALE_Y];
        float usedBitmapHeight = 0;
        if (this.bitmap != null) {
            usedBitmapHeight = this.bitmap.getHeight();
        }
        float imageHeight = matrixScaleY * usedBitmapHeight;

        // the image is not higher than the view, so we never can scroll here
        if (imageHeight <= getMeasuredHeight() || getMeasuredHeight() == 0) {
            return false;
        }

        final float[] x = new float[9];
        this.matrix.getValues(x);
        final float currentYLocation = x[Matrix.MTRANS_Y];


        // here we test the current y location, if it is -1 we are at the bounds...
        if (currentYLocation >= -1) {
            if (direction < 0) {
                return false;
            }
        }

        // default return value is false... since we have no bitmap
        // set and the size is 0
        if (this.bitmap == null) {
            return false;
        } else {
            if ((Math.abs(currentYLocation) + getMeasuredHeight() + 1) >= imageHeight) {
                if (direction > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    ///endregion

    ///region Helper methods

    /**
     * handles panning, pinch zooming and taps on the page, including moving
     * and resizing of the selected rectangles and annotations
     */
    OnTouchListener touchListener = new OnTouchListener() {
        // duration of the last tap
        long touchDuration;
        // distance moved since the touch down
        float deltaX;
        float deltaY;
        float lastDeltaX = 0;
        float lastDeltaY = 0;
        private boolean zoomThumbFound = false;
        private boolean pictureZoomThumbFound = false;
        private boolean keepInBounds4All = true;
        private boolean eventSwallowed = false;
        private boolean documentLocked = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While the view is not clickable, every event is consumed unprocessed. A tap on a
            // selected signature rectangle turns clickable off, and deselecting taps turn it on
            // again.
            if (!isClickable() || TouchImageView.this.parent == null) {
                return true;
            }

            // empty pages only react to touches when the help is shown
            if (TouchImageView.this.mBitmapIndex < 0 && TouchImageView.this.parent.mBackgroundImageType != BackgroundImageType.Help) {
                return true;
            }

            // the actual doc lock state
            try {
                // A failing lock query counts as unlocked.
                documentLocked = SdkManager.sharedInstance().isDocumentLocked();
            } catch (Exception e) {
                documentLocked = false;
            }

            // We otherwise need to parse all touch events...
            InputMode aktInputMode = parent.getActInputMode();

            // Let special freehand annotation listener handle all touches
            if (aktInputMode == InputMode.FreehandAnnotation &&
                    TouchImageView.this.freehandListener != null) {
                // In freehand mode all events go to the stroke listener. Nothing below runs,
                // including forwarding to mDocumentImageTouchListener.
                TouchImageView.this.freehandListener.onTouch(v, event);

                return true;
            }

            // used docref and page number
            SIGNificantDataPair<Integer, Integer> docRefAndPage = new SIGNificantDataPair<>(1, TouchImageView.this.mBitmapIndex);
            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                docRefAndPage = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(TouchImageView.this.mBitmapIndex);
            }

            // reset
            this.keepInBounds4All = true;
            this.eventSwallowed = false;

            float x = event.getX();
            float y = event.getY();

            TouchImageView.this.mTouchEventProcessed = false;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // remember our time
                    mStartTime = System.currentTimeMillis();

                    // init the matrixes and set point for pan / zoom mode
                    touchDownMatrix.set(matrix);
                    // The matrices and the touch point are snapshots that the move and pinch
                    // handling restart from.
                    baseMatrix.set(matrix);
                    savedZoomMatrix.set(matrix);
                    touchDownPoint.set(x, y);

                    // check for selected signature rectangle or pictureRect
                    parent.FindAktRect(x, y);
                    // Hit tests at the touch point select the elements below it. Form fields save
                    // their current screen rectangles as old ones.
                    zoomThumbFound = parent.FindAktRectZoomThumb(x, y);
                    parent.findPictureRect(x, y);
                    pictureZoomThumbFound = parent.findPictureRectZoomThumb(x, y);
                    parent.FindAktTextAnnotation(x, y);
                    parent.SaveScreen2OldScreen4AllPdfFormFields();
                    parent.FindAktReadingTask(x, y);

                    // set default state for the view
                    setState(TouchImageViewState.DRAG);
                    break;

                // a pointer down event.  we use
                // this to determine if this is a
                // 2 finger 'zoom' gesture
                case MotionEvent.ACTION_POINTER_DOWN:
                    TouchImageView.this.mTouchEventProcessed = true;

                    // Zoom mode starts only above 1 pixel, so the divisor of the pinch step is
                    // larger than that when zooming begins. Below it the gesture stays a drag.
                    pinchStartDistance = getPointerDistance(event);

                    // we add a safety margin here, to
                    // catch the bitmap max zoom out case
                    if (pinchStartDistance > 1f) {
                        setMidpoint(zoomPivot, event);
                        setState(TouchImageViewState.ZOOM);

                        // we are in picture annotation drawing mode of the templates graphics support
                        if ((aktInputMode == InputMode.PictureAnnotation) &&
                                parent.mPictureAnnotationSourceView != null) {
                            float[] values = new float[9];
                            parent.mPictureAnnotationSourceView.pageMatrix.getValues(values);

                            // on down event of two fingers, keep stored last translation factors for matrix of MyTouchImageView
                            if (parent.mPictureAnnotationSourceView.positionChanged) {
                                // The source view's translation is saved as a fraction of its view
                                // size. Some rotations first subtract the displayed extent, bitmap
                                // size × |scale cell|, e.g. (700 - 500) / 1000 = 0.2.
                                if ((values[Matrix.MSCALE_X] == 0) && (values[Matrix.MSKEW_X] < 0)) {
                                    // landscape

                                    // save translation from last position change
                                    parent.pictureTranslateX = ((values[Matrix.MTRANS_X] - (parent.mPictureAnnotationSourceView.getBitmapWidth() * Math.abs(values[Matrix.MSKEW_X]))) / parent.mPictureAnnotationSourceView.getWidth());
                                    parent.pictureTranslateY = values[Matrix.MTRANS_Y] / parent.mPictureAnnotationSourceView.getHeight();
                                } else if ((values[Matrix.MSCALE_X] < 0) && (values[Matrix.MSKEW_X] == 0)) {
                                    // portrait

                                    // save translation from last position change
                                    parent.pictureTranslateX = ((values[Matrix.MTRANS_X] - (parent.mPictureAnnotationSourceView.getBitmapWidth() * Math.abs(values[Matrix.MSCALE_X]))) / parent.mPictureAnnotationSourceView.getWidth());
                                    parent.pictureTranslateY = ((values[Matrix.MTRANS_Y] - (parent.mPictureAnnotationSourceView.getBitmapHeight() * Math.abs(values[Matrix.MSCALE_Y]))) / parent.mPictureAnnotationSourceView.getHeight());
                                } else if ((values[Matrix.MSCALE_X] == 0) && (values[Matrix.MSKEW_X] > 0)) {
                                    // reverse landscape

                                    // save translation from last position change
                                    parent.pictureTranslateX = (values[Matrix.MTRANS_X] / parent.mPictureAnnotationSourceView.getWidth());
                                    parent.pictureTranslateY = ((values[Matrix.MTRANS_Y] - (parent.mPictureAnnotationSourceView.getBitmapHeight() * Math.abs(values[Matrix.MSKEW_Y]))) / parent.mPictureAnnotationSourceView.getHeight());
                                } else {
                                    // reverse portrait

                                    // save translation from last position change
                                    parent.pictureTranslateX = (values[Matrix.MTRANS_X] / parent.mPictureAnnotationSourceView.getWidth());
                                    parent.pictureTranslateY = (values[Matrix.MTRANS_Y] / parent.mPictureAnnotationSourceView.getHeight());
                                }
                                // Recomputed only after the source view reported a position
                                // change.
                                parent.mPictureAnnotationSourceView.positionChanged = false;
                            }

                            // on finger down event, keep stored last scaling factors for matrix of MyTouchImageView
                            //
                            if ((parent.mPictureAnnotationSourceView.scaleChanged) ||
                                    ((parent.pictureScaleY == 0) && (parent.pictureScaleX == 0))) {
                                // Scales are saved as the fraction of the view that the picture
                                // covers, bitmap size × |scale cell| / view size, e.g. 2000 × 0.25
                                // / 1000 = 0.5. They are recomputed after a scale change or while
                                // both are still 0.
                                if ((values[Matrix.MSCALE_X] == 0) && (values[Matrix.MSKEW_X] < 0)) {
                                    // landscape

                                    // save scales from last zoom change in X/Y direction
                                    parent.pictureScaleX = (parent.mPictureAnnotationSourceView.getBitmapWidth() * Math.abs(values[Matrix.MSKEW_X]) / parent.mPictureAnnotationSourceView.getWidth());
                                    parent.pictureScaleY = (parent.mPictureAnnotationSourceView.getBitmapHeight() * Math.abs(values[Matrix.MSKEW_Y]) / parent.mPictureAnnotationSourceView.getHeight());
                                } else if ((values[Matrix.MSCALE_X] < 0) && (values[Matrix.MSKEW_X] == 0)) {
                                    // portrait

                                    // save scales from last zoom change in X/Y direction
                                    parent.pictureScaleX = (parent.mPictureAnnotationSourceView.getBitmapWidth() * Math.abs(values[Matrix.MSCALE_X]) / parent.mPictureAnnotationSourceView.getWidth());
                                    parent.pictureScaleY = (parent.mPictureAnnotationSourceView.getBitmapHeight() * Math.abs(values[Matrix.MSCALE_Y]) / parent.mPictureAnnotationSourceView.getHeight());

                                } else if ((values[Matrix.MSCALE_X] == 0) && (values[Matrix.MSKEW_X] > 0)) {
                                    // reverse landscape

                                    // save scales from last zoom change in X/Y direction
                                    parent.pictureScaleX = (parent.mPictureAnnotationSourceView.getBitmapWidth() * Math.abs(values[Matrix.MSKEW_X]) / parent.mPictureAnnotationSourceView.getWidth());
                                    parent.pictureScaleY = (parent.mPictureAnnotationSourceView.getBitmapHeight() * Math.abs(values[Matrix.MSKEW_Y]) / parent.mPictureAnnotationSourceView.getHeight());
                                } else {
                                    // reverse portrait

                                    // save scales from last zoom change in X/Y direction
                                    parent.pictureScaleX = (parent.mPictureAnnotationSourceView.getBitmapWidth() * values[Matrix.MSCALE_X] / parent.mPictureAnnotationSourceView.getWidth());
                                    parent.pictureScaleY = (parent.mPictureAnnotationSourceView.getBitmapHeight() * values[Matrix.MSCALE_Y] / parent.mPictureAnnotationSourceView.getHeight());
                                }

                                parent.mPictureAnnotationSourceView.scaleChanged = false;
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (state == TouchImageViewState.DRAG) {
                        // Deltas are measured from the touch-down point, not from the previous
                        // move event.
                        deltaX = x - touchDownPoint.x;
                        deltaY = y - touchDownPoint.y;
                        // touchSlop is 30 screen pixels. Moves within it on both axes change
                        // nothing, so small jitter does not pan.
                        if ((StrictMath.abs(deltaX) > touchSlop) ||
                                (StrictMath.abs(deltaY) > touchSlop)) {
                            // First check for aktTextAnnotation edit mode, if necessary, store
                            if (parent.mAktTextAnno.mOldScreenRect.contains(touchDownPoint.x, touchDownPoint.y)) {
                                // A drag starting on the current text annotation first saves it,
                                // keeping it selected and hiding the editor.
                                saveTextAnnotation(true, true, false);
                            }

                            TouchImageView.this.mTouchEventProcessed = true;

                            // Each move starts again from the touch-down matrix, and the full
                            // delta since touch down is applied to it below.
                            matrix.set(touchDownMatrix);

                            if (!displayRect.contains(touchDownPoint.x, touchDownPoint.y)) {
                                // the touch started outside the page, nothing to move
                                setState(TouchImageViewState.NONE);
                                break;
                            } else if (!displayRect.contains(x, y)) {
                                // we moved out of the page bounds, so the page keeps
                                // the last movement
                                setState(TouchImageViewState.NONE);

                                // The page is moved by the delta of the last move that was still
                                // inside the page, clamped, and the drag ends.
                                tempMatrix.set(matrix);
                                tempMatrix.postTranslate(lastDeltaX, lastDeltaY);
                                tempMatrix.mapRect(mappedRect, bitmapBounds);
                                PointF pt = calculateTranslation(mappedRect, lastDeltaX, lastDeltaY);

                                matrix.postTranslate(pt.x, pt.y);
                                baseMatrix.set(matrix);
                                invalidate();
                                break;
                            } else {
                                // now, that we did not pan out of the page bounds
                                // check what we are moving based on the selection type
                                boolean readingRectsExist = false;
                                if (parent.mReadingRects != null && parent.mReadingRects.size() > 0) {
                                    readingRectsExist = true;
                                }

                                // With elements on the page, a selected element is moved or
                                // resized; otherwise the page pans together with all elements.
                                // While the document is locked, selected elements neither move nor
                                // resize.
                                if (parent.mRects.size() > 0 ||
                                        parent.mPictureRects.size() > 0 ||
                                        parent.mTextAnnotations.size() > 0 ||
                                        parent.mPdfFormsGroups.size() > 0 ||
                                        readingRectsExist) {
                                    // if a rectangle is selected check if we can scroll inside or if
                                    // user like to move the rectangle

                                    // for zoom thumb -> move in X/Y
                                    if (parent.mAktRect.mSelected && parent.mAktRect.mPDF_X == -1) {
                                        // do not allow changes if the document is not unlocked!
                                        if (documentLocked) {
                                            break;
                                        }

                                        if (zoomThumbFound) {
                                            // The resize thumb puts the bottom-right corner at the
                                            // finger; the top-left corner stays.
                                            RectF rect = parent.mAktRect.getScreenRect();
                                            rect.right = x;
                                            rect.bottom = y;
                                            parent.mAktRect.setScreenRect(rect);
                                            invalidate();
                                        } else {
                                            tempMatrix.set(matrix);
                                            tempMatrix.setTranslate(deltaX, deltaY);
                                            tempScreenRect.set(parent.mAktRect.getScreenRect());
                                            tempOldScreenRect.set(parent.mAktRect.getOldScreenRect());
                                            // The candidate position is the old screen rectangle
                                            // shifted by the full delta. It is applied only if it
                                            // lies wholly on the page.
                                            tempMatrix.mapRect(tempScreenRect, tempOldScreenRect);

                                            if (tempScreenRect.left >= displayRect.left &&
                                                    tempScreenRect.top >= displayRect.top &&
                                                    tempScreenRect.bottom <= displayRect.bottom &&
                                                    tempScreenRect.right <= displayRect.right) {
                                                matrix.setTranslate(deltaX, deltaY);
                                                matrix.mapRect(parent.mAktRect.getScreenRect(), parent.mAktRect.getOldScreenRect());
                                                matrix.set(touchDownMatrix);
                                                // and update the view
                                                invalidate();
                                            }

                                            RectF insetDisplay = new RectF();
                                            insetDisplay.set(displayRect);
                                            insetDisplay.top = insetDisplay.top + touchSlop;
                                            insetDisplay.bottom = insetDisplay.bottom - touchSlop;
                                            insetDisplay.left = insetDisplay.left + touchSlop;
                                            insetDisplay.right = insetDisplay.right - touchSlop;

                                            // Within touchSlop of the page border the drag ends,
                                            // and the rectangle keeps its last accepted position.
                                            if (!insetDisplay.contains(x, y)) {
                                                // we stop moving the rectangle near the page border
                                                setState(TouchImageViewState.NONE);
                                                break;
                                            }
                                        }
                                    }
                                    // for moving
                                    else if (parent.mPictureRect.mSelected && parent.mPictureRect.isPictureAdhoc()) {
                                        // do not allow changes if the document is not unlocked!
                                        if (documentLocked) {
                                            break;
                                        }

                                        if (pictureZoomThumbFound) {
                                            RectF screenRect = parent.mPictureRect.getScreenRect();

                                            // we need to consider the matrix
                                            RectF docRect = new RectF();
                                            Matrix matrix = new Matrix();
                                            TouchImageView.this.matrix.invert(matrix);
                                            matrix.mapRect(docRect, screenRect);

                                            // we consider a minimum size for a pictureRect, scaled with the zoom
                                            float minSizeMoving = 75f * getScaleFactor();

                                            // zoom resize
                                            screenRect.right = Math.max(screenRect.left + minSizeMoving, x);
                                            screenRect.bottom = Math.max(screenRect.top + minSizeMoving, y);
                                            parent.mPictureRect.setScreenRect(screenRect);
                                            invalidate();
                                        } else {
                                            tempMatrix.set(matrix);
                                            tempMatrix.setTranslate(deltaX, deltaY);
                                            tempScreenRect.set(parent.mPictureRect.getScreenRect());
                                            tempOldScreenRect.set(parent.mPictureRect.getOldScreenRect());
                                            tempMatrix.mapRect(tempScreenRect, tempOldScreenRect);

                                            if (tempScreenRect.left >= displayRect.left &&
                                                    tempScreenRect.top >= displayRect.top &&
                                                    tempScreenRect.bottom <= displayRect.bottom &&
                                                    tempScreenRect.right <= displayRect.right) {
                                                matrix.setTranslate(deltaX, deltaY);
                                                matrix.mapRect(parent.mPictureRect.getScreenRect(), parent.mPictureRect.getOldScreenRect());
                                                matrix.set(touchDownMatrix);
                                                // and update the view
                                                invalidate();
                                            }

                                            RectF insetDisplay = new RectF();
                                            insetDisplay.set(displayRect);
                                            insetDisplay.top = insetDisplay.top + touchSlop;
                                            insetDisplay.bottom = insetDisplay.bottom - touchSlop;
                                            insetDisplay.left = insetDisplay.left + touchSlop;
                                            insetDisplay.right = insetDisplay.right - touchSlop;

                                            if (!insetDisplay.contains(x, y)) {
                                                // we stop moving the rectangle near the page border
                                                setState(TouchImageViewState.NONE);
                                                break;
                                            }
                                        }
                                    }
                                    // textannotation, pdf form fields and readingtask move...
                                    else {
                                        if (parent.mAktTextAnno.mSelected && parent.mAktTextAnno.mOldScreenRect.contains(touchDownPoint.x, touchDownPoint.y)) {
                                            // no moving while the document is locked
                                            if (documentLocked) {
                                                break;
                                            } else {
                                                // While the editor bar is open, a drag on the
                                                // annotation opens it (passing the bar visibility)
                                                // instead of moving it.
                                                if (parent.textAnnotationBar.getVisibility() == View.VISIBLE) {
                                                    parent.openTextAnnotation(parent.textAnnotationBar.getVisibility());
                                                    break;
                                                } else {
                                                    tempMatrix.set(matrix);
                                                    tempMatrix.setTranslate(deltaX, deltaY);
                                                    tempScreenRect.set(parent.mAktTextAnno.mScreenRect);
                                                    tempOldScreenRect.set(parent.mAktTextAnno.mOldScreenRect);
                                                    tempMatrix.mapRect(tempScreenRect, tempOldScreenRect);

                                                    if (tempScreenRect.left >= displayRect.left &&
                                                            tempScreenRect.top >= displayRect.top &&
                                                            tempScreenRect.bottom <= displayRect.bottom &&
                                                            tempScreenRect.right <= displayRect.right) {
                                                        matrix.setTranslate(deltaX, deltaY);
                                                        // The annotation's screen geometry is moved from its
                                                        // old screen state by the delta.
                                                        parent.mAktTextAnno.MapOldScreen2Screen(matrix);
                                                        matrix.set(touchDownMatrix);
                                                        // and update the view
                                                        invalidate();
                                                    }

                                                    RectF insetDisplay = new RectF();
                                                    insetDisplay.set(displayRect);
                                                    insetDisplay.top = insetDisplay.top + touchSlop;
                                                    insetDisplay.bottom = insetDisplay.bottom - touchSlop;
                                                    insetDisplay.left = insetDisplay.left + touchSlop;
                                                    insetDisplay.right = insetDisplay.right - touchSlop;

                                                    if (!insetDisplay.contains(x, y)) {
                                                        // we stop moving the annotation near the page border
                                                        setState(TouchImageViewState.NONE);
                                                        eventSwallowed = false;
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (displayRect.contains(x, y)) {
                                                // based on the final touch position we
                                                // first update our local matrix translation
                                                tempMatrix.set(matrix);
                                                tempMatrix.postTranslate(deltaX, deltaY);
                                                tempMatrix.mapRect(mappedRect, bitmapBounds);
                                                // Page pan. The delta is clamped to keep the page in
                                                // view. Elements are then mapped from their old
                                                // screen rectangles by that pure translation, and
                                                // the matrix becomes the touch-down matrix plus the
                                                // same translation, so page and elements stay
                                                // aligned.
                                                PointF pt = calculateTranslation(mappedRect, deltaX, deltaY);
                                                matrix.setTranslate(pt.x, pt.y);

                                                // handle rectangles
                                                for (SignatureRectangle rect : parent.mRects) {
                                                    // set bounds of signature field
                                                    if (rect.getPage() == (docRefAndPage.getValue() + 1) && rect.getDocRefNumber() == docRefAndPage.getKey()) {
                                                        matrix.mapRect(rect.getScreenRect(), rect.getOldScreenRect());
                                                    }
                                                }
                                                // handle picture rects
                                                for (PictureRectangle rect : parent.mPictureRects) {
                                                    if (rect.getPage() == (docRefAndPage.getValue() + 1) && rect.getDocRefNumber() == docRefAndPage.getKey()) {
                                                        matrix.mapRect(rect.getScreenRect(), rect.getOldScreenRect());
                                                    }
                                                }
                                                // handle reading rects
                                                if (parent.mReadingRects != null) {
                                                    for (ReadingTaskRectangle rect : parent.mReadingRects) {
                                                        // set bounds of reading rect field
                                                        if (rect.getPage() == (docRefAndPage.getValue() + 1) && rect.getDocRefNumber() == docRefAndPage.getKey()) {
                                                            matrix.mapRect(rect.getScreenRect(), rect.getOldScreenRect());
                                                        }
                                                    }
                                                }
                                                // handle text annotations
                                                for (TextAnnotation rect : parent.mTextAnnotations) {
                                                    if (rect.mPage == (docRefAndPage.getValue() + 1) && rect.mDocRefNumber == docRefAndPage.getKey()) {
                                                        rect.MapOldScreen2Screen(matrix);
                                                    }
                                                }
                                                // handle the backup text annotation
                                                if (parent.mBackupTextAnno != null &&
                                                        parent.mBackupTextAnno.mPage == (docRefAndPage.getValue() + 1) &&
                                                        parent.mBackupTextAnno.mDocRefNumber == docRefAndPage.getKey()) {
                                                    parent.mBackupTextAnno.MapOldScreen2Screen(matrix);
                                                }
                                                // handle all other pdf form fields
                                                for (PdfFormsGroup formsGroup : parent.mPdfFormsGroups) {
                                                    // for every form field
                                                    for (PdfFormField formRect : formsGroup.getFormFields()) {
                                                        if (formRect.getPositionPageIndex() == docRefAndPage.getValue() &&
                                                                formRect.getDocRefNumber() == docRefAndPage.getKey()) {
                                                            formRect.MapOldScreen2Screen(matrix);
                                                        }
                                                    }
                                                }

                                                matrix.set(touchDownMatrix);

                                                // now the matrix can actually be updated
                                                matrix.postTranslate(pt.x, pt.y);

                                                // and last, but not least, save the position relative to the existing
                                                // rectangles on this page
                                                baseMatrix.set(matrix);
                                            }
                                        }
                                    }
                                }
                                // a page without any elements is just moved
                                else {
                                    if (displayRect.contains(x, y)) {
                                        tempMatrix.set(matrix);
                                        tempMatrix.postTranslate(deltaX, deltaY);
                                        tempMatrix.mapRect(mappedRect, bitmapBounds);
                                        // Without elements only the matrix moves, clamped by
                                        // calculateTranslation.
                                        PointF pt = calculateTranslation(mappedRect, deltaX, deltaY);

                                        matrix.postTranslate(pt.x, pt.y);
                                        baseMatrix.set(matrix);
                                    }
                                }
                            }
                        }
                        // Remembered even for moves within touchSlop. It is used when a later move
                        // leaves the page.
                        lastDeltaX = deltaX;
                        lastDeltaY = deltaY;
                    }
                    // we are in zoom mode
                    else if (state == TouchImageViewState.ZOOM) {
                        TouchImageView.this.mTouchEventProcessed = true;
                        float newDistance = getPointerDistance(event);
                        if (newDistance > 1f) {
                            // before we zoom just check if we have an aktTextAnnotation inflated
                            // and active, if so, save and set it invisible
                            if (parent.textAnnotationBar.getVisibility() == View.VISIBLE &&
                                    parent.isAktTextAnnotationSelected()) {
                                // An open text annotation is saved, kept selected and its editor
                                // hidden before the page zooms.
                                saveTextAnnotation(true, true, true);
                            }

                            // Relative to the pinch start, e.g. 200 pixels at start and 300 now
                            // give 1.5.
                            float relativeScale = newDistance / pinchStartDistance;
                            zoom(relativeScale);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // measure the tap duration
                    long elapsedDuration = System.currentTimeMillis();
                    // Tap duration since ACTION_DOWN. A tap also needs movement below touchSlop on
                    // both axes.
                    touchDuration = elapsedDuration - mStartTime;
                    TouchImageView.this.mTouchEventProcessed = true;

                    //And xy translation inside screen to detect no fast tapping
                    float xKeys = Math.abs(x - touchDownPoint.x);
                    float yKeys = Math.abs(y - touchDownPoint.y);

                    Matrix docMatrix = new Matrix();
                    // Adhoc rectangles and text annotations on this page get document coordinates
                    // back from their screen ones, using the inverse of the final matrix.
                    TouchImageView.this.matrix.invert(docMatrix);
                    for (SignatureRectangle aktRect : TouchImageView.this.parent.mRects) {
                        if (aktRect.isSignatureAdhoc() &&
                                aktRect.getPage() == (docRefAndPage.getValue() + 1) &&
                                aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                            docMatrix.mapRect(aktRect.getDocRect(), aktRect.getScreenRect());
                        }
                    }
                    for (PictureRectangle aktRect : TouchImageView.this.parent.mPictureRects) {
                        if (aktRect.isPictureAdhoc() &&
                                aktRect.getPage() == (docRefAndPage.getValue() + 1) &&
                                aktRect.getDocRefNumber() == docRefAndPage.getKey()) {
                            docMatrix.mapRect(aktRect.getPictureRect(), aktRect.getScreenRect());
                        }
                    }
                    for (TextAnnotation aktAnno : TouchImageView.this.parent.mTextAnnotations) {
                        if (aktAnno.mPage == (docRefAndPage.getValue() + 1) && aktAnno.mDocRefNumber == docRefAndPage.getKey()) {
                            aktAnno.MapScreen2Doc(docMatrix);
                        }
                    }

                    // every user interaction writes out the changes in this case
                    float differenceZoom = getZoomDifference();
                    // True when the current scale is within 0.01 of the full-page fit scale.
                    // getZoomDifference returns -1 without a bitmap, which does not qualify.
                    boolean acceptableImageZoom = Math.abs(differenceZoom) <= 0.01;

                    boolean smallRectFrameSelected = false;
                    if (state != TouchImageViewState.NONE &&
                            acceptableImageZoom &&
                            parent.mAktRect != null) {
                        // user clicked a small frame, so we want to move rect!
                        if (parent.mAktRect != parent.mEmptyRect &&
                                !parent.mAktRect.isSignatureAdhoc() &&
                                parent.mAktRect.isSelected()) {
                            // Marks a tap that began inside a selected template (non-adhoc)
                            // signature rectangle at fit zoom.
                            if (parent.mAktRect.getScreenRect() != null) {
                                RectF minResizeRect = parent.mAktRect.getScreenRect();

                                if (minResizeRect.contains(touchDownPoint.x, touchDownPoint.y)) {
                                    smallRectFrameSelected = true;
                                }
                            }
                        }
                    }

                    boolean smallPictureRectSelected = false;
                    if (state != TouchImageViewState.NONE &&
                            acceptableImageZoom &&
                            parent.mPictureRect != null) {
                        // user clicked a small frame, so we want to move rect!
                        if (parent.mPictureRect != parent.mEmptyPictureRect &&
                                !parent.mPictureRect.isPictureAdhoc() &&
                                parent.mPictureRect.isSelected()) {
                            if (parent.mPictureRect.getScreenRect() != null) {
                                RectF minResizeRect = parent.mPictureRect.getScreenRect();

                                if (minResizeRect.contains(touchDownPoint.x, touchDownPoint.y)) {
                                    smallPictureRectSelected = true;
                                }
                            }
                        }
                    }

                    // A tap: no pinch, movement below touchSlop on both axes, and shorter than
                    // clickDurationMillis (600 ms).
                    if (state != TouchImageViewState.ZOOM &&
                            xKeys < touchSlop &&
                            yKeys < touchSlop &&
                            touchDuration < clickDurationMillis) {
                        // get adapted clip rect
                        RectF clipRect = new RectF();
                        // clipRect is the page on screen under the current matrix.
                        TouchImageView.this.matrix.mapRect(clipRect, TouchImageView.this.bitmapBounds);

                        // when we tap inside a page and it is allowed by the workflow to
                        // create new rectangles we create a new signature rect at the
                        // given screen point...
                        if (TouchImageView.this.parent.mCreateNewAktRect &&
                                clipRect.contains(x, y)) {
                            // we allow maximum ONE signature rect per page when adding it
                            TouchImageView.this.parent.mCreateNewAktRect = false;
                            // The request is single use, one rectangle per tap. The bounds
                            // correction and the forwarding to mDocumentImageTouchListener are
                            // skipped for this event.
                            keepInBounds4All = false;
                            eventSwallowed = true;

                            createNewSignRectOnScreen(x, y);
                            setState(TouchImageViewState.CLICK);
                            break;
                        }
                        // A tap outside the page with a pending request only shows the not-ready
                        // message when it applies; the request stays.
                        if (TouchImageView.this.parent.mCreateNewAktRect &&
                                showNotReadyIfNeeded()) {
                            break;
                        }
                        // add picture rectangle
                        if (TouchImageView.this.parent.mCreateNewPictureRect &&
                                clipRect.contains(x, y)) {
                            // we allow maximum ONE picture rect per page when adding it
                            TouchImageView.this.parent.mCreateNewPictureRect = false;
                            keepInBounds4All = false;
                            eventSwallowed = true;

                            createNewPictureRectOnScreen(x, y);
                            setState(TouchImageViewState.CLICK);
                            break;
                        }
                        if (TouchImageView.this.parent.mCreateNewPictureRect &&
                                showNotReadyIfNeeded()) {
                            break;
                        }
                        // when an adhoc image is selected, we check the deletion
                        // thumb before any other further delete action
                        if (TouchImageView.this.parent.findPictureRectDeleteThumb(x, y)) {
                            // A hit on the delete thumb ends handling at once, with no matrix
                            // update and no forwarding.
                            TouchImageView.this.mTouchEventProcessed = true;
                            return true;
                        }
                        // and afterwards when we have a selected rectangle, we use this
                        // as delete context
                        if (TouchImageView.this.parent.mAktRect != null &&
                                parent.mAktRect != parent.mEmptyRect &&
                                parent.mAktRect.isSelected()) {
                            TouchImageView.this.parent.hideEditTextAnnotation();

                            TouchImageView.this.parent.unsetAktTextAnnotation();
                            TouchImageView.this.parent.unsetAktPdfFormField();
                            TouchImageView.this.parent.unsetPictureRect();
                            // A template rectangle selected at fit zoom is deselected by a tap
                            // outside it. Otherwise the tap keeps it and sets CLICK.
                            if (smallRectFrameSelected &&
                                    (TouchImageView.this.parent.mAktRect.getScreenRect() == null ||
                                            !TouchImageView.this.parent.mAktRect.getScreenRect().contains(x, y))) {
                                TouchImageView.this.parent.unsetAktRect();

                                // and set clickable
                                setClickable(true);
                                // and directly set the state to none
                                setState(TouchImageViewState.NONE);
                            } else {
                                setState(TouchImageViewState.CLICK);
                            }
                        } else if (TouchImageView.this.parent.mPictureRect != null &&
                                parent.mPictureRect != parent.mEmptyPictureRect &&
                                parent.mPictureRect.isSelected()) {
                            TouchImageView.this.parent.hideEditTextAnnotation();

                            // so this combination is very much like the signature rectangle
                            TouchImageView.this.parent.unsetAktTextAnnotation();
                            TouchImageView.this.parent.unsetAktPdfFormField();
                            TouchImageView.this.parent.unsetAktRect();
                            if (smallPictureRectSelected &&
                                    (TouchImageView.this.parent.mPictureRect.getScreenRect() == null ||
                                            !TouchImageView.this.parent.mPictureRect.getScreenRect().contains(x, y))) {
                                // only unselect the whole rectangle without any deletion...
                                TouchImageView.this.parent.unsetPictureRect();

                                // and set clickable
                                setClickable(true);
                                // and directly set the state to none
                                setState(TouchImageViewState.NONE);
                            } else {
                                setState(TouchImageViewState.CLICK);
                            }
                        }
                        // in picture annotation inputmode we do not perform any check
                        // for PDFAcroForms or TextAnnotation
                        else if (aktInputMode != InputMode.PictureAnnotation) {
                            // we are on top of a selected text annotation,
                            // so do not perform any check for PDFAcroForms
                            if (TouchImageView.this.parent.mAktTextAnno != null &&
                                    parent.mAktTextAnno != parent.emptyTextAnnotation &&
                                    parent.mAktTextAnno.mSelected) {
                                // While a text annotation is selected, form fields are not
                                // hit-tested.
                                TouchImageView.this.parent.unsetAktPdfFormField();
                            } else {
                                // let us check if any form field has been found where the touch occurred
                                TouchImageView.this.parent.FindAktPdfFormField(x, y);
                                // While locked, a form field found by the tap is released again.
                                if (documentLocked) {
                                    // do not allow any other processing here at all
                                    TouchImageView.this.parent.unsetAktPdfFormField();
                                }
                            }
                        }

                        // handle the signing rect first!
                        if (parent.mAktRect.mSelected) {
                            // state is still DRAG from ACTION_DOWN unless the tap handling above
                            // changed it. Only then, and only for a single pointer, does the view
                            // become non-clickable.
                            if (isClickable() &&
                                    state != TouchImageViewState.DRAG) {
                                if (event.getPointerCount() == 1) {
                                    setClickable(false);
                                }
                            }
                        }
                        // OK, no signrect, so handle the textannotation element now
                        else if (parent.mAktTextAnno.mSelected) {
                            // everything is gone, set to NONE
                            setState(TouchImageViewState.NONE);
                            // Opens the editor for the selected annotation, passing the current
                            // bar visibility.
                            TouchImageView.this.parent.openTextAnnotation(parent.textAnnotationBar.getVisibility());
                        }
                        // tapping onto the page while the text bar is shown
                        // adds a new text annotation
                        else if (TouchImageView.this.parent.textAnnotationBar.getVisibility() == View.VISIBLE) {
                            // everything is gone, set to NONE
                            setState(TouchImageViewState.NONE);

                            // clear the texteditor, the text is set inside of the
                            // text annotation creation
                            TouchImageView.this.parent.clearTextEditor();

                            // A tap with the bar open creates a new annotation at the touch-down
                            // point with the default text. If creation is refused, handling stops
                            // here.
                            TextAnnotation textAnnotation = TouchImageView.this.createTextAnnotationAtTouch(null);

                            if (textAnnotation == null) {
                                break;
                            }
                            // and add it to our text annotations list ...
                            TouchImageView.this.parent.mTextAnnotations.add(textAnnotation);
                            // matrix...
                            textAnnotation.mDocmatrix = docMatrix;
                            // and make sure all rects are correctly generated for it
                            textAnnotation.generateAllTextRects();
                            // make sure the textinput is sized right for the
                            // new text annotation
                            Draw.updateTextAnnotationEditText(TouchImageView.this.parent.mTextinput, textAnnotation.mScreenRect, textAnnotation.mPaint.getTextSize());
                            // and also show the text editor correctly
                            TouchImageView.this.parent.showTextEditor(textAnnotation, true);
                            invalidate();
                        }
                    } else if (FormFillingHandler.sharedInstance() != null &&
                            !FormFillingHandler.sharedInstance().isFormFillingModeActive()) {
                        // no tap outside form filling mode releases all selections
                        TouchImageView.this.parent.unsetAktPdfFormField();

                        // just to be sure, reset it!
                        TouchImageView.this.parent.hideEditTextAnnotation();
                        // A non-tap outside form filling mode deselects every element and makes
                        // the view clickable again.
                        if (TouchImageView.this.parent.mAktTextAnno != null) {
                            TouchImageView.this.parent.mAktTextAnno.mSelected = false;
                        }
                        if (TouchImageView.this.parent.mPictureRect != null) {
                            TouchImageView.this.parent.mPictureRect.mSelected = false;
                        }
                        if (TouchImageView.this.parent.mAktRect != null) {
                            TouchImageView.this.parent.mAktRect.mSelected = false;
                        }

                        // and allow scrolling
                        setClickable(true);
                    }

                    // ACTION_UP has no break, so after this line it continues into the
                    // ACTION_POINTER_UP block. Clearing the flag here means keepInBounds there
                    // only runs for a real ACTION_POINTER_UP.
                    keepInBounds4All = false;

                case MotionEvent.ACTION_POINTER_UP:
                    // This case is also entered from ACTION_UP, so only a real second-pointer lift
                    // resets the state. After ACTION_UP the state set by the tap handling (CLICK,
                    // NONE or still DRAG) stays.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                        setState(TouchImageViewState.NONE);
                    }
                    TouchImageView.this.mTouchEventProcessed = true;
                    // before anything else we update the document rectangles
                    // of the resized adhoc signature and picture rectangles
                    if (parent.mAktRect != null &&
                            parent.mAktRect != parent.mEmptyRect &&
                            parent.mAktRect.mSelected) {
                        // A resized or moved adhoc rectangle stores its new document rectangle,
                        // taken from the screen one.
                        if (parent.mAktRect.isSignatureAdhoc()) {
                            docMatrix = new Matrix();
                            TouchImageView.this.matrix.invert(docMatrix);
                            // get adapted DocRect... and store this for saving
                            docMatrix.mapRect(parent.mAktRect.getDocRect(), TouchImageView.this.parent.mAktRect.getScreenRect());

                            TouchImageView.this.invalidate();
                        }
                    }

                    if (parent.mPictureRect != null &&
                            parent.mPictureRect != parent.mEmptyPictureRect &&
                            parent.mPictureRect.mSelected) {
                        if (parent.mPictureRect.isPictureAdhoc()) {
                            docMatrix = new Matrix();
                            TouchImageView.this.matrix.invert(docMatrix);
                            // get adapted DocRect... and store this for saving
                            docMatrix.mapRect(parent.mPictureRect.getPictureRect(), TouchImageView.this.parent.mPictureRect.getScreenRect());

                            TouchImageView.this.invalidate();
                        }
                    }

                    if (keepInBounds4All) {
                        // and keep it inside the page bounds
                        keepInBounds();
                    }
                    break;
            }

            // Applied after every event that is not returned early.
            setImageMatrix(matrix);

            // check if we need to forward input for the individual fields
            if (TouchImageView.this.parent != null &&
                    TouchImageView.this.parent.mDocumentImageTouchListener != null &&
                    !eventSwallowed) {
                // Every event not swallowed by rectangle creation also goes to the parent's
                // document listener.
                TouchImageView.this.parent.mDocumentImageTouchListener.onTouch(v, event);
            }

            // false lets the view's own onTouchEvent handle the event as well. This is the case
            // for ACTION_DOWN and for drags still within touchSlop.
            return TouchImageView.this.mTouchEventProcessed;
        }
    };

    /**
     * A recycled bitmap is not handed to the ImageView but is still stored as this.bitmap. A
     * different previous bitmap that is not recycled is released.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // recycled bitmaps must not be drawn
        if (bitmap == null || !bitmap.isRecycled()) {
            super.setImageBitmap(bitmap);
        }
        Bitmap oldBitmap = this.bitmap;
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            if (oldBitmap != bitmap) {
                Bitmaps.dumpBitmap(oldBitmap);
            }
        }
        this.bitmap = bitmap;
    }

    public void setState(TouchImageViewState state) {
        this.state = state;
    }

    public TouchImageViewState getState() {
        return this.state;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Only true for document pages. It uses displayRect from the last draw.
     */
    public boolean isInPictureBounds(float x, float y) {
        if (this.displayRect != null && this.parent != null) {
            if (this.parent.mBackgroundImageType == BackgroundImageType.Document) {
                RectF imgFrame = this.displayRect;
                if (imgFrame.contains(x, y)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The page rectangle shrunk by offset on every side; 0..1000 with offset 5 gives 5..995.
     */
    public boolean isInPictureBounds(float x, float y, float offset) {
        if (this.displayRect != null && this.parent != null) {
            if (this.parent.mBackgroundImageType == BackgroundImageType.Document) {
                RectF imgFrame = new RectF(
                        this.displayRect.left + offset,
                        this.displayRect.top + offset,
                        this.displayRect.right - offset,
                        this.displayRect.bottom - offset);
                if (imgFrame.contains(x, y)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * killAnnotation also drops the current freehand annotation, so the next stroke starts a new
     * one.
     */
    public void resetFreehandAnnotationListener(boolean killAnnotation) {
        if (this.freehandListener != null) {
            this.freehandListener.reset(killAnnotation);
        }

        invalidate();
    }
    ///endregion

    ///region Toast helper methods

    private boolean showNotReadyIfNeeded() {
        // without a bitmap or a bitmap reference we are not ready
        // for any element insertion
        if (this.bitmap == null || this.mBitmapRef == null) {
            // Returns true, after showing a message, while the bitmap or its reference is missing;
            // callers then drop the action. An earlier message is canceled first.
            if (this.toast != null)
                this.toast.cancel();

            String message = AppContext.mResources.getString(R.string.error_document_downloading_not_performing_action);
            this.toast = SIGNificantToast.makeText(AppContext.mContext, message, Toast.LENGTH_LONG);
            this.toast.show();

            return true;
        }

        return false;
    }

    ///endregion

    /// Helper Methods

    private float getZoomDifference() {
        // Difference between the current scale and the full-page fit scale. View 1080 × 1920 with
        // bitmap 1240 × 1754 fits at 0.871, so scale 1.2 gives about 0.329. Returns -1 without a
        // usable bitmap.
        if (this.bitmap == null || (this.bitmap != null && this.bitmap.isRecycled())) {
            return -1;
        }

        float differenceWidth = (float) getWidth() / this.bitmap.getWidth();
        float differenceHeight = (float) getHeight() / this.bitmap.getHeight();

        return getScaleFactor() - Math.min(differenceWidth, differenceHeight);
    }

    /**
     * this class implements the OnTouchListener which draws the strokes
     * of the freehand annotations onto the page
     */
    public class OnFreehandAnnotationDrawTouchListener implements OnTouchListener {

        // minimum move distance to trigger new stroke point
        private static final float minMoveDistance = 3;

        // We store some data across events...
        // We store the last point we handle
        float lastX = 0,
                lastY = 0;
        // We store the current stroke according to pressed pointer
        private FreehandAnnotationStroke stroke;
        private FreehandAnnotation annotation;
        /**
         * pointerId is the followed pointer and primaryPointerIndex its index in the current
         * event; -1 means none.
         */
        private int pointerId, pointerIndexCache, primaryPointerIndex;
        /**
         * Screen radius of the pen, recomputed on every event from the current scale.
         */
        private float strokeRadius;

        // here we init our member properly
        public void reset(boolean resetAnnotation) {
            // A plain reset keeps the annotation, so the next stroke can join it.
            this.lastX = 0;
            this.lastY = 0;
            this.pointerId = -1;
            this.pointerIndexCache = -1;
            this.primaryPointerIndex = -1;
            this.stroke = null;
            if (resetAnnotation) {
                this.annotation = null;
            }
        }

        private FreehandAnnotationStrokePoint createStrokePoint(float x, float y) {
            // We keep the point inside the image
            if (displayRect != null &&
                    parent != null &&
                    parent.mBackgroundImageType == BackgroundImageType.Document) {
                // Points are clamped so the pen's round end stays on the page; page left 100 with
                // radius 4 gives x >= 104.
                x = Math.min(Math.max((displayRect.left + this.strokeRadius), x), displayRect.right - this.strokeRadius);
                y = Math.min(Math.max((displayRect.top + this.strokeRadius), y), displayRect.bottom - this.strokeRadius);
            }

            // create our matrix first and store the actual screen position, all other
            // transformation we calculate during draw and serialization time
            Matrix inverse = new Matrix(matrix);
            // we use the screen to doc matrix
            inverse.invert(inverse);

            // Each point keeps its screen position plus the screen-to-document matrix of this
            // moment, so later pans and zooms do not shift it.
            FreehandAnnotationStrokePoint point = new FreehandAnnotationStrokePoint(x, y, inverse, mDPI);

            return point;
        }

        private void startStroke(MotionEvent event) {
            // Requires a workstep document. Consecutive strokes join one annotation while color,
            // pen width, page and docref stay the same; any change starts a new annotation.
            SIGNificantLog.d("TouchImageView touch_start");
            // The reference to docref and page...
            SIGNificantDataPair<Integer, Integer> docRefPair =
                    WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);

            // a new annotation is started, if there is none yet or if color,
            // pen width, page or document have changed
            if (this.annotation == null) {
                this.annotation = new FreehandAnnotation();
            } else {
                // check, if the color has changed, we reset then
                boolean newColor = this.annotation.getColor() !=
                        FreehandAnnotationHandler.sharedInstance().getUsedColor(true);
                boolean sizeChanged = this.annotation.getThicknessPixel() !=
                        FreehandAnnotationHandler.sharedInstance().getUsedPenWidth();
                // if the page or position changed, the same...
                boolean pageAndDocChanged = true;
                if (this.annotation.getPageIndex() == docRefPair.getValue() &&
                        this.annotation.getDocRefNumber() == docRefPair.getKey()) {
                    pageAndDocChanged = false;
                }
                if (newColor || sizeChanged || pageAndDocChanged) {
                    this.annotation = new FreehandAnnotation();
                }
            }

            // set some global parameters for this new annotation since the actual
            // selected color, pen thickness, page index and doc ref are valuable for us
            this.annotation.setPageIndex(docRefPair.getValue());
            this.annotation.setDocRefNumber(docRefPair.getKey());

            if (this.stroke == null) {
                // create a new stroke and set the reference height of the page
                this.stroke = new FreehandAnnotationStroke();
                // The reference page height is stored in pixels and in points at mDPI.
                this.stroke.setReferenceDocHeightPixel(bitmap.getHeight());
                this.stroke.setReferenceDocHeightPoints(Calculate.Pixel2Points(bitmap.getHeight(), mDPI));
            }

            this.annotation.setColor(FreehandAnnotationHandler.sharedInstance().getUsedColor(true));
            this.annotation.setThicknessPixel(FreehandAnnotationHandler.sharedInstance().getUsedPenWidth());
            // Point thickness is rounded to whole points.
            this.annotation.setThicknessPoints(Math.round(Calculate.Pixel2Points(
                    FreehandAnnotationHandler.sharedInstance().getUsedPenWidth(),
                    mDPI)));

            // and the actual stroke
            this.annotation.addStroke(this.stroke);

            // The annotation is handed to the handler on every stroke start.
            FreehandAnnotationHandler.sharedInstance().addFreehandAnnotationToList(this.annotation);

            // Only the first pointer is followed. While one is tracked, a further down event adds
            // no point.
            if (this.pointerId >= 0) {
                SIGNificantLog.d("touch_start: Stop here because we already have a pointer ID: " +
                        this.pointerId);
                return;
            }
            this.primaryPointerIndex = 0;
            if (this.pointerIndexCache < 0) {
                this.pointerIndexCache = 0;
            }
            this.pointerId = event.getPointerId(0);

            SIGNificantLog.d("Freehand annotation touch_start: We follow now pointer ID: " +
                    this.pointerId);

            this.lastX = event.getX(this.primaryPointerIndex);
            this.lastY = event.getY(this.primaryPointerIndex);

            FreehandAnnotationStrokePoint point = createStrokePoint(lastX, lastY);
            this.stroke.add(point);
        }

        private void moveStroke(MotionEvent event) {
            if (this.pointerId < 0 ||
                    this.primaryPointerIndex < 0) {
                SIGNificantLog.d("touch_move: We stop here because no pointer ID " +
                        this.pointerId);
                return;
            }

            float diffX = 0,
                    diffY = 0;

            if (this.stroke != null) {
                // Add all historical points from draw batch
                float xh, yh;
                // Batched positions since the last event are added first. Each is added only if it
                // moved at least minMoveDistance (3 pixels) on one axis from the last kept point
                // and lies on the page inside the pen radius.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    try {
                        xh = event.getHistoricalX(this.primaryPointerIndex, i);
                        yh = event.getHistoricalY(this.primaryPointerIndex, i);
                    } catch (IllegalFormatException e) {
                        // No error handling yet
                        continue;
                    }

                    diffX = diffY = 0;
                    try {
                        diffX = Math.abs(xh - this.lastX);
                        diffY = Math.abs(yh - this.lastY);
                    } catch (Exception e) {
                    }

                    if (diffX >= minMoveDistance || diffY >= minMoveDistance) {
                        if (isInPictureBounds(xh,
                                yh,
                                this.strokeRadius)) {
                            this.lastX = xh;
                            this.lastY = yh;

                            FreehandAnnotationStrokePoint point = createStrokePoint(this.lastX, this.lastY);
                            stroke.add(point);
                        }
                    }
                }
            }

            // Add a stroke point if the move event distance passed the minimum
            diffX = diffY = 0;
            try {
                diffX = Math.abs(event.getX(this.primaryPointerIndex) - this.lastX);
                diffY = Math.abs(event.getY(this.primaryPointerIndex) - this.lastY);
            } catch (Exception e) {
            }
            // The current position is added under the same rule. After leaving the page ended the
            // stroke, this starts a new one.
            if (diffX >= minMoveDistance || diffY >= minMoveDistance) {
                if (this.stroke == null) {
                    SIGNificantLog.d("touch_move: The image bound had been left, we perform a touch_start");
                    startStroke(event);
                }

                this.lastX = event.getX(this.primaryPointerIndex);
                this.lastY = event.getY(this.primaryPointerIndex);

                FreehandAnnotationStrokePoint point = createStrokePoint(this.lastX, this.lastY);
                this.stroke.add(point);
            }
        }

        private void endStroke(MotionEvent event, boolean avoidTouchPointerLoss) {
            SIGNificantLog.d("TouchImageView touch_up with avoidTouchPointerLoss " + Boolean.toString(avoidTouchPointerLoss));
            if (this.pointerId < 0 ||
                    this.primaryPointerIndex < 0) {
                SIGNificantLog.d("touch_up: We stop here because no pointer ID " +
                        this.pointerId);
                return;
            }

            // Extend the stroke by at least one stroke point
            // otherwise rendering will not work (stroke can be empty)
            if (this.stroke != null &&
                    this.stroke.size() == 1) {
                FreehandAnnotationStrokePoint point = createStrokePoint(
                        event.getX(this.primaryPointerIndex),
                        event.getY(this.primaryPointerIndex));
                this.stroke.add(point);
            }

            // avoidTouchPointerLoss keeps the followed pointer, so a stroke ended at the page border can
            // continue when the finger returns; otherwise tracking is cleared.
            if (!avoidTouchPointerLoss) {
                this.pointerId = -1;
                this.pointerIndexCache = -1;
                this.primaryPointerIndex = -1;
            }

            this.stroke = null;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX(),
                    y = event.getY();

            if (this.pointerId >= 0) {
                // Pointer indices change as fingers go up and down, so the index of the followed
                // pointer is looked up on every event.
                this.primaryPointerIndex = event.findPointerIndex(this.pointerId);

                if (this.pointerIndexCache < 0) {
                    this.pointerIndexCache = this.primaryPointerIndex;
                }
            }

            // Check if document is fully downloaded otherwise return here
            if (showNotReadyIfNeeded()) {
                return true;
            }

            // The actual stroke radius on the screen
            this.strokeRadius = (getScaleFromMatrix(matrix) * (FreehandAnnotationHandler.sharedInstance().getUsedPenWidth() / 2));

            // If touch is out of screen bounds we stop the annotation and leave it
            if (!isInPictureBounds(x,
                    y,
                    this.strokeRadius)) {
                // The radius is the pen half-width scaled to the screen, e.g. scale 0.5 and pen
                // width 8 give 2 pixels. Leaving the page ends the stroke but keeps the pointer.
                endStroke(event, true);
                return true;
            }

            switch (event.getAction()) {
                // Touched first time
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    startStroke(event);

                    // Refresh the screen
                    invalidate();
                    break;

                // Finger moved
                case MotionEvent.ACTION_MOVE:
                    moveStroke(event);

                    // Refresh the screen
                    invalidate();
                    break;

                // Finger raised
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    endStroke(event, false);

                    // Refresh the screen
                    invalidate();

                    // Stop tracking this pointer's event stream
                    endStroke(event, true);

                    // Refresh the screen
                    invalidate();
                    break;

                // Touch aborted
                case MotionEvent.ACTION_CANCEL:
                    // On cancel we do ensure to get into a consistent state
                    endStroke(event, true);
                    // Refresh the screen
                    invalidate();
                    break;
            }

            return true;
        }
    }

    ///endregion

    public static class TouchImageViewHolder extends RecyclerView.ViewHolder {

        public TouchImageView mTouchImageView;

        public TouchImageViewHolder(View itemView) {
            super(itemView);
            // itemView must be a TouchImageView; any other view makes this cast throw a
            // ClassCastException.
            mTouchImageView = (TouchImageView) itemView;
        }
    }
}
