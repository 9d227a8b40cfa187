/*
 * Rate-limits repeated log events per LogEvent key and counts the ones held back so they can be
 * reported later. allow is called for each occurrence with its time and updates that event's
 * Window in a map. drainSuppressed turns every nonzero suppressed counter into a SuppressedEvent
 * summary and zeroes it. Both run under one lock, so calls from different threads see consistent
 * counters. Windows stay in the map once created; draining clears only the suppressed counters.
 */
package com.melrizo.optlog;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EventSuppressor {
  /**
   * Per-event state; a time field of 0 means it has not been set yet.
   */
  private static final class Window {
    private int allowedCount;
    private long firstSuppressedMs;
    private long lastEventMs;
    private long lastSuppressedMs;
    private int suppressedCount;

    public Window() {
    }

    public final long getFirstSuppressedMs() {
      return this.firstSuppressedMs;
    }

    public final long getLastEventMs() {
      return this.lastEventMs;
    }

    public final long getLastSuppressedMs() {
      return this.lastSuppressedMs;
    }

    public final int getSuppressedCount() {
      return this.suppressedCount;
    }

    public final int getAllowedCount() {
      return this.allowedCount;
    }

    public final void setFirstSuppressedMs(long firstSuppressedMs) {
      this.firstSuppressedMs = firstSuppressedMs;
    }

    public final void setLastEventMs(long lastEventMs) {
      this.lastEventMs = lastEventMs;
    }

    public final void setLastSuppressedMs(long lastSuppressedMs) {
      this.lastSuppressedMs = lastSuppressedMs;
    }

    public final void setSuppressedCount(int suppressedCount) {
      this.suppressedCount = suppressedCount;
    }

    public final void setAllowedCount(int allowedCount) {
      this.allowedCount = allowedCount;
    }
  }

  /**
   * Summary of one run of suppressed occurrences: how many there were, and the times of the first
   * and the last.
   */
  public static final class SuppressedEvent {
    private final int count;
    private final LogEvent event;
    private final long firstMs;
    private final long lastMs;

    public SuppressedEvent(LogEvent event, int count, long firstMs, long lastMs) {
      Intrinsics.checkNotNullParameter(event, "event");
      this.event = event;
      this.count = count;
      this.firstMs = firstMs;
      this.lastMs = lastMs;
    }

    public final int getCount() {
      return this.count;
    }

    public final LogEvent getEvent() {
      return this.event;
    }

    public final long getFirstMs() {
      return this.firstMs;
    }

    public final long getLastMs() {
      return this.lastMs;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof SuppressedEvent)) {
        return false;
      }
      SuppressedEvent suppressedEvent = (SuppressedEvent)obj;
      // The event is compared by reference, so summaries for equal but distinct LogEvent instances
      // are not equal.
      if (this.event != suppressedEvent.event) {
        return false;
      }
      if (this.count != suppressedEvent.count) {
        return false;
      }
      if (this.firstMs != suppressedEvent.firstMs) {
        return false;
      }
      return this.lastMs == suppressedEvent.lastMs;
    }

    @Override
    public int hashCode() {
      return (((this.event.hashCode() * 31 + this.count) * 31 + Long.hashCode(this.firstMs)) * 31) + Long.hashCode(this.lastMs);
    }

    @Override
    public String toString() {
      return "Suppressed(event=" + this.event + ", count=" + this.count + ", firstMs=" + this.firstMs + ", lastMs=" + this.lastMs + ")";
    }
  }

  private final int limit;
  private final long windowMs;
  private final long cooldownMs;
  private final Object lock;
  /**
   * Keyed by LogEvent, so events that are equal by equals and hashCode share one Window.
   */
  private final HashMap states;

  public EventSuppressor(int limit, long windowMs, long cooldownMs) {
    this.limit = limit;
    this.windowMs = windowMs;
    this.cooldownMs = cooldownMs;
    this.lock = new Object();
    this.states = new HashMap();
  }

  // Lets up to `limit` events through, then counts further ones as suppressed while they
  // arrive within `windowMs` of the last allowed one; a quiet `cooldownMs` resets the count.
  public final boolean allow(LogEvent event, long nowMs) {
    boolean allowed;
    Intrinsics.checkNotNullParameter(event, "e");
    synchronized (this.lock) {
      Window window = (Window)this.states.get(event);
      if (window == null) {
        window = new Window();
        this.states.put(event, window);
      }
      // Example with limit 3, windowMs 1000 and cooldownMs 5000: events at 100, 200 and 300 pass;
      // at 400 (100 after the last allowed) it is suppressed; at 1400 (1100 later) one passes
      // without raising the count; at 6500 (5100 after 1400) the count resets to 0 and the burst
      // allowance starts again.
      if (window.getLastEventMs() != 0L && nowMs - window.getLastEventMs() >= this.cooldownMs) {
        window.setAllowedCount(0);
      }
      if (window.getAllowedCount() < this.limit) {
        window.setAllowedCount(window.getAllowedCount() + 1);
        window.setLastEventMs(nowMs);
        return true;
      }
      // Suppressed events do not move lastEventMs, so both the window and the cooldown are
      // measured from the last allowed event.
      if (nowMs - window.getLastEventMs() < this.windowMs) {
        window.setSuppressedCount(window.getSuppressedCount() + 1);
        // Set only for the first suppression since the last drain.
        if (window.getFirstSuppressedMs() == 0L) {
          window.setFirstSuppressedMs(nowMs);
        }
        window.setLastSuppressedMs(nowMs);
        allowed = false;
      }
      else {
        // Past the limit, one event per windowMs still gets through, and allowedCount is left
        // unchanged here.
        window.setLastEventMs(nowMs);
        allowed = true;
      }
    }
    return allowed;
  }

  public final List drainSuppressed() {
    ArrayList arrayList;
    synchronized (this.lock) {
      arrayList = new ArrayList();
      for (Map.Entry entry : (Set<Map.Entry>)this.states.entrySet()) {
        LogEvent logEvent = (LogEvent)entry.getKey();
        Window window = (Window)entry.getValue();
        // allowedCount and lastEventMs are kept, so rate limiting carries on across drains, while
        // each suppressed occurrence is reported once.
        if (window.getSuppressedCount() > 0) {
          arrayList.add(new SuppressedEvent(logEvent, window.getSuppressedCount(), window.getFirstSuppressedMs(), window.getLastSuppressedMs()));
          window.setSuppressedCount(0);
          window.setFirstSuppressedMs(0L);
          window.setLastSuppressedMs(0L);
        }
      }
    }
    return arrayList;
  }
}
