/*
 * Wraps an ExoPlayer in a styled player view and loads single clips or looping local playlists,
 * with optional WebVTT subtitles. A player is either built by initialize or handed in by
 * attachPlayer, and one of these must run before any load or playback call, since each of those
 * returns early while no player is set. Loads leave the player paused; play or playAt starts it.
 * Player and analytics callbacks drive the PlaybackListener, adjust the surface for the INSIDE
 * scale type and report dropped frames, video format and errors to the app config. release
 * detaches everything and clears all shared state.
 */
package com.melrizo.player.view.main;

import app.main.di.VideoPlayerController;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;
import com.melrizo.player.App;
import com.melrizo.player.util.youtube.YoutubeLocalVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lightweight video view for video playback
 */
public class VideoView extends StyledPlayerView implements Player.Listener, AnalyticsListener {
	/**
	 * Callbacks raised from the player events handled below; they are silent while no listener is
	 * set.
	 */
	public interface PlaybackListener {
		void onReady();
		void onFirstFrame();
		void onEnded();
		void onError(PlaybackException error);
	}

	/**
	 * Chosen scale type; FILL makes setVideoAspectRatio do nothing, and INSIDE makes
	 * onVideoSizeChanged rescale the surface.
	 */
	private VideoScaleType scaleType = VideoScaleType.FIT;
	private PlaybackListener listener;
	private ExoPlayer player;
	/**
	 * Reset on every load so that onReady fires at most once per loaded item or playlist.
	 */
	private boolean readyNotified = false;
	/**
	 * Set once applySubtitleStyle succeeds; after that, layout changes recompute the subtitle
	 * padding.
	 */
	private boolean subtitlesStyled = false;
	/**
	 * True for a player given to attachPlayer, which release only stops and clears; false for one
	 * built by initialize, which release releases.
	 */
	private boolean ownsPlayer = true;
	/**
	 * Last single source, kept so replay can prepare it again; playlists set it to null.
	 */
	private MediaSource mediaSource;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds a player only when none is set yet, so a second call keeps the existing player and
	 * its listeners.
	 */
	public void initialize() {
		ownsPlayer = false;
		if (player == null) {
			player = VideoPlayerController.buildPlayer(getContext());
			player.addListener(this);
			player.addAnalyticsListener(this);
			setPlayer(player);
		}
	}

	/**
	 * Replaces any current player without removing listeners from it, so release the old one
	 * first.
	 */
	public void attachPlayer(ExoPlayer p) {
		ownsPlayer = true;
		player = p;
		player.addListener(this);
		player.addAnalyticsListener(this);
		setPlayer(player);
	}

	public void setListener(PlaybackListener l) {
		listener = l;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Posted so the padding is measured after this layout pass has sized the subtitle view.
		if (changed && subtitlesStyled) {
			post(this::applySubtitlePadding);
		}
	}

