/*
 * Declares one halt operation for implementing types to carry out.
 */
package app.slide;

public interface Haltable {
    void halt();
}
