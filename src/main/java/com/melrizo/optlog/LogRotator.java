/*
 * Writes log bytes to cur.log in the configured directory and turns it into numbered, gzipped
 * archive segments tracked in a RingState. open prepares the directories and appends to any
 * existing current file; write appends and counts bytes and records; needsRotation tells when
 * rotate is due. rotate moves cur.log to archived/NNNN.log, records a SegmentMeta, gzips the file,
 * stores the compressed size, evicts old archives and saves the state. Failures in open, write,
 * flush, rotate, compression and archive deletion are not thrown: they go to onFault with an
 * operation tag and the exception's simple class name.
 */
package com.melrizo.optlog;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.logging.Clock;
import app.logging.LogConfig;
import app.logging.RingState;
import app.logging.SegmentMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPOutputStream;

import kotlin.comparisons.ComparisonsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

public final class LogRotator {
  public static final IdGenerator idGenerator = new IdGenerator(null);
  /**
   * Null before open succeeds and during rotate's file swap; write returns false while it is null.
   */
  private OutputStream output;
  /**
   * Size of the current file: seeded from its length in open, grown by write, zeroed by rotate.
   */
  private long bytesWritten;
  /**
   * Taken from clocks.elapsedMs, not clocks.now, and compared against the same clock in
   * needsRotation.
   */
  private long openedAtMs;
  /**
   * Records written to the current file by this process; not seeded in open, so records left in an
   * existing cur.log are not counted.
   */
  private int records;
  private final File archiveDir;
  private final LogConfig config;
  private final RingState state;
  private final Clock clocks;
  /**
   * Called with an operation tag such as "write" or "rotate" and the simple class name of the
   * exception.
   */
  private final Function2<String, String, Unit> onFault;

  public LogRotator(LogConfig logConfig, RingState ringState, Clock clock, Function2<String, String, Unit> faultHandler) {
    Intrinsics.checkNotNullParameter(logConfig, "cfg");
    Intrinsics.checkNotNullParameter(ringState, "state");
    Intrinsics.checkNotNullParameter(clock, "clocks");
    Intrinsics.checkNotNullParameter(faultHandler, "onFault");
    this.config = logConfig;
    this.state = ringState;
    this.clocks = clock;
    this.onFault = faultHandler;
    this.archiveDir = new File(this.config.getDir(), "archived");
  }

  // Gzips the segment into the archive directory and deletes the original; returns the compressed size or null.
  private final Long archiveSegment(File file, int segment) {
    Object object;
    // Numbers are zero-padded to at least four digits: segment 7 gives "0007.log.gz", and segment
    // 12345 gives "12345.log.gz".
    String name = String.format("%04d.log.gz", segment);
    Intrinsics.checkNotNullExpressionValue(name, "format(...)");
    File archive = new File(this.archiveDir, name);
    try {
      FileInputStream input = new FileInputStream(file);
      try {
        GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(new FileOutputStream(archive), 8192);
        try {
          ByteStreamsKt.copyTo(input, gZIPOutputStream, 8192);
        }
        catch (Throwable throwable) {
          CloseableKt.closeFinally(gZIPOutputStream, throwable);
          throw throwable;
        }
        // Closing the gzip stream writes its trailer and closes the file stream, so the archive is
        // complete before its length is read below.
        CloseableKt.closeFinally(gZIPOutputStream, null);
      }
      catch (Throwable throwable) {
        CloseableKt.closeFinally(input, throwable);
        throw throwable;
      }
      CloseableKt.closeFinally(input, null);
      // The uncompressed file is deleted only after both streams closed without error; the result
      // of delete is not checked.
      file.delete();
      object = archive.length();
    }
    catch (Throwable throwable) {
      object = throwable;
      // A partial archive is removed, but the uncompressed .log file stays in the archive
      // directory.
      archive.delete();
    }
    Object archived = null;
    Throwable failure = (object instanceof Throwable ? (Throwable) object : null);
    if (failure == null) {
      archived = object;
    } else {
      String string = failure.getClass().getSimpleName();
      Intrinsics.checkNotNullExpressionValue(string, "getSimpleName(...)");
      this.onFault.invoke("gzip", string);
    }
    // Null when compression failed, so rotate keeps the uncompressed length in the segment's
    // metadata.
    return (Long)archived;
  }

