/*
 * Empty, package-private abstract type with no members or behavior.
 */
package app.util.io;

abstract class BaseHelper {
}
