package app.playback;

/**
 * The source of the data that trigger rules are checked against (a sensor or a device reached by
 * the player). TriggerHandler hands it to the subclass's checkRule and back to its listener.
 */
public interface DeviceConnector {
}
