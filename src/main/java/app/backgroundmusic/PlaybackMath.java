package app.backgroundmusic;

/**
 * Pure, Android-free math helpers for background-music fades and timing.
 */
public abstract class PlaybackMath{

    /**
     * True when both durations are positive and the asset duration is at
     * least twice the track duration.
     */

    public static boolean isAtLeastTwice(long assetDurationMs, long trackDurationMs){
        // Example: asset 60,000 and track 30,000 give true. A track of 0 always gives false.
        return trackDurationMs >0
                && assetDurationMs>0
                && assetDurationMs >= trackDurationMs*2;
    }

    /**
     * Signed difference; negative when epochMs is before startedAtMs.
     */
    public static long difference(long epochMs, long startedAtMs){
        return epochMs - startedAtMs;
    }

    /**
     * Equal-power sin fade: maxVolume * sin(progress * PI / 2).
     */

    public static float sinScale(float progress, float maxVolume){
        // Example: progress 0.5 with maxVolume 1 gives about 0.707. sin² + cos² = 1, so this
        // paired with cosScale keeps total power constant.
        return (float) (maxVolume* Math.sin(progress * Math.PI /2));
    }

    /**
     * Equal-power cos fade: maxVolume * cos(progress * PI / 2).
     */
    public static float cosScale(float progress, float maxVolume){
        return ( float) (maxVolume* Math.cos(progress * Math.PI /2));
    }

    /**
     * Progress in [0, 1] of a window starting at startTime and lasting
     * durationTime. A non-positive duration counts as finished.
     */
    public static float progressFraction(long now, long startTime, long durationTime){
        // Example: start 1,000, duration 2,000 and now 2,000 give 0.5. Times before the start give
        // 0, and times after the end give 1.
        if (durationTime <=0) return 1f;
        return Math.max(0f, Math.min(1f,(now - startTime) / (float) durationTime));
    }
}
