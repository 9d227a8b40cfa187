package com.melrizo.player.data.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.health.IdResources;

import com.melrizo.player.R;

import host.StartedApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Auto-update set to daily in the started app's drawer: at that time the update worker asks the
 * stand-in server for its build, installs the newer one and arms its run for the next day.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateRunTest {
    @BeforeClass
    public static void keys() {
        StartedApp.keys();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StartedApp device;

    @Before
    public void setUp() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Files.createDirectories(data.resolve("files"));
        Files.write(data.resolve("files/player.apk"), new byte[] {0x50, 0x4b, 3, 4, 1, 2, 3});
        // WorkManager is process-wide; this test's app gets its own, on a fresh in-memory store.
        Configuration config = ((Configuration.Provider) RuntimeEnvironment.getApplication()).getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        device = new StartedApp(data);
    }

    @After
    public void tearDown() throws Exception {
        WorkManagerImpl.setDelegate(null);
        device.stop();
    }

    @Test
    public void dailyUpdateInstallsTheServersNewerBuildAndArmsTheNextDay() throws Exception {
        device.admin("PUT", "app/latest", "{\"version\":\"9.9.9\",\"url\":\"" + device.url("files/player.apk") + "\"}");
        device.waitForText(R.id.pairing_code, 30);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, at.get(Calendar.SECOND) > 40 ? 2 : 1);

        // The drawer's auto-update row: every day, at the minute set in the time picker.
        ListView menu = device.activity.findViewById(R.id.menu_list);
        for (int p = 0; p < menu.getAdapter().getCount(); p++) {
            if (menu.getAdapter().getItemId(p) == IdResources.autoUpdateItem) {
                menu.performItemClick(menu.getAdapter().getView(p, null, menu), p, IdResources.autoUpdateItem);
            }
        }
        Dialog type = ShadowDialog.getLatestDialog();
        ((RadioButton) type.findViewById(R.id.radio_every_day)).performClick();
        type.findViewById(R.id.confirm_button).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        device.run(10, () -> armedDelay() > 0);
        assertTrue("armed for the set minute", armedDelay() <= TimeUnit.MINUTES.toMillis(2));

        device.run(150, () -> armedDelay() > TimeUnit.HOURS.toMillis(23));
        assertTrue("next run a day later", armedDelay() > TimeUnit.HOURS.toMillis(23));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, device.app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("9.9.9"));
    }

    /** The initial delay of the pending update run, or -1 while none is pending. */
    private long armedDelay() {
        try {
            for (WorkInfo w : WorkManager.getInstance(device.app).getWorkInfosForUniqueWork("UpdateAppWorker").get()) {
                if (w.getState() == WorkInfo.State.ENQUEUED) {
                    // Room refuses the main thread.
                    return CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(device.app).getWorkDatabase()
                            .workSpecDao().getWorkSpec(w.getId().toString()).initialDelay).get();
                }
            }
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
