package app.logging;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Time windows per event, guarded by this object's lock.
 * A usage window (record) keeps allows(e, key) true until it ends; an armed deadline (arm) logs
 * its event once when the writer loop finds it due, unless disarm came first.
 */
public final class LogDeadlines {
    private final HashMap<String, Long> windowEnds = new HashMap<>();
    private final EnumMap<LogEvent, Long> armed = new EnumMap<>(LogEvent.class);

    private static String key(LogEvent e, String key) {
        return e.name() + '\u0000' + key;
    }

    public synchronized boolean allows(LogEvent e, String key) {
        Long end = windowEnds.get(key(e, key));
        return end != null && AppLog.getClock().now() < end;
    }

    public synchronized void record(LogEvent e, String key, long windowSeconds, long nowMs) {
        windowEnds.put(key(e, key), nowMs + windowSeconds * 1000L);
    }

    public synchronized void arm(LogEvent e, long dueMs) {
        armed.put(e, dueMs);
    }

    public synchronized void disarm(LogEvent e) {
        armed.remove(e);
    }

    /**
     * Drops ended windows and logs each armed event that is due; called from the writer loop.
     */
    public void runDue(long nowMs) {
        EnumMap<LogEvent, Long> due = new EnumMap<>(LogEvent.class);
        synchronized (this) {
            windowEnds.values().removeIf(end -> end <= nowMs);
            for (Iterator<Map.Entry<LogEvent, Long>> it = armed.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<LogEvent, Long> entry = it.next();
                if (entry.getValue() <= nowMs) {
                    due.put(entry.getKey(), entry.getValue());
                    it.remove();
                }
            }
        }
        // Logged outside the lock: the record goes back through AppLog and the sink.
        for (Map.Entry<LogEvent, Long> entry : due.entrySet()) {
            AppLog.log(Tag.PROC, entry.getKey(), "ev", "deadline", "late_ms", nowMs - entry.getValue());
        }
    }

    /**
     * Milliseconds until the earliest armed deadline, or Long.MAX_VALUE when none is armed.
     */
    public synchronized long millisUntilNext(long nowMs) {
        long next = Long.MAX_VALUE;
        for (long due : armed.values()) {
            next = Math.min(next, Math.max(0L, due - nowMs));
        }
        return next;
    }
}
