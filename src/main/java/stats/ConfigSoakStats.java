package stats;

/**
 * Counts device polls and says which results are worth a log line: the first one, and each one
 * whose flag or update token differs from the result before it.
 */
public class ConfigSoakStats {
    private long pollCount;
    private boolean hasLast;
    private boolean lastFlag;
    private String lastToken;

    public synchronized boolean recordResult(boolean flag, String token) {
        pollCount++;
        boolean changed = !hasLast || flag != lastFlag
                || (token == null ? lastToken != null : !token.equals(lastToken));
        hasLast = true;
        lastFlag = flag;
        lastToken = token;
        return changed;
    }

    public synchronized long getPollCount() {
        return pollCount;
    }
}
