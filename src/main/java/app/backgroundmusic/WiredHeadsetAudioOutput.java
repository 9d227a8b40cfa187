package app.backgroundmusic;

import android.media.AudioDeviceInfo;

import androidx.mediarouter.media.L_2;

public class WiredHeadsetAudioOutput extends DeviceAudioOutput {

    protected WiredHeadsetAudioOutput(L_2.e_2 route, String deviceName) {
        super(route, deviceName);
    }

    @Override
    public int getType() {
        // Also the suffix of getId, so a saved id selects a wired headset.
        return AudioDeviceInfo.TYPE_WIRED_HEADSET;
    }
}
