package app.slide;

/**
 * Slide interface for volume ducking requested by background music
 *
 */
public interface VolumeDuckListener {
    /**
     * true asks the slide to lower its audio for background music, false to restore it.
     */
    void onDuck(boolean on);
}
