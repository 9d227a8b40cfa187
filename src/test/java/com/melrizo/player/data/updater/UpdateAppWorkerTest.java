package com.melrizo.player.data.updater;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.vo.AutoUpdate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppWorkerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        try {
            WorkManager.initialize(context, new Configuration.Builder().setExecutor(Runnable::run).build());
        } catch (IllegalStateException startedByAnEarlierTest) {
            // WorkManager is process-wide; an earlier test in this JVM may have started it.
        }
    }

    private List<WorkInfo> works() throws Exception {
        // The worker arms and cancels on its own single-thread executor; wait for it to drain.
        DeviceCapabilities.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("UpdateAppWorker").get(5, TimeUnit.SECONDS);
    }

    @Test
    public void dailySettingArmsOneUpdateRunAndOffCancelsIt() throws Exception {
        UpdateAppWorker.applyUpdate(context, AutoUpdate.autoUpdateEveryDay());
        List<WorkInfo> armed = works();
        assertEquals(1, armed.size());
        assertEquals(WorkInfo.State.ENQUEUED, armed.get(0).getState());

        // Arming again replaces, so at most one run is pending.
        UpdateAppWorker.applyUpdate(context, AutoUpdate.autoUpdateEvery());
        List<WorkInfo> rearmed = works();
        int pending = 0;
        for (WorkInfo w : rearmed) if (w.getState() == WorkInfo.State.ENQUEUED) pending++;
        assertEquals(1, pending);

        UpdateAppWorker.applyUpdate(context, AutoUpdate.autoUpdateOff());
        for (WorkInfo w : works()) assertEquals(WorkInfo.State.CANCELLED, w.getState());
    }
}