  // The oldest archived segment; among equally old ones the one with the fewest records.
  private final SegmentMeta oldestSegment() {
    Iterator iterator = this.state.getArchived().iterator();
    if (!iterator.hasNext()) {
      // An empty list throws; evictOld only calls this while the archive list is non-empty.
      throw new NoSuchElementException();
    }
    long oldestMs = ((SegmentMeta)iterator.next()).getCreatedMs();
    while (iterator.hasNext()) {
      long createdMs = ((SegmentMeta)iterator.next()).getCreatedMs();
      // Keeps only strictly older times, which leaves the minimum createdMs.
      if (oldestMs <= createdMs) continue;
      oldestMs = createdMs;
    }
    ArrayList candidates = new ArrayList();
    for (Object item : this.state.getArchived()) {
      if (((SegmentMeta)item).getCreatedMs() != oldestMs) continue;
      candidates.add(item);
    }
    Iterator candidateIterator = candidates.iterator();
    Object best;
    if (!candidateIterator.hasNext()) {
      best = null;
    } else {
      best = candidateIterator.next();
      if (candidateIterator.hasNext()) {
        int fewest = ((SegmentMeta)best).getErrors();
        do {
          Object next = candidateIterator.next();
          int recordCount = ((SegmentMeta)next).getErrors();
          // Ties are broken by the smallest getErrors value; when those are equal too, the
          // earliest in list order is kept.
          if (fewest <= recordCount) continue;
          best = next;
          fewest = recordCount;
        } while (candidateIterator.hasNext());
      }
    }
    SegmentMeta oldest = (SegmentMeta)best;
    if (oldest != null) {
      return oldest;
    }
    return (SegmentMeta)CollectionsKt.first(this.state.getArchived());
  }

  /**
   * Writes the first length bytes of the array, so length must not exceed its size; recordCount is
   * added to the current segment's total.
   */
  public final boolean write(byte[] byArray, int length, int recordCount) {
    Object object;
    Intrinsics.checkNotNullParameter(byArray, "bytes");
    OutputStream outputStream = this.output;
    if (outputStream == null) {
      return false;
    }
    try {
      outputStream.write(byArray, 0, length);
      // Counters move only after the write call returns, so a throwing write leaves them
      // unchanged.
      this.bytesWritten += (long)length;
      this.records += recordCount;
      object = Boolean.TRUE;
    }
    catch (Throwable throwable) {
      object = throwable;
    }
    Throwable failure = (object instanceof Throwable ? (Throwable) object : null);
    if (failure != null) {
      String string = failure.getClass().getSimpleName();
      Intrinsics.checkNotNullExpressionValue(string, "getSimpleName(...)");
      this.onFault.invoke("write", string);
      object = Boolean.FALSE;
    }
    return (Boolean)object;
  }

  public final List listArchives() {
    // Sorted ascending by segment number and mapped to .gz paths; segments whose compression
    // failed exist only as .log files and are dropped by the isFile filter.
    Iterable iterable = (Iterable)CollectionsKt.sortedWith(this.state.getArchived(), new IndexComparator());
    ArrayList collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
    for (Object item : iterable) {
      SegmentMeta segmentMeta = (SegmentMeta)item;
      String string = String.format("%04d.log.gz", segmentMeta.getNumber());
      Intrinsics.checkNotNullExpressionValue(string, "format(...)");
      collection.add(new File(this.archiveDir, string));
    }
    ArrayList existing = new ArrayList();
    Iterator iterator = collection.iterator();
    while (iterator.hasNext()) {
      Object obj = iterator.next();
      if (!((File)obj).isFile()) continue;
      existing.add(obj);
    }
    return existing;
  }