	private void applySubtitlePadding() {
		SubtitleView subtitleView = getSubtitleView();
		if (subtitleView == null || !subtitlesStyled) return;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Before the first layout the view reports zero size, so display pixels stand in for it.
		int subtitleWidth = subtitleView.getWidth() > 0 ? subtitleView.getWidth() : metrics.widthPixels;
		int subtitleHeight = subtitleView.getHeight() > 0 ? subtitleView.getHeight() : metrics.heightPixels;
		// Example: a 1000 by 500 view gets 40 px side padding and 9 px bottom padding.
		int horizontalPadding = Math.round(subtitleWidth * 0.04f);
		int verticalPadding = Math.round(subtitleHeight * 0.018f);
		// Skips setPadding when nothing changed, avoiding a needless layout request.
		if (subtitleView.getPaddingLeft() == horizontalPadding
			&& subtitleView.getPaddingRight() == horizontalPadding
			&& subtitleView.getPaddingBottom() == verticalPadding) {
			return;
		}
		subtitleView.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding);
	}

	public void setVideoAspectRatio(float aspectRatio) {
		if (scaleType == VideoScaleType.FILL) return;
		View content = findViewById(com.google.android.exoplayer2.ui.R.id.exo_content_frame);
		if (content instanceof AspectRatioFrameLayout) {
			((AspectRatioFrameLayout) content).setAspectRatio(aspectRatio);
		}
	}

	public void setVideoPath(String path) {
		loadVideo(path, 0);
	}

	public void setMediaSource(MediaSource source) {
		prepareSource(source, 0);
	}

	public void setLocalPlaylist(List<YoutubeLocalVideo.LocalPlaylistItem> items) {
		// Empty lists and a missing player are ignored without touching the current media.
		if (items.isEmpty() || player == null) return;

		DefaultMediaSourceFactory mediaSourceFactory =
			new DefaultMediaSourceFactory(getContext());
		List<MediaSource> sources = new ArrayList<>(items.size());
		boolean hasSubtitles = false;
		for (YoutubeLocalVideo.LocalPlaylistItem item : items) {
			MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
				.setUri(Uri.fromFile(item.videoFile));
			// A subtitle that is missing or not a regular file is skipped, but the video itself is
			// still added.
			if (item.subtitleFile != null && item.subtitleFile.isFile()) {
				hasSubtitles = true;
				mediaItemBuilder.setSubtitleConfigurations(ImmutableList.of(
					new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(item.subtitleFile))
						.setMimeType("text/vtt")
						.setLabel(item.subtitleLabel)
						.setSelectionFlags(1)
						.build()
				));
			}
			sources.add(mediaSourceFactory.createMediaSource(mediaItemBuilder.build()));
		}
		// Styling is applied once for the whole playlist if any item has subtitles.
		if (hasSubtitles) {
			applySubtitleStyle();
		}

		// Repeat the whole playlist
		player.setRepeatMode(2);
		readyNotified = false;
		// Cleared so replay from idle returns false instead of preparing a stale single source.
		mediaSource = null;
		player.setMediaSources(sources);
		player.setPlayWhenReady(false);
		player.prepare();
	}

	public void loadVideo(String path, long position) {
		loadVideoWithSubtitles(path, position, null, null);
	}

	public void loadVideoWithSubtitles(String path, long position, File subtitleFile, String subtitleLabel) {
		loadVideoWithSubtitlesAt(path, position, subtitleFile, subtitleLabel, 0L, 0L);
	}

	public void loadVideoWithSubtitlesAt(String path, long position, File subtitleFile, String subtitleLabel,
										 long startTimeMs, long endTimeMs) {
		Uri uri = Uri.parse(path);
		// Picks the adaptive MIME type from the URI's inferred content type; other URIs are left
		// for the source factory to detect.
		String mimeType = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(uri));
		MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
			.setUri(uri)
			.setMimeType(mimeType);
		if (subtitleFile != null && subtitleFile.isFile()) {
			mediaItemBuilder.setSubtitleConfigurations(ImmutableList.of(
				new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(subtitleFile))
					.setMimeType("text/vtt")
					.setLabel(subtitleLabel)
					.setSelectionFlags(1)
					.build()
			));
			applySubtitleStyle();
		}
		// Negative starts become 0, and an end at or before the start counts as no end. Example:
		// start 1000 with end 500 clips from 1000 to the end of the source, while start -5 with
		// end 0 adds no clipping at all.
		long clipStartMs = Math.max(0L, startTimeMs);
		boolean hasEndTime = endTimeMs > clipStartMs;
		if (clipStartMs > 0L || hasEndTime) {
			mediaItemBuilder.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
				.setStartPositionMs(clipStartMs)
				.setEndPositionMs(hasEndTime ? endTimeMs : Long.MIN_VALUE)
				.build());
		}
		MediaSource source = new DefaultMediaSourceFactory(getContext())
			.createMediaSource(mediaItemBuilder.build());
		prepareSource(source, position);
	}

	/**
	 * Loads a single source paused, starting at position when it is positive and at the default
	 * position otherwise.
	 */
	public void prepareSource(MediaSource source, long position) {
		if (player == null) return;

		// Repeat mode off for a single source
		player.setRepeatMode(0);
		readyNotified = false;
		mediaSource = source;
		if (position > 0) {
			player.setMediaSource(source, position);
		} else {
			player.setMediaSource(source);
		}
		player.setPlayWhenReady(false);
		player.prepare();
	}

	public void applySubtitleStyle() {
		SubtitleView subtitleView = getSubtitleView();
		if (subtitleView == null) return;
		// Embedded styles are turned off so the fixed caption style below wins over styling
		// carried by the subtitle file.
		subtitleView.setApplyEmbeddedStyles(false);
		subtitleView.setStyle(new CaptionStyleCompat(
			Color.WHITE,
			0xB3000000,
			Color.TRANSPARENT,
			Color.TRANSPARENT,
			Color.WHITE,
			null
		));
		// Text size is a fraction of the view height, so captions scale with the view.
		subtitleView.setFractionalTextSize(0.042f);
		subtitlesStyled = true;
		applySubtitlePadding();
	}

	/**
	 * Returns true when a restart was set up; it does not start playback, because prepareSource
	 * leaves the player paused.
	 */
	public boolean replay() {
		if (player == null) return false;
		try {
			// State 1 is idle; otherwise seek back to the start of the loaded items
			if (player.getPlaybackState() == 1 || player.getMediaItemCount() <= 0) {
				if (mediaSource == null) return false;
				// Re-prepares the stored source from position 0 with repeat turned off.
				setMediaSource(mediaSource);
			} else {
				// Goes to the start of the first item, which also restarts a playlist from its
				// beginning.
				player.seekTo(0, 0L);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void play() {
		// A negative position means resume from wherever the player is.
		playAt(-1L);
	}

	public void playAt(long position) {
		if (player == null) return;
		if (position >= 0) player.seekTo(position);
		player.setPlayWhenReady(true);
		// Forwards resume to the player view after playback is requested.
		onResume();
	}

	public void pause() {
		if (player == null) return;
		player.setPlayWhenReady(false);
		onPause();
	}

	public void setVolume(float volume) {
		if (player == null) return;
		// Clamps to the 0 to 1 range; for example 1.5 becomes 1 and -0.2 becomes 0.
		player.setVolume(Math.max(0f, Math.min(1f, volume)));
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public long getCurrentPosition() {
		return player != null ? player.getCurrentPosition() : 0;
	}

	public long getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	public void setScaleType(VideoScaleType scaleType) {
		// Skipped when unchanged so that any scaling INSIDE has applied to the surface is kept.
		if (scaleType == this.scaleType) return;
		this.scaleType = scaleType;
		View scaledSurface = getVideoSurfaceView();
		if (scaledSurface != null) {
			// Clears any scaling an earlier INSIDE pass left on the surface.
			scaledSurface.setScaleX(1f);
			scaledSurface.setScaleY(1f);
		}
		switch (scaleType) {
			case FILL:
			// INSIDE starts out like FILL; onVideoSizeChanged then either scales the surface down
			// or switches to fit.
			case INSIDE:
				// Resize mode fill
				setResizeMode(3);
				break;
			case ZOOM:
				// Resize mode zoom
				setResizeMode(4);
				break;
			default:
				// Resize mode fit
				setResizeMode(0);
				break;
		}
	}

	@Override
	public void onPlaybackStateChanged(int playbackState) {
		if (listener == null) return;

		// 3: ready, 4: ended
		if (playbackState == 3) {
			if (!readyNotified) {
				readyNotified = true;
				listener.onReady();
			}
		} else if (playbackState == 4) {
			// Unlike onReady, onEnded is not deduplicated and fires on every transition to ended.
			listener.onEnded();
		}
	}

	@Override
	public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
		if (listener != null) {
			listener.onFirstFrame();
		}
	}

	@Override
	public void onVideoSizeChanged(VideoSize videoSize) {
		// Videos smaller than the surface in both dimensions are shown at native size by scaling
		// the surface down. Example: 640 by 360 on a 1280 by 720 surface scales by 0.5 on each
		// axis.
		if (scaleType == VideoScaleType.INSIDE) {
			View videoSurface = getVideoSurfaceView();
			if (videoSurface != null) {
				int videoWidth = videoSize.width;
				int videoHeight = videoSize.height;
				int surfaceWidth = videoSurface.getWidth();
				int surfaceHeight = videoSurface.getHeight();
				if (videoWidth < surfaceWidth && videoHeight < surfaceHeight) {
					videoSurface.setScaleX((float) videoWidth / surfaceWidth);
					videoSurface.setScaleY((float) videoHeight / surfaceHeight);
					return;
				}
				videoSurface.setScaleX(1f);
				videoSurface.setScaleY(1f);
			}
			// Reached when the video fills the surface in some dimension, or when no surface view
			// exists; fit mode then letterboxes it.
			setResizeMode(0);
		}
	}

	@Override
	public void onPlayerError(PlaybackException error) {
		error.printStackTrace();
		// A timed-out player release is logged and never passed to the listener.
		if (error.getCause() instanceof ExoTimeoutException) {
			ExoTimeoutException timeoutException = (ExoTimeoutException) error.getCause();
			// Operation 1 is the player release
			if (timeoutException.timeoutOperation == 1) {
				App.getInstance().appConfig.logNonFatal(error, "ExoPlayer release timed out");
				return;
			}
		}

		// Other errors are logged only when a listener is set to receive them.
		if (listener == null) return;

		App.getInstance().appConfig.logNonFatal(error, "Video playback error");
		listener.onError(error);
	}

	public void release() {
		try {
			if (player != null) {
				// Listeners are removed first, so the stop and release below raise no callbacks
				// here.
				player.removeListener(this);
				player.removeAnalyticsListener(this);
				if (ownsPlayer) {
					player.stop();
					player.clearMediaItems();
				} else {
					player.release();
				}
				setPlayer(null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs even if a player call throws, so the view always ends with no player, listener
			// or stored source.
			ownsPlayer = false;
			listener = null;
			mediaSource = null;
			player = null;
		}
	}

	@Override
	public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
		// Each dropped-frame report is added to the app config's running total.
		App.getInstance().appConfig.addDropFrames(droppedFrames);
	}

	@Override
	public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation reuseEvaluation) {
		// The format is reported only when format.sampleMimeType is set.
		if (format.sampleMimeType != null)
			App.getInstance().appConfig.setLastVideoInfo(
				format.sampleMimeType,
				format.width,
				format.height,
				format.frameRate
			);
	}
}
