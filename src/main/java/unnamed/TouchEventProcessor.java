/*
 * Labels which touch on the screen is the stylus by combining touch geometry with pen pressure
 * samples. Each public entry point first applies the event's samples to the shared tracked-touch
 * list, then runs one pass: expire old set-aside touches, compute per-touch features, copy the
 * list, let filters mark unlikely copies pending, move those into recentTouches with a timeout,
 * and score the rest. The best scorer becomes the stylus only while the pen reports pressure, and
 * the stylus position is blended toward it. The whole pass is skipped when StylusState labels
 * pointers by tool type.
 */
package unnamed;

import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.renreria.android.library.RenreriaLibrary;

import java.util.ArrayList;
import java.util.Iterator;

public class TouchEventProcessor {
    private static String TAG = "StylusLabeler";
    /**
     * Compared against each touch's size, not pressure, in removeOutOfRange.
     */
    private static Thresholds pressureRange = BleUuids.TOUCH_SIZE_RANGE;
    static long timeoutMs = 300;
    /**
     * Touches set aside by a filter or a jump, kept as copies until their own timeout passes; they
     * feed the centroid in removeOutliers and updateRelativeDistances and block new touches near
     * them in removeNearbyTouches.
     */
    private static ArrayList recentTouches = new ArrayList();

    /**
     * Handles a batched motion event as motion type 2 with no active pointer id (-1).
     */
    public static void processMotionEvent(MotionEvent event, PressureSample currentPressure, ArrayList touches) {
        int nPointers = event.getPointerCount();
        int nHistoricalSamples = event.getHistorySize();
        if (nHistoricalSamples > 0) {
            int pointerCount = event.getPointerCount();

            // Historical samples are replayed oldest first and before the current coordinates, so
            // each tracked touch ends at the event's latest position and jump checks compare
            // consecutive samples.
            for (int historical = 0; historical < nHistoricalSamples; ++historical) {
                for (int p = 0; p < pointerCount; p++) {
                    int pointerId = event.getPointerId(p);
                    // -6702 is the tool type given to samples that only move an existing touch
                    PointerSample touchSample = new PointerSample(pointerId
                            , event.getHistoricalX(p, historical)
                            , event.getHistoricalY(p, historical)
                            , -6702
                            , event.getHistoricalEventTime(historical)
                            , event.getHistoricalSize(p, historical));

                    moveTrackedTouch(touchSample
                            , 2
                            , touches
                            , event
                            , currentPressure);
                }
            }
        }

        for (int i = 0; i < nPointers; i++) {
            int pointerId = event.getPointerId(i);

            PointerSample touchSample = new PointerSample(pointerId
                    , event.getX(i)
                    , event.getY(i)
                    , -6702
                    , event.getEventTime()
                    , event.getSize(i));

            moveTrackedTouch(touchSample
                    , 2
                    , touches
                    , event
                    , currentPressure);
        }
        // One labeling pass runs per event, after all samples are applied, not per sample.
        processTouches(touches
                , currentPressure
                , 2
                , -1);
    }

