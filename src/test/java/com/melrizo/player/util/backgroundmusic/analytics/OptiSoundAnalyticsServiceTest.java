package com.melrizo.player.util.backgroundmusic.analytics;

import static org.junit.Assert.assertEquals;

import app.backgroundmusic.BackgroundMusicAssetData;
import app.backgroundmusic.BackgroundMusicDevice;
import app.backgroundmusic.MusicBeds;

import com.melrizo.player.vo.PlaybackEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptiSoundAnalyticsServiceTest {

    @Test
    public void playbackEventCarriesTheZoneTheTrackAndThePlayedTime() {
        BackgroundMusicDevice zone = new BackgroundMusicDevice(false, "playlist-9", false, true, true, 5_000, false, true,
                "station", "station-3", "Lobby", null, null, "acc-1", "mm-user", "2026-12-01T00:00:00.000Z", true, null, null,
                "zone-7", "loc-2");
        BackgroundMusicAssetData.AssetItem track = MusicBeds.track("Song", 200_000);
        track.artist = "Artist";
        track.trackAssetId = "asset-5";

        PlaybackEvent event = OptiSoundAnalyticsService.buildEvent(zone, "Morning", "dev-uuid", "Front desk", track,
                1_700_000_000_000L, 50_000L, "completed", "online");

        assertEquals("dev-uuid", event.deviceId);
        assertEquals("acc-1", event.accountId);
        assertEquals("zone-7", event.zoneId);
        assertEquals("Song", event.trackName);
        assertEquals("Artist", event.artistName);
        assertEquals("asset-5", event.trackAssetId);
        assertEquals("station-3", event.stationAssetId);
        assertEquals("playlist-9", event.stationPlaylistId);
        assertEquals("Morning", event.stationPlaylistName);
        assertEquals("track length in seconds", 200L, event.trackDuration);
        assertEquals("played seconds", 50L, event.durationPlayed);
        assertEquals(25L, event.completionPercentage);
    }
}
