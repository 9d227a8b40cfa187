package device;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/** Device readings for health reports. */
public final class DeviceStats {
    private DeviceStats() {}

    /**
     * The hottest thermal zone in whole degrees Celsius, or 0 when none can be read. Zones report
     * millidegrees, except on devices that report whole degrees.
     */
    public static int getCpuTemperature(Context context) {
        File[] zones = new File("/sys/class/thermal").listFiles((dir, name) -> name.startsWith("thermal_zone"));
        int hottest = 0;
        if (zones == null) {
            return hottest;
        }
        for (File zone : zones) {
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(zone, "temp")))) {
                String line = reader.readLine();
                if (line == null) {
                    continue;
                }
                long value = Long.parseLong(line.trim());
                int celsius = (int) (Math.abs(value) >= 1000 ? value / 1000 : value);
                hottest = Math.max(hottest, celsius);
            } catch (Exception ignored) {
                // unreadable zone
            }
        }
        return hottest;
    }
}
