/*
 * Output for the default route, used when no wired or USB device is found. Its id is the route's
 * id plus "_2", so it never equals the plain route id.
 */
package app.backgroundmusic;

import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouter;

class DefaultAudioOutput extends AudioOutput {

    protected DefaultAudioOutput(MediaRouter.RouteInfo route) {
        super(route);
    }

    @Override
    public String getId() {
        return route.getId() + "_2";
    }

    @Override
    public String getName() {
        return route.getName();
    }

    @Override
    void apply(AudioManager audioManager) {
        // The route is selected before the mode and speakerphone are reset; the device and route
        // outputs use the reverse order.
        route.select();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
}
