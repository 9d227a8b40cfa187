package com.melrizo.player.util;

import com.melrizo.player.vo.Range;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.Freq;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

public abstract class RecurrenceHelper {

    /**
     * Any exception, including a null or unparsable rule, yields false.
     */
    public static boolean isActiveDuring(String rrule, long startTimeMillis, long lookAheadTimeMillis,  Range timeRange) {
        try {
            // The parser takes the bare rule, so an "RRULE:" prefix is removed.
            rrule = rrule.replaceAll("RRULE:", "");     //Just in case
            RecurrenceRule recurrence = new RecurrenceRule(rrule);
            Integer interval = recurrence.getInterval();
            // Only rules matching isDaily skip the occurrence walk.
            boolean isDaily = interval != null && interval == 1 && recurrence.getFreq() == Freq.DAILY;
            if(isDaily){
                //Daily rule: only the time window matters
                return isWithinTimeWindow(lookAheadTimeMillis, timeRange.startDate, timeRange.endDate, true, true);
            } else {
                DateTime now = new DateTime(lookAheadTimeMillis);
                DateTime start = new DateTime(startTimeMillis);
                RecurrenceRuleIterator iterator = recurrence.iterator(start);
                // Walks occurrences from startTimeMillis and relies on them arriving in ascending
                // order, since the loop ends at the first one on a later day.
                while (iterator.hasNext()) {
                    DateTime date = iterator.nextDateTime();
                    //Stop once the occurrence falls on a later day than 'now'
                    if (isLaterDay(now, date)) {
                        break;
                    }
                    //See if 'now' is the same day as the occurrence
                    if (isSameDay(date, now)) {
                        return isWithinTimeWindow(lookAheadTimeMillis, timeRange.startDate, timeRange.endDate, true, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isSameDay(DateTime date1, DateTime date2) {
        return date1.getYear() == date2.getYear() &&
                date1.getMonth() == date2.getMonth() &&
                date1.getDayOfMonth() == date2.getDayOfMonth();
    }

    /**
     * The window runs from start (inclusive) to start plus (end - start) (exclusive). An
     * unparsable, non-positive or reversed range gives false. With samePartialDays only the date
     * moves to now's and the duration is kept, so 22:00 to 02:00 runs into the next morning.
     */
    private static boolean isWithinTimeWindow(long nowMsec, String startTime, String endTime, boolean samePartialDays, boolean everyDay){
        long startTimeMsec = DateUtils.parseIsoLocal(startTime);
        long endTimeMsec = DateUtils.parseIsoLocal(endTime);
        long durationMillis = endTimeMsec - startTimeMsec;
        if(startTimeMsec <= 0 || endTimeMsec <= 0 || durationMillis <= 0) return false;

        Calendar aheadEnd = Calendar.getInstance();
        aheadEnd.setTimeInMillis(nowMsec);
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTimeInMillis(startTimeMsec);

        if(samePartialDays) {
            //Make the start time occur on the same date as 'now'
            calendarStart.set(Calendar.YEAR, aheadEnd.get(Calendar.YEAR));
            calendarStart.set(Calendar.MONTH, aheadEnd.get(Calendar.MONTH));
            calendarStart.set(Calendar.DAY_OF_MONTH, aheadEnd.get(Calendar.DAY_OF_MONTH));
            // Before today's start, a daily window that began yesterday may still run.
            if (everyDay && calendarStart.after(aheadEnd)) calendarStart.add(Calendar.DAY_OF_MONTH, -1);
        }

        Calendar deviceCalculatedEnd = Calendar.getInstance();
        deviceCalculatedEnd.setTimeInMillis(calendarStart.getTimeInMillis() + durationMillis);

        //Return true if ahead time is between start and end date
        return aheadEnd.compareTo(calendarStart) >= 0 && aheadEnd.before(deviceCalculatedEnd);
    }

    /**
     * True only when day2 is strictly after day1, comparing year, then month, then day.
     */
    private static boolean isLaterDay(DateTime day1, DateTime day2) {
        if (day2.getYear() > day1.getYear()) {
            return true;
        }
        if (day2.getYear() == day1.getYear() && day2.getMonth() > day1.getMonth()) {
            return true;
        }
        return day2.getYear() == day1.getYear() && day2.getMonth() == day1.getMonth() && day2.getDayOfMonth() > day1.getDayOfMonth();
    }


    /**
     * Looks at only the first occurrence from now and needs its timestamp to equal now's. A null rule
     * throws NullPointerException; only an invalid rule is caught.
     */
    public static boolean isActiveNow(String rrule) {
        try {
            rrule = rrule.replaceAll("RRULE:", "");     //Just in case
            RecurrenceRule recurrence = new RecurrenceRule(rrule);
            DateTime now = new DateTime(System.currentTimeMillis());
            RecurrenceRuleIterator iterator = recurrence.iterator(now);
            if (iterator.hasNext()) {
                DateTime date = iterator.nextDateTime();
                if(date.getTimestamp() == now.getTimestamp()) return true;
            }
        } catch (InvalidRecurrenceRuleException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Start is inclusive and end exclusive, both on today's date. An end before start, such as
     * 22:00 to 06:00, never matches.
     */
    public static boolean isWithinDailyWindow(final String startTime, final String endTime) {
            Date currentTime = new Date();
            Date nowStart = parseTimeOfDay(startTime);
            Date nowEnd = parseTimeOfDay(endTime);

            return nowStart != null && nowEnd != null &&
                    currentTime.compareTo(nowStart) >= 0 &&
                    currentTime.compareTo(nowEnd) < 0;
    }

    /**
     * Parse a time-of-day printed as hour and minute ("09:42") into today's date at that time.
     * Returns null if the string is not of that form.
     */
    private static Date parseTimeOfDay(String timeOfDay){
        String [] parts;
        // Only the part count is checked. Non-numeric parts throw NumberFormatException, and
        // lenient Calendar rolls 25:00 into the next day.
        if((parts = timeOfDay.split(":")).length == 2) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
        return null;
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    public static Date parseDtStart(String dtStart){
        try {
            dtStart = dtStart.replace("DTSTART:", "");
            DateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(dtStart);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
