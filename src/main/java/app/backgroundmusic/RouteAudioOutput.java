/*
 * Output for a non-default media route; its id and name are the route's own, and applying it
 * resets the audio mode and speakerphone, then selects the route.
 */
package app.backgroundmusic;

import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouter;

public class RouteAudioOutput extends AudioOutput {

    protected RouteAudioOutput(MediaRouter.RouteInfo route) {
        super(route);
    }

    @Override
    public String getId() {
        return route.getId();
    }

    @Override
    public String getName() {
        return route.getName();
    }

    @Override
    void apply(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        route.select();
    }
}
