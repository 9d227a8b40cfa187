package app.backgroundmusic;

import java.util.ArrayList;
import java.util.List;

/** A clock for tests: posted tasks run only when the test advances it. */
public final class ManualScheduler implements Scheduler {
    private long now;
    private final List<long[]> due = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();

    @Override public long now() { return now; }

    @Override public void postDelayed(Runnable r, long delayMs) {
        due.add(new long[]{now + Math.max(0, delayMs)});
        tasks.add(r);
    }

    @Override public void cancel(Runnable r) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i) == r) { tasks.remove(i); due.remove(i); }
        }
    }

    /** Runs every task due up to {@code t}, in time order, then sets the clock to {@code t}. */
    public void advanceTo(long t) {
        while (true) {
            int next = -1;
            for (int i = 0; i < due.size(); i++) {
                if (due.get(i)[0] <= t && (next < 0 || due.get(i)[0] < due.get(next)[0])) next = i;
            }
            if (next < 0) break;
            now = due.get(next)[0];
            Runnable r = tasks.remove(next);
            due.remove(next);
            r.run();
        }
        now = t;
    }

    public void advanceBy(long ms) {
        advanceTo(now + ms);
    }
}
