/*
 * Converts between epoch milliseconds, Date objects and fixed-pattern strings with
 * SimpleDateFormat. Each method builds a new formatter per call, so no formatter instance is
 * shared between calls. Some methods pin the zone to UTC while others use the device default zone,
 * so a string must be parsed by the method that matches its zone: nowIsoUtc with parseIsoUtc,
 * nowIso with parseIsoLocal. Parse failures return 0 or null instead of throwing.
 */
package com.melrizo.player.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public abstract class DateUtils {

    /**
     * The 'Z' is matched as literal text, not as a zone, so the time is read in the device default
     * zone. Any failure, including null input, is caught and yields 0.
     */
    public static long parseIsoLocal(String dtStamp) {
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        try {
            return Objects.requireNonNull(dtf.parse(dtStamp)).getTime();
        } catch (Exception ignore) {
        }
        return 0;
    }

    /**
     * Today's date and the current seconds are kept; only hour and minute are replaced. For
     * example, (15, 5) formats as 03:05 with the afternoon marker.
     */
    public static String formatTime(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return formatTime12h(calendar.getTime());
    }

    public static String formatTime12h(Date time) {
        SimpleDateFormat stf = new SimpleDateFormat("hh:mm a");
        return stf.format(time);
    }

    public static String formatLocalDateTime(long msecSinceEpoch) {
        // Zero or negative means no time and gives an empty string rather than a 1970 date.
        if(msecSinceEpoch <= 0) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(msecSinceEpoch);
        // DateFormat.format accepts a Number as epoch milliseconds. The Calendar round trip hands
        // back the same value it was given.
        return sdf.format(calendar.getTimeInMillis());
    }

    public static String formatLocalDateTime12h(long msecSinceEpoch) {
        if(msecSinceEpoch <= 0) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(msecSinceEpoch);
        return sdf.format(calendar.getTimeInMillis());
    }

    public static String nowIsoUtc() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Pinning the zone to UTC makes the trailing 'Z' literal match the actual zone of the
        // digits.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date().getTime()); //Give current utc time
    }

    public static String formatUtsMillis(Date timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(timestamp);
    }

    public static long parseIsoUtc(String utcDateTime) {
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Same pattern as parseIsoLocal but read as UTC, so one input gives results that differ by
        // the device's UTC offset.
        dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = dtf.parse(utcDateTime);
            return Objects.requireNonNull(date).getTime();
        } catch (Exception ignore) {
        }
        return 0;
    }

    public static String nowIso() {
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        return dtf.format(new Date());
    }

    public static String fileTimestamp() {
        // The time part uses dots instead of colons, so the string has no colons when used in a
        // file name.
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.US);
        dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dtf.format(new Date());
    }

    public static Date addMinutes(Date dt, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dt);
        // A negative count subtracts, and Calendar carries across day, month and year boundaries.
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    public static Date parseFileTimestamp(String timestamp) {
        // Parsed in the device default zone. A string that does not match returns null.
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.US);
        try {
            return dtf.parse(timestamp);
        } catch (ParseException e) {
        }
        return null;
    }

    public static String formatFileTimestamp(long msecsSinceEpoch) {
        // Formatted in the device default zone, matching how parseFileTimestamp reads it back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
        return sdf.format(new Date(msecsSinceEpoch));
    }
}
