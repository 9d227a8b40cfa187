package settings;

import android.content.Context;

import app.health.StringResources;

import com.melrizo.player.util.DeviceUtils;

/**
 * Reads the build type from the resources and the serial number from the device.
 */
public class BuildInfoProvider {
    private final Context context;

    public BuildInfoProvider(Context context) {
        this.context = context;
    }

    public BuildInfo getBuildInfo() {
        return new BuildInfo(context.getString(StringResources.buildType), DeviceUtils.getSerialNumber());
    }
}
