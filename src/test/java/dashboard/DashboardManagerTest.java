package dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DashboardManagerTest {

    @Test
    public void aFrameIsStoredOnlyWhenItChanged() {
        DashboardManager store = DashboardManager.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(store.hasShot("dash/1"));
        assertTrue(store.storeFrame("dash/1", 640, 360, new byte[] {1, 2, 3}, 42L, 1_000_000L));
        assertFalse(store.storeFrame("dash/1", 640, 360, new byte[] {1, 2, 3}, 42L, 2_000_000L));
        assertTrue(store.storeFrame("dash/1", 640, 360, new byte[] {4}, 43L, 3_000_000L));
        assertTrue(store.hasShot("dash/1"));
        DashboardManager.Snapshot exact = store.findSnapshot("dash/1", 640, 360);
        assertNotNull(exact);
        assertTrue(exact.path.endsWith("_640x360.png"));
        // Another zone size falls back to the newest frame of the dashboard.
        assertNotNull(store.findSnapshot("dash/1", 100, 100));
        assertNull(store.findSnapshot("other", 640, 360));
    }

    @Test
    public void agesReadAsMinutesHoursAndDays() {
        assertEquals("just now", DashboardManager.formatAge(1_000, 30_000));
        assertEquals("5 min ago", DashboardManager.formatAge(0 + 1, 5 * 60_000 + 1));
        assertEquals("2 h ago", DashboardManager.formatAge(1, 2 * 3_600_000L + 1));
        assertNull(DashboardManager.formatStaleAge(1_000, 30_000));
        assertEquals("3 d ago", DashboardManager.formatStaleAge(1, 3 * 86_400_000L + 1));
    }

    @Test
    public void aDashboardPreloadsItsIntervalBeforeItsTurn() {
        assertEquals(20_000, PositionUtils.getUpdateInterval(true, 20_000, 60_000));
        assertEquals(0, PositionUtils.getUpdateInterval(false, 20_000, 60_000));
        assertEquals(40_000, PositionUtils.getDelay(60_000, 20_000));
        assertEquals(0, PositionUtils.getDelay(10_000, 20_000));
    }
}
