package com.melrizo.player.view.main;

import A1.j_2;

import app.main.di.VideoPlayerController;

import Z1.h_2;
import Z1.i_2;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.I0_2;
import com.google.android.exoplayer2.J0_2;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.X_2;
import com.google.android.exoplayer2.a0_2;
import com.google.android.exoplayer2.b0_2;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.source.o_2;
import com.google.android.exoplayer2.ui.A_2;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.y0_2;
import com.google.android.exoplayer2.z0_2;
import com.google.common.collect.ImmutableList;
import com.melrizo.player.App;
import com.melrizo.player.util.youtube.YoutubeLocalVideo;

import j2.f_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import t2.G_2;

import app.resources.m_2;

import w2.W_2;

import x1.Q_2;

import x2.E_2;

/**
 * Lightweight video view for video playback
 */
public class VideoView extends A_2 implements z0_2.d_2, y1.c_2 {
	/**
	 * Events the view forwards from the player. onReady fires at most once per load, while
	 * onFirstFrame and onEnded may repeat.
	 */
	public interface PlaybackListener {
		void onReady();
		void onFirstFrame();
		void onEnded();
		void onError(PlaybackException error);
	}

	private VideoScaleType scaleType = VideoScaleType.FIT;
	private PlaybackListener listener;
	private k_2 player;
	/**
	 * Reset on every load so the next ready state notifies again.
	 */
	private boolean readyNotified = false;
	private boolean subtitlesStyled = false;
	/**
	 * Set by attachPlayer() and cleared by initialize() and release().
	 */
	private boolean ownsPlayer = true;
	/**
	 * This is null after a playlist load or release(), and replay() checks for that.
	 */
	private o_2 mediaSource;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize() {
		// ownsPlayer is cleared even when a player is already held, so a later release() takes the
		// non-owning branch. A second call does not build a new player.
		ownsPlayer = false;
		if (player == null) {
			player = VideoPlayerController.buildPlayer(getContext());
			player.S(this);
			player.G(this);
			setPlayer(player);
		}
	}

	public void attachPlayer(k_2 p) {
		// Any player held before is replaced without being released here.
		ownsPlayer = true;
		player = p;
		player.S(this);
		player.G(this);
		setPlayer(player);
	}

