/*
 * Tracks one touch pointer across its life: current and previous position, start, current and
 * previous event times, size, move count and tool type. It also holds the scores and filter flags
 * that the rejection logic fills in. update shifts the current position and time into the previous
 * slots before storing the new sample, which getDeltaTime, getSafeDelta and getPreviousPosition
 * rely on. A pointer of unknown tool type becomes a finger once its age passes 100. Two static
 * fields are shared by every instance: the serial counter, and maxSize, the largest size seen by
 * any constructor or update.
 */
package unnamed;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

public class PointerSample {

    private String tag = "TrackedPointer";

    public final long startTime;
    public  float positionX;
    public  float positionY;
    /**
     * Starts at 300 in the public constructor.
     */
    public  float proximityToStylus;
    public boolean filteredByTimeStamp;
    public boolean filteredByTouchSize;
    public boolean filteredByPenProximity;
    public boolean filteredByCenterOfMass;
    public boolean filteredByRejectionZone;
    public boolean filteredByPhantomSize;
    public boolean filteredByLagTime;

    public  float handPosition;
    public  float speedIfStylus;
    public  float distanceFromCenterOfMass;
    public  float scoreTotal;

    private boolean iosRejected;

    public long timeStamp;
    public long prevTimeStamp;
    public long firstTimeStamp;
    public boolean hasPhantomJumped;

    /**
     * Set by TouchEventProcessor: seconds from the touch's start to the pressure sample, the
     * recently-rejected flag, and how long a recent copy is kept.
     */
    public float timeDelta;
    public boolean recent;
    public long timeout;
    private long labelTime;

    private long eventTime;
    private long previousEventTime;

    private float previousX;
    private float previousY;

    /**
     * Order of creation through the public constructor; copies keep the serial of their source.
     */
    public int serial;

    private int moveCount;

    private boolean readyToRemove;
    private boolean jumped;
    private boolean pending;
    private int pointerId;
    private int toolType;
    private float size;

    public boolean alreadyHadStylusOnDown;

    private static int nextSerial = 0;
    /**
     * Only grows; nothing in this class lowers it.
     */
    static float maxSize = 0;

    public boolean isFinger() {
        return this.toolType == MotionEvent.TOOL_TYPE_FINGER;
    }

    public boolean isIosRejected() {
        return this.iosRejected;
    }

    public void markIosRejected() {
        this.iosRejected = true;
    }

    /**
     * Returns one space-prefixed name per set flag, in this fixed order, or an empty string when
     * no flag is set.
     */
    public String describeFilters() {
        String s = "";

        if (this.hasPhantomJumped)
            s +=  " hasPhantomJumped";

        if ( alreadyHadStylusOnDown )
            s  += " fileredBecauseAlreadyHadStylusOnDown";
        if ( this.filteredByTimeStamp )
            s +=  " filteredByTimeStamp";
        if ( this.filteredByTouchSize )
            s +=  " filteredByTouchSize";
        if ( this.filteredByPenProximity)
            s +=  " filteredByPenProximity";
        if ( this.filteredByCenterOfMass )
            s +=  " filteredByCenterOfMass";
        if ( this.filteredByRejectionZone )
            s +=  " filteredByRejectionZone";
        if ( this.filteredByPhantomSize )
            s +=  " filteredByPhantomSize";
        if ( this.filteredByLagTime )
            s +=  " filteredByLagTime";

        return s;
    }

