/*
 * Gives pure helpers for process-exit records and ANR thread dumps. AnrRecord is an immutable
 * value holding one exit's fields, with equality over all of them. topRecent filters records to
 * those after a cutoff and orders them by time; maxTimestamp reads the newest time from such a
 * list and falls back to a caller value when it is empty. resolveProcessTag shortens a process
 * name to a tag, and extractMainThreadFrame scans dump text line by line for the first frame of
 * the main thread. All helpers are static and share no mutable state.
 */
package com.melrizo.optlog;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import kotlin.TuplesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;

import kotlin.comparisons.ComparisonsKt;

/** Helpers for recent process-exit records and ANR thread dumps. */
public final class AnrUtilsKt {
    /**
     * Singleton holder; every helper is static, so it carries no state.
     */
    public static final AnrUtilsKt INSTANCE = new AnrUtilsKt();

    /** One recorded process exit. */
    public static final class AnrRecord {
        private final long timestampMs;
        private final int pid;
        private final String processName;
        private final String reason;
        private final int status;
        private final int importance;
        private final long pssKb;
        private final long rssKb;
        /** Top main-thread frame of an ANR as "Class.method", or null. */
        private final String anrTopFrame;
        /** True when the main thread was Blocked, Waiting or Sleeping. */
        private final boolean anrWaiting;

        /**
         * processName and reason are checked non-null, while anrTopFrame may be null when no
         * main-thread frame was found.
         */
        public AnrRecord(long timestampMs, int pid, String processName, String reason, int status, int importance,
                long pssKb, long rssKb, String anrTopFrame, boolean anrWaiting) {
            Intrinsics.checkNotNullParameter(processName, "processName");
            Intrinsics.checkNotNullParameter(reason, "reason");
            this.timestampMs = timestampMs;
            this.pid = pid;
            this.processName = processName;
            this.reason = reason;
            this.status = status;
            this.importance = importance;
            this.pssKb = pssKb;
            this.rssKb = rssKb;
            this.anrTopFrame = anrTopFrame;
            this.anrWaiting = anrWaiting;
        }

        public final String getAnrTopFrame() {
            return this.anrTopFrame;
        }

        public final boolean isAnrWaiting() {
            return this.anrWaiting;
        }

        public final int getImportance() {
            return this.importance;
        }

        public final int getPid() {
            return this.pid;
        }

        public final String getProcessName() {
            return this.processName;
        }

        public final long getPssKb() {
            return this.pssKb;
        }

        public final String getReason() {
            return this.reason;
        }

        public final long getRssKb() {
            return this.rssKb;
        }

        public final int getStatus() {
            return this.status;
        }

        public final long getTimestampMs() {
            return this.timestampMs;
        }

        @Override
        public boolean equals(Object other) {
            // Compares every field; the String fields go through areEqual, which also treats two
            // null anrTopFrame values as equal.
            if (this == other) {
                return true;
            }
            if (!(other instanceof AnrRecord)) {
                return false;
            }
            AnrRecord anrRecord = (AnrRecord) other;
            if (this.timestampMs != anrRecord.timestampMs) {
                return false;
            }
            if (this.pid != anrRecord.pid) {
                return false;
            }
            if (!Intrinsics.areEqual(this.processName, anrRecord.processName)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.reason, anrRecord.reason)) {
                return false;
            }
            if (this.status != anrRecord.status) {
                return false;
            }
            if (this.importance != anrRecord.importance) {
                return false;
            }
            if (this.pssKb != anrRecord.pssKb) {
                return false;
            }
            if (this.rssKb != anrRecord.rssKb) {
                return false;
            }
            if (!Intrinsics.areEqual(this.anrTopFrame, anrRecord.anrTopFrame)) {
                return false;
            }
            if (this.anrWaiting != anrRecord.anrWaiting) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the fields in declaration order with factor 31, and a null anrTopFrame adds 0;
            // any field added to equals must be added here too.
            int result = ((((((((((((Long.hashCode(this.timestampMs) * 31) + this.pid) * 31) + this.processName.hashCode()) * 31) + this.reason.hashCode()) * 31) + this.status) * 31) + this.importance) * 31) + Long.hashCode(this.pssKb)) * 31;
            result = ((result + Long.hashCode(this.rssKb)) * 31) + (this.anrTopFrame == null ? 0 : this.anrTopFrame.hashCode());
            return (result * 31) + Boolean.hashCode(this.anrWaiting);
        }

