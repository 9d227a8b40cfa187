package app.backgroundmusic;

import android.media.AudioManager;

import androidx.mediarouter.media.L_2;

class DefaultAudioOutput extends AudioOutput {

    protected DefaultAudioOutput(L_2.e_2 route) {
        super(route);
    }

    @Override
    public String getId() {
        // The "_2" suffix keeps this id apart from the route's own id, which RouteAudioOutput
        // uses.
        return route.d() + "_2";
    }

    @Override
    public String getName() {
        return route.f();
    }

    @Override
    void apply(AudioManager audioManager) {
        route.z();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
}
