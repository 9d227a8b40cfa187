/*
 * Bounded, thread-safe handoff queue of preallocated LogRecords. Producers call offer, which
 * copies the record into a free pooled instance and appends it to pending. A consumer polls in
 * FIFO order and hands records back through recycle to refill the free list; a record never
 * recycled is not replaced. When no record is free, offer evicts the least severe pending record
 * below the incoming level, or else drops the incoming one, and droppedByLevel counts each loss by
 * level.
 */
package app.logging;

import com.melrizo.optlog.Level;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;

public final class RecordPool {
    private final int capacity;
    private final ArrayDeque free;
    /**
     * One counter per Level, indexed by ordinal.
     */
    private final long[] droppedByLevel;
    private final Object lock;
    private final ArrayDeque pending;

    public RecordPool(int capacity) {
        this.lock = new Object();
        this.pending = new ArrayDeque(capacity);
        this.free = new ArrayDeque(capacity);
        this.capacity = capacity;
        this.droppedByLevel = new long[Level.getEntries().size()];
        for (int i = 0; i < capacity; i++) {
            this.free.addLast(new LogRecord());
        }
    }

    // Evicts the pending record with the lowest severity below the given level, counting it as dropped.
    private final LogRecord takeLowest(Level level) {
        // Runs under lock, held by offer. Only a strictly lower severity wins, so among equal
        // levels the oldest is taken. For example, pending severities 3, 1, 1 against an incoming
        // 4 evict index 1, while an incoming 1 evicts nothing.
        int lowestIndex = -1;
        Level lowest = level;
        int size = this.pending.size();
        for (int i = 0; i < size; i++) {
            Level candidate = ((LogRecord) this.pending.get(i)).level;
            if (candidate.getSeverity() < lowest.getSeverity()) {
                lowest = candidate;
                lowestIndex = i;
                // A DEBUG record that wins ends the scan at once, so no later record can replace
                // it.
                if (lowest == Level.DEBUG) {
                    break;
                }
            }
        }
        if (lowestIndex < 0) {
            return null;
        }
        LogRecord rec = (LogRecord) this.pending.remove(lowestIndex);
        long[] counts = this.droppedByLevel;
        counts[rec.level.ordinal()] = counts[rec.level.ordinal()] + 1;
        rec.clear();
        return rec;
    }

    public final boolean isEmpty() {
        boolean empty;
        synchronized (this.lock) {
            empty = this.pending.isEmpty();
        }
        return empty;
    }

    public final boolean offer(LogRecord src) {
        Intrinsics.checkNotNullParameter(src, "src");
        synchronized (this.lock) {
            // Reuses the most recently freed record first.
            LogRecord rec = (LogRecord) this.free.removeLastOrNull();
            if (rec == null) {
                rec = takeLowest(src.level);
                // Nothing lower can be evicted, so the incoming record is lost and counted under
                // its own level.
                if (rec == null) {
                    long[] counts = this.droppedByLevel;
                    counts[src.level.ordinal()] = counts[src.level.ordinal()] + 1;
                    return false;
                }
            }
            rec.copyFrom(src);
            this.pending.addLast(rec);
            return true;
        }
    }

    public final LogRecord poll() {
        LogRecord rec;
        synchronized (this.lock) {
            rec = (LogRecord) this.pending.removeFirstOrNull();
        }
        return rec;
    }

    /**
     * Clears outside the lock. The record rejoins free only while free holds fewer than capacity
     * entries; otherwise it is simply not kept.
     */
    public final void recycle(LogRecord rec) {
        Intrinsics.checkNotNullParameter(rec, "rec");
        rec.clear();
        synchronized (this.lock) {
            if (this.free.size() < this.capacity) {
                this.free.addLast(rec);
            }
            Unit unit = Unit.INSTANCE;
        }
    }
}
