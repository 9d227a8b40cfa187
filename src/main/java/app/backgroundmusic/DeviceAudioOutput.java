/*
 * Base for outputs backed by a physical wired or USB device; each wraps the default route and adds
 * the device's product name and a type code.
 */
package app.backgroundmusic;

import android.media.AudioManager;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

abstract class DeviceAudioOutput extends AudioOutput {

    public abstract int getType();

    private final String deviceName;

    private boolean usesDeviceName;

    protected DeviceAudioOutput(MediaRouter.RouteInfo route, String deviceName) {
        super(route);
        this.deviceName = deviceName;
    }

    @Override
    public String getId() {
        // The type code keeps ids distinct on the shared route, for example headset versus
        // headphones.
        return route.getId() + "_" + getType();
    }

    @Override
    public String getName() {
        // The device name is used only when the flag is set and the name is non-empty; otherwise
        // the route's name is used.
        return usesDeviceName && !TextUtils.isEmpty(deviceName) ? deviceName : route.getName();
    }

    @Override
    void apply(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        route.select();
    }

    /**
     * buildOutputData sets this to true only when an HDMI output is also present.
     */
    public void setUsesDeviceName(boolean usesDeviceName) {
        this.usesDeviceName = usesDeviceName;
    }
}