    /**
     * Scores each candidate that survived the filters, keeps the highest, and only when the pen is
     * pressed and the pressure stream counts as new labels the matching tracked touch and pulls
     * the stylus position toward it. newTouches holds copies; allTouches is the tracked list the
     * label is written to.
     */
    private static void selectStylus(ArrayList newTouches, ArrayList allTouches,
                                     PressureSample currentPressure, int motionType, int activeId) {
        // Starting at -1 with a >= test means the last touch wins ties and a touch is chosen only
        // if its total reaches -1; with no candidates stylus stays null.
        float maxSelectionScore = -1;
        PointerSample stylus = null;

        for (Object o : newTouches) {
            PointerSample touch = (PointerSample) o;
            PointerSample touchFromAll = MotionEventUtil.findSampleById(PointerTrackerStatic.getTrackedTouches()
                    , touch.getId());

            // Rewards touches that started recently, not size: timeDelta 0 gives 50, 0.04 s gives
            // 50 * (1 - 0.4) = 30, and 0.1 s or more gives 0.
            float sizeScore = 50 * (1f - Math.min(Math.abs(touch.timeDelta), 0.1f) / 0.1f);
            // handPosition is the touch's x coordinate (see saveLastPositions): x = 200 gives 150
            // * 600 / 800 = 112.5, and x beyond 800 turns negative.
            float locationScore = 150 * (800 - touch.handPosition) / 800f;
            float sizeHeuristic = touch.getSize();
            // Closer to the current or last stylus position scores higher: 150 px gives 50, and
            // 300 px or more, also the value used when no stylus is known, gives 0.
            float heuristicsScore = 100 * (1 - Math.min(touch.proximityToStylus, 300) / 300f);
            // With the 800 fallback from updateSpeeds this is 100 * (1 - 800 / 3000), about 73.3.
            float speedScore = 100 * (1 - touch.speedIfStylus / 3000);
            // Rewards distance from the centroid of all touches, reaching 100 at 300 px.
            float jaggednessScore = 100 * Math.min(touch.distanceFromCenterOfMass, 300) / 300f;
            float gesturePenalty = touch.isFinger() ? -100 : 0;
            float recentTouchPenalty = touch.recent ? -50 : 0;

            float angleScore = 80;
            // A size of 0 keeps the flat 80; otherwise the score drops linearly with the gap from
            // 0.05 over an 80-unit span, so size 0.25 gives 100 * 79.8 / 80, about 99.75.
            if (sizeHeuristic != 0) {
                angleScore = 100 * (80 - Math.min(Math.abs(sizeHeuristic - 0.05f), 80)) / 80f;
            }

            float sumScore = sizeScore + locationScore + angleScore +
                    heuristicsScore + speedScore + jaggednessScore +
                    gesturePenalty + recentTouchPenalty;
            touch.scoreTotal = sumScore;
            if (sumScore >= maxSelectionScore) {
                stylus = touch;
                maxSelectionScore = sumScore;
            }
            touchFromAll.scoreTotal = sumScore;
        }
        for (Object o : newTouches) {
            PointerSample touch = (PointerSample) o;
            if (touch == stylus) {
                boolean unlabeledPenUp = MotionEventUtil.isNearZero(currentPressure.getPressure());
            }
        }

        // A near-zero pressure means the pen is up; packet age then counts as 0, so only lifetime
        // can make isNewStylus true.
        boolean penUp = MotionEventUtil.isNearZero(currentPressure.getPressure());
        float packetAge = penUp ? 0 : currentPressure.getPacketAge();
        // A lifetime of at least 20 or a packet age above 20 counts as a new stylus, in
        // PressureSample's units.
        boolean isNewStylus = currentPressure.getLifetime() >= 20
                || packetAge > 20;

        if (!penUp && isNewStylus) {
            // This return also skips the scoreTotal reset at the end of the method.
            if (RenreriaLibrary.duplicateEvent) {
                Log.e(TAG, "not selecting stylus because of duplicate timetamp state");
                return;
            } else {
                if (stylus != null) {
                    PointerSample actualTouch = MotionEventUtil.findSampleById(allTouches
                            , stylus.getId());

                    // Moves (1) and batched events (2) always mark the touch; on pointer down (0)
                    // it is marked only when its id differs from activeId.
                    if (motionType == 2 ||
                            motionType == 1 ||
                            RenreriaLibrary.duplicateEvent ||
                            motionType == 0 && (stylus.getId() != activeId)) {
                        actualTouch.markAsStylus();
                        RenreriaLibrary.touchFiltered = true;
                    }

                    // The stylus is recorded even when the condition above left the touch
                    // unmarked.
                    StylusState.setStylus(actualTouch);

                    // blend weight grows from 0.5 to 1 over the first 5 ms
                    float weight = (float) Math.max(Math.min(SystemClock.uptimeMillis()
                                    - StylusState.getStylus().getLabelTime(), 5.0)
                            / 5.0, 0.5);

                    // At 3 ms after labeling, the weight is 0.6, so the point moves 60% toward the
                    // touch. Before 2.5 ms the weight stays at 0.5. This writes into the PointF
                    // that getStylusPosition returns.
                    PointF p = StylusState.getStylusPosition();
                    float averageW = weight * actualTouch.getPositionX() + (1 - weight) * p.x;
                    float averageH = weight * actualTouch.getPositionY() + (1 - weight) * p.y;
                    p.x = averageW;
                    p.y = averageH;

                    MotionEventUtil.logPair("", SystemClock.uptimeMillis() + "");
                }
            }
        }

        // Cleared on the tracked list after selection so totals from this pass do not carry into
        // the next.
        for (Object o : allTouches) {
            PointerSample touchInfo = (PointerSample) o;
            touchInfo.scoreTotal = 0;
        }
    }