    public PointerSample copy() {
        // Uses the private constructor so the copy does not take a new serial from nextSerial.
        final PointerSample trackedPointer = new PointerSample(
                this.pointerId, this.positionX, this.positionY,
                this.toolType, this.startTime, this.size, (byte) 0);

        trackedPointer.previousX = this.previousX;
        trackedPointer.previousY = this.previousY;

        // Serial, previous position and times are copied by hand because the private constructor
        // leaves them at their defaults.
        trackedPointer.serial = serial;

        trackedPointer.eventTime = this.eventTime;
        trackedPointer.previousEventTime = this.previousEventTime;

        trackedPointer.moveCount = this.moveCount;
        trackedPointer.readyToRemove = this.readyToRemove;
        trackedPointer.moveCount = this.moveCount;
        trackedPointer.jumped = this.jumped;
        trackedPointer.pending = this.pending;

        trackedPointer.proximityToStylus = this.proximityToStylus;
        trackedPointer.filteredByTimeStamp = this.filteredByTimeStamp;
        trackedPointer.filteredByTouchSize = this.filteredByTouchSize;
        trackedPointer.filteredByPenProximity = this.filteredByPenProximity;
        trackedPointer.filteredByCenterOfMass = this.filteredByCenterOfMass;
        trackedPointer.filteredByRejectionZone = this.filteredByRejectionZone;
        trackedPointer.iosRejected = this.iosRejected;
        trackedPointer.alreadyHadStylusOnDown = this.alreadyHadStylusOnDown;
        trackedPointer.filteredByPhantomSize = this.filteredByPhantomSize;
        trackedPointer.filteredByLagTime = this.filteredByLagTime;
        trackedPointer.hasPhantomJumped = this.hasPhantomJumped;
        trackedPointer.handPosition = this.handPosition;
        trackedPointer.speedIfStylus = this.speedIfStylus;
        trackedPointer.distanceFromCenterOfMass= this.distanceFromCenterOfMass;
        trackedPointer.timeStamp = this.timeStamp;
        // scoreTotal, recent, labelTime, prevTimeStamp and firstTimeStamp are not copied, so the
        // copy has their default values.
        trackedPointer.timeout = this.timeout;
        trackedPointer.timeDelta = this.timeDelta;


        return trackedPointer;
    }

    PointerSample(int id, float x, float y, int toolType,
                  long sampleTime, float size) {
        this.positionX = x;
        this.positionY = y;
        this.previousX = -1;
        this.previousY = -1;
        // A tool type of -6702 gets Integer.MIN_VALUE and leaves the counter untouched. Any other
        // type takes the next serial, so serials run 0, 1, 2 and so on in order of creation.
        this.serial = (toolType == -6702) ? Integer.MIN_VALUE : nextSerial++;
        this.startTime = sampleTime;
        this.eventTime = sampleTime;
        this.pointerId = id;
        this.moveCount = 0;
        this.size = size;
        this.toolType = toolType;

        if (size > maxSize)
            maxSize = size;

        this.jumped = false;
        this.pending = false;

        this.proximityToStylus = 300.0F;
        this.filteredByTimeStamp = false;
        this.filteredByTouchSize = false;
        this.filteredByPenProximity = false;
        this.filteredByCenterOfMass = false;
        this.filteredByRejectionZone = false;
        this.iosRejected = false;
        this.filteredByPhantomSize = false;
        this.alreadyHadStylusOnDown = false;
        this.hasPhantomJumped = false;

    }

    /**
     * The byte parameter only tells this overload apart from the public one. Neither the serial
     * nor the flags are set here; copy fills in what it needs.
     */
    private PointerSample(int id, float x, float y, int toolType,
                          long sampleTime, float size, byte garbage) {
        this.pointerId = id;
        this.positionX = x;
        this.positionY = y;
        this.toolType = toolType;
        this.startTime = sampleTime;
        this.size = size;
        this.previousX = -1;
        this.previousY = -1;
        this.moveCount = 0;

        if (size > maxSize)
            maxSize = size;
    }

    public void update(float x, float y, long sampleTime, float touchSize) {

        // The size is replaced, not averaged.
        this.size = touchSize;

        // Example: eventTime 1000 and a sample at 1016 leave previousEventTime 1000 and eventTime
        // 1016, so getDeltaTime gives 16. The unknown-to-finger check below then uses the new
        // eventTime: with startTime 0, a sample at 120 gives age 120 and turns the pointer into a
        // finger, while one at 100 does not.
        this.previousEventTime = this.eventTime;
        this.eventTime = sampleTime;

        if (touchSize > maxSize)
            maxSize = touchSize;

        // transitional type: it goes to finger once older than 100.

        if (this.isUnknownType()  && this.getAge() > 100)
            markAsFinger();

        // The old position is saved first, so getPreviousPosition returns where the pointer was
        // one sample earlier.
        this.previousX = this.positionX;
        this.previousY = this.positionY;
        this.positionX = x;
        this.positionY = y;
        this.moveCount++;
    }

