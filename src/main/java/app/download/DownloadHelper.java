/*
 * Offers a static log hook taking a listener and a message; its body is empty, so calls have no
 * effect.
 */
package app.download;

public abstract class DownloadHelper {
    public static void log(DownloadListener listener, String str) {
    }
}
