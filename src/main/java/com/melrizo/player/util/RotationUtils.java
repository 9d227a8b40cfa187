/*
 * Applies a rotation setting to a RotationLayout and returns a readable label for it, with a
 * switch that forces a 0° angle.
 */
package com.melrizo.player.util;

import com.melrizo.player.util.view.RotationLayout;
import com.melrizo.player.view.main.Rotation;

public abstract class RotationUtils {
    /**
     * volatile so that a change made on another thread is seen by the next applyRotation call.
     */
    private static volatile boolean forceLandscape;

    private static String rotationLabel(String angle) {
        if (angle == null) return "Landscape";
        if (angle.equalsIgnoreCase(Rotation.ROTATION_90.value)) return "Rotate 90 degrees";
        if (angle.equalsIgnoreCase(Rotation.ROTATION_180.value)) return "Rotate 180 degrees";
        if (angle.equalsIgnoreCase(Rotation.ROTATION_270.value)) return "Rotate 270 degrees";
        return "Landscape";
    }

    public static String applyRotation(RotationLayout layout, String angle) {
        // When forced, the layout stays at 0 but the label still names the requested rotation,
        // e.g. a 90 value reports "Rotate 90 degrees".
        if (forceLandscape) {
            layout.setAngle(0);
            return rotationLabel(angle);
        }
        // Angles are negated, so 90 sets -90. A non-null value that matches none of the constants
        // leaves the layout's angle unchanged and returns "Landscape".
        if (angle != null && !angle.equalsIgnoreCase(Rotation.LANDSCAPE.value)) {
            if (angle.equalsIgnoreCase(Rotation.ROTATION_90.value)) {
                layout.setAngle(-90);
                return "Rotate 90 degrees";
            } else if (angle.equalsIgnoreCase(Rotation.ROTATION_180.value)) {
                layout.setAngle(-180);
                return "Rotate 180 degrees";
            } else if (angle.equalsIgnoreCase(Rotation.ROTATION_270.value)) {
                layout.setAngle(-270);
                return "Rotate 270 degrees";
            }
        } else {
            layout.setAngle(0);
        }
        return "Landscape";
    }

    public static void setForceLandscape(boolean value) {
        forceLandscape = value;
    }
}
