package app.health.checks;

import health.Advisory;
import health.CheckContext;
import health.CheckResult;
import health.HealthCheck;
import health.StatusSource;

import com.melrizo.player.vo.NetworkDetail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Online and weak-signal, in one group. At most one advisory is surfaced: {@code OFFLINE},
 * {@code NO_INTERNET}, or {@code WEAK_SIGNAL}. */
public final class NetworkCheck implements HealthCheck {

    /** Element-name constants that parameterize the warn cards' translated strings. */
    public static final String ELEM_SSID = "ssid";
    public static final String ELEM_DBM = "dbm";
    public static final String ELEM_GRADE = "grade";

    private final StatusSource source;

    public NetworkCheck(StatusSource source) { this.source = source; }

    @Override public int priority() { return 1; }
    @Override public String group() { return "G3_ONLINE"; }
    @Override public String checkId() { return "tsw_check_online"; }
    @Override public boolean appliesTo(CheckContext ignored) { return true; }

    /**
     * The order matters. Offline is checked before no-internet, and no-internet before weak
     * signal. The first hit returns, so at most one advisory comes out.
     */
    @Override public CheckResult run() {
        NetworkDetail detail = source.networkDetail();
        if (!source.isConnected()) {
            Map<String, String> elementValues = new HashMap<>();
            // With no detail, the offline card gets no SSID or grade elements at all.
            if (detail != null) {
                // A missing network name becomes an empty string rather than null.
                elementValues.put(ELEM_SSID, detail.wifiNetwork != null ? detail.wifiNetwork : "");
                elementValues.put(ELEM_GRADE, signalGrade(detail.wifiStrength));
            }
            return CheckResult.fail(new Advisory(
                "tsw_online_headline",
                "tsw_online_remedy",
                "OFFLINE",
                null,
                elementValues));
        }
        if (!source.hasInternet()) {
            return CheckResult.fail(new Advisory("tsw_nointernet_headline", "tsw_nointernet_remedy", "NO_INTERNET"));
        }
        Integer level = detail != null ? detail.wifiStrength : null;
        if (isWeakSignal(level)) {
            Map<String, String> elementValues = new HashMap<>();
            // The level is non-null here because isWeakSignal rejects null.
            elementValues.put(ELEM_DBM, String.valueOf(level));
            elementValues.put(ELEM_GRADE, signalGrade(level));
            return CheckResult.failAll(Collections.singletonList(new Advisory(
                "tsw_warn_signal_headline",
                "tsw_warn_signal_remedy",
                "WEAK_SIGNAL",
                null,
                elementValues)));
        }
        return CheckResult.pass();
    }

    /** Returns the quality band for a Wi-Fi signal level in dBm; a null level gives "Unknown". */
    private static String signalGrade(Integer wifiLevel) {
        if (wifiLevel == null) return "Unknown";
        // At -70 the grade is "Okay" and there is no warning; at -71 the grade is "Weak" and it
        // warns. The warning threshold and the "Weak" band start at the same point.
        if (wifiLevel >= -50) return "Excellent";
        if (wifiLevel >= -67) return "Good";
        if (wifiLevel >= -70) return "Okay";
        if (wifiLevel >= -80) return "Weak";
        return "Very Weak";
    }

    /** True when a Wi-Fi level is below -70 dBm. A null level never warns. */
    private static boolean isWeakSignal(Integer wifiLevel) {
        return wifiLevel != null && wifiLevel < -70;
    }
}
