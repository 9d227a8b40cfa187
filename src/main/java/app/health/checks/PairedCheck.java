/*
 * Checks pairing before account status. A missing or unpaired device fails with NOT_PAIRED, a
 * paired device whose account has expired fails with ACCOUNT_HOLD, and anything else passes. At
 * most one advisory is returned, so an unpaired device with an expired account reports only
 * NOT_PAIRED.
 */
package app.health.checks;

import health.Advisory;
import health.CheckContext;
import health.CheckResult;
import health.HealthCheck;
import health.StatusSource;

import com.melrizo.player.vo.Device;

/** Fails when the device is not paired or its account is on hold. */
public final class PairedCheck implements HealthCheck {

    private final StatusSource source;

    public PairedCheck(StatusSource source) { this.source = source; }

    @Override public int priority() { return 3; }
    @Override public String group() { return "G1_PAIRED"; }
    @Override public String checkId() { return "tsw_check_paired"; }
    @Override public boolean appliesTo(CheckContext ignored) { return true; }

    @Override public CheckResult run() {
        Device device = source.device();
        // A null device counts as unpaired.
        if (device == null || !device.isPaired()) {
            return CheckResult.fail(new Advisory("tsw_paired_headline", "tsw_paired_remedy", "NOT_PAIRED"));
        }
        if (device.isAccountExpired()) {
            return CheckResult.fail(new Advisory("tsw_accthold_headline", "tsw_accthold_remedy", "ACCOUNT_HOLD"));
        }
        return CheckResult.pass();
    }
}
