/*
 * Immutable record of one archived segment: its number, size in bytes, creation time in ms and
 * error count. toCsv writes it as four comma-separated numbers, and COMPANION.parse reads that
 * form back; RingState relies on this pair to store its archived list in a single property. equals
 * and hashCode compare all four fields, and copy builds a modified instance.
 */
package app.logging;

import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SegmentMeta {
    public static final SegmentMetaCompanion COMPANION = new SegmentMetaCompanion(null);
    private final long bytes;
    private final long createdMs;
    private final int errors;
    private final int number;

    public SegmentMeta(int number, long bytes, long createdMs, int errors) {
        this.number = number;
        this.bytes = bytes;
        this.createdMs = createdMs;
        this.errors = errors;
    }

    /**
     * Each set mask bit keeps the current value instead of the passed one: 1 keeps number, 2
     * bytes, 4 createdMs and 8 errors. For example, mask 14 with number 9 yields a copy that
     * differs only in number.
     */
    public static SegmentMeta copy$default(SegmentMeta segmentMeta, int number, long bytes, long createdMs, int errors, int mask, Object marker) {
        if ((mask & 1) != 0) {
            number = segmentMeta.number;
        }
        if ((mask & 2) != 0) {
            bytes = segmentMeta.bytes;
        }
        if ((mask & 4) != 0) {
            createdMs = segmentMeta.createdMs;
        }
        if ((mask & 8) != 0) {
            errors = segmentMeta.errors;
        }
        return segmentMeta.copy(number, bytes, createdMs, errors);
    }

    public final SegmentMeta copy(int number, long bytes, long createdMs, int errors) {
        return new SegmentMeta(number, bytes, createdMs, errors);
    }

    public final long getBytes() {
        return this.bytes;
    }

    public final long getCreatedMs() {
        return this.createdMs;
    }

    public final int getErrors() {
        return this.errors;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SegmentMeta)) {
            return false;
        }
        SegmentMeta segmentMeta = (SegmentMeta) other;
        return this.number == segmentMeta.number && this.bytes == segmentMeta.bytes && this.createdMs == segmentMeta.createdMs && this.errors == segmentMeta.errors;
    }

    public final int getNumber() {
        return this.number;
    }

    /**
     * Inverse of parse: SegmentMeta(3, 1048576, 5000, 0) gives 3,1048576,5000,0. The numbers
     * contain no commas, so the output splits into exactly four parts.
     */
    public final String toCsv() {
        return this.number + "," + this.bytes + "," + this.createdMs + "," + this.errors;
    }

    /**
     * Combines the same four fields that equals compares, using the multiplier 31.
     */
    @Override
    public int hashCode() {
        return (((((this.number * 31) + Long.hashCode(this.bytes)) * 31) + Long.hashCode(this.createdMs)) * 31) + this.errors;
    }

    @Override
    public String toString() {
        return "SegmentMeta(number=" + this.number + ", bytes=" + this.bytes + ", createdMs=" + this.createdMs + ", errors=" + this.errors + ')';
    }

    public static final class SegmentMetaCompanion {
        public SegmentMetaCompanion(DefaultConstructorMarker marker) {
            this();
        }

        // Parses "number,bytes,createdMs,errors"; returns null when malformed.
        public final SegmentMeta parse(String s) {
            Object result;
            Intrinsics.checkNotNullParameter(s, "s");
            // Split keeps empty parts, so "5,,7,0" still has four parts and fails later, during
            // number parsing.
            List parts = StringsKt.split(s, new char[]{','}, false, 0);
            // Anything other than four parts is rejected up front, such as "5,100,200" or an empty
            // string.
            if (parts.size() != 4) {
                return null;
            }
            try {
                Result.Companion companion = Result.Companion;
                // Parsing does not trim, so "5, 100,200,0" throws NumberFormatException; an int
                // part such as 3000000000 overflows and throws too.
                result = (new SegmentMeta(Integer.parseInt((String) parts.get(0)), Long.parseLong((String) parts.get(1)), Long.parseLong((String) parts.get(2)), Integer.parseInt((String) parts.get(3))));
            } catch (Throwable failure) {
                Result.Companion companion = Result.Companion;
                // The failure is kept as a failure marker rather than thrown.
                result = ResultKt.createFailure(failure);
            }
            // Anything other than a built SegmentMeta becomes null, so callers get null for every
            // malformed input.
            if (!(result instanceof SegmentMeta)) {
                result = null;
            }
            return (SegmentMeta) result;
        }

        private SegmentMetaCompanion() {
        }
    }
}
