/*
 * Turns one MotionEvent plus the latest pressure sample into EventFrames, one per historical
 * sample followed by the current one. Static state in StylusState and PointerTrackerStatic picks
 * the path. With a tracked stylus, its pointer in every frame is retagged as a stylus and given
 * the sample's pressure and offset position, and hover transitions are written from the sample's
 * classification. Without one, a tracked stylus pointer is retagged on a down instead. After the
 * frames are collected, the stylus and touch state is advanced, so each call reads what the
 * previous one left.
 */
package unnamed;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

public class EventMaker {

    public static EventFrame[] makeEvents(MotionEvent motionEvent, PressureSample sample) {
        if (MotionEventUtil.isNearZero(sample.getPressure()) && PointerTrackerStatic.hasPendingStylus()) {
            PointerTrackerStatic.getLastPressure();
        }
        EventBatch batch = new EventBatch(splitHistory(motionEvent));
        EventFrame[] result = null;
        try {
            // The transition is classified once, before any state changes, so the hover switch and
            // the final state update both see the same value.
            TransitionType transition = StylusState.classifyEvent(sample);
            int lastStylusId = StylusState.getStylusId();
            // Stays -1 when no stylus id is tracked; otherwise it takes the lookup result.
            int stylusIndex = -1;
            if (lastStylusId >= 0) {
                stylusIndex = MotionEventUtil.findPointerIndex(motionEvent, lastStylusId);
            }
            // The tracked stylus's pointer is missing from this event, so the state is reset
            // before the branch that indexes frames by stylusIndex.
            if(StylusState.hasStylus() && stylusIndex<0){
                Log.e("EventMaker","fixing disappearing stylus");
                StylusState.reset();
            }
            if (StylusState.hasStylus()) {
                boolean duplicateTouch = PointerTrackerStatic.hasActiveTouch();
                // With a touch still active, the first frame is split off and the transition is
                // stored on the batch, where createFakeUpDown branches on it.
                if (duplicateTouch) {
                    batch.splitFirst();
                    batch.setEventType(transition);
                }
                if(batch.hasEvents()) {
                    if (batch.splitEvents != null) {
                        int j = batch.splitEvents.length;
                        for (int i = 0; i < j; ++i) {
                            if (batch.splitEvents[i] != null) {
                                EventFrame p = batch.splitEvents[i];
                                MotionEvent.PointerProperties[] properties = p.pointerProperties;
                                MotionEvent.PointerCoords[] coords = p.pointerCoords;
                                MotionEventUtil.isNearZero(sample.getPressure());
                                float pressure = sample.getPressure();
                                // The offset coordinates come from the stylus pointer's own
                                // position in this frame.
                                PointF screenCoord = toScreenPoint(coords, stylusIndex);
                                PointerSample victim = StylusState.getStylus();
                                // The ready-to-remove mark is set at the first frame that finds it
                                // unset, so only that frame records the stylus index.
                                if(victim==null){
                                    Log.e("EventMaker","The stylus tracked touch was null prms");
                                }else if (!victim.isReadyToRemove()) {
                                    p.setStylusIndex(stylusIndex);
                                    victim.markReadyToRemove();
                                }

                                properties[stylusIndex].toolType = MotionEvent.TOOL_TYPE_STYLUS;
                                coords[stylusIndex].pressure = pressure;
                                coords[stylusIndex].x = screenCoord.x;
                                coords[stylusIndex].y = screenCoord.y;
                                batch.splitEvents[i].flags = PointerTrackerStatic.getLastSampleFlags();
                            } else {
                                Log.e("EventMaker", "renreria event is null");
                            }
                        }
                    } else {
                        Log.i("EventMaker", "split events is null");
                    }
                }else {
                    batch.clearEvents();
                }
                if (StylusState.isHovering()) {
                    boolean stylusUp = motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_UP;
                    // The stylus itself lifting collapses the batch to one frame, which takes
                    // priority over the transition switch.
                    if(stylusIndex==motionEvent.getActionIndex() && stylusUp) {
                        EventTransitions.collapseToSingle(batch,stylusIndex);
                    }else
                    switch (transition) {
                        case JUMP_EVENT:
                            StylusState.setActive(false);
                            EventTransitions.startHoverExit(batch, stylusIndex);
                            break;
                        // Splits the first frame only if no split exists yet; an existing split is
                        // logged and reused.
                        case EVENT_NOT_BAD:
                            StylusState.setActive(false);
                            if (!batch.hasNoSplit()) {
                                Log.w("EventMaker", "Duplicate phantom cases");
                            } else {
                                batch.splitFirst();
                            }
                            EventTransitions.endHoverEvent(batch, stylusIndex);
                            break;
                        case ANDROID_SIZE_ZERO_EVENT:
                            Log.e("EventMaker", "Hover with Android size zero");
                            EventTransitions.fabricateHoverStart(batch, stylusIndex);
                            break;
                        case LAG_THRESHOLD_REACHED_EVENT:
                            StylusState.setActive(false);
                            EventTransitions.startHoverExit(batch, stylusIndex);
                            break;
                        case BEGIN_HOVER_EVENT:
                            EventTransitions.fabricateHoverStart(batch, stylusIndex);
                            break;
                    }
                } else {
                    // When touching rather than hovering with an active touch, a fake up/down is
                    // written at the stylus index.
                    if (duplicateTouch) {
                        EventTransitions.createFakeUpDown(batch, stylusIndex);
                    }
                }
            } else {
                // With no tracked stylus but hovering still set, the batch still gets a hover exit
                // written for the stored stylus id.
                if(StylusState.isHovering()){
                    Log.e("EventMaker","THIS SHOULDNT HAPPEN");
                    batch.splitFirst();
                    EventTransitions.startHoverExit(batch, MotionEventUtil.findPointerIndex(motionEvent, StylusState.getStylusId()));
                }
                EventFrame[] renreriaEvents = batch.splitEvents;
                int pointerId = PointerTrackerStatic.getStylusPointerId();
                int actionMasked = motionEvent.getActionMasked();
                // Only an initial down retags the tracked stylus pointer, matched by id, in every
                // frame and stamps each frame with the last sample's flags.
                if (pointerId >= 0) {
                    if (actionMasked == MotionEvent.ACTION_DOWN) {
                        int pressureSampleFlags = PointerTrackerStatic.getLastSampleFlags();
                        int frameCount = renreriaEvents.length;
                        for (int k = 0; k < frameCount; ++k) {
                            EventFrame p = renreriaEvents[k];
                            int count = p.pointerProperties.length;
                            for (int j = 0; j < count; ++j) {
                                if (pointerId == p.pointerProperties[j].id) {
                                    PointF screenCoord = toScreenPoint(p.pointerCoords, j);
                                    p.pointerProperties[j].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
                                    p.pointerCoords[j].x = screenCoord.x;
                                    p.pointerCoords[j].y = screenCoord.y;
                                }
                            }
                            renreriaEvents[k].flags = pressureSampleFlags;
                        }
                    }
                }
            }
            result = batch.getAllEvents();
            int actionMasked = motionEvent.getActionMasked();
            if (StylusState.hasStylus()) {
                // Prepares the next call. A hover that jumped or lagged is ended and its touch
                // replaced. A hover beginning now sets active and hovering. Otherwise an active
                // touch is refreshed.
                if (StylusState.isHovering() && ( StylusState.hasJumped() || (StylusState.isLagThresholdExceeded(sample)))){
                    Log.i("EventMaker", "cleanup hover");
                    StylusState.setActive(false);
                    PointerTrackerStatic.replaceTouch(motionEvent, sample, transition);
                } else if (!StylusState.isHovering()&& transition == TransitionType.BEGIN_HOVER_EVENT) {
                    StylusState.setActive(true);
                    StylusState.setHovering(true);
                } else {
                    if(PointerTrackerStatic.hasActiveTouch()) {
                        PointerTrackerStatic.replaceTouch(motionEvent, sample, transition);
                    }
                }
            }
            if (actionMasked == 1 || actionMasked == 6) {//ACTION_UP, ACTION_POINTER_UP
                PointerTrackerStatic.removeReleasedTouches(motionEvent);
            }
        } catch (NullPointerException e) {
            Log.e("EventMaker", batch.toString());
            e.printStackTrace();
            PointerTrackerStatic.clearTouches();
        }

        return result;
    }

