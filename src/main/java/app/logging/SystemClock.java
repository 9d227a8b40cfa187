package app.logging;


/**
 * The device clocks: System.currentTimeMillis and SystemClock.elapsedRealtime.
 */
public final class SystemClock implements Clock {
    public static final SystemClock INSTANCE = new SystemClock();

    private SystemClock() {}

    @Override
    public long now() {
        return System.currentTimeMillis();
    }

    @Override
    public long elapsedMs() {
        return android.os.SystemClock.elapsedRealtime();
    }
}
