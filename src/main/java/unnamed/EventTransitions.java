package unnamed;

import android.graphics.PointF;
import android.util.Log;

public class EventTransitions {
    /**
     * Only logs; nothing returns early, so callers continue with whatever array they passed.
     */
    private static void validateEvents(EventFrame[] badEvents) {
        if (badEvents == null || badEvents.length < 2 || badEvents[0] == null) {
            Log.e("FabricateEventTransition", "problem with badEvents array");
        }
        if (badEvents[0].properties == null) {
            Log.e("FabricateEventTransition", "badEvents[0].pointerProperties == null");
        }
        if (badEvents[0].properties[0] == null) {
            Log.e("FabricateEventTransition", "badEvents[0].pointerProperties[0] == null");
        }
    }

    /**
     * Writes the stylus's action codes over the batch; the order is action pointer,
     * clearTransition, state, action, then the three action slots.
     */
    public static void createFakeUpDown(EventBatch batch, int stylusIndex) {
        EventFrame[] badEvents = batch.frames;
        validateEvents(badEvents);

        byte stylusUpAction = MotionEventUtil.toolCode(stylusIndex);
        byte stylusDownAction = MotionEventUtil.pointerKindCode(stylusIndex);
        Log.w("FabricateEventTransition", " create fake up/down, action " + batch.frames[0].state + ", (old actionPointerId: " + batch.frames[0].actionPointerId + ") " + "up action: " + stylusUpAction + " down action: " + stylusDownAction);
        // The action pointer must point at the stylus before the state and actions are applied for
        // that index.
        batch.setActionPointer((byte) stylusIndex);
        batch.clearTransition();
        batch.applyState(2, stylusIndex);
        if (batch.transition == TransitionType.BEGIN_HOVER_EVENT) {
            batch.applyAction(2, stylusIndex);
            batch.setActionA(stylusUpAction);
            batch.setActionB((byte) 9);
            batch.setActionC((byte) 7);
        }
        else {
            batch.applyAction(1, stylusIndex);
            batch.setActionA(stylusUpAction);
            batch.setActionB(stylusDownAction);
            batch.setActionC((byte) 2);
        }
        if(StylusState.getTrackedTouch().isHeld()) {
            syncTouchPoint(badEvents, stylusIndex);
        }

    }

    /**
     * Copies the held touch's point into the first frame only, at the stylus index; later frames
     * keep their points.
     */
    private static void syncTouchPoint(EventFrame[] badEvents, int stylusIndex) {
        PointerSample lastHeldTouch = StylusState.getTrackedTouch();//get held touch coords, and update the event before duplicating it
        if (lastHeldTouch != null) {
            PointF trackPoint = lastHeldTouch.getPoint();
            trackPoint.equals(badEvents[0].getPoint(stylusIndex));
            badEvents[0].setPoint(stylusIndex, trackPoint);
        }
    }

    /**
     * Same steps as startHoverExit except that applyAction receives 2 instead of 1.
     */
    public static void endHoverEvent(EventBatch batch, int stylusIndex) {
        EventFrame[] badEvents = batch.frames;
        validateEvents(badEvents);
        Log.w("FabricateEventTransition", " end fake hover event, action " + batch.frames[0].state + ", (old actionPointerId: " + batch.frames[0].actionPointerId + ")");

        batch.setActionPointer((byte) stylusIndex);
        batch.clearTransition();
        batch.setActionA((byte) 10);
        batch.setActionB(MotionEventUtil.pointerKindCode(stylusIndex));
        batch.setActionC((byte) 2);
        batch.applyState(2, stylusIndex);
        batch.applyAction(2, stylusIndex);
    }

    public static void startHoverExit(EventBatch batch, int stylusIndex) {
        EventFrame[] badEvents = batch.frames;
        validateEvents(badEvents);

        byte stylusUpAction = MotionEventUtil.toolCode(stylusIndex);
        byte stylusDownAction = MotionEventUtil.pointerKindCode(stylusIndex);
        Log.w("FabricateEventTransition", " hoverExitFingerEnter, action " + batch.frames[0].state + ", (old actionPointerId: " + batch.frames[0].actionPointerId + ") " + "up action: " + stylusUpAction + " down action: " + stylusDownAction);
        batch.setActionPointer((byte) stylusIndex);
        batch.clearTransition();
        batch.setActionA((byte) 10);
        batch.setActionB(MotionEventUtil.pointerKindCode(stylusIndex));
        batch.setActionC((byte) 2);
        batch.applyState(2, stylusIndex);
        batch.applyAction(1, stylusIndex);
    }

    /**
     * State and action are only changed when the batch has phantoms; the kind and the action slots
     * are always set.
     */
    public static void fabricateHoverStart(EventBatch batch, int stylusIndex) {
        if (!batch.isPhantomFree()) {
            batch.applyState(2,stylusIndex);
            batch.applyAction(2, stylusIndex);
        }
        batch.applyKind(2, stylusIndex);
        // The null check covers slots A and B only; slot C is set even when frames is null.
        if (batch.frames != null) {
            batch.setActionA((byte) 7);
            batch.setActionB((byte) 7);
        }
        batch.setActionC((byte) 7);
        if(StylusState.getTrackedTouch().isHeld()) {
            syncTouchPoint(batch.frames, stylusIndex);
        }
    }

    /**
     * Keeps only frame 0 as the result and clears frames 0 and 1, so frames must hold at least two
     * entries.
     */
    public static void collapseToSingle(EventBatch batch, int stylusIndex) {
        if (!batch.isPhantomFree()) {
            batch.applyState(2, stylusIndex);
            batch.applyAction(2, stylusIndex);
            batch.setActionA((byte) 10);
            batch.setActionB((byte) 10);
            batch.setActionC((byte) 10);
        }
        if(StylusState.getTrackedTouch().isHeld()) {
            syncTouchPoint(batch.frames, stylusIndex);
        }
        EventFrame[] singleArray = new EventFrame[1];
        batch.result = singleArray;
        singleArray[0] = batch.frames[0];
        batch.frames[0] = null;
        batch.frames[1] = null;
    }


}