    /**
     * Each filter only marks touches pending and none reads the pending flag, so their order does
     * not change which touches are set aside; extractNewTouches removes them afterwards.
     */
    private static void applyFilters(ArrayList newTouchData) {
        removeSmallTouches(newTouchData);
        removeOutOfRange(newTouchData);
        removeFastTouches(newTouchData);
        removeOutliers(newTouchData);
        removeNearbyTouches(newTouchData);
    }

    /**
     * Sets how long a set-aside touch stays in recentTouches from its distance to the stylus:
     * above 150 px it gets 320 ms, above 75 px 240 ms, otherwise 80 ms, so a touch 100 px away
     * gets 240.
     */
    private static void setTimeout(PointerSample touch, double distanceFromStylus) {
        touch.timeout = 80;
        long timeout;
        if (distanceFromStylus > 150) {
            timeout = 160 * 2;
        } else if (distanceFromStylus > 75) {
            timeout = 80 * 3;
        } else {
            timeout = 80;
        }
        touch.timeout = timeout;
    }

    /**
     * Only the x coordinate is kept, which locationScore then rewards for lying left of 800.
     */
    private static void saveLastPositions(ArrayList touchInfo) {
        for (Object o : touchInfo) {
            PointerSample touch = (PointerSample) o;
            touch.handPosition = touch.getPositionX();
        }
    }

    /**
     * Expiry runs first so stale entries do not affect the centroid or proximity checks. Features
     * are computed on the tracked touches and then copied, so filter marks land on the copies and
     * the candidates passed to selectStylus are copies.
     */
    private static void processTouches(ArrayList touches, PressureSample currentPressure,
                                       int motionType, int activeId) {

        if (StylusState.usesToolType()) {
            return;
        }

        ArrayList allTouches = new ArrayList();
        ArrayList newTouches;
        ArrayList newTouchData;
        expireTouches();
        updateTouchStates(touches, currentPressure);
        collectTouches(touches, allTouches);
        applyFilters(allTouches);

        newTouches = extractNewTouches(allTouches);
        newTouchData = newTouches;

        // The tracked list, not the filtered copies, is passed as the target for the label.
        selectStylus(newTouchData
                , touches
                , currentPressure
                , motionType
                , activeId);
    }

    /**
     * A negative x marks a position as unknown: falls back to the last stylus position, and if
     * that is unknown too, every touch gets 300, which scores 0 for proximity.
     */
    private static void updateDistances(ArrayList allTouches) {
        PointF lastTouch = StylusState.getStylusPosition();
        if (lastTouch.x < 0) {
            lastTouch = StylusState.getLastStylusPosition();
            if (lastTouch.x < 0) {
                for (Object o : allTouches) {
                    PointerSample touch = (PointerSample) o;
                    touch.proximityToStylus = 300;
                }
                return;
            }
        }
        for (Object o : allTouches) {
            PointerSample touch = (PointerSample) o;
            touch.proximityToStylus = (float) MotionEventUtil.distance(lastTouch
                    , touch.getPosition());
        }
    }

    /**
     * Each step writes a separate field on the tracked touches, ahead of copying and filtering.
     */
    private static void updateTouchStates(ArrayList allTouches, PressureSample currentPressure) {
        updateTimestamps(allTouches, currentPressure);
        saveLastPositions(allTouches);
        updateRelativeDistances(allTouches);
        updateSpeeds(allTouches);
        updateDistances(allTouches);
    }

    /**
     * Sets aside touches more than 300 px below (larger y) the centroid of current and recent
     * touches: with a centroid y of 500, a touch at y 850 is set aside and one at 800 is not.
     * Skipped with one touch or fewer in total, which also avoids dividing by zero.
     */
    private static void removeOutliers(ArrayList allTouches) {
        if ((allTouches.size() + recentTouches.size()) <= 1) {
            return;
        }

        float sumX = 0;
        float sumY = 0;

        for (Object o : allTouches) {
            PointerSample touch = (PointerSample) o;
            sumX += touch.getPositionX();
            sumY += touch.getPositionY();
        }

        for (Object o : recentTouches) {
            PointerSample touch = (PointerSample) o;
            sumX += touch.getPositionX();
            sumY += touch.getPositionY();
        }

        float avgX = (sumX / (allTouches.size() + recentTouches.size()));
        float avgY = (sumY / (allTouches.size() + recentTouches.size()));
        PointF avgLoc = new PointF(avgX, avgY);

        for (Object o : allTouches) {
            PointerSample touch = (PointerSample) o;
            if (touch.getPositionY() > avgLoc.y + 300.0) {
                touch.markPending();
            }
        }
    }

