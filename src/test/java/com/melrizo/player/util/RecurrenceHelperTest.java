package com.melrizo.player.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.Range;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RecurrenceHelperTest {

    private static String iso(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(c.getTime());
    }

    private static Range window(Calendar start, int hours) {
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, hours);
        Range r = new Range();
        r.startDate = iso(start);
        r.endDate = iso(end);
        return r;
    }

    @Test
    public void dailyRuleOnlyChecksTheTimeWindow() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        Range r = window(start, 2);
        long now = System.currentTimeMillis();
        assertTrue(RecurrenceHelper.isActiveDuring("RRULE:FREQ=DAILY;INTERVAL=1", now, now, r));
        assertFalse(RecurrenceHelper.isActiveDuring("FREQ=DAILY;INTERVAL=1", now, now + 3 * 3600_000L, r));
        start.add(Calendar.DAY_OF_MONTH, -7);
        assertTrue("a daily window recurs on later days",
                RecurrenceHelper.isActiveDuring("FREQ=DAILY;INTERVAL=1", now, now, window(start, 2)));
    }

    @Test
    public void weeklyRuleIsActiveOnlyOnItsDays() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_MONTH, -14);
        Range allDay = window(start, 23);
        long from = start.getTimeInMillis();
        String[] days = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 12);
        String todays = days[today.get(Calendar.DAY_OF_WEEK) - 1];
        String other = days[today.get(Calendar.DAY_OF_WEEK) % 7];
        long noon = today.getTimeInMillis();
        assertTrue(RecurrenceHelper.isActiveDuring("FREQ=WEEKLY;BYDAY=" + todays, from, noon, allDay));
        assertFalse(RecurrenceHelper.isActiveDuring("FREQ=WEEKLY;BYDAY=" + other, from, noon, allDay));
        assertFalse("an invalid rule is never active", RecurrenceHelper.isActiveDuring("NOT A RULE", from, noon, allDay));
    }
}
