package scripts;

/**
 * Stand-in: the start-up script that canvas pages receive after loading is not part of this tree
 * (its source is missing, not recoverable from the callers). This one is a script that does
 * nothing, so canvas pages load as plain pages.
 */
public final class StartupScripts {
    private StartupScripts() {}

    public static String get() {
        return "javascript:void(0)";
    }
}
