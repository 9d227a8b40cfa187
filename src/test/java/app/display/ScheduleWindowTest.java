package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.melrizo.player.util.DateUtils;
import com.melrizo.player.vo.Range;
import com.melrizo.player.vo.ScheduleItem;

import java.util.Arrays;

import org.junit.Test;

/** The OPS schedule's window rules: which item is active now and when the next one starts. */
public class ScheduleWindowTest {

    private static ScheduleItem item(String start, String end) {
        ScheduleItem item = new ScheduleItem();
        item.range = new Range();
        item.range.startDate = start;
        item.range.endDate = end;
        return item;
    }

    @Test
    public void endMinuteIsInclusiveAndNextWindowIsFound() {
        ScheduleItem morning = item("2026-03-02T08:00:00.000Z", "2026-03-02T10:00:00.000Z");
        ScheduleItem evening = item("2026-03-02T18:00:00.000Z", "2026-03-02T20:00:00.000Z");
        long at = DateUtils.parseIsoLocal("2026-03-02T10:00:30.000Z");

        ScheduleController.Window w = ScheduleController.findWindowAt(Arrays.asList(morning, evening), at);

        assertSame(morning, w.item);
        assertEquals(30_000L, w.remainingMs);
        assertSame(evening, w.nextItem);
        assertEquals(DateUtils.parseIsoLocal("2026-03-02T18:00:00.000Z") - at, w.nextDelayMs);
    }

    @Test
    public void afterTheEndMinuteAndForBrokenRangesNothingIsActive() {
        ScheduleItem morning = item("2026-03-02T08:00:00.000Z", "2026-03-02T10:00:00.000Z");
        ScheduleItem reversed = item("2026-03-02T12:00:00.000Z", "2026-03-02T11:00:00.000Z");
        ScheduleItem unparsable = item("noon", "2026-03-02T13:00:00.000Z");
        long at = DateUtils.parseIsoLocal("2026-03-02T11:30:00.000Z");

        ScheduleController.Window w = ScheduleController.findWindowAt(Arrays.asList(morning, reversed, unparsable), at);

        assertNull(w.item);
        assertNull(w.nextItem);
    }
}
