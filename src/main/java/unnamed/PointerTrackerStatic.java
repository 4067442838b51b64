/*
 * Keeps a static, shared list of the touch points currently on screen and updates it from each
 * Android MotionEvent together with a pressure sample. onTouchEvent records the latest pressure
 * and tool type, then routes down, move and up actions to TouchEventProcessor, which works
 * directly on the shared list, while cancel empties it. removeReleasedTouches takes out touches
 * flagged as released, and replaceTouch and relabelOldStylus turn the touch that StylusState
 * matches as the stylus into a finger touch. The list is null until clearTouches runs, directly or
 * through resetForDisplay or resetTracking, so one of these must be called before any method that
 * reads it.
 */
package unnamed;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import com.renreria.android.library.ConnectionManager;
import com.renreria.android.library.RenreriaLibrary;

import java.util.ArrayList;
import java.util.Iterator;

public class PointerTrackerStatic {

	private final String tag = getClass().getSimpleName();
    /**
     * Shared by every caller and replaced, not emptied, by clearTouches, so a reference taken
     * earlier through getTrackedTouches keeps its old contents.
     */
    private static ArrayList trackedTouches;
    private static float lastPressure;
    private static int lastSampleFlags;
    public static int touchCount;

    /**
     * The hover centre uses integer division, so a 1081 by 1920 display gives the point (540,
     * 960).
     */
    public static void resetForDisplay(Display display, Configuration newConfig) {
        clearTouches();
        lastPressure = 0.1F;
        Point size = new Point();
        display.getSize(size);
        int centerX = size.x / 2;
        int centerY = size.y / 2;
        EventFrame.setHoverCenter(new Point(centerX, centerY));
    }

    public static void onTouchEvent(MotionEvent motionEvent, PressureSample pressureSample) {
        // Taken before the action is handled, so it counts the touches as they stood before this
        // event.
        touchCount = trackedTouches.size();
        // A near-zero pressure leaves the last real value in place; it is passed to StylusState
        // only when a pressure reading has been requested and no stylus is known yet.
        if (!MotionEventUtil.isNearZero(pressureSample.getPressure())){
            lastPressure = pressureSample.getPressure();
        }else{
            if (ConnectionManager.isPressureRequested() && !StylusState.hasStylus()){
                StylusState.updateRawValue(pressureSample.rawValue);
            }
        }
        // Holds the sample's tool type and is read back through getLastSampleFlags.
        lastSampleFlags = pressureSample.toolType;
        // The action index is only meaningful for down and up actions; move events are passed on
        // whole.
        int pointerIndex = MotionEventCompat.getActionIndex(motionEvent);
        int pointerId = MotionEventCompat.getPointerId(motionEvent, pointerIndex);
        switch(MotionEventCompat.getActionMasked(motionEvent)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                TouchEventProcessor.onPointerDown(motionEvent, pointerIndex, pointerId, pressureSample, trackedTouches);
                break;
            case MotionEvent.ACTION_MOVE:
                TouchEventProcessor.processMotionEvent(motionEvent, pressureSample, trackedTouches);
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.w("PointerTrackerStatic", "UPDATE TOUCHES ACTION CANCEL");
                clearTouches();
                break;
            // Both final and non-final lifts go to TouchEventProcessor.onPointerMove with the
            // lifted pointer's index and id.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                TouchEventProcessor.onPointerMove(motionEvent, pointerIndex, pointerId, pressureSample, trackedTouches);
                break;
            default:
                Log.e("PointerTrackerStatic"," case: undhandled case " + MotionEventCompat.getActionMasked(motionEvent));
        }
    }

