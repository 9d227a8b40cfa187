/*
 * Gates, builds and dispatches structured log events for the whole process through static entry
 * points that share one set of volatile settings. Each typed or varargs log method runs the same
 * pipeline: it returns early unless logging is enabled, not muted, the tier is allowed and the
 * level meets the minimum; it then refills the calling thread's pooled LogRecord with event, tag,
 * level, clock time, a global sequence number and the fields; it mirrors the record to Android's
 * log when a session id is set, then hands it to the sink and counts rejections per level.
 * configure must run first, because until it installs a sink other than AcceptAll the enabled flag
 * stays false and the log, loop, usage, arm and isEnabledFor calls return early. Usage tracking,
 * deadlines and domain hashing reach their helpers only through the sink when it is a FileSink,
 * and do nothing or return null or false otherwise.
 */
package com.melrizo.optlog;

import app.logging.AcceptAll;
import app.logging.Clock;
import app.logging.LogConfig;
import app.logging.LogDeadlines;
import app.logging.LogRecord;
import app.logging.RecordFilter;
import app.logging.RecordFormatter;
import app.logging.SystemClock;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.NoWhenBranchMatchedException;

/**
 * Process-wide structured logger.
 *
 * Callers pass a tag together with the event. Each accepted event is written
 * into a thread-local pooled LogRecord and handed to the configured sink; when
 * a session id is set, the record is also mirrored to Android's log.
 *
 * Two tiers: DEFAULT events always pass the tier filter. RAISED events pass
 * only while the global tier is RAISED.
 */
public final class AppLog {

    /**
     * Single instance used by every static method to reach the private instance methods emit and
     * allowsTier; it holds no state of its own because all fields are static.
     */
    public static final AppLog instance = new AppLog();

    private AppLog() {}

    /**
     * Tier gate read by allowsTier on every log call; while it stays DEFAULT, events whose own
     * tier is RAISED are rejected before a record is built.
     */
    private static volatile Tier tier = Tier.DEFAULT;
    /**
     * Destination for every accepted record, starting as the AcceptAll placeholder; the
     * FileSink-dependent helpers cast this value, so swapping it through configure also swaps
     * which hasher and deadlines they reach.
     */
    private static volatile RecordFilter sink = AcceptAll.INSTANCE;

    /**
     * Process-wide counter; incrementAndGet means the first record built gets 1, and a number is
     * used up even when the sink later rejects that record, so gaps in the sequence seen by a sink
     * can mean drops.
     */
    private static final AtomicLong sequence = new AtomicLong(0);

    /**
     * One reusable LogRecord per thread so logging allocates no record per call; the same object
     * is cleared and refilled by the thread's next log call, so a sink that needs the data after
     * accept returns must copy it.
     */
    private static final ThreadLocal<LogRecord> recordPool = new ThreadLocal<LogRecord>() {
        @Override protected LogRecord initialValue() {
            return new LogRecord();
        }
    };

    // Per-level count of records the sink did not accept.
    public static final long[] droppedCounts = new long[Level.values().length];

    /**
     * Master switch, false until configure runs; configure derives it from the sink, so it is true
     * exactly when the installed sink is not AcceptAll.INSTANCE. The log methods, reportLoop,
     * clearLoop, recordUsage, arm and isEnabledFor all check it; disarm does not.
     */
    private static volatile boolean enabled;

    /**
     * Checked by every log method right after the enabled flag; while true, records are neither
     * mirrored nor offered to the sink, and the drop counters are not touched.
     */
    private static volatile boolean muted;

    /**
     * Severity floor compared with getSeverity() on every log call; an event whose level scores
     * lower than NOTICE is discarded before any record work and is not counted in droppedCounts.
     */
    private static volatile Level minLevel = Level.NOTICE;

    /**
     * Null until configure; emit reads it only for the app tag and falls back to '?' while it is
     * null.
     */
    private static volatile LogConfig config;

    /**
     * Time source for record timestamps, loop tracking and usage and deadline times; configure
     * replaces it, and the two-argument configure resets it to the system clock.
     */
    private static volatile Clock clock = SystemClock.INSTANCE;

    /**
     * When non-null, every accepted record is also written to Android's log using this value as
     * the log tag; setting it back to null stops the mirroring without affecting the sink.
     */
    private static volatile String sessionId;