    /**
     * Rejects by age, not size: a touch whose timeDelta has reached 0.15 s is set aside.
     */
    private static void removeSmallTouches(ArrayList allTouches) {
        for (Object o : allTouches) {
            PointerSample touch = (PointerSample) o;
            if (touch.timeDelta >= 0.15) {
                touch.markPending();
            }
        }
    }

    /**
     * Pending touches get a timeout from their distance to the current stylus position plus a
     * timestamp, and a copy joins recentTouches; the rest are returned as stylus candidates.
     */
    private static ArrayList extractNewTouches(ArrayList allTouches) {
        ArrayList newTouches = new ArrayList();

        for (Object o : allTouches) {
            PointerSample touch = (PointerSample) o;
            if (touch.isPending()) {
                setTimeout(touch
                        , MotionEventUtil.distance(StylusState.getStylusPosition()
                                , touch.getPosition()));
                touch.timeStamp = SystemClock.uptimeMillis();
                recentTouches.add(touch.copy());
                // Pending is cleared on the working copy only after its copy has been stored.
                touch.clearPending();
            } else {
                newTouches.add(touch);
            }
        }
        return newTouches;
    }

    /**
     * Applies one sample to the tracked touch with the same id. Non-stylus touches always follow
     * the sample; a stylus touch follows it only while hasJumped is false, and once a jump is
     * detected replaceTouch freezes its position. Phantom state is refreshed for every stylus
     * sample, jumped or not.
     */
    private static void moveTrackedTouch(PointerSample touch, int motionType
            , ArrayList touches, MotionEvent event, PressureSample currentPressure) {
        // A null list or an unknown id is logged and the sample is dropped.
        if (touches == null) {
            Log.e(TAG, "TrackedTouches is null in moveTrackedTouch");
            return;
        }

        PointerSample trackedTouch = MotionEventUtil.findSampleById(touches
                , touch.getId());

        if (trackedTouch == null) {
            Log.e(TAG, "Tried to move nonexistant touch " + touch.getId());
            return;
        }

        if (trackedTouch.isStylus()) {

            if (motionType == 1) {
                int id = trackedTouch.getId();
                int actionIndex = event.getActionIndex();
                int actionId = event.getPointerId(actionIndex);
            }

            if (!trackedTouch.hasJumped()) {
                if (TouchJumpDetector.isJumpTouch(trackedTouch
                        , touch
                        , motionType
                        , touches)) {
                    replaceTouch(trackedTouch
                            , touch);
                } else {
                    trackedTouch.update(touch.positionX
                            , touch.positionY
                            , touch.getEventTime()
                            , touch.getSize());
                }
            }
            StylusState.updatePhantomState(currentPressure);
        } else {
            trackedTouch.update(touch.positionX
                    , touch.positionY
                    , touch.getEventTime()
                    , touch.getSize());
        }
    }

    /**
     * Keeps the touch's old position but takes the new time and size, flags it as jumped and the
     * stylus as lagging, and stores a pending copy in recentTouches so new touches near it are
     * suppressed for its timeout.
     */
    private static void replaceTouch(PointerSample trackedTouch, PointerSample touch) {
        trackedTouch.update(trackedTouch.positionX
                , trackedTouch.positionY
                , touch.getEventTime()
                , touch.getSize());

        trackedTouch.setJumped(true);
        StylusState.setLagging(true);

        trackedTouch.markPending();
        trackedTouch.timeStamp = SystemClock.uptimeMillis();
        PointerSample recentTouch = trackedTouch.copy();
        recentTouches.add(recentTouch);

        // The copy is already in the list, so the timeout set here applies to the stored entry.
        setTimeout(recentTouch
                , MotionEventUtil.distance(StylusState.getStylusPosition()
                        , trackedTouch.getPosition()));
    }

