/*
 * Holds one download outcome: the timing, speed and byte count from progress, or an error message
 * with zeros elsewhere. Progress results always have a null error.
 */
package app.connectivity;

public class TransferResult { public final long elapsedMs; public final float speed; public final long bytes; public final String error; /* Success constructor */ public TransferResult(long elapsedMs, float speed, long bytes) { this.elapsedMs = elapsedMs; this.speed = speed; this.bytes = bytes; this.error = null; } /* Error constructor — elapsedMs=0, speed=0, bytes=0, error=message */ public TransferResult(String error) { this.elapsedMs = 0; this.speed = 0f; this.bytes = 0; this.error = error; } }
