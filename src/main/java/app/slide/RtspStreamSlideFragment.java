/*
 * Plays an RTSP stream in the inherited video view through ExoPlayer, ignoring preview loads so
 * that only a real load starts playback.
 */
package app.slide;

import android.os.Bundle;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.melrizo.player.view.slide.data.RtspStreamSlideData;

public class RtspStreamSlideFragment extends VideoSlideFragment2<RtspStreamSlideData> {

	public static RtspStreamSlideFragment newInstance(RtspStreamSlideData data, int index, int total) {
		RtspStreamSlideFragment slide = new RtspStreamSlideFragment();
		slide.setArguments(RtspStreamSlideFragment.createArguments(data, index, total));
		return slide;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The slide data must be in the fragment arguments as a serializable value under this key.
		this.slideData = (RtspStreamSlideData) this.getArguments().getSerializable("DATA_KEY");
	}

	@Override
	protected void loadUrl(String url, boolean preview) {
		if (!preview) {
			this.setUrlAndPlay(url);
		}
	}

	@Override
	protected void startPlayback(String url) {
		// Without a view or a player nothing happens. Volume is 0 when muted and 1 otherwise, and
		// the URL is wrapped as an RTSP media source.
		if (videoView == null) {
			return;
		}
		ExoPlayer player = getPlayer();
		if (player != null) {
			videoView.attachPlayer(player);
			videoView.setVolume(this.isMuted() ? 0 : 1);
			RtspMediaSource mediaSource = new RtspMediaSource.Factory()
					.createMediaSource(MediaItem.fromUri(url));
			videoView.setMediaSource(mediaSource);
		}
	}
}
