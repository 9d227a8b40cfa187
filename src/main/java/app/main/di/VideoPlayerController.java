/*
 * Builds configured ExoPlayer instances and offers static checks that sort playback error codes
 * into groups. Registered players are polled every 2 s on the main looper; a new video decoder
 * counter object or a change in its rendered-buffer count refreshes lastFrameTime. onPlaybackError
 * counts decoder-init failures (4001) only when no frame progress was seen in the last 60 s. Once
 * more than 5 are counted, and if a boolean resource allows it, the device is rebooted, with no
 * more than 3 reboots in a 6-hour window kept in shared preferences.
 */
package app.main.di;

import app.health.BoolResources;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.melrizo.player.App;
import com.melrizo.player.util.SystemCommands;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds ExoPlayer instances, classifies playback errors, tracks the decoder progress of
 * registered players and reboots the device when the decoder appears wedged.
 */
public class VideoPlayerController {

    /**
     * Progress within this many ms makes onPlaybackError ignore a decoder-init failure.
     */
    private static final long FRAME_STALL_RESTART_WINDOW_MS = 60_000;
    /**
     * Compared with <=, so the reboot path needs a sixth counted failure.
     */
    private static final int DECODER_REBOOT_FAILURES = 5;
    private static final int DECODER_REBOOT_BUDGET = 3;
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms; the window starts at the first reboot in it and does not
     * slide.
     */
    private static final long DECODER_REBOOT_BUDGET_WINDOW_MS = 6L * 60 * 60 * 1000;
    private static final String PREF_KEY_DECODER_REBOOT_AT = "PREF_KEY_DECODER_REBOOT_AT";
    private static final String PREF_KEY_DECODER_REBOOT_COUNT = "PREF_KEY_DECODER_REBOOT_COUNT";
    private static final long POLL_INTERVAL_MS = 2_000;

    private final Context context;
    /**
     * Weak keys let a player that is never unregistered be collected along with its entry; that
     * removal does not call updateMonitoring, so polling goes on over an empty map until the next
     * register or unregister.
     */
    private final Map<ExoPlayer, TrackState> trackStates = new WeakHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean rebootEnabled;

    /**
     * elapsedRealtime of the last observed progress; 0 means none has been seen yet.
     */
    private long lastFrameTime;
    /**
     * Grows only in onPlaybackError and returns to 0 only through resetFailures.
     */
    private int failureCount;
    private boolean monitoring;

    /**
     * Re-posts itself while monitoring is true; updateMonitoring removes any pending post when the
     * state flips.
     */
    private final Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            updateTrackStates();
            if (monitoring) {
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    public VideoPlayerController() {
        this.context = App.getInstance().getApplicationContext();
        // Read once, so later resource changes do not affect this instance.
        this.rebootEnabled = context.getResources().getBoolean(BoolResources.enable_asset_reboot);
    }

    // ── Static error classification ──

    public static boolean isSourceErrorCode(int errCode) {
        return errCode == 3003  // Container format unsupported
                || errCode == 3004  // Manifest format unsupported
                || errCode == 4004  // Format exceeds decoder capabilities
                || errCode == 4005; // Format unsupported by the decoder
    }

    public static boolean isRecoverableError(PlaybackException e) {
        int errCode = e.errorCode;
        return errCode == 4005  // Format unsupported by the decoder
                || errCode == 4004  // Format exceeds decoder capabilities
                || errCode == 4003  // Decoding failed
                || errCode == 2000; // Unspecified I/O error
    }

    public static boolean isDecoderInitError(PlaybackException e) {
        return e.errorCode == 4001;
    }

    private boolean isRebootCode(int errCode) {
        return errCode == 4001;
    }

    // ── Player lifecycle ──

    public static ExoPlayer buildPlayer(Context context) {
        // Decoder fallback lets ExoPlayer try another decoder when one fails to initialize;
        // MediaCodec buffers are queued asynchronously.
        DefaultRenderersFactory trackSelector =
                new DefaultRenderersFactory(context)
                        .setEnableDecoderFallback(true) // set decoder fallback to true
                        .forceEnableMediaCodecAsynchronousQueueing();

        // Buffers 15 to 20 s of media, starts playback after 0.5 s buffered and resumes after 2 s
        // following a rebuffer; 32,768,000 bytes is 31.25 MiB.
        DefaultLoadControl loadControl =
                new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                                15_000, // MIN_BUFFER_MS
                                20_000, // MAX_BUFFER_MS
                                500, // BUFFER_FOR_PLAYBACK_MS
                                2_000) // BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
                        .setTargetBufferBytes(32_768_000) // target buffer size in bytes
                        .build();

        // Caps how long a release call may block at 1000 ms.
        return new ExoPlayer.Builder(context, trackSelector)
                .setLoadControl(loadControl)
                .setReleaseTimeoutMs(1000L)
                .build();
    }

    // ── Track / watchdog monitoring ──

    public void register(ExoPlayer player) {
        if (player != null) {
            // Registering the same player again replaces its state, so its next poll takes a fresh
            // baseline and counts as progress.
            trackStates.put(player, new TrackState());
            updateMonitoring();
        }
    }

