/*
 * Holds a run of EventFrames and can split the first one off into a two-frame head, so the head
 * and the remaining tail can carry different actions, tool types and times before they are emitted
 * in order. splitFirst builds the head from two copies of the first event. The setHead, setTail
 * and setSplit methods edit those copies, while the ForAll methods edit only the tail.
 * getAllEvents then returns head followed by tail. An array that is null, or whose element 0 is
 * null, counts as empty, so any non-null array must have at least one element.
 */
package unnamed;

import android.util.Log;

public class EventBatch {

    /**
     * Tail frames, held as the caller's array reference rather than a copy. Becomes null once
     * splitFirst has taken its only element, or after clearEvents.
     */
    public EventFrame[] splitEvents;
    /**
     * Either null or exactly two independent copies of the frame that was first before the split.
     */
    public EventFrame[] splitHead = null;
    TransitionType eventType = TransitionType.EVENT_NOT_BAD;

    public EventFrame[] getAllEvents() {

        // Logs a warning only; the array is then treated as empty below.
        if (splitEvents != null && splitEvents[0]==null) {
            Log.w("RenreriaEventContainer","splitEvents[0] == null " );
        }


        int headCount;
        if ( splitHead != null && splitHead[0] != null)
            headCount = splitHead.length;
        else
            headCount = 0;

        int tailCount;
        if ( splitEvents != null && splitEvents[0] != null )
            tailCount = splitEvents.length;
        else
            tailCount = 0;

        // With a head of 2 and a tail of 3 the result has 5 entries: head at 0 and 1, tail at 2 to
        // 4. A null at a later position inside a non-empty array is copied through as null.
        EventFrame[] combined = new EventFrame[headCount+tailCount];
        for (int i = 0; i < headCount; i++) {
            combined[i] =  splitHead[i];
        }

        for (int i = 0; i < tailCount; i++) {
            combined[headCount+i] = splitEvents[i];
        }

        return combined;
    }

    public String toString() {

        if (splitEvents != null && splitEvents[0]==null) {
            Log.w("RenreriaEventContainer","splitEvents[0] == null " );
        }

        int headCount=0;
        if ( splitHead != null && splitHead[0] != null)
            headCount = splitHead.length;


        int tailCount=0;
        if ( splitEvents != null && splitEvents[0] != null )
            tailCount = splitEvents.length;


        String s="Event Container ";

        int count = 0;
        for (int i = 0; i < headCount; i++) {
            // The counter runs on from head to tail; "be" marks head frames and "se" marks tail
            // frames.
            s += count++ + " be " +  splitHead[i].toString() + "\n";
        }

        for (int i = 0; i < tailCount; i++) {
            s += count++ + " se " + splitEvents[i].toString() + "\n";
        }

        return s;
    }

    public void splitFirst() {

        if (splitEvents == null) {
            Log.e("RenreriaEventContainer", "splitEvents is null");
            return;
        }

        // Two separate copies, so that setHeadAction and setTailAction and the tool-type setters
        // can change one without touching the other. splitEvents[0] must be non-null here, and a
        // second call replaces the existing head.
        splitHead = new EventFrame[2];
        splitHead[0] = splitEvents[0].copy();
        splitHead[1] = splitEvents[0].copy();

        if (splitEvents.length <= 1) {
            splitEvents=null;
        } else {
            EventFrame[] newMotionEvents = new EventFrame[splitEvents.length - 1];
            for (int i = 1; i < splitEvents.length; i++) {
                newMotionEvents[i - 1] = splitEvents[i];
            }

            splitEvents = newMotionEvents;
        }
    }

    /**
     * pointerIndex must be valid for every tail frame; head frames are left alone.
     */
    public void setToolTypeForAll(int toolType, int pointerIndex) {
        int totalEventsCount;
        if (splitEvents == null || splitEvents[0] == null )
            totalEventsCount = 0;
        else
            totalEventsCount = splitEvents.length;

        for (int i = 0; i < totalEventsCount; i++) {
            splitEvents[i].pointerProperties[pointerIndex].toolType = toolType;
        }

    }

    public void setActionForAll(byte action) {
        int totalEventsCount;
        if (splitEvents == null || splitEvents[0] == null )
            totalEventsCount = 0;
        else
            totalEventsCount = splitEvents.length;

        for (int i = 0; i < totalEventsCount; i++) {
            splitEvents[i].setAction(action);
        }
    }

    public EventBatch( EventFrame[] splitEvents ) {
        this.splitEvents = splitEvents;
    }

    /**
     * Requires splitFirst to have run first; unlike setSplitToolType there is no null check here.
     */
    public void setSplitActionIndex(byte index) {
        splitHead[0].actionIndex = index;
        splitHead[1].actionIndex = index;
    }

    public void setSplitToolType(int toolType, int index) {
        if ( splitHead == null ) {
            Log.e("RenreriaEventContainer", "bad events is null");
            return;
        }

        splitHead[0].pointerProperties[index].toolType = toolType;
    }

    public void setEventType(TransitionType eventType) {
        this.eventType = eventType;
    }

    public boolean hasEvents() {
        return ( splitEvents != null && splitEvents[0] != null );
    }

    /**
     * The head is kept, so getAllEvents afterward returns just the two head frames.
     */
    public void clearEvents() {
        splitEvents=null;
    }

    public void setHeadAction(byte action) {
        splitHead[0].action = action;
    }

    /**
     * The tail frames are updated even when there is no head.
     */
    public void setTailToolType(int toolType, int index) {
        if ( splitHead == null ) {
            Log.e("RenreriaEventContainer", "bad events is null");
        } else {
            splitHead[1].pointerProperties[index].toolType = toolType;
        }

        setToolTypeForAll(toolType, index);
    }

    public void setTailAction(byte action) {
        splitHead[1].action = action;
    }

    public boolean hasNoSplit() {
        return splitHead == null;
    }

    /**
     * Moves the second head frame one millisecond later and makes that its down time too. For
     * example, eventTime 1000 becomes 1001 with downTime 1001, so it no longer shares a timestamp
     * with the first head frame.
     */
    public void bumpSplitTime() {
        splitHead[1].eventTime++;
        splitHead[1].downTime = splitHead[1].eventTime;
    }
}
