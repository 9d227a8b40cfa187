package com.melrizo.player.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void assignedPlaylistBecomesDisplayData() {
        Device d = new Device();
        d._id = "dev1";
        d.accountId = "acc";
        d.currentType = "playlist";
        d.currentPlaylistId = "p1";
        d.playlist = new Playlists();
        d.feature = new FeatureRest();
        d.feature.priorityAudioBackgroundMusic = "backgroundMusic";
        assertTrue(d.isAssignment());
        DisplayData data = (DisplayData) d.getPlayerData();
        assertEquals("playlist", data.currentType);
        assertEquals("p1", data.currentPlaylistId);
        assertEquals("dev1", data.deviceData.deviceId);
        assertTrue(data.isPlaylist());
    }

    @Test
    public void nothingAssignedGivesNoPlayerData() {
        Device d = new Device();
        d.currentType = "asset";
        assertFalse(d.isAssignment());
        assertNull(d.getPlayerData());
    }

    @Test
    public void expiredAccountIsOnlyAnExplicitFalseStatus() {
        Device d = new Device();
        d.accountId = "acc";
        assertFalse(d.isAccountExpired());
        d.accountStatus = Boolean.FALSE;
        assertTrue(d.isAccountExpired());
        d.accountId = null;
        assertFalse("an unpaired device has no account to expire", d.isAccountExpired());
    }

    @Test
    public void restAnswerConvertsToDeviceAndRegistration() {
        DeviceRest rest = new DeviceRest();
        rest._id = "dev1";
        rest.UUID = "uuid-1";
        rest.pairingCode = "123456";
        rest.accountId = "acc";
        DeviceRequest request = rest.convertToDeviceRequest();
        assertEquals("uuid-1", request.UUID);
        assertTrue(request.isPaired());
        Device device = rest.convertToDevice();
        assertEquals("dev1", device._id);
        assertEquals(Device.class, device.getClass());
    }
}
