package app.settings;

import android.content.Context;

import java.util.UUID;

/**
 * Makes the device identities the player registers with.
 */
public class AppSettings {
    private final Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    public UUID generateId() {
        return UUID.randomUUID();
    }

    public String newDeviceUuid() {
        return generateId().toString();
    }
}
