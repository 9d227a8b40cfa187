/*
 * Base for slides that play a remote video in a VideoView inflated into the slide container,
 * driven by the ExoPlayer of a PlayerFragment parent. onResume builds the view and either starts a
 * known videoUrl or asks the subclass through loadUrl to resolve one, which it hands back with
 * setUrlAndPlay. VideoView callbacks then drive the state: onReady clears errors and seeks to the
 * start, onEnded replays, and onError retries, rebuilding the view on each third error and showing
 * a message after the third. onPause and onStop release the view, and the loading and needsReload
 * flags decide what the next onResume does.
 */
package app.slide;

import app.main.di.VideoPlayerController;
import app.main.di.VideoViewHelper;

import app.health.IdResources;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.melrizo.player.view.base.PlayerFragment;
import com.melrizo.player.view.main.VideoView;
import com.melrizo.player.view.slide.data.RemoteVideoSlideData;

import app.health.LayoutResources;
import app.health.StringResources;

public abstract class VideoSlideFragment2<DATA extends RemoteVideoSlideData>
    extends SlideFragment<DATA>
    implements VideoView.PlaybackListener {
  /**
   * Inserted at index 0 of the container; null after releasePlayer.
   */
  protected VideoView videoView;
  /**
   * True from startPlayback until onReady or a release.
   */
  private boolean loading;
  private boolean needsReload;
  private View errorView;
  /**
   * Counts consecutive errors; onReady resets it to 0.
   */
  private int errorCount = 0;

  /**
   * Takes the released view out of the container, so createVideoView never adds a second one.
   */
  private void removeVideoView() {
    // The container is null after onDestroyView, so removal is skipped then.
    if (container != null) {
      container.removeView(videoView);
    }
  }

  private void hideError() {
    if (errorView != null) {
      errorView.setVisibility(View.GONE);
    }
  }

  private void createVideoView() {
    // Needs a non-null container; an existing view is removed first so only one is ever attached.
    if (videoView != null) {
      container.removeView(videoView);
    }
    // The fullscreen flag on the data picks between the two video layouts.
    int layout =
        ((RemoteVideoSlideData) slideData).fullscreen
            ? LayoutResources.video_view_fullscreen
            : LayoutResources.video_view;
    videoView = (VideoView) LayoutInflater.from(getContext()).inflate(layout, container, false);
    videoView.setListener(this);
    // Index 0 draws the video beneath the other children, such as the error layout.
    container.addView(videoView, 0);
    needsReload = false;
  }

  private boolean canPlayVideo() {
    return isAdded() && videoView != null;
  }

  private void pauseVideo() {
    if (videoView != null && videoView.isPlaying()) {
      videoView.pause();
    }
  }

  private void seekToPosition(boolean ended) {
    if (videoView != null) {
      long startPositionMs = ((RemoteVideoSlideData) slideData).getStartPosition();
      // Only a replay after the end clamps a negative start to 0; on ready, a negative start
      // reaches playAt unchanged.
      if (ended && startPositionMs < 0) {
        startPositionMs = 0;
      }
      videoView.playAt(startPositionMs);
    }
  }

  private void releasePlayer() {
    // Any exception from release or removal is swallowed, and videoView is still set to null
    // afterwards.
    try {
      loading = false;
      needsReload = false;
      if (videoView != null) {
        videoView.release();
        removeVideoView();
      }
    } catch (Exception ignore) {
    }
    videoView = null;
  }

  private void playVideo() {
    if (videoView != null) {
      videoView.play();
    }
  }

  @Override
  public void onError(PlaybackException error) {
    if (!canPlayVideo()) {
      return;
    }
    // Trace: errors 1 and 2 reload without force; error 3 rebuilds the view and reloads without
    // force; errors 4 and 5 show a message and force a reload; error 6 rebuilds the view, shows a
    // message and forces a reload.
    errorCount++;
    // re-try with new player
    if (errorCount % 3 == 0) {
      releasePlayer();
      createVideoView();
    }
    if (errorCount > 3) {
      if (VideoPlayerController.isRecoverableError(error)) {
        showError(
            getString(StringResources.recoverable_error_title),
            getString(StringResources.recoverable_error_message));
      } else {
        showErrorWithCode(
            getString(StringResources.playback_error_title),
            getString(StringResources.playback_error_message),
            String.valueOf(error.errorCode));
      }
      ((RemoteVideoSlideData) slideData).videoUrl = "";
      loadUrl(((RemoteVideoSlideData) slideData).url, true);
    } else {
      loadUrl(((RemoteVideoSlideData) slideData).url, false);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pausing releases the whole view, so resuming always rebuilds it.
    stopPlayback();
  }

  @Override
  public void onResume() {
    super.onResume();
    restoreResumePosition();
    String videoUrl = ((RemoteVideoSlideData) slideData).videoUrl;
    // A view is rebuilt only once the container exists.
    if (videoView == null && container != null) {
      createVideoView();
    }
    if (!TextUtils.isEmpty(videoUrl)) {
      // While loading, onResume waits; once ready (needsReload), it seeks if the slide can
      // display; with neither flag set, it starts playback.
      if (loading || needsReload) {
        if (needsReload && canDisplay()) {
          seekToPosition(false);
        }
      } else {
        startPlayback(videoUrl);
      }
    } else {
      // With no stored URL, the subclass resolves one from the slide's url.
      loadUrl(((RemoteVideoSlideData) slideData).url, false);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    stopPlayback();
  }

  @Override
  protected int getLayoutId() {
    return LayoutResources.fragment_video_slide;
  }

  @Override
  protected void onViewBound(final View v) {}

  @Override
  public void onReady() {
    hideError();
    errorCount = 0;
    loading = false;
    // needsReload set to true marks a video that is loaded and ready, so onResume seeks instead of
    // loading it again.
    needsReload = true;
    // The first seek is skipped while the slide cannot display; the next onResume seeks instead.
    if (canPlayVideo() && canDisplay()) {
      seekToPosition(false);
    }
  }

  @Override
  public boolean moveByStep(final boolean next, final boolean forced) {
    // Forward pauses and back plays; the step is consumed whenever a view exists.
    if (canPlayVideo()) {
      if (next) {
        pauseVideo();
      } else {
        playVideo();
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean isLoaded() {
    return true;
  }

  protected ExoPlayer getPlayer() {
    Fragment fragment = getParentFragment();
    if (fragment instanceof PlayerFragment) {
      return ((PlayerFragment) fragment).getPlayer();
    } else {
      // Null when the parent is not a PlayerFragment, in which case startPlayback sets loading but
      // loads nothing.
      return null;
    }
  }

  @Override
  public void onFirstFrame() {
    VideoViewHelper.handleVideoEvent(this);
  }

  protected void setUrlAndPlay(final String videoUrl) {
    if (videoView != null) {
      ((RemoteVideoSlideData) slideData).videoUrl = videoUrl;
      startPlayback(videoUrl);
    }
  }

  protected void stopPlayback() {
    releasePlayer();
  }

  /*
   * Start loading and playing the video with the parent's player.
   */
  protected void startPlayback(final String videoUrl) {
    if (videoView == null) {
      return;
    }
    loading = true;
    // The start position is read from the data, which restoreResumePosition may have just updated.
    long startPositionMs = ((RemoteVideoSlideData) slideData).getStartPosition();
    ExoPlayer player = getPlayer();
    if (player != null) {
      videoView.attachPlayer(player);
      // Volume is set once per start, from isMuted at that moment.
      videoView.setVolume(isMuted() ? 0.0F : 1.0F);
      videoView.loadVideo(videoUrl, startPositionMs);
    }
  }

  @Override
  public void onEnded() {
    if (canPlayVideo()) {
      seekToPosition(true);
    }
  }

  public void showError(final String title, final String message) {
    showErrorWithCode(title, message, null);
  }

  public void showErrorWithCode(final String title, final String message, String code) {
    if (container != null) {
      // The layout must contain the error_layout and error_message ids. Example: name N, title T,
      // code C and message M give "N", a blank line, "T (C)", then "M" on its own line.
      errorView = container.findViewById(IdResources.error_layout);
      TextView messageView = container.findViewById(IdResources.error_message);

      String name = ((RemoteVideoSlideData) slideData).getTitle();
      String errorText =
          ((name != null) ? name + "\n\n" : "")
              + title
              + ((code != null) ? (" (" + code + ")") : "")
              + ((message != null) ? "\n" + message : "");

      messageView.setText(errorText);
      errorView.setVisibility(View.VISIBLE);
    }
  }

  /** Called before a new source is handed to the player. */
  protected void onPrepare() {}

  /**
   * force is true only after more than three consecutive errors.
   */
  protected abstract void loadUrl(final String url, final boolean force);
}