    /**
     * Removes at most one released touch per call: the first one in list order. Any further
     * released touch is only logged and stays in the list until a later call.
     */
    public static void removeReleasedTouches(MotionEvent motionEvent) {
        PointerSample k = null;
        for (Object s:trackedTouches){
            PointerSample ps = (PointerSample)s;
            if (ps.isReadyToRemove()){
                if (k == null){
                    k = ps;
                }else{
                	Log.e("PointerTrackerStatic","need to remove two touches at once");
                }
            }
        }
            if (k != null){
                if (k.isStylus()){
                    // A released stylus also clears StylusState, so the next touch can be matched
                    // as a new stylus.
                    MotionEventUtil.removeMatching(k, trackedTouches);
                    StylusState.clearStylus();
                }else{
                    MotionEventUtil.removeMatching(k, trackedTouches);
                }
            }

        // On the last pointer's lift the filter flag is reset and all tracking starts again,
        // whatever the earlier removal did.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP){
            RenreriaLibrary.touchFiltered = false;
            clearTouches();
            StylusState.clearStylus();
        }
    }

    /**
     * incomingPtrCount is the number of pointers expected after adding. If two touches are tracked
     * and s makes three, a count of 3 keeps the list, but a count of 2 logs the mismatch and
     * clears everything.
     */
    public static void addTouch(PointerSample s, int incomingPtrCount, ArrayList touchEvents, MotionEvent motionEvent) {
        touchEvents.add(s);
        if (touchEvents.size() != incomingPtrCount){
            Log.w("PointerTrackerStatic","more/less pointers " + incomingPtrCount + " than tracked touches " + touchEvents.size() + " !!! " + motionEvent.getEventTime());
            MotionEventUtil.logAll(trackedTouches);
            Log.e("PointerTrackerStatic", motionEvent.toString());
            clearTouches();
        }
    }

    public static void replaceTouch(MotionEvent motionEvent, PressureSample pressureSample, TransitionType transitionType){
        // the first touch matching the stylus is taken out, relabeled and added back as a new touch
        PointerSample s = null;
        // Removing through the iterator lets the loop drop the matched touch without a
        // ConcurrentModificationException.
        Iterator iterator = trackedTouches.iterator();
        while (iterator.hasNext()){
            PointerSample candidate = (PointerSample)iterator.next();
            if (StylusState.isSameStylus(candidate)){
                s = candidate;
                s.isStylus();
                iterator.remove();
                relabelOldStylus(s, transitionType);
                StylusState.clearStylus();
                break;
            }
        }
        if (s != null){
            // The count is taken after the removal: with n touches the list drops to n minus 1,
            // the expected count is n, and the re-added touch brings it back to n, so addTouch's
            // mismatch check passes.
            addTouch(s, trackedTouches.size() + 1, trackedTouches, motionEvent);
        }
    }

    /**
     * Null input and touches without the stylus flag are only logged, and StylusState is left
     * untouched.
     */
    public static void relabelOldStylus(PointerSample s, TransitionType transitionType) {
        if (s == null){
            Log.e("PointerTrackerStatic","Old stylus is null");
            return;
        }
        if (!s.isStylus()){
            Log.e("PointerTrackerStatic","trying to relabale a touch that is not the stylus " + s.toString());
            return;
        }
        // Only the JUMP, size-zero and lag cases reach the final markAsFinger; the other cases return after
        // clearStylus without calling it.
        StylusState.clearStylus();
        switch(transitionType) {
            default:
                Log.e("PointerTrackerStatic","unhandled case in relabelOldStylus " + s.toString());
                return;
            case EVENT_NOT_BAD:
                Log.e("PointerTrackerStatic", transitionType.toString() + " unhandled case in relabelOldStylus " + StylusState.isPhantomStylus());
                return;
            case BEGIN_HOVER_EVENT:
                return;
            case JUMP_EVENT:
                s.markAsFinger();
                s.hasPhantomJumped = true;
                break;
            case ANDROID_SIZE_ZERO_EVENT:
                // The size is reset and the touch is flagged as filtered for a phantom size, so
                // later code can tell why it stopped being the stylus.
                s.resetSize();
                s.filteredByPhantomSize = true;
                break;
            case LAG_THRESHOLD_REACHED_EVENT:
                Log.e("PointerTrackerStatic","reset lag time");
                // Restarts lag timing so the next lag period is measured from now.
                StylusState.resetLagStart();
                StylusState.setLagging(false);
                break;
        }
        s.markAsFinger();
    }






    /**
     * True if any tracked touch matches the stylus that StylusState currently holds, checked in
     * list order.
     */
    public static boolean hasActiveTouch(){
        PointerSample s;
        for (Object obj:trackedTouches){
            s = (PointerSample)obj;
            if (StylusState.isSameStylus(s)){
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the stylus flag; with several styluses the last one in list order wins, and with none
     * it returns -1.
     */
    public static int getStylusPointerId() {
        int toReturn = -1;
        for (Object obj : trackedTouches) {
            PointerSample s = (PointerSample) obj;
            if (s.isStylus()) {
                toReturn = s.getId();
            }
        }
        return toReturn;
    }



    public static void resetTracking() {
        clearTouches();
    }

    public static void  clearTouches() {
        trackedTouches = new ArrayList();
        StylusState.clearStylus();
    }




    /**
     * True when a touch flagged as the stylus is marked for removal but removeReleasedTouches has
     * not yet taken it out of the list.
     */
    public static boolean hasPendingStylus() {
        for (Object obj:trackedTouches){
            PointerSample touch = (PointerSample)obj;
            if (touch.isStylus()){
                if (touch.isReadyToRemove()){
                    return true;
                }
            }
        }
        return false;
    }

    public static float getLastPressure() {
        return lastPressure;
    }

    public static int getLastSampleFlags() {
        return lastSampleFlags;
    }

    /**
     * Returns the live shared list, so changes made through it act on the tracked touches until
     * the next clearTouches.
     */
    public static ArrayList getTrackedTouches() {
        return trackedTouches;
    }
}
