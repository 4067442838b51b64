package unnamed;

import android.os.SystemClock;

/**
 * Holds one pressure reading with its timing. ParserBase.getSample builds it and passes the
 * parser's status as toolType.
 */
public class PressureSample {
    public long timestamp;
    private long downTime;
    private float pressure;
    int toolType;
    /**
     * The parser's clamped raw pressure reading behind this sample.
     */
    int rawValue;

    PressureSample(float pressure, int toolType, long timestamp, long downTime) {
        this.pressure = pressure;
        this.toolType = toolType;
        this.timestamp = timestamp;
        this.downTime = downTime;
    }

    public float getPressure() {
        return this.pressure;
    }

    public long getLifetime() {
        // A released reading returns -1. Otherwise the result is the time since the press began,
        // for example 1010 - 1000 = 10.
        if (MotionEventUtil.isNearZero(this.pressure)) {
            return -1L;
        }
        return this.timestamp - this.downTime;
    }

    public long getPacketAge() {
        // Uses the uptime clock that ParserBase stamps, so the result grows each time it is read.
        return SystemClock.uptimeMillis() - this.timestamp;
    }

    @Override
    public String toString() {
        return " {pressure: " + this.pressure + " timestamp: " + this.timestamp +" downtime: "+ this.downTime + " packet age: " + getPacketAge() + " pressure lifetime: " + getLifetime() + "} ";
    }

}
