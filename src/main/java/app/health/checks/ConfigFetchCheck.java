/*
 * Fails with one advisory when the status source lists any unreachable configuration hosts, and
 * passes otherwise. run() asks the source once, joins the host names with newlines into the
 * "hosts" element value, and wraps that in an advisory with fixed headline, remedy and code keys.
 * It applies in every context.
 */
package app.health.checks;

import health.Advisory;
import health.CheckContext;
import health.CheckResult;
import health.HealthCheck;
import health.StatusSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fails when the player could not reach the services it fetches its configuration from. */
public final class ConfigFetchCheck implements HealthCheck {

    /** The services that are unreachable, one per line. */
    public static final String ELEM_HOSTS = "hosts";

    private final StatusSource source;

    public ConfigFetchCheck(StatusSource source) { this.source = source; }

    @Override public int priority() { return 2; }
    @Override public String group() { return "G3_REACHING"; }
    @Override public String checkId() { return "tsw_check_config_fetch"; }
    @Override public boolean appliesTo(CheckContext ignored) { return true; }

    @Override public CheckResult run() {
        List<String> hosts = source.unreachableHosts();
        // A null list is treated like an empty one, so a source that reports nothing yields a
        // pass.
        if (hosts == null || hosts.isEmpty()) return CheckResult.pass();
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < hosts.size(); i++) {
            // The separator goes before every host but the first, so ["a", "b"] becomes "a\nb"
            // with no trailing newline.
            if (i > 0) list.append("\n");
            list.append(hosts.get(i));
        }
        Map<String, String> elementValues = new HashMap<>();
        elementValues.put(ELEM_HOSTS, list.toString());
        return CheckResult.fail(new Advisory(
            "tsw_config_headline",
            "tsw_config_remedy",
            "SVC_UNREACHABLE",
            null,
            elementValues));
    }
}
