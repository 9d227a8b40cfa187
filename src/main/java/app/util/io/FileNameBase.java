/*
 * Empty abstract layer; FileNameSupport extends it, and it extends FileSupportBase.
 */
package app.util.io;

abstract class FileNameBase extends FileSupportBase {
}