    /**
     * Shared detector fed by reportLoop and reset by clearLoop; both calls hand it the subject and
     * key, and reportLoop also supplies the current clock time.
     */
    private static final LoopDetect loopDetect = new LoopDetect(0, 0L, 3, null);

    // Default-argument bridge: bit 0x2 of dv replaces the key with "".
    public static boolean isEnabledDefault(LogEvent e, String key, int dv, Object dr) {
        // isEnabled calls this with dv 2 so its null key becomes "" before isEnabledFor's non-null
        // key check runs; with dv 0 the given key is passed through unchanged.
        String keyRef = (dv & 0x2) != 0 ? "" : key;
        return AppLog.isEnabledFor(e, keyRef);
    }

    /**
     * Returns null in three cases: value is null, the sink is not a FileSink, or that FileSink has
     * no hasher. Only when all three are avoided is the pair hashed by the sink's hasher, so
     * callers must handle null even for non-null input.
     */
    public static final String domainHmac(String domain, String value) {
        Intrinsics.checkNotNullParameter(domain, "domain");
        if (value == null) { return null; }
        RecordFilter current = sink;
        // The sink is read once into a local so the instanceof test and the cast see the same
        // object even if configure swaps the sink concurrently.
        FileSink fileSink = current instanceof FileSink ? (FileSink) current : null;
        DomainHasher hasher = fileSink != null ? fileSink.getHasher() : null;
        return hasher != null ? hasher.hmacHex(domain, value) : null;
    }

    /**
     * Two-argument form; it passes dv 4 so configureDefaults substitutes the system clock for the
     * null clock argument.
     */
    public static final void configure(LogConfig cfg,
                                       RecordFilter newSink) {
        Intrinsics.checkNotNullParameter(cfg, "cfg");
        Intrinsics.checkNotNullParameter(newSink, "newSink");
        AppLog.configureDefaults(cfg, newSink, null, 4, null);
    }

    public static final void configure(LogConfig cfg,
                                       RecordFilter newSink,
                                       Clock newClocks) {
        Intrinsics.checkNotNullParameter(cfg, "cfg");
        Intrinsics.checkNotNullParameter(newSink, "newSink");
        Intrinsics.checkNotNullParameter(newClocks, "newClocks");
        // Writes go config, sink, clock, then enabled; since all four fields are volatile, a
        // thread that reads enabled as true after this runs also sees the new config, sink and
        // clock.
        AppLog.config = cfg;
        AppLog.sink = newSink;
        AppLog.clock = newClocks;
        // Reference comparison: installing AcceptAll.INSTANCE itself turns logging off, while any
        // other sink, including one that accepts everything, turns it on.
        AppLog.enabled = newSink != AcceptAll.INSTANCE;
    }

    // Default-argument bridge: bit 0x4 of dv replaces the clock with the system clock.
    public static void configureDefaults(LogConfig cfg, RecordFilter newSink, Clock clock, int dv, Object dr) {
        // Bit 0x4 selects the system clock and ignores the clock argument, which may then be null;
        // without the bit the given clock is used as is.
        Clock clockRef = (dv & 0x4) != 0 ? (Clock) SystemClock.INSTANCE : clock;
        AppLog.configure(cfg, newSink, clockRef);
    }

