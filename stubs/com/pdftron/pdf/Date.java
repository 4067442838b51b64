// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A PDF date (written as D:YYYYMMDDHHmmSS, in UTC).
 */
public class Date {

    private final Calendar calendar;

    /**
     * @param month 1..12
     */
    public Date(short year, byte month, byte day, byte hour, byte minute, byte second) throws PDFNetException {
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
    }

    /** @return the date as a calendar in UTC */
    public Calendar toCalendar() {
        return (Calendar) calendar.clone();
    }
}
