/*
 * Rewrites a split EventBatch to fake stylus transitions by writing tool types and action codes
 * onto the head frames, the tail and the remaining frames. The up/down and hover-end methods also
 * set the split action index to the stylus and shift the split time. Unless the stylus is already
 * marked ready to remove, several methods copy the held stylus position from StylusState into the
 * first head frame. They read head frame 0 directly; validateEvents only logs when it is missing.
 */
package unnamed;

import android.graphics.PointF;
import android.util.Log;

public class EventTransitions {
    /**
     * Only logs; callers continue with whatever array they passed.
     */
    private static void validateEvents(EventFrame[] badEvents) {
        // Checking stops at the first failure, so only the earliest problem is logged.
        if (badEvents == null || badEvents.length < 2 || badEvents[0] == null) {
            Log.e("FabricateEventTransition", "problem with badEvents array");
            return;
        }
        if (badEvents[0].pointerProperties == null) {
            Log.e("FabricateEventTransition", "badEvents[0].pointerProperties == null");
            return;
        }
        if (badEvents[0].pointerProperties[0] == null) {
            Log.e("FabricateEventTransition", "badEvents[0].pointerProperties[0] == null");
        }
    }

    /**
     * Writes the stylus's action codes over the batch; the order is action pointer,
     * bumpSplitTime, head tool type, tail tool type, then the head, second head and tail actions.
     */
    public static void createFakeUpDown(EventBatch batch, int stylusIndex) {
        EventFrame[] badEvents = batch.splitHead;
        validateEvents(badEvents);

        byte stylusUpAction = MotionEventUtil.toolCode(stylusIndex);
        byte stylusDownAction = MotionEventUtil.pointerKindCode(stylusIndex);
        Log.w("FabricateEventTransition", " create fake up/down, action " + batch.splitHead[0].action + ", (old actionPointerId: " + batch.splitHead[0].actionIndex + ") " + "up action: " + stylusUpAction + " down action: " + stylusDownAction);
        batch.setSplitActionIndex((byte) stylusIndex);
        batch.bumpSplitTime();
        batch.setSplitToolType(2, stylusIndex);
        // Branches on the batch's recorded transition. At the start of a hover, the tail gets tool
        // type 2 and action 9, and all frames get 7. Otherwise the tail gets tool type 1 and the
        // stylus down code, and all frames get 2.
        if (batch.eventType == TransitionType.BEGIN_HOVER_EVENT) {
            batch.setTailToolType(2, stylusIndex);
            batch.setHeadAction(stylusUpAction);
            batch.setTailAction((byte) 9);
            batch.setActionForAll((byte) 7);
        }
        else {
            batch.setTailToolType(1, stylusIndex);
            batch.setHeadAction(stylusUpAction);
            batch.setTailAction(stylusDownAction);
            batch.setActionForAll((byte) 2);
        }
        // Skipped once EventMaker has marked the stylus ready to remove, so the held position is
        // copied only before that.
        if(!StylusState.getStylus().isReadyToRemove()) {
            syncTouchPoint(badEvents, stylusIndex);
        }

    }

    private static void syncTouchPoint(EventFrame[] badEvents, int stylusIndex) {
        PointerSample lastHeldTouch = StylusState.getStylus();//get held touch coords, and update the event before duplicating it
        if (lastHeldTouch != null) {
            PointF trackPoint = lastHeldTouch.getPosition();
            trackPoint.equals(badEvents[0].getPointerPosition(stylusIndex));
            // Overwrites the stylus pointer in head frame 0 only; the other frames keep their own
            // positions.
            badEvents[0].setPointerPosition(stylusIndex, trackPoint);
        }
    }

    /**
     * Matches startHoverExit except that the tail keeps tool type 2 instead of 1, and no up code
     * is computed.
     */
    public static void endHoverEvent(EventBatch batch, int stylusIndex) {
        EventFrame[] badEvents = batch.splitHead;
        validateEvents(badEvents);
        Log.w("FabricateEventTransition", " end fake hover event, action " + batch.splitHead[0].action + ", (old actionPointerId: " + batch.splitHead[0].actionIndex + ")");

        batch.setSplitActionIndex((byte) stylusIndex);
        batch.bumpSplitTime();
        batch.setHeadAction((byte) 10);
        batch.setTailAction(MotionEventUtil.pointerKindCode(stylusIndex));
        batch.setActionForAll((byte) 2);
        batch.setSplitToolType(2, stylusIndex);
        batch.setTailToolType(2, stylusIndex);
    }

    /**
     * Ends a hover into a touch: the head gets action 10, the tail gets the stylus down code, all
     * frames get 2, and the tail's stylus is retagged to tool type 1.
     */
    public static void startHoverExit(EventBatch batch, int stylusIndex) {
        EventFrame[] badEvents = batch.splitHead;
        validateEvents(badEvents);

        byte stylusUpAction = MotionEventUtil.toolCode(stylusIndex);
        byte stylusDownAction = MotionEventUtil.pointerKindCode(stylusIndex);
        Log.w("FabricateEventTransition", " hoverExitFingerEnter, action " + batch.splitHead[0].action + ", (old actionPointerId: " + batch.splitHead[0].actionIndex + ") " + "up action: " + stylusUpAction + " down action: " + stylusDownAction);
        batch.setSplitActionIndex((byte) stylusIndex);
        batch.bumpSplitTime();
        batch.setHeadAction((byte) 10);
        batch.setTailAction(MotionEventUtil.pointerKindCode(stylusIndex));
        batch.setActionForAll((byte) 2);
        batch.setSplitToolType(2, stylusIndex);
        batch.setTailToolType(1, stylusIndex);
    }

    /**
     * Head and tail tool types are set only when a split exists; all frames get tool type 2 and
     * action 7 either way.
     */
    public static void fabricateHoverStart(EventBatch batch, int stylusIndex) {
        if (!batch.hasNoSplit()) {
            batch.setSplitToolType(2,stylusIndex);
            batch.setTailToolType(2, stylusIndex);
        }
        batch.setToolTypeForAll(2, stylusIndex);
        // The null check covers the two head actions only; the tail action is set even when splitHead is null.
        if (batch.splitHead != null) {
            batch.setHeadAction((byte) 7);
            batch.setTailAction((byte) 7);
        }
        batch.setActionForAll((byte) 7);
        // splitHead is checked first because syncTouchPoint reads its first frame.
        if(batch.splitHead != null && !StylusState.getStylus().isReadyToRemove()) {
            syncTouchPoint(batch.splitHead, stylusIndex);
        }
    }

    /**
     * Keeps only head frame 0 as the tail and clears head frames 0 and 1, so the head must hold
     * at least two entries.
     */
    public static void collapseToSingle(EventBatch batch, int stylusIndex) {
        // Without a split, tool types and actions are left unchanged, but the head is still read
        // below.
        if (!batch.hasNoSplit()) {
            batch.setSplitToolType(2, stylusIndex);
            batch.setTailToolType(2, stylusIndex);
            batch.setHeadAction((byte) 10);
            batch.setTailAction((byte) 10);
            batch.setActionForAll((byte) 10);
        }
        if(!StylusState.getStylus().isReadyToRemove()) {
            syncTouchPoint(batch.splitHead, stylusIndex);
        }
        EventFrame[] singleArray = new EventFrame[1];
        // The split events are replaced by a one-element array, so later steps see only this
        // frame.
        batch.splitEvents = singleArray;
        singleArray[0] = batch.splitHead[0];
        batch.splitHead[0] = null;
        batch.splitHead[1] = null;
    }


}