    public void unregister(ExoPlayer player) {
        if (player != null) {
            trackStates.remove(player);
        }
        updateMonitoring();
    }

    public void onPlaybackError(int errorCode) {
        if (isRebootCode(errorCode)) {
            // Only failures with no progress in the last 60 s count: a 4001 arriving 30 s after
            // the last frame is dropped, while one at 90 s, or before any progress, is counted.
            if (!hasRecentReboot()) {
                failureCount++;
                maybeRebootDecoder();
            }
        }
    }

    // ── Frame progress tracking ──

    public void recordActivity() {
        lastFrameTime = SystemClock.elapsedRealtime();
    }

    public void resetFailures() {
        failureCount = 0;
    }

    // ── Decoder reboot ──

    private boolean hasRecentReboot() {
        // False when no progress has ever been recorded, since lastFrameTime is then 0.
        return lastFrameTime != 0
                && SystemClock.elapsedRealtime() - lastFrameTime < FRAME_STALL_RESTART_WINDOW_MS;
    }

    private void maybeRebootDecoder() {
        if (!rebootEnabled) return;
        if (failureCount <= DECODER_REBOOT_FAILURES) return;
        SharedPreferences preferences =
                context.getSharedPreferences("PREF_KEY_CONFIG", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long windowStart = preferences.getLong(PREF_KEY_DECODER_REBOOT_AT, 0L);
        int count = preferences.getInt(PREF_KEY_DECODER_REBOOT_COUNT, 0);
        // E.g. reboots at 0 h, 1 h and 2 h bring the count to 3, a fourth at 3 h is suppressed,
        // and a request more than 6 h after the window start opens a new window at count 0.
        if (windowStart == 0L || now - windowStart > DECODER_REBOOT_BUDGET_WINDOW_MS) {
            windowStart = now;
            count = 0;
        }
        if (count >= DECODER_REBOOT_BUDGET) {
            App.getInstance().appConfig.logEvent("decoder_reboot_suppressed_budget_spent");
            return;
        }
        // commit writes synchronously, so the updated budget is on disk before the reboot thread
        // starts.
        preferences
                .edit()
                .putLong(PREF_KEY_DECODER_REBOOT_AT, windowStart)
                .putInt(PREF_KEY_DECODER_REBOOT_COUNT, count + 1)
                .commit();
        App.getInstance().appConfig.logEvent("decoder_reboot_" + (count + 1));
        App.getInstance().appConfig.logNonFatal(
                new IllegalStateException("Decoder wedged — rebooting (attempt " + (count + 1) + ")"),
                "VideoPlayerController.checkToReboot");
        // Reboot the device off the main thread.
        new Thread(this::clearSharedCache, "decoder-reboot").start();
    }

    /**
     * Runs on the decoder-reboot thread and hands the application context to
     * SystemCommands.reboot2.
     */
    private void clearSharedCache() {
        SystemCommands.reboot2(context);
    }

    // ── Internals ──

    private void updateTrackStates() {
        for (Map.Entry<ExoPlayer, TrackState> entry : trackStates.entrySet()) {
            ExoPlayer player = entry.getKey();
            TrackState state = entry.getValue();
            DecoderCounters newTracks;
            // A player that throws here is skipped for this poll and keeps its previous state.
            try {
                newTracks = player.getVideoDecoderCounters();
            } catch (Exception e) {
                continue;
            }
            // Clearing the stored object makes the next non-null counters count as new and take a
            // baseline.
            if (newTracks == null) {
                state.lastTrack = null;
                continue;
            }
            // Compared by identity; a new counters object sets the baseline and also counts as
            // progress.
            if (newTracks != state.lastTrack) {
                state.lastTrack = newTracks;
                // ensureUpdated makes counter values written by the playback thread visible before
                // they are read.
                newTracks.ensureUpdated();
                state.lastCounter = newTracks.renderedOutputBufferCount;
                lastFrameTime = SystemClock.elapsedRealtime();
                continue;
            }
            newTracks.ensureUpdated();
            int currentCounter = newTracks.renderedOutputBufferCount;
            // E.g. 120 to 170 between polls refreshes lastFrameTime; an unchanged 170 lets it age
            // toward the 60 s window.
            if (currentCounter != state.lastCounter) {
                state.lastCounter = currentCounter;
                lastFrameTime = SystemClock.elapsedRealtime();
            }
        }
    }

    private void updateMonitoring() {
        boolean shouldMonitor = !trackStates.isEmpty();
        // Only a change from empty to non-empty or back touches the handler: the first
        // registration posts the task and the last removal cancels it.
        if (shouldMonitor == monitoring) return;
        monitoring = shouldMonitor;
        handler.removeCallbacks(monitorTask);
        if (monitoring) {
            handler.postDelayed(monitorTask, POLL_INTERVAL_MS);
        }
    }

    /**
     * Per-player baseline: the counter object last seen and its rendered-buffer count at that
     * time.
     */
    private static final class TrackState {
        DecoderCounters lastTrack;
        int lastCounter;
    }
}
