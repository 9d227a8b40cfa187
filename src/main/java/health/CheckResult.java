package health;

import java.util.Collections;
import java.util.List;

/** Outcome of a HealthCheck: passed, or failed with at least one advisory. */
public final class CheckResult {
    private static final CheckResult PASS = new CheckResult(true, Collections.emptyList());

    public final boolean passed;
    public final List<Advisory> advisories;

    private CheckResult(boolean passed, List<Advisory> advisories) {
        this.passed = passed;
        this.advisories = advisories;
    }

    public static CheckResult pass() {
        return PASS;
    }

    public static CheckResult fail(Advisory advisory) {
        return new CheckResult(false, Collections.singletonList(advisory));
    }

    public static CheckResult failAll(List<Advisory> advisories) {
        return new CheckResult(false, Collections.unmodifiableList(advisories));
    }
}
