package app.backgroundmusic;

import android.media.AudioManager;
import android.text.TextUtils;

import androidx.mediarouter.media.L_2;

abstract class DeviceAudioOutput extends AudioOutput {

    public abstract int getType();

    private final String deviceName;

    private boolean usesDeviceName;

    protected DeviceAudioOutput(L_2.e_2 route, String deviceName) {
        super(route);
        this.deviceName = deviceName;
    }

    @Override
    public String getId() {
        // Route id plus device type, e.g. route id + "_3" for a wired headset.
        return route.d() + "_" + getType();
    }

    @Override
    public String getName() {
        // The route name is used unless usesDeviceName is set and a device name exists.
        return usesDeviceName && !TextUtils.isEmpty(deviceName) ? deviceName : route.f();
    }

    @Override
    void apply(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        route.z();
    }

    public void setUsesDeviceName(boolean usesDeviceName) {
        this.usesDeviceName = usesDeviceName;
    }
}
