package app.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import app.settings.AppPreferences;

import com.melrizo.player.App;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.vo.UserExitType;

import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import scheduler.SchedulerProvider;

@RunWith(RobolectricTestRunner.class)
public class KeepTopMonitorTest {
    private final TestScheduler timer = new TestScheduler();
    private App app;
    private AppPreferences prefs;
    private KeepTopMonitor monitor;
    private Application.ActivityLifecycleCallbacks watcher;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> timer);
        app = (App) RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        prefs = new AppPreferences(app);
        prefs.setKeepOnTop(true);
        prefs.setKeepOnTopTimeout(30);
        prefs.setAutoRecover(false);
        SchedulerProvider schedulers = new SchedulerProvider() {
            @Override public Scheduler main() { return Schedulers.trampoline(); }
            @Override public Scheduler io() { return Schedulers.trampoline(); }
            @Override public Scheduler computation() { return timer; }
        };
        monitor = new KeepTopMonitor(app, prefs, schedulers);
        monitor.start();
        Field field = KeepTopMonitor.class.getDeclaredField("lifecycleWatcher");
        field.setAccessible(true);
        watcher = (Application.ActivityLifecycleCallbacks) field.get(monitor);
        activity = Robolectric.buildActivity(MainActivity.class).get();
        watcher.onActivityCreated(activity, null);
        watcher.onActivityStarted(activity);
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    @After
    public void tearDown() {
        monitor.stop();
        RxJavaPlugins.reset();
    }

    @Test
    public void backgroundedAppIsBroughtBackAfterTheTimeout() {
        watcher.onActivityStopped(activity);
        timer.advanceTimeBy(29, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        timer.advanceTimeBy(1, TimeUnit.SECONDS);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals(app.getPackageName(), launch.getComponent().getPackageName());
    }

    @Test
    public void aUserExitOrReturningToTheForegroundCancelsKeepTop() {
        monitor.setUserExitType(UserExitType.BACK_PRESSED);
        watcher.onActivityStopped(activity);
        timer.advanceTimeBy(60, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());

        watcher.onActivityStarted(activity);
        watcher.onActivityStopped(activity);
        timer.advanceTimeBy(10, TimeUnit.SECONDS);
        watcher.onActivityStarted(activity);
        timer.advanceTimeBy(60, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aThirdPartyAppGetsItsOwnDelay() {
        monitor.setUserExit(UserExitType.START_3RD_PARTY, 5);
        watcher.onActivityStopped(activity);
        timer.advanceTimeBy(5, TimeUnit.SECONDS);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }
}
