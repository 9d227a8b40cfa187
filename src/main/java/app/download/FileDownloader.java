/*
 * Downloads one URL to saveLocation in two phases. First an OkHttp HEAD request learns the content
 * length and confirms free space, possibly evicting cache. Then a HttpURLConnection GET streams
 * into a "_temp" sibling file, resuming with a Range header, and renames it to the final path. The
 * SingleEmitter is shared by both phases: the HEAD call registers itself as cancellable, and the
 * copy loop polls isDisposed. Failures are logged as non-fatal and reported to the listener as
 * short messages. Storage failures are rethrown as StorageWriteException; any other failure makes
 * start return false.
 */
package app.download;

import android.os.Build;
import android.os.Environment;

import com.melrizo.player.App;
import com.melrizo.player.data.downloadAssets.download.OutOfSpaceException;
import com.melrizo.player.data.downloadAssets.download.StorageWriteException;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.util.StorageUtil;

import io.reactivex.SingleEmitter;

import java.util.Objects;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {
    private final SingleEmitter canceller;
    private final List storageRoots;
    private final String url;
    private final int timeoutSeconds;
    private final boolean internalStorage;
    private final File externalDir;
    private final File saveLocation;
    private final boolean skipSpaceCheck;
    private final DownloadListener listener;

    public FileDownloader(SingleEmitter canceler, List storageRoots, String url, int timeoutSeconds,
                          boolean internalStorage, File externalDir, File saveLocation, boolean skipSpaceCheck,
                          DownloadListener listener) {
        this.canceller = canceler;
        this.storageRoots = storageRoots;
        this.url = url;
        this.timeoutSeconds = timeoutSeconds;
        this.internalStorage = internalStorage;
        this.externalDir = externalDir;
        this.saveLocation = saveLocation;
        this.skipSpaceCheck = skipSpaceCheck;
        this.listener = listener;
    }

    /**
     * Any failure, including a non-2xx code or a missing or unparsable content-length, yields
     * checkFailed with length -1. On success the returned URL is the one the final response was
     * requested from, so redirects are already resolved.
     */
    private CanDownloadResult headRequest(int timeoutSeconds, String checkUrl) {
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        final Request request = new Request.Builder()
                .url(checkUrl)
                .head().build();

        final Call call = client.newCall(request);
        // Disposing the emitter cancels the blocking execute below instead of waiting for the
        // timeout.
        canceller.setCancellable(() -> call.cancel());

        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new Exception(
                        "Head response failed"
                                + " responseCode: " + response.code()
                                + ", url: " + checkUrl);
            }
            String contentLength = response.header("content-length");
            // A missing header throws here and ends in the checkFailed result below.
            long length = Long.parseLong(Objects.requireNonNull(contentLength));
            return new CanDownloadResult(
                    hasSpaceFor(length),
                    false,
                    response.request().url().toString(),
                    length
            );
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e, "checkCanDownload(HEAD)", checkUrl, 0);
            return new CanDownloadResult(false, true, checkUrl, -1);
        }
    }

    /**
     * Returns true only when the temp file was renamed onto saveLocation. Non-storage failures are
     * reported and return false; storage failures are rethrown.
     */
    private boolean downloadToFile(int timeoutSeconds, String downloadUrl, long expectedSize)
            throws StorageWriteException {
        File tempFile = null;
        URL url = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        boolean renamed = false;
        long totalCopiedBytes = 0;
        long resumeOffset = 0;
        try {
            // resume from a partial temp file when one is present
            tempFile = new File(saveLocation.getAbsolutePath() + "_temp");
            // A temp file left by an earlier attempt sets the offset. For example, 3000 bytes on
            // disk sends "Range: bytes=3000-".
            if (tempFile.exists() && tempFile.isFile()) {
                resumeOffset = tempFile.length();
            }
            url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(timeoutSeconds * 1000);
            // The read timeout is fixed at 60 seconds, independent of timeoutSeconds.
            conn.setReadTimeout(60 * 1000);
            conn.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
            conn.setRequestProperty("Connection", "Keep-Alive");

            int responseCode = conn.getResponseCode();
            // 416: the server rejected the resume offset, so the partial file is dropped
            if (responseCode == 416 && resumeOffset > 0) {
                boolean deleted = tempFile.delete();
                throw new Exception(
                        "Stale resume offset: discarded " + resumeOffset + " byte partial"
                                + " (deleted=" + deleted + "), url: " + url);
            }
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new Exception(
                        "Download response failed"
                                + " responseCode: " + responseCode
                                + ", url: " + url);
            }

            // a full response ignores the range, so the file is written from the start
            boolean appendMode = resumeOffset > 0;
            if (appendMode && responseCode == HttpURLConnection.HTTP_OK) {
                resumeOffset = 0;
                appendMode = false;
            }
            long remainingLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? conn.getContentLengthLong()
                    : conn.getContentLength();
            // For example, an offset of 3000 with 7000 bytes remaining in a 206 reply gives 10000,
            // so progress starts near 0.3.
            long fileSize = remainingLength + resumeOffset;

            is = new BufferedInputStream(conn.getInputStream());
            os = new FileOutputStream(tempFile, appendMode);

            byte[] data = new byte[4096];
            int len;
            totalCopiedBytes = resumeOffset;
            while ((len = is.read(data)) != -1) {
                // Checked once per 4096-byte chunk. The InterruptedIOException is neither a
                // storage error nor reported, so cancelling returns false quietly and keeps the
                // partial temp file for a later resume.
                if (canceller.isDisposed()) {
                    throw new InterruptedIOException("Download cancelled");
                }
                totalCopiedBytes += len;
                os.write(data, 0, len);

                // update the progress
                float progressValue = (float) totalCopiedBytes / (float) fileSize;
                if (listener != null) listener.onProgress(progressValue, totalCopiedBytes, fileSize);
            }
            // Closed before measuring and renaming so every written byte counts. Nulling it stops
            // the finally block closing it again.
            os.close();
            os = null;

            long tempSize = tempFile.length();
            // expectedSize comes from the HEAD request; zero or negative skips the check. On a
            // mismatch the temp file is kept, so a later call resumes from its current length.
            if (expectedSize > 0 && tempSize != expectedSize) {
                throw new IOException("Incomplete download: got " + tempSize
                        + " of " + expectedSize + " bytes");
            }

            File newFile = new File(saveLocation.getAbsolutePath());
            // An existing final file is never overwritten; that case leaves renamed false and is
            // reported as a rename failure.
            if (!newFile.exists()) {
                renamed = tempFile.renameTo(newFile);
            }
            if (!renamed) {
                reportError(
                        new IOException("renameTo failed: tempExists="
                                + tempFile.exists() + " tempLen=" + tempFile.length()
                                + " finalExists=" + newFile.exists()),
                        "renameTo", downloadUrl, totalCopiedBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e, "download(stream)", downloadUrl, 0);
            // Only errors classified as storage problems escape; all others fall through to return
            // false.
            if (isStorageError(e)) {
                throw new StorageWriteException(
                        e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (Exception ignored) {
            }
            // Runs on every path, including the rethrow above, so streams and the connection are
            // always released.
            if (conn != null) conn.disconnect();
        }
        return renamed;
    }

    /**
     * A failed HEAD check returns false without throwing, while a successful check with too little
     * space throws OutOfSpaceException. The GET uses the redirect-resolved URL and the HEAD
     * length.
     */
    private boolean checkAndDownload(String url, int timeoutSeconds)
            throws OutOfSpaceException, StorageWriteException {
        CanDownloadResult result = headRequest(timeoutSeconds, url);

        boolean downloaded;
        if (result.checkFailed) {
            downloaded = false;
        } else {
            if (!result.downloadable) {
                throw new OutOfSpaceException();
            }
            if (canceller.isDisposed()) {
                downloaded = false;
            } else {
                downloaded = downloadToFile(timeoutSeconds, result.url, result.contentLength);
            }
        }
        return downloaded;
    }

    /**
     * Blocks the calling thread for both the HEAD request and the whole stream copy.
     */
    public boolean start() throws OutOfSpaceException, StorageWriteException {
        return checkAndDownload(url, timeoutSeconds);
    }

    /**
     * When skipSpaceCheck is set, the eviction call is skipped entirely and the answer is always
     * true.
     */
    private boolean hasSpaceFor(long requiredBytes) {
        return skipSpaceCheck || DiskCacheEvictor.ensureFreeSpace(storageRoots, internalStorage, externalDir, requiredBytes);
    }

    /**
     * Cancellation, meaning any InterruptedIOException other than a socket timeout, is never a
     * storage error. FileNotFoundException always is. Otherwise errno names in the message decide,
     * and the cause chain is searched recursively. The cause != e guard stops a self-referencing
     * cause from looping.
     */
    static boolean isStorageError(Throwable e) {
        if (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) {
            return false;
        }
        if (e instanceof FileNotFoundException) {
            return true;
        }
        String msg = e.getMessage();
        if (msg != null && (msg.contains("EACCES") || msg.contains("ENOSPC")
                || msg.contains("EROFS") || msg.contains("ENOENT"))) {
            return true;
        }
        Throwable cause = e.getCause();
        return cause != null && cause != e && isStorageError(cause);
    }

    /**
     * Cancellations are dropped here, so they produce neither a log entry nor a listener error.
     * The whole body sits in a catch-all so reporting can never throw into the download path.
     */
    private void reportError(Throwable e, String stage, String downloadUrl, long totalCopiedBytes) {
        if (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) {
            return;
        }
        try {
            long freeBytes = StorageUtil.getFreeSpace(externalDir);
            String state = "unknown";
            try {
                // Any throwable from the storage-state query keeps the value "unknown" rather than
                // aborting the report.
                state = externalDir != null ? Environment.getExternalStorageState(externalDir) : "null";
            } catch (Throwable ignored) {
            }
            String info = "stage=" + stage
                    + " err=" + e.getClass().getSimpleName()
                    + " msg=" + e.getMessage()
                    + " internalStorage=" + internalStorage
                    + " saveLocation=" + (saveLocation != null ? saveLocation.getAbsolutePath() : "null")
                    + " externalStorageState=" + state
                    + " freeBytes=" + freeBytes
                    + " bytesDownloaded=" + totalCopiedBytes
                    + " url=" + downloadUrl;
            App.getInstance().appConfig.logNonFatal(e, info);
            if (listener != null) {
                listener.onError(describeError(e));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Order matters: SocketTimeoutException is checked before its parent InterruptedIOException,
     * and the specific IOException subclasses come before the generic IOException fallback.
     */
    private static String describeError(Throwable e) {
        if (e instanceof SocketTimeoutException) return "Network timeout";
        if (e instanceof InterruptedIOException) return "Cancelled";
        if (e instanceof UnknownHostException) return "DNS lookup failed";
        if (e instanceof ConnectException) return "Connection refused";
        if (e instanceof SSLException) return "TLS/SSL error";
        if (e instanceof MalformedURLException) return "Invalid URL";
        if (e instanceof FileNotFoundException) return "File not found";
        String msg = e.getMessage();
        if (msg != null) {
            if (msg.startsWith("Head response failed")
                    || msg.startsWith("Download response failed")) {
                // For example, "Head response failed responseCode: 404, url: x" becomes "HTTP
                // 404"; without a comma the rest of the message is used.
                int idx = msg.indexOf("responseCode: ");
                if (idx >= 0) {
                    int start = idx + "responseCode: ".length();
                    int comma = msg.indexOf(',', start);
                    return "HTTP " + msg.substring(start, comma < 0 ? msg.length() : comma).trim();
                }
                return "HTTP error";
            }
            if (msg.startsWith("Incomplete download")) return "Incomplete download";
            if (msg.startsWith("Stale resume offset")) return "Restarting download";
            if (msg.startsWith("renameTo failed")) return "Cannot save file";
            if (msg.contains("EACCES")) return "Permission denied";
            if (msg.contains("ENOSPC")) return "No space left on device";
            if (msg.contains("EROFS")) return "Read-only filesystem";
        }
        if (e instanceof IOException) return "Network or IO error";
        return "Error: " + e.getClass().getSimpleName();
    }

    /**
     * When checkFailed is true, downloadable is false and contentLength is -1. When it is false,
     * downloadable holds the free-space result for the reported length.
     */
    private static class CanDownloadResult {
        final boolean downloadable;
        final boolean checkFailed;
        final String url;
        final long contentLength;

        private CanDownloadResult(boolean downloadable, boolean checkFailed, String url, long contentLength) {
            this.downloadable = downloadable;
            this.checkFailed = checkFailed;
            this.url = url;
            this.contentLength = contentLength;
        }

        @Override
        public String toString() {
            return "CanDownload{"
                    + "isDownload=" + downloadable
                    + ", isCheckFailed=" + checkFailed
                    + ", url='" + url + '\''
                    + ", contentLength=" + contentLength
                    + '}';
        }
    }
}
