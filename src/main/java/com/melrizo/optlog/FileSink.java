package com.melrizo.optlog;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import app.logging.AsyncLogWriter;
import app.logging.Clock;
import app.logging.LogConfig;
import app.logging.LogDeadlines;
import app.logging.LogFormat;
import app.logging.LogRecord;
import app.logging.RecordFilter;
import app.logging.RecordPool;
import app.logging.RingState;
import app.logging.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;

/**
 * The on-disk sink AppLog writes to: accepted records are queued in a RecordPool and written by
 * the AsyncLogWriter thread into the rotating segments of LogRotator under config.getDir()
 * (cur.log, archived/NNNN.log.gz, state.properties). Bursts of one event are thinned by an
 * EventSuppressor; daily counters, the memory roll-up and the suppressed counts are logged from
 * the writer's accounting callback.
 */
public final class FileSink implements RecordFilter {
    private final LogConfig config;
    private final LogFormat format;
    private final String label;
    private final String version;
    private final Clock clock = SystemClock.INSTANCE;
    private final RingState state;
    private final LogRotator segments;
    private final RecordPool ring;
    private final LogDeadlines deadlines = new LogDeadlines();
    private final DomainHasher hasher;
    private final EventSuppressor suppressor;
    private final DayRoll dayRoll = new DayRoll(0L, 1, null);
    private final MemoryWindow memoryWindow = new MemoryWindow(0L, 1, null);
    private final AsyncLogWriter writer;
    private volatile Function0<MemoryWindow.Sample> sampleProvider;

    public FileSink(LogConfig config, LogFormat format, String label, String version) {
        this.config = config;
        this.format = format;
        this.label = label;
        this.version = version;
        this.state = new RingState(new File(config.getDir(), "state.properties"));
        this.segments = new LogRotator(config, state, clock, (op, cause) -> {
            AppLog.log(Tag.RING, LogEvent.LOG_STATE, Level.ERROR, "ev", "fault", "op", op, "cause", cause);
            return Unit.INSTANCE;
        });
        this.ring = new RecordPool(config.getQueueCapacity());
        this.hasher = DomainHasher.FACTORY.loadOrCreateSalt(config.getDir());
        this.suppressor = new EventSuppressor(config.getBurst(), config.getDripIntervalMs(), config.getBucketRefillAfterQuietMs());
        this.writer = new AsyncLogWriter(config, ring, segments, clock, deadlines, this::account);
    }

    /** Loads the ring state, opens cur.log and starts the writer thread. */
    public final void start() {
        state.load();
        segments.open();
        dayRoll.start(clock.now());
        writer.start();
    }

    /**
     * Logs the start record and the process exits recorded since the last run (newest ten at most),
     * then remembers the newest exit time so each exit is logged once.
     */
    public final void attach(Context context) {
        AppLog.log(Tag.RING, LogEvent.LOG_STATE, "ev", "start", "ver", version, "label", label,
                "fmt", format.getVersion(), "boot", state.getBootId());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        List<AnrUtilsKt.AnrRecord> records = new ArrayList<>();
        for (ApplicationExitInfo info : am.getHistoricalProcessExitReasons(null, 0, 0)) {
            Pair<String, Boolean> frame = info.getReason() == ApplicationExitInfo.REASON_ANR ? mainThreadFrame(info) : null;
            records.add(new AnrUtilsKt.AnrRecord(info.getTimestamp(), info.getPid(), String.valueOf(info.getProcessName()),
                    String.valueOf(info.getReason()), info.getStatus(), info.getImportance(), info.getPss(), info.getRss(),
                    frame != null ? frame.getFirst() : null, frame != null && frame.getSecond()));
        }
        List<AnrUtilsKt.AnrRecord> recent = AnrUtilsKt.topRecent(records, state.getExitHwm());
        for (AnrUtilsKt.AnrRecord r : recent) {
            AppLog.log(Tag.PROC, LogEvent.EXIT_PREV, "proc", AnrUtilsKt.resolveProcessTag(r.getProcessName(), context.getPackageName()),
                    "reason", r.getReason(), "status", r.getStatus(), "imp", r.getImportance(), "pss_kb", r.getPssKb(),
                    "rss_kb", r.getRssKb(), "at", r.getTimestampMs(), "frame", r.getAnrTopFrame(), "waiting", r.isAnrWaiting() ? "1" : "0");
        }
        state.setExitHwm(AnrUtilsKt.maxTimestamp(recent, state.getExitHwm()));
        state.save();
    }

    private static Pair<String, Boolean> mainThreadFrame(ApplicationExitInfo info) {
        try (InputStream in = info.getTraceInputStream()) {
            return in != null ? AnrUtilsKt.extractMainThreadFrame(new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8)) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public final void setSampleProvider(Function0<MemoryWindow.Sample> provider) {
        this.sampleProvider = provider;
    }

    /** Counts an onTrimMemory call into the current memory window. */
    public final void trim() {
        memoryWindow.addTrim();
    }

    @Override
    public boolean accept(LogRecord rec) {
        if (!suppressor.allow(rec.logger, rec.timeMs)) {
            return false;
        }
        dayRoll.record(rec.logger);
        return ring.offer(rec);
    }

    /** Writes every queued record to cur.log; waits at most timeoutMs for the writer. */
    public final void flush(long timeoutMs) {
        writer.flushAndWait(timeoutMs);
    }

    /** Runs on the writer thread after each rotation and every 15 minutes. */
    private Unit account() {
        long now = clock.now();
        Function0<MemoryWindow.Sample> provider = sampleProvider;
        MemoryWindow.Sample sample = provider != null ? provider.invoke() : null;
        if (sample != null) {
            memoryWindow.addSample(sample, now);
        }
        if (memoryWindow.isDue(now)) {
            MemoryWindow.RolledSummary s = memoryWindow.roll(now, clock.elapsedMs());
            AppLog.log(Tag.RES, LogEvent.MEM_BAND, "ev", "rollup", "win_h", s.getWindowHours(), "n", s.getSamples(),
                    "avail_min", s.getAvailMin(), "avail_max", s.getAvailMax(), "avail_mean", s.getAvailMean(), "pss", s.getPss(),
                    "dalvik", s.getDalvik(), "native", s.getNativeMb(), "gfx", s.getGfx(), "d_pss", s.getDPss(), "d_gfx", s.getDGfx(),
                    "trims", s.getTrims(), "up_h", s.getUpHours());
        }
        if (dayRoll.isDue(now)) {
            List<Object> kv = new ArrayList<>();
            for (Pair<String, Long> count : dayRoll.snapshotAndReset(now)) {
                kv.add(count.getFirst());
                kv.add(count.getSecond());
            }
            AppLog.log(Tag.RING, LogEvent.LOG_STATE, kv.toArray());
        }
        for (Object item : suppressor.drainSuppressed()) {
            EventSuppressor.SuppressedEvent e = (EventSuppressor.SuppressedEvent) item;
            AppLog.log(Tag.RING, LogEvent.LOG_STATE, "ev", "suppressed", "what", e.getEvent().getName(), "n", e.getCount(),
                    "first", e.getFirstMs(), "last", e.getLastMs());
        }
        return Unit.INSTANCE;
    }

    public final DomainHasher getHasher() {
        return hasher;
    }

    public final LogDeadlines getDeadlines() {
        return deadlines;
    }

    public final LogRotator getSegments() {
        return segments;
    }
}
