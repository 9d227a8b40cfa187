package com.melrizo.player.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Set of activities in progress. Each {@link #acquire()} adds a token and
 * runs the callback; running the returned action removes that token and runs
 * the callback again. A release only removes its own token and does nothing
 * when run twice. Not thread-safe: call on one thread.
 */
public final class ActivityTracker {

    private final Set<Object> tokens = new HashSet<>();
    private final Runnable onIdle;

    public ActivityTracker(Runnable onIdle) {
        this.onIdle = onIdle;
    }

    /**
     * Marks one activity in progress; run the returned action once it ends.
     * After {@link #clear} a stale release action is a no-op.
     */
    public Runnable acquire() {
        // A fresh Object per acquire makes tokens identity-unique, so two acquires never collide
        // in the set.
        final Object token = new Object();
        tokens.add(token);
        // Notify on every acquire, even when already busy.
        onIdle.run();
        // Bound to this token only; the remove check makes repeat calls and calls after clear do
        // nothing.
        return () -> release(token);
    }

    /** Drops every activity without notifying. */
    public void clear() {
        tokens.clear();
    }

    private void release(Object token) {
        if (tokens.remove(token)) onIdle.run();
    }

    /**
     * True from an acquire until its release or a clear.
     */
    public boolean isBusy() {
        return !tokens.isEmpty();
    }
}