  // Drops oldest archives while over the byte budget, over the segment count or past retention.
  public final int evictOld() {
    // Example: now 1000000 and retention 300000 give a cutoff of 700000, so an archive created at
    // 650000 has expired.
    long cutoffMs = this.clocks.now() - this.config.retentionMs();
    int evicted = 0;
    while (!this.state.getArchived().isEmpty()) {
      // Counts the current file too, plus each archive's recorded size (the compressed size after
      // a successful gzip, the raw length otherwise).
      boolean overBytes = this.totalBytes() > this.config.getRingBytes();
      // The +1 reserves a slot for the current file: with 4 segments allowed and 4 archives, one
      // is evicted, leaving 3 plus the current file.
      boolean overCount = this.state.getArchived().size() + 1 > this.config.getSegments();
      // Age is checked only on the first list entry, while the victim below is picked by
      // oldestSegment.
      boolean expired = ((SegmentMeta)CollectionsKt.first(this.state.getArchived())).getCreatedMs() < cutoffMs;
      if (overBytes || overCount || expired) {
        Object object2;
        SegmentMeta victim = this.oldestSegment();
        try {
          String archiveName = String.format("%04d.log.gz", victim.getNumber());
          Intrinsics.checkNotNullExpressionValue(archiveName, "format(...)");
          // Both names are deleted because a segment is either .gz or still .log, depending on
          // whether compression succeeded; File.delete returns false rather than throwing when the
          // file is absent.
          new File(this.archiveDir, archiveName).delete();
          String logName = String.format("%04d.log", victim.getNumber());
          Intrinsics.checkNotNullExpressionValue(logName, "format(...)");
          object2 = new File(this.archiveDir, logName).delete();
        }
        catch (Throwable throwable) {
          object2 = throwable;
        }
        Throwable failure = (object2 instanceof Throwable ? (Throwable) object2 : null);
        if (failure != null) {
          String string = failure.getClass().getSimpleName();
          Intrinsics.checkNotNullExpressionValue(string, "getSimpleName(...)");
          this.onFault.invoke("evict", string);
        }
        // Removed from state even when deletion faulted, so every pass shrinks the list and the
        // loop ends.
        this.state.getArchived().remove(victim);
        ++evicted;
        continue;
      }
      break;
    }
    return evicted;
  }

  public final void flush() {
    Object object;
    try {
      OutputStream outputStream = this.output;
      Unit unit;
      if (outputStream != null) {
        outputStream.flush();
        unit = Unit.INSTANCE;
      } else {
        unit = null;
      }
      object = unit;
    }
    catch (Throwable throwable) {
      object = throwable;
    }
    Throwable failure = (object instanceof Throwable ? (Throwable) object : null);
    if (failure != null) {
      String string = failure.getClass().getSimpleName();
      Intrinsics.checkNotNullExpressionValue(string, "getSimpleName(...)");
      this.onFault.invoke("flush", string);
    }
  }

  public final Integer rotateIfNonEmpty() {
    // An empty current file is not archived; since open seeds bytesWritten from the existing file,
    // a leftover non-empty cur.log does count.
    Integer segment = this.bytesWritten > 0L ? this.rotate() : null;
    return segment;
  }

  public final File currentFile() {
    return new File(this.config.getDir(), "cur.log");
  }

  public final void open() {
    Object object;
    try {
      this.config.getDir().mkdirs();
      this.archiveDir.mkdirs();
      File file = this.currentFile();
      this.bytesWritten = file.isFile() ? file.length() : 0L;
      // Append mode keeps what an earlier run left in cur.log.
      this.output = new FileOutputStream(file, true);
      this.openedAtMs = this.clocks.elapsedMs();
      // A boot id is made only when the state has none, then kept.
      if (this.state.getBootId().length() == 0) {
        this.state.setBootId(idGenerator.randomId());
      }
      object = Unit.INSTANCE;
    }
    catch (Throwable throwable) {
      object = throwable;
    }
    Throwable failure = (object instanceof Throwable ? (Throwable) object : null);
    // On failure output may stay null, and write returns false until a later open or rotate opens
    // a stream.
    if (failure != null) {
      String string = failure.getClass().getSimpleName();
      Intrinsics.checkNotNullExpressionValue(string, "getSimpleName(...)");
      this.onFault.invoke("open", string);
    }
  }