    /**
     * Logs one string field at the event's own level. Keys are null-checked but values are not, so
     * v0 may be null and is passed to putString as such.
     */
    public static final void logStr(Tag tag, LogEvent e, String k0, String v0) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(k0, "k0");
        AppLog app = AppLog.instance;
        Level level = e.level();
        // The four gates run in this order and any one failing returns before the pooled record is
        // touched; for example with minLevel NOTICE, an event whose level scores below NOTICE's
        // severity leaves no record and no drop count.
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        // Required because the record is reused: without clearing, fields from this thread's
        // previous call would leak into this record.
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        // The clock is read before the sequence is taken, so across threads the sequence order and
        // the timeMs order of records can differ.
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        String session = AppLog.sessionId;
        // sessionId is read once into a local so a concurrent setSessionId cannot make the null
        // check and the emit call see different values. Mirroring runs before the sink sees the
        // record, so a record the sink rejects still appears in Android's log.
        if (session != null) {
            app.emit(session, record);
        }
        // A false return from the sink is counted against the record's level, indexed by ordinal;
        // for example, a rejected WARN record adds 1 to droppedCounts[Level.WARN.ordinal()].
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            // The lock on the array makes the read-increment-write of the long slot atomic across
            // threads; a plain ++ on a shared long array element would lose updates.
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Same pipeline as logStr; the long field is added after the string one, so a formatter that
     * keeps insertion order sees k0 then k1.
     */
    public static final void logStrLong(Tag tag, LogEvent e, String k0, String v0, String k1, long v1) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        AppLog app = AppLog.instance;
        Level level = e.level();
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putLong(k1, v1);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Same pipeline as logStr with one string and two long fields in parameter order; reportLoop
     * uses this overload for its loop reports.
     */
    public static final void logStrLongLong(Tag tag, LogEvent e, String k0, String v0, String k1, long v1, String k2, long v2) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        AppLog app = AppLog.instance;
        Level level = e.level();
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putLong(k1, v1);
        record.putLong(k2, v2);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Same pipeline as logStr with two string fields, either value of which may be null.
     */
    public static final void logStrStr(Tag tag, LogEvent e, String k0, String v0, String k1, String v1) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        AppLog app = AppLog.instance;
        Level level = e.level();
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Same pipeline as logStr; fields are added as string, string, long in parameter order.
     */
    public static final void logStrStrLong(Tag tag, LogEvent e, String k0, String v0, String k1, String v1, String k2, long v2) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        AppLog app = AppLog.instance;
        Level level = e.level();
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        record.putLong(k2, v2);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Same pipeline as logStr with two strings followed by two longs, each key checked for null
     * before any gate runs.
     */
    public static final void logStrStrLongLong(Tag tag, LogEvent e, String k0, String v0, String k1, String v1, String k2, long v2, String k3, long v3) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        Intrinsics.checkNotNullParameter(k3, "k3");
        AppLog app = AppLog.instance;
        Level level = e.level();
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        record.putLong(k2, v2);
        record.putLong(k3, v3);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Same pipeline as logStr with three string fields in parameter order.
     */
    public static final void logStrStrStr(Tag tag, LogEvent e, String k0, String v0, String k1, String v1, String k2, String v2) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        AppLog app = AppLog.instance;
        Level level = e.level();
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        record.putString(k2, v2);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Same pipeline as logStr; three string fields then one long field.
     */
    public static final void logStrStrStrLong(Tag tag, LogEvent e, String k0, String v0, String k1, String v1, String k2, String v2, String k3, long v3) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        Intrinsics.checkNotNullParameter(k3, "k3");
        AppLog app = AppLog.instance;
        Level level = e.level();
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putLong(k3, v3);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Same pipeline as logStr with four string fields, the widest fixed-arity overload that keeps
     * the event's own level.
     */
    public static final void logStrStrStrStr(Tag tag, LogEvent e, String k0, String v0, String k1, String v1, String k2, String v2, String k3, String v3) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        Intrinsics.checkNotNullParameter(k3, "k3");
        AppLog app = AppLog.instance;
        Level level = e.level();
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putString(k3, v3);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Feeds the shared loop detector and, when it reports, logs a LOOP_DETECT record under
     * Tag.PROC with the subject label as subj, the count as n and the window as win_s.
     */
    public static final void reportLoop(LoopDetect.Subject subject, String key) {
        Intrinsics.checkNotNullParameter(subject, "subject");
        Intrinsics.checkNotNullParameter(key, "key");
        if (!AppLog.enabled) { return; }
        // A null report means the detector has nothing to announce for this call, so nothing is
        // logged.
        LoopDetect.Report report = AppLog.loopDetect.track(subject, key, AppLog.clock.now());
        if (report == null) { return; }
        // Goes through logStrLongLong, so the muted flag, tier and minimum level all apply to the
        // loop record; a report can be produced by the detector yet filtered out here.
        AppLog.logStrLongLong(Tag.PROC, LogEvent.LOOP_DETECT, "subj", report.getSubject().getLabel(), "n", report.getCount(), "win_s", report.getWindowSec());
    }

    /**
     * Resets the detector's tracking for this subject and key; skipped entirely while logging is
     * disabled, so nothing is cleared then.
     */
    public static final void clearLoop(LoopDetect.Subject subject, String key) {
        Intrinsics.checkNotNullParameter(subject, "subject");
        Intrinsics.checkNotNullParameter(key, "key");
        if (!AppLog.enabled) { return; }
        AppLog.loopDetect.clear(subject, key);
    }

