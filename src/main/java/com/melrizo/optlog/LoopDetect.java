package com.melrizo.optlog;

import kotlin.Unit;

import kotlin.enums.EnumEntries;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import kotlin.enums.EnumEntriesKt;

/**
 * Counts repeated events per (subject, key). A key is reported once when its count reaches
 * [maxCount]; its counter starts over after the key has been quiet for more than [windowMs].
 * All state is guarded by a single lock.
 */
public final class LoopDetect {
    public static final Companion Companion = new Companion(null);

    private final int maxCount;
    private final long windowMs;
    private final Object lock = new Object();
    private final HashMap<String, Stats> states = new HashMap<>();

    public LoopDetect(int maxCount, long windowMs) {
        this.maxCount = maxCount;
        this.windowMs = windowMs;
    }

    public LoopDetect(int maxCount, long windowMs, int defaults, DefaultConstructorMarker marker) {
        this((defaults & 1) != 0 ? 20 : maxCount, (defaults & 2) != 0 ? 1800000L : windowMs);
    }

    /**
     * Records one event and returns a report the first time the count reaches [maxCount], else null.
     */
    public final Report track(Subject subject, String key, long nowMs) {
        Intrinsics.checkNotNullParameter(subject, "subject");
        Intrinsics.checkNotNullParameter(key, "key");
        synchronized (lock) {
            String composite = subject.getLabel() + '\u0000' + key;
            Stats s = states.get(composite);
            if (s == null) {
                s = new Stats();
                states.put(composite, s);
            }
            if (s.getCount() > 0 && nowMs - s.getLastMs() > windowMs) {
                reset(s);
            }
            if (s.getCount() == 0) {
                s.setFirstMs(nowMs);
            }
            s.setCount(s.getCount() + 1);
            s.setLastMs(nowMs);
            if (s.getCount() >= maxCount && !s.isReported()) {
                s.setReported(true);
                return new Report(subject, key, s.getCount(), (s.getLastMs() - s.getFirstMs()) / ((long) 1000));
            }
            return null;
        }
    }

    public final void clear(Subject subject, String key) {
        Intrinsics.checkNotNullParameter(subject, "subject");
        Intrinsics.checkNotNullParameter(key, "key");
        synchronized (lock) {
            states.remove(subject.getLabel() + '\u0000' + key);
            Unit unit = Unit.INSTANCE;
        }
    }

    private final void reset(Stats stats) {
        stats.setCount(0);
        stats.setFirstMs(0L);
        stats.setLastMs(0L);
        stats.setReported(false);
    }

    private static final class Stats {
        private long firstMs;
        private long lastMs;
        private int count;
        private boolean reported;

        public final long getFirstMs() {
            return this.firstMs;
        }

        public final long getLastMs() {
            return this.lastMs;
        }

        public final int getCount() {
            return this.count;
        }

        public final boolean isReported() {
            return this.reported;
        }

        public final void setFirstMs(long firstMs) {
            this.firstMs = firstMs;
        }

        public final void setLastMs(long lastMs) {
            this.lastMs = lastMs;
        }

        public final void setCount(int count) {
            this.count = count;
        }

        public final void setReported(boolean reported) {
            this.reported = reported;
        }
    }

    public static final class Report {
        private final Subject subject;
        private final String key;
        private final int count;
        private final long windowSec;

        public Report(Subject subject, String key, int count, long windowSec) {
            Intrinsics.checkNotNullParameter(subject, "subject");
            Intrinsics.checkNotNullParameter(key, "key");
            this.subject = subject;
            this.key = key;
            this.count = count;
            this.windowSec = windowSec;
        }

        public final int getCount() {
            return this.count;
        }

        public final Subject getSubject() {
            return this.subject;
        }

        public final long getWindowSec() {
            return this.windowSec;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Report)) {
                return false;
            }
            Report report = (Report) other;
            if (this.subject != report.subject) {
                return false;
            }
            if (!Intrinsics.areEqual(this.key, report.key)) {
                return false;
            }
            if (this.count != report.count) {
                return false;
            }
            if (this.windowSec != report.windowSec) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return (((((this.subject.hashCode() * 31) + this.key.hashCode()) * 31) + Integer.hashCode(this.count)) * 31) + Long.hashCode(this.windowSec);
        }

        @Override
        public String toString() {
            return "Report(subject=" + this.subject + ", key=" + this.key + ", count=" + this.count + ", windowSec=" + this.windowSec + ")";
        }
    }

    /** Event source; its label prefixes the tracking key. */
    public enum Subject {
        DECODER("pb.dec"),
        DOWNLOAD("dl"),
        YT_PROBE("yt.probe"),
        YT_RESOLVE("yt.resolve"),
        DASH_PROBE("dash.probe"),
        BGM_QUEUE("bgm.queue"),
        API("api"),
        BLE_ADV("ble.adv");

        private static final EnumEntries<Subject> entries = EnumEntriesKt.enumEntries(values());

        private final String label;

        Subject(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return label;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
