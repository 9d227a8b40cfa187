package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.TestScheduler;
import scheduler.SchedulerProvider;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBatchSenderTest {

    /** The upload endpoint, down or up. */
    static class Endpoint extends BluetoothUploader {
        boolean up;
        int received;

        @Override
        public boolean isNetworkAvailable() {
            return up;
        }

        @Override
        public boolean send(byte[] gzippedJson) {
            if (up) received++;
            return up;
        }
    }

    @Test
    public void batchIsKeptOnDiskWhileTheServerIsDownAndSentWhenItIsBack() {
        TestScheduler time = new TestScheduler();
        SchedulerProvider schedulers = new SchedulerProvider() {
            @Override public Scheduler main() { return time; }
            @Override public Scheduler io() { return time; }
            @Override public Scheduler computation() { return time; }
        };
        Device device = new Device();
        device._id = "dev1";
        device.accountId = "acc1";
        device.feature = new FeatureRest();
        Endpoint endpoint = new Endpoint();
        BluetoothFileCache cache = new BluetoothFileCache();
        BluetoothBatchSender sender = new BluetoothBatchSender(schedulers, () -> device, endpoint,
                new BluetoothPayloadBuilder(), cache);

        sender.start(60);
        sender.enqueue(System.currentTimeMillis(), new HashMap());
        time.advanceTimeBy(10, TimeUnit.MINUTES);
        time.advanceTimeBy(30, TimeUnit.SECONDS);
        assertEquals("the failed batch waits in the cache", 1, cache.loadAll().size());

        endpoint.up = true;
        sender.enqueue(System.currentTimeMillis(), new HashMap());
        time.advanceTimeBy(10, TimeUnit.MINUTES);
        time.advanceTimeBy(30, TimeUnit.SECONDS);
        assertTrue(endpoint.received >= 2);
        assertTrue("the cached batch is deleted once sent", cache.loadAll().isEmpty());
        sender.stop();
    }
}
