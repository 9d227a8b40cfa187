/*
 * Implements download as up to three attempts, each using a URL from one of the subclass's
 * signature methods and a longer timeout than the one before: 5, then 15, then 60 seconds. A
 * successful attempt ends the chain with true, and a failed one hands over to the next unless the
 * cancel token is disposed. Out-of-space and storage-write exceptions from attemptDownload are not
 * caught here, so they end the chain and reach the caller of DownloadTask.execute.
 */
package app.download;

import com.melrizo.player.data.downloadAssets.download.OutOfSpaceException;
import com.melrizo.player.data.downloadAssets.download.StorageWriteException;

import io.reactivex.SingleEmitter;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public abstract class SignedDownloadFile extends DownloadTask {

    public SignedDownloadFile(SingleEmitter cancelToken,
                              List fileList,
                              boolean useFileList,
                              File targetDir,
                              File targetFile,
                              boolean skipSpaceCheck,
                              DownloadListener listener) {
        super(cancelToken, fileList, useFileList, targetDir, targetFile, skipSpaceCheck, listener);
    }

    protected abstract String primarySignature() throws InvalidKeyException, NoSuchAlgorithmException;

    protected abstract String secondarySignature() throws InvalidKeyException, NoSuchAlgorithmException;

    protected abstract String tertiarySignature() throws InvalidKeyException, NoSuchAlgorithmException;

    private boolean tryPrimarySignature() throws OutOfSpaceException, StorageWriteException {
        // If building the signature throws, it stays null, which skips the request and counts as a
        // failure.
        String primarySignature = null;
        try {
            primarySignature = primarySignature();
        } catch (Exception ignored) {
        }
        boolean success = primarySignature != null && attemptDownload(primarySignature, 5);
        if (success) return true;
        // Cancellation is checked only between attempts; this code does not interrupt an attempt
        // already running.
        if (!cancelToken.isDisposed()) {
            return trySecondarySignature();
        }
        return false;
    }

    private boolean trySecondarySignature() throws OutOfSpaceException, StorageWriteException {
        String secondarySignature = null;
        try {
            secondarySignature = secondarySignature();
        } catch (Exception ignored) {
        }
        boolean success = secondarySignature != null && attemptDownload(secondarySignature, 15);
        if (success) return true;
        if (!cancelToken.isDisposed()) {
            return tryTertiarySignature();
        }
        return false;
    }

    private boolean tryTertiarySignature() throws OutOfSpaceException, StorageWriteException {
        String tertiarySignature = null;
        try {
            tertiarySignature = tertiarySignature();
        } catch (Exception ignored) {
        }
        // Last attempt, so its result is final with no further fallback.
        return tertiarySignature != null && attemptDownload(tertiarySignature, 60);
    }

    @Override
    protected boolean download() throws OutOfSpaceException, StorageWriteException {
        return tryPrimarySignature();
    }
}
