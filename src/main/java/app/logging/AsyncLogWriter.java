/*
 * Drains queued log records on a background daemon thread, formats each as a text line, packs it
 * into a byte buffer and hands the buffer to a rotator when it is full or has sat idle. start()
 * launches the loop. wakeWriter and flushAndWait let other threads nudge it, and flushAndWait
 * blocks until the loop has emptied the pool and flushed, or a timeout passes. The loop also
 * rotates segments, fires the accounting callback on rotation or every 15 minutes, and runs due
 * deadlines. The buffer, counters and timestamps are touched by the writer thread while it runs,
 * and by the caller only once running is false.
 */
package app.logging;

import android.os.Process;

import com.melrizo.optlog.LogRotator;
import com.melrizo.optlog.Level;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.Arrays;

import kotlin.ranges.RangesKt;

public final class AsyncLogWriter {

    private final LogConfig config;
    private final RecordPool ring;
    private final LogRotator segments;
    private final Clock clocks;
    private final LogDeadlines deadlines;
    private final Function0<Unit> accountingListener;
    private final StringBuilder lineBuffer = new StringBuilder(512);
    private final Object flushMonitor = new Object();
    private final Object waitMonitor = new Object();
    
    private byte[] buffer;
    private int bufferUsed = 0;
    private long lastFlushTime = 0L;
    private long lastEntryTime = 0L;
    private int errorCount = 0;
    private Thread writerThread;
    private volatile boolean running = false;
    private volatile boolean flushRequested = false;
    private long lastAccountingTime = 0L;

    public AsyncLogWriter(LogConfig config, RecordPool ring, LogRotator segments, Clock clocks, LogDeadlines deadlines, Function0<Unit> accountingListener) {
        this.config = config;
        this.ring = ring;
        this.segments = segments;
        this.clocks = clocks;
        this.deadlines = deadlines;
        this.accountingListener = accountingListener;
        // The 1024 bytes of slack above the flush threshold let a line that pushes bufferUsed past
        // getBufferBytes usually fit before the flush, without growing the array.
        this.buffer = new byte[config.getBufferBytes() + 1024];
    }

    public final void start() {
        // A second call while running returns without starting another thread.
        if (running) return;
        running = true;
        lastFlushTime = clocks.now();
        Thread t = new Thread(() -> runWriter(this), "optlog-writer");
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
        this.writerThread = t;
    }

    public final void wakeWriter() {
        synchronized (waitMonitor) {
            waitMonitor.notifyAll();
        }
    }

    private static final void runWriter(AsyncLogWriter self) {
        self.writerLoop();
    }