	public void setListener(PlaybackListener l) {
		listener = l;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed && subtitlesStyled) {
			// Posted so the padding is computed after this layout pass, when the subtitle view has
			// its new size. It only runs once a subtitle style has been applied.
			post(this::applySubtitlePadding);
		}
	}

	private void applySubtitlePadding() {
		SubtitleView subtitleView = getSubtitleView();
		if (subtitleView == null || !subtitlesStyled) return;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int subtitleWidth = subtitleView.getWidth() > 0 ? subtitleView.getWidth() : metrics.widthPixels;
		int subtitleHeight = subtitleView.getHeight() > 0 ? subtitleView.getHeight() : metrics.heightPixels;
		// Padding is 4% of the width on each side and 1.8% of the height at the bottom. For
		// example, 1920x1080 gives 77 px and 19 px. Before the subtitle view is measured, the
		// display size is used instead.
		int horizontalPadding = Math.round(subtitleWidth * 0.04f);
		int verticalPadding = Math.round(subtitleHeight * 0.018f);
		// Skipping an unchanged padding avoids a needless re-layout each time this is posted.
		if (subtitleView.getPaddingLeft() == horizontalPadding
			&& subtitleView.getPaddingRight() == horizontalPadding
			&& subtitleView.getPaddingBottom() == verticalPadding) {
			return;
		}
		subtitleView.setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding);
	}

	public void setVideoAspectRatio(float aspectRatio) {
		// In FILL mode the aspect ratio is left alone so the stretch is kept. Content that is not
		// an AspectRatioFrameLayout is silently skipped.
		if (scaleType == VideoScaleType.FILL) return;
		View content = findViewById(m_2.i);
		if (content instanceof AspectRatioFrameLayout) {
			((AspectRatioFrameLayout) content).setAspectRatio(aspectRatio);
		}
	}

	public void setVideoPath(String path) {
		loadVideo(path, 0);
	}

	public void setMediaSource(o_2 source) {
		prepareSource(source, 0);
	}

	public void setLocalPlaylist(List<YoutubeLocalVideo.LocalPlaylistItem> items) {
		// An empty list or a missing player returns without touching what is currently loaded.
		if (items.isEmpty() || player == null) return;

		com.google.android.exoplayer2.source.i_2 mediaSourceFactory =
			new com.google.android.exoplayer2.source.i_2(getContext());
		List<o_2> sources = new ArrayList<>(items.size());
		boolean hasSubtitles = false;
		for (YoutubeLocalVideo.LocalPlaylistItem item : items) {
			a0_2.c_2 mediaItemBuilder = new a0_2.c_2()
				.i(Uri.fromFile(item.videoFile));
			// A subtitle is attached only if the file exists. The style is applied once if any
			// item has one.
			if (item.subtitleFile != null && item.subtitleFile.isFile()) {
				hasSubtitles = true;
				mediaItemBuilder.g(ImmutableList.of(
					new a0_2.l_2.a_2(Uri.fromFile(item.subtitleFile))
						.l("text/vtt")
						.k(item.subtitleLabel)
						.m(1)
						.i()
				));
			}
			sources.add(mediaSourceFactory.a(mediaItemBuilder.a()));
		}
		if (hasSubtitles) {
			applySubtitleStyle();
		}

		// Repeat the whole playlist
		player.e0(2);
		readyNotified = false;
		// The playlist is not kept, so replay() from the idle state returns false instead of
		// rebuilding it.
		mediaSource = null;
		player.J(sources);
		player.O(false);
		player.g();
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
		// The MIME type is inferred from the path's extension rather than from the content.
		String mimeType = W_2.G(W_2.q0(uri));
		a0_2.c_2 mediaItemBuilder = new a0_2.c_2()
			.i(uri)
			.f(mimeType);
		if (subtitleFile != null && subtitleFile.isFile()) {
			mediaItemBuilder.g(ImmutableList.of(
				new a0_2.l_2.a_2(Uri.fromFile(subtitleFile))
					.l("text/vtt")
					.k(subtitleLabel)
					.m(1)
					.i()
			));
			applySubtitleStyle();
		}
		// Negative start times are clamped to 0. With start 0 and no valid end, no clipping is
		// configured at all.
		long clipStartMs = Math.max(0L, startTimeMs);
		// An end time counts only when it is after the clipped start. For example, start 5000 with
		// end 3000 plays from 5 s to the end of the source. Without an end, Long.MIN_VALUE is
		// passed, which ExoPlayer treats as the end of the source.
		boolean hasEndTime = endTimeMs > clipStartMs;
		if (clipStartMs > 0L || hasEndTime) {
			mediaItemBuilder.b(new a0_2.d_2.a_2()
				.k(clipStartMs)
				.h(hasEndTime ? endTimeMs : Long.MIN_VALUE)
				.f());
		}
		o_2 source = new com.google.android.exoplayer2.source.i_2(getContext())
			.a(mediaItemBuilder.a());
		prepareSource(source, position);
	}

	public void prepareSource(o_2 source, long position) {
		// Without initialize() or attachPlayer(), every load is silently ignored.
		if (player == null) return;

		// Repeat mode off for a single source
		player.e0(0);
		readyNotified = false;
		// The source is kept so replay() can rebuild it from the idle state, always from position
		// 0.
		mediaSource = source;
		// A zero or negative position starts from the source's default position.
		if (position > 0) {
			player.c(source, position);
		} else {
			player.d(source);
		}
		player.O(false);
		player.g();
	}

	public void applySubtitleStyle() {
		SubtitleView subtitleView = getSubtitleView();
		if (subtitleView == null) return;
		// Embedded styles are turned off so every source gets the same white-on-translucent-black
		// captions sized at 4.2% of the view.
		subtitleView.setApplyEmbeddedStyles(false);
		subtitleView.setStyle(new u2.b_2(
			Color.WHITE,
			0xB3000000,
			Color.TRANSPARENT,
			Color.TRANSPARENT,
			Color.WHITE,
			null
		));
		subtitleView.setFractionalTextSize(0.042f);
		subtitlesStyled = true;
		applySubtitlePadding();
	}

	public boolean replay() {
		if (player == null) return false;
		try {
			// State 1 is idle; otherwise seek back to the start of the loaded items
			if (player.W() == 1 || player.H() <= 0) {
				// Rebuilding needs a stored single source. After setLocalPlaylist or release()
				// this returns false.
				if (mediaSource == null) return false;
				setMediaSource(mediaSource);
			} else {
				player.l(0, 0L);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void play() {
		playAt(-1L);
	}

	public void playAt(long position) {
		if (player == null) return;
		// A negative position keeps the current position. play() relies on this by passing -1.
		if (position >= 0) player.I(position);
		player.O(true);
		e2();
	}

	public void pause() {
		if (player == null) return;
		player.O(false);
		d2();
	}

	public void setVolume(float volume) {
		if (player == null) return;
		// Volume is clamped to 0..1. For example, 1.5 becomes 1.0 and -0.2 becomes 0.
		player.h(Math.max(0f, Math.min(1f, volume)));
	}

	public boolean isPlaying() {
		return player != null && player.Z();
	}

	public long getCurrentPosition() {
		return player != null ? player.u0() : 0;
	}

	public long getDuration() {
		return player != null ? player.j0() : 0;
	}

	public void setScaleType(VideoScaleType scaleType) {
		// The initial FIT is never pushed to the view, because setting FIT first returns here. The
		// view's own resize mode stands until another type is set.
		if (scaleType == this.scaleType) return;
		this.scaleType = scaleType;
		switch (scaleType) {
			case FILL:
			// INSIDE starts like FILL. The video-size callback then either shrinks the surface or
			// switches to mode 0.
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
	public void e0(int playbackState) {
		if (listener == null) return;

		// 3: ready, 4: ended
		if (playbackState == 3) {
			// The latch makes onReady fire once per loaded content. Returning to the ready state
			// after a seek or rebuffer does not repeat it. While no listener is set the latch
			// stays open, so a listener set later still gets onReady.
			if (!readyNotified) {
				readyNotified = true;
				listener.onReady();
			}
		} else if (playbackState == 4) {
			// Unlike onReady, onEnded is not latched. It is reported every time the ended state
			// arrives.
			listener.onEnded();
		}
	}

	@Override
	public void x1(y1.c_2.a_2 eventTime, Object output, long renderTimeMs) {
		if (listener != null) {
			// This fires on every callback with no latch, so listeners must tolerate more than one
			// onFirstFrame per load.
			listener.onFirstFrame();
		}
	}

	@Override
	public void s(E_2 videoSize) {
		// INSIDE shows a video at its native pixel size when it is smaller than the surface on
		// both axes, by shrinking the surface. For example, a 640x360 video on a 1920x1080 surface
		// gets scale 640/1920 and 360/1080, both about 0.333. If either side is as large as the
		// surface, it falls back to resize mode 0 instead.
		if (scaleType == VideoScaleType.INSIDE) {
			View videoSurface = getVideoSurfaceView();
			if (videoSurface != null) {
				int videoWidth = videoSize.n;
				int videoHeight = videoSize.o;
				int surfaceWidth = videoSurface.getWidth();
				int surfaceHeight = videoSurface.getHeight();
				if (videoWidth < surfaceWidth && videoHeight < surfaceHeight) {
					videoSurface.setScaleX((float) videoWidth / surfaceWidth);
					videoSurface.setScaleY((float) videoHeight / surfaceHeight);
					return;
				}
			}
			setResizeMode(0);
		}
	}

	@Override
	public void S(PlaybackException error) {
		error.printStackTrace();
		if (error.getCause() instanceof ExoTimeoutException) {
			ExoTimeoutException timeoutException = (ExoTimeoutException) error.getCause();
			// Operation 1 is the player release
			if (timeoutException.timeoutOperation == 1) {
				App.getInstance().appConfig.reportError(error, "ExoPlayer release timed out");
				return;
			}
		}

		if (listener == null) return;

		App.getInstance().appConfig.reportError(error, "Video playback error");
		listener.onError(error);
	}

	public void release() {
		try {
			if (player != null) {
				player.x(this);
				player.U(this);
				// Teardown depends on ownsPlayer, so it must reflect how this player was obtained.
				if (ownsPlayer) {
					player.stop();
					player.p();
				} else {
					player.a();
				}
				setPlayer(null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// These fields are cleared even if teardown throws. All later calls then see no player
			// and return early or report 0.
			ownsPlayer = false;
			listener = null;
			mediaSource = null;
			player = null;
		}
	}

	// Unused callbacks
	@Override
	public void F0(y1.c_2.a_2 eventTime, String decoderName) { y1.b_2.e(this, eventTime, decoderName); }
	@Override
	public void h0(y1.c_2.a_2 eventTime, A1.h_2 decoderCounters) { y1.b_2.f(this, eventTime, decoderCounters); }
	@Override
	public void i0(y1.c_2.a_2 eventTime, b0_2 mediaMetadata) { y1.b_2.O(this, eventTime, mediaMetadata); }
	@Override
	public void j0(y1.c_2.a_2 eventTime) { y1.b_2.D(this, eventTime); }
	@Override
	public void k0(com.google.android.exoplayer2.j_2 deviceInfo) { Q_2.e(this, deviceInfo); }
	@Override
	public void w(y0_2 playbackParameters) { Q_2.o(this, playbackParameters); }
	@Override
	public void I0(boolean playWhenReady, int playbackState) { Q_2.t(this, playWhenReady, playbackState); }
	@Override
	public void a0(float volume) { Q_2.G(this, volume); }
	@Override
	public void H0(G_2 parameters) { Q_2.D(this, parameters); }
	@Override
	public void R() { Q_2.y(this); }
	@Override
	public void b(boolean enabled) { Q_2.A(this, enabled); }
	@Override
	public void B1(boolean value) { Q_2.i(this, value); }
	@Override
	public void w0(y1.c_2.a_2 eventTime, int state) { y1.b_2.T(this, eventTime, state); }
	@Override
	public void G(int value) { Q_2.u(this, value); }
	@Override
	public void b0(y1.c_2.a_2 eventTime, int value, long first, long second) { y1.b_2.l(this, eventTime, value, first, second); }
	@Override
	public void z0(y1.c_2.a_2 eventTime, Exception error) { y1.b_2.C(this, eventTime, error); }
	@Override
	public void W(y1.c_2.a_2 eventTime, z0_2.b_2 availableCommands) { y1.b_2.m(this, eventTime, availableCommands); }
	@Override
	public void v0(y1.c_2.a_2 eventTime, A1.h_2 decoderCounters) { y1.b_2.p0(this, eventTime, decoderCounters); }
	@Override
	public void I(y1.c_2.a_2 eventTime, f_2 cueGroup) { y1.b_2.o(this, eventTime, cueGroup); }
	@Override
	public void P(J0_2 tracks) { Q_2.E(this, tracks); }
	@Override
	public void s1(boolean playWhenReady, int reason) { Q_2.n(this, playWhenReady, reason); }
	@Override
	public void y(y1.c_2.a_2 eventTime) { y1.b_2.c0(this, eventTime); }
	@Override
	public void U0(y1.c_2.a_2 eventTime, z0_2.e_2 oldPos, z0_2.e_2 newPos, int reason) { y1.b_2.Z(this, eventTime, oldPos, newPos, reason); }
	@Override
	public void y1(y1.c_2.a_2 eventTime, int state) { y1.b_2.h0(this, eventTime, state); }
	@Override
	public void J0(y1.c_2.a_2 eventTime, boolean playWhenReady, int reason) { y1.b_2.X(this, eventTime, playWhenReady, reason); }
	@Override
	public void A1(y1.c_2.a_2 eventTime, h_2 loadEventInfo, i_2 mediaLoadData) { y1.b_2.I(this, eventTime, loadEventInfo, mediaLoadData); }
	@Override
	public void O(y1.c_2.a_2 eventTime, int value) { y1.b_2.Y(this, eventTime, value); }
	@Override
	public void L0(y1.c_2.a_2 eventTime, Exception audioSinkError) { y1.b_2.b(this, eventTime, audioSinkError); }
	@Override
	public void g1(y1.c_2.a_2 eventTime, A1.h_2 decoderCounters) { y1.b_2.g(this, eventTime, decoderCounters); }
	@Override
	public void B0(y1.c_2.a_2 eventTime, String decoderName) { y1.b_2.o0(this, eventTime, decoderName); }
	@Override
	public void D(y1.c_2.a_2 eventTime, int trackType, String decoderName, long initializationDurationMs) { y1.b_2.s(this, eventTime, trackType, decoderName, initializationDurationMs); }
	@Override
	public void M0(y1.c_2.a_2 eventTime) { y1.b_2.x(this, eventTime); }

	@Override
	public void d0(y1.c_2.a_2 eventTime, boolean playWhenReady, int state) { y1.b_2.Q(this, eventTime, playWhenReady, state); }
	@Override
	public void l1(y1.c_2.a_2 eventTime) { y1.b_2.d0(this, eventTime); }
	@Override
	public void h1(y1.c_2.a_2 eventTime, boolean value) { y1.b_2.f0(this, eventTime, value); }
	@Override
	public void t1(y1.c_2.a_2 eventTime, J0_2 tracks) { y1.b_2.j0(this, eventTime, tracks); }
	@Override
	public void f1(y1.c_2.a_2 eventTime, int reason) { y1.b_2.S(this, eventTime, reason); }
	@Override
	public void n0(boolean value) { Q_2.z(this, value); }
	@Override
	public void O0(y1.c_2.a_2 eventTime, X_2 format) { y1.b_2.s0(this, eventTime, format); }
	@Override
	public void g0(y1.c_2.a_2 eventTime, int droppedFrames, long elapsedMs) {
		// Every dropped-frame batch is reported, not only the total.
		App.getInstance().appConfig.reportDroppedFrames(droppedFrames);
	}

	@Override
	public void x0(y1.c_2.a_2 eventTime, String decoderName, long initializationDurationMs) { y1.b_2.c(this, eventTime, decoderName, initializationDurationMs); }
	@Override
	public void Y0(y1.c_2.a_2 eventTime, X_2 format) { y1.b_2.h(this, eventTime, format); }
	@Override
	public void r1(y1.c_2.a_2 eventTime, int value, boolean flag) { y1.b_2.v(this, eventTime, value, flag); }
	@Override
	public void U(y1.c_2.a_2 eventTime, boolean value) { y1.b_2.M(this, eventTime, value); }
	@Override
	public void p1(y1.c_2.a_2 eventTime) { y1.b_2.W(this, eventTime); }
	@Override
	public void S0(y1.c_2.a_2 eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) { y1.b_2.u0(this, eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio); }
	@Override
	public void X(y1.c_2.a_2 eventTime, h_2 loadEventInfo, i_2 mediaLoadData, IOException error, boolean wasCanceled) { y1.b_2.K(this, eventTime, loadEventInfo, mediaLoadData, error, wasCanceled); }
	@Override
	public void R0(y1.c_2.a_2 eventTime, boolean value) { y1.b_2.e0(this, eventTime, value); }
	@Override
	public void z1(PlaybackException playerError) { Q_2.s(this, playerError); }
	@Override
	public void K0(y1.c_2.a_2 eventTime, boolean value) { y1.b_2.H(this, eventTime, value); }
	@Override
	public void T0(int value) { Q_2.x(this, value); }
	@Override
	public void d1(a0_2 mediaItem, int reason) { Q_2.k(this, mediaItem, reason); }
	@Override
	public void P0(y1.c_2.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) { y1.b_2.n0(this, eventTime, decoderName, initializedTimestampMs, initializationDurationMs); }
	@Override
	public void N0(com.google.android.exoplayer2.audio.a_2 audioAttributes) { Q_2.a(this, audioAttributes); }
	@Override
	public void A0(y1.c_2.a_2 eventTime) { y1.b_2.z(this, eventTime); }
	@Override
	public void X0(y1.c_2.a_2 eventTime, X_2 format, j_2 reuseEvaluation) {
		// The format is reported only when format.v is set.
		if (format.v != null)
			App.getInstance().appConfig.reportVideoFormat(
				format.v,
				format.D,
				format.E,
				format.F
			);
	}

	@Override
	public void q(List cues) { Q_2.d(this, cues); }
	@Override
	public void V(y1.c_2.a_2 eventTime, y0_2 playbackParameters) { y1.b_2.R(this, eventTime, playbackParameters); }
	@Override
	public void k1(y1.c_2.a_2 eventTime) { y1.b_2.A(this, eventTime); }
	@Override
	public void Z(I0_2 timeline, int reason) { Q_2.C(this, timeline, reason); }
	@Override
	public void q0(y1.c_2.a_2 eventTime, int trackType, A1.h_2 decoderCounters) { y1.b_2.q(this, eventTime, trackType, decoderCounters); }
	@Override
	public void j1(y1.c_2.a_2 eventTime, Exception error) { y1.b_2.k(this, eventTime, error); }
	@Override
	public void W0(y1.c_2.a_2 eventTime, E_2 videoSize) { y1.b_2.v0(this, eventTime, videoSize); }
	@Override
	public void Y(y1.c_2.a_2 eventTime, PlaybackException error) { y1.b_2.U(this, eventTime, error); }
	@Override
	public void C0(z0_2 player, y1.c_2.b_2 events) { y1.b_2.F(this, player, events); }
	@Override
	public void C(y1.c_2.a_2 eventTime, A1.h_2 decoderCounters) { y1.b_2.q0(this, eventTime, decoderCounters); }
	@Override
	public void H(y1.c_2.a_2 eventTime, int value, long first, long second) { y1.b_2.n(this, eventTime, value, first, second); }
	@Override
	public void i1(y1.c_2.a_2 eventTime, int value) { y1.b_2.b0(this, eventTime, value); }
	@Override
	public void b1() { Q_2.w(this); }
	@Override
	public void T(z0_2.b_2 availableCommands) { Q_2.b(this, availableCommands); }
	@Override
	public void c1(y1.c_2.a_2 eventTime, a0_2 mediaItem, int reason) { y1.b_2.N(this, eventTime, mediaItem, reason); }
	@Override
	public void e1(y1.c_2.a_2 eventTime, long value) { y1.b_2.j(this, eventTime, value); }
	@Override
	public void K(y1.c_2.a_2 eventTime, h_2 loadEventInfo, i_2 mediaLoadData) { y1.b_2.J(this, eventTime, loadEventInfo, mediaLoadData); }
	@Override
	public void M(y1.c_2.a_2 eventTime, i_2 mediaLoadData) { y1.b_2.k0(this, eventTime, mediaLoadData); }
	@Override
	public void s0(y1.c_2.a_2 eventTime, int trackType, X_2 format) { y1.b_2.t(this, eventTime, trackType, format); }
	@Override
	public void L(y1.c_2.a_2 eventTime, float volume) { y1.b_2.w0(this, eventTime, volume); }
	@Override
	public void u0(y1.c_2.a_2 eventTime, int value) { y1.b_2.B(this, eventTime, value); }
	@Override
	public void G0(int volume, boolean muted) { Q_2.f(this, volume, muted); }
	@Override
	public void p0(y1.c_2.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) { y1.b_2.d(this, eventTime, decoderName, initializedTimestampMs, initializationDurationMs); }
	@Override
	public void f0(y1.c_2.a_2 eventTime, com.google.android.exoplayer2.j_2 deviceInfo) { y1.b_2.u(this, eventTime, deviceInfo); }
	@Override
	public void v1(y1.c_2.a_2 eventTime, PlaybackException error) { y1.b_2.V(this, eventTime, error); }
	@Override
	public void F(y1.c_2.a_2 eventTime, P1.a_2 metadata) { y1.b_2.P(this, eventTime, metadata); }
	@Override
	public void A(z0_2.e_2 oldPosition, z0_2.e_2 newPosition, int reason) { Q_2.v(this, oldPosition, newPosition, reason); }
	@Override
	public void m1(y1.c_2.a_2 eventTime, com.google.android.exoplayer2.audio.a_2 audioAttributes) { y1.b_2.a(this, eventTime, audioAttributes); }
	@Override
	public void u1(y1.c_2.a_2 eventTime, int trackType, A1.h_2 decoderCounters) { y1.b_2.r(this, eventTime, trackType, decoderCounters); }
	@Override
	public void B(int value) { Q_2.q(this, value); }
	@Override
	public void E(boolean value) { Q_2.j(this, value); }
	@Override
	public void J(y1.c_2.a_2 eventTime, i_2 mediaLoadData) { y1.b_2.w(this, eventTime, mediaLoadData); }
	@Override
	public void Q(boolean value) { Q_2.h(this, value); }
	@Override
	public void V0(y1.c_2.a_2 eventTime) { y1.b_2.y(this, eventTime); }
	@Override
	public void Z0(y1.c_2.a_2 eventTime, String decoderName, long initializationDurationMs) { y1.b_2.m0(this, eventTime, decoderName, initializationDurationMs); }
	@Override
	public void a1(y1.c_2.a_2 eventTime, Exception error) { y1.b_2.l0(this, eventTime, error); }
	@Override
	public void c0(y1.c_2.a_2 eventTime, boolean value) { y1.b_2.G(this, eventTime, value); }
	@Override
	public void g(P1.a_2 metadata) { Q_2.m(this, metadata); }
	@Override
	public void m0(b0_2 mediaMetadata) { Q_2.l(this, mediaMetadata); }
	@Override
	public void n(f_2 cueGroup) { Q_2.c(this, cueGroup); }
	@Override
	public void n1(y1.c_2.a_2 eventTime, int width, int height) { y1.b_2.g0(this, eventTime, width, height); }
	@Override
	public void o0(y1.c_2.a_2 eventTime, h_2 loadEventInfo, i_2 mediaLoadData) { y1.b_2.L(this, eventTime, loadEventInfo, mediaLoadData); }
	@Override
	public void o1(y1.c_2.a_2 eventTime, X_2 format, j_2 reuseEvaluation) { y1.b_2.i(this, eventTime, format, reuseEvaluation); }
	@Override
	public void q1(y1.c_2.a_2 eventTime, List cues) { y1.b_2.p(this, eventTime, cues); }
	@Override
	public void r0(y1.c_2.a_2 eventTime, long value, int count) { y1.b_2.r0(this, eventTime, value, count); }
	@Override
	public void t0(z0_2 player, z0_2.c_2 events) { Q_2.g(this, player, events); }
	@Override
	public void w1(int width, int height) { Q_2.B(this, width, height); }
	@Override
	public void y0(y1.c_2.a_2 eventTime, G_2 parameters) { y1.b_2.i0(this, eventTime, parameters); }
}
