/*
 * Static helper with a video event entry point that takes a playback listener.
 */
package app.main.di;

import com.melrizo.player.view.main.VideoView;

public abstract class VideoViewHelper {

    public static void handleVideoEvent(VideoView.PlaybackListener eventListener) {
    }

}
