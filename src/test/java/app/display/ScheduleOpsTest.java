package app.display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.databinding.ObservableFloat;

import com.melrizo.player.App;
import com.melrizo.player.util.CecHub;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.vo.AppConfig;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.Range;
import com.melrizo.player.vo.ScheduleFeature;
import com.melrizo.player.vo.ScheduleItem;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scheduler.SchedulerProvider;

/**
 * The operational schedule drives the display over HDMI-CEC: off while waiting for the window, on
 * inside it. The TV is a stand-in behind the platform's HDMI-CEC service that records commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleOpsTest {
    private StandInTv tv;
    private final TestScheduler ticks = new TestScheduler();
    private long now;


    @Test
    public void displayIsOffBeforeTheWindowAndOnInsideIt() {
        tv = new StandInTv().install();
        App app = (App) RuntimeEnvironment.getApplication();
        SchedulerProvider schedulers = new SchedulerProvider() {
            @Override
            public Scheduler main() {
                return Schedulers.trampoline();
            }

            @Override
            public Scheduler io() {
                return Schedulers.trampoline();
            }

            @Override
            public Scheduler computation() {
                return ticks;
            }
        };
        HdmiDisplayController display = new HdmiDisplayController(app);
        ScheduleController ops = new ScheduleController(schedulers, display, new CecHub(app),
                new ObservableFloat(1f), true, () -> { }, null);
        ops.clock = () -> now;

        ScheduleItem window = new ScheduleItem();
        window.range = new Range();
        window.range.startDate = "2026-06-01T12:00:00.000Z";
        window.range.endDate = "2026-06-01T12:10:00.000Z";
        window.feature = new ScheduleFeature();
        window.feature.power = "cec-on";
        Device device = new Device();
        device.accountId = "account";
        device.feature = new FeatureRest();
        device.feature.scheduleOpsId = "ops";
        device.feature.volume = 50;
        device.feature.brightness = 100;
        device.scheduleOps = Collections.singletonList(window);

        now = DateUtils.parseIsoLocal("2026-06-01T11:55:00.000Z");
        ops.bind(device, new AppConfig());
        ticks.triggerActions();
        assertTrue(tv.commands.contains("standby"));
        assertFalse(ops.isPowerOn());

        now = DateUtils.parseIsoLocal("2026-06-01T12:00:30.000Z");
        ticks.advanceTimeBy(5, TimeUnit.SECONDS);
        assertTrue(tv.commands.contains("key " + KeyEvent.KEYCODE_WAKEUP));
        assertTrue(ops.isPowerOn());
        ops.dispose();
    }
}
