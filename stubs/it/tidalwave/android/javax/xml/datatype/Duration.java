// Stand-in for it.tidalwave.android.javax.xml.datatype.Duration (an Android port of
// javax.xml.datatype, no coordinates found): hands on to javax.xml.datatype.Duration.
package it.tidalwave.android.javax.xml.datatype;

import java.util.Date;

public class Duration {

    private final javax.xml.datatype.Duration duration;

    Duration(javax.xml.datatype.Duration duration) {
        this.duration = duration;
    }

    /** Moves the date forward (or back, for a negative duration) by this duration. */
    public void addTo(Date date) {
        duration.addTo(date);
    }

    public int getYears() {
        return duration.getYears();
    }

    public int getMonths() {
        return duration.getMonths();
    }

    public int getDays() {
        return duration.getDays();
    }

    public int getHours() {
        return duration.getHours();
    }

    public int getMinutes() {
        return duration.getMinutes();
    }

    public int getSeconds() {
        return duration.getSeconds();
    }
}
