package app.backgroundmusic;

import android.media.AudioManager;

import androidx.mediarouter.media.L_2;

public class RouteAudioOutput extends AudioOutput {

    protected RouteAudioOutput(L_2.e_2 route) {
        super(route);
    }

    @Override
    public String getId() {
        // The bare route id. Default and device outputs on the same route add a suffix, so the
        // saved ids differ.
        return route.d();
    }

    @Override
    public String getName() {
        return route.f();
    }

    @Override
    void apply(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        route.z();
    }
}
