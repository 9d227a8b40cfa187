package com.melrizo.player.util;

import android.content.Context;

import com.google.gson.Gson;
import com.melrizo.player.vo.DeviceConfig;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Config files bundled in the app's assets.
 */
public class ConfigFiles {

    /** The asset parsed as a DeviceConfig; an empty config when it is missing or broken. */
    public static DeviceConfig readDeviceConfig(Context context, String assetName) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(assetName), StandardCharsets.UTF_8)) {
            DeviceConfig config = new Gson().fromJson(reader, DeviceConfig.class);
            return config != null ? config : new DeviceConfig();
        } catch (Exception e) {
            return new DeviceConfig();
        }
    }
}
