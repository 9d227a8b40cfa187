package app.bluetooth2;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.vo.Device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import com.google.gson.Gson;

/**
 * Collects scan payloads in memory and uploads them as one gzipped JSON array on a timer. A batch
 * that fails to upload is written to the file cache and retried on later sends.
 */
public class BluetoothBatchSender {
    private final scheduler.SchedulerProvider schedulers;
    private final DeviceProvider deviceProvider;
    private final BluetoothUploader uploader;
    private final BluetoothPayloadBuilder payloadBuilder;
    private final BluetoothFileCache fileCache;

    /**
     * Guarded by its own monitor, because enqueue adds to it from the caller's thread while the
     * timer thread copies, persists and clears it.
     */
    private final ArrayList pending = new ArrayList();
    /**
     * Keeps at most one cache flush running at a time. It is released by cancelFlush,
     * onFlushError, or the early exits in flush.
     */
    private final AtomicBoolean flushing = new AtomicBoolean(false);

    private Disposable scheduleSubscription;
    private Disposable flushSubscription;

    public BluetoothBatchSender(scheduler.SchedulerProvider schedulers, DeviceProvider deviceProvider,
                                BluetoothUploader uploader, BluetoothPayloadBuilder payloadBuilder,
                                BluetoothFileCache fileCache) {
        this.schedulers = schedulers;
        this.deviceProvider = deviceProvider;
        this.uploader = uploader;
        this.payloadBuilder = payloadBuilder;
        this.fileCache = fileCache;
    }

    /**
     * Calling again replaces the earlier schedule. For example, intervalSeconds of 60 shifts each
     * tick by 30 seconds.
     */
    public void start(int intervalSeconds) {
        if (scheduleSubscription != null) scheduleSubscription.dispose();

        // Every 10 minutes, delayed by half the given seconds, send the pending batch.
        int interval = intervalSeconds / 2;
        scheduleSubscription = Observable.interval(10, TimeUnit.MINUTES, schedulers.io())
                .delay(interval, TimeUnit.SECONDS, schedulers.io())
                .flatMap(tick -> createPeriodicFlush((Long) tick))
                .subscribe(result -> clearPending((Boolean) result),
                        BluetoothBatchSender::logDeadSubscription);
    }

    /**
     * Dropped without a log when there is no device or its ids are missing.
     */
    public void enqueue(long scanTimeUtcMillis, Map discoveredMap) {
        Device device = deviceProvider.get();
        if (device == null) return;
        if (!payloadBuilder.isValidDevice(device)) return;

        Map payload = payloadBuilder.buildPayload(scanTimeUtcMillis, discoveredMap, device);
        synchronized (pending) {
            pending.add(payload);
        }
    }

    public void stop() {
        if (flushSubscription != null) {
            flushSubscription.dispose();
            flushSubscription = null;
        }
        if (scheduleSubscription != null) {
            scheduleSubscription.dispose();
            scheduleSubscription = null;
        }
    }

