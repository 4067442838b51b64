/*
 * Filters multi-pointer frames by tool type according to a numeric level, then rebuilds each frame
 * into a MotionEvent. Each pointer is kept or dropped by its tool type, the level, the frame's
 * action and whether the frame is the array's last. The kept pointers replace the frame's pointer
 * arrays, and a frame left empty yields a null event. The action index and action are rewritten so
 * they still name a kept pointer. A final pass nulls any event whose action index does not resolve
 * to a pointer.
 */
package unnamed;

import android.util.Log;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;

public class EventFilter {
    private final String tag = getClass().getSimpleName();
    private int filterLevel;

    public void filter(EventFrame[] outFrames, MotionEvent[] events) {
        boolean allow;
        for (int j = 0; j < outFrames.length; ++j) {
            // Every frame but the last counts as translated; the last frame is judged by separate
            // rules below.
            boolean translatedFrame = j != outFrames.length - 1;
            EventFrame p = outFrames[j];
            int actionType = p.toActionType(p.getCombinedAction());
            // At levels 0, 3 and 4, the frame's action is forced to 2 whenever its combined action
            // maps to type 1.
            if (p.action != 2 &&
                    (filterLevel == 0 || filterLevel == 3 || filterLevel == 4) && actionType == 1) {
                p.action = 2;
            }
            ArrayList<MotionEvent.PointerProperties> properties = new ArrayList<>();
            ArrayList<MotionEvent.PointerCoords> coords = new ArrayList<>();
            for (int i = 0; i < p.pointerProperties.length; ++i) {
                int toolType = p.pointerProperties[i].toolType;
                byte motionEventAction = p.getAction();
                if(toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER) {
                    if(translatedFrame){
                        // Earlier frames keep stylus and eraser pointers at levels 1, 3, 4, 6 and
                        // 7, and at any level when the action is a down or a pointer-down.
                        allow = filterLevel == 1 || filterLevel == 3 || filterLevel == 4 || filterLevel == 6 || filterLevel == 7
                                || motionEventAction == MotionEvent.ACTION_DOWN || motionEventAction == MotionEvent.ACTION_POINTER_DOWN;
                    } else{
                        // In the last frame, a stylus is dropped only during a move at levels 3
                        // and 6.
                        allow = (filterLevel != 3 && filterLevel != 6) || motionEventAction != MotionEvent.ACTION_MOVE;
                    }
                }else if (toolType == MotionEvent.TOOL_TYPE_FINGER || toolType == MotionEvent.TOOL_TYPE_MOUSE || toolType==MotionEvent.TOOL_TYPE_UNKNOWN) {
                    if(translatedFrame){
                        // Finger, mouse and unknown pointers are kept in earlier frames only at
                        // levels 6 and 7. The last frame keeps them at levels 1, 5 and 7, and at
                        // level 6 unless moving. At level 4, a finger is dropped everywhere.
                        allow=filterLevel == 6 || filterLevel == 7;
                    } else{
                        allow=filterLevel == 1 || filterLevel == 5 || filterLevel == 7 || (filterLevel == 6 && motionEventAction!=MotionEvent.ACTION_MOVE);
                    }
                } else {
                    Log.e(tag," what tool type is this ? " + toolType);
                    allow=false;
                }
                if (allow) {
                    MotionEvent.PointerProperties pp = p.pointerProperties[i];
                    int defendedPIndex = properties.size();
                    // This is true only for the first kept pointer after an earlier one was
                    // dropped. Example at level 4 in the last frame, with pointers finger then
                    // stylus: the finger is dropped and the stylus moves from index 1 to 0. A
                    // pointer-down on the stylus becomes a plain down at index 0.
                    if (defendedPIndex != i && properties.size()==0) {
                        int messedUpAction = p.getAction();
                        byte originalIndex=p.actionIndex;
                        if (originalIndex == (byte) i) {
                            // earlier pointers were dropped, so the action pointer becomes the first pointer
                            p.setActionIndex((byte) 0);
                            if (messedUpAction == MotionEvent.ACTION_POINTER_UP) {
                                p.setAction((byte) MotionEvent.ACTION_UP);
                            } else if (messedUpAction == MotionEvent.ACTION_POINTER_DOWN) {
                                p.setAction((byte) MotionEvent.ACTION_DOWN);
                            }
                        }
                    }
                    properties.add(pp);
                    coords.add(p.getPointerCoords(i));
                } else {
                    // The action pointer was dropped. While needsCopy is unset, this sets it and
                    // retargets the action to index 0. The action also becomes a move when no
                    // stylus remains or the action was a pointer up or down.
                    if(!p.needsCopy && p.actionIndex==i) {
                        p.needsCopy=true;
                        if(!p.hasStylus() || motionEventAction == MotionEvent.ACTION_POINTER_UP
                                || motionEventAction == MotionEvent.ACTION_POINTER_DOWN) {
                            p.setActionMove();
                        }
                        p.setActionIndex((byte)0);
                    }
                }
            }
            applyPointers(properties, coords, p);
            p=outFrames[j];
            if(p.pointerProperties.length==0){
                events[j]=null;
            }else {
                if(j>=events.length) {
                    Log.e(tag,"array out of bounds");
                    Log.e(tag, "after filter --  pointers : " + p.pointerProperties.length + " array position " + j + " return array size " + events.length + " action:" + p.getAction());
                }
                events[j] = p.toMotionEvent();
            }
        }
        sanitizeEvents(events);
    }

