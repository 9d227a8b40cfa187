package app.backgroundmusic;

import android.util.Log;

/**
 * Plays message overlays (flashes and queued messages) over the background music bed:
 * silences the bed while a message plays, chains the queued messages, prefetches the
 * next one and gives way to videos.
 */
class BackgroundMusicOverlay {

    /**
     * What the overlay needs from its owner: the bed, the message queue, and where to report the
     * held and video states.
     */
    interface Host2 {
        BackgroundMusicPlayer currentBed();
        Overlay createOverlay(Overlay.OverlayListener listener);
        QueuedMessage peekQueued();
        QueuedMessage pollQueued();
        boolean isQueueEmpty();
        boolean startWaiting(long fadeOutMs);
        boolean isFadeBlocked(long bedRestoreFadeMs);
        void requeue(QueuedMessage message);
        void setHeld(boolean held);
        void setVideoActive(boolean videoActive);
    }

    static final class QueuedMessage {
        final String id;
        final String source;
        /** Opaque to the overlay. */
        final Object extra;
        QueuedMessage(String id, String source, Object extra) {
            this.id = id;
            this.source = source;
            this.extra = extra;
        }
    }

    private static final String TAG = "BGMusicOverlay";

    /** How long to wait for a message to buffer or to arrive in the queue. */
    private static final long BUFFER_TIMEOUT_MS = 5_000;

    private final Host2 host;
    private final Scheduler scheduler;

    // The message overlay currently buffering or playing.
    private Overlay message;
    private boolean overlayStarted;
    /** The current message is a flash. */
    private boolean flash;
    /** A video is playing. */
    private boolean videoHeld;

    /** When the video ends, the queue is checked before the bed comes back. */
    private boolean resumeBed;

    /** A message chain holds the bed. */
    private boolean held;


    /** Label of the current message, for the logs. */
    private String currentLabel = "";
    /** When the bed's fade-out ends; the overlay starts after it. */
    private long fadeEndTime;

    // The next queued message, buffered ahead; prefetchBuffered — its buffering is over.
    private Overlay prefetchPlayer;
    private String prefetchId;
    private boolean prefetchBuffered;

    // The queued message taken for the current overlay; re-queued if a video cuts it.
    private QueuedMessage pendingMessage;
    /** Waiting for a message to be added to the queue. */
    private boolean waitingForQueue;

    // Timer tasks.
    private final Runnable startOverlayTask = this::startOverlay;
    private final Runnable bufferTimeoutTask = this::onBufferTimeout;
    private final Runnable watchdogTask = this::onWatchdog;
    private final Runnable nextTask = this::onNextTask;
    private final Runnable queueWaitTimeoutTask = this::onQueueWaitTimeout;

    private final Overlay.OverlayListener bufferListener = new Overlay.OverlayListener() {
        @Override
        public void onStarted(Overlay p) {
            // One listener serves both the message and the prefetch player, so identity decides
            // which one an event is for. Events from a player that is neither, such as one already
            // stopped, are ignored.
            if (p == prefetchPlayer) {
                prefetchBuffered = true;
            } else if (p == message) {
                // onStarted marks the end of buffering. The prefetch only records it; the current
                // message schedules its start.
                scheduleOverlayStart();
            }
        }

        @Override
        public void onEnded(Overlay p) {
            if (p == message) skip(false);
        }

        @Override
        public void onFailed(Overlay p) {
            if (p == prefetchPlayer) {
                // It is buffered again when it is played (playQueued).
                Log.w(TAG, "prefetch of the next queued message failed — it buffers when due");
                clearPrefetch();
            } else if (p == message) {
                Log.w(TAG, "message " + currentLabel + " failed");
                skip(true);
            }
        }
    };

    BackgroundMusicOverlay(Host2 host, Scheduler scheduler) {
        this.host = host;
        this.scheduler = scheduler;
    }

    // ---- overlay lifecycle ---------------------------------------------------------------