    private void writerLoop() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Throwable th) {
            // lowering the priority is best effort
        }

        while (running) {
            boolean wrote = writeEntries();
            long now = clocks.now();

            if (bufferUsed >= config.getBufferBytes()) {
                flushBuffer();
            } else if (bufferUsed > 0 && now - lastFlushTime >= config.getFlushIdleMs()) {
                flushBuffer();
            }

            // A flush request is honoured only once the pool is drained. The flag is recomputed
            // under waitMonitor, so records that arrive meanwhile keep it set and the waiter keeps
            // waiting.
            if (flushRequested && ring.isEmpty()) {
                flushBuffer();
                synchronized (waitMonitor) {
                    flushRequested = !ring.isEmpty();
                }
                synchronized (flushMonitor) {
                    flushMonitor.notifyAll();
                }
            }

            if (segments.needsRotation()) {
                flushBuffer();
                segments.rotate();
                accountingListener.invoke();
                lastAccountingTime = now;
            } else {
                // 15 * 60 * 1000 = 900000 ms, so accounting fires at least every 15 minutes even
                // without rotation.
                if (now - lastAccountingTime >= 15 * 60L * 1000L) {
                    accountingListener.invoke();
                    lastAccountingTime = now;
                }
            }

            deadlines.runDue(now);

            if (!wrote) {
                long timeToNextFlush;
                if (bufferUsed > 0) {
                    // For example, lastFlushTime 1000, flushIdleMs 500 and now 1300 give 200 ms
                    // until the idle flush is due.
                    timeToNextFlush = (lastFlushTime + config.getFlushIdleMs()) - now;
                } else {
                    timeToNextFlush = config.getFlushIdleMs();
                }

                long nextDeadlineDelta = deadlines.millisUntilNext(now);
                long sleepDuration = Math.min(timeToNextFlush, Math.min(nextDeadlineDelta, config.getFlushIdleMs()));
                // The floor of 1 ms matters because wait(0) would block until notified and a
                // negative wait throws, which an overdue flush or deadline could otherwise
                // produce.
                long sleepMs = RangesKt.coerceAtLeast(sleepDuration, 1L);

                synchronized (waitMonitor) {
                    // The conditions are checked again under the monitor, so a request or wake
                    // that comes before the wait is not missed. wakeWriter and flushAndWait notify
                    // under this same lock.
                    if (running && !flushRequested && ring.isEmpty()) {
                        try {
                            waitMonitor.wait(sleepMs);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
    }

    private boolean writeEntries() {
        boolean wrote = false;
        while (true) {
            LogRecord record = ring.poll();
            if (record == null) {
                break;
            }
            lineBuffer.setLength(0);
            // lastEntryTime is passed before it is updated, so the formatter sees the previous
            // record's time.
            RecordFormatter.formatRecord(lineBuffer, record, config.getAppTag(), lastEntryTime);
            lineBuffer.append('\n');
            lastEntryTime = record.timeMs;
            if (record.level == Level.ERROR) {
                errorCount++;
            }
            appendBuffer(lineBuffer);
            ring.recycle(record);
            // Flushing mid-drain keeps a long burst from growing the buffer without bound.
            if (bufferUsed >= config.getBufferBytes()) {
                flushBuffer();
            }
            wrote = true;
        }
        return wrote;
    }

    private void appendBuffer(CharSequence s) {
        int needed = bufferUsed + s.length();
        if (needed > buffer.length) {
            // The array grows to at least double its size, so repeated oversized lines are not
            // copied on every append.
            byte[] newBuffer = Arrays.copyOf(buffer, Math.max(needed, buffer.length * 2));
            buffer = newBuffer;
        }
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Each char becomes exactly one byte, and non-ASCII chars become 63 ('?'), so the byte
            // count equals s.length().
            buffer[bufferUsed++] = (byte) (c <= 127 ? c : 63);
        }
    }

    private void flushBuffer() {
        // An empty buffer writes nothing and leaves lastFlushTime unchanged.
        if (bufferUsed == 0) return;
        // The error count travels with the bytes it describes and is reset along with them.
        segments.write(buffer, bufferUsed, errorCount);
        segments.flush();
        bufferUsed = 0;
        errorCount = 0;
        lastFlushTime = clocks.now();
    }

    public static void flushAndWaitDefault(AsyncLogWriter self, long timeoutMs, int mask, Object obj) {
        // When bit 0 of mask is set, the passed timeout is replaced by 2000 ms.
        if ((mask & 1) != 0) {
            timeoutMs = 2_000L;
        }
        self.flushAndWait(timeoutMs);
    }

    public final void flushAndWait(long timeoutMs) {
        // With no writer thread, the pool is drained and flushed on the caller's thread.
        if (!running) {
            writeEntries();
            flushBuffer();
            return;
        }
        synchronized (waitMonitor) {
            flushRequested = true;
            waitMonitor.notifyAll();
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (flushMonitor) {
            // Waking every 50 ms bounds the overshoot past the deadline even if no notify arrives.
            // The call returns silently on timeout.
            while (flushRequested && System.currentTimeMillis() < deadline) {
                try {
                    flushMonitor.wait(50L);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
