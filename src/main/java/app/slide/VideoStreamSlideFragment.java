/*
 * Video slide for a stream URL: loadUrl hands the URL straight to setUrlAndPlay, and preload
 * requests are ignored.
 */
package app.slide;

import android.os.Bundle;

import com.melrizo.player.view.slide.data.VideoStreamSlideData;

public class VideoStreamSlideFragment extends VideoSlideFragment2<VideoStreamSlideData> {

    public static VideoStreamSlideFragment newInstance(VideoStreamSlideData data, int position, int total) {
        final VideoStreamSlideFragment fragment = new VideoStreamSlideFragment();
        fragment.setArguments(createArguments(data, position, total));
        return fragment;
    }

    @Override
    protected void loadUrl(String url, boolean preload) {
        // A preload call does nothing here, so only a real load starts playback.
        if (!preload) {
            setUrlAndPlay(url);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