    /**
     * The overlay has buffered: silence the bed (with a fade when it is audible) and
     * schedule the overlay start after the fade.
     */
    private void scheduleOverlayStart() {
        // A second buffering signal for a message already started must not start it again.
        if (overlayStarted) return;
        scheduler.cancel(bufferTimeoutTask);
        long now = scheduler.now();
        BackgroundMusicPlayer p = host.currentBed();
        // A bed whose target volume is already 0 is left alone.
        if (p != null && p.getTargetVolume() > 0f) {
            // A prepared or already silent bed is cut at once. No fade means fadeEndTime is
            // unchanged.
            if (p.isPrepared() || p.getVolume() <= 0f) {
                p.setVolume(0f);
            } else {
                Log.i(TAG, "SILENCING" + describeBed());
                p.fadeTo(0f, 0, 450);
                fadeEndTime = now + 450;
            }
        }
        // Start 250 ms after the fade ends.
        long startAt = fadeEndTime > 0 ? fadeEndTime + 250 : now;
        if (startAt > now) {
            scheduler.postDelayed(startOverlayTask, startAt - now);
        } else {
            startOverlay();
        }
    }

    /**
     * Moves the chain on: plays the next queued message, waits for one to be added,
     * or ends the chain.
     */
    private void advanceQueue(boolean trackSilence) {
        // Only a held chain with no message buffering or playing moves on.
        if (!held || message != null) return;
        if (videoHeld) {
            // The queue is checked again when the video ends.
            resumeBed = true;
            reset();
            return;
        }
        QueuedMessage next = host.pollQueued();
        if (next != null) {
            playQueued(next);
        } else if (trackSilence && host.isQueueEmpty()) {
            // Keeps a second empty queue from posting a second timeout.
            if (!waitingForQueue) {
                waitingForQueue = true;
                Log.i(TAG, "waiting for a message being added to the queue");
                scheduler.postDelayed(queueWaitTimeoutTask, BUFFER_TIMEOUT_MS);
            }
        } else {
            reset();
        }
    }

    private void startOverlay() {
        Overlay p = message;
        // message is null if it was cut before the delayed start fired.
        if (p == null || overlayStarted) return;
        overlayStarted = true;
        long duration = p.getDuration();
        // Watchdog: a 30_000 ms message is skipped at 40_000 ms. An unknown duration (0 or less)
        // allows 600_000 ms.
        scheduler.postDelayed(
                watchdogTask,
                duration > 0 ? duration + 10_000 : 600_000);
        Log.i(TAG, "OVERLAY " + currentLabel + " (" + duration + "ms)" + describeBed());
        p.start();
        // The next message buffers while this one plays.
        prefetchNext();
    }

    private void stopOverlay() {
        Overlay p = message;
        // message is cleared before stop(), so any event from the stopped player no longer matches
        // it.
        message = null;
        overlayStarted = false;
        if (p != null) p.stop();
    }

    /** Buffers the next queued message ahead while the current one plays. */
    private void prefetchNext() {
        if (videoHeld) return;
        QueuedMessage next = host.peekQueued();
        if (next == null) return;
        // The same message is already prefetching, buffered or not; it is kept.
        if (prefetchPlayer != null && next.id.equals(prefetchId)) return;

        clearPrefetch();
        prefetchId = next.id;
        prefetchBuffered = false;
        Overlay p = host.createOverlay(bufferListener);
        prefetchPlayer = p;
        Log.i(TAG, "prefetching next queued message " + next.id);
        p.prepare2(next.source);
    }

    private void clearPrefetch() {
        Overlay p = prefetchPlayer;
        prefetchPlayer = null;
        prefetchId = null;
        prefetchBuffered = false;
        if (p != null) p.stop();
    }

    /** Cuts the current message and takes the bed for a new one. */
    private void cutMessage(boolean isFlash, String label, QueuedMessage taken) {
        if (message != null) {
            Log.i(TAG, "cutting message " + currentLabel + " for " + label);
            stopOverlay();
        }
        cancelTimers();
        waitingForQueue = false;
        if (!held) {
            held = true;
            host.setHeld(true);
        }
        flash = isFlash;
        currentLabel = label;
        overlayStarted = false;
        // null for flashes; playQueued sets it after startBuffering.
        pendingMessage = taken;
    }

    private void cancelTimers() {
        scheduler.cancel(startOverlayTask);
        scheduler.cancel(bufferTimeoutTask);
        scheduler.cancel(watchdogTask);
        scheduler.cancel(nextTask);
        scheduler.cancel(queueWaitTimeoutTask);
    }

