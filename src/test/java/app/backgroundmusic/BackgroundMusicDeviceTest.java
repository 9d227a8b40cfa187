package app.backgroundmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicDeviceTest {

    private static Device device() {
        Device d = new Device();
        d.feature = new FeatureRest();
        d.feature.priorityAudioBackgroundMusic = "playlistVideo";
        return d;
    }

    @Test
    public void v2PlaylistZoneBecomesAStationWithACappedCrossfade() {
        Device d = device();
        d.feature.optisoundV2 = new FeatureRest.OptiSoundV2();
        d.feature.optisoundV2.enabled = true;
        d.feature.optisoundV2.currentType = "playlist";
        d.feature.optisoundV2.playlistId = "pl-1";
        d.feature.optisoundV2.crossFadeSeconds = 30;
        d.feature.optisoundV2.accountId = "acc";

        BackgroundMusicDevice zone = BackgroundMusicDevice.fromDevice(d, true);
        assertEquals("pl-1", zone.assetId);
        assertTrue(zone.isV2);
        assertFalse(zone.isScheduleMode());
        assertEquals(12_000L, zone.effectiveCrossFadeDuration());
        assertNull("music plays only when the flag is set", BackgroundMusicDevice.fromDevice(d, false));

        d.feature.optisoundV2.currentType = "schedule";
        d.feature.optisoundV2.scheduleId = "sch-1";
        BackgroundMusicDevice scheduled = BackgroundMusicDevice.fromDevice(d, true);
        assertTrue(scheduled.isScheduleMode());
        assertEquals("sch-1", scheduled.assetId);

        d.feature.isOnHold = true;
        assertNull(BackgroundMusicDevice.fromDevice(d, true));
    }

    @Test
    public void v1AssetZoneUsesTheFixedCrossfadeOnlyWhenCrossfadeIsOn() {
        Device d = device();
        d.feature.backgroundMusic = true;
        d.feature.backgroundMusicAssetId = "asset-1";
        BackgroundMusicDevice zone = BackgroundMusicDevice.fromDevice(d, true);
        assertEquals("asset-1", zone.assetId);
        assertFalse(zone.isV2);
        assertEquals(0L, zone.effectiveCrossFadeDuration());

        d.feature.backgroundMusicCrossFade = true;
        assertEquals(3_000L, BackgroundMusicDevice.fromDevice(d, true).effectiveCrossFadeDuration());
        assertTrue(zone.isSamePlayback(BackgroundMusicDevice.fromDevice(d, true)));
    }
}
