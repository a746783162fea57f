/*
 * Wraps a SimpleDateFormat, which is not safe for concurrent use, and synchronizes every method on
 * the wrapper so one instance can be shared across threads.
 */
package com.dorvovik.bxml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ThreadSafeDateFormat {

    /**
     * Uses the default locale.
     */
    public ThreadSafeDateFormat(String format) {
        df = new SimpleDateFormat(format);
    }

    public ThreadSafeDateFormat(String format, Locale locale) {
        df = new SimpleDateFormat(format, locale);
    }

    public synchronized String format(Date date) {
        return df.format(date);
    }

    public synchronized Date parse(String string) throws ParseException {
        return df.parse(string);
    }

    public synchronized String toPattern() {
        return df.toPattern();
    }

    public synchronized void setCalendar(Calendar calendar) {
        df.setCalendar(calendar);
    }

    public synchronized Calendar getCalendar() {
        return df.getCalendar();
    }

    public synchronized void setTimeZone(TimeZone tz) {
        df.setTimeZone(tz);
    }

    public synchronized TimeZone getTimeZone() {
        return df.getTimeZone();
    }
    /**
     * Accessed only inside the synchronized methods.
     */
    private SimpleDateFormat df;
}
