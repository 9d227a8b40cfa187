package app.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.util.DateUtils;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.Range;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleResolutionTest {

    private TimeZone saved;

    @Before
    public void utc() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    private static long at(String iso) {
        return DateUtils.parseIsoUtc(iso);
    }

    private static FeatureRest.ScheduleItemEmbed item(String id, String start, String end, String rrule, String mode) {
        FeatureRest.ScheduleItemEmbed item = new FeatureRest.ScheduleItemEmbed();
        item._id = id;
        item.range = new Range();
        item.range.startDate = start;
        item.range.endDate = end;
        if (rrule != null) {
            item.repeatObject = new FeatureRest.RepeatObject();
            item.repeatObject.rrule = rrule;
        }
        item.playbackMode = mode;
        item.playlistId = "pl-" + id;
        return item;
    }

    @Test
    public void fixedWindowBeatsRecurringAndOverlaysNeverBecomeTheBed() {
        FeatureRest.ScheduleItemEmbed overlay = item("flash", "2026-12-14T09:00:00.000Z", "2026-12-14T18:00:00.000Z", null, "FLASH");
        FeatureRest.ScheduleItemEmbed daily = item("daily", "2026-12-01T08:00:00.000Z", "2026-12-01T20:00:00.000Z", "FREQ=DAILY", null);
        FeatureRest.ScheduleItemEmbed fixed = item("fixed", "2026-12-14T09:00:00.000Z", "2026-12-14T12:00:00.000Z", null, null);
        long monday10 = at("2026-12-14T10:00:00.000Z");

        assertSame(fixed, BackgroundMusicController.findActiveEmbed(Arrays.asList(overlay, daily, fixed), monday10));
        // After the fixed window the recurring item takes over.
        assertSame(daily, BackgroundMusicController.findActiveEmbed(Arrays.asList(overlay, daily, fixed), at("2026-12-14T13:00:00.000Z")));
        // Before 08:00 nothing is live.
        assertEquals(null, BackgroundMusicController.findActiveEmbed(Arrays.asList(overlay, daily, fixed), at("2026-12-14T07:00:00.000Z")));
    }

    @Test
    public void weeklyByDayAndExdateDecideTheDay() {
        long start = at("2026-12-07T09:00:00.000Z");
        long end = at("2026-12-07T17:00:00.000Z");
        String rule = "FREQ=WEEKLY;BYDAY=MO,WE\nEXDATE:20261216T090000Z";
        assertTrue(BackgroundMusicController.occursAt(rule, start, end, at("2026-12-14T10:00:00.000Z")));   // Monday
        assertFalse(BackgroundMusicController.occursAt(rule, start, end, at("2026-12-15T10:00:00.000Z")));  // Tuesday
        assertFalse(BackgroundMusicController.occursAt(rule, start, end, at("2026-12-16T10:00:00.000Z")));  // excluded Wednesday
        assertTrue(BackgroundMusicController.occursAt(rule, start, end, at("2026-12-23T10:00:00.000Z")));   // next Wednesday
    }

    @Test
    public void overnightOccurrenceFromYesterdayIsStillLive() {
        long start = at("2026-12-01T22:00:00.000Z");
        long end = at("2026-12-02T02:00:00.000Z");
        assertTrue(BackgroundMusicController.occursAt("FREQ=DAILY", start, end, at("2026-12-15T01:00:00.000Z")));
        assertFalse(BackgroundMusicController.occursAt("FREQ=DAILY", start, end, at("2026-12-15T03:00:00.000Z")));
    }

    @Test
    public void dailyOverlayIsArmedForTheNextOccurrenceWithinADay() {
        FeatureRest.ScheduleItemEmbed flash = item("f", "2026-12-01T22:00:00.000Z", "2026-12-01T22:05:00.000Z", "FREQ=DAILY", "FLASH");
        assertEquals(at("2026-12-15T22:00:00.000Z"), BackgroundMusicController.nextFireTime(flash, at("2026-12-14T23:00:00.000Z")));
        FeatureRest.ScheduleItemEmbed monthly = item("m", "2026-12-01T22:00:00.000Z", "2026-12-01T22:05:00.000Z", "FREQ=MONTHLY", "QUEUE");
        assertEquals("monthly overlays are not armed", 0L, BackgroundMusicController.nextFireTime(monthly, at("2026-12-14T23:00:00.000Z")));
    }
}
