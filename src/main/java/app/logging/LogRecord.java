/*
 * Mutable, reusable log record holding an event, tag, level, timestamp, sequence number and up to
 * 20 key/value fields in parallel arrays. Each field slot stores either a long or a string, chosen
 * by longFlags, and count says how many slots are live. copyFrom and clear let pooled instances be
 * refilled and reset without allocating.
 */
package app.logging;

import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LogRecord {
    public static final LogRecordCompanion COMPANION = new LogRecordCompanion(null);
    /**
     * Number of live field slots, from 0 to 20; slots at or beyond it are ignored by copyFrom,
     * clear and the formatter.
     */
    public int count;
    public final String[] keys = new String[20];
    public final long[] longValues = new long[20];
    public final boolean[] longFlags = new boolean[20];
    public final String[] stringValues = new String[20];
    public Level level = Level.NOTICE;
    public LogEvent logger;
    public long sequence;
    public Tag tag;
    public long timeMs;

    public static final class LogRecordCompanion {
        public LogRecordCompanion(DefaultConstructorMarker marker) {
            this();
        }

        private LogRecordCompanion() {
        }
    }

    /**
     * Copies only the first src.count slots. Slots beyond that keep stale data but stay hidden,
     * because count is replaced too.
     */
    public final void copyFrom(LogRecord src) {
        Intrinsics.checkNotNullParameter(src, "src");
        this.logger = src.logger;
        this.tag = src.tag;
        this.level = src.level;
        this.timeMs = src.timeMs;
        this.sequence = src.sequence;
        this.count = src.count;
        int i = 0;
        int n = src.count;
        while (i < n) {
            this.keys[i] = src.keys[i];
            this.stringValues[i] = src.stringValues[i];
            this.longValues[i] = src.longValues[i];
            this.longFlags[i] = src.longFlags[i];
            i++;
        }
    }

    /**
     * Silently ignores the field once 20 are stored, so a 21st putLong changes nothing.
     */
    public final void putLong(String k, long v) {
        Intrinsics.checkNotNullParameter(k, "k");
        int i = this.count;
        if (i >= 20) {
            return;
        }
        this.keys[i] = k;
        this.longValues[i] = v;
        this.longFlags[i] = true;
        this.count = i + 1;
    }

    /**
     * v may be null; RecordFormatter then writes an empty value for this key.
     */
    public final void putString(String k, String v) {
        Intrinsics.checkNotNullParameter(k, "k");
        int i = this.count;
        if (i >= 20) {
            return;
        }
        this.keys[i] = k;
        this.stringValues[i] = v;
        this.longFlags[i] = false;
        this.count = i + 1;
    }

    /**
     * Resets to the state of a fresh instance with level NOTICE. longValues are left as they are,
     * since longFlags is reset to false and count to 0.
     */
    public final void clear() {
        this.logger = null;
        this.tag = null;
        this.level = Level.NOTICE;
        this.timeMs = 0L;
        this.sequence = 0L;
        int i = 0;
        int n = this.count;
        while (i < n) {
            this.keys[i] = null;
            this.stringValues[i] = null;
            this.longFlags[i] = false;
            i++;
        }
        this.count = 0;
    }
}
