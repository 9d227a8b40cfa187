/*
 * Device output for a wired headset; its type constant becomes the suffix that DeviceAudioOutput
 * adds to the default route's id.
 */
package app.backgroundmusic;

import android.media.AudioDeviceInfo;

import androidx.mediarouter.media.MediaRouter;

public class WiredHeadsetAudioOutput extends DeviceAudioOutput {

    protected WiredHeadsetAudioOutput(MediaRouter.RouteInfo route, String deviceName) {
        super(route, deviceName);
    }

    @Override
    public int getType() {
        return AudioDeviceInfo.TYPE_WIRED_HEADSET;
    }
}
