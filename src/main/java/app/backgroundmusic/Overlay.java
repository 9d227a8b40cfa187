package app.backgroundmusic;

/**
 * Common contract for audio overlay players.<br>
 *
 * An {@code Overlay} plays a single-URL audio clip.
 * Lifecycle: {@link #prepare2(String)} → {@link #start()} → ... → {@link #stop()}.
 * Release encloses all teardown (pause + player.release) — no separate pause() needed.
 */
interface Overlay {

    /**
     * Prepare the player without starting audio.
     * Listener fires onStarted on the first ready state.
     */
    void prepare2(String url);

    /** Begin playback immediately (player already prepared via prepare2()). */
    void start();

    /**
     * Stop and release the player. Safe to call more than once.
     * After stop(), getDuration() returns 0.
     */
    void stop();

    /**
     * Total duration of the clip in ms, or 0 if unknown.
     */
    long getDuration();

    interface OverlayTag {
    }

    /**
     * Lifecycle callbacks.
     *
     * <p>{@code onStarted} fires when the player first reaches the ready state.
     * {@code onEnded} fires on the ended state. {@code onFailed} fires on a player
     * error or an empty URL.
     */
    interface OverlayListener {
        /**
         * In FlashOverlayPlayer, onStarted fires at most once. Only one of onEnded or onFailed is
         * ever reported, and nothing is reported after stop().
         */
        void onStarted(Overlay overlay);

        void onEnded(Overlay overlay);

        void onFailed(Overlay overlay);
    }
}
