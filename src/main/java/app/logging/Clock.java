package app.logging;

/**
 * Time source for the log: now() is wall-clock milliseconds (record times, deadlines, retention),
 * elapsedMs() is monotonic milliseconds since boot (segment age).
 */
public interface Clock {
    long now();

    long elapsedMs();
}