    /** Brings the bed back after a message or a video. */
    private void restoreBed(boolean viaVideo) {
        // The bed stays silent while a chain or a video still holds it.
        if (held || videoHeld) return;
        String label = viaVideo ? "video" : "message";
        // When the host started music that was waiting, nothing else is done.
        if (host.startWaiting(800)) {
            Log.i(TAG, "starting the music that waited for the " + label + ", 800ms fade-in");
            return;
        }
        BackgroundMusicPlayer p = host.currentBed();
        if (p == null) return;
        if (p.isPrepared()) {
            Log.i(TAG, (viaVideo ? "VIDEO_HELD" : "HELD") + " → next song, 800ms fade-in");
            // isFadeBlocked can keep the seek from happening.
            if (!host.isFadeBlocked(800)) p.seekTo(800);
        } else if (p.canSeekTo(800)) {
            Log.i(TAG, "after the " + label + ": song inside its fade window → next song");
        } else {
            Log.i(TAG, "RESTORING same song after the " + label + describeBed());
            if (viaVideo) p.fadeTo(1f, 0, 1_500);
            else p.fadeTo(1f, 300, 1_200);
        }
    }

    /** Ends the chain and brings the bed back. */
    private void reset() {
        // held is cleared before restoreBed, which returns early while held.
        cancelTimers();
        clearPrefetch();
        held = false;
        waitingForQueue = false;
        pendingMessage = null;
        // The next chain's first message then waits for a fresh fade.
        fadeEndTime = 0;
        host.setHeld(false);
        restoreBed(false);
    }

    /** Ends the current message and moves the chain on, after a second if useDelay. */
    private void skip(boolean useDelay) {
        cancelTimers();
        stopOverlay();
        // Failures, timeouts and the watchdog wait a second; a normal end advances at once.
        if (useDelay) scheduler.postDelayed(nextTask, 1_000);
        else advanceQueue(true);
    }

    private void onNextTask() {
        advanceQueue(true);
    }

    private void onWatchdog() {
        Log.w(TAG, "watchdog: message " + currentLabel + " still playing — advancing the chain");
        skip(true);
    }

    private void onQueueWaitTimeout() {
        Log.w(TAG, "queued message did not arrive in " + BUFFER_TIMEOUT_MS + "ms — not waiting");
        waitingForQueue = false;
        advanceQueue(false);
    }

    private void onBufferTimeout() {
        Log.w(TAG, "message did not buffer in " + BUFFER_TIMEOUT_MS + "ms — skipping it");
        skip(true);
    }

    /** A message was added to the queue while the chain waited for one. */
    void onQueueArrived() {
        // Arrivals are ignored when nothing waits, the chain has ended, or a message is already
        // buffering or playing.
        if (!waitingForQueue || !held || message != null) return;
        if (!host.isQueueEmpty()) {
            waitingForQueue = false;
            scheduler.cancel(queueWaitTimeoutTask);
            advanceQueue(true);
        }
    }

    /** Plays the next queued message unless a chain or a video holds the bed. */
    void tryStartQueued() {
        if (isSuspended()) return;
        QueuedMessage next = host.pollQueued();
        if (next != null) playQueued(next);
    }

    /** While a video plays without a chain, the queue is checked when it ends. */
    void markResume() {
        if (videoHeld && !held) resumeBed = true;
    }

    /** Plays a queued message, using the prefetched player when it holds the same message. */
    private void playQueued(QueuedMessage next) {
        // The prefetch is reused only for the same message id; otherwise it is discarded.
        boolean usePrefetched = prefetchPlayer != null && next.id.equals(prefetchId);
        if (usePrefetched) {
            Overlay p = prefetchPlayer;
            // The prefetch fields are cleared before cutMessage so it is not stopped, and buffered
            // is read before that clearing.
            boolean buffered = prefetchBuffered;
            prefetchPlayer = null;
            prefetchId = null;
            prefetchBuffered = false;
            cutMessage(false, "queue item", next);
            message = p;
            Log.i(TAG, "queued message " + next.id + (buffered ? " already buffered" : " still buffering") + describeBed());
            // If it is still buffering, onStarted now matches message and schedules the start; the
            // timeout bounds the wait.
            if (buffered) scheduleOverlayStart();
            else scheduler.postDelayed(bufferTimeoutTask, BUFFER_TIMEOUT_MS);
        } else {
            clearPrefetch();
            startBuffering(next.source, false, "queue item");
            // Set after startBuffering because cutMessage clears pendingMessage.
            pendingMessage = next;
        }
    }

