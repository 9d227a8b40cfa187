package health;

/** One troubleshooting check: run() gives pass, or fail with the advisories to show. */
public interface HealthCheck {
    /** Lower runs first. */
    int priority();

    String group();

    /** Translation key of the check's title. */
    String checkId();

    boolean appliesTo(CheckContext context);

    CheckResult run();
}
