package app.backgroundmusic;

import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouter;

/**
 * One selectable audio output, backed by a media router route.
 */
public abstract class AudioOutput {

    /**
     * Subclasses read the id and name from this route and select it in apply.
     */
    protected final MediaRouter.RouteInfo route;

    protected AudioOutput(MediaRouter.RouteInfo route) {
        this.route = route;
    }

    public abstract String getId();

    public abstract String getName();

    /** Makes this output the active one. */
    abstract void apply(AudioManager audioManager);
}