    private static PointF toScreenPoint(MotionEvent.PointerCoords[] coords, int i) {
        // Works on a copy, so the frame's coordinates are not changed here. The offset applies
        // only when EventFrame.offsetEnabled is set.
        PointF screenCoord=new PointF(coords[i].x, coords[i].y);
        if(EventFrame.offsetEnabled) {
            screenCoord = CoordinateOffsetter.applyOffset(screenCoord);
        }
        return screenCoord;
    }

    public static MotionEvent[] generateButtonEvents(int button, long time){
        MotionEvent[] allButtonEvents = EventFrame.createHoverEvents(button, time);
        // A failure is only logged, so the caller may still receive null or a null first entry.
        if(allButtonEvents==null ||allButtonEvents[0]==null){
            Log.e("EventMaker","null event in button generation");
        }
        return allButtonEvents;
    }

    private static EventFrame[] splitHistory(MotionEvent motionEvent) {
        // Makes one frame per historical sample plus the current event, which goes last. With 3
        // historical samples, frames 0 to 2 are history in order and frame 3 is current.
        int h = motionEvent.getHistorySize() + 1;
        EventFrame[] renreriaEvents = new EventFrame[h];
        for (int i = 0; i < h; ++i) {
            if (i == h - 1) {
                renreriaEvents[i] = EventFrame.fromMotionEvent(motionEvent);
            } else {
                renreriaEvents[i] = EventFrame.fromHistoricalEvent(motionEvent, i);
            }
        }
        if(renreriaEvents[0]==null){
            Log.e("EventMaker","Newly created event is null");
        }
        return renreriaEvents;
    }

}