    public void setJumped(boolean jump) {
        this.jumped = jump;
    }

    public boolean isUnknownType() {
        return toolType == MotionEvent.TOOL_TYPE_UNKNOWN;
    }

    public Object clone() {
        return this.copy();
    }

    public void markAsStylus() {
        this.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        // Records the uptime clock at the moment of labeling, which getLabelTime returns; every
        // other time in this class comes from the samples.
        this.labelTime = SystemClock.uptimeMillis();
    }

    public long getLabelTime() {
        return labelTime;
    }

    /**
     * A touch that already reports the stylus tool type becomes the stylus without scoring.
     */
    public void labelFromToolType() {
        if (isStylus())
            StylusState.setStylus(this);
    }

    /**
     * StylusState passes this size to MotionEventUtil.isNearZero, both in classifyEvent and in
     * updatePhantomState, while this pointer is the stylus.
     */
    public void resetSize() {
        this.size = 0;
    }

    public boolean isStylus() {
        return this.toolType == MotionEvent.TOOL_TYPE_STYLUS;
    }

    public void markAsFinger() {
        this.toolType = MotionEvent.TOOL_TYPE_FINGER;
    }

    public int getId() {
        return pointerId;
    }

    public PointF getPosition() {
        PointF position = new PointF();
        position.x = this.positionX;
        position.y = this.positionY;
        return position;
    }

    public String describeToolType() {
        // An unknown type also shows the age; a code outside the three named types prints as its
        // number.
        switch (this.toolType) {
            case MotionEvent.TOOL_TYPE_UNKNOWN:
                return "TOOL_TYPE_UNKNOWN age:"+ this.getAge() ;
            case MotionEvent.TOOL_TYPE_FINGER:
                return "TOOL_TYPE_FINGER";
            case MotionEvent.TOOL_TYPE_STYLUS:
                return "TOOL_TYPE_STYLUS";
        }

        return "TOOL_TYPE " + Integer.toString(this.toolType);
    }

    public PointF getPreviousPosition() {
        // Both coordinates are -1 until the first update.
        return new PointF(previousX, previousY);
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public void markReadyToRemove() {
        this.readyToRemove = true;
    }

    public boolean isReadyToRemove() {
        return this.readyToRemove;
    }

    public long getAge() {
        // Zero until the first update, since both times start at the sample time.
        return this.eventTime - this.startTime;
    }

    public long getEventTime() {
        return eventTime;
    }

    public float getSize() {
        return this.size;
    }

    public String toString() {
        String finalString;
        finalString = "------------------------- serial: " + this.serial + " id: " + pointerId +
                " ---------------------------------- ( " +
                Float.toString(positionX) + ", " + Float.toString(positionY) + " )\n" +
                " type: " + describeToolType() +
                " isReadyToRemove:" + isReadyToRemove() +
                " Size: " + this.size +
                " Age: " + this.getAge() +
                " current event time: " + getEventTime() +
                " previous event time: " + getPreviousEventTime() +
                "\nhas jump: " + this.hasJumped() + " iosRejected "+ this.iosRejected +
                "\nproximityToStylus:: " + this.proximityToStylus +
                "\nhandPosition: " + this.handPosition +
                "\nspeedIfStylus: " + this.speedIfStylus +
                  "\ndistanceFromCenterOfMass: " + this.distanceFromCenterOfMass +
                "\nscore total " + this.scoreTotal +
                "\n" + describeFilters() +
                "-----------------------------------------------------------";

        return finalString;
    }

    /**
     * A zero delta becomes 1 so the result can serve as a divisor; any other value, including a
     * negative one, passes through. Before the first update previousEventTime is 0, so the delta
     * is the whole eventTime.
     */
    public long getSafeDelta() {
        long safeDelta = getDeltaTime();
        if (safeDelta == 0)
            return 1;
        else
            return safeDelta;
    }

    public void markPending() {
        this.pending = true;
    }

    public boolean isPending() {
        return this.pending;
    }

    public void clearPending() {
        this.pending = false;
    }

    public boolean hasJumped() {
        return this.jumped;
    }

    public long getDeltaTime() {
        return this.eventTime - this.previousEventTime;
    }

    public long getPreviousEventTime() {
        return this.previousEventTime;
    }
}
