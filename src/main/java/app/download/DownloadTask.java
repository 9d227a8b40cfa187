/*
 * Base for one download attempt into one target file. execute checks connectivity and then free
 * space, signals the listener, and runs the subclass's download. That download calls
 * attemptDownload one or more times, each call fetching a URL through a new FileDownloader. The
 * constructor's values are handed unchanged to every FileDownloader.
 */
package app.download;

import com.melrizo.player.data.downloadAssets.download.NoNetworkException;
import com.melrizo.player.data.downloadAssets.download.OutOfSpaceException;
import com.melrizo.player.data.downloadAssets.download.StorageWriteException;
import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.util.DiskCacheEvictor;

import io.reactivex.SingleEmitter;

import java.io.File;
import java.util.List;

public abstract class DownloadTask {

    protected final SingleEmitter cancelToken;
    private final List fileList;
    private final boolean useFileList;
    private final File directory;
    private final File targetFile;
    private final boolean skipSpaceCheck;
    private final DownloadListener listener;

    protected DownloadTask(SingleEmitter cancelToken, List fileList, boolean useFileList,
                           File directory, File targetFile, boolean skipSpaceCheck, DownloadListener listener) {
        this.cancelToken = cancelToken;
        this.fileList = fileList;
        this.useFileList = useFileList;
        this.directory = directory;
        this.targetFile = targetFile;
        this.skipSpaceCheck = skipSpaceCheck;
        this.listener = listener;
    }

    /**
     * skipSpaceCheck bypasses the check entirely; otherwise DiskCacheEvictor.ensureFreeSpace
     * decides, given a required size of 0.
     */
    private boolean hasSpaceForDownload() {
        if (skipSpaceCheck) return true;
        return DiskCacheEvictor.ensureFreeSpace(fileList, useFileList, directory, 0L);
    }

    /**
     * Each call builds its own FileDownloader with the given timeout in seconds and returns its
     * start result as is.
     */
    protected boolean attemptDownload(String urlString, int timeoutSec) throws OutOfSpaceException, StorageWriteException {
        return new FileDownloader(cancelToken, fileList, urlString, timeoutSec, useFileList, directory, targetFile, skipSpaceCheck, listener).start();
    }

    /**
     * Offline is checked before space, so an offline device with a full disk throws
     * NoNetworkException. onStart fires only after both checks pass, and onComplete only when
     * download returns true.
     */
    public boolean execute() throws NoNetworkException, OutOfSpaceException, StorageWriteException {
        if (!AddressUtils.isOnline()) {
            throw new NoNetworkException();
        }
        if (!hasSpaceForDownload()) {
            throw new OutOfSpaceException();
        } else {
            if (listener != null) {
                listener.onStart();
            }
        }
        boolean downloaded = download();
        if (downloaded && listener != null) {
            listener.onComplete();
        }
        return downloaded;
    }

    protected abstract boolean download() throws OutOfSpaceException, StorageWriteException;
}
