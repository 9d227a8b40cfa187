package app.util.io;

/**
 * A link in the file helpers' hierarchy; adds nothing to BaseHelper.
 */
abstract class FileSupportBase extends BaseHelper {
}
