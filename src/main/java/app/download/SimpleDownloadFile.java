/*
 * Downloads one fixed URL into the target file in a single attempt with a 60-second timeout,
 * without the signature fallback chain that SignedDownloadFile adds.
 */
package app.download;

import com.melrizo.player.data.downloadAssets.download.OutOfSpaceException;
import com.melrizo.player.data.downloadAssets.download.StorageWriteException;

import io.reactivex.SingleEmitter;

import java.io.File;
import java.util.List;

public class SimpleDownloadFile extends DownloadTask {

    private final String url;

    public SimpleDownloadFile(SingleEmitter cancelToken,
                              List fileList,
                              String url,
                              boolean useFileList,
                              File targetDir,
                              File targetFile,
                              boolean skipSpaceCheck,
                              DownloadListener listener) {
        super(cancelToken, fileList, useFileList, targetDir, targetFile, skipSpaceCheck, listener);
        this.url = url;
    }

    @Override
    protected boolean download() throws OutOfSpaceException, StorageWriteException {
        // A false result goes straight back to execute without a retry.
        return attemptDownload(url, 60);
    }
}
