/*
 * Callback receiving one boolean, named wiredHeadsetAttached.
 */
package app.backgroundmusic;

public interface StateListener {
    void onStateChanged(boolean wiredHeadsetAttached);
}
