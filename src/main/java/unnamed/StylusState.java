/*
 * Keeps, in static fields shared by the whole process, which tracked pointer is the stylus, a copy
 * of the last one, the hover and phantom flags, and a lag clock. classifyEvent and
 * updatePhantomState read these together with each PressureSample, while setStylus, clearStylus
 * and setLagging change them. Lag time is the stylus's latest event time minus lagStartTime. Both
 * classifyEvent and updatePhantomState compare it with TouchEventProcessor.timeoutMs.
 */
package unnamed;

import android.graphics.PointF;
import android.util.Log;

public class StylusState {


    private static PointerSample stylus = null;
    /**
     * Copy taken in clearStylus, so later changes to the released pointer do not reach it.
     */
    private static PointerSample lastStylus;
    private static boolean hovering = false;
    private static boolean phantomStylus = false;
    /**
     * Whether touches are labeled from the tool type Android reports instead of by scoring; nothing
     * in the library turns it on.
     */
    private static boolean toolTypeLabeling = false;
    /**
     * Raw value of the last pressure sample that arrived without a stylus being tracked.
     */
    private static int lastRawValue;

    /**
     * -1 means the lag clock is stopped.
     */
    private static long lagStartTime = -1;

    public static TransitionType classifyEvent(PressureSample pressureSample) {
        final PointerSample trackedPointer = StylusState.stylus;

        // The checks run in priority order. With the stylus's size and the pressure both near
        // zero, the result is ANDROID_SIZE_ZERO_EVENT, not BEGIN_HOVER_EVENT.
        if (trackedPointer == null)
            return TransitionType.EVENT_NOT_BAD;
        else if (trackedPointer.hasJumped())
            return TransitionType.JUMP_EVENT;
        else if (MotionEventUtil.isNearZero(trackedPointer.getSize()))
            return TransitionType.ANDROID_SIZE_ZERO_EVENT;
        else if (isLagThresholdExceeded(pressureSample))
            return TransitionType.LAG_THRESHOLD_REACHED_EVENT;
        else if (MotionEventUtil.isNearZero(pressureSample.getPressure()))
            return TransitionType.BEGIN_HOVER_EVENT;

        return TransitionType.EVENT_NOT_BAD;
    }

    public static void setLagStartTime(long lagStartTime) {
        StylusState.lagStartTime = lagStartTime;
    }

    public static void setStylus(PointerSample trackedPointer) {
        // Unlike clearStylus, passing null here keeps the old lastStylus and leaves the lag clock
        // and hovering flag as they were.
        StylusState.stylus = trackedPointer;

        if (trackedPointer == null) Log.e("TheStylusTouch", "trackedtouch just set as stylus doesnt exist -" );

        if (trackedPointer != null) trackedPointer.markAsStylus();
    }

    public static void setActive(boolean active) {
        StylusState.phantomStylus = active;
    }

    public static void reset() {
        // hovering is cleared only if a stylus was set, since clearStylus skips everything when
        // there is none.
        clearStylus();
        resetPhantomState();
    }

    /**
     * Starts the lag clock at the stylus's latest event time unless it already runs; false stops
     * it.
     */
    public static void setLagging(boolean lagging) {
        if (!lagging)
            resetLagStart();
        else if (stylus != null && !isLagStarted())
            setLagStartTime(stylus.getEventTime());
    }

    public static boolean usesToolType() {
        return toolTypeLabeling;
    }

    public static void updateRawValue(int rawValue) {
        StylusState.lastRawValue = rawValue;
    }

    public static void setHovering(boolean hovering) {
        StylusState.hovering = hovering;
    }

    public static boolean hasStylus() {
        return (StylusState.stylus != null);
    }

    public static int getStylusId() {
        return (StylusState.stylus == null ) ? -1 : StylusState.stylus.getId();
    }

    public static boolean isSameStylus(PointerSample trackedPointer) {
        // Needs both a stylus and the phantom flag. Then only the pointer ids are compared, so a
        // different object with the same id counts as the same stylus.
        if (StylusState.stylus == null) return false;
        if (!StylusState.phantomStylus) return false;

        return trackedPointer.getId() == StylusState.stylus.getId();
    }