    /**
     * A video started or ended. On start the bed is silenced and a queued message that is
     * not a playing flash is cut and re-queued; on end the queue or the bed comes back.
     */
    void setVideoPlaying(boolean playing) {
        // A repeated report of the same state is ignored.
        if (playing == videoHeld) return;
        videoHeld = playing;
        BackgroundMusicPlayer p = host.currentBed();
        if (playing) {
            host.setVideoActive(true);
            // Between messages, or while a queued message plays, the chain is cut. A playing flash
            // keeps the chain, but its prefetch is dropped.
            if (held && (message == null || !flash)) {
                QueuedMessage pending = pendingMessage;
                Log.i(TAG, "video started — cutting queued message " + currentLabel
                        + (pending != null ? ", re-queued" : ""));
                cancelTimers();
                stopOverlay();
                clearPrefetch();
                held = false;
                waitingForQueue = false;
                pendingMessage = null;
                fadeEndTime = 0;
                host.setHeld(false);
                // The cut message plays again after the video.
                if (pending != null) host.requeue(pending);
                resumeBed = true;
            } else if (held) {
                clearPrefetch();
            }
            if (p != null) {
                Log.i(TAG, "VIDEO_SILENT" + describeBed());
                if (p.isPrepared()) p.setVolume(0f);
                else p.fadeTo(0f, 0, 600);
            }
        } else {
            host.setVideoActive(false);
            // A pending bed or a prepared one means the queue gets the first chance when the video
            // ends.
            boolean bedPending = resumeBed || (p != null && p.isPrepared());
            resumeBed = false;
            // A flash kept through the video still holds the chain, and its end advances it.
            if (held) return;
            if (bedPending) {
                QueuedMessage next = host.pollQueued();
                if (next != null) {
                    playQueued(next);
                    return;
                }
                if (host.isQueueEmpty()) {
                    waitForQueue("video ended");
                    return;
                }
            }
            restoreBed(true);
        }
    }

    // ---- opening a track -----------------------------------------------------------------

    /** Cuts whatever plays and starts buffering a new message. */
    void startBuffering(String source, boolean isFlash, String label) {
        // Flashes carry no pendingMessage, so a video never re-queues them.
        cutMessage(isFlash, label, null);
        Overlay p = host.createOverlay(bufferListener);
        message = p;
        scheduler.postDelayed(bufferTimeoutTask, BUFFER_TIMEOUT_MS);
        Log.i(TAG, "buffering " + (isFlash ? "flash " : "queued message ") + label + describeBed());
        p.prepare2(source);
    }

    // ---- the bed player's events ---------------------------------------------------------

    /** A song ended: returns true when the overlay takes over what comes next. */
    boolean onSongEnded() {
        // true tells the caller not to start the next song itself.
        if (isSuspended()) {
            Log.i(TAG, (held ? "HELD" : "VIDEO_HELD") + ": the song ended silently; the next one waits");
            return true;
        }
        QueuedMessage next = host.pollQueued();
        if (next != null) {
            playQueued(next);
            return true;
        }
        if (host.isQueueEmpty()) {
            waitForQueue("song ended");
            return true;
        }
        // Nothing was polled although the queue is not empty, so the bed goes on.
        return false;
    }

    /** Holds the bed and waits for a message to be added to the queue. */
    private void waitForQueue(String reason) {
        Log.i(TAG, reason + " — waiting for a message being added to the queue");
        held = true;
        waitingForQueue = true;
        host.setHeld(true);
        scheduler.postDelayed(queueWaitTimeoutTask, BUFFER_TIMEOUT_MS);
    }

    /** Whether a message chain or a video holds the bed. */
    boolean isSuspended() {
        return held || videoHeld;
    }

    boolean isHeld() {
        return held;
    }

    /** Stops everything and clears the state. */
    void releaseAll() {
        // Unlike reset, this reports nothing to the host and does not restore the bed.
        cancelTimers();
        stopOverlay();
        clearPrefetch();
        held = false;
        resumeBed = false;
        videoHeld = false;
        waitingForQueue = false;
        pendingMessage = null;
        fadeEndTime = 0;
    }

    // ---- debug ---------------------------------------------------------------------------

    private String describeBed() {
        BackgroundMusicPlayer p = host.currentBed();
        return p == null ? " (no bed)"
                : " (bed at " + p.getPosition() + "/" + p.getDuration()
                + "ms, mix " + p.getVolume() + ")";
    }
}
