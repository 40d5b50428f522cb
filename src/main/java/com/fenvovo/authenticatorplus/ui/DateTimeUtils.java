package com.fenvovo.authenticatorplus.ui;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps as the database and the sync store them: "yyyy-MM-dd HH:mm:ss" in UTC, the form
 * SQLite's DATE() and datetime() use; plus the display forms shown to the user.
 */
public class DateTimeUtils {

    private static SimpleDateFormat storedFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /** Now, in the stored form. */
    public static String currentTimestamp() {
        return storedFormat().format(new Date());
    }

    /** Null for null, empty or unreadable input. */
    public static Date parseTimestamp(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return null;
        }
        try {
            return storedFormat().parse(timestamp);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A stored timestamp as local date and time; "" when there is none. */
    public static String formatTimestamp(String timestamp) {
        Date date = parseTimestamp(timestamp);
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /** A stored timestamp as local date; "" when there is none. */
    public static String formatDate(String timestamp) {
        Date date = parseTimestamp(timestamp);
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** Now, as local date and time. */
    public static String getCurrentTimeText() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());
    }

    /** Epoch milliseconds as local date and time with seconds. */
    public static String formatTime(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(millis));
    }
}
