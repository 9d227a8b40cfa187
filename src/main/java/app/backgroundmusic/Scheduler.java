package app.backgroundmusic;

public interface Scheduler {
    /** Current time in ms. */
    long now();

    void postDelayed(Runnable r, long delayMs);

    /**
     * Timers are matched by Runnable instance, so the overlay keeps one field per timer.
     */
    void cancel(Runnable r);
}
