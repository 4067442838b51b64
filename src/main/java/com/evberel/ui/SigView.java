/*
 * Implements a signature capture view on top of an image view. onSizeChanged fits a document
 * rectangle (signRectDoc) into the view, builds the background bitmaps and the screen rectangles,
 * and updateBoundaryRect derives from them the area in which input is accepted. onTouchEvent and
 * onHoverEvent filter events by pen type and enabled state and route them to touchStart,
 * touchMove, touchUp or touchCancel. Those draw smoothed paths onto signatureBitmap through
 * drawCanvas and append Packet objects to the list supplied by setSignaturePackets. A Handler
 * polls every half second to report an idle signature, and StoreSignature2SignatureDataContainer
 * copies the packets plus device information into a SignatureDataContainer.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.htc.pen.PenEvent;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SignatureModes;
import com.evberel.enums.RenreriaHandedness;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CanvasHelper;
import com.evberel.helper.Draw;
import com.evberel.helper.Emulator;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.SignatureModeChangeListener;
import com.evberel.signature.CapturingComponentInformation;
import com.evberel.signature.DeviceInformation;
import com.evberel.signature.Dimension;
import com.evberel.signature.GeneralInfo;
import com.evberel.signature.Packet;
import com.evberel.signature.PressureInformation;
import com.evberel.signature.SignatureArea;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.TimeInformation;
import com.evberel.signature.ZAxisInformation;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows at most one pointer at a time. activePointerId, eventPointerIndex and currentIndex are
 * -1 when no stroke is followed; touchMove, touchUp and touchCancel return early in that state,
 * while touchStart returns early outside it.
 */
public class SigView extends AppCompatImageView {

    /**
     * Length of the four point and pressure arrays. currentIndex is taken from an event's pointer
     * index and used directly as an array index, so it must stay below this value.
     */
    private static final int MAX_POINTS = 256;

    /**
     * Starting x and y of minXPoint, larger than any real coordinate so the first point always
     * replaces it; selectPointer compares against it to tell that no minimum has been recorded
     * yet.
     */
    private static final float INVALID_COORDINATE = 9999999f;
    /**
     * Bundle key under which onSaveInstanceState stores signatureStarted and
     * onRestoreInstanceState reads it back.
     */
    private static final String SIGN_IN_PROGRESS_KEY = "SignInProgress";
    /**
     * Idle time in milliseconds after the last handled touch; once exceeded, checkTimeout ends a
     * started signature and notifies the timeout listeners.
     */
    private static final long SIGNATURE_TIMEOUT_MS = 1200;
    /**
     * Polling interval of the timeout check. Because checks only run every 500 ms, a timeout is
     * reported roughly between 1200 and 1700 ms after the last touch.
     */
    private static final long MESSAGE_DELAY_MS = 500;
    /**
     * The only message what-code the timeout handler accepts; any other message is left unhandled
     * by returning false.
     */
    private static final int MSG_TIMEOUT = 0;
    /**
     * Subtracted, in document pixels, from scrollCorrection in onSizeChanged so the signature
     * field ends up just below the top of the visible window instead of exactly at it.
     */
    private static final int SCROLL_OFFSET = 15;
    /**
     * If the view height minus the field height in pixels is below this value, onSizeChanged hides
     * the middle button; for example 1920 - 1800 = 120 hides it.
     */
    private static final int MIN_BUTTON_HEIGHT_THRESHOLD = 150;
    private static final String TAG = SigView.class.getSimpleName();

    /**
     * Index of the followed pointer inside the current MotionEvent. Pointer indices can shift
     * between events, so onTouchEvent re-derives it from activePointerId on every event; -1 means
     * no pointer.
     */
    private int eventPointerIndex;
    private int viewWidth;
    private int viewHeight;
    /**
     * Receives oldw from onSizeChanged, while lastHeight receives oldh. With viewWidth and
     * viewHeight they let reset and setMiddleMode replay onSizeChanged with the same four
     * arguments, and a zero in either marks the first sizing, which opens touch input.
     */
    private int viewTop;
    private int lastHeight;

    /**
     * Crop of the document at signRectDoc; only built when isDestroyed is true, drawn with its
     * border onto the gray background and then released.
     */
    private Bitmap signRectBackgroundBitmap;
    /**
     * Crop of the document covering the visible window signAreaDoc, or a full copy for wide
     * documents; shown directly when AppContext.isEnrollApp() is true.
     */
    private Bitmap documentBackgroundBitmap;
    /**
     * The decoded document image in document pixels. It is released at the end of onSizeChanged
     * unless it is the same object as documentBackgroundBitmap.
     */
    private Bitmap backgroundBitmap;
    /**
     * Bitmap of the visible window's size filled with backgroundColor; it is the image shown by
     * the view unless AppContext.isEnrollApp() is true.
     */
    private Bitmap grayBackgroundBitmap;
    /**
     * View-sized transparent layer holding the finished ink. drawCanvas draws into it, onDraw
     * paints it first, and resetBitmap recreates it on clear and on every size change.
     */
    private Bitmap signatureBitmap;
    /**
     * Pixel format from Bitmaps.getBestBitmapConfig used for every bitmap this view creates;
     * setBitmapConfig only affects bitmaps created afterwards.
     */
    private Bitmap.Config bitmapConfig;

    /**
     * Path of the segment still being drawn. onDraw paints it live over signatureBitmap until it
     * is committed through drawCanvas and reset.
     */
    private Path strokePath;
    /**
     * Small circle used for a tap without movement; it is drawn into signatureBitmap at once and
     * reset, so it is normally empty when onDraw runs.
     */
    private Path dotPath;
    /**
     * Canvas bound to signatureBitmap by resetBitmap; all committed strokes and dots go through
     * it.
     */
    private Canvas drawCanvas;

    private Paint borderPaint;
    /**
     * Stroke paint whose width is changed per segment, to strokeThickness times the pressure when
     * pressure is recorded; for example thickness 8 and pressure 0.5 give width 4.
     */
    private Paint strokePaint;
    /**
     * Copy of strokePaint with fill style, so dots get the same color and outline width as
     * strokes.
     */
    private Paint fillPaint;
    /**
     * Gray hairline paint, used when getSignatureBitmap draws the cropped ink into the exported
     * bitmap.
     */
    private Paint watermarkPaint;
    private Paint bitmapPaint;
    /**
     * Solid fill in backgroundColor, drawn over the whole gray background in the isDestroyed
     * branch of onSizeChanged.
     */
    private Paint backgroundPaint;

    private Resources resources;
    private DisplayMetrics displayMetrics;
    /**
     * Handler for the timeout poll; its callback runs checkTimeout and re-posts itself, so one
     * scheduled message keeps the poll alive until cancelTimeout.
     */
    private final Handler timeoutHandler;
    private List<SignatureTimeoutListener> timeoutListeners;
    /**
     * Optional; every call site checks it for null before notifying.
     */
    private NotificationListener notificationListener;
    /**
     * Packet list supplied by setSignaturePackets. addPacket drops packets while it is null, and
     * onSizeChanged rewrites the coordinates of its packets in place when the layout changes.
     */
    private ArrayList<Packet> signaturePackets;
    /**
     * One color per packet, kept in step with signaturePackets by adding an entry next to each
     * addPacket call; onSizeChanged refills it with the current color if the two sizes differ.
     */
    private ArrayList<Integer> signatureColors;
    private SignatureModeChangeListener signatureModeListener;

    /**
     * lastTouchTime is wall-clock milliseconds of the last handled touch, read by checkTimeout.
     * timeReadyForTouch is an uptime value compared with MotionEvent.getEventTime(); -1 means
     * unset, and touches are swallowed until it is set.
     */
    private long lastTouchTime, timeReadyForTouch;

    /**
     * Screen pixels per document pixel. For example, a view 1080 wide showing a signRectDoc 540
     * wide in portrait gives 2.
     */
    private float docScale;
    /**
     * x position of the middle of boundaryRect, measured from the writing-start side;
     * selectPointer also uses it as a distance limit.
     */
    private float halfBoundary;
    /**
     * x position two thirds across boundaryRect from the writing-start side; selectPointer uses it
     * to widen the zone where a new pointer may be picked.
     */
    private float twoThirdsBoundary;

    /**
     * Number of ACTION_MOVE segments since startStroke; zero together with an unchanged point at
     * stopStroke marks a dot.
     */
    private int moveCount;
    private int backgroundColor;

    /**
     * When true, onSizeChanged scales the document to cover or fit the view instead of scaling it
     * to the signature field.
     */
    private boolean showBackgroundFullScreen;
    private boolean showWatermark;
    /**
     * On an emulator the pen-only filtering in onTouchEvent is skipped and hover events do not
     * switch airmovesSupported on.
     */
    private boolean isEmulator;
    /**
     * Read from preferences; setIsAnyPenSupported only offers the new-pen dialog while it is true,
     * and the dialog's neutral button turns it off.
     */
    private boolean usePenMode;

    /**
     * Maps the previous screen rectangle onto the new one so that existing packets follow a layout
     * change in onSizeChanged.
     */
    private Matrix lastToSignRectMatrix;

    /**
     * Document size in pixels, from the decode bounds or, when decoding fails, from the empty
     * bitmap, which is signRectDoc plus one pixel in each direction.
     */
    private int docWidth, docHeight;

    /**
     * Rightmost point of the current signature, or (-1, -1) before any ink; selectPointer keeps
     * pointers near it when the writing direction is left to right.
     */
    private PointF maxXPoint;
    /**
     * Leftmost point of the current signature, or INVALID_COORDINATE before any ink; selectPointer
     * uses it for right-to-left writing.
     */
    private PointF minXPoint;
    /**
     * Last recorded point of any stroke, or (-1, -1) after clear; selectPointer treats -1 as no
     * ink yet.
     */
    private PointF lastPoint;

    /**
     * Last Point which was touched on the screen.
     */
    private PointF[] currentPoints;
    /**
     * Pressures belonging to currentPoints, at the same index.
     */
    private float[] currentPressures;
    /**
     * Old data of touched point on the screen
     */
    private PointF[] screenPoints;
    /**
     * Pressures belonging to screenPoints; touchMove starts from this value when it splits the
     * history into segments of equal pressure.
     */
    private float[] screenPressures;

    /**
     * View rectangle in parent coordinates when a document is shown, or (0, 0, width, height) in
     * the layout without a background image.
     */
    private RectF viewRect;
    /**
     * Area in which input is accepted, recomputed by updateBoundaryRect and inset by 16 pixels on
     * each side.
     */
    private RectF boundaryRect;
    /**
     * Document-space rectangle that may enlarge the accepted area beyond signRectDoc; only stored
     * for sign-on-phone and ESAW app types.
     */
    private RectF signBoundaryOverride;
    /**
     * signRectScreen shifted by translateX and translateY; the field as drawn on screen.
     */
    private RectF drawRectScreen;
    /**
     * Largest candidate input area: the whole document on screen, the view for wide documents, or
     * the field grown by signBoundaryOverride.
     */
    private RectF boundingRectScreen;

    /**
     * Screen rectangle of the previous layout. onSizeChanged maps packets from it to
     * signRectScreen and then overwrites it with the new rectangle.
     */
    private RectF signRectScreenLast;
    /**
     * Signature field in document pixels, set by setSignRectDoc; createEmptyBitmap replaces an
     * empty one with a rectangle of the view's size.
     */
    private RectF signRectDoc;
    /**
     * signRectDoc mapped onto the screen through the inverse of screen2DocMatrix.
     */
    private RectF signRectScreen;
    /**
     * Part of the document that is visible in the view, in document pixels; its left or top can be
     * negative when the document is smaller than the window.
     */
    private RectF signAreaDoc;
    /**
     * Maps viewRect onto signAreaDoc with centered aspect-preserving scaling; its inverse takes
     * document rectangles to screen coordinates.
     */
    private Matrix screen2DocMatrix;

    /**
     * Wanted width of the signature field in centimetres, as compared with width / xdpi * 2.54 in
     * onSizeChanged, which may shrink it to the view's physical size.
     */
    private float sigFieldSize;
    /**
     * offsetX and offsetY shift the document in document pixels; translateX and translateY are the
     * same shifts in screen pixels and are subtracted from touch coordinates when packets are
     * created; the insets and scrollCorrection adjust the background crop.
     */
    private float offsetX, offsetY, translateX, translateY, topInset, topScaledInset, leftInset, leftScaledInset, scrollCorrection;
    /**
     * Slot in the point and pressure arrays, fixed to the pointer index at touch start; it stays
     * the same even when selectPointer changes eventPointerIndex.
     */
    private int currentIndex;
    private float strokeThickness;
    /**
     * Stable pointer ID of the followed pointer across events, or -1.
     */
    private int activePointerId;
    private int signatureColor;
    private final int initialStrokeCount = 5;

    /**
     * -1 until setDPI stores a value; this class only stores and returns it.
     */
    private float dpi;
    /**
     * Rule for the accepted area used by updateBoundaryRect when isDestroyed is true; null behaves
     * like intersectswithfield.
     */
    private SigPositioningType sigPositioning;

    // === states ==================================================================================
    private boolean isRightHanded;
    /**
     * Writing direction from preferences; it decides from which side halfBoundary and
     * twoThirdsBoundary are measured.
     */
    private boolean isLeftToRight;
    /**
     * Set when the mapped field would extend more than 25 pixels past the view; the whole document
     * width is then shown instead.
     */
    private boolean isDocumentWide;
    private boolean isThinkPadPen;
    private boolean isThinkPad;
    private boolean supportsMultitouchDistinct;
    /**
     * Becomes true with the first event whose time is at or after timeReadyForTouch, and then lets
     * all later events through.
     */
    private boolean firstPointAllowed;
    /**
     * Set by the first event that passes the filters in onTouchEvent, cleared by clear and by the
     * timeout; restored across instance state.
     */
    private boolean signatureStarted;
    private boolean isSPen;
    private boolean isHtcPen;
    private boolean isHuaweiPen;
    private boolean isFlyer;
    private boolean isGalaxyNote;
    private boolean isAnyPenSupported;
    private boolean isHuaweiMediaPadM2;
    private boolean isMPen;
    private boolean isHuaweiMediaPadM5Pro;
    private boolean isRenreriaPen;
    private boolean isZStylusDevice;
    private boolean isZStylusPen;
    /**
     * Cleared when the user answers No in the new-pen dialog, so setIsAnyPenSupported offers it no
     * more in this view.
     */
    private boolean askNewPen;
    /**
     * True once a hover event was seen on a real device. It makes ACTION_UP continue as a move and
     * decides whether stopStroke adds a separate zero-pressure end packet.
     */
    private boolean airmovesSupported;
    private boolean usePalmProtection;
    /**
     * Selects real pressure scaled by 1024 in packets and in stroke width, instead of the constant
     * 100 and fixed width.
     */
    private boolean hasPressureSupport;
    private boolean useAutoPenDetection;
    private boolean isSnapdragonTablet;
    private boolean isSnapdragonPen;
    /**
     * True while a stroke re-enters the accepted area: touchMove restarts the stroke at the
     * clamped entry point, and touchStart records the point but does not start a stroke.
     */
    private boolean fakeStartActive;
    private boolean slideUpSignatureField;
    /**
     * True when the screen diagonal is above FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL; it
     * selects the physical-size field layout, the composed background and the sigPositioning
     * rules.
     */
    private boolean isDestroyed;

    private SignatureDataContainer signatureDataContainer;

    /**
     * Ensures notifyIsObscured fires at most once for this view, whichever of the two touch hooks
     * sees the flag first.
     */
    private boolean obscuredNotified;
    private final View.OnClickListener retryClickListener;

