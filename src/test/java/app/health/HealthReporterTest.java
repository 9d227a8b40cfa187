package app.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthReporterTest {

    private final HealthReporter reporter = new HealthReporter(RuntimeEnvironment.getApplication());

    @Test
    public void lifecycleEventsReachAnalyticsAndCrashlytics() {
        reporter.reportAppLaunch(null);
        reporter.reportAppRecovered();
        reporter.setLaunchReason("recovered");
        IllegalStateException wedged = new IllegalStateException("decoder wedged");
        reporter.logNonFatal(wedged, "VideoPlayerController.checkToReboot");

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(analytics.getLoggedEvents().contains("app_launch"));
        assertTrue(analytics.getLoggedEvents().contains("app_recovered"));
        assertEquals("recovered", FirebaseCrashlytics.getInstance().getCustomKeys().get("launch_reason"));
        assertTrue(FirebaseCrashlytics.getInstance().getRecordedExceptions().contains(wedged));
    }

    @Test
    public void freezeCounterKeepsTheLongestUntilConsumed() {
        reporter.recordFreezeDuration(300L);
        reporter.recordFreezeDuration(1200L);
        reporter.recordFreezeDuration(500L);
        assertEquals(3, reporter.consumeFreezeCount());
        assertEquals(1200L, reporter.consumeMaxFreezeDuration());
        assertEquals(0, reporter.getFreezeCount());
        assertEquals(0L, reporter.getMaxFreezeDuration());
    }
}
