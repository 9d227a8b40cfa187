/*
 * Plays a playlist of asset items through ManagedPlayer instances, crossfading from each track
 * into the next a silence window before its end. A repeating fade timer (pollFade) preloads the
 * next track 30 s before the fade point. At that point it either starts a crossfade or marks a
 * hard cut, when the next track is not buffered or the fade gate refuses. canSeekTo can instead
 * mute the rest of a track into a silent tail, which a stall check watches while seekTo and
 * beginNext promote the preloaded track. Player callbacks drive advancement, and resetState clears
 * all shared state between sessions.
 */
package music;

import android.content.Context;
import android.util.Log;

import app.backgroundmusic.BackgroundMusicAssetData;
import app.backgroundmusic.BackgroundMusicPlayer;
import app.backgroundmusic.MainThreadTimer;
import app.backgroundmusic.ManagedPlayer;
import app.backgroundmusic.PlaybackMath;
import app.backgroundmusic.Scheduler;
import app.backgroundmusic.SpacedShuffler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CrossFadeMusicPlayer extends BackgroundMusicPlayer implements ManagedPlayer.PlayerListener {
    private static final String TAG = "BGMusicCrossFade";

    /**
     * Consulted by planFade at each fade point; a null gate counts as allowing the crossfade, and
     * false turns the boundary into a hard cut.
     */
    public interface FadeGate {
        boolean allowsCrossfade();
    }

    /**
     * Every player is created with this instance as its listener, so the callbacks for the
     * current, preloaded, outgoing and silent players all arrive in onFailed, onEnded and
     * onStarted.
     */
    interface TrackFactory {
        ManagedPlayer create(Context context, ManagedPlayer.PlayerListener listener);
    }

    /**
     * The scheduler also serves as the volume sink. The silence window starts equal to the fade
     * duration, and the items are copied into a new ArrayList so that load and commitShuffle can
     * reorder it freely.
     */
    CrossFadeMusicPlayer(Context appContext, BackgroundMusicAssetData assetData,
                    long fadeDurationMs, Scheduler scheduler, TrackFactory trackFactory) {
        super(appContext);
        this.scheduler = scheduler;
        setVolumeSink(scheduler);
        this.trackFactory = trackFactory;
        shuffle = assetData.isShuffle;
        // When isV2 is set, play skips the initial spaced shuffle.
        reshuffleOnStart = assetData.isV2;
        silenceWindowMs = fadeDurationMs;
        playlist = new ArrayList<>(assetData.items);
    }

    public CrossFadeMusicPlayer(Context appContext, BackgroundMusicAssetData assetData,
                          long fadeDurationMs) {
        this(appContext, assetData, fadeDurationMs, new MainThreadTimer(), ManagedPlayer::new);
    }

    /**
     * Reordered in place by sortPlaylist, load and commitShuffle; index always refers to a
     * position in this list.
     */
    private final List playlist;
    private final boolean shuffle;
    private final boolean reshuffleOnStart;
    /**
     * Serves both as the crossfade length and as the distance of the fade point from the end;
     * setSilenceWindow clamps it to zero or more.
     */
    private long silenceWindowMs;

    private final Scheduler scheduler;
    private final TrackFactory trackFactory;
    /**
     * Kept as fields so that the same Runnable instance can be cancelled before it is posted
     * again.
     */
    private final Runnable fadeTick = () -> pollFade();
    private final Runnable stallCheck = () -> checkStall();

    private Random random;
    /**
     * A pending reshuffled order for the next pass, built once the index reaches the end of the
     * playlist; commitShuffle either adopts it or drops it.
     */
    private List shuffledSongs;
    private int index = 0;

    // current plays, outgoing fades out during a crossfade, preloaded buffers
    // the next song; hardCutTrack ends without a crossfade.
    private ManagedPlayer current;
    private ManagedPlayer preloaded;
    private ManagedPlayer outgoing;
    private ManagedPlayer hardCutTrack;
    // A song that plays out its end muted after the silence ended.
    private ManagedPlayer silentTrack;
    // Fade length for the next song once the silent one ends.
    private long nextFadeInMs;
    private final float baseVolume = 1.0f;
    private FadeGate fadeGate;

    /**
     * Captured in planFade: fade progress is measured against the outgoing track's playback
     * position, not against wall time.
     */
    private long fadeStartMs;
    private long fadeDurationMs;
    /**
     * Set when the preloaded player fails; it stops pollFade from preloading again until
     * startPlayer or planFade clears it.
     */
    private boolean preloadFailed = false;
    private boolean silenceEnded = false;

    /**
     * The baseline for stall detection: the silent tail's last seen position and the scheduler
     * time at which it last moved.
     */
    private long lastPosition;
    private long lastProgressTime;

    /**
     * During a crossfade both volumes are recomputed from the fade curve and getVolume(). A muted
     * silent tail is skipped so that it stays at zero.
     */
    @Override
    protected void setVolumeInternal(float v) {
        if (outgoing != null) {
            updateFadeVolumes();
        } else if (current != null && current != silentTrack) {
            current.setVolume(baseVolume * v);
        }
    }

    /**
     * Spaced shuffle in place, keyed on album and artist.
     */
    private void sortPlaylist() {
        SpacedShuffler.shuffleSpaced(
            playlist,
            s -> ((BackgroundMusicAssetData.AssetItem)s).album,
            s -> ((BackgroundMusicAssetData.AssetItem)s).artist
        );
    }

    @Override
    public void play() {
        // An empty playlist returns right after the reset, so nothing plays.
        resetState();
        if (shuffle && !reshuffleOnStart) {
            sortPlaylist();
        }
        if (playlist.isEmpty()) {
            return;
        }
        long restoredPosition = resumePosition;
        // A saved resume position is passed to duck once, then cleared.
        if (restoredPosition > 0) {
            duck(restoredPosition);
            resumePosition = 0L;
        }
        int restored = restoredIndex;
        if (restored >= 0) {
            index = restored;
            restoredIndex = -1;
            // After resetState there is no preloaded player, so promoteLoaded starts
            // pickNextSong's choice, the entry after index (restored 2 in a five-song list starts
            // entry 3).
            promoteLoaded();
        } else {
            index = 0;
            startPlayer((BackgroundMusicAssetData.AssetItem) playlist.get(0), null);
        }
    }

    @Override
    public void stopPlayback() {
        // Unlike stop, the current track is not reported as stopped.
        finishOutgoing();
        completeSilentTrack();
        resetState();
    }

    @Override
    public void stop() {
        finishOutgoing();
        // Captured before completeSilentTrack clears it, so a current track that was the silent
        // tail is not reported a second time as stopped.
        ManagedPlayer silent = silentTrack;
        completeSilentTrack();
        ManagedPlayer c = current;
        if (c != null && c != silent) {
            reportPlayback(c, "stopped");
        }
        resetState();
    }

    @Override
    public void seekTo(long ms) {
        // While a silent song is still the current one, the next song waits
        // for it to end.
        if (playlist.isEmpty()) {
            return;
        }
        ManagedPlayer silent = silentTrack;
        // The saved length is replayed through advanceWhenReady once the silent track ends, fails
        // or stalls. By then silentTrack is cleared, so that call reaches beginNext.
        if (silent != null && silent == current) {
            isReady = false;
            nextFadeInMs = ms;
            duck(ms);
            long remaining = Math.max(0, silent.getDuration() - silent.getPosition());
            Log.i(TAG, "next song waits " + remaining
                + "ms for the silent one to end");
            return;
        }
        beginNext(ms);
    }

    @Override
    public void setSilenceWindow(long ms) {
        silenceWindowMs = Math.max(0, ms);
    }

    @Override
    public long getPosition() {
        ManagedPlayer c = current;
        return c != null ? c.getPosition() : 0;
    }

    @Override
    public long getDuration() {
        ManagedPlayer c = current;
        return c != null ? c.getDuration() : 0;
    }

    @Override
    public int getCurrentWindowIndex() {
        // Synced first so the index follows whichever player is current after a crossfade or
        // promotion.
        syncIndex();
        return index;
    }

    @Override
    public BackgroundMusicAssetData.AssetItem getCurrentAsset() {
        ManagedPlayer c = current;
        return c != null ? c.getConfig() : null;
    }

    public void setFadeGate(FadeGate gate) {
        fadeGate = gate;
    }

    // === Crossfade engine ===

    // True while a crossfade or a silent tail is in progress.
    public boolean isTransitioning() {
        return outgoing != null || silentTrack != null;
    }

    @Override
    public boolean canSeekTo(long ms) {
        // Returns true once this player has taken charge of the transition, with ms as the
        // requested fade-in length.
        if (current == null) {
            return false;
        }

        if (current == silentTrack && !isReady) {
            // The silent song is already playing out: fade the next one in
            // now if it is buffered.
            nextFadeInMs = ms;
            if (preloaded != null && preloaded.isPrepared()) {
                startNextFadeIn();
            } else {
                duck(ms);
            }
            return true;
        }

        // An already pending advance or a running transition refuses. So does a track that is
        // finished, which planFade, onEnded and the silent tail set, or one not yet started.
        if (isReady || outgoing != null || silentTrack != null) return false;
        if (silenceEnded || current.finished || !current.isStarted()) return false;

        long windowMs = silenceWindowMs;
        long duration = current.getDuration();

        // Tracks that fail this test for the window get no silent tail; pollFade applies the same
        // test before crossfading.
        if (!PlaybackMath.isAtLeastTwice(duration, windowMs)) {
            return false;
        }

        long remaining = duration - current.getPosition();
        // A 200000 ms track at position 195000 with an 8000 ms window leaves 5000 ms and is muted.
        // At position 190000, 10000 ms remain and the method returns false.
        if (remaining >= windowMs) {
            return false;
        }

        Log.i(TAG, "silence ended " + remaining
            + "ms before the end of " + trackLabel(current)
            + " \u2014 it ends silently and the next song fades in");
        // Mute the rest of the current song and watch it until it ends.
        current.setVolume(0);
        // The player stays current while muted. finished keeps pollFade and a later canSeekTo from
        // planning anything else for it.
        silentTrack = current;
        markSilence(silentTrack);
        silentTrack.finished = true;
        isReady = true;
        // When listener.check() returns true, the method stops here with isReady set and starts no
        // next song.
        if (hasAudioFocus()) {
            return true;
        }
        isReady = false;
        nextFadeInMs = ms;
        if (preloaded != null && preloaded.isPrepared()) {
            startNextFadeIn();
        } else {
            Log.i(TAG, "next song not buffered \u2014 it starts when the silent song ends");
            if (preloaded == null) {
                // Cleared so that an earlier preload failure does not keep the next song from
                // being buffered now.
                preloadFailed = false;
                preloadNext();
            }
            duck(ms);
        }
        return true;
    }

    private boolean hasAudioFocus() {
        // A missing listener counts as no focus.
        return listener != null && listener.check();
    }

    // Reports a track that played for at least three seconds.
    private void reportPlayback(ManagedPlayer player, String endReason) {
        // Must run before release, because the reported length is the player's position at report
        // time rather than wall time. Anything under 3000 ms is dropped, as is a player with no
        // config or one that never started or played.
        if (analyticsService == null) {
            return;
        }

        BackgroundMusicAssetData.AssetItem song = player.getConfig();
        if (song == null || !player.isStarted() || !player.wasPlayed()) {
            return;
        }

        long durationMs = player.getPosition();
        if (durationMs < 3000) {
            return;
        }

        analyticsService.trackPlayback(song, player.getStartTime(), durationMs, endReason, song.isLocal ? "offline" : "online");
    }

    // Moves on to the next song, or holds while silenced.
    private void advanceWhenReady() {
        // While muted, only isReady is flagged and no song starts. Otherwise the saved fade length
        // nextFadeInMs goes through seekTo.
        if (isMuted()) {
            isReady = true;
        } else {
            seekTo(nextFadeInMs);
        }
    }

    // The fade timer: preloads the next song 30 s before the fade point,
    // plans the crossfade at the fade point and steps the volumes while a
    // fade runs.
    private void pollFade() {
        if (outgoing != null) {
            updateFadeVolumes();
            // updateFadeVolumes calls finishOutgoing once the curve reaches 1, so outgoing is
            // checked again. While a fade runs, the timer ticks every 25 ms and skips preloading
            // and planning.
            if (outgoing != null) {
                scheduleFadePoll(25);
                return;
            }
        }

        ManagedPlayer active = current;
        // A track already marked for a hard cut is not planned again; the timer just keeps idling
        // at 500 ms.
        if (active == null || !active.isStarted() || active.finished || active == hardCutTrack
            || silenceEnded) {
            scheduleFadePoll(500);
            return;
        }

        long windowMs = silenceWindowMs;
        long duration = active.getDuration();
        if (!PlaybackMath.isAtLeastTwice(duration, windowMs)) {
            scheduleFadePoll(500);
            return;
        }

        long position = active.getPosition();
        long fadePoint = PlaybackMath.difference(duration, windowMs);
        // With a fade point of 232000 ms, preloading starts once the position reaches 202000.
        long leadPoint = fadePoint - 30000;
        // Preloads at most once per track: a pending player or a recorded failure blocks retries.
        if (preloaded == null && !preloadFailed && position >= leadPoint) {
            Log.i(TAG, "preloading next track, fade point in "
                + (fadePoint - position) + "ms");
            preloadNext();
        }

        if (position >= fadePoint) {
            // After a hard cut the next tick sees hardCutTrack and drops back to 500 ms; after a
            // crossfade it starts stepping volumes.
            planFade(active, fadePoint, windowMs);
            scheduleFadePoll(25);
            return;
        }

        // Wake at the preload point or the fade point, at most 500 ms apart.
        long slice = preloaded != null || preloadFailed || position >= leadPoint
            ? fadePoint - position
            : leadPoint - position;
        scheduleFadePoll(Math.min(500, slice));
    }

    private void scheduleFadePoll(long delayMs) {
        // Cancelling first keeps at most one tick pending, and zero or negative delays still wait
        // 25 ms.
        scheduler.cancel(fadeTick);
        scheduler.postDelayed(fadeTick, Math.max(25, delayMs));
    }

    private void preloadNext() {
        BackgroundMusicAssetData.AssetItem nextSong = pickNextSong();
        // With no song to pick, preloaded stays null, so pollFade tries again on later ticks.
        if (nextSong == null) {
            return;
        }
        preloaded = trackFactory.create(context, this);
        preloaded.prepare(nextSong);
    }

    private BackgroundMusicAssetData.AssetItem pickNextSong() {
        if (playlist.isEmpty()) {
            return null;
        }
        // Takes the following playlist entry, or wraps to the first when not shuffling. When
        // shuffling at the end, it returns the first entry of a spaced reshuffle built once and
        // cached, so repeated calls agree until commitShuffle or resetState clears it.
        syncIndex();
        if (index + 1 < playlist.size()) {
            return (BackgroundMusicAssetData.AssetItem) playlist.get(index + 1);
        }
        if (!shuffle) {
            return (BackgroundMusicAssetData.AssetItem) playlist.get(0);
        }
        if (shuffledSongs == null) {
            shuffledSongs = new ArrayList(playlist);
            SpacedShuffler.shuffleSpaced(
                shuffledSongs,
                s -> ((BackgroundMusicAssetData.AssetItem)s).album,
                s -> ((BackgroundMusicAssetData.AssetItem)s).artist
            );
        }
        return (BackgroundMusicAssetData.AssetItem) shuffledSongs.get(0);
    }

    private void planFade(ManagedPlayer fading, long fadePointMs, long fadeDurationMs) {
        ManagedPlayer loaded = preloaded;
        FadeGate gate = fadeGate;
        boolean cleared = gate == null || gate.allowsCrossfade();
        // The log says an audio message is due when the next track was ready but the gate refused.
        // In either case onEnded later promotes the next track for the marked player.
        if (loaded == null || !loaded.isPrepared() || !cleared) {
            // No crossfade: the track plays to its end and the next one
            // starts then.
            Log.i(TAG, "fade point: "
                + (loaded != null && loaded.isPrepared() ? "audio message due"
                : "next track not buffered") + " \u2014 hard cut at end");
            hardCutTrack = fading;
            return;
        }

        Log.i(TAG, "crossfade " + fadeDurationMs + "ms: " + trackLabel(fading)
            + " -> " + trackLabel(loaded) + " (outgoing at "
            + fading.getPosition() + "/" + fading.getDuration() + "ms)");

        // The fading track becomes outgoing and the buffered one current. commitShuffle runs
        // before syncIndex so the index is found in any adopted order.
        outgoing = fading;
        current = loaded;
        preloaded = null;
        preloadFailed = false;
        this.fadeStartMs = fadePointMs;
        this.fadeDurationMs = fadeDurationMs;

        commitShuffle();
        syncIndex();

        // The incoming track starts at volume 0; updateFadeVolumes sets the first step right away.
        current.play(0);

        updateFadeVolumes();

        // The outgoing track's end is handled by the crossfade.
        fading.finished = true;

        hasAudioFocus();
    }

    private void updateFadeVolumes() {
        ManagedPlayer out = outgoing;
        ManagedPlayer in = current;
        if (out == null || in == null) {
            return;
        }
        // Because progress comes from the outgoing track's own position, the fade follows that
        // track even when playback stalls. The master volume multiplies both curves.
        long elapsedMs = out.getPosition();
        float curve = PlaybackMath.progressFraction(elapsedMs, fadeStartMs, fadeDurationMs);
        float v = getVolume();
        out.setVolume(PlaybackMath.cosScale(curve, 1.0f) * v);
        in.setVolume(PlaybackMath.sinScale(curve, 1.0f) * v);
        if (curve >= 1f) {
            finishOutgoing();
        }
    }

    private void finishOutgoing() {
        ManagedPlayer out = outgoing;
        if (out == null) {
            return;
        }
        // Cleared before reporting and releasing, so a re-entrant call finds nothing to do.
        // Afterwards the current track is restored to the full master volume.
        outgoing = null;
        Log.i(TAG, "crossfade end: outgoing at " + out.getPosition() + "/"
            + out.getDuration() + "ms, " + (fadeStartMs + fadeDurationMs - out.getPosition()) + "ms of fade left");
        reportPlayback(out, "completed");
        out.release();
        if (current != null) {
            current.setVolume(getVolume() * 1.0f);
        }
    }

    // Ends the silent tail as completed.
    private void completeSilentTrack() {
        endSilentTrack("completed");
    }

    // Stops watching the silent tail, reports it and releases it unless it is
    // still the current track.
    private void endSilentTrack(String stat) {
        ManagedPlayer silent = silentTrack;
        if (silent == null) {
            return;
        }
        silentTrack = null;
        scheduler.cancel(stallCheck);
        reportPlayback(silent, stat);
        if (silent != current) {
            silent.release();
        }
    }

    // Fades the next song in over the rest of the silent song, at least over
    // the requested fade length.
    private void startNextFadeIn() {
        ManagedPlayer silent = silentTrack;
        long remaining = silent != null ? Math.max(0, silent.getDuration() - silent.getPosition()) : 0;
        // With 6000 ms of the old song left and 4000 requested, the fade lasts 6000 ms; with 2000
        // ms left it lasts 4000.
        long fadeIn = Math.max(remaining, nextFadeInMs);
        Log.i(TAG, "next song fades in over " + fadeIn
            + "ms (" + remaining + "ms of the old one left)");
        beginNext(fadeIn);
    }

    private void beginNext(long ms) {
        isReady = false;
        finishOutgoing();
        duck(ms);
        promoteLoaded();
        // An unprepared player gets its fade volume from onStarted once it actually starts.
        if (current != null && current.isPrepared()) {
            restoreFadeVolume();
        }
    }

    private void promoteLoaded() {
        ManagedPlayer loaded = preloaded;
        preloaded = null;
        BackgroundMusicAssetData.AssetItem song;
        // A preloaded player without a config is released and replaced with a fresh pick; with no
        // song at all, nothing starts.
        if (loaded != null && loaded.getConfig() != null) {
            song = loaded.getConfig();
        } else {
            if (loaded != null) {
                loaded.release();
            }
            song = pickNextSong();
            loaded = null;
        }
        if (song == null) {
            return;
        }
        startPlayer(song, loaded);
    }

    private void startPlayer(BackgroundMusicAssetData.AssetItem song, ManagedPlayer preloadedPlayer) {
        // The muted silent tail is left playing out; endSilentTrack releases it.
        if (current != null && current != silentTrack) {
            current.release();
        }
        if (preloadedPlayer == null) {
            preloadedPlayer = trackFactory.create(context, this);
            preloadedPlayer.prepare(song);
        }
        current = preloadedPlayer;
        // Per-track flags are reset for the new track, then it plays at the master volume and the
        // fade timer restarts.
        commitShuffle();
        hardCutTrack = null;
        preloadFailed = false;
        silenceEnded = false;
        isReady = false;
        syncIndex();

        current.play(getVolume() * 1f);

        scheduleFadePoll(500);
    }

    private void resetState() {
        // Timers are cancelled first so that no tick runs against released players.
        scheduler.cancel(fadeTick);
        scheduler.cancel(stallCheck);
        random = null;
        shuffledSongs = null;
        index = 0;
        silenceEnded = false;
        isReady = false;
        resetFader();
        preloadFailed = false;
        hardCutTrack = null;
        if (outgoing != null) {
            outgoing.release();
            outgoing = null;
        }
        if (silentTrack != null) {
            // A silent tail that is also current is released only once, in the current branch
            // below.
            if (silentTrack != current) {
                silentTrack.release();
            }
            silentTrack = null;
        }
        if (current != null) {
            current.release();
            current = null;
        }
        if (preloaded != null) {
            preloaded.release();
            preloaded = null;
        }
    }

    private void syncIndex() {
        BackgroundMusicAssetData.AssetItem playing = current != null ? current.getConfig() : null;
        if (playing == null) {
            return;
        }
        // indexOf finds the first equal entry; a song missing from the playlist leaves index
        // unchanged.
        int i = playlist.indexOf(playing);
        if (i >= 0) {
            index = i;
        }
    }

    static String trackLabel(ManagedPlayer p) {
        BackgroundMusicAssetData.AssetItem s = p.getConfig();
        if (s == null) {
            return "?";
        }
        // Falls back from the title to the id, then to "?".
        return s.title != null && !s.title.isEmpty() ? s.title
            : s.id != null && !s.id.isEmpty() ? s.id : "?";
    }

    // === Silent-tail detection ===

    // Starts watching the silent song's position for stalls.
    private void markSilence(ManagedPlayer silentPlayer) {
        lastPosition = silentPlayer.getPosition();
        lastProgressTime = scheduler.now();
        scheduler.cancel(stallCheck);
        // The first stall check runs one second after the tail begins.
        scheduler.postDelayed(stallCheck, 1000);
    }

    // Ends the silent song with an error once its position has not moved for
    // 15 s while it is playing.
    private void checkStall() {
        ManagedPlayer silentPlayer = silentTrack;
        if (silentPlayer == null) {
            return;
        }

        long now = scheduler.now();
        long position = silentPlayer.getPosition();
        // Only a playing tail whose position has not moved counts as stalled; a pause or any
        // progress resets the baseline. Stuck at 180000 ms since t=10000, it is ended with "error"
        // at t=25000.
        if (!silenceEnded && silentPlayer.isPlaying() && position == lastPosition) {
            long stalledFor = now - lastProgressTime;
            if (stalledFor >= 15000) {
                Log.w(TAG, "silent song " + trackLabel(silentPlayer)
                    + " stalled at " + position + "ms for " + stalledFor
                    + "ms \u2014 ending it");
                // Computed before endSilentTrack clears silentTrack.
                boolean stuck = silentPlayer == current && !isReady;
                endSilentTrack("error");
                if (stuck) {
                    advanceWhenReady();
                }
                return;
            }
        } else {
            lastPosition = position;
            lastProgressTime = now;
        }
        scheduler.postDelayed(stallCheck, 1000);
    }

    private void commitShuffle() {
        if (shuffledSongs == null) {
            return;
        }
        // A pending order is consumed exactly once. The comparison uses reference equality with
        // the current player's config.
        List committed = shuffledSongs;
        shuffledSongs = null;
        BackgroundMusicAssetData.AssetItem playing = current != null ? current.getConfig() : null;
        // The reshuffled order is only adopted when the playing song is its
        // first entry.
        if (playing != null && !committed.isEmpty()
            && committed.get(0) == playing) {
            playlist.clear();
            playlist.addAll(committed);
        }
    }

    @Override
    public void load(BackgroundMusicAssetData.AssetItem s) {
        if (shuffle) {
            if (random == null) {
                random = new Random();
            }
            // Inserts at a random slot from 0 to size inclusive. syncIndex then keeps index on the
            // playing song when the insertion lands before it.
            int offset = random.nextInt(playlist.size() + 1);
            playlist.add(offset, s);
            syncIndex();
            if (shuffledSongs != null) {
                // Slots 1 to size only, so the song already chosen as next stays first in the
                // pending order.
                shuffledSongs.add(random.nextInt(shuffledSongs.size()) + 1, s);
            }
        } else {
            playlist.add(s);
        }
    }

    @Override
    public void onFailed(ManagedPlayer p) {
        // The silent tail is released and reported as an error. If it was the current track and no
        // advance was pending, the next song follows.
        if (p == silentTrack) {
            boolean stuck = p == current && !isReady;
            silentTrack = null;
            scheduler.cancel(stallCheck);
            reportPlayback(p, "error");
            if (p != current) {
                p.release();
            }
            if (stuck) {
                advanceWhenReady();
            }
            return;
        }

        // A failed preload sets preloadFailed, which stops pollFade from retrying and makes
        // planFade cut hard.
        if (p == preloaded) {
            Log.w(TAG, "preload failed \u2014 next boundary is a hard cut");
            preloaded.release();
            preloaded = null;
            preloadFailed = true;
            return;
        }

        if (p == outgoing) {
            // Report before the release.
            reportPlayback(p, "error");
            outgoing = null;
            p.release();
            if (current != null) {
                current.setVolume(getVolume() * 1f);
            }
            return;
        }

        // The failed current player is released by startPlayer when promoteLoaded starts a
        // successor, which is the preloaded player if there is one.
        if (p == current) {
            finishOutgoing();
            reportPlayback(p, "error");
            if (isMuted()) {
                // Hold the failed track while silenced.
                Log.i(TAG, "track failed while silenced \u2014 holding");
                isReady = true;
            } else {
                promoteLoaded();
            }
        }
    }

    @Override
    public void onEnded(ManagedPlayer p) {
        // stuck is read before completeSilentTrack clears the tail.
        if (p == silentTrack) {
            boolean stuck = p == current && !isReady;
            completeSilentTrack();
            if (stuck) {
                advanceWhenReady();
            }
            return;
        }

        // A track that ends before its fade completes simply finishes the crossfade.
        if (p == outgoing) {
            finishOutgoing();
            return;
        }

        if (p == current) {
            finishOutgoing();
            reportPlayback(p, "completed");
            // A track already marked finished promotes at once. Otherwise it is marked finished,
            // and when listener.check() returns true the method stops there with isReady set.
            if (!p.finished) {
                p.finished = true;
                isReady = true;
                if (hasAudioFocus()) {
                    return;
                }
                isReady = false;
            }
        } else {
            // Endings of any other player, such as a preloaded one, are ignored.
            return;
        }

        promoteLoaded();
    }

    @Override
    public void onStarted(ManagedPlayer p) {
        // The fade volume is restored when the current player actually starts, unless it is the
        // muted tail.
        if (p == current && p != silentTrack) {
            restoreFadeVolume();
        }
    }
}
