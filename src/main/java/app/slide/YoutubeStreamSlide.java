package app.slide;

import app.main.di.VideoPlayerController;
import app.playback.LiveEdge;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.common.collect.ImmutableList;
import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.player.util.youtube.YoutubeSession;
import com.melrizo.player.util.youtube.YoutubeUrlResolver;
import com.melrizo.player.view.slide.data.YoutubeStreamSlideData;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class YoutubeStreamSlide extends VideoSlideFragment2<YoutubeStreamSlideData> {
    /**
     * Used as both timer arguments in startLiveGuard: 30000 ms, so the first check comes 30 s
     * after ready and the next ones every 30 s.
     */
    private static final long LIVE_GUARD_TICK_MS = 30000;

    // Minimum interval between "not live" reports to the resolver.
    private static final long RE_RESOLVE_MS = 5 * 60 * 1000;

    /**
     * One instance is passed to the timeline lookup on every guard tick.
     */
    private final Timeline.Window window = new Timeline.Window();

    // Time of the last behind-live-window recovery; limits it to one every 30s.
    private long lastBehindWindowSeekMs;

    // Time of the last "not live" report, so a flapping not-live signal can't spam the resolver.
    private long lastNotLiveCheckMs;

    // Pending stream resolve; disposed when playback stops.
    private Disposable resolveDisposable;

    // Set on the first reported player error so the resolver hears about it only once.
    private boolean errorReported;

    // Live-edge guard — fires every 30s and seeks to the live edge when drifted behind.
    private Disposable refreshTimer;

    public static YoutubeStreamSlide newInstance(YoutubeStreamSlideData slideData, int xmlPlaylistIndex, int slideIndex) {
        YoutubeStreamSlide i = new YoutubeStreamSlide();
        Bundle args = SlideFragment.createArguments(slideData, xmlPlaylistIndex, slideIndex);
        i.setArguments(args);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null entry leaves slideData null, which the methods below check before use.
        slideData = (YoutubeStreamSlideData) requireArguments().getSerializable("DATA_KEY");
    }

    // A behind-live-window error on a live stream seeks back to the live edge; other errors
    // are reported to the resolver once before the default handling.
    @Override
    public void onError(PlaybackException e) {
        long now = System.currentTimeMillis();

        // 1002: behind live window. Seek to the live edge and prepare again, at most every 30s.
        if (slideData != null && slideData.isLive && e.errorCode == 1002 && now - lastBehindWindowSeekMs > 30000) {
            Player player = getPlayer();
            // With no player, or when isAdded() is false, the error falls through to the code below. The
            // throttle time is stamped only when recovery runs.
            if (player != null && isAdded()) {
                lastBehindWindowSeekMs = now;
                AppLog.log(Tag.PB, LogEvent.RAIL_ROUTE, Level.NOTICE, "rail", "youtube", "ev", "live_edge", "why", "behind_window", "id", slideData.videoId);
                player.seekToDefaultPosition();
                player.prepare();
                // Returning here skips super.onError, so a recovered behind-window error gets no
                // default handling.
                return;
            }
        }

        // Behind-live-window errors are not reported to the resolver.
        if (e.errorCode != 1002
                && slideData != null && !errorReported) {
            // Set before the session lookup, so a missing session still uses up the single report.
            errorReported = true;
            YoutubeSession session = YoutubeSession.getInstance();
            if (session != null) {
                YoutubeUrlResolver resolver = session.getResolver();
                if (VideoPlayerController.isSourceErrorCode(e.errorCode)) {
                    resolver.reportSourceError(slideData.videoId, System.currentTimeMillis());
                } else {
                    resolver.invalidate(slideData.videoId);
                }
            }
        }

        // Reached by every error except a recovered behind-window one, including 1002 errors
        // inside the 30 s throttle.
        super.onError(e);
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        // Live state is reset on each prepare and again in onReady.
        if (slideData != null && slideData.isLive) {
            slideData.resetLiveState();
        }
    }

    @Override
    public void onReady() {
        if (slideData != null) { // clear the resolver's failure state for this stream
            YoutubeSession session = YoutubeSession.getInstance();
            if (session != null) {
                session.getResolver().clearFailure(slideData.videoId);
            }
        }
        if (slideData != null && slideData.isLive) {
            slideData.resetLiveState();
        }
        super.onReady();
        // startLiveGuard cancels any running guard first, so repeated onReady calls never stack
        // timers.
        startLiveGuard();
    }

    // When a live stream resumes, jump back to the live edge.
    @Override
    public boolean moveByStep(boolean fwd, boolean byTimer) {
        boolean wrapped = super.moveByStep(fwd, byTimer);
        // Only a backward step for which super returns true triggers the seek. The result is
        // passed through unchanged.
        if (wrapped && !fwd) {
            ExoPlayer player = getPlayer();
            if (isLiveStreamPlaying(player)) {
                seekToLiveEdge(player, "resume", -1L);
            }
        }
        return wrapped;
    }

    // Plays a usable cached URL right away; otherwise schedules a resolve.
    @Override
    protected void loadUrl(String url, boolean isRetry) {
        // Retries load nothing here; recovery runs through scheduleResolve and restartStream.
        if (isRetry || slideData == null) {
            return;
        }

        YoutubeUrlResolver resolver = getResolver();
        if (resolver == null) {
            // Without a resolver, the slide's own streamUrl is played.
            restartStream(null, "no_resolver");
            return;
        }

        YoutubeUrlResolver.ResolvedStream s = resolver.getCached(slideData.videoId, System.currentTimeMillis());
        if (s != null && isResolvedUsable(s)) {
            setUrlAndPlay(s.url);
            return;
        }
        // A cached but unusable entry only occurs when a live slide has a non-live stream. It is
        // reported (throttled) and a fresh resolve follows.
        if (s != null) {
            handleNotLive(resolver);
        }
        // restartOnFailure is true here, so a failed or empty resolve falls back to the slide's
        // own streamUrl.
        scheduleResolve(resolver, true);
    }

    // Dispose the live guard and any pending resolve.
    @Override
    protected void stopPlayback() {
        // Cancelled before super.stopPlayback, so neither a guard tick nor a late resolve result
        // restarts a stopped slide.
        cancelLiveGuard();
        if (resolveDisposable != null) {
            resolveDisposable.dispose();
            resolveDisposable = null;
        }
        super.stopPlayback();
    }

    @Override
    protected void startPlayback(String url) {
        if (videoView == null) {
            return;
        }

        ExoPlayer player = getPlayer();
        if (player == null) {
            return;
        }

        videoView.attachPlayer(player);
        videoView.setVolume(isMuted() ? 0.0f : 1.0f);

        // A failure while building or setting the source is only logged, and the player is left
        // without the new source.
        try {
            if (slideData != null && slideData.subtitleFile != null && slideData.subtitleFile.isFile()) {
                videoView.applySubtitleStyle();
            }

            onPrepare();
            videoView.setMediaSource(createMediaSource(url));
        } catch (Throwable t) {
            AppLog.error(Tag.PB, LogEvent.PB_VSF, "rail", "youtube", "phase", "source", "cause", t.getClass().getSimpleName());
        }
    }

    @Override
    public void onEnded() {
        // A live stream that ends is re-resolved instead of advancing.
        if (slideData != null && slideData.isLive) {
            AppLog.log(Tag.PB, LogEvent.RAIL_ROUTE, Level.NOTICE, "rail", "youtube", "ev", "live_ended", "id", slideData.videoId);
            YoutubeUrlResolver resolver = getResolver();
            if (resolver != null) {
                resolver.invalidate(slideData.videoId);
                // Without isAdded() or a view, the entry is still invalidated but nothing is resolved.
                if (isAdded() && videoView != null) {
                    // restartOnFailure is false: failures are dropped and only a changed URL
                    // restarts playback.
                    scheduleResolve(resolver, false);
                }
            }
            // Skips super.onEnded, so a live slide never advances when its stream ends.
            return;
        }
        super.onEnded();
    }

    /** Builds the media source for the stream URL, with the slide's subtitle file when it exists.
     *  Live streams are HLS; other streams may merge in a separate audio track. */
    private MediaSource createMediaSource(String url) {
        // HTTP data source with a desktop browser user agent.
        Uri videoUri = Uri.parse(url);
        // One factory serves both the video source and the separate audio source.
        DefaultHttpDataSource.Factory dsFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                        .setAllowCrossProtocolRedirects(true);

        // Live stream: HLS source.
        if (slideData != null && slideData.isLive) {
            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(videoUri);
            // Subtitles need an existing regular file; startPlayback applies the same check.
            if (slideData.subtitleFile != null && slideData.subtitleFile.isFile()) {
                MediaItem.SubtitleConfiguration subtitle =
                        new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(slideData.subtitleFile))
                                .setMimeType("text/vtt")
                                .setLanguage(slideData.subtitleLanguage)
                                .setSelectionFlags(1)
                                .build();
                mediaItemBuilder.setSubtitleConfigurations(ImmutableList.of(subtitle));
            }
            mediaItemBuilder.setMimeType("application/x-mpegURL");
            return new DefaultMediaSourceFactory(requireContext())
                    .setDataSourceFactory(new DefaultDataSource.Factory(requireContext(), dsFactory))
                    .createMediaSource(mediaItemBuilder.build());
        }

        // Not live: plain URL.
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(videoUri);
        if (slideData != null && slideData.subtitleFile != null && slideData.subtitleFile.isFile()) {
            MediaItem.SubtitleConfiguration subtitle =
                    new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(slideData.subtitleFile))
                            .setMimeType("text/vtt")
                            .setLanguage(slideData.subtitleLanguage)
                            .setSelectionFlags(1)
                            .build();
            mediaItemBuilder.setSubtitleConfigurations(ImmutableList.of(subtitle));
        }
        MediaSource videoSource =
                new DefaultMediaSourceFactory(requireContext())
                        .setDataSourceFactory(new DefaultDataSource.Factory(requireContext(), dsFactory))
                        .createMediaSource(mediaItemBuilder.build());

        // Merge in the separate audio stream when there is one.
        if (slideData != null && slideData.audioUrl != null && !slideData.audioUrl.isEmpty()) {
            ProgressiveMediaSource audioSource =
                    new ProgressiveMediaSource.Factory(dsFactory)
                            .createMediaSource(MediaItem.fromUri(slideData.audioUrl));
            return new MergingMediaSource(videoSource, audioSource);
        }

        return videoSource;
    }

    // Starts the 30s live guard for live slides.
    private void startLiveGuard() {
        cancelLiveGuard();
        if (slideData != null && slideData.isLive) {
            // A failure goes to logLiveGuardFailure. Only a later onReady starts a new guard.
            refreshTimer = Observable.interval(LIVE_GUARD_TICK_MS, LIVE_GUARD_TICK_MS, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onLiveGuardTick, YoutubeStreamSlide::logLiveGuardFailure);
        }
    }

    /** Resolves the stream off the main thread and restarts playback with the result on the main
     *  thread. Unless restartOnFailure is set, only a changed URL is used and failures are ignored. */
    private void scheduleResolve(YoutubeUrlResolver resolver, boolean restartOnFailure) {
        // A call while a resolve is pending is dropped along with its restartOnFailure value, so a
        // pending onEnded resolve can keep a later loadUrl fallback from running.
        if (resolveDisposable != null && !resolveDisposable.isDisposed()) {
            return; // already pending
        }
        // Requires slideData non-null, and loadUrl and onEnded check it first. The values are
        // copied now, so the resolve works on the state at scheduling time.
        String videoId = slideData.videoId;
        boolean isLive = slideData.isLive;
        String previousUrl = slideData.streamUrl;
        Maybe<YoutubeUrlResolver.ResolvedStream> debounce =
                Observable.interval(5L, TimeUnit.SECONDS).take(6L).flatMapMaybe(ignored -> resolveOrEmpty(resolver, videoId, ignored)).firstElement();

        // isUrlChanged passes every result when restartOnFailure is true. With false, only a URL
        // different from previousUrl reaches onResolved.
        resolveDisposable =
                Maybe.fromCallable(() -> resolveStream(resolver, videoId, isLive))
                        .switchIfEmpty(debounce)
                        .filter(this::isResolvedUsable)
                        .filter(result -> isUrlChanged(restartOnFailure, previousUrl, result))
                        .subscribeOn(Schedulers.io()) // resolve off the main thread
                        .observeOn(AndroidSchedulers.mainThread()) // handle the result on the main thread
                        .subscribe(
                                this::onResolved,
                                throwable -> onResolveError(restartOnFailure, throwable),
                                () -> onResolveEmpty(restartOnFailure)
                                );
    }

    // Stops the live guard, if running.
    private void cancelLiveGuard() {
        if (refreshTimer != null) {
            refreshTimer.dispose();
            refreshTimer = null;
        }
    }

    private void onLiveGuardTick(Long tick) {
        checkLiveEdgeDrift();
    }

    // Live guard tick: refresh the stream URL if needed, otherwise seek to the live edge when
    // playback drifted too far behind it.
    private void checkLiveEdgeDrift() {
        if (!isAdded() || videoView == null) {
            return;
        }
        ExoPlayer player = getPlayer();
        // A URL switch takes precedence, and drift is checked again on the next tick.
        if (refreshExpiredUrl(player)) {
            return;
        }
        if (!isLiveStreamPlaying(player) || !player.getPlayWhenReady() || player.getPlaybackState() != 3) { // 3: ready
            return;
        }
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return;
        }
        long liveEdgeMs = LiveEdge.behindMs(timeline.getWindow(player.getCurrentMediaItemIndex(), window).getDefaultPositionMs(), player.getCurrentPosition());
        if (LiveEdge.isDrifted(liveEdgeMs)) {
            seekToLiveEdge(player, "drift", liveEdgeMs);
        }
    }

    // The cached stream is not live: invalidate it in the resolver, at most once per 5 minutes.
    private void handleNotLive(YoutubeUrlResolver resolver) {
        long now = System.currentTimeMillis();
        if (now - lastNotLiveCheckMs < RE_RESOLVE_MS) {
            return;
        }
        lastNotLiveCheckMs = now;
        AppLog.log(Tag.PB, LogEvent.RAIL_ROUTE, Level.NOTICE, "rail", "youtube", "ev", "not_live", "id", slideData.videoId);
        resolver.invalidate(slideData.videoId);
    }

    // Restarts playback with the given URL, or with the slide's own URL when none is given.
    private void restartStream(String freshUrl, String progId) {
        if (!isAdded() ||  videoView == null || slideData == null) {
            return;
        }

        if (freshUrl == null) {
            freshUrl = slideData.streamUrl;
        }
        AppLog.log(Tag.PB, LogEvent.RAIL_ROUTE, Level.NOTICE, "rail", "youtube", "ev", "stream_retry", "why", progId, "id", slideData.videoId);

        // When both URLs are null or empty, only the log line is written.
        if (freshUrl != null && !freshUrl.isEmpty()) {
            setUrlAndPlay(freshUrl);
        }
    }

    // Logs the reason and seeks the player to the live edge.
    private void seekToLiveEdge(ExoPlayer player, String progId, long liveEdgeMs) {
        // behind_ms is -1 when no drift was measured, as on resume. Requires slideData non-null;
        // every caller checks isLiveStreamPlaying first.
        AppLog.log(Tag.PB, LogEvent.RAIL_ROUTE, Level.NOTICE, "rail", "youtube", "ev", "live_edge", "why", progId, "behind_ms", liveEdgeMs, "id", slideData.videoId);
        player.seekToDefaultPosition();
    }

    // While a live stream plays, or after it ended, switch to a newer cached URL when the
    // resolver has one. Returns true when playback was restarted.
    private boolean refreshExpiredUrl(ExoPlayer player) {
        if (player == null || slideData == null || !slideData.isLive) {
            return false;
        }
        // An ended player is refreshed too, even when it no longer reports a live item.
        boolean playingLive = isLiveStreamPlaying(player) && player.getPlayWhenReady();
        boolean ended = player.getPlaybackState() == 4; // 4: ended
        if (!playingLive && !ended) {
            return false;
        }
        YoutubeUrlResolver resolver = getResolver();
        YoutubeUrlResolver.ResolvedStream s = resolver == null ? null : resolver.getCached(slideData.videoId, System.currentTimeMillis());
        // For a live slide, unusable means not live. The entry is reported and the current URL is
        // kept.
        if (s != null && !isResolvedUsable(s)) {
            handleNotLive(resolver);
            return false;
        }
        // There is nothing to switch to, or the cache holds the URL already playing.
        if (s == null || s.url.equals(slideData.streamUrl)) {
            return false;
        }
        AppLog.log(Tag.PB, LogEvent.RAIL_ROUTE, Level.NOTICE, "rail", "youtube", "ev", "url_refresh", "id", slideData.videoId);
        setUrlAndPlay(s.url);
        // True makes checkLiveEdgeDrift skip its drift check for this tick.
        return true;
    }

    // True when the player of a live slide reports its current item as live.
    private boolean isLiveStreamPlaying(ExoPlayer player) {
        return player != null && slideData != null && slideData.isLive && player.isCurrentMediaItemLive();
    }

    // Emits the cached stream, or nothing when there is none.
    private static MaybeSource<YoutubeUrlResolver.ResolvedStream>
    resolveOrEmpty(YoutubeUrlResolver resolver, String videoId, Long ignored) {
        YoutubeUrlResolver.ResolvedStream nextStream = resolver.getCached(videoId, System.currentTimeMillis());
        return nextStream == null ? Maybe.empty() : Maybe.just(nextStream);
    }

    private static YoutubeUrlResolver.ResolvedStream
    resolveStream(YoutubeUrlResolver resolver, String videoId, boolean isLive) {
        return resolver.resolve(videoId, isLive, System.currentTimeMillis());
    }

    private void onResolved (YoutubeUrlResolver.ResolvedStream result) {
        restartStream( result.url, "re_resolved");
    }

    // A live slide can only use a stream that is live.
    private boolean
    isResolvedUsable(YoutubeUrlResolver.ResolvedStream s) {
        // A non-live slide, or one without data, accepts any stream.
        return slideData == null || !slideData.isLive || s.live;
    }

    private static boolean
    isUrlChanged(boolean isRetry, String previousUrl, YoutubeUrlResolver.ResolvedStream s) {
        // A null previousUrl never equals a URL, so any result counts as changed.
        return isRetry || !s.url.equals(previousUrl);
    }

    private void onResolveError (boolean isRetry, Throwable throwable) {
        // Only the restartOnFailure path falls back to streamUrl; otherwise the failure is
        // dropped.
        if (isRetry) {
            restartStream(null, "resolve_failed");
        }
    }

    private void onResolveEmpty (boolean isRetry) {
        if (isRetry ) {
            restartStream(null, "resolve_empty");
        }
    }

    private static void
    logLiveGuardFailure (Throwable e) {
        AppLog.log(Tag.PB, LogEvent.RAIL_ROUTE, Level.WARN, "rail", "youtube", "ev", "live_guard_dead", "cause", e.getClass().getSimpleName());
    }

    /**
     * Null when no YoutubeSession exists.
     */
    private static YoutubeUrlResolver getResolver () {
        YoutubeSession session = YoutubeSession.getInstance();
        return session != null ? session.getResolver() : null;
    }
}