  // Closes the current file, moves it into the archive as the next segment, compresses it and reopens a fresh file.
  public final Integer rotate() {
    int position = 0;
    // The number advances only after the rename succeeds, so a failed rotation reuses it next
    // time.
    int segment = this.state.getNextSegment();
    Object rotated = null;
    Object object;
    try {
      // Flushed and closed before the rename so that every buffered byte ends up in the moved
      // file.
      this.flush();
      OutputStream outputStream = this.output;
      if (outputStream != null) {
        outputStream.close();
      }
      this.output = null;
      String name = String.format("%04d.log", segment);
      Intrinsics.checkNotNullExpressionValue(name, "format(...)");
      File file = new File(this.archiveDir, name);
      // renameTo reports failure by returning false, so the failure is turned into an exception
      // for the handler below.
      if (!this.currentFile().renameTo(file)) {
        throw new IllegalStateException("rename failed");
      }
      this.state.setNextSegment(segment + 1);
      // Length and record count are read before compression deletes the file and before the
      // counters are reset.
      long length = file.length();
      int recordCount = this.records;
      this.bytesWritten = 0L;
      this.records = 0;
      File current = this.currentFile();
      // Truncating open: cur.log was just moved away, so this starts an empty file.
      this.output = new FileOutputStream(current, false);
      this.openedAtMs = this.clocks.elapsedMs();
      ArrayList archived = this.state.getArchived();
      long createdMs = this.clocks.now();
      // The entry is listed before compression with the uncompressed length as its size.
      archived.add(new SegmentMeta(segment, length, createdMs, recordCount));
      Long archivedBytes = this.archiveSegment(file, segment);
      if (archivedBytes != null) {
        // Finds this segment's entry, for example position 2 for segment 5 among numbers 3, 4, 5,
        // or -1 if it is absent; that entry is then replaced by a copy carrying the compressed
        // size.
        Iterator iterator = this.state.getArchived().iterator();
        while (true) {
          if (iterator.hasNext()) {
            if (((SegmentMeta)iterator.next()).getNumber() != segment) {
              ++position;
              continue;
            }
          } else {
            position = -1;
          }
          if (position >= 0) {
            this.state.getArchived().set(position, SegmentMeta.copy$default((SegmentMeta)this.state.getArchived().get(position), 0, archivedBytes, 0L, 0, 13, null));
          }
          break;
        }
      }
      // Eviction runs after the new segment is listed, so the count and byte limits include it;
      // faults while deleting files are reported inside and do not abort the rotation.
      this.evictOld();
      this.state.save();
      object = segment;
    }
    catch (Throwable throwable) {
      object = throwable;
    }
    Throwable failure = (object instanceof Throwable ? (Throwable) object : null);
    if (failure == null) {
      rotated = object;
    } else {
      String string = failure.getClass().getSimpleName();
      Intrinsics.checkNotNullExpressionValue(string, "getSimpleName(...)");
      this.onFault.invoke("rotate", string);
      // If the failure left no open stream, cur.log is reopened in append mode so later writes
      // still land; if that also fails, output stays null.
      if (this.output == null) {
        try {
          File file = this.currentFile();
          this.output = new FileOutputStream(file, true);
        }
        catch (Throwable ignored) {
        }
      }
    }
    // The segment number on success, null on failure.
    return (Integer)rotated;
  }

  public final boolean needsRotation() {
    // Never true below minSegmentBytes; above it, true once size reaches segmentBytes or age
    // reaches maxSegmentAgeMs. Example with 1024, 1048576 and 3600000: 500 bytes after two hours
    // gives false, and 2048 bytes after two hours gives true.
    boolean bl = this.bytesWritten < this.config.getMinSegmentBytes() ? false : (this.bytesWritten >= this.config.getSegmentBytes() || this.clocks.elapsedMs() - this.openedAtMs >= this.config.getMaxSegmentAgeMs());
    return bl;
  }

  public final long totalBytes() {
    long written = this.bytesWritten;
    Iterator iterator = this.state.getArchived().iterator();
    long archived = 0L;
    while (iterator.hasNext()) {
      archived += ((SegmentMeta)iterator.next()).getBytes();
    }
    return written + archived;
  }

  public static final class IdGenerator {
    public IdGenerator(DefaultConstructorMarker marker) {
      this();
    }

    private static final CharSequence hexByte(byte by) {
      // For a negative Byte, %02x formats the unsigned value, so -1 gives "ff".
      String string = String.format("%02x", by);
      Intrinsics.checkNotNullExpressionValue(string, "format(...)");
      return string;
    }

    public final String randomId() {
      SecureRandom random = new SecureRandom();
      byte[] byArray = new byte[8];
      random.nextBytes(byArray);
      // Eight random bytes become 16 lowercase hex characters; a limit of -1 means the join is
      // never truncated.
      return ArraysKt.joinToString(byArray, "", "", "", -1, "...", given0 -> randomId$lambda$1((Byte)given0));
    }

    private IdGenerator() {
    }

    public static final CharSequence randomId$lambda$1(byte by) {
      return IdGenerator.hexByte(by);
    }
  }

  public static final class IndexComparator
  implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
      // Orders segments ascending by number.
      return ComparisonsKt.compareValues(((SegmentMeta)object).getNumber(), ((SegmentMeta)object2).getNumber());
    }
  }

}