    /**
     * Reads color, thickness and pen mode from AppContext preferences, so AppContext must be
     * initialised before the view is inflated. Pen and device flags stay false until
     * initializePenSettings runs, and the packet and color lists stay null until their setters are
     * called.
     */
    public SigView(Context context, AttributeSet attrs) {
        super(context, attrs);

        drawCanvas          = new Canvas();
        slideUpSignatureField = false;
        offsetX             = 0.0f;
        offsetY             = 0.0f;
        translateX          = 0.0f;
        translateY          = 0.0f;
        topInset            = 0.0f;
        topScaledInset      = 0.0f;
        leftInset           = 0.0f;
        leftScaledInset     = 0.0f;
        scrollCorrection    = 0.0f;
        screenPoints        = new PointF[MAX_POINTS];
        screenPressures     = new float[MAX_POINTS];
        currentPoints       = new PointF[MAX_POINTS];
        currentPressures    = new float[MAX_POINTS];
        maxXPoint           = new PointF();
        minXPoint           = new PointF();
        lastPoint           = new PointF();
        currentIndex        = -1;
        eventPointerIndex   = -1;
        activePointerId     = -1;
        boundaryRect        = new RectF();
        fakeStartActive     = false;
        signRectDoc         = new RectF();
        signRectScreen      = new RectF();
        drawRectScreen      = new RectF();
        signAreaDoc         = new RectF();
        viewRect            = new RectF();
        boundingRectScreen  = new RectF();
        signBoundaryOverride = new RectF();
        isDocumentWide      = false;
        signRectScreenLast  = new RectF();
        lastToSignRectMatrix = new Matrix();
        screen2DocMatrix    = new Matrix();
        docWidth            = 0;
        docHeight           = 0;
        signatureColor      = Color.BLACK;
        strokeThickness     = 8.0f;
        dpi                 = -1.0f;
        firstPointAllowed   = false;
        signatureDataContainer = new SignatureDataContainer();
        signatureStarted    = false;
        isSPen              = false;
        isHtcPen            = false;
        isFlyer             = false;
        isGalaxyNote        = false;
        isAnyPenSupported   = false;
        isHuaweiMediaPadM2  = false;
        isMPen              = false;
        isHuaweiMediaPadM5Pro   = false;
        isHuaweiPen         = false;
        isRenreriaPen          = false;
        isZStylusDevice     = false;
        isZStylusPen        = false;
        askNewPen           = true;
        airmovesSupported   = false;
        usePalmProtection   = false;
        hasPressureSupport  = false;
        useAutoPenDetection = false;
        isSnapdragonTablet  = false;
        isSnapdragonPen     = false;
        showWatermark       = false;
        bitmapConfig        = Bitmaps.getBestBitmapConfig();
        showBackgroundFullScreen = false;
        obscuredNotified     = false;

        // Clears the signature; the clicked view is made unclickable only while clear runs.
        retryClickListener  = v -> {
            v.setClickable(false);
            clear();
            v.setClickable(true);
        };

        // Handler(Callback) binds to the constructing thread's Looper. Each handled MSG_TIMEOUT
        // re-posts the next one, so the poll repeats every MESSAGE_DELAY_MS until cancelTimeout
        // removes the pending message.
        timeoutHandler      = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what != MSG_TIMEOUT) {
                    return false;
                }

                checkTimeout();
                postTimeoutMessage();

