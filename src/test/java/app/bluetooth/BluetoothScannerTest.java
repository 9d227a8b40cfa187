package app.bluetooth;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.backgroundmusic.AudioOutputManager;
import app.bluetooth2.BluetoothBatchSender;
import app.bluetooth2.BluetoothFileCache;
import app.bluetooth2.BluetoothPayloadBuilder;
import app.bluetooth2.BluetoothUploader;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.TestScheduler;
import scheduler.SchedulerProvider;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {

    /** Records the periods the scanner starts its reporter with. */
    static class Reporter extends BluetoothBatchSender {
        final List<Integer> started = new ArrayList<>();

        Reporter(SchedulerProvider s) {
            super(s, () -> null, new BluetoothUploader(), new BluetoothPayloadBuilder(), new BluetoothFileCache());
        }

        @Override
        public void start(int intervalSeconds) {
            started.add(intervalSeconds);
        }
    }

    private static Device device(boolean feature, int preset, String account) {
        Device d = new Device();
        d._id = "dev1";
        d.accountId = account;
        d.feature = new FeatureRest();
        d.feature.bluetoothScanner = feature;
        d.feature.bluetoothScannerPreset = preset;
        return d;
    }

    @Test
    public void presetSetsTheScanPeriodAndUnpairedOrDisabledDevicesDoNotScan() {
        Context context = RuntimeEnvironment.getApplication();
        TestScheduler time = new TestScheduler();
        SchedulerProvider schedulers = new SchedulerProvider() {
            @Override public Scheduler main() { return time; }
            @Override public Scheduler io() { return time; }
            @Override public Scheduler computation() { return time; }
        };
        Reporter reporter = new Reporter(schedulers);
        BluetoothScanner scanner = new BluetoothScanner(schedulers, new DeviceConnector(schedulers), reporter,
                new AdapterControl(context), new AudioOutputManager(context));

        scanner.applyDeviceConfig(device(false, 1, "acc"));
        scanner.applyDeviceConfig(device(true, 1, null));
        assertEquals("feature off or unpaired: no scanning", 0, reporter.started.size());

        scanner.applyDeviceConfig(device(true, 1, "acc"));
        scanner.applyDeviceConfig(device(true, 1, "acc"));
        assertEquals("the same period does not restart", List.of(30), reporter.started);

        scanner.applyDeviceConfig(device(true, 2, "acc"));
        scanner.applyDeviceConfig(device(true, 7, "acc"));
        assertEquals(List.of(30, 300, 60), reporter.started);
        scanner.stopScan();
    }
}
