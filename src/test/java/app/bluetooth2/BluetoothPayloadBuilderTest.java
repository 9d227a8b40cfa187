package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.Range;
import com.melrizo.player.vo.Schedule;
import com.melrizo.player.vo.ScheduleItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPayloadBuilderTest {

    private static Device device() {
        Device d = new Device();
        d._id = "dev1";
        d.accountId = "acc1";
        d.feature = new FeatureRest();
        d.feature.bluetoothScannerPreset = 2;
        return d;
    }

    private static String iso(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date(ms));
    }

    @Test
    public void scanRecordCarriesIdsContentAndPreset() {
        BluetoothPayloadBuilder builder = new BluetoothPayloadBuilder();
        Device d = device();
        d.currentType = "playlist";
        d.currentPlaylistId = "pl9";
        Map payload = builder.buildPayload(0L, new HashMap(), d);
        assertEquals("acc1", payload.get("ACCOUNT_ID"));
        assertEquals("dev1", payload.get("DEVICE_ID"));
        assertEquals("playlist", payload.get("CONTENT_TYPE"));
        assertEquals("pl9", payload.get("PLAYLIST_ID"));
        assertEquals(2, payload.get("CONFIG_ID"));
        assertEquals(false, payload.get("IS_CACHED"));
        assertTrue(((List) payload.get("DISCOVERED_DEVICE")).isEmpty());
    }

    @Test
    public void scheduledContentIsTheItemPlayingNow() {
        Device d = device();
        d.currentType = "schedule";
        ScheduleItem item = new ScheduleItem();
        item._id = "s1";
        item.type = "asset";
        item.assetId = "a7";
        item.range = new Range();
        long now = System.currentTimeMillis();
        item.range.startDate = iso(now - 60_000);
        item.range.endDate = iso(now + 60_000);
        Schedule schedule = new Schedule();
        schedule.scheduleItems = Collections.singletonList(item);
        d.schedules = Collections.singletonList(schedule);
        Map payload = new BluetoothPayloadBuilder().buildPayload(now, new HashMap(), d);
        assertEquals("asset", payload.get("CONTENT_TYPE"));
        assertEquals("a7", payload.get("ASSET_ID"));
    }

    @Test
    public void deviceWithoutAccountIsNotReported() {
        Device d = device();
        d.accountId = null;
        assertFalse(new BluetoothPayloadBuilder().isValidDevice(d));
    }
}
