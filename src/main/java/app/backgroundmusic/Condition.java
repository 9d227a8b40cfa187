/*
 * Condition that callers test with check().
 */
package app.backgroundmusic;

public interface Condition {
    boolean check();
}
