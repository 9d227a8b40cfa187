/*
 * Persistent bookkeeping for the segment ring, kept in a java.util.Properties file: format number,
 * next segment number, boot id, sequence, upload position, exit.hwm and the archived segments.
 * load replaces the in-memory values from the file, and save writes them all back after creating
 * the parent directory. Failures while reading or writing are caught and dropped, so callers get
 * no signal. The archived list is one property of ';'-separated SegmentMeta CSV entries, and
 * getArchived exposes the live list, so edits to it are what the next save writes.
 */
package app.logging;

import com.melrizo.optlog.Level;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RingState {
    /**
     * The live list returned by getArchived; load clears and refills it.
     */
    private final ArrayList archived = new ArrayList();
    private String bootId = "";
    private final File file;
    private long exitHwm;
    /**
     * Starts at 1 and is read back by load; save writes it both as the fmt property and into the
     * header comment.
     */
    private int fmt = 1;
    private final long[] levelCounts;
    private int nextSegment;
    private long seq;
    /**
     * Read by load and written by save; this class has no accessor for uploadSegment or
     * uploadOffset.
     */
    private int uploadSegment;
    private long uploadOffset;

    public RingState(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        this.file = file;
        // Segment numbering starts at 1 for a fresh state.
        this.nextSegment = 1;
        this.levelCounts = new long[Level.getEntries().size()];
    }

    /**
     * Adapter used by save's joinToString lambda to turn each entry into its CSV form.
     */
    public static CharSequence segmentToCsv(SegmentMeta meta) {
        return formatSegment(meta);
    }

    private static final CharSequence formatSegment(SegmentMeta segmentMeta) {
        Intrinsics.checkNotNullParameter(segmentMeta, "it");
        return segmentMeta.toCsv();
    }

    public final ArrayList getArchived() {
        return this.archived;
    }

    public final String getBootId() {
        return this.bootId;
    }

    public final long getExitHwm() {
        return this.exitHwm;
    }

    public final int getNextSegment() {
        return this.nextSegment;
    }

    public final long getSeq() {
        return this.seq;
    }

    // Reads the state file if present; any failure leaves the remaining fields untouched.
    public final void load() {
        // A missing file, or a directory at this path, leaves the current values in place.
        if (!this.file.isFile()) {
            return;
        }
        try {
            Result.Companion companion = Result.Companion;
            Properties properties = new Properties();
            FileInputStream stream = new FileInputStream(this.file);
            try {
                FileInputStream it = stream;
                // Properties.load can throw on an unreadable or malformed file; that reaches the
                // outer catch before any field is changed.
                properties.load(it);
                Unit unit = Unit.INSTANCE;
                CloseableKt.closeFinally(stream, null);
                String property = properties.getProperty("fmt");
                // Each value falls back to its default when the key is absent or not a number, so
                // nextSegment=abc gives 1. These conversions return null instead of throwing.
                Integer parsedFmt = property != null ? StringsKt.toIntOrNull(property) : null;
                this.fmt = parsedFmt != null ? parsedFmt.intValue() : 1;
                String property2 = properties.getProperty("nextSegment");
                Integer parsedNextSegment = property2 != null ? StringsKt.toIntOrNull(property2) : null;
                this.nextSegment = parsedNextSegment != null ? parsedNextSegment.intValue() : 1;
                String property3 = properties.getProperty("bootId");
                if (property3 == null) {
                    property3 = "";
                }
                this.bootId = property3;
                String property4 = properties.getProperty("seq");
                Long parsedSeq = property4 != null ? StringsKt.toLongOrNull(property4) : null;
                this.seq = parsedSeq != null ? parsedSeq.longValue() : 0L;
                String property5 = properties.getProperty("upload.segment");
                Integer parsedUploadSegment = property5 != null ? StringsKt.toIntOrNull(property5) : null;
                this.uploadSegment = parsedUploadSegment != null ? parsedUploadSegment.intValue() : 0;
                String property6 = properties.getProperty("upload.offset");
                Long parsedUploadOffset = property6 != null ? StringsKt.toLongOrNull(property6) : null;
                this.uploadOffset = parsedUploadOffset != null ? parsedUploadOffset.longValue() : 0L;
                String property7 = properties.getProperty("exit.hwm");
                Long parsedExitHwm = property7 != null ? StringsKt.toLongOrNull(property7) : null;
                this.exitHwm = parsedExitHwm != null ? parsedExitHwm.longValue() : 0L;
                // The old list is discarded only after the file has been read successfully.
                this.archived.clear();
                String property8 = properties.getProperty("archived");
                if (property8 == null) {
                    property8 = "";
                }
                // An absent or empty property splits into one empty token, which parse rejects,
                // giving an empty list. A malformed entry such as 3,100 is dropped on its own
                // while valid entries are kept.
                for (String token : (List<String>) StringsKt.split(property8, new char[]{';'}, false, 0)) {
                    SegmentMeta meta = SegmentMeta.COMPANION.parse(token);
                    if (meta != null) {
                        this.archived.add(meta);
                    }
                }
            } catch (Throwable failure) {
                try {
                    throw failure;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(stream, failure);
                    throw rethrown;
                }
            }
        } catch (Throwable failure) {
            // The failure is swallowed here; this statement does nothing with it.
            Result.Companion companion = Result.Companion;
        }
    }

    /**
     * Writes every field; failures are swallowed just as in load.
     */
    public final void save() {
        try {
            Result.Companion companion = Result.Companion;
            Properties properties = new Properties();
            properties.put("fmt", String.valueOf(this.fmt));
            properties.put("nextSegment", String.valueOf(this.nextSegment));
            properties.put("bootId", this.bootId);
            properties.put("seq", String.valueOf(this.seq));
            properties.put("upload.segment", String.valueOf(this.uploadSegment));
            properties.put("upload.offset", String.valueOf(this.uploadOffset));
            properties.put("exit.hwm", String.valueOf(this.exitHwm));
            // A limit of -1 means no truncation, so the "..." marker is never used. Two entries
            // become, for example, 3,1048576,5000,0;4,262144,9000,2, and an empty list gives an
            // empty string, which load turns back into an empty list.
            properties.put("archived", CollectionsKt.joinToString(this.archived, ";", "", "", -1, "...", entry -> segmentToCsv((SegmentMeta) entry)));
            File parent = this.file.getParentFile();
            if (parent != null) {
                // The mkdirs result is not checked; if the directory cannot be made, opening the
                // stream fails and that failure is swallowed.
                parent.mkdirs();
            }
            FileOutputStream stream = new FileOutputStream(this.file);
            try {
                FileOutputStream it = stream;
                // Properties.store escapes keys and values and writes this text as a comment line
                // above the entries; load ignores comments.
                properties.store(it, "optlog ring state - fmt=" + this.fmt);
                Unit unit = Unit.INSTANCE;
                try {
                    CloseableKt.closeFinally(stream, null);
                } catch (Throwable failure) {
                    Result.Companion failureCompanion = Result.Companion;
                }
            } catch (Throwable failure) {
                try {
                    throw failure;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(stream, failure);
                    throw rethrown;
                }
            }
        } catch (Throwable failure) {
            Result.Companion companion = Result.Companion;
        }
    }

    /**
     * Rejects null, so save never hands a null value to Properties.
     */
    public final void setBootId(String bootId) {
        Intrinsics.checkNotNullParameter(bootId, "<set-?>");
        this.bootId = bootId;
    }

    public final void setExitHwm(long exitHwm) {
        this.exitHwm = exitHwm;
    }

    public final void setNextSegment(int nextSegment) {
        this.nextSegment = nextSegment;
    }

    public final void setSeq(long seq) {
        this.seq = seq;
    }
}