    /**
     * Adds the pointer at pointerIndex as a new tracked touch, moves every other pointer with
     * motion type 0, then runs one pass with activeId.
     */
    public static void onPointerDown(MotionEvent event, int pointerIndex, int activeId,
                                     PressureSample currentPressure, ArrayList touches) {
        int nPointers = event.getPointerCount();

        for (int index = 0; index < nPointers; index++) {
            MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
            event.getPointerProperties(index, pointerProperties);
            int toolType = pointerProperties.toolType;
            if (index == pointerIndex) {
                PointerSample touch;

                // With tool-type labeling the new touch carries the platform tool type and is
                // labeled from it, and processTouches below returns at once; otherwise the tool
                // type is 0.
                if (StylusState.usesToolType()) {
                    touch = new PointerSample(event.getPointerId(index)
                            , event.getX(index)
                            , event.getY(index)
                            , toolType
                            , event.getEventTime()
                            , event.getSize(index));
                    touch.labelFromToolType();
                } else {
                    touch = new PointerSample(event.getPointerId(index)
                            , event.getX(index)
                            , event.getY(index)
                            , 0
                            , event.getEventTime()
                            , event.getSize(index));
                }

                int actionMasked = event.getActionMasked();

                PointerTrackerStatic.addTouch(touch
                        , event.getPointerCount()
                        , touches
                        , event);
            } else {
                moveTrackedTouch(new PointerSample(event.getPointerId(index)
                                , event.getX(index)
                                , event.getY(index)
                                , -6702
                                , event.getEventTime()
                                , event.getSize(index))
                        , 0
                        , touches
                        , event
                        , currentPressure);
            }
        }

        processTouches(touches
                , currentPressure
                , 0
                , activeId);
    }

    /**
     * Speed is the distance from the current stylus position divided by getSafeDelta in
     * milliseconds; with no known stylus position (x < 0) every touch gets 800.
     */
    private static void updateSpeeds(ArrayList allTouches) {
        PointF lastTouch = StylusState.getStylusPosition();
        if (lastTouch.x < 0) {
            for (Object o : allTouches) {
                PointerSample touch = (PointerSample) o;
                touch.speedIfStylus = 800;
            }
            return;
        }

        for (Object o : allTouches) {
            PointerSample touch = (PointerSample) o;
            long deltaTimeMs = touch.getSafeDelta();

            touch.speedIfStylus = (float) MotionEventUtil.distance(touch.getPosition()
                    , lastTouch)
                    / deltaTimeMs;
        }
    }

    /**
     * Copies from the first list into the second, so later filter marks touch only the copies.
     */
    private static void collectTouches(ArrayList allTouches, ArrayList newTouches) {
        for (Object o : allTouches) {
            PointerSample touch = (PointerSample) o;
            PointerSample copy = touch.copy();
            newTouches.add(copy);
        }
    }

    /**
     * timeDelta is the seconds from touch start to the pressure sample's timestamp, or to now
     * while the pen is up: a start of 1000 ms and a reference of 1120 ms give 0.12.
     */
    private static void updateTimestamps(ArrayList touches, PressureSample currentPressure) {
        long sharedTimestamp = currentPressure.timestamp;

        if (MotionEventUtil.isNearZero(currentPressure.getPressure())) {
            sharedTimestamp = SystemClock.uptimeMillis();
        }

        for (Object o : touches) {
            PointerSample touchInfo = (PointerSample) o;
            touchInfo.timeDelta = (sharedTimestamp - touchInfo.startTime) / 1000f;
        }
    }

    /**
     * Marks entries older than their own timeout, then removes them in a second pass through the
     * iterator; removing inside the first for-each loop would throw
     * ConcurrentModificationException.
     */
    private static void expireTouches() {
        for (Object o : recentTouches) {
            PointerSample recentTouch = (PointerSample) o;
            long timeSinceDown = SystemClock.uptimeMillis() - recentTouch.timeStamp;
            if (timeSinceDown > recentTouch.timeout) {
                recentTouch.markReadyToRemove();
            }
        }

        for (Iterator recentTouchIterator = recentTouches.iterator(); recentTouchIterator.hasNext(); ) {
            PointerSample recentTouch = (PointerSample) recentTouchIterator.next();
            if (recentTouch.isReadyToRemove()) {
                recentTouchIterator.remove();
            }
        }
    }

