/*
 * Public, empty entry point that exposes the inherited nameWithoutDots helper.
 */
package app.util.io;

public abstract class FileNameUtils extends FileNameSupport {
}
