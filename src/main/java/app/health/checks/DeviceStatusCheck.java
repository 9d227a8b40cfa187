package app.health.checks;

import health.Advisory;
import health.CheckContext;
import health.CheckResult;
import health.HealthCheck;
import health.StatusSource;

import android.util.Log;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.StorageStat;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The informational storage / memory / temperature / timezone / complexity warnings. */
public final class DeviceStatusCheck implements HealthCheck {

    /** Element name of the percentage shown on the storage and memory warn cards. */
    public static final String ELEM_PERCENT = "percent";

    private final StatusSource source;

    public DeviceStatusCheck(StatusSource source) { this.source = source; }

    @Override public int priority() { return 4; }
    @Override public String group() { return "G5_DEVICE_STATUS"; }
    @Override public String checkId() { return "tsw_check_device"; }
    @Override public boolean appliesTo(CheckContext ignored) { return true; }

    @Override public CheckResult run() {
        List<Advisory> warnings = new ArrayList<>();
        // All reads share one try, so a throw skips every signal after it but keeps the advisories
        // already added.
        try {
            StorageStat storage = source.storageStat();
            // This is true only for a non-null stat with a positive total, so the division in
            // percentAdvisory has a nonzero divisor.
            if (isStorageHigh(storage)) {
                warnings.add(percentAdvisory("tsw_warn_storage_headline", "tsw_warn_storage_remedy", "STORAGE_HIGH", storage));
            }

            StorageStat mem = source.ramStat();
            // The memory warning is decided by isRamPressured(), not by the fill ratio. The stat
            // only supplies the percentage shown.
            if (mem != null && source.isRamPressured()) {
                warnings.add(percentAdvisory("tsw_warn_ram_headline", "tsw_warn_ram_remedy", "RAM_HIGH", mem));
            }

            if (source.isHot()) {
                warnings.add(new Advisory("tsw_warn_temp_headline", "tsw_warn_temp_remedy", "DEVICE_HOT"));
            }

            Advisory tz = timezoneAdvisory();
            if (tz != null) warnings.add(tz);

            Device device = source.device();
            if (device != null && device.has4ZoneHeavy()) {
                warnings.add(new Advisory("tsw_warn_heavy_headline", "tsw_warn_heavy_remedy", "HEAVY_CONTENT"));
            }
        } catch (Throwable t) {
            // A failing signal read must not drop the advisories gathered before it; return
            // whatever was collected.
            Log.w("DeviceStatusCheck", "a health signal read failed; returning partial advisories", t);
        }
        // Several warnings are returned together through failAll. An empty list means the check
        // passes.
        return warnings.isEmpty() ? CheckResult.pass() : CheckResult.failAll(warnings);
    }

    /** Storage at least 90 % used. Returns {@code false} for a missing or empty {@link StorageStat}. */
    private static boolean isStorageHigh(StorageStat stat) {
        if (stat == null || stat.total <= 0) return false;
        // The cast avoids integer division. Used 45 of a total of 50 gives 0.9, which warns.
        double fill = stat.used / (double) stat.total;
        return fill >= 0.90;
    }

    private static Advisory percentAdvisory(String headlineKey, String remedyKey, String code, StorageStat stat) {
        Map<String, String> elementValues = new HashMap<>();
        // Rounded to the nearest whole percent: 452 used of 500 gives 90.4, shown as "90".
        long percent = Math.round(stat.used / (double) stat.total * 100);
        elementValues.put(ELEM_PERCENT, String.valueOf(percent));
        return new Advisory(headlineKey, remedyKey, code, null, elementValues);
    }

    private Advisory timezoneAdvisory() {
        // Warns when the system timezone's current offset differs by an hour or more from the
        // expected timezone's.
        String expectedId = source.timezoneId();
        if (expectedId == null || expectedId.isEmpty()) return null;
        try {
            long now = System.currentTimeMillis();
            TimeZone current = TimeZone.getDefault();
            // Both offsets are taken at the same instant, so daylight saving is applied to both
            // zones alike.
            int currentOffset = current.getOffset(now);
            TimeZone expected = TimeZone.getTimeZone(expectedId);
            // An unknown id resolves to GMT; skip the warning then.
            if (!"GMT".equals(expectedId) && "GMT".equals(expected.getID())) return null;
            int expectedOffset = expected.getOffset(now);
            // One hour is 3,600,000 ms. Offsets of +1:00 and +1:30 differ by 30 minutes and do not
            // warn.
            if (Math.abs(currentOffset - expectedOffset) >= 1000 * 60 * 60) {
                Map<String, String> elementValues = new HashMap<>();
                elementValues.put("system", current.getID());
                elementValues.put("expected", expectedId);
                return new Advisory("tsw_warn_tz_headline", "tsw_warn_tz_remedy", "TZ_MISMATCH",
                    null, elementValues);
            }
        } catch (Exception ignored) {
            // unparsable timezone - skip the warning rather than crash
        }
        return null;
    }
}
