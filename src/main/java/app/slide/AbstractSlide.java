/*
 * Declares an empty abstract base type for slides, with no members.
 */
package app.slide;

public abstract class AbstractSlide {
}