    EventFilter(){
        setLevel(7);
    }

    public EventFilter(int level){
        setLevel(level);
    }

    private static void applyPointers(ArrayList<MotionEvent.PointerProperties> keepProperties, ArrayList<MotionEvent.PointerCoords> keepCoords, EventFrame p) {
        p.pointerProperties = new MotionEvent.PointerProperties[keepProperties.size()];
        p.pointerCoords = new MotionEvent.PointerCoords[keepCoords.size()];
        for (int i = 0; i < keepProperties.size(); ++i) {
            p.pointerProperties[i] = keepProperties.get(i);
            p.setPointerCoords(keepCoords.get(i),i);
        }
    }

    private void sanitizeEvents(MotionEvent[] events){
        // If reading the action index throws, the log shows this sentinel or the previous event's
        // index.
        int actionIndex=-1000;
        for(int i=0; i<events.length; i++) {
            if(events[i]==null) continue;
            try {
                actionIndex = MotionEventUtil.actionIndex(events[i]);
                // This call is made only for its exception: an action index with no matching
                // pointer throws, and that event is nulled.
                MotionEventCompat.getPointerId(events[i], actionIndex);
            } catch (ArrayIndexOutOfBoundsException |IllegalArgumentException e) {
                defendEvent(events, i, actionIndex, -42);
            }
        }
    }

    public static int validateLevel(int filterLevel){
        // Masking keeps the low byte, so 258 becomes 2 and falls back to 0, while 259 becomes 3
        // and passes. The valid levels are 0, 1 and 3 through 7.
        filterLevel&=0xff;
        if(filterLevel<0 || filterLevel>7 || filterLevel==2){
            Log.e("EventFilter-Static", "invalid filtering level");
            filterLevel=0;
        }else{
            Log.w("eventfilter","filter level: "+filterLevel);
        }
        return filterLevel;
    }

    private void defendEvent(MotionEvent[] events, int eventID, int actionIndex, int exceptionNumber){
        Log.e(tag," filter error, action index is " + actionIndex + " pointers: " + events[eventID].getPointerCount() + " action:" + MotionEventUtil.actionName(events[eventID]));
        Log.e(tag, "DEFENSE: ArrayIndexOutOfBoundsException out of bounds " + exceptionNumber);
        events[eventID]=null;
    }

    /**
     * Stores the level as given, with no range check.
     */
    public void setLevel(int level){
        Log.w(tag,"set filtering level to "+level);
        this.filterLevel=level;
    }
}