    public static boolean isLagThresholdExceeded(PressureSample pressureSample) {
        // Only a near-zero pressure can trip the lag limit. Example: a lag clock started at 1000
        // and a stylus event time of 1150 give 150, which counts only if it is strictly above
        // timeoutMs.
        if (!MotionEventUtil.isNearZero(pressureSample.getPressure())) return false;
        if (StylusState.stylus == null)
            Log.e("TheStylusTouch", " checking for pressure on null stylus");
        else
            if (StylusState.getLagTime() > TouchEventProcessor.timeoutMs) {
                Log.i("TheStylusTouch", "exceeded Lag time " + StylusState.getLagTime() );
                return true;
            }

        return false;
    }

    public static String describe() {
        return " THE STYLUS:  " + String.valueOf(stylus) +
                " isHovering " + hovering +
                " lagTime " + getLagTime() +
                " isPhantomStylus: " + isPhantomStylus();
    }

    public static boolean updatePhantomState(PressureSample pressureSample) {
        boolean startPhantom = false;

        // With no stylus this returns false but leaves the phantom flag unchanged.
        if (StylusState.stylus == null ) {
            return  false;
        } else if ( isLagThresholdExceeded(pressureSample) ||
                    MotionEventUtil.isNearZero(pressureSample.getPressure()) ||
                    stylus.hasJumped() ||
                    MotionEventUtil.isNearZero(StylusState.stylus.getSize())   )
            startPhantom = true;


        // Any near-zero pressure starts the phantom state by itself; otherwise a jump or a
        // near-zero size does. The flag is recomputed on every call, so it drops back to false as
        // soon as none of these hold.
        StylusState.phantomStylus = startPhantom;
        return StylusState.phantomStylus;
    }

    public static PointerSample getStylus() {
        return stylus;
    }

    public static void clearStylus() {
        // Does nothing when no stylus is set, so hovering and the lag clock stay as they are.
        if (stylus != null ) {
            StylusState.hovering = false;

            StylusState.lastStylus = stylus.copy();

            StylusState.resetLagStart();

            StylusState.stylus = null;
        }
    }

    public static PointF getStylusPosition() {
        if (StylusState.stylus != null) {

            return StylusState.stylus.getPosition();

        } else { // stylus is Null
            if (StylusState.lastStylus != null) {
                return StylusState.lastStylus.getPosition();
            } else {
                // (-100, -100) when no stylus is set and none has been cleared yet.
                return new PointF(-100, -100);
            }
        }
    }

    public static PointF getLastStylusPosition() {
        if (lastStylus != null) {
            return StylusState.lastStylus.getPosition();
        } else {
            return new PointF(-100, -100);
        }
    }

    public static long getLastStylusTime() {
        // 0 when no stylus has been cleared yet.
        if ( lastStylus == null ) return 0;
        return lastStylus.getEventTime();
    }

    public static boolean isHovering() { return hovering; }

    public static void resetPhantomState() {
        StylusState.phantomStylus = false;
    }

    public static boolean hasJumped() {
        if (stylus != null )
            return stylus.hasJumped();
        return false;
    }

    public static long getLagStartTime() {
        return lagStartTime;
    }
    public static boolean isLagStarted() {
        // Any negative start counts as stopped here, while getLagTime checks for exactly -1.
        return lagStartTime >= 0;
    }
    public static void resetLagStart() { setLagStartTime(-1); }

    public static long getLagTime() {
        // Returns -1 without a stylus, 0 while the clock is stopped, and otherwise the time
        // elapsed since the lag started, measured in the stylus's event time.
        if ( StylusState.stylus == null) {
            Log.e("TheStylusTouch", "asking for lag time when stylus is null");
            return -1;
        } else if ( StylusState.getLagStartTime() == -1 ) {
            return 0;
        } else {
            return StylusState.stylus.getEventTime() - StylusState.getLagStartTime();
        }
    }

    public static boolean isPhantomStylus() {
        return phantomStylus;
    }



}