                return true;
            }
        });
        isEmulator          = Emulator.DeviceIsEmulator();

        SIGNificantLog.d("SigView constructor, mIsEmulator: " + isEmulator);

        // The framework then drops touches that arrive while another window covers this view;
        // dispatchTouchEvent and onFilterTouchEventForSecurity still see the obscured flag and
        // report it.
        setFilterTouchesWhenObscured(true);

        timeoutListeners = new ArrayList<>();
        resources = getResources();
        backgroundColor = ContextCompat.getColor(AppContext.mContext, R.color.sigView_background_image_color);

        usePenMode = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode_default_settings), true);
        signatureColor = Color.parseColor(AppContext.mPreferences.getString(resources.getString(R.string.pref_key_sigcolor), resources.getString(R.string.pref_default_sigcolor)));

        strokePaint = new Paint();
        strokePaint.setFilterBitmap(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(signatureColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // The preference must hold a decimal number, otherwise Float.valueOf throws
        // NumberFormatException and construction fails.
        String valuestr = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigthickness), getResources().getString(R.string.pref_default_sigthickness));
        strokeThickness = Float.valueOf(valuestr);
        strokePaint.setStrokeWidth(strokeThickness);

        fillPaint = new Paint(strokePaint);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        watermarkPaint = new Paint(strokePaint);
        watermarkPaint.setColor(Color.GRAY);
        watermarkPaint.setStrokeWidth(1.0f);

        displayMetrics = resources.getDisplayMetrics();

        strokePath = new Path();
        // Reserves room for the many quad segments added between commits of a stroke.
        strokePath.incReserve(200);
        dotPath = new Path();
        dotPath.incReserve(2);


        bitmapPaint = new Paint(); // bitmap used for drawing
        bitmapPaint.setColor(signatureColor);
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        Paint graphicPaint = new Paint();
        graphicPaint.setColor(backgroundColor);
        graphicPaint.setDither(true);
        graphicPaint.setAntiAlias(true);
        graphicPaint.setFilterBitmap(true);

        backgroundPaint = new Paint(strokePaint); // paint the screenRect in a specific color
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStrokeWidth(1.0f);
        backgroundPaint.setStyle(Paint.Style.FILL);

        // Sentinels meaning no ink yet; clear restores the same values.
        maxXPoint.set(-1f, -1f);
        minXPoint.set(INVALID_COORDINATE, INVALID_COORDINATE);
        lastPoint.set(-1f, -1f);

        // The PointF objects are created once and later only updated with set(), so their
        // references stay stable for the whole lifetime of the view.
        for (int i = 0; i < MAX_POINTS; ++i) {
            screenPoints[i] = new PointF(-1f, -1f);
            currentPoints[i] = new PointF(-1f, -1f);
        }

        // Touches are swallowed until the first onSizeChanged or setTimeReady4TouchEvents gives
        // this a real time.
        timeReadyForTouch = -1;

        // Colors for drawing borders
        int borderColor = ContextCompat.getColor(AppContext.mContext, R.color.sigView_sigArea_border_color);

        // Draws the outline around the field crop in the composed background of onSizeChanged.
        borderPaint = new Paint();                 // Border shall be only in the signature rect with the image inside
        borderPaint.setColor(borderColor);
        borderPaint.setAlpha(Color.alpha(borderColor));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AppContext.mResources.getInteger(R.integer.sigView_sigArea_border_thickness));
        borderPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    /**
     * Releases the old ink layer through Bitmaps.dumpBitmap and allocates a transparent one of the
     * given size, binding drawCanvas to it. On OutOfMemoryError the listener is told; a zero width
     * or height makes createBitmap throw IllegalArgumentException, which the generic catch
     * absorbs, for example when clear runs before layout.
     */
    private void resetBitmap(int width, int height) {
        try {
            signatureBitmap = Bitmaps.dumpBitmap(signatureBitmap);
            signatureBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
            signatureBitmap.eraseColor(Color.TRANSPARENT);

            drawCanvas.setBitmap(signatureBitmap);
        } catch (OutOfMemoryError ofme) {
            if (notificationListener != null) {
                notificationListener.notifyIsOutOfMemory();
            }
            signatureBitmap = Bitmaps.dumpBitmap(signatureBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            signatureBitmap = Bitmaps.dumpBitmap(signatureBitmap);
        }
    }

    /**
     * Discards the whole signature: new empty ink layer, pointer state and extremes back to their
     * sentinels, live paths emptied, and the caller's packet and color lists emptied in place. The
     * listener learns that no signature is available, and pen support is evaluated again.
     */
    public void clear() {
        SIGNificantLog.d("clear, clear bitmap and create new empty bitmap!");

        resetBitmap(getWidth(), getHeight());
        activePointerId = -1;
        currentIndex = -1;
        eventPointerIndex = -1;

        maxXPoint.set(-1f, -1f);
        minXPoint.set(INVALID_COORDINATE, INVALID_COORDINATE);
        lastPoint.set(-1f, -1f);

        strokePath.reset();
        dotPath.reset();
        invalidate();

        if (signaturePackets != null) {
            signaturePackets.clear();
        }

        if (signatureColors != null) {
            signatureColors.clear();
        }

        if (notificationListener != null) {
            notificationListener.notifySignatureIsAvailable(false);
        }

        // Rotation is unlocked again here, except for the three app types checked.
        if (!AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp() && !AppContext.isEnrollApp()) {
            // set to free rotation
            updateOrientationLock(false);
        }

        if (signatureDataContainer != null) {
            signatureDataContainer.resetNormalization();
        }

        // May show the new-pen dialog through setIsAnyPenSupported and also recomputes
        // hasPressureSupport.
        if (isAnyPenActiveAndSupported()) {
            setIsAnyPenSupported(true);
        } else {
            setIsAnyPenSupported(false);
        }

        signatureStarted = false;
    }

    /**
     * true locks to sensor landscape or sensor portrait matching the current orientation, so the
     * device can turn by 180 degrees but not switch between portrait and landscape while signing;
     * false restores full user rotation.
     */
    private void updateOrientationLock(boolean createSignature) {
        if (notificationListener != null) {
            if (createSignature) {
                if (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    notificationListener.notifyOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    notificationListener.notifyOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                notificationListener.notifyOrientationLock(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            }
        }
    }

    /**
     * Recomputes the layout for the new size. With a background image it clamps the field to the
     * view's physical size, chooses docScale and the visible window signAreaDoc, and builds the
     * background bitmaps; otherwise, or after any exception, it only moves signRectScreen to keep
     * the ink in place. Both paths then refresh the rectangles, recreate the ink layer and remap
     * and repaint existing packets.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        // Kept so that reset and setMiddleMode can call this method again with the same arguments.
        viewWidth = width;
        viewHeight = height;
        viewTop = oldw;
        lastHeight = oldh;

        boolean isSigViewNull = false;

        // Zero sizes, for example before layout, leave every field unchanged.
        if (width > 0 && height > 0) {
            try {
                if (backgroundImagePath != null && !backgroundImagePath.equalsIgnoreCase("")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds the first decode returns no pixels and only fills
                    // outWidth and outHeight, so the document size is known before the full image
                    // is loaded.
                    options.inJustDecodeBounds = true;
                    options.inPreferredConfig = bitmapConfig;
                    options.inMutable = true;

                    backgroundBitmap = BitmapFactory.decodeFile(backgroundImagePath, options);
                    docWidth = options.outWidth;
                    docHeight = options.outHeight;

                    // A zero size means the file could not be read; the size of an empty bitmap is
                    // used instead. For example, with an empty signRectDoc and a 1080 x 1920 view,
                    // signRectDoc becomes (0, 0, 1080, 1920) and docWidth becomes 1081.
                    if (docWidth == 0 || docHeight == 0) {
                        SIGNificantLog.d("onsizechanged, need to create empty graphic!");
                        backgroundBitmap = Bitmaps.dumpBitmap(backgroundBitmap);

                        try {
                            backgroundBitmap = createEmptyBitmap(width, height);
                            docWidth = backgroundBitmap.getWidth();
                            docHeight = backgroundBitmap.getHeight();
                        } catch (OutOfMemoryError ofme1) {
                            if (notificationListener != null) {
                                notificationListener.notifyIsOutOfMemory();
                            }
                        }

                        if (backgroundBitmap == null) {
                            SIGNificantLog.e(TAG, "Out of memory exception! 2", null);
                            return;
                        }

                        // Only the size of the empty bitmap is kept here; the bitmap itself is
                        // released.
                        backgroundBitmap = Bitmaps.dumpBitmap(backgroundBitmap);
                    }

                    // For example a field of 600 x 200 document pixels gives 3, and a sigFieldSize
                    // of 9 cm then gives a field height of 3 cm.
                    float aspectRatio = signRectDoc.width() / signRectDoc.height();
                    float height4aspectRatio = sigFieldSize / aspectRatio;

                    if (android.os.Build.MODEL.contains("SM-J5")) {
                        // Fixing scaling problems on SM-J5 devices
                        displayMetrics.xdpi = 281.353f;
                        displayMetrics.ydpi = 282.713f;
                    }

                    // Pixels divided by dpi give inches and times 2.54 give centimetres. For
                    // example 1200 px at 300 dpi is 10.16 cm, so a wanted 12 cm field shrinks to
                    // 10.16 cm and, with ratio 3, to 3.39 cm height.
                    if ((float) width / displayMetrics.xdpi * 2.54f < sigFieldSize) {
                        sigFieldSize = (float) width / displayMetrics.xdpi * 2.54f;
                        height4aspectRatio = sigFieldSize / aspectRatio;
                    }

                    // The same clamp for the height; the width is then derived back through the
                    // aspect ratio so both stay in proportion.
                    if ((float) height / displayMetrics.ydpi * 2.54f < height4aspectRatio) {
                        height4aspectRatio = (float) height / displayMetrics.ydpi * 2.54f;
                        sigFieldSize = height4aspectRatio * aspectRatio;
                    }

                    // For example a 1080 x 1920 view and a 2000 x 3000 document give 0.54 and
                    // 0.64, both below 1, so the minimum 0.54 fits the whole document; an 800 x
                    // 1000 document gives 1.35 and 1.92 and the maximum 1.92 covers the view.
                    // Mixed cases also take the maximum.
                    float factorFullScreen = 1.0f;
                    if (showBackgroundFullScreen) {
                        // select the best scaling factor to ensure full-screen background
                        float factorWidth = (float) width / docWidth;
                        float factorHeight = (float) height / docHeight;

                        if (factorWidth < 1.0f && factorHeight < 1.0f) {
                            // reduce the size
                            factorFullScreen = Math.min(factorWidth, factorHeight);
                        } else {
                            // increase the size
                            factorFullScreen = Math.max(factorWidth, factorHeight);
                        }
                    }

                    // height of the signature field on screen in pixels
                    float sigFieldHeightPx;
                    // In portrait or square views the field spans the whole view width unless
                    // isDestroyed is true, where it keeps its physical size; docScale follows from
                    // that width, for example 1080 / 540 = 2.
                    if (width <= height) {
                        float sigFieldWidthPx;
                        if (isDestroyed) {
                            sigFieldWidthPx = sigFieldSize * displayMetrics.xdpi / 2.54f;
                        } else {
                            sigFieldWidthPx = width;
                        }
                        sigFieldHeightPx = sigFieldWidthPx / aspectRatio;
                        docScale = !showBackgroundFullScreen ? sigFieldWidthPx / signRectDoc.width() : factorFullScreen;
                    } else {
                        if (isDestroyed) {
                            sigFieldHeightPx = height4aspectRatio * displayMetrics.ydpi / 2.54f;
                        } else {
                            sigFieldHeightPx = height;
                        }
                        docScale = !showBackgroundFullScreen ? sigFieldHeightPx / signRectDoc.height() : factorFullScreen;
                    }

                    // Parent coordinates, so a view not placed at the parent's origin shifts the
                    // mapping accordingly.
                    viewRect.set(getLeft(), getTop(), getRight(), getBottom());

                    // Size of the visible window in document pixels; a 1080 x 1920 view at
                    // docScale 2 shows 540 x 960 document pixels.
                    float imageRectHeight = (float) height / docScale;
                    float imageRectWidth = (float) width / docScale;

                    // Margins that center signRectDoc in the window: a 540 x 180 field in a 540 x
                    // 960 window gives 390 above and below and 0 at the sides.
                    float horBoundary = (imageRectHeight - signRectDoc.height()) / 2.0f;
                    float verBoundary = (imageRectWidth - signRectDoc.width()) / 2.0f;

                    float top = signRectDoc.top - horBoundary;
                    float bottom = top + imageRectHeight;
                    float left = signRectDoc.left - verBoundary;
                    float right = left + imageRectWidth;

                    // The window is pushed back inside the document and the shift is kept in
                    // offsetY. For example a field top of 100 with a margin of 390 gives top -290,
                    // so offsetY becomes 290 and the window starts at 0; in full-screen mode the
                    // offset instead centers the document.
                    if (top < 0.0f) {
                        offsetY = showBackgroundFullScreen ? (imageRectHeight - docHeight) / 2.0f : -top; // smaller reset top to 0
                        top = 0.0f;
                        bottom = imageRectHeight;
                    } else if (bottom > docHeight) {
                        offsetY = showBackgroundFullScreen ? (imageRectHeight - docHeight) / 2.0f : docHeight - bottom; // smaller move rect to fit bottom border
                        bottom = docHeight;
                        top = bottom - imageRectHeight;
                    } // else offset and corners remain unchanged

                    if (left < 0.0f) {
                        offsetX = showBackgroundFullScreen ? (imageRectWidth - docWidth) / 2.0f : -left; // smaller reset left to 0
                        left = 0.0f;
                        right = imageRectWidth;
                    } else if (right > docWidth) {
                        offsetX = showBackgroundFullScreen ? (imageRectWidth - docWidth) / 2.0f : docWidth - right; // smaller move rect to fit right border
                        right = docWidth;
                        left = right - imageRectWidth;
                    } // else offset and corners remain unchanged

                    // The CENTER matrix maps the view onto the window; its inverse maps
                    // signRectDoc back onto the screen to give signRectScreen.
                    signAreaDoc = new RectF(left, top, right, bottom);
                    screen2DocMatrix.setRectToRect(viewRect, signAreaDoc, ScaleToFit.CENTER);

                    Matrix Doc2ScreenMatrix = new Matrix();
                    screen2DocMatrix.invert(Doc2ScreenMatrix);
                    Doc2ScreenMatrix.mapRect(signRectScreen, signRectDoc);

                    // If the mapped field reaches more than 25 pixels past the view, the window
                    // becomes the full document width with the view's aspect. For example a 2000
                    // px wide document in a 1000 x 1500 view gives a window height of 3000 and
                    // docScale 0.5.
                    if (signRectScreen.right > viewRect.right + 25.0f || signRectScreen.bottom > viewRect.bottom + 25.0f) {
                        // the document is wide -- show it completely with "normal" scale!
                        isDocumentWide = true;
                        imageRectWidth = docWidth;
                        imageRectHeight = imageRectWidth * (float) height / (float) width;
                        offsetY = (imageRectHeight - docHeight) / 2.0f;

                        viewRect.set(getLeft(), getTop(), getRight(), getBottom());
                        signAreaDoc = new RectF(0.0f, 0.0f, imageRectWidth, imageRectHeight);
                        screen2DocMatrix.setRectToRect(viewRect, signAreaDoc, ScaleToFit.CENTER);
                        Doc2ScreenMatrix = new Matrix();
                        screen2DocMatrix.invert(Doc2ScreenMatrix);
                        Doc2ScreenMatrix.mapRect(signRectScreen, signRectDoc);

                        float screenImageRectWidth = imageRectWidth * height / width;
                        docScale = (float) (height) / screenImageRectWidth;
                    }

                    // The previous bitmaps are released before the full decode below, so they are
                    // not held together with the new ones.
                    grayBackgroundBitmap = Bitmaps.dumpBitmap(grayBackgroundBitmap);
                    documentBackgroundBitmap = Bitmaps.dumpBitmap(documentBackgroundBitmap);
                    backgroundBitmap = Bitmaps.dumpBitmap(backgroundBitmap);
                    signRectBackgroundBitmap = Bitmaps.dumpBitmap(signRectBackgroundBitmap);


                    try {
                        // set options to read the complete document
                        options.inJustDecodeBounds = false;
                        if (backgroundImagePath != null && !backgroundImagePath.equalsIgnoreCase("")) {
                            backgroundBitmap = BitmapFactory.decodeFile(backgroundImagePath, options);
                        } else {
                            int emptySize = Math.max(width, height) + 500;
                            backgroundBitmap = createEmptyBitmap(emptySize, emptySize);
                        }

                        // A null or zero-sized result is replaced by an empty bitmap so later
                        // steps still have a document.
                        if (backgroundBitmap == null || backgroundBitmap.getWidth() == 0 || backgroundBitmap.getHeight() == 0) {
                            // this should never happen, but it is possible that the background image is corrupt!
                            backgroundBitmap = Bitmaps.dumpBitmap(backgroundBitmap);
                            backgroundBitmap = createEmptyBitmap(width, height);

                            if (backgroundBitmap == null) {
                                SIGNificantLog.e(TAG, "Out of memory exception! 3", null);
                                return;
                            }
                        }
                    } catch (OutOfMemoryError ofme1) {
                        if (notificationListener != null) {
                            notificationListener.notifyIsOutOfMemory();
                        }

                        SIGNificantLog.e(TAG, "Out of memory exception! 4", null);
                        return;
                    }

                    // Now backgroundBitmap is in doc-size
                    // adjust inset to reach the gray inset around displayed background

                    if (signAreaDoc.top < 0) {
                        topInset = -signAreaDoc.top; // for gray insets which appear in screen coordinates
                    }

                    if (signAreaDoc.left < 0) {
                        leftInset = -signAreaDoc.left; // for gray insets which appear in screen coordinates
                    }

                    // Example: a 1920 px view with an 1800 px field leaves 120 px, below the
                    // threshold, so the button is hidden and no scroll correction is applied.
                    if (height - sigFieldHeightPx < MIN_BUTTON_HEIGHT_THRESHOLD) {
                        // not enough space left below the signature field: hide the middle button
                        View middelButton = AppContext.mCurrentActivity.findViewById(R.id.SigViewToMiddleButton);
                        if (middelButton != null) {
                            if (middelButton.getVisibility() != GONE) {
                                middelButton.setVisibility(GONE);
                            }
                        }
                    } else {
                        // Moves the window so the field sits SCROLL_OFFSET document pixels below
                        // the window top instead of centered: a 960 window and a 180 field give
                        // (960 - 180) / 2 - 15 = 375.
                        if (!slideUpSignatureField && !showBackgroundFullScreen) {
                            // default mode
                            scrollCorrection = (signAreaDoc.height() - signRectDoc.height()) / 2.0f - SCROLL_OFFSET;
                            offsetY += scrollCorrection;

                            if (signAreaDoc.top + topInset - scrollCorrection < 0) {
                                // did not scroll, since top is already visible
                                scrollCorrection = 0;
                            }
                        }
                    }

                    // The gray image has the window's size in document pixels; the view scales it
                    // with CENTER_CROP.
                    grayBackgroundBitmap = Bitmaps.dumpBitmap(grayBackgroundBitmap);
                    grayBackgroundBitmap = Bitmap.createBitmap(Math.round(signAreaDoc.width()), Math.round(signAreaDoc.height()), bitmapConfig);
                    grayBackgroundBitmap.eraseColor(backgroundColor);

                    try {
                        // Wide documents are copied whole; otherwise the crop starts at the window
                        // corner shifted by the insets and scrollCorrection and is
                        // scrollCorrection pixels taller.
                        if (isDocumentWide) {
                            documentBackgroundBitmap = Bitmap.createBitmap(backgroundBitmap);

                        } else {
                            documentBackgroundBitmap = Bitmaps.copyBitmapWithCheck(backgroundBitmap, Math.round(signAreaDoc.left + leftInset), Math.round(signAreaDoc.top + topInset - scrollCorrection), Math.round(signAreaDoc.width()), Math.round(signAreaDoc.height() + scrollCorrection), bitmapConfig);
                        }

                    } catch (OutOfMemoryError ofme1) {
                        documentBackgroundBitmap = null;

                        if (notificationListener != null) {
                            notificationListener.notifyIsOutOfMemory();
                        }

                        SIGNificantLog.e(TAG, "Out of memory exception! 5", null);
                        return;
                    }

                    if (documentBackgroundBitmap == null) {
                        SIGNificantLog.e(TAG, "Out of memory exception! 6", null);
                        return;
                    }

                    // The composed background is only built when isDestroyed is true: document
                    // crop first, then the background fill over the whole bitmap, then the field
                    // crop with its border on top.
                    if (isDestroyed) {
                        signRectBackgroundBitmap = Bitmaps.dumpBitmap(signRectBackgroundBitmap);

                        try {
                            signRectBackgroundBitmap = Bitmaps.copyBitmapWithCheck(backgroundBitmap, Math.round(signRectDoc.left), Math.round(signRectDoc.top), Math.round(signRectDoc.width()), Math.round(signRectDoc.height()), bitmapConfig);

                            if (signRectBackgroundBitmap == null) {
                                SIGNificantLog.e(TAG, "Out of memory exception! 7", null);
                                return;
                            }

                            // Only released when it is not the displayed image, see the check
                            // after this block.
                            if (documentBackgroundBitmap != backgroundBitmap) {
                                backgroundBitmap = Bitmaps.dumpBitmap(backgroundBitmap);
                            }

                        } catch (OutOfMemoryError ofme1) {
                            if (null != notificationListener) {
                                notificationListener.notifyIsOutOfMemory();
                            }
                            SIGNificantLog.e(TAG, "Out of memory exception! 8", null);
                            return;
                        }

                        // Screen-pixel forms of the offsets, for example offsetY 290 at docScale 2
                        // gives translateY 580. Only this branch updates them; otherwise they keep
                        // their earlier values, which reset and setMiddleMode set to zero.
                        translateX = offsetX * docScale;
                        translateY = offsetY * docScale;
                        topScaledInset = topInset * docScale;
                        leftScaledInset = leftInset * docScale;

                        // will be on screen and at correct position
                        Canvas canvas = new Canvas(grayBackgroundBitmap);
                        canvas.drawBitmap(documentBackgroundBitmap, offsetX + leftInset, offsetY + topInset - scrollCorrection, bitmapPaint); // draw bitmap in the top left corner of the picture
                        canvas.drawRect(0, 0, grayBackgroundBitmap.getWidth(), grayBackgroundBitmap.getHeight(), backgroundPaint);
                        documentBackgroundBitmap = Bitmaps.dumpBitmap(documentBackgroundBitmap);

                        // draw the signrect background with its border
                        float signRectInsetX = signRectDoc.left - signAreaDoc.left + offsetX;
                        float signRectInsetY = signRectDoc.top - signAreaDoc.top + offsetY;
                        canvas.drawBitmap(signRectBackgroundBitmap, signRectInsetX, signRectInsetY, bitmapPaint);
                        canvas.drawRect(signRectInsetX, signRectInsetY, signRectInsetX + signRectBackgroundBitmap.getWidth(), signRectInsetY + signRectBackgroundBitmap.getHeight(), borderPaint);
                        signRectBackgroundBitmap = Bitmaps.dumpBitmap(signRectBackgroundBitmap);
                    }

                    // Bitmap.createBitmap(Bitmap) may return its source, so the identity check
                    // keeps the displayed image from being released.
                    if (documentBackgroundBitmap != backgroundBitmap) {
                        backgroundBitmap = Bitmaps.dumpBitmap(backgroundBitmap);
                    }
                } else {
                    // there is NO background image --> create empty bitmap!
                    isSigViewNull = true;

                    viewRect = new RectF(0, 0, width, height);

                    RectF boundingBox = getSignatureBoundingBoxRectF();

                    int scaleX = (int) boundingBox.width();
                    int scaleY = (int) boundingBox.height();

                    // fixing -- keep the signature on the same position (no scaling, just center pull, if image is smaller!
                    if (scaleX > width) {
                        scaleX = width;
                    }

                    if (scaleY > height) {
                        scaleY = height;
                    }

                    float relpos = boundingBox.left / (signRectScreenLast.width() - boundingBox.width());

                    int leftNew;
                    if (width > signRectScreenLast.width()) {
                        float offsetNp = width - signRectScreenLast.width();
                        leftNew = (int) ((int) ((signRectScreenLast.width() - scaleX) * relpos) + offsetNp / 2);
                    } else {
                        leftNew = (int) ((width - scaleX) * relpos);
                    }

                    relpos = boundingBox.top / (signRectScreenLast.height() - boundingBox.height());
                    int topNew;
                    if (height > signRectScreenLast.height()) {
                        float offsetNp = height - signRectScreenLast.height();
                        topNew = (int) ((int) ((signRectScreenLast.height() - scaleY) * relpos) + offsetNp / 2);
                    } else {
                        topNew = (int) ((height - scaleY) * relpos);
                    }

                    signRectScreen = new RectF(leftNew, topNew, leftNew + scaleX, topNew + scaleY);
                    // The ink box becomes the source of the packet remapping below, so the ink is
                    // moved from its old box onto the new one; it is replaced by viewRect at the
                    // end of this method.
                    signRectScreenLast = boundingBox;
                }
            } catch (Exception e) {
                isSigViewNull = true;

                viewRect = new RectF(0, 0, width, height);
                RectF boundingBox = getSignatureBoundingBoxRectF();

                int scaleX = (int) boundingBox.width();
                int scaleY = (int) boundingBox.height();

                // fixing -- keep the signature on the same position (no scaling, just center pull, if image is smaller!
                if (scaleX > width) {
                    scaleX = width;
                }

                if (scaleY > height) {
                    scaleY = height;
                }

                float relpos = boundingBox.left / (signRectScreenLast.width() - boundingBox.width());

                int leftNew;
                if (width > signRectScreenLast.width()) {
                    float offsetNp = width - signRectScreenLast.width();
                    leftNew = (int) ((int) ((signRectScreenLast.width() - scaleX) * relpos) + offsetNp / 2);
                } else {
                    leftNew = (int) ((width - scaleX) * relpos);
                }

                relpos = boundingBox.top / (signRectScreenLast.height() - boundingBox.height());
                int topNew;
                if (height > signRectScreenLast.height()) {
                    float offsetNp = height - signRectScreenLast.height();
                    topNew = (int) ((int) ((signRectScreenLast.height() - scaleY) * relpos) + offsetNp / 2);
                } else {
                    topNew = (int) ((height - scaleY) * relpos);
                }

                signRectScreen = new RectF(leftNew, topNew, leftNew + scaleX, topNew + scaleY);
                signRectScreenLast = boundingBox;
            }

            // Order matters: the draw rectangles use signRectScreen and the translations, and the
            // boundary rectangle is built from the draw rectangles.
            updateDrawRects();
            updateBoundaryRect();

            SIGNificantLog.d("onsizechanged, mBoundaryRect right: " + boundaryRect.right + ", two-third: " + twoThirdsBoundary + ", half: " + halfBoundary + ", left: " + boundaryRect.left);
            SIGNificantLog.d("onsizechanged, mBoundaryRect: " + boundaryRect);

            // Recreating the layer wipes the ink; it is repainted from the packets below.
            resetBitmap(width, height);

            // here we have to reflect the new width and height into pen UP points and correct their x and y location
            // on screen. Then re-Paint
            if (signRectScreenLast != null && !signRectScreenLast.isEmpty() && signaturePackets != null && !signaturePackets.isEmpty()) {
                // For example an old rectangle (0, 0, 1000, 500) and a new one (0, 0, 2000, 1000)
                // scale every packet by 2. The coordinates are written back into the caller's
                // Packet objects.
                lastToSignRectMatrix.setRectToRect(signRectScreenLast, signRectScreen, ScaleToFit.CENTER);

                // Flat array x0, y0, x1, y1 as Matrix.mapPoints expects.
                float[] mappedPoints = new float[2 * signaturePackets.size()];
                int i = 0;
                for (Packet packet : signaturePackets) {
                    mappedPoints[i++] = packet.getXF();
                    mappedPoints[i++] = packet.getYF();
                }

                lastToSignRectMatrix.mapPoints(mappedPoints);

                i = 0;
                for (Packet packet : signaturePackets) {
                    packet.setXF(mappedPoints[i++]);
                    packet.setYF(mappedPoints[i++]);
                }

                // If the lists are out of step, every packet gets the current color and earlier
                // per-packet colors are lost.
                if (signatureColors.size() != signaturePackets.size()) {
                    signatureColors.clear();
                    for (int index = 0; index < signaturePackets.size(); index++) {
                        signatureColors.add(signatureColor);
                    }
                }

                Draw.rePaintSignature(drawCanvas, strokePaint, strokePath, signaturePackets, getSignatureColorsWithIntArray(), strokeThickness, translateX, translateY);
            }

            // set the signature rectangle last to the signature rectangle for later use
            if (signRectScreenLast == null) {
                signRectScreenLast = new RectF();
            }

            // With a background the last rectangle is the field on screen; otherwise it is the
            // whole view.
            if (!isSigViewNull && backgroundImagePath != null && !backgroundImagePath.equalsIgnoreCase("")) {
                signRectScreenLast.set(signRectScreen);
            } else {
                signRectScreenLast.set(viewRect);
            }

            if (AppContext.isEnrollApp()) {
                setImageBitmap(documentBackgroundBitmap);
            } else {
                setImageBitmap(grayBackgroundBitmap);
            }
            setScaleType(ImageView.ScaleType.CENTER_CROP);

            // On the first sizing touches are allowed from now on, unless setTimeReady4TouchEvents
            // already set a time.
            if (viewTop == 0 || lastHeight == 0) {
                // first onSizeChanged call!
                if (timeReadyForTouch == -1) {
                    timeReadyForTouch = SystemClock.uptimeMillis();
                }
            }
        } else {
            SIGNificantLog.d("SigView onSizeChanged with widh == 0 or hight == 0");
        }
    }

    /**
     * Draws the committed ink first, then the live stroke and any pending dot on top, then the
     * watermark if enabled; the layout helper is resized to the field before each frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        updateCenterHelper();

        try {
            canvas.drawBitmap(signatureBitmap, 0, 0, bitmapPaint);
            canvas.drawPath(strokePath, strokePaint);
            canvas.drawPath(dotPath, fillPaint);

            if (showWatermark) {
                CanvasHelper.drawWatermark(canvas);
            }
        } catch (NullPointerException npe) {
            // signature bitmap is not available yet
        }
    }

    /**
     * Hover only matters while a pointer is followed. ENTER and MOVE extend the stroke through
     * touchMove, which records packets for them but adds no path segment, since it draws only on
     * ACTION_MOVE; EXIT ends the stroke through touchUp.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        // Any hover on a real device marks in-air tracking as available; setIsAnyPenSupported
        // clears it again while pen support is off.
        if (!airmovesSupported && !isEmulator) {
            airmovesSupported = true;
        }

        if (activePointerId < 0) {
            return super.onHoverEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                touchMove(event);
                invalidate();
                return Boolean.TRUE;

            case MotionEvent.ACTION_HOVER_EXIT:
                touchUp(event);
                invalidate();
                return Boolean.TRUE;
        }

        return super.onHoverEvent(event);
    }

    /**
     * Gates run in order: the ready-time gate, the enabled check, re-finding the followed pointer,
     * and pen filtering per device. Filtered events still return true, so the gesture keeps being
     * delivered to this view. Passing events notify the start of a signature once and are
     * dispatched by action.
     */
    @SuppressLint({"ClickableViewAccessibility", "NewApi"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        SIGNificantLog.d("SigView, onTouchEvent " + java.lang.Integer.toString(event.getAction() & MotionEvent.ACTION_MASK));

        // Example: with timeReadyForTouch 5000 an event at 4990 is swallowed, one at 5000 opens
        // input for good.
        if (!firstPointAllowed) {
            if (timeReadyForTouch != -1 && timeReadyForTouch <= event.getEventTime()) {
                firstPointAllowed = true;
            } else {
                return true;
            }
        }

        if (!isEnabled()) {
            return false;
        }

        if (activePointerId >= 0) {
            // findPointerIndex returns -1 if the followed pointer is not part of this event.
            eventPointerIndex = event.findPointerIndex(activePointerId);

            if (currentIndex < 0) {
                /* possible valid scenario:
                    • user begins to sign on screen
                    • FIRST pointer boundary check fails, but e.g. TOOL_TYPE_PALM follows
                   possible invalid scenario:
                    • first pointer boundary check fails but the last, e.g. TOOL_TYPE_FINGER pointer boundary check fails as well
                */

                currentIndex = eventPointerIndex;
            }
        }

        // The first pen flag that is set decides: events not coming from that pen are consumed and
        // dropped. If the PenEvent API is missing at runtime, its flag is turned off and pen
        // support is recomputed from the other flags.
        boolean isAnyPen = false;
        if (isHtcPen) {
            try {
                if (!PenEvent.isPenEvent(event)) {
                    return true;
                }
            } catch (NoSuchMethodError | Exception nsme) {
                isHtcPen = false;
                setIsAnyPenSupported((isSPen || isThinkPadPen || isMPen || isHuaweiPen || isSnapdragonPen || isZStylusPen));
            }
        } else if (isSPen) {
            if (!isPenEvent(event)) {
                return true;
            }
        } else if (isThinkPadPen) {
            if (!isPenEvent(event)) {
                return true;
            }
        } else if (isMPen) {
            if (!isPenEvent(event)) {
                return true;
            }
        } else if (isHuaweiPen) {
            if (!isPenEvent(event)) {
                return true;
            }
        } else if (isZStylusPen) {
            if (!isPenEvent(event)) {
                return true;
            }
        } else if (isSnapdragonPen) {
            if (!isPenEvent(event)) {
                int eventIndexFinger = eventPointerIndex >= 0 ? eventPointerIndex : 0;
                SIGNificantLog.d("SigView, onTouchEvent, mRenreriaPenSupport, it was a finger/unknown touch with type code: " + event.getToolType(eventIndexFinger));
                return true;
            }
        } else if (isRenreriaPen) {
            if (!isPenEvent(event)) {
                int eventIndexFinger = eventPointerIndex >= 0 ? eventPointerIndex : 0;
                if (event.getAction() != android.view.MotionEvent.ACTION_MOVE) {
                    SIGNificantLog.d("SigView, onTouchEvent, mRenreriaPenSupport, ignore finger/unknown touch with type code: " + event.getToolType(eventIndexFinger));
                }
                return true;
            }
        } else {
            // Devices without a dedicated pen flag check the event through the PenEvent API, the
            // tool-type test, or auto detection. With pen support on, an event not shown to come
            // from a pen is dropped on a real device, which includes every event when none of the
            // three checks applies.
            if (isFlyer) {
                // check again if the event is triggered by the pen, and update the internal state accordingly
                try {
                    if (PenEvent.isPenEvent(event)) {
                        isAnyPen = true;
                    }
                } catch (NoSuchMethodError | Exception nsme) {
                    // do nothing, keep isAnyPen == false
                }
            } else if (isGalaxyNote) {
                // check again if the event is triggered by the pen, and update the internal state accordingly
                if (isPenEvent(event)) {
                    isAnyPen = true;
                }
            } else if (useAutoPenDetection) {
                if (isPenEvent(event)) {
                    isAnyPen = true;
                }
            }

            if (!isEmulator && isAnyPenSupported && !isAnyPen) {
                // not a valid signature event created by a pen
                return true;
            } else if (!isEmulator && !isAnyPenSupported && isAnyPen) {
                // we found a pen event, but pen support is off, so change it now
                SIGNificantLog.d("SigView, onTouchEvent, we have found a pen, even mIsAnyPenSupported is false! We change value to true!");
                setIsAnyPenSupported(true);
                setupPenHint();
            }
        }

        // Set by the first event that passes the filters, even if touchStart then rejects it
        // outside the boundary.
        if (!signatureStarted) {
            for (SignatureTimeoutListener listener : timeoutListeners) {
                listener.onSignatureStart();
            }
            signatureStarted = true;
        }

        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            // A second pointer going down is passed on too; touchStart ignores it while a pointer
            // is already followed.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                touchStart(event);
                invalidate();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // With the PenEvent flag set, a pointer-up from the pen continues the stroke as a
                // move instead of ending it.
                if (!isHtcPen) {
                    touchUp(event);
                    invalidate();
                } else if (PenEvent.isPenEvent(event)) {
                    touchMove(event);
                    invalidate();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                touchMove(event);
                invalidate();
                break;
            }

            case MotionEvent.ACTION_UP: {
                // With in-air tracking, touchMove ends the stroke through its ACTION_UP branch but
                // keeps the pointer, so following hover events continue with it until HOVER_EXIT.
                if (airmovesSupported) {
                    touchMove(event);
                } else {
                    touchUp(event);
                }
                invalidate();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                SIGNificantLog.d("Cancelled touch was received ... thus stopping stroke now!");
                touchCancel(event);
                invalidate();
                break;
            }

            // Other actions are treated as moves.
            default:
                SIGNificantLog.d("unknown event action: " + java.lang.Integer.valueOf(event.getAction()));
                touchMove(event);
                invalidate();
                break;
        }

        // Wall-clock time, matching System.currentTimeMillis in checkTimeout.
        lastTouchTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Reports the obscured flag before the event goes further; with filtering on, the framework
     * then drops the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean obscured = ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0);
        SIGNificantLog.d("dispatchTouchEvent: view is obscured = " + obscured);

        if (obscured && !obscuredNotified) {
            obscuredNotified = true;
            if (notificationListener != null) {
                notificationListener.notifyIsObscured();
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        boolean obscured = ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0);
        SIGNificantLog.d("onFilterTouchEventForSecurity: view is obscured = " + obscured);

        if (obscured && !obscuredNotified) {
            obscuredNotified = true;
            if (notificationListener != null) {
                notificationListener.notifyIsObscured();
            }
        }
        return super.onFilterTouchEventForSecurity(event);
    }

    @Override
    protected void onAttachedToWindow() {
        scheduleTimeout();

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelTimeout();

        super.onDetachedFromWindow();
    }

    /**
     * Only signatureStarted is saved; the packets live in the list the caller supplied.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", superState);
        bundle.putBoolean(SIGN_IN_PROGRESS_KEY, signatureStarted);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            signatureStarted = bundle.getBoolean(SIGN_IN_PROGRESS_KEY);

            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Picks the pointer to follow: on pen devices the acting pointer if it is a pen, on
     * multi-touch screens pointer 0 or the palm-protection choice, otherwise the acting pen or
     * pointer 0. The chosen point must lie in the accepted area; it is then stored as the stroke
     * start and the stroke begins unless a fake start is active.
     */
    private void touchStart(MotionEvent event) {
        int pointerIndex = -1;

        if (activePointerId >= 0) {
            return; // there exists already a valid pointer ... no further start!
        }

        boolean penEvent = false;

        if (isFlyer) {
            penEvent = PenEvent.isPenEvent(event);
            if (penEvent) {
                pointerIndex = event.getActionIndex();
            }
        } else if (isGalaxyNote) {
            penEvent = isPenEvent(event);
            if (penEvent) {
                pointerIndex = event.getActionIndex();
            }
        } else if (isSnapdragonTablet || isThinkPad || isHuaweiMediaPadM2 || isHuaweiMediaPadM5Pro || isZStylusDevice || isRenreriaPen) {
            penEvent = isPenEvent(event);
            if (penEvent) {
                pointerIndex = event.getActionIndex();
            }
        } else if (useAutoPenDetection) {
            penEvent = isPenEvent(event);
            if (penEvent) {
                pointerIndex = event.getActionIndex();
            }
        }

        // Refreshed first because the accepted area may depend on whether ink already exists.
        updateBoundaryRect();

        // Without palm protection only the first pointer is considered, so a palm touching first
        // blocks the start.
        if (!penEvent && supportsMultitouchDistinct) {
            if (!usePalmProtection) {
                // no handling multi-touch events.
                float xval = event.getX(0);
                float yval = event.getY(0);

                if (!isPointInRect(xval, yval, boundaryRect, boundaryRect.right, boundaryRect.left)) {
                    return;
                } else {
                    eventPointerIndex = 0;
                    currentIndex = 0;
                }
            } else {
                selectPointer(event);

                if (eventPointerIndex < 0) {
                    return;
                }
            }
        } else {
            // Pointer 0 is used when no pen index was found.
            if (pointerIndex < 0) pointerIndex = 0;

            float xval = event.getX(pointerIndex);
            float yval = event.getY(pointerIndex);

            if (!isPointInRect(xval, yval, boundaryRect, boundaryRect.right, boundaryRect.left)) {
                return;
            } else {
                eventPointerIndex = pointerIndex;
                currentIndex = pointerIndex;
            }
        }

        // The ID is kept because the index of this pointer can change in later events.
        activePointerId = event.getPointerId(eventPointerIndex);
        SIGNificantLog.d("touchStart: We just follow pointer with ID: " + activePointerId);

        screenPoints[currentIndex].set(event.getX(eventPointerIndex), event.getY(eventPointerIndex));
        screenPressures[currentIndex] = event.getPressure(eventPointerIndex);

        // While a fake start is active the point is recorded but no stroke starts here; touchMove
        // restarts it at the boundary.
        if (fakeStartActive) {
            SIGNificantLog.d("Fake-Start is still active, therefore I stop touchStart!");
            return;
        } else {
            if (notificationListener != null) {
                notificationListener.notifySignatureIsAvailable(true);
            }

            // Rotation is locked for the rest of the signature, except in the two app types
            // checked.
            if (!AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp()) {
                updateOrientationLock(true);
            }

            startStroke(event);
        }
    }

    /**
     * Packets are dropped while the list is null; callers add the matching color entry themselves.
     */
    private void addPacket(Packet signaturePacket) {
        if (signaturePacket == null || signaturePackets == null) {
            return;
        }

        signaturePackets.add(signaturePacket);
        if (notificationListener != null) {
            notificationListener.notifySignaturePacketAdded(signaturePacket);
        }
    }

    /**
     * Starts a new path at the stored start point and records a first packet if its time is newer
     * than the last packet, so packet times stay strictly increasing. getPressure throws for an
     * index of -1, in which case nothing is started.
     */
    private void startStroke(MotionEvent event) {
        float tmpPressure;
        try {
            tmpPressure = event.getPressure(eventPointerIndex);

        } catch (Exception e) {
            SIGNificantLog.d("startStroke, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + eventPointerIndex);
            return;
        }

        moveCount = 0;

        if (strokePath == null) {
            strokePath = new Path();
        }

        strokePath.reset();
        strokePath.moveTo(screenPoints[currentIndex].x, screenPoints[currentIndex].y);

        long eventTime = event.getEventTime();

        // Packet coordinates are layer coordinates minus the translation. Pressure is scaled by
        // 1024, so 0.5 becomes 512; without pressure the constant 100 matches the 0 to 100 range
        // reported by getDeviceInformation.
        if (signaturePackets != null && (signaturePackets.size() == 0 || (signaturePackets.size() > 0 && signaturePackets.get(signaturePackets.size() - 1).getTime() < eventTime))) {
            if (hasPressureSupport) {
                addPacket(new Packet(screenPoints[currentIndex].x - translateX, screenPoints[currentIndex].y - translateY, tmpPressure * 1024, eventTime));
                signatureColors.add(signatureColor);

                strokePaint.setStrokeWidth(strokeThickness * tmpPressure);

            } else {
                addPacket(new Packet(screenPoints[currentIndex].x - translateX, screenPoints[currentIndex].y - translateY, 100.0f, eventTime));
                signatureColors.add(signatureColor);

                strokePaint.setStrokeWidth(strokeThickness);
            }
        }

        // Store this position for later drawing on the background bitmap
        if (screenPoints[currentIndex].x > maxXPoint.x) {
            maxXPoint.set(screenPoints[currentIndex]);
        }

        if (screenPoints[currentIndex].x < minXPoint.x) {
            minXPoint.set(screenPoints[currentIndex]);
        }

        lastPoint.set(screenPoints[currentIndex]);
    }

    /**
     * Accepts x and y of the first pointer inside a 5 pixel margin, with the bottom extended by
     * the button bar height; a 1000 px view with a 120 px bar accepts y up to 1115.
     */
    private boolean isInsideViewArea(MotionEvent event) {
        int left = 5;
        int right = getWidth() - 5;
        int bottomBarHeight = (int) getResources().getDimension(R.dimen.capturesignature_buttonBar_size);
        int top = 5;
        int bottom = getHeight() - 5 + bottomBarHeight;

        if ((event.getX() > left && event.getX() < right) && (event.getY() > top && event.getY() < bottom)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Extends the stroke: it leaves when no pointer is followed, ends the stroke outside the view,
     * re-selects the pointer under palm protection, clamps entries and exits at the accepted area,
     * builds smoothed segments from the event history, records packets and commits the path when
     * pressure is recorded.
     */
    @SuppressLint("NewApi")
    private void touchMove(MotionEvent event) {
        if (activePointerId < 0) {
            // in case the start-down/start-up event happened outside the boundary
            SIGNificantLog.d("touchMove, mPointerId: " + activePointerId + " --> kein MOVE für uns!");
            return;
        }

        // Leaving the view ends the stroke except when AppContext.isEnrollApp() is true.
        if (!AppContext.isEnrollApp()) {
            if (!isInsideViewArea(event)) {
                touchUp(event);
                return;
            }
        }

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        updateBoundaryRect();

        // With palm protection on touch input the pointer is chosen again on every move, so the
        // stroke may continue on another pointer.
        if (usePalmProtection && !isAnyPenSupported) {
            if (supportsMultitouchDistinct) {
                selectPointer(event);

                if (eventPointerIndex < 0) {
                    return;
                }
            }
        }

        // A vanished pointer makes the index invalid; the pointer is then forgotten and the next
        // touch starts fresh.
        try {
            currentPoints[currentIndex].set(event.getX(eventPointerIndex), event.getY(eventPointerIndex));
            currentPressures[currentIndex] = event.getPressure(eventPointerIndex);

        } catch (Exception e) {
            e.printStackTrace();

            SIGNificantLog.d("touchMove, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + eventPointerIndex);

            activePointerId = -1;
            eventPointerIndex = -1;
            currentIndex = -1;

            return;
        }

        boolean needFakeStop = false;

        // Cases: both points inside draw normally; old outside and new inside move the old point
        // to the edge and restart there; both outside only track; old inside and new outside clamp
        // the new point to the edge and end the stroke there. For example an old x of 5 with a
        // left edge of 16 becomes 16.
        if (!isInsideBounds(currentPoints[currentIndex])
        || !isInsideBounds(screenPoints[currentIndex])) {
            SIGNificantLog.d("touchMove: someone is outside!");

            if (screenPoints[currentIndex].y < boundaryRect.top
            || screenPoints[currentIndex].x < boundaryRect.left
            || screenPoints[currentIndex].y > boundaryRect.bottom
            || screenPoints[currentIndex].x > boundaryRect.right)  {
                SIGNificantLog.d("touchMove: one of the old values is outside!");

                if (currentPoints[currentIndex].y >= boundaryRect.top
                &&  currentPoints[currentIndex].y <= boundaryRect.bottom
                &&  currentPoints[currentIndex].x >= boundaryRect.left
                &&  currentPoints[currentIndex].x <= boundaryRect.right) {
                    SIGNificantLog.d("touchMove: But all current values are inside! We make a fake start!");

                    fakeStartActive = true;

                    if (screenPoints[currentIndex].y < boundaryRect.top) {
                        screenPoints[currentIndex].y = boundaryRect.top;
                    } else if (screenPoints[currentIndex].y > boundaryRect.bottom) {
                        screenPoints[currentIndex].y = boundaryRect.bottom;
                    } else {
                        screenPoints[currentIndex].y = currentPoints[currentIndex].y;
                    }

                    if (screenPoints[currentIndex].x < boundaryRect.left) {
                        screenPoints[currentIndex].x = boundaryRect.left;
                    } else if (screenPoints[currentIndex].x > boundaryRect.right) {
                        screenPoints[currentIndex].x = boundaryRect.right;
                    } else {
                        screenPoints[currentIndex].x = currentPoints[currentIndex].x;
                    }
                } else {
                    // all bad, neither old nor new values are inside boundary ... ignore event
                    SIGNificantLog.d("touchMove: One of the current values is outside!");

                    screenPoints[currentIndex].set(currentPoints[currentIndex]);

                    SIGNificantLog.d("touchMove: Nothing to do anymore, return!");
                    return;
                }
            } else {
                fakeStartActive = false;

                screenPoints[currentIndex].set(currentPoints[currentIndex]);

                boolean tmpNeedStopStroke = false;
                if (currentPoints[currentIndex].y < boundaryRect.top) {
                    currentPoints[currentIndex].y = boundaryRect.top;
                    tmpNeedStopStroke = true;

                } else if (currentPoints[currentIndex].y > boundaryRect.bottom) {
                    currentPoints[currentIndex].y = boundaryRect.bottom;
                    tmpNeedStopStroke = true;
                }

                if (currentPoints[currentIndex].x < boundaryRect.left) {
                    currentPoints[currentIndex].x = boundaryRect.left;
                    tmpNeedStopStroke = true;

                } else if (currentPoints[currentIndex].x > boundaryRect.right) {
                    currentPoints[currentIndex].x = boundaryRect.right;
                    tmpNeedStopStroke = true;
                }

                if (tmpNeedStopStroke) {
                    needFakeStop = true;
                }
            }
        } else {
            fakeStartActive = false;
        }

        // The fake stop ends the segment at the edge but keeps following the pointer; the fake
        // start begins a new stroke at the clamped entry point.
        if (needFakeStop) {
            SIGNificantLog.d("fake stop!");

            stopStroke(event, true);
            return;
        } else if (fakeStartActive) {
            SIGNificantLog.d("fake start!");

            startStroke(event);
            return;
        }

        float lastquadX = screenPoints[currentIndex].x;
        float lastquadY = screenPoints[currentIndex].y;
        float tmpPressure = screenPressures[currentIndex];

        // A stylus tool type turns pressure recording on for the rest of the view's life.
        if (!hasPressureSupport && event.getToolType(eventPointerIndex) == MotionEvent.TOOL_TYPE_STYLUS) {
            // a real pen was detected, we activate the pressure support now
            hasPressureSupport = true;
            SIGNificantLog.w("Significant", "SigView, touchMove, A pen was detected with MotionEvent.TOOL_TYPE_STYLUS. Pressure support will be activated!");
        }

        // Hover events add no history segments; only the current point is taken as the reference.
        if (action == MotionEvent.ACTION_HOVER_MOVE
        ||  action == MotionEvent.ACTION_HOVER_ENTER
        ||  action == MotionEvent.ACTION_HOVER_EXIT) {
            lastquadX = screenPoints[currentIndex].x;
            lastquadY = screenPoints[currentIndex].y;

        } else {
            lastquadX = screenPoints[currentIndex].x;
            lastquadY = screenPoints[currentIndex].y;

            // Each history sample inside the area adds a quadratic curve with the previous point
            // as control and the midpoint as end; from (100, 100) to (110, 120) this is
            // quadTo(100, 100, 105, 110).
            for (int h = 0; h < event.getHistorySize(); h++) {
                float historyX = event.getHistoricalX(eventPointerIndex, h);
                float historyY = event.getHistoricalY(eventPointerIndex, h);
                float historyPressure = event.getHistoricalPressure(eventPointerIndex, h);

                if (isInsideBoundary(historyX, historyY)) {
                    // When the pressure changes with auto detection and pressure recording on, the
                    // path so far is committed with the old width and a new path starts at the
                    // sample.
                    if (historyPressure != tmpPressure
                            && useAutoPenDetection
                            && hasPressureSupport
                    ) {
                        // pressure changed: draw the path so far with the old pressure and start a new one
                        strokePaint.setStrokeWidth(strokeThickness * tmpPressure);

                        // draw current path to temporary bitmap
                        strokePath.quadTo(lastquadX, lastquadY, (historyX + lastquadX) / 2, (historyY + lastquadY) / 2);
                        strokePath.setLastPoint(historyX, historyY);
                        drawCanvas.drawPath(strokePath, strokePaint);

                        strokePath.reset();
                        strokePath.moveTo(historyX, historyY);
                        strokePath.lineTo(historyX, historyY);

                        lastquadX = historyX;
                        lastquadY = historyY;
                        tmpPressure = historyPressure;
                    } else {
                        // without further precision information the code simply behaves like for touch
                        strokePath.quadTo(lastquadX, lastquadY, (historyX + lastquadX) / 2, (historyY + lastquadY) / 2);

                        lastquadX = historyX;
                        lastquadY = historyY;
                    }
                }
            }
        }

        // that is the new touch point, which we save for next time
        screenPoints[currentIndex].set(currentPoints[currentIndex]);
        screenPressures[currentIndex] = currentPressures[currentIndex];

        // keep the indices, stopStroke might reset them
        final int pointIndex = currentIndex;
        final int pointerIndex = eventPointerIndex;

        if (action == MotionEvent.ACTION_MOVE) {
            // add segment to the drawing history of the current path in render mode
            strokePath.quadTo(lastquadX, lastquadY, (currentPoints[pointIndex].x + lastquadX) / 2, (currentPoints[pointIndex].y + lastquadY) / 2);

            moveCount++;

        } else if (action == MotionEvent.ACTION_UP) {
            stopStroke(event, false);
        }

        // The first history sample is skipped when it is not newer than the last packet, and
        // isHistoricalTimeInvalid rejects any other sample out of time order.
        if (hasPressureSupport) {
            int startSize = 0;
            if (event.getHistorySize() > 0) {
                if (signaturePackets.size() > 0) {
                    if (signaturePackets.get(signaturePackets.size() - 1).getTime() >= event.getHistoricalEventTime(0)) {
                        startSize = 1;
                    }
                }
            }
            for (int h = startSize; h < event.getHistorySize(); h++) {
                if (isInsideBoundary(event.getHistoricalX(pointerIndex, h), event.getHistoricalY(pointerIndex, h))) {
                    if (!isHistoricalTimeInvalid(event, h)) {
                        addPacket(new Packet(event.getHistoricalX(pointerIndex, h) - translateX, event.getHistoricalY(pointerIndex, h) - translateY, event.getHistoricalPressure(pointerIndex, h) * 1024, event.getHistoricalEventTime(h)));
                        signatureColors.add(signatureColor);
                    }
                }
            }

            // The current point is added only if its time is newer than the last packet; with no
            // packets at all it is not added.
            if (signaturePackets.size() > 0) {
                if (signaturePackets.get(signaturePackets.size() - 1).getTime() < event.getEventTime()) {
                    addPacket(new Packet(currentPoints[pointIndex].x - translateX, currentPoints[pointIndex].y - translateY, event.getPressure(pointerIndex) * 1024, event.getEventTime()));
                    signatureColors.add(signatureColor);
                }
            }

            // With pressure each move commits its path at the current pressure and starts anew, so
            // the width can change per event; without pressure the path keeps growing and onDraw
            // shows it live until stopStroke.
            if (action == MotionEvent.ACTION_MOVE) {
                // Pressure at event level for last point
                strokePaint.setStrokeWidth(strokeThickness * event.getPressure(pointerIndex));

                // add last point and draw what we have until now
                strokePath.setLastPoint(currentPoints[pointIndex].x, currentPoints[pointIndex].y);
                drawCanvas.drawPath(strokePath, strokePaint);

                strokePath.reset();
                strokePath.moveTo(currentPoints[pointIndex].x, currentPoints[pointIndex].y);
                strokePath.lineTo(currentPoints[pointIndex].x, currentPoints[pointIndex].y);
            }

        } else {
            // Without pressure the same packets are recorded with the constant 100.
            if (event.getHistorySize() > 0) {
                int startSize = 0;
                if (event.getHistorySize() > 0) {
                    if (signaturePackets.size() > 0) {
                        if (signaturePackets.get(signaturePackets.size() - 1).getTime() >= event.getHistoricalEventTime(0)) {
                            startSize = 1;
                        }
                    }
                }
                for (int h = startSize; h < event.getHistorySize(); h++) {
                    if (isInsideBoundary(event.getHistoricalX(pointerIndex, h), event.getHistoricalY(pointerIndex, h))) {
                        if (!isHistoricalTimeInvalid(event, h)) {
                            addPacket(new Packet(event.getHistoricalX(pointerIndex, h) - translateX, event.getHistoricalY(pointerIndex, h) - translateY, 100.0f, event.getHistoricalEventTime(h)));
                            signatureColors.add(signatureColor);
                        }
                    }
                }
            }

            if (signaturePackets.size() > 0) {
                if (signaturePackets.get(signaturePackets.size() - 1).getTime() < event.getEventTime()) {
                    addPacket(new Packet(currentPoints[pointIndex].x - translateX, currentPoints[pointIndex].y - translateY, 100.0f, event.getEventTime()));
                    signatureColors.add(signatureColor);
                }
            }
        }

        if (currentPoints[pointIndex].x > maxXPoint.x) {
            // Store this position for later drawing on the background bitmap
            maxXPoint.set(currentPoints[pointIndex]);
        }

        if (currentPoints[pointIndex].x < minXPoint.x) {
            minXPoint.set(currentPoints[pointIndex]);
        }

        lastPoint.set(currentPoints[pointIndex]);
    }

    /**
     * Ends the followed stroke: lifts of other pointers in a multi-pointer event are ignored, the
     * last point is clamped to the accepted area, the stroke is closed with its last point saved,
     * and the pointer is forgotten.
     */
    private void touchUp(MotionEvent event) {
        if (activePointerId < 0) {
            // in case the start-down event happened outside the boundary
            return;
        }

        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (event.getPointerCount() > 1) {
            int currentPointerIndex = event.getActionIndex();

            if (currentPointerIndex != eventPointerIndex) {
                SIGNificantLog.d("touchUp: We follow pointer " + eventPointerIndex + ", but pointer " + currentPointerIndex + " was increased. It doesn't matter, we continue!");
                return;
            }

            if (!supportsMultitouchDistinct) {
                SIGNificantLog.d("touchUp: mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT == false!");

                // Without distinct multi-touch a final up while following pointer 1 is ignored.
                if (eventPointerIndex == 1 && action == MotionEvent.ACTION_UP) {
                    SIGNificantLog.d("touchUp: we follow pointer 1, but pointer 0 was increased. It doesn't matter, we continue!");
                    return;
                }
            }
        }

        try {
            currentPoints[currentIndex].set(event.getX(eventPointerIndex), event.getY(eventPointerIndex));
            currentPressures[currentIndex] = event.getPressure(eventPointerIndex);

        } catch (Exception e) {
            e.printStackTrace();

            SIGNificantLog.d("touchUp, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + eventPointerIndex);

            activePointerId = -1;
            eventPointerIndex = -1;
            currentIndex = -1;

            return;
        }

        // ensure that last event will not stray off path
        if (currentPoints[currentIndex].y < boundaryRect.top) {
            currentPoints[currentIndex].y = boundaryRect.top;

        } else if (currentPoints[currentIndex].y > boundaryRect.bottom) {
            currentPoints[currentIndex].y = boundaryRect.bottom;
        }

        if (currentPoints[currentIndex].x < boundaryRect.left) {
            currentPoints[currentIndex].x = boundaryRect.left;

        } else if (currentPoints[currentIndex].x > boundaryRect.right) {
            currentPoints[currentIndex].x = boundaryRect.right;
        }

        stopStroke(event, true);
        SIGNificantLog.d("touchUp, we forget our pointer with ID: " + activePointerId);

        activePointerId = -1;
        currentIndex = -1;
        eventPointerIndex = -1;
    }

    /**
     * Closes the current segment. An unchanged point with no moves counts as a dot: a radius 2
     * circle is drawn and, without pressure, two extra packets one pixel and one or two
     * milliseconds apart are added so the dot has three points. Then the last packet and an
     * optional zero-pressure end packet are recorded and the path is committed.
     */
    private void stopStroke(MotionEvent event, boolean saveLastPoint) {
        float tmpPressure;
        try {
            tmpPressure = event.getPressure(eventPointerIndex);

        } catch (Exception e) {
            SIGNificantLog.d("stopStroke, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + eventPointerIndex);
            return;
        }

        // Unless setFirstPointAllowed(false) was called, firstPointAllowed is true here because
        // onTouchEvent sets it before any stroke can start.
        if (currentPoints[currentIndex].equals(screenPoints[currentIndex].x, screenPoints[currentIndex].y) && moveCount == 0) {
            // might be a dot (period), as opposed to a dash

            if (firstPointAllowed || signaturePackets.size() > 2) {
                dotPath.reset();
                dotPath.moveTo(currentPoints[currentIndex].x, currentPoints[currentIndex].y);
                dotPath.addCircle(currentPoints[currentIndex].x, currentPoints[currentIndex].y, 2.0f, Path.Direction.CW);

                drawCanvas.drawPath(dotPath, fillPaint);

                dotPath.reset();

                if (!hasPressureSupport) {
                    Packet tmpPacket = signaturePackets.get((signaturePackets.size() - 1));

                    addPacket(new Packet(tmpPacket.getXF() + 1, tmpPacket.getYF(), tmpPacket.getPressureF(), tmpPacket.getTime() + 1));
                    signatureColors.add(signatureColor);

                    addPacket(new Packet(tmpPacket.getXF(), tmpPacket.getYF() + 1, tmpPacket.getPressureF(), tmpPacket.getTime() + 2));
                    signatureColors.add(signatureColor);
                }
            } else {
                clear();
                return;
            }
        } else if (currentPoints[currentIndex].equals(screenPoints[currentIndex].x, screenPoints[currentIndex].y) && signaturePackets.size() <= 2) {
            clear();
            return;
        }

        strokePath.setLastPoint(currentPoints[currentIndex].x, currentPoints[currentIndex].y);

        long eventTime = event.getEventTime();

        // The end point is recorded only when its time is newer and its position differs from the
        // last packet; with pressure it gets pressure 0.
        if (saveLastPoint && signaturePackets != null && signaturePackets.size() > 0
                && signaturePackets.get(signaturePackets.size() - 1).getTime() < eventTime) {
            Packet tmpPacket = signaturePackets.get(signaturePackets.size() - 1);

            if (tmpPacket.getXF() != currentPoints[currentIndex].x - translateX || tmpPacket.getYF() != currentPoints[currentIndex].y - translateY) {
                if (hasPressureSupport) {
                    addPacket(new Packet(currentPoints[currentIndex].x - translateX, currentPoints[currentIndex].y - translateY, 0, eventTime));
                    signatureColors.add(signatureColor);

                    strokePaint.setStrokeWidth(strokeThickness * tmpPressure);

                } else {
                    addPacket(new Packet(currentPoints[currentIndex].x - translateX, currentPoints[currentIndex].y - translateY, 100.0f, eventTime));
                    signatureColors.add(signatureColor);

                    strokePaint.setStrokeWidth(strokeThickness);
                }
            }

            // Unless both in-air tracking and pressure are on, a pen-up packet with pressure 0
            // follows at the same time, for example (x, y, 100, t) then (x, y, 0, t).
            if (!airmovesSupported || !hasPressureSupport) {
                addPacket(new Packet(currentPoints[currentIndex].x - translateX, currentPoints[currentIndex].y - translateY, 0, eventTime));
                signatureColors.add(signatureColor);
            }
        }

        // The segment is committed to the layer, and the path restarts at the end point.
        drawCanvas.drawPath(strokePath, strokePaint);
        strokePath.reset();
        strokePath.moveTo(currentPoints[currentIndex].x, currentPoints[currentIndex].y);

        // Store this position for later drawing on the background bitmap
        if (currentPoints[currentIndex].x > maxXPoint.x) {
            maxXPoint.set(currentPoints[currentIndex]);
        }

        if (currentPoints[currentIndex].x < minXPoint.x) {
            minXPoint.set(currentPoints[currentIndex]);
        }

        lastPoint.set(currentPoints[currentIndex]);
    }

    /**
     * The last known point replaces the current one, so stopStroke sees no movement: with no moves
     * it becomes a dot, with two packets or fewer everything is cleared, otherwise the stroke is
     * closed normally.
     */
    private void touchCancel(MotionEvent event) {
        // unexpected touch cancel event was detected, stops stroke with fake touch up

        if (activePointerId < 0) {
            // in case the start-down event happened outside the boundary
            return;
        }

        try {
            currentPoints[currentIndex].set(screenPoints[currentIndex]);
            currentPressures[currentIndex] = screenPressures[currentIndex];

        } catch (Exception e) {
            e.printStackTrace();

            SIGNificantLog.d("touchCancel, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + eventPointerIndex);

            activePointerId = -1;
            eventPointerIndex = -1;
            currentIndex = -1;

            return;
        }

        stopStroke(event, true);
        SIGNificantLog.d("touchCancel, we forget now our pointer with ID: " + activePointerId);

        activePointerId = -1;
        currentIndex = -1;
        eventPointerIndex = -1;
    }

    /**
     * Invalid when there are no packets yet, when the sample is not newer than the last packet, or
     * when the history is not strictly increasing; with a last packet at 1000 ms a sample at 1000
     * is rejected and one at 1008 is kept.
     */
    private boolean isHistoricalTimeInvalid(MotionEvent event, int index) {
        long historicalTime = event.getHistoricalEventTime(index);

        if (signaturePackets == null || signaturePackets.size() == 0 || (signaturePackets.size() > 0 && signaturePackets.get(signaturePackets.size() - 1).getTime() >= historicalTime)) {
            // only add really NEW touch events with time stamp entries bigger than the current
            SIGNificantLog.d("SigView, touchMove, cannot compare historical touch to signature packets ... thus better declare this invalid!");
            return true;

        } else if (index > 0 && event.getHistoricalEventTime(index - 1) >= event.getHistoricalEventTime(index)) {
            SIGNificantLog.d("SigView, touchMove, time failure in touch events!");
            return true;

        }

        return false;
    }

    /**
     * Returns the index of the first stylus pointer, or -1; other tool types, including an eraser,
     * do not count.
     */
    private static int findPenPointerIndex(MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            if (event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For down and up actions only the acting pointer decides; for moves, cancels and other
     * actions any stylus pointer makes it a pen event. For example a finger going down at index 1
     * while the pen touches at index 0 is not a pen event.
     */
    private static boolean isPenEvent(MotionEvent event) {
        // check again if the event is triggered by the pen, and update the internal state accordingly
        String actionString;
        boolean isSingleEvent = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                actionString = "ACTION_DOWN";
                isSingleEvent = true;
                break;
            case MotionEvent.ACTION_UP:
                actionString = "ACTION_UP";
                isSingleEvent = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                actionString = "ACTION_POINTER_DOWN";
                isSingleEvent = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                actionString = "ACTION_POINTER_UP";
                isSingleEvent = true;
                break;
            case MotionEvent.ACTION_MOVE:
                actionString = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_CANCEL:
                actionString = "ACTION_CANCEL";
                break;
            default:
                actionString = Integer.valueOf(event.getAction()).toString();
                break;
        }

        int penPointerIndex = findPenPointerIndex(event);

        if (penPointerIndex >= 0 && (!isSingleEvent || event.getActionIndex() == penPointerIndex)) {
            SIGNificantLog.d("isPenEvent, action: " + actionString + " is from a pen!");
            return true;
        }
        if (isSingleEvent) {
            SIGNificantLog.d("isPenEvent, action: " + actionString
                    + ", penPointerIndex: " + penPointerIndex
                    + ", event.getActionIndex(): " + event.getActionIndex()
                    + ". so this is NOT a pen event!");
        }
        return false;
    }

    /**
     * Palm rejection: among pointers inside the allowed zone it follows the leftmost one for
     * right-handed and the rightmost for left-handed writers, keeping only those near or behind
     * the ink. If none qualifies nothing changes, so eventPointerIndex keeps its previous value,
     * -1 after a finished stroke.
     */
    private void selectPointer(MotionEvent event) {
        float maxX = boundaryRect.right + 1.0f;
        float minX = boundaryRect.left - 1.0f;

        int selectPointIndex = -1;

        int pointCount = event.getPointerCount();

        // Zone width from the writing-start side: half the area before any ink, two thirds while
        // the ink stays before the middle, the full width once it reaches the middle. With an area
        // from 16 to 1016 this is 16 to 516, then 16 to 682.67, then 16 to 1016.
        if (isLeftToRight) {
            float checkHalf;

            if (signaturePackets.size() > 0) {
                checkHalf = twoThirdsBoundary;
                if (maxXPoint.x >= twoThirdsBoundary) {
                    checkHalf = boundaryRect.right;
                } else if (maxXPoint.x >= halfBoundary) {
                    checkHalf = boundaryRect.right;
                }
            } else {
                checkHalf = halfBoundary;
            }

            if (isRightHanded) {
                for (int i = 0; i < pointCount; ++i) {
                    if (isPointInRect(event.getX(i), event.getY(i), boundaryRect, checkHalf, boundaryRect.left) && event.getX(i) < maxX) {
                        // A candidate must lie left of the rightmost ink point or within
                        // halfBoundary of it, unless no ink was recorded yet.
                        if (maxXPoint.x == -1.0f || lastPoint.x == -1.0f || event.getX(i) <= maxXPoint.x || Calculate.distance(event.getX(i), event.getY(i), maxXPoint.x, maxXPoint.y) <= halfBoundary) {
                            maxX = event.getX(i);
                            selectPointIndex = i;
                        }
                    }
                }
            } else {
                for (int i = 0; i < pointCount; ++i) {
                    if (isPointInRect(event.getX(i), event.getY(i), boundaryRect, checkHalf, boundaryRect.left)) {
                        if (event.getX(i) > minX) {
                            if (maxXPoint.x == -1.0f || lastPoint.x == -1.0f || event.getX(i) <= maxXPoint.x || Calculate.distance(event.getX(i), event.getY(i), maxXPoint.x, maxXPoint.y) <= halfBoundary) {
                                minX = event.getX(i);
                                selectPointIndex = i;
                            }
                        }
                    }
                }
            }
        } else {
            // Mirror image for right-to-left writing: the zone grows from the right edge and the
            // leftmost ink point is used.
            float checkHalf;

            if (signaturePackets.size() > 0) {
                checkHalf = twoThirdsBoundary;
                if (minXPoint.x <= twoThirdsBoundary) {
                    checkHalf = boundaryRect.left;
                } else if (minXPoint.x <= halfBoundary) {
                    checkHalf = boundaryRect.left;
                }
            } else {
                checkHalf = halfBoundary;
            }

            if (isRightHanded) {
                for (int i = 0; i < pointCount; ++i) {
                    if (isPointInRect(event.getX(i), event.getY(i), boundaryRect, boundaryRect.right, checkHalf)) {
                        if (event.getX(i) < maxX) {
                            if (minXPoint.x == INVALID_COORDINATE || lastPoint.x == -1.0f || event.getX(i) >= minXPoint.x || Calculate.distance(event.getX(i), event.getY(i), minXPoint.x, minXPoint.y) <= halfBoundary) {
                                maxX = event.getX(i);
                                selectPointIndex = i;
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < pointCount; ++i) {
                    if (isPointInRect(event.getX(i), event.getY(i), boundaryRect, boundaryRect.right, checkHalf)) {
                        if (event.getX(i) > minX) {
                            if (minXPoint.x == INVALID_COORDINATE || lastPoint.x == -1.0f || event.getX(i) >= minXPoint.x || Calculate.distance(event.getX(i), event.getY(i), minXPoint.x, minXPoint.y) <= halfBoundary) {
                                minX = event.getX(i);
                                selectPointIndex = i;
                            }
                        }
                    }
                }
            }
        }

        if (selectPointIndex >= 0) {
            eventPointerIndex = selectPointIndex;
            if (currentIndex < 0) {
                // possible valid scenario:
                //  • user begins to sign on screen
                //  • FIRST pointer boundary check fails, but e.g. TOOL_TYPE_PALM follows
                // possible invalid scenario:
                //  • first pointer boundary check fails but the last, e.g. TOOL_TYPE_FINGER pointer boundary check fails as well
                currentIndex = eventPointerIndex;
            }

            activePointerId = event.getPointerId(selectPointIndex);
        }
    }

    /**
     * Inclusive test with mirrorX as the right edge and origX as the left edge, so callers can
     * narrow the horizontal range without building a new rectangle.
     */
    private boolean isPointInRect(float x, float y, RectF rect, float mirrorX, float origX) {
        // use mirror as a shortcut to eliminate mirror calculation later
        return x >= origX && x <= mirrorX && y >= rect.top && y <= rect.bottom;
    }

    /**
     * drawRectScreen is the field shifted by the translations. For wide documents the bounding
     * rectangle comes from the view; with an override each side grows by the override's extra
     * document pixels times docScale, clamped to the view, for example 50 extra pixels at docScale
     * 2 widen it by 100. Otherwise it is the whole document on screen, starting at translateX
     * minus signAreaDoc.left times docScale.
     */
    private void updateDrawRects() {
        drawRectScreen = new RectF(signRectScreen.left + translateX, signRectScreen.top + translateY, signRectScreen.right + translateX, signRectScreen.bottom + translateY);

        if (isDocumentWide) {
            boundingRectScreen = new RectF(viewRect.left + translateX, viewRect.top + translateY, viewRect.right + translateX, viewRect.bottom + translateY - translateY * 2.0f);

        } else {
            if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp()) {
                if (signBoundaryOverride != null && !signBoundaryOverride.isEmpty()) {
                    // for each side for which the override is bigger than the actual signRectDoc let the boundary grow!
                    float leftSide = Math.max(0.0f, drawRectScreen.left - (signRectDoc.left - signBoundaryOverride.left) * docScale);
                    float rightSide = Math.min(getRight(), drawRectScreen.right + (signBoundaryOverride.right - signRectDoc.right) * docScale);

                    float topSide = Math.max(0.0f, drawRectScreen.top - (signRectDoc.top - signBoundaryOverride.top) * docScale);
                    float bottomSide = Math.min(getBottom(), drawRectScreen.bottom + (signBoundaryOverride.bottom - signRectDoc.bottom) * docScale);

                    boundingRectScreen = new RectF(leftSide, topSide, rightSide, bottomSide);
                } else {
                    boundingRectScreen = new RectF(drawRectScreen.left, drawRectScreen.top, drawRectScreen.right, drawRectScreen.bottom);
                }
            } else {
                float left = (translateX + leftScaledInset) - (leftScaledInset + (signAreaDoc.left * docScale));
                float top = (translateY + topScaledInset) - (topScaledInset + (signAreaDoc.top * docScale));

                float right = left + ((float) docWidth * docScale);
                float bottom = top + ((float) docHeight * docScale);

                boundingRectScreen = new RectF(left, top, right, bottom);
            }
        }
    }

    /**
     * Chooses the accepted area. When isDestroyed is true, sigPositioning decides: withinfield
     * keeps the field, onpage allows the whole page, and intersectswithfield or null allow the
     * page only once ink exists, so the first stroke must start in the field. Otherwise the whole
     * page is used; AppContext.isEnrollApp() uses the field or view rectangles instead.
     */
    private void updateBoundaryRect() {
        if (isDestroyed) {
            if (sigPositioning != null) {
                switch (sigPositioning) {
                    case withinfield:
                        if (!AppContext.isEnrollApp()) {
                            boundaryRect.set(drawRectScreen);
                        } else {
                            boundaryRect.set(signRectScreen);
                        }
                        break;
                    case intersectswithfield:
                        if (!AppContext.isEnrollApp()) {
                            if (signaturePackets.isEmpty() && strokePath.isEmpty()) {
                                boundaryRect.set(drawRectScreen);
                            } else {
                                boundaryRect.set(boundingRectScreen);
                            }
                        } else {
                            if (signaturePackets.isEmpty() && strokePath.isEmpty()) {
                                boundaryRect.set(signRectScreen);
                            } else {
                                boundaryRect.set(viewRect);
                            }
                        }
                        break;
                    case onpage:
                        if (!AppContext.isEnrollApp()) {
                            boundaryRect.set(boundingRectScreen);
                        } else {
                            boundaryRect.set(viewRect);
                        }
                        break;
                    default:
                        if (!AppContext.isEnrollApp()) {
                            boundaryRect.set(drawRectScreen);
                        } else {
                            boundaryRect.set(signRectScreen);
                        }
                        break;
                }
            } else if (!AppContext.isEnrollApp()) {
                if (signaturePackets.isEmpty() && strokePath.isEmpty()) {
                    boundaryRect.set(drawRectScreen);
                } else {
                    boundaryRect.set(boundingRectScreen);
                }
            } else {
                if (signaturePackets.isEmpty() && strokePath.isEmpty()) {
                    boundaryRect.set(signRectScreen);
                } else {
                    boundaryRect.set(viewRect);
                }
            }
        } else if (!AppContext.isEnrollApp()) {
            boundaryRect.set(boundingRectScreen);
        } else {
            boundaryRect.set(viewRect);
        }

        // Example: a field from 100 to 700 becomes 116 to 684, giving halfBoundary 400 and
        // twoThirdsBoundary about 494.67 for left-to-right writing.
        float inset = 16.0f;

        boundaryRect.left += inset;
        boundaryRect.top += inset;
        boundaryRect.right -= inset;
        boundaryRect.bottom -= inset;

        float halfRectWidth = (boundaryRect.right - boundaryRect.left) / 2f;
        float twoThirdsRectWidth = ((boundaryRect.right - boundaryRect.left) / 3f) * 2f;

        if (isLeftToRight) {
            halfBoundary = boundaryRect.left + halfRectWidth;
            twoThirdsBoundary = boundaryRect.left + twoThirdsRectWidth;

        } else {
            halfBoundary = boundaryRect.right - halfRectWidth;
            twoThirdsBoundary = boundaryRect.right - twoThirdsRectWidth;
        }
    }

    /**
     * Replaces an empty signRectDoc with a rectangle of the given size as a side effect, then
     * returns a bitmap one pixel larger than signRectDoc in each direction, filled with the
     * image-view background color.
     */
    private Bitmap createEmptyBitmap(int screenWidth, int screenHeight) {
        // Look if we do not yet have a valid document reference rectangle.
        if (signRectDoc == null || signRectDoc.isEmpty() || signRectDoc.width() <= 0 || signRectDoc.height() <= 0) {
            signRectDoc = new RectF(0, 0, (float) screenWidth, (float) screenHeight);
        }

        Bitmap emptyBitmap = Bitmap.createBitmap(Math.round(signRectDoc.width()) + 1, Math.round(signRectDoc.height()) + 1, bitmapConfig);

        try {
            emptyBitmap.eraseColor(ContextCompat.getColor(AppContext.mContext, R.color.touchimageview_background));

        } catch (java.lang.IllegalStateException ise) {
            // eraseColor fails on an immutable bitmap
            SIGNificantLog.d("createEmptyBackgroundBitmap, IllegalStateException on eraseColor of emptyBackGroundBitmap!");
        }
        return emptyBitmap;
    }


    /**
     * Pending messages are removed first so attaching again never starts a second polling chain.
     */
    private void scheduleTimeout() {
        timeoutHandler.removeMessages(MSG_TIMEOUT);
        postTimeoutMessage();
    }


    private void cancelTimeout() {
        timeoutHandler.removeMessages(MSG_TIMEOUT);
    }


    private void postTimeoutMessage() {
        timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(MSG_TIMEOUT), MESSAGE_DELAY_MS);
    }


    /**
     * Example: last touch at 1000 ms and a check at 2300 ms give 1300 > 1200, so the signature
     * ends. signatureStarted is cleared, so the next accepted touch reports onSignatureStart
     * again.
     */
    private void checkTimeout() {
        if (signatureStarted && System.currentTimeMillis() - lastTouchTime > SIGNATURE_TIMEOUT_MS) {
            signatureStarted = false;
            for (SignatureTimeoutListener listener : timeoutListeners) {
                listener.onSignatureTimeout();
            }
        }
    }

    /**
     * Only acts when pen support is on; it prefers the palm hint view and falls back to the title.
     */
    public void setupPenHint() {
        TextView usePenHint = AppContext.mCurrentActivity.findViewById(R.id.signpalmhint);
        TextView signTitle = AppContext.mCurrentActivity.findViewById(R.id.signtitle);

        if (isAnyPenSupported) {
            if (usePenHint != null) {
                SIGNificantLog.d("SigView, setupPenHint, change palm hint to pen hint!");
                usePenHint.setText(R.string.usepenhint2);
            } else if (signTitle != null) {
                SIGNificantLog.d("SigView, setupPenHint, use signTitle for the pen hint!");
                signTitle.setText(R.string.usepenhint);
            }
        }
    }

    /**
     * Does nothing for a null container or when there are no packets. Otherwise device information
     * is written first, then an array of the same Packet objects, then the data is normalised and
     * turned into XML if requested.
     */
    protected void StoreSignature2SignatureDataContainer(SignatureDataContainer signContainer, boolean createXMLElement, boolean normalizeSignature) {
        if (signContainer == null) {
            return;

        } else if (signaturePackets == null || signaturePackets.size() <= 0) {
            SIGNificantLog.d("SigView, StoreSignature2SignatureDataContainer, keine signaturdaten da um zu speichern!");
            return;
        }

        SIGNificantLog.d("onClick captureCompleteListener, singature has now " + signaturePackets.size() + " packets");

        setDeviceInformation(signContainer);

        signContainer.setSignatureData(signaturePackets.toArray(new Packet[signaturePackets.size()]));
        if (normalizeSignature) {
            signContainer.normalizeSignatureData();
        }

        if (createXMLElement) {
            signContainer.ToXmlElement();
            getResources().getString(R.string.pref_default_sigdata_folder);
        }
    }

    /**
     * Uses the view's own container with normalisation always on.
     */
    protected void StoreSignature2SignatureDataContainer(boolean createXMLElement) {
        StoreSignature2SignatureDataContainer(signatureDataContainer, createXMLElement, true);
    }

    protected SignatureDataContainer getSignatureDataContainer() {
        return signatureDataContainer;
    }

    /**
     * Builds a new description each call. The signature area is in parent coordinates, the
     * physical size is converted from viewRect with the display dpi, and the pressure range is 0
     * to 1024 for any pen flag or pressure support, else 0 to 100, matching the values written
     * into packets.
     */
    public DeviceInformation getDeviceInformation() {
        DeviceInformation deviceInfo = new DeviceInformation();

        deviceInfo.PressureInfo = new PressureInformation();
        deviceInfo.TimeInfo = new TimeInformation();
        deviceInfo.zAxisInfo = new ZAxisInformation();
        deviceInfo.Device = new GeneralInfo();
        deviceInfo.CapturingComponentInfo = new CapturingComponentInformation();

        deviceInfo.CapturingComponentInfo.setName(AppContext.getAppType().toString() + ", " + AppContext.mContext.getPackageName());
        deviceInfo.CapturingComponentInfo.setVersion(AppContext.getAppVersionWithGitHash());

        deviceInfo.Device.setName(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.ID);
        deviceInfo.Device.setDeviceId(android.os.Build.DEVICE);
        deviceInfo.Device.setDeviceVersion(android.os.Build.ID);

        DisplayMetrics dispMetrics = resources.getDisplayMetrics();

        deviceInfo.SignatureArea = new SignatureArea(new Point(getLeft(), getTop()), new Dimension(getRight() - getLeft(), getBottom() - getTop()));
        deviceInfo.PhysicalSizeInPoints = new Dimension(Math.round(Calculate.Pixel2Points(viewRect.width(), dispMetrics.xdpi)), Math.round(Calculate.Pixel2Points(viewRect.height(), dispMetrics.ydpi)));
        deviceInfo.LCDSize = new Dimension(dispMetrics.widthPixels, dispMetrics.heightPixels);

        // The first pen flag that is set wins; all of them report the same range.
        if (isSPen) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through SPen, writing default pressure range! 0 - 1024");

            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);

        } else if (isHtcPen) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through HTC flyer pen, writing default pressure range! 0 - 1024");

            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);

        } else if (isThinkPadPen) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through lenovo Thinkpad pen, writing default pressure range! 0 - 1024");

            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);

        } else if (isMPen) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through m-pen, writing default pressure range! 0 - 1024");

            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);

        } else if (isHuaweiPen) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through m-pen, writing default pressure range! 0 - 1024");

            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);

        } else if (isSnapdragonPen) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through qualcomm snapdragon pen, writing default pressure range! 0 - 1024");

            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);

        } else if (isZStylusPen) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through Z Stylus pen, writing default pressure range! 0 - 1024");

            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);

        } else if (isRenreriaPen) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through renreria pen, writing default pressure range! 0 - 1024");

            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);

        } else if (deviceInfo.PressureInfo.isSupported()) {
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);

        } else if (hasPressureSupport) {
            SIGNificantLog.d("setDeviceInformation, generic pressure support for android 3.x and 4.x, writing default pressure range! 0 - 1024");

            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);

        } else {
            SIGNificantLog.d("setDeviceInformation, pressure not supported, writing default pressure range! 0 - 100");

            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 100);
        }

        // Reports whether hover positions were seen and recorded.
        deviceInfo.PressureInfo.setAirmovesSupported(airmovesSupported);

        deviceInfo.TimeInfo.setSupported(true);
        deviceInfo.TimeInfo.setFixedSamplingRate(false);
        deviceInfo.TimeInfo.setTimeSupportDuringAirmoves(true);
        deviceInfo.AzimuthSupported = false;
        deviceInfo.PenRotationSupported = false;
        deviceInfo.ElevationSupported = false;
        deviceInfo.zAxisInfo.setSupported(false);

        return deviceInfo;
    }

    protected void setDeviceInformation(SignatureDataContainer signContainer) {
        signContainer.setDeviceInfo(getDeviceInformation());
    }

    /***************************************** SIG VIEW STUFF ***************************************/

    private String backgroundImagePath;

    public void setBackgroundImagePath(String aBackgroundImagePath) {
        backgroundImagePath = aBackgroundImagePath;
    }

    public RectF getSignRectDoc() {
        return signRectDoc;
    }

    /**
     * Stored by reference; createEmptyBitmap may replace it with a view-sized rectangle when it is
     * empty.
     */
    public void setSignRectDoc(RectF aSignRectDoc) {
        signRectDoc = aSignRectDoc;
    }

    /**
     * Ignored outside the two app types; only read by updateDrawRects on the next sizing.
     */
    void setSignBoundaryOverride(RectF signBoundaryRect) {
        // the override is only used in phone-app format
        if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp()) {
            signBoundaryOverride = signBoundaryRect;
        }
    }

    public float getDPI() {
        return dpi;
    }

    public void setDPI(float theDPI) {
        dpi = theDPI;
    }

    public SigPositioningType getSigPositioning() {
        return sigPositioning;
    }

    /**
     * Read by updateBoundaryRect on the next touch or sizing, and only when isDestroyed is true.
     */
    public void setSigPositioning(SigPositioningType sigPositioning) {
        this.sigPositioning = sigPositioning;
    }

    /**
     * Order matters. The dialog is shown if pen mode is the default and no pen was detected
     * before. A detected pen forces pen mode on. Hover support can only stay on, never turn on,
     * and needs pen mode. Pressure support is recomputed. Finally the listener is told Bluetooth
     * mode for isRenreriaPen, pen mode otherwise, or touch when pen mode is off.
     */
    public void setIsAnyPenSupported(boolean isAnyPenSupported) {
        if (!PenDeviceDetector.isNewPenDetected() && isAnyPenSupported && usePenMode && askNewPen) {
            // a pen is the default setting - inform the user
            showNewPenDialog();

        } else  if (PenDeviceDetector.isNewPenDetected() && !isAnyPenSupported) {
            // a new pen was detected, simply activate it
            isAnyPenSupported = true;
        }

        // A hover seen earlier is dropped here while pen support is off; onHoverEvent can set it
        // again on the next hover.
        if (!isAnyPenSupported || !airmovesSupported) {
            // airmoves not supported or not chosen by user
            airmovesSupported = false;

        } else {
            airmovesSupported = true;
        }

        this.isAnyPenSupported = isAnyPenSupported;
        // Pressure recording follows the final pen state, so turning pen support off can switch
        // packets to the fixed value 100.
        hasPressureSupport = FeatureDetector.hasPressureSupport(this.isAnyPenSupported);

        if (signatureModeListener != null) {
            signatureModeListener.setNewSignatureMode(this.isAnyPenSupported ? (isRenreriaPen ? SignatureModes.SignatureMode_Bluetooth : SignatureModes.SignatureMode_Pen) : SignatureModes.SignatureMode_Touch);
        }
    }

    /**
     * Shown only outside AppContext.isEnrollApp() and on devices without a known pen; show() does
     * not block, so the caller has finished before the user answers. Yes records a new pen, don't
     * ask again turns pen mode off and passes that to PenDeviceDetector, and No stops further
     * dialogs from this view.
     */
    private void showNewPenDialog() {
        if (!AppContext.isEnrollApp() && !PenDeviceDetector.isDeviceWithKnownPen()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.pref_title_new_pen_detected);
            builder.setMessage(R.string.pref_hint_pen_default_input_mechanism);
            builder.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked Yes button
                    PenDeviceDetector.newPenDetected();
                }
            });
            builder.setNeutralButton(R.string.dontaskagain, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked don't ask again button
                    usePenMode = false;
                    PenDeviceDetector.updateAskPenAsDefault(usePenMode);
                }
            });
            builder.setNegativeButton(R.string.noText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    askNewPen = false;
                }
            });

            builder.create().show();
        }
    }

    public RectF getSignRectScreenLast() {
        return signRectScreenLast;
    }

    /**
     * Accepts null; onSizeChanged then creates an empty rectangle.
     */
    public void setSignRectScreenLast(RectF aSignRectScreenLast) {
        signRectScreenLast = aSignRectScreenLast;
    }

    public long getTimeReady4TouchEvents() {
        return timeReadyForTouch;
    }

    /**
     * Must be on the uptime clock, since onTouchEvent compares it with MotionEvent.getEventTime().
     */
    public void setTimeReady4TouchEvents(long aTime) {
        timeReadyForTouch = aTime;
    }

    public boolean isFirstPointAllowed() {
        return firstPointAllowed;
    }

    /**
     * Passing false makes onTouchEvent check the ready time again and lets stopStroke discard a
     * lone tap with two packets or fewer.
     */
    public void setFirstPointAllowed(boolean aFirstPointAllowed) {
        firstPointAllowed = aFirstPointAllowed;
    }

    /**
     * Returns the live list the view appends to and rewrites.
     */
    public ArrayList<Packet> getSignaturePackets() {
        return signaturePackets;
    }

    public boolean hasSignaturePackets() {
        return signaturePackets != null && !signaturePackets.isEmpty();
    }

    /**
     * Must be non-null, together with setSignatureColors, before input arrives: touch handling and
     * updateBoundaryRect use both lists directly.
     */
    public void setSignaturePackets(ArrayList<Packet> aSignaturePackets) {
        signaturePackets = aSignaturePackets;
    }

    public ArrayList<Integer> getSignatureColors() {
        return signatureColors;
    }

    /**
     * Copies the colors into a primitive array for Draw.rePaintSignature.
     */
    public int[] getSignatureColorsWithIntArray() {
        int[] colorArray = new int[signatureColors.size()];
        for (int i = 0; i < signatureColors.size(); i++) {
            colorArray[i] = signatureColors.get(i);
        }

        return colorArray;
    }

    public void setSignatureColors(ArrayList<Integer> aSignatureColors) {
        signatureColors = aSignatureColors;
    }

    public boolean getIsAnyPenSupported() {
        return isAnyPenSupported;
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    public Bitmap getSignRectBackgroundBitmap() {
        return signRectBackgroundBitmap;
    }

    public Bitmap getGrayBackgroundBitmap() {
        return grayBackgroundBitmap;
    }

    public Bitmap getDocumentBackgroundBitmap() {
        return documentBackgroundBitmap;
    }

    public RectF getSignAreaDoc() {
        return signAreaDoc;
    }

    public Matrix getScreen2DocMatrix() {
        return screen2DocMatrix;
    }

    /**
     * Bounding box of the packets grown by half the stroke width; pressure 100 counts as full
     * thickness, other values are scaled by pressure / 1024, so thickness 8 and pressure 512 give
     * a radius of 2. With no packets the result stays inverted, left Float.MAX_VALUE and right
     * -Float.MAX_VALUE.
     */
    public RectF getSignatureBoundingBoxRectF() {
        Packet[] signatureData = signaturePackets == null ? (new Packet[0]) : signaturePackets.toArray(new Packet[signaturePackets.size()]);
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;

        for (int index = 0; index < signatureData.length; index++) {
            SIGNificantLog.d("getSignatureBoundingBoxRectF: i: " + index + " x:" + signatureData[index].getXF() + " y:" + signatureData[index].getYF());
            float radius = ((signatureData[index].getPressureF() == 100.0f) ? strokeThickness : strokeThickness * (signatureData[index].getPressureF() / 1024.0f)) * 0.5f;
            if (left > signatureData[index].getXF() - radius) {
                left = signatureData[index].getXF() - radius;
            }
            if (top > signatureData[index].getYF() - radius) {
                top = signatureData[index].getYF() - radius;
            }
            if (right < signatureData[index].getXF() + radius) {
                right = signatureData[index].getXF() + radius;
            }
            if (bottom < signatureData[index].getYF() + radius) {
                bottom = signatureData[index].getYF() + radius;
            }
        }

        return new RectF(left, top, right, bottom);
    }

    /**
     * Must run before input: reads touch capability, screen size and preferences, sets the device
     * and pen flags, rebuilds strokePaint and sigFieldSize, and finally applies pen support, which
     * may show the new-pen dialog.
     */
    public void initializePenSettings(boolean signOnPhone) {
        supportsMultitouchDistinct = FeatureDetector.hasTouchscreenMultitouchDistinctSupport();

        float diagonal = Calculate.CalcScreenDiagonal(getResources());
        SIGNificantLog.d("screen diagonal: " + String.valueOf(diagonal));

        // The screen diagonal alone decides isDestroyed, which changes layout and boundary rules.
        isDestroyed = (diagonal > FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL);
        usePalmProtection = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_usepalmprotection), getResources().getBoolean(R.bool.pref_default_usepalmprotection));
        // Right-handed unless isDestroyed is true and the preference is not "right" ignoring case;
        // small screens are always treated as right-handed.
        isRightHanded = (RenreriaHandedness.RENRERIA_RIGHTHANDED == ((isDestroyed && !AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_rightlefthanded), getResources().getString(R.string.pref_default_rightlefthanded)).equalsIgnoreCase("right")) ? RenreriaHandedness.RENRERIA_LEFTHANDED : RenreriaHandedness.RENRERIA_RIGHTHANDED));
        isLeftToRight = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_leftrightlanguage), getResources().getString(R.string.pref_default_leftrightlanguage)).startsWith("Left");

        isFlyer = PenDeviceDetector.isFlyer();
        boolean penEnabledInPrefs = PenDeviceDetector.isPenEnabledInPrefs();
        isHtcPen = isFlyer && penEnabledInPrefs;

        // Each assignment stores the hardware flag in the device field, while the pen flag also
        // needs the preference.
        isSPen = (isGalaxyNote = PenDeviceDetector.isGalaxyNote()) && penEnabledInPrefs;

        // Lenovo ThinkPad
        isThinkPadPen = (isThinkPad = PenDeviceDetector.isThinkPad()) && penEnabledInPrefs;
        isSnapdragonPen = (isSnapdragonTablet = PenDeviceDetector.isQualcommSnapdragonTablet()) && penEnabledInPrefs;
        isMPen = (isHuaweiMediaPadM2 = PenDeviceDetector.isHuaweiMediaPadM2()) && penEnabledInPrefs;
        isHuaweiPen = (isHuaweiMediaPadM5Pro = PenDeviceDetector.isHuaweiMediaPadM5Pro()) && penEnabledInPrefs;
        isZStylusPen = (isZStylusDevice = PenDeviceDetector.isZStylusSupportedDevice()) && penEnabledInPrefs;
        isRenreriaPen = PenDeviceDetector.isRenreriaPenEnabledInPrefs();

        // isAnyPenSupported is assigned inside the argument and is passed to setIsAnyPenSupported
        // at the end.
        hasPressureSupport = FeatureDetector.hasPressureSupport(isAnyPenSupported = isAnyPenActiveAndSupported());

        useAutoPenDetection = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_useautopendetection), getResources().getBoolean(R.bool.pref_default_useautopendetection));

        strokePaint = new Paint();
        strokePaint.setFilterBitmap(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.parseColor(AppContext.mPreferences.getString(resources.getString(R.string.pref_key_sigcolor), resources.getString(R.string.pref_default_sigcolor))));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        String valueStr = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigthickness), getResources().getString(R.string.pref_default_sigthickness));
        strokeThickness = Float.valueOf(valueStr);
        strokePaint.setStrokeWidth(strokeThickness);

        if (signOnPhone) {
            sigFieldSize = Integer.parseInt(getResources().getString(R.string.pref_default_signonphone_sigfieldSize));

        } else {
            sigFieldSize = Float.valueOf(AppContext.mPreferences.getString(resources.getString(R.string.pref_key_sigfieldSize), resources.getString(R.string.pref_default_sigfieldSize)));
        }

        setIsAnyPenSupported(isAnyPenSupported);
    }


    /**
     * Returns null without an ink layer or target rectangle. The ink bounds are scaled to fit the
     * target with their aspect kept; createBitmap places the scaled part at its own origin, so it
     * is centered by hand. Example: 400 x 100 ink in a 200 x 200 target becomes 200 x 50 at y 75.
     */
    public Bitmap getSignatureBitmap(RectF aScreenRect, boolean drawWatermark) {
        if (signatureBitmap != null) {
            RectF signatureRect = getSignatureBoundsInArea();
            Matrix matrix = new Matrix();

            if (aScreenRect != null) {
                matrix.setRectToRect(signatureRect, aScreenRect, ScaleToFit.CENTER);
                SIGNificantLog.d(TAG, signatureRect.toString());

                Bitmap scaledBitmap = Bitmap.createBitmap(Math.round(aScreenRect.width()), Math.round(aScreenRect.height()), bitmapConfig);
                Canvas canvas = new Canvas(scaledBitmap);
                Bitmap tmpBitmap = Bitmap.createBitmap(this.signatureBitmap, Math.round(signatureRect.left), Math.round(signatureRect.top), Math.round(signatureRect.width()), Math.round(signatureRect.height()), matrix, true);

                canvas.drawBitmap(tmpBitmap, (aScreenRect.width() - tmpBitmap.getWidth()) / 2.0f, (aScreenRect.height() - tmpBitmap.getHeight()) / 2.0f, watermarkPaint);
                Bitmaps.dumpBitmap(tmpBitmap);

                if (drawWatermark) {
                    CanvasHelper.drawWatermark(canvas);
                }
                return scaledBitmap;
            }
        }

        return null;
    }

    /**
     * Bounds of the packets in layer coordinates, packet plus translation, with a 5 pixel margin
     * clamped to 0 and to the view size; x from 100 to 300 gives 95 to 305.
     */
    public RectF getSignatureBoundsInArea() {
        int maxX = -1;
        int maxY = -1;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;

        for (Packet packet : this.signaturePackets) {
            int x = Math.round(packet.getXF() + translateX);
            int y = Math.round(packet.getYF() + translateY);
            if (x > maxX)
                maxX = x;
            if (y > maxY)
                maxY = y;
            if (x < minX)
                minX = x;
            if (y < minY)
                minY = y;
        }

        if (minX - 5 > 0)
            minX -= 5;
        else
            minX = 0;

        if (minY - 5 > 0)
            minY -= 5;
        else
            minY = 0;

        if (maxX + 5 > this.getWidth())
            maxX = this.getWidth();
        else
            maxX += 5;

        if (maxY + 5 > this.getHeight())
            maxY = this.getHeight();
        else
            maxY += 5;

        return new RectF(minX, minY, maxX, maxY);
    }

    public void setShowWatermark(boolean value) {
        this.showWatermark = value;
    }

    /**
     * Listeners get onSignatureStart on the first accepted touch and onSignatureTimeout after the
     * idle time.
     */
    public void addSingatureTimeoutListener(SignatureTimeoutListener listener) {
        this.timeoutListeners.add(listener);
    }

    public void removeSingatureTimeoutListener(SignatureTimeoutListener listener) {
        this.timeoutListeners.remove(listener);
    }

    /**
     * Read by the next onSizeChanged only.
     */
    public void setSlideUpSignatureField(boolean slideUpSignatureField) {
        this.slideUpSignatureField = slideUpSignatureField;
    }

    public boolean getSlideUpSignatureField() {
        return this.slideUpSignatureField;
    }

    /**
     * The offsets are zeroed before the replay because onSizeChanged adds scrollCorrection to
     * offsetY and only assigns offsets when clamping, so stale values would accumulate.
     */
    public void setMiddleMode(boolean slideUpSignatureField) {
        this.slideUpSignatureField = slideUpSignatureField;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.translateX = 0.0f;
        this.translateY = 0.0f;
        this.topInset = 0.0f;
        this.topScaledInset = 0.0f;
        this.leftInset = 0.0f;
        this.leftScaledInset = 0.0f;
        this.scrollCorrection = 0.0f;
        onSizeChanged(viewWidth, viewHeight, viewTop, lastHeight);
    }

    /**
     * Affects new strokes and the color entries of new packets; existing ink keeps its colors.
     */
    public void setSignatureColor(int color) {
        signatureColor = color;
        this.strokePaint.setColor(signatureColor);
        this.fillPaint.setColor(signatureColor);
    }

    /**
     * Values of zero or below are ignored.
     */
    public void setStrokeThickness(float value) {
        if (value > 0) {
            strokeThickness = value;
            this.strokePaint.setStrokeWidth(strokeThickness);
            this.fillPaint.setStrokeWidth(strokeThickness);
        }
    }

    /**
     * Clears the ink first, so the replayed sizing has no packets to remap; sigFieldSize is
     * reloaded as the phone default for three app types and from preferences otherwise.
     */
    public void reset() {
        clear();

        if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp() || AppContext.isEnrollApp()) {
            sigFieldSize = Integer.parseInt(getResources().getString(R.string.pref_default_signonphone_sigfieldSize));

        } else {
            sigFieldSize = Float.valueOf(AppContext.mPreferences.getString(resources.getString(R.string.pref_key_sigfieldSize), resources.getString(R.string.pref_default_sigfieldSize)));
        }

        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.translateX = 0.0f;
        this.translateY = 0.0f;
        this.topInset = 0.0f;
        this.topScaledInset = 0.0f;
        this.leftInset = 0.0f;
        this.leftScaledInset = 0.0f;
        this.scrollCorrection = 0.0f;
        onSizeChanged(viewWidth, viewHeight, viewTop, lastHeight);
    }

    public void setSignModeListener(SignatureModeChangeListener signModeListener) {
        signatureModeListener = signModeListener;
    }

    private boolean isInsideBounds(PointF p) {
        return isInsideBoundary(p.x, p.y);
    }

    /**
     * Strict comparison, unlike the inclusive isPointInRect, so a point clamped exactly onto an
     * edge counts as outside; an empty area rejects every point.
     */
    private boolean isInsideBoundary(float x, float y) {
        if (boundaryRect == null || boundaryRect.isEmpty()) {
            return false;
        }

        return (y > boundaryRect.top && y < boundaryRect.bottom)
                && (x > boundaryRect.left && x < boundaryRect.right);
    }

    /**
     * Read by the next onSizeChanged only.
     */
    public void setShowSignatureBackgroundAsFullScreen(boolean fullScreen) {
        showBackgroundFullScreen = fullScreen;
    }

    /**
     * True for any device pen flag that is set or when PenDeviceDetector reports a new pen or
     * active pen mode.
     */
    public boolean isAnyPenActiveAndSupported() {
        return isSPen || isHtcPen || isThinkPadPen || isSnapdragonPen || isMPen || isHuaweiPen || isZStylusPen || isRenreriaPen || PenDeviceDetector.isNewPenDetected() || PenDeviceDetector.isPenModeActive();
    }

    Bitmap getBitmap() {
        return this.signatureBitmap;
    }

    /**
     * Only replaces the bitmap read by onDraw and getSignatureBitmap; drawCanvas keeps the bitmap
     * bound by resetBitmap.
     */
    public void setBitmap(Bitmap aBitmap) { this.signatureBitmap = aBitmap; }

    public void setBitmapConfig(Bitmap.Config aBitmapConfig) {
        bitmapConfig = aBitmapConfig;
    }

    public View.OnClickListener getRetryClickListener() {
        return retryClickListener;
    }

    /**
     * Sizes the layout helper to the field on screen; it runs before every frame, and any failure
     * is only logged.
     */
    private void updateCenterHelper() {
        try {
            ConstraintLayout lay = AppContext.mCurrentActivity.findViewById(R.id.centerMiddleBarHelper);
            if (lay != null && drawRectScreen != null) {
                ViewGroup.LayoutParams params = lay.getLayoutParams();
                params.height = Math.round(drawRectScreen.bottom - drawRectScreen.top);
                params.width = Math.round(drawRectScreen.right - drawRectScreen.left);

                lay.setLayoutParams(params);
                invalidate();
            }
        } catch (Exception e) {
            SIGNificantLog.d("CenterMiddleBarHelper failed");
        }
    }

    public void setSigViewNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    /**
     * Every call site checks for a null listener, so installing none is allowed.
     */
    interface NotificationListener {
        void notifyIsObscured();

        void notifyOrientationLock(int orientation);

        void notifySignatureIsAvailable(boolean available);

        void notifySignaturePacketAdded(Packet signaturePacket);

        void notifyIsOutOfMemory();
    }
}
