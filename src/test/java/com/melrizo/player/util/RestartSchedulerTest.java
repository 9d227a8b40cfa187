package com.melrizo.player.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class RestartSchedulerTest {
    private final TestScheduler time = new TestScheduler();

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        RxJavaPlugins.setIoSchedulerHandler(s -> time);
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void dailyRestartRelaunchesTheAppAtTheAlarmTime() {
        ShadowSettings.setCanDrawOverlays(true);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        String alarm = at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE);

        RestartScheduler scheduler = new RestartScheduler();
        scheduler.schedule(true, alarm);
        time.advanceTimeBy(1, TimeUnit.HOURS);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        time.advanceTimeBy(2, TimeUnit.HOURS);
        assertTrue("the process ends for the restart", ShadowProcess.wasKilled(Process.myPid()));
        assertNotNull("and the relaunch is armed", shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void withoutOverlayPermissionNothingIsScheduled() {
        ShadowSettings.setCanDrawOverlays(false);
        RestartScheduler scheduler = new RestartScheduler();
        scheduler.schedule(true, "03:00");
        time.advanceTimeBy(2, TimeUnit.DAYS);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }
}
