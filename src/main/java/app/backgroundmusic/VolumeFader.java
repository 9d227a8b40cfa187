package app.backgroundmusic;

/**
 * Volume fading on a perceptually scaled dB curve over a configurable delay + duration,
 * stepping every 20 ms until the target is reached. Steps are posted through the
 * provided {@link Scheduler}.
 */
final class VolumeFader {

    /** Receives each volume the fader applies. */
    interface VolumeListener {
        void onVolumeChanged(float volume);
    }

    private final Scheduler clock;
    private final VolumeListener listener;
    /**
     * Keeping a single Runnable instance lets cancel() remove a pending step by identity.
     */
    private final Runnable stepper = this::step;

    /**
     * A new fade starts from the last reported volume, so reversing direction mid-fade does not
     * jump.
     */
    private float currentVolume;
    private float targetVolume;
    private float startVolume;
    private long startTime;
    private long durationMs;
    private boolean active;

    VolumeFader(Scheduler clock, VolumeListener listener, float initialVolume) {
        this.clock = clock;
        this.listener = listener;
        this.currentVolume = initialVolume;
        this.targetVolume = initialVolume;
    }

    /** Interpolate on a perceptually scaled dB curve between {@code from} and {@code to}. */
    static float interpolateVolume(float from, float to, float progress) {
        // Example: from 1.0 to 0.1 at progress 0.5 goes from 0 dB to -20 dB. The midpoint is -10
        // dB, about 0.316. The 0.001 floor means fades to or from 0 pass through -60 dB.
        if (progress <= 0f) return from;
        if (progress >= 1f) return to;
        double fromDb = 20.0 * Math.log10(Math.max(from, 0.001f));
        double toDb = 20.0 * Math.log10(Math.max(to, 0.001f));
        double interpDb = fromDb + (toDb - fromDb) * progress;
        float result = (float) Math.pow(10.0, interpDb / 20.0);
        return result <= 0.001f ? 0f : result;
    }

    private void step() {
        if (!active) return;
        long elapsed = clock.now() - startTime;

        // A negative elapsed value means the delay has not passed yet, so the next step is
        // rescheduled for the exact start.
        if (elapsed < 0) {
            clock.postDelayed(stepper, -elapsed);
            return;
        }

        // durationMs is at least 1 here, so this never divides by zero.
        float progress = Math.min(1f, elapsed / (float) durationMs);

        if (progress >= 1f) {
            active = false;
            // The final step writes the exact target, not an interpolated approximation.
            currentVolume = targetVolume;
            listener.onVolumeChanged(currentVolume);
            return;
        }

        currentVolume = interpolateVolume(startVolume, targetVolume, progress);
        listener.onVolumeChanged(currentVolume);
        // Steps are at most 20 ms apart and shorter near the end. Example: durationMs 50 with
        // elapsed 40 waits 10 ms.
        clock.postDelayed(stepper, Math.min(20L, durationMs - elapsed));
    }

    /** Cancel any in-progress fade. Call before starting a new direction or on teardown. */
    void cancel() {
        clock.cancel(stepper);
        active = false;
    }

    /**
     * Fade volume to {@code finalVolume} after {@code delayMs}, taking {@code durationMs}.
     *
     * <ul>
     *   <li>fade: dB-curve transition from current to target.</li>
     *   <li>cut (duration &lt;= 0, delay &lt;= 0): immediate set, no step loop.</li>
     * </ul>
     */
    void fadeTo(float finalVolume, long delayMs, long durationMs) {
        // Cancelling first stops a pending step of the previous fade from running alongside this
        // one.
        cancel();
        targetVolume = finalVolume;

        // Immediate set when there is neither a delay nor a duration.
        if (durationMs <= 0 && delayMs <= 0) {
            setVolumeImmediately(finalVolume);
            return;
        }

        // Already at the target volume: nothing to animate.
        if (currentVolume == finalVolume) return;

        startVolume = currentVolume;
        startTime = clock.now() + Math.max(0, delayMs);
        // A delayed fade with zero duration becomes 1 ms, so it jumps to the target on the first
        // step after the delay.
        this.durationMs = Math.max(1, durationMs);
        active = true;

        // First step at the delay boundary, or after one step interval when there is no delay.
        long firstStepDelay = (delayMs > 0) ? delayMs : Math.min(20L, this.durationMs);
        clock.postDelayed(stepper, firstStepDelay);
    }

    /** Set volume immediately, cancelling any in-progress fade. */
    void setVolumeImmediately(float v) {
        cancel();
        currentVolume = v;
        targetVolume = v;
        listener.onVolumeChanged(v);
    }

    float getTargetVolume() {
        return targetVolume;
    }

    float getCurrentVolume() {
        return currentVolume;
    }

}