    /**
     * Formats the record into one line and writes it to Android's log with tag set to the session
     * id passed in by the log methods. A 160-character initial capacity is given to the builder,
     * and formatRecord receives the app tag and 0 as its last argument.
     */
    private final void emit(String tag, LogRecord record) {
        StringBuilder sb = new StringBuilder(160);
        LogConfig cfg = AppLog.config;
        // Falls back to '?' when configure has not yet stored a config.
        char appTag = cfg != null ? cfg.getAppTag() : '?';
        RecordFormatter.formatRecord(sb, record, appTag, 0);
        String line = sb.toString();
        Intrinsics.checkNotNullExpressionValue(line, "toString(...)");
        // Maps ERROR, WARN, NOTICE and DEBUG to Log.e, Log.w, Log.i and Log.d. Any other Level
        // constant throws NoWhenBranchMatchedException, which propagates out of the calling log
        // method before the sink sees the record.
        switch (record.level) {
            case ERROR:
                Log.e(tag, line);
                return;
            case WARN:
                Log.w(tag, line);
                return;
            case NOTICE:
                Log.i(tag, line);
                return;
            case DEBUG:
                Log.d(tag, line);
                return;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final void setSessionId(String v) {
        sessionId = v;
    }

    /**
     * Static access to the private tier check for code that holds an AppLog instance; it applies
     * the same rule as the log methods.
     */
    public static final boolean tierAllowed(AppLog app, LogEvent e) {
        return app.allowsTier(e);
    }

    public static final Clock getClock() {
        return clock;
    }

    public static final boolean isLoggingEnabled() {
        return enabled;
    }

    public static final String getSessionId() {
        return sessionId;
    }

    public static final Level getMinLevel() {
        return minLevel;
    }

    /**
     * Exposes the pool itself; a caller that takes the current thread's record shares it with that
     * thread's next log call, which clears it.
     */
    public static final ThreadLocal<LogRecord> getRecordPool() {
        return recordPool;
    }

    /**
     * Exposes the live counter, so any increment made through it also shifts the numbers later log
     * records receive.
     */
    public static final AtomicLong getSequence() {
        return sequence;
    }

    public static final RecordFilter getSink() {
        return sink;
    }

    public static final boolean isMuted() {
        return muted;
    }

    /**
     * Static access to the private emit; the tag argument becomes the Android log tag and is not
     * checked for null here.
     */
    public static final void emitTo(AppLog app, String tag, LogRecord record) {
        app.emit(tag, record);
    }

    /**
     * Passes when the global tier is RAISED, or when the event's own tier is DEFAULT. Worked
     * cases: global DEFAULT with event RAISED fails; global RAISED with event RAISED passes.
     */
    private final boolean allowsTier(LogEvent e) {
        return tier == Tier.RAISED || e.tier() == Tier.DEFAULT;
    }

    /**
     * Key-less form; it passes dv 4 so the null key becomes "" before recordUsage's key check.
     */
    public static final void recordUsageDefault(LogEvent e, long windowSeconds) {
        Intrinsics.checkNotNullParameter(e, "e");
        AppLog.recordUsageDefaults(e, windowSeconds, (String) null, 4, (Object) null);
    }

    /**
     * Records a use of the event under key with the given window at the current clock time. It
     * does nothing while disabled or when the sink is not a FileSink with deadlines, so it never
     * fails for a missing sink.
     */
    public static final void recordUsage(LogEvent e, long windowSeconds, String key) {
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(key, "key");
        if (!AppLog.enabled) { return; }
        RecordFilter current = sink;
        FileSink fileSink = current instanceof FileSink ? (FileSink) current : null;
        LogDeadlines deadlines = fileSink != null ? fileSink.getDeadlines() : null;
        if (deadlines != null) {
            deadlines.record(e, key, windowSeconds, clock.now());
        }
    }

    // Default-argument bridge: bit 0x4 of dv replaces the key with "".
    public static void recordUsageDefaults(LogEvent e, long windowSeconds, String key, int dv, Object dr) {
        // Only bit 4 is tested; the key passed in is used as given when the bit is clear.
        if ((dv & 4) != 0) {
            key = "";
        }
        recordUsage(e, windowSeconds, key);
    }

    /**
     * Same pipeline as logStr, but the severity comes from the caller instead of e.level(), so one
     * event can be logged at another level; the tier check still uses the event's own tier, and
     * the level also picks the Android priority and the drop counter slot.
     */
    public static final void logLevelStr(Tag tag, LogEvent e, Level level, String k0, String v0) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(k0, "k0");
        AppLog app = AppLog.instance;
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Caller-chosen level variant with one string and one long field in parameter order.
     */
    public static final void logLevelStrLong(Tag tag, LogEvent e, Level level, String k0, String v0, String k1, long v1) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        AppLog app = AppLog.instance;
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putLong(k1, v1);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Caller-chosen level variant with one string and two long fields.
     */
    public static final void logLevelStrLongLong(Tag tag, LogEvent e, Level level, String k0, String v0, String k1, long v1, String k2, long v2) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        AppLog app = AppLog.instance;
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putLong(k1, v1);
        record.putLong(k2, v2);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Caller-chosen level variant with two string fields.
     */
    public static final void logLevelStrStr(Tag tag, LogEvent e, Level level, String k0, String v0, String k1, String v1) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        AppLog app = AppLog.instance;
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Caller-chosen level variant; fields go string, string, long.
     */
    public static final void logLevelStrStrLong(Tag tag, LogEvent e, Level level, String k0, String v0, String k1, String v1, String k2, long v2) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        AppLog app = AppLog.instance;
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        record.putLong(k2, v2);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Caller-chosen level variant with two strings then two longs.
     */
    public static final void logLevelStrStrLongLong(Tag tag, LogEvent e, Level level, String k0, String v0, String k1, String v1, String k2, long v2, String k3, long v3) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        Intrinsics.checkNotNullParameter(k3, "k3");
        AppLog app = AppLog.instance;
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        record.putLong(k2, v2);
        record.putLong(k3, v3);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Caller-chosen level variant with three string fields.
     */
    public static final void logLevelStrStrStr(Tag tag, LogEvent e, Level level, String k0, String v0, String k1, String v1, String k2, String v2) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        AppLog app = AppLog.instance;
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        record.putString(k2, v2);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Caller-chosen level variant with three strings then one long.
     */
    public static final void logLevelStrStrStrLong(Tag tag, LogEvent e, Level level, String k0, String v0, String k1, String v1, String k2, String v2, String k3, long v3) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        Intrinsics.checkNotNullParameter(k3, "k3");
        AppLog app = AppLog.instance;
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putLong(k3, v3);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Caller-chosen level variant with four string fields, the widest fixed-arity overload.
     */
    public static final void logLevelStrStrStrStr(Tag tag, LogEvent e, Level level, String k0, String v0, String k1, String v1, String k2, String v2, String k3, String v3) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(k0, "k0");
        Intrinsics.checkNotNullParameter(k1, "k1");
        Intrinsics.checkNotNullParameter(k2, "k2");
        Intrinsics.checkNotNullParameter(k3, "k3");
        AppLog app = AppLog.instance;
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        record.putString(k0, v0);
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putString(k3, v3);
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * General form used by log, debug, info, warn and error: it takes alternating keys and values
     * after the same gates, so the array is only walked when the record will actually be built.
     */
    public static final void logLevelVarargs(Tag tag, LogEvent e, Level level, Object... kv) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(kv, "kv");
        AppLog app = AppLog.instance;
        if (!AppLog.isLoggingEnabled() || AppLog.isMuted() || !app.allowsTier(e) || level.getSeverity() < AppLog.minLevel.getSeverity()) { return; }
        LogRecord record = AppLog.recordPool.get();
        Intrinsics.checkNotNull(record);
        record.clear();
        record.logger = e;
        record.tag = tag;
        record.level = level;
        record.timeMs = AppLog.clock.now();
        long seq = AppLog.sequence.incrementAndGet();
        record.sequence = seq;
        // Key/value pairs; stops at the first non-String key.
        int i = 0;
        // Walks pairs while both a key and its value exist; an odd trailing element is ignored.
        // Example: ("a", 1, "b", "x", 5) adds a=1 as a long and b="x" as a string, then stops
        // because index 4 has no partner.
        while (i + 1 < kv.length) {
            String k = kv[i] instanceof String ? (String) kv[i] : null;
            // A non-String or null key ends parsing, and later pairs are dropped; ("a", 1, 2, "b")
            // keeps only a.
            if (k == null) { break; }
            Object v = kv[i + 1];
            // Long and Integer values become long fields, Integer widened without loss; other
            // numbers such as Short or Double, and all other objects, are stored through toString
            // as strings, and a null value is stored as a null string.
            if (v instanceof Long) {
                record.putLong(k, ((Number) v).longValue());
            } else if (v instanceof Integer) {
                record.putLong(k, ((Number) v).intValue());
            } else {
                record.putString(k, v != null ? v.toString() : null);
            }
            i += 2;
        }
        String session = AppLog.sessionId;
        if (session != null) {
            app.emit(session, record);
        }
        if (!AppLog.sink.accept(record)) {
            int ord = level.ordinal();
            synchronized (droppedCounts) { droppedCounts[ord]++; }
        }
    }

    /**
     * Alternating keys and values at the event's own level; see logLevelVarargs.
     */
    public static final void log(Tag tag, LogEvent e, Object... kv) {
        // The level is read from e here, before logLevelVarargs runs its own parameter checks.
        AppLog.logLevelVarargs(tag, e, e.level(), kv);
    }

    public static final void log(Tag tag, LogEvent e, Level level, Object... kv) {
        // Same as logLevelVarargs; the overload exists so callers can use the shorter name with an
        // explicit level.
        AppLog.logLevelVarargs(tag, e, level, kv);
    }

    public static final void debug(Tag tag, LogEvent e, Object... kv) {
        // Forces DEBUG regardless of the event's own level; the minimum-level gate still applies,
        // so these records drop whenever DEBUG scores below minLevel.
        AppLog.logLevelVarargs(tag, e, Level.DEBUG, kv);
    }

    public static final void info(Tag tag, LogEvent e, Object... kv) {
        // Forces NOTICE, which equals the initial minimum level, so these records pass the level
        // gate unless minLevel is raised.
        AppLog.logLevelVarargs(tag, e, Level.NOTICE, kv);
    }

    public static final void warn(Tag tag, LogEvent e, Object... kv) {
        // Forces WARN for the event; the tier of the event still decides whether it passes.
        AppLog.logLevelVarargs(tag, e, Level.WARN, kv);
    }

    public static final void error(Tag tag, LogEvent e, Object... kv) {
        // Forces ERROR; the record is mirrored with Log.e when a session id is set.
        AppLog.logLevelVarargs(tag, e, Level.ERROR, kv);
    }

    /**
     * Arms a deadline: unless disarm comes first, the event is logged once afterMs from now.
     * Like recordUsage, this needs a FileSink with deadlines.
     */
    public static final void arm(LogEvent e, long afterMs) {
        // The deadline handed over is an absolute clock time: with now at 10000 and afterMs 5000,
        // the event is armed for 15000.
        if (!AppLog.enabled) { return; }
        RecordFilter current = sink;
        // Without a FileSink, or with one that has no deadlines, arming is silently skipped.
        LogDeadlines deadlines = current instanceof FileSink ? ((FileSink) current).getDeadlines() : null;
        if (deadlines != null) {
            deadlines.arm(e, clock.now() + afterMs);
        }
    }

    /**
     * Unlike arm it does not check the enabled flag; it acts whenever the current sink is a
     * FileSink with deadlines.
     */
    public static final void disarm(LogEvent e) {
        RecordFilter current = sink;
        LogDeadlines deadlines = current instanceof FileSink ? ((FileSink) current).getDeadlines() : null;
        if (deadlines != null) {
            deadlines.disarm(e);
        }
    }

    public static final boolean isEnabled(LogEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        // Passes null for the key with dv 2, so the check runs under the "" key rather than a
        // caller-specific one.
        return AppLog.isEnabledDefault(e, (String) null, 2, (Object) null);
    }

    public static final boolean isEnabledFor(LogEvent e, String key) {
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(key, "key");
        // Returns false while disabled, and also when the sink is any sink other than a FileSink
        // with deadlines, even though the log methods would still write records to that sink.
        if (!AppLog.enabled) { return false; }
        RecordFilter current = sink;
        FileSink fileSink = current instanceof FileSink ? (FileSink) current : null;
        LogDeadlines deadlines = fileSink != null ? fileSink.getDeadlines() : null;
        if (deadlines != null) {
            // With deadlines present, the answer for this event and key comes entirely from them
            // and not from the level, tier or muted gates.
            return deadlines.allows(e, key);
        }
        return false;
    }

  }
