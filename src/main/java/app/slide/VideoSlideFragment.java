/*
 * Shows one video slide. A poster thumbnail of the local file is visible until the first frame
 * renders, and then it is hidden. onResume builds the VideoView and either loads the file through
 * startVideo or, once onReady has fired and the slide can display, starts playback through
 * startPlayback; onPause and onStop release the player. The VideoView reports back through
 * onReady, onFirstFrame, onEnded and onError, which record timing telemetry, loop the video, retry
 * or show an error message. The started, resumePending and suspended flags decide whether a resume
 * reloads the file, resumes playback or shows the poster.
 */
package app.slide;

import slide.pager.PlaybackController;
import slide.pager.SyncPosition;

import app.main.di.VideoPlayerController;
import app.main.di.VideoPosterCache;

import app.health.IdResources;
import app.health.LayoutResources;
import app.health.StringResources;

import telemetry.Telemetry;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.optlog.AppLog;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.view.base.PlayerFragment;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.view.main.VideoScaleType;
import com.melrizo.player.view.main.VideoView;
import com.melrizo.player.view.slide.data.VideoSlideData;
import com.melrizo.player.vo.ScaleImageType;
import com.melrizo.player.vo.VideoStatusType;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * A fragment to display video slide
 *
 */
public class VideoSlideFragment
        extends FileSlideFragment<VideoSlideData>
        implements VideoView.PlaybackListener, VolumeDuckListener {

    /**
     * Counts consecutive error retries; onError retries while it is below 3, and onReady or a
     * final failure resets it to 0.
     */
    private int retryCount = 0;
    protected VideoView videoView;
    private ViewGroup containerView;
    private ImageView posterView;
    private Bitmap posterBitmap;
    private Disposable posterTask;
    private Disposable progressTask;
    private Disposable retryTask;
    private View messageView;
    /**
     * True from startVideo until onReady or releasePlayer; while set, onResume does not load the
     * file again.
     */
    private boolean started;
    /**
     * Set by onReady once the player is prepared, so a later onResume calls startPlayback instead
     * of reloading; createVideoView and releasePlayer clear it.
     */
    protected boolean resumePending;
    /**
     * True once the first frame has rendered (onFirstFrame), false again in createVideoView; it
     * blocks the poster and splits errors into playback versus start failures.
     */
    private boolean suspended;
    /**
     * elapsedRealtime of the last startVideo, or 0 after a pause; onReady, onEnded, onError and
     * onPause measure their durations from it.
     */
    private long playStartTime;

    // region Lifecycle Overrides
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadPoster();
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.videoSlide;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePoster();
        // The view is rebuilt only when the layout is bound; after a pause releasePlayer has set
        // videoView to null.
        if (videoView == null && containerView != null) {
            createVideoView();
        }
        // With nothing loading and no prepared player, load the file. If onReady already fired
        // while the slide was hidden, only start playback once canDisplay allows it.
        if (!started && !resumePending) {
            startVideo();
        } else if (resumePending && canDisplay()) {
            startPlayback(false);
        }
        showLowStorageToast();
    }

    @Override
    public void onPause() {
        // The wait is measured from startVideo; a start time of 0 means nothing is pending. For
        // example, a start at 10000 and a pause at 11500 gives 1500 ms.
        long ms = playStartTime == 0 ? 0 : SystemClock.elapsedRealtime() - playStartTime;
        // A pause at least one second after the start, with no first frame shown, counts as a
        // blank video.
        if (!suspended && ms >= 1000) {
            Telemetry.getInstance().getStats().countBlankVideo();
            AppLog.log(Tag.PB, LogEvent.PB_EBVS,
                "asset", AppLog.domainHmac("asset", slideData.assets != null ? slideData.assets._id : null),
                "shutter", "1", "waited_ms", ms);
        }
        // Cleared after the check so a later callback does not measure against a stale start.
        this.playStartTime = 0;

        cancelTimers();
        super.onPause();
        // The player is released after super.onPause. loadPoster then reloads the thumbnail that
        // onFirstFrame cleared, so the next resume shows it again.
        releaseVideo();
        loadPoster();
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseVideo();
    }

    // endregion

    private void loadPoster() {
        // Posters come only from local files, load once per bitmap, and need an attached context.
        if (!slideData.local || posterBitmap != null || getContext() == null) {
            return;
        }

        final File localFile = slideData.file;
        if (localFile == null || !localFile.exists()) {
            return;
        }

        // The background load keeps only the application context, not the fragment's.
        final Context appContext = getContext().getApplicationContext();
        if (posterTask != null) {
            posterTask.dispose();
        }

        // The thumbnail is read on the computation scheduler and applied on the main thread; any
        // error is dropped, leaving the slide without a poster.
        posterTask = Maybe.fromCallable(() -> loadThumbnail(appContext, localFile))
            .subscribeOn(schedulers.computation())
            .observeOn(schedulers.main())
            .subscribe(
                bm -> onPosterLoaded(bm),
                VideoSlideFragment::ignoreError
            );
    }

    private void releaseVideo() {
        releasePlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view hierarchy is gone, so pending poster work and every reference to its views are
        // dropped; onViewBound fills them again.
        if (posterTask != null) {
            posterTask.dispose();
            posterTask = null;
        }
        if (posterView != null) {
            posterView.setImageDrawable(null);
            posterView = null;
        }
        posterBitmap = null;
        containerView = null;
    }

    @Override
    protected void onViewBound(View view) {
        // Caches the container that receives the inflated VideoView and the poster image shown
        // before the first frame.
        this.containerView = view.findViewById(IdResources.videoContainer);
        this.posterView = view.findViewById(IdResources.posterView);
    }

    public static VideoSlideFragment newInstance(VideoSlideData data, int position, int total) {
        final VideoSlideFragment fragment = new VideoSlideFragment();
        fragment.setArguments(createArguments(data, position, total));
        return fragment;
    }

    @Override
    protected Long getSavedPosition() {
        // Null when no VideoView exists, for example after releasePlayer.
        return videoView != null ? videoView.getCurrentPosition() : null;
    }

    // region Poster
    private static Bitmap loadThumbnail(final Context context, final File file) {
        Bitmap bm = VideoPosterCache.getPoster(context, file);
        return bm;
    }

    private void onPosterLoaded(Bitmap bm) {
        posterBitmap = bm;
        updatePoster();
        if (!suspended) {
            // Before the first frame, the poster's size sets the video's aspect ratio so the
            // layout matches the coming video.
            updateAspectRatio();
        }
    }

    private void updatePoster() {
        if (posterView == null || posterBitmap == null) {
            return;
        }
        // Once the first frame has rendered, the video covers the poster, so it is not shown
        // again.
        if (suspended) {
            return;
        }
        posterView.setScaleType(toImageScaleType(slideData.scaleType));
        posterView.setImageBitmap(posterBitmap);
        posterView.setVisibility(View.VISIBLE);
    }
    // endregion


    private void updateAspectRatio() {
        if (videoView == null) {
            return;
        }
        // Poster dimensions come first and asset metadata is the fallback; if either is missing or
        // not positive, the ratio is left unchanged.
        int width = 0, height = 0;
        if (posterBitmap != null) {
            width = posterBitmap.getWidth();
            height = posterBitmap.getHeight();
        }
        else {
            if (slideData.assets != null) {
                width = slideData.assets.width;
                height = slideData.assets.height;
            }
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        // Example: a 1920 by 1080 poster gives 1920f / 1080, about 1.78.
        videoView.setVideoAspectRatio((float)width / height);
    }


    // region Video
    private ImageView.ScaleType toImageScaleType(String type) {
        final VideoScaleType videoScaleType = toVideoScaleType(type);
        // Maps the slide's scale setting onto the ImageView equivalent, so the poster is framed
        // like the video: fit centres, fill stretches, zoom crops, inside never upscales.
        switch (videoScaleType) {
            case FIT:
                return ImageView.ScaleType.FIT_CENTER;
            case FILL:
                return ImageView.ScaleType.FIT_XY;
            case ZOOM:
                return ImageView.ScaleType.CENTER_CROP;
            case INSIDE:
                return ImageView.ScaleType.CENTER_INSIDE;
            default:
                return ImageView.ScaleType.FIT_CENTER;
        }
    }

    /**
     * Matches the slide's scale string against the ScaleImageType names; null or an unknown name
     * falls through to FIT.
     */
    private VideoScaleType toVideoScaleType(String scaleType) {
        if (ScaleImageType.Fit.getName().equals(scaleType)) {
            return VideoScaleType.FIT;
        }
        if (ScaleImageType.Stretch.getName().equals(scaleType)) {
            return VideoScaleType.FILL;
        }
        if (ScaleImageType.Zoom.getName().equals(scaleType)) {
            return VideoScaleType.ZOOM;
        }
        if (ScaleImageType.None.getName().equals(scaleType)) {
            return VideoScaleType.INSIDE;
        }
        return VideoScaleType.FIT;
    }

    private void removeVideoView() {
        // Only local slides remove the view here; for other slides it stays in the container until
        // createVideoView clears it with removeAllViews.
        if (slideData != null && slideData.local) {
            if (containerView != null) {
                containerView.removeView(videoView);
            }
        }
    }

    private void createVideoView() {
        // Clearing suspended lets updatePoster show the poster again until the new view's first
        // frame.
        suspended = false;
        updatePoster();

        // Any previous VideoView is removed so the container holds exactly one.
        containerView.removeAllViews();
        // Local files use the exo video layout and other slides use the app layout; it is inflated
        // against the fragment's container without attaching, then added to containerView below.
        videoView = (VideoView) LayoutInflater.from(getContext()).inflate(
            slideData.local ? LayoutResources.exoVideoView : LayoutResources.appVideoView,
            container, false
        );
        videoView.setScaleType(toVideoScaleType(slideData.scaleType));
        videoView.setListener(this);

        updateAspectRatio();
        containerView.addView(videoView);
        // A fresh view has no prepared player, so a pending resume no longer applies until onReady
        // sets it again.
        resumePending = false;
    }

    private boolean isVideoReady() {
        return isAdded() && videoView != null;
    }

    private void startPlayback(boolean fromStart) {
        if (videoView == null) {
            return;
        }
        // With synchronised play, the pager's current slot may override the resume position before
        // the start position is read.
        if (slideData.displayData.deviceData.syncPlay) {
            // request sync position from the pager
            applySyncPosition();
        }
        long t = slideData.getStartPosition();
        // When restarting from the beginning, a negative start position becomes 0; for example, -1
        // plays from 0. When resuming, it is passed on unchanged.
        if (fromStart && t < 0) {
            t = 0;
        }
        videoView.playAt(t);
        // Position reporting runs only while playback has been started through this method.
        startProgressTimer();
    }

    private void applySyncPosition() {
        Fragment pagerFragment = this.getParentFragment();
        if (!(pagerFragment instanceof PlaybackController)) {
            return;
        }
        SyncPosition syncPosition = ((PlaybackController) pagerFragment).getCurrentSlot();
        // The slot applies only when its index equals this slide's realPosition; otherwise the
        // stored position stays as it is.
        if (syncPosition == null || syncPosition.index != realPosition) {
            // position is not for this slide
            return;
        }
        long t = syncPosition.offset;
        // Only a positive offset is stored, so an offset of 0 does not overwrite an existing
        // resume position.
        if (t > 0) {
            slideData.resumePosition = t;
        }
    }

    private void pauseVideo() {
        // Pausing only when playing avoids calling pause on an idle view.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    private void resumeVideo() {
        if (videoView != null) {
            videoView.play();
        }
    }

    private void startVideo() {
        // Marks a load as in flight and starts the clock for startup time and blank-video
        // measurement.
        started = true;
        playStartTime = SystemClock.elapsedRealtime();
        AppLog.log(Tag.PB, LogEvent.PB_ITEM, Level.NOTICE, "ph", "attempt",
            "asset", AppLog.domainHmac("asset", slideData.assets != null ? slideData.assets._id : null)
        );

        // A missing file shows a loading message while the download is pending (with no second
        // line), and a file error otherwise; no player is attached in either case.
        File file = slideData.file;
        if (file != null && file.exists()) {
            String source = file.getAbsolutePath();
            setVideoSource(source);
            // Touches the file through DiskCacheEvictor each time it is played.
            DiskCacheEvictor.touchFile(file);
        } else {
            boolean downloading = slideData.isPending();
            showError(
                    getString(downloading ? StringResources.slideVideoLoading : StringResources.slideVideoFileError),
                    downloading ? null : getString(StringResources.slideVideoFileError2)
            );
        }
    }

    private void setVideoSource(String source) {
        final long position = slideData.getStartPosition();
        final Fragment fragment = getParentFragment();
        // The ExoPlayer is shared and owned by the parent PlayerFragment; without that parent or
        // its player, this returns and nothing loads or plays.
        if (!(fragment instanceof PlayerFragment)) {
            return;
        }
        final PlayerFragment pfrag = (PlayerFragment)fragment;
        final ExoPlayer player = pfrag.getPlayer();
        if (player == null) {
            return;
        }
        videoView.attachPlayer(player);
        // Starts silent when the slide is muted; onDuck changes the volume later.
        videoView.setVolume(isMuted() ? 0 : 1);
        // With no playlist, the single file loads at the start position with its subtitles and
        // clip window; otherwise the local playlist is used.
        if (slideData.playlist == null || slideData.playlist.isEmpty()) {
            videoView.loadVideoWithSubtitlesAt(source, position,
                    slideData.subtitleFile, slideData.subtitleLanguage,
                    slideData.clipWindow.startMs,
                    slideData.clipWindow.endMs);
        } else {
            videoView.setLocalPlaylist(slideData.playlist);
        }
    }

    private void startProgressTimer() {
        cancelTimers();
        // Reports every 2 s, first after 2 s, on the main thread; cancelTimers first stops any
        // earlier timer.
        progressTask = Observable.interval(2, 2, TimeUnit.SECONDS)
            .observeOn(schedulers.main())
            .subscribe(this::reportPosition, VideoSlideFragment::dropError);
    }

    private void reportPosition(Long tick) {
        // The field is read into a local so a release between the check and the calls cannot null
        // it.
        VideoView view = this.videoView;
        if (view == null) {
            return;
        }
        String assetId = slideData.assets != null ? slideData.assets._id : null;
        Telemetry.getInstance().updatePlayback(assetId,
            "video",
            view.getCurrentPosition(), view.isPlaying(), this.suspended);
    }

    /**
     * Discards timer errors, so telemetry reporting simply ends.
     */
    private static void dropError(Throwable ex) {
    }

    private void cancelTimers() {
        if (progressTask != null) {
            progressTask.dispose();
            progressTask = null;
        }
        // Clearing the telemetry playback state means a stopped slide is no longer reported as
        // playing.
        Telemetry.getInstance().clearPlayback();
    }

    private void scheduleRetry() {
        if (retryTask != null) {
            retryTask.dispose();
        }
        // A retry runs one second after the last error; scheduling again replaces the pending one.
        retryTask = Single.timer(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onRetryTick);
    }

    private void onRetryTick(Long tick) {
        // The retry is skipped if the fragment was detached or its view destroyed during the
        // delay.
        if (isAdded() && container != null) {
            createVideoView();
            startVideo();
        }
    }

    // endregion

    // region PlaybackListener
    @Override
    public void onReady() {
        // Startup time runs from startVideo to ready; -1 means no start was timed, and then it is
        // not recorded.
        long ms = playStartTime == 0 ? -1 : SystemClock.elapsedRealtime() - playStartTime;
        if (ms >= 0) {
            Telemetry.getInstance().getStats().recordStartupTime(ms);
        }
        AppLog.log(Tag.PB, LogEvent.PB_ITEM, Level.NOTICE, "ph", "start",
            "asset", AppLog.domainHmac("asset", slideData.assets != null ? slideData.assets._id : null),
            "vst_ms", ms
        );
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).videoPlayerController.resetFailures();
        }
        hideMessage();
        // A successful start clears the retry count, so only consecutive failures count toward the
        // limit of 3.
        retryCount = 0;
        started = false;
        // The load is complete: started is cleared and resumePending is set, so onResume resumes
        // instead of reloading.
        resumePending = true;

        // A slide that cannot display yet stays prepared until onResume starts it.
        if (isVideoReady() && canDisplay()) {
            startPlayback(false);
        }
    }

    @Override
    public void onEnded() {
        // Play time runs from the last startVideo, so with in-place replays it includes earlier
        // loops; it is 0 if the timer was reset.
        long ms = playStartTime == 0 ? 0 : SystemClock.elapsedRealtime() - playStartTime;

        Telemetry.getInstance().getStats().recordPlayTime(ms);
        AppLog.log(Tag.PB, LogEvent.PB_ITEM, Level.NOTICE, "ph", "end",
            "asset", AppLog.domainHmac("asset", slideData.assets != null ? slideData.assets._id : null),
            "reason", "complete",
            "play_ms", ms
        );

        if (!isVideoReady()) {
            return;
        }
        // Synchronised slides restart from the beginning at once, picking up the pager's slot
        // again; others go through the loop handling in onPlaybackFinished.
        if (slideData.displayData.deviceData.syncPlay) {
            startPlayback(true);
        } else {
            onPlaybackFinished();
        }
    }

    private void onPlaybackFinished() {
        if (videoView == null) {
            return;
        }
        // A positive video-reload setting tears down and rebuilds both the player and the view for
        // every loop instead of replaying in place.
        if (displayPrefs.getVideoReload() > 0) {
            // bypass replay
            releasePlayer();
            createVideoView();
            startVideo();
        } else {
            // Playback restarts only when replay returns true, and only if the slide can display.
            if (videoView.replay()) {
                if (isVideoReady() && canDisplay()) {
                    startPlayback(true);
                }
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).videoPlayerController.recordActivity();
                }
            }
        }
    }

    @Override
    public void onFirstFrame() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).videoPlayerController.recordActivity();
        }
        // Marks that the first frame has shown, which blocks the poster and makes later errors
        // count as playback failures.
        suspended = true;
        if (posterView != null && posterView.getVisibility() != View.GONE) {
            posterView.setVisibility(View.GONE);
        }
        // The bitmap is dropped once the video covers it; loadPoster reads it again on pause or
        // start.
        clearPoster();
    }

    @Override
    public void onError(PlaybackException ex) {
        long ms = -1;
        // After the first frame, the error counts as a playback failure with its position; before
        // it, as a start failure with the time waited since startVideo.
        if (suspended) {
            Telemetry.getInstance().getStats().countPlaybackFailure();
            AppLog.log(Tag.PB, LogEvent.PB_VPF,
                "asset", AppLog.domainHmac("asset", slideData.assets != null ? slideData.assets._id : null),
                "ec", String.valueOf(ex.errorCode),
                "pos_ms", videoView != null ? videoView.getCurrentPosition() : -1 );
        } else {
            Telemetry.getInstance().getStats().countStartFailure();
            ms = playStartTime != 0 ? SystemClock.elapsedRealtime() - playStartTime : -1;
            AppLog.log(Tag.PB, LogEvent.PB_VSF,
                "asset", AppLog.domainHmac("asset", slideData.assets != null ? slideData.assets._id : null),
                "ec", String.valueOf(ex.errorCode),
                "waited_ms", ms );
        }

        // The player is released before any retry, so scheduleRetry rebuilds everything from
        // scratch.
        releasePlayer();
        if (!isAdded()) {
            return;
        }

        // Errors that are not source errors retry while retryCount is 0, 1 or 2; the fourth
        // consecutive one, or any source error, goes to the controller and shows a message.
        if (retryCount < 3 && !VideoPlayerController.isSourceErrorCode(ex.errorCode)) {
            scheduleRetry();
            retryCount ++;
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).videoPlayerController.onPlaybackError(ex.errorCode);
            }

            // The message depends on the error: decoder init, recoverable (with a separate text
            // while the asset is still converting), file not found, or unknown with its code.
            if (VideoPlayerController.isDecoderInitError(ex)) {
                showErrorWithCode(
                        getString(StringResources.slideVideoDecodeError),
                        getString(StringResources.slideVideoDecodeError2),
                        String.valueOf(ex.errorCode)
                );
            }
            else if (VideoPlayerController.isRecoverableError(ex)) {
                if (slideData.assets != null && VideoStatusType.converting.getName().equalsIgnoreCase(slideData.assets.status)) {
                    showError(
                            getString(StringResources.slideVideoFileError3),
                            getString(StringResources.slideVideoFileError4)
                    );
                }
                else {
                    showErrorWithCode(
                            getString(StringResources.slideVideoError),
                            getString(StringResources.slideVideoError2),
                            String.valueOf(ex.errorCode)
                    );
                }
            }
            else if (ex.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
                showError(
                        getString(StringResources.slideVideoFileError),
                        getString(StringResources.slideVideoFileError2)
                );
            } else {
                showErrorWithCode(
                        getString(StringResources.slideVideoUnknownError),
                        getString(StringResources.slideVideoFileError2),
                        String.valueOf(ex.errorCode)
                );
            }
            // Reset after giving up, so a later retried load gets three attempts again.
            retryCount = 0;
        }
    }

    @Override
    public boolean moveByStep(boolean forward, boolean end) {
        // Forward steps pause and backward steps resume; the step is handled only when a video
        // view exists and the fragment is attached, otherwise false passes it on.
        if (isVideoReady()) {
            if (forward) {
                pauseVideo();
            } else {
                resumeVideo();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Always reports loaded, whatever the player state.
        return true;
    }

    private void clearPoster() {
        if (posterView != null) {
            posterView.setImageDrawable(null);
        }
        posterBitmap = null;
    }

    private void releasePlayer() {
        // Stops reporting and any pending retry before tearing down, so neither acts on the
        // released view.
        cancelTimers();
        try {
            if (retryTask != null) {
                retryTask.dispose();
                retryTask = null;
            }
            started = false;
            // Both flags are cleared, so the next onResume loads the file again through
            // startVideo.
            resumePending = false;
            if (videoView != null) {
                videoView.release();
                removeVideoView();
            }
        } catch(Exception ex) {
        }
        // Set to null outside the try, so videoView is null even if release or removal throws.
        videoView = null;
    }

    @Override
    public void onDuck(boolean duck) {
        if (videoView == null) {
            return;
        }
        // The volume is 0 while ducked or when the slide is muted, so un-ducking never unmutes a
        // muted slide.
        boolean logicalMute = duck || isMuted();
        Log.i("BGMusicDuck", "Video slide " + (duck ? "DUCK" : "UNDUCK") + " -> volume " + (logicalMute ? 0 : 1));
        videoView.setVolume(logicalMute ? 0 : 1);
    }

    public void showError(String title, String message) {
        showErrorWithCode(title, message, null);
    }

    public void showErrorWithCode(String title, String message, String code) {
        // Does nothing without a fragment view; messageView is kept so hideMessage can hide it
        // later.
        if (container == null) {
            return;
        }
        messageView = container.findViewById(IdResources.videoMessageView);
        TextView t = container.findViewById(IdResources.videoMessageTextView);

        // Text is the slide title plus a blank line if present, then the title, an optional "
        // (code)" and an optional new line with the message. For example, "Lobby", "Error", "42"
        // and "Retry" give "Lobby\n\nError (42)\nRetry".
        String slideTitle = slideData.getTitle();
        if (slideTitle == null) {
            slideTitle = "";
        } else {
            slideTitle = slideTitle + "\n\n";
        }
        t.setText(
                slideTitle +
                title +
                (code != null ? " (" + code + ")" : "") +
                (message != null ? "\n" + message : "")
        );
        messageView.setVisibility(View.VISIBLE);
    }

    public void hideMessage() {
        // No message has been shown yet when messageView is still null.
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Discards poster-load errors, so a failed thumbnail leaves the poster empty.
     */
    private static void ignoreError(Throwable error) {
    }
}