        @Override
        public String toString() {
            // The text starts with "Record(" rather than the class name.
            return "Record(timestampMs=" + this.timestampMs + ", pid=" + this.pid + ", processName=" + this.processName + ", reason=" + this.reason + ", status=" + this.status + ", importance=" + this.importance + ", pssKb=" + this.pssKb + ", rssKb=" + this.rssKb + ", anrTopFrame=" + this.anrTopFrame + ", anrWaiting=" + this.anrWaiting + ")";
        }
    }

    private AnrUtilsKt() {
    }

    /** Returns the newest timestamp among [selected], or [trigger] when the list is empty. */
    public static final long maxTimestamp(List<AnrRecord> selected, long trigger) {
        Intrinsics.checkNotNullParameter(selected, "selected");
        // Stays null until the first element, which is how an empty list is told apart from real
        // timestamps.
        Long latest = null;
        for (Iterator<AnrRecord> it = selected.iterator(); it.hasNext(); ) {
            AnrRecord element = it.next();
            long timestampMs = element.getTimestampMs();
            Long current = latest;
            // Keeps the larger value; for timestamps 5, 9, 7 latest goes 5, then 9, and stays 9.
            if (latest == null || timestampMs > current) {
                latest = Long.valueOf(timestampMs);
            }
        }
        Long max = latest;
        // An empty list yields trigger, so maxTimestamp of an empty list with 1000 returns 1000.
        return max != null ? max.longValue() : trigger;
    }

    /** Maps a process name to a short tag: "main", "webview", or the part after the first ':'. */
    public static final String resolveProcessTag(String processName, String packageName) {
        Intrinsics.checkNotNullParameter(processName, "processName");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        // An empty name or one equal to the package name is the main process.
        if (processName.length() == 0 || Intrinsics.areEqual(processName, packageName)) {
            return "main";
        }
        // Without a ':' substringAfter returns the empty default, so a name like "other.app" also
        // maps to "main".
        String name = StringsKt.substringAfter(processName, ':', "");
        if (name.length() == 0) {
            return "main";
        }
        // Both checks are case-sensitive because ignoreCase is false.
        if (StringsKt.startsWith(name, "sandboxed_process", false) || StringsKt.contains(name, "SandboxedProcess", false)) {
            return "webview";
        }
        // Keeps the text before any second ':' and cuts it to 16 characters; "pkg:svc:x" gives
        // "svc".
        return StringsKt.take(StringsKt.substringBefore(name, ':', name), 16);
    }

    /** Records newer than [since], sorted by timestamp and capped at 10. */
    public static final List<AnrRecord> topRecent(List<AnrRecord> records, long since) {
        Intrinsics.checkNotNullParameter(records, "records");
        Iterable<AnrRecord> candidates = records;
        // Only timestamps strictly greater than since pass; a record stamped exactly at since is
        // dropped.
        Collection<AnrRecord> newer = new ArrayList<>();

        for (AnrRecord element : candidates) {
            AnrRecord it = element;
            if (it.getTimestampMs() > since) {
                newer.add(element);
            }
        }

        // Sorts ascending, oldest first, and sortedWith is stable, so equal timestamps keep their
        // input order.
        List<AnrRecord> sorted = CollectionsKt.sortedWith(newer, new Comparator<AnrRecord>() {
            @Override
            public final int compare(AnrRecord a, AnrRecord b) {
                return ComparisonsKt.compareValues(a.getTimestampMs(), b.getTimestampMs());
            }
        });
        // Because the list is ascending, the cap keeps the ten oldest records after since, not the
        // ten newest.
        return sorted.size() > 10 ? CollectionsKt.take(sorted, 10) : sorted;
    }

    /**
     * Finds the first frame of the "main" thread in a thread dump and returns it as "Class.method"
     * (at most 48 chars), paired with whether that thread was Blocked, Waiting or Sleeping.
     * Returns null when no such frame is found.
     */
    public static final Pair<String, Boolean> extractMainThreadFrame(String trace) {
        Intrinsics.checkNotNullParameter(trace, "trace");
        // Both flags carry across lines: inMain tells whether the current thread block is "main",
        // waiting holds that block's header state.
        boolean inMain = false;
        boolean waiting = false;
        Iterator<String> it = StringsKt.lines(trace).iterator();
        while (it.hasNext()) {
            // Trimming lets indented "at" frame lines and header lines match their prefixes.
            String line = StringsKt.trim(it.next()).toString();
            // A line starting with a quote is a thread header; each header resets both flags, so
            // frames of any later thread are ignored.
            if (StringsKt.startsWith(line, "\"", false)) {
                inMain = StringsKt.startsWith(line, "\"main\"", false);
                // State keywords are matched anywhere in the header line, case-sensitively.
                waiting = inMain && (StringsKt.contains(line, "Blocked", false)
                        || StringsKt.contains(line, "Waiting", false)
                        || StringsKt.contains(line, "Sleeping", false));
            } else if (inMain && StringsKt.startsWith(line, "at ", false)) {
                // Lines in the main block that are neither headers nor frames are skipped without
                // changing the flags.
                String body = StringsKt.removePrefix(line, "at ");
                // For "at a.b.Foo.bar(Foo.java:10)" body is "a.b.Foo.bar(Foo.java:10)" and sig
                // becomes "a.b.Foo.bar".
                String sig = StringsKt.substringBefore(body, '(', body);
                List<String> parts = StringsKt.split(sig, new char[]{'.'}, false, 0);
                // The last two dot-separated parts give "Foo.bar"; a signature with no dot is kept
                // whole.
                String top = parts.size() >= 2
                        ? (parts.get(parts.size() - 2) + "." + parts.get(parts.size() - 1)) : sig;
                // An empty result, as from "at (x)", is skipped and the scan moves on to the next
                // frame.
                if (top.length() == 0) {
                    continue;
                }
                // Returns at the first usable main frame, cut to 48 characters, with the waiting
                // flag taken from its header.
                return TuplesKt.to(StringsKt.take(top, 48), waiting);
            }
        }
        // Reached when no "main" header appears or its block has no usable frame.
        return null;
    }
}