    /**
     * The tracked touch at pointerIndex is marked ready to remove before its sample is applied;
     * both branches build the same move sample. Every pointer is applied with motion type 1, then
     * one pass runs.
     */
    public static void onPointerMove(MotionEvent event, int pointerIndex, int activeId,
                                     PressureSample currentPressure, ArrayList touches) {
        int nPointers = event.getPointerCount();

        for (int index = 0; index < nPointers; index++) {
            int pointerId = event.getPointerId(index);
            PointerSample touch;
            PointerSample existingTouch = MotionEventUtil.findSampleById(touches
                    , pointerId);

            if (index == pointerIndex) {
                if (existingTouch != null) {
                    existingTouch.markReadyToRemove();
                }

                touch = new PointerSample(pointerId
                        , event.getX(index)
                        , event.getY(index)
                        , -6702
                        , event.getEventTime()
                        , event.getSize(index));
            } else {
                touch = new PointerSample(pointerId
                        , event.getX(index)
                        , event.getY(index)
                        , -6702
                        , event.getEventTime()
                        , event.getSize(index));
            }
            moveTrackedTouch(touch
                    , 1
                    , touches
                    , event
                    , currentPressure);
        }

        processTouches(touches
                , currentPressure
                , 1
                , activeId);
    }

    /**
     * Sets each tracked touch's distance from the centroid of tracked and recent touches; with one
     * touch or fewer in total the previous distances stay as they were.
     */
    private static void updateRelativeDistances(ArrayList allTouches) {
        if ((allTouches.size() + recentTouches.size()) <= 1) {
            return;
        }

        float sumX = 0;
        float sumY = 0;

        for (Object allTouch1 : allTouches) {
            PointerSample touch = (PointerSample) allTouch1;
            sumX += touch.getPositionX();
            sumY += touch.getPositionY();
        }

        for (Object o : recentTouches) {
            PointerSample recentTouch = (PointerSample) o;
            sumX += recentTouch.getPositionX();
            sumY += recentTouch.getPositionY();
        }

        float avgX = (sumX / (allTouches.size() + recentTouches.size()));
        float avgY = (sumY / (allTouches.size() + recentTouches.size()));
        PointF avgLoc = new PointF(avgX, avgY);

        for (Object allTouch : allTouches) {
            PointerSample touch = (PointerSample) allTouch;
            touch.distanceFromCenterOfMass = (float) MotionEventUtil.distance(touch.getPosition(), avgLoc);
        }
    }

    /**
     * Sets aside touches that would need to travel faster than 3500 px/s from the last stylus
     * position: 70 px in 10 ms is 7000 px/s and is set aside.
     */
    private static void removeFastTouches(ArrayList allTouches) {
        PointF previousLocation = StylusState.getLastStylusPosition();

        if (previousLocation.x < 0) {
            return;
        }

        for (Object o : allTouches) {
            PointerSample touch = (PointerSample) o;
            long lastTime = StylusState.getLastStylusTime();

            // A last time of 0 ends the whole check, not just this touch.
            if (lastTime == 0) {
                return;
            }

            // Clamped to 0.0001 s so equal or earlier event times do not divide by zero.
            double timeDelta = Math.max(0.0001, (double) (touch.getEventTime() - lastTime) / 1000);
            double speed = MotionEventUtil.distance(touch.getPosition(), previousLocation) / timeDelta;

            if (speed > 3500.0) {
                touch.markPending();
            }
        }
    }

    /**
     * Sizes below the low limit or above the high limit are set aside; a size equal to either
     * limit is kept.
     */
    private static void removeOutOfRange(ArrayList allTouches) {
        for (Object o : allTouches) {
            PointerSample touch = (PointerSample) o;
            if ((touch.getSize() < pressureRange.lowLimit)
                    || (touch.getSize() > pressureRange.highLimit)) {
                touch.markPending();
            }
        }
    }

    /**
     * A touch is set aside if it lies within 75 px on both axes of any recent touch, a square
     * rather than a circle.
     */
    private static void removeNearbyTouches(ArrayList touches) {
        for (Object o : touches) {
            PointerSample touch = (PointerSample) o;
            for (Object recentTouch1 : recentTouches) {
                PointerSample recentTouch = (PointerSample) recentTouch1;
                if (Math.abs(recentTouch.getPositionX() - touch.getPositionX()) < 75
                        && Math.abs(recentTouch.getPositionY() - touch.getPositionY()) < 75
                        ) {
                    touch.markPending();
                }
            }
        }
    }
}
