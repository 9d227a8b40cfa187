package com.melrizo.player.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.melrizo.player.App;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AppRecoverManagerTest {

    private static ListenableWorker.Result runWorker(App app) {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        return new AppRecoverManager.AppRecoverWorkerV2(app, params).doWork();
    }

    @Test
    public void workerRelaunchesFiveTimesThenRebootsInsteadOfAsixthRelaunch() {
        AppRecoverManager.getRecoverCancelled().set(false);
        App app = (App) RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

        for (int i = 1; i <= 5; i++) {
            assertEquals(ListenableWorker.Result.success(), runWorker(app));
            assertNotNull("relaunch " + i, shadowOf(alarms).getNextScheduledAlarm());
        }
        assertEquals(0, shadowOf(power).getTimesRebooted());

        assertEquals(ListenableWorker.Result.success(), runWorker(app));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(1, shadowOf(power).getTimesRebooted());

        // After the cap the next run starts a new window and relaunches again.
        runWorker(app);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void cancelledRecoveryStopsTheChain() {
        App app = (App) RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        AppRecoverManager.cancelRecover(app);
        assertEquals(ListenableWorker.Result.failure(), runWorker(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        AppRecoverManager.getRecoverCancelled().set(false);
    }
}
