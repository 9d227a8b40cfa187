package app.backgroundmusic;

import android.os.Handler;
import android.os.Looper;

/**
 * {@link Scheduler} backed by a main-looper {@link Handler} and the uptime clock.
 */
public final class MainThreadTimer implements Scheduler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public long now() {
        // The uptime clock is monotonic and unaffected by wall-clock changes, but it pauses during
        // deep sleep.
        return android.os.SystemClock.uptimeMillis();
    }

    @Override
    public void cancel(Runnable r) {
        handler.removeCallbacks(r);
    }

    @Override
    public void postDelayed(Runnable r, long delayMs) {
        // Negative delays are clamped so the runnable runs as soon as possible.
        handler.postDelayed(r, Math.max(0, delayMs));
    }

}