    /**
     * Works on a copy so that enqueue isn't blocked during the upload. Returns false when nothing
     * is pending, compression fails or the upload fails. clearPending ignores the result, so on
     * failure the cached file is the only copy kept.
     */
    private Boolean sendBatch() {
        ArrayList batch;
        synchronized (pending) {
            if (pending.isEmpty()) return false;
            batch = new ArrayList(pending);
        }

        try {
            String json = new Gson().toJson(batch);
            byte[] data = compress(json);
            if (data == null) {
                AppLog.info(Tag.PERIPH, LogEvent.API_CALL, "op", "bltIngest", "reason", "compress");
                return false;
            }

            boolean success = false;
            // Starts sending cached batches first. flush returns at once, and its uploads run on
            // computation threads.
            flush();
            if (uploader.send(data)) {
                success = true;
            }

            if (!success) {
                AppLog.error(Tag.PERIPH, LogEvent.API_CALL, "op", "bltIngest", "reason", "send", "fallback", "cache");
                synchronized (pending) {
                    // persistPending iterates over and changes the shared list, so it must run
                    // under this lock.
                    if (!pending.isEmpty()) {
                        persistPending();
                    }
                }
            }
            return success;
        } catch (Exception e) {
            AppLog.error(Tag.PERIPH, LogEvent.API_CALL, "op", "bltIngest", "reason", "batch_threw", "cause", e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Marks every pending item IS_CACHED = true in place, then saves the list under a new random
     * UUID so it never replaces an existing cache file.
     */
    private void persistPending() {
        String key = UUID.randomUUID().toString();
        Iterator it = pending.iterator();
        while (it.hasNext()) {
            Map item = (Map) it.next();
            item.put("IS_CACHED", true);
        }
        String json = new Gson().toJson(pending);
        byte[] data = compress(json);
        if (data == null) return;
        fileCache.save(key, data);
    }

    /**
     * Does nothing when offline or when a flush is already running. Each cached file is sent on
     * its own, up to four at a time, and deleted only after its upload succeeds.
     */
    private void flush() {
        if (!uploader.isNetworkAvailable()) {
            AppLog.log(Tag.PERIPH, LogEvent.API_CALL, Level.DEBUG, "op", "bltFlush", "reason", "offline");
            return;
        }
        if (!flushing.compareAndSet(false, true)) return;

        try {
            Map cached = fileCache.loadAll();
            if (cached.isEmpty()) {
                flushing.set(false);
                return;
            }

            AppLog.log(Tag.PERIPH, LogEvent.DL_BATCH, Level.DEBUG, "rail", "blt", "ev", "flush", "n", cached.size());

            // doFinally releases the flushing flag when the stream completes, fails or is
            // disposed.
            flushSubscription = Observable.fromIterable((Iterable<Map.Entry>) cached.entrySet())
                    .flatMap(entry -> createEntrySend(entry), 4)
                    .doFinally(this::cancelFlush)
                    .subscribe(result -> ignoreResult((Boolean) result),
                            this::onFlushError);

        } catch (Exception e) {
            AppLog.error(Tag.PERIPH, LogEvent.API_CALL, "op", "bltFlush", "reason", "init_threw", "cause", e.getClass().getSimpleName());
            flushing.set(false);
        }
    }

    private Observable<Boolean> createEntrySend(Map.Entry entry) {
        return Observable.fromCallable(() -> sendEntry(entry))
                .subscribeOn(schedulers.computation());
    }

    private Observable<Boolean> createPeriodicFlush(Long tick) {
        return Observable.fromCallable(this::sendBatch)
                .subscribeOn(schedulers.io());
    }

    /**
     * A failed upload leaves the file in place for the next flush.
     */
    private Boolean sendEntry(Map.Entry entry) {
        String key = (String) entry.getKey();
        byte[] data = (byte[]) entry.getValue();

        try {
            boolean success = uploader.send(data);
            if (success) {
                fileCache.delete(key);
            } else {
                AppLog.info(Tag.PERIPH, LogEvent.API_CALL, "op", "bltFlush", "reason", "send");
            }
            return success;
        } catch (Exception e) {
            AppLog.error(Tag.PERIPH, LogEvent.API_CALL, "op", "bltFlush", "reason", "threw", "cause", e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Returns null for null or empty input or on an IOException; callers treat null as nothing to
     * send.
     */
    private byte[] compress(String json) {
        if (json == null || json.isEmpty()) {
            AppLog.info(Tag.PERIPH, LogEvent.API_CALL, "op", "bltIngest", "reason", "empty");
            return null;
        }
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        try {
            // The starting buffer size is a guess of half the character count, and the buffer
            // grows as needed.
            bos = new ByteArrayOutputStream(json.length() / 2);
            gzip = new GZIPOutputStream(bos);
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
            // finish writes the gzip trailer, without which the bytes would not form a complete
            // gzip stream.
            gzip.finish();
            gzip.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            AppLog.error(Tag.PERIPH, LogEvent.API_CALL, "op", "bltIngest", "reason", "compress_threw", "cause", e.getClass().getSimpleName());
            return null;
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void cancelFlush() {
        flushing.set(false);
        if (flushSubscription != null && !flushSubscription.isDisposed()) {
            flushSubscription.dispose();
            flushSubscription = null;
        }
    }

    private void clearPending(Boolean b) {
        synchronized (pending) {
            pending.clear();
        }
    }

    private void onFlushError(Throwable e) {
        AppLog.info(Tag.PERIPH, LogEvent.SUB_DEAD, "sub", "blt_flush", "cause", e.getClass().getSimpleName());
        flushing.set(false);
    }

    private static void logDeadSubscription(Throwable e) {
        AppLog.info(Tag.PERIPH, LogEvent.SUB_DEAD, "sub", "blt_batch", "cause", e.getClass().getSimpleName());
    }

    private static void ignoreResult(Boolean b) {
    }

    public interface DeviceProvider {
        Device get();
    }
}
