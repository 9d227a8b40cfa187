/*
 * Describes a plain-URL download: the local file name is DiskCacheEvictor.md5Hex of the URL, and
 * each storage directory tried gets a SimpleDownloadFile for that URL.
 */
package app.download;

import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.vo.Device;

import io.reactivex.SingleEmitter;

import java.io.File;
import java.util.List;

public class UrlDownloadFile extends BaseDownloadFile {

    private final String url;

    @Override
    protected String getFileName() {
        return DiskCacheEvictor.md5Hex(url);
    }

    @Override
    protected DownloadTask createTask(Device device, boolean useFileList, File targetDir, File targetFile, List fileList) {
        return new SimpleDownloadFile(cancelToken, fileList, url, useFileList, targetDir, targetFile, skipSpaceCheck, listener);
    }

    private UrlDownloadFile(UrlDownloadFileBuilder builder) {
        // The flags are fixed: the file-using list is always fetched, the space check always runs
        // and existing files are never overwritten.
        super(builder.cancelToken, builder.listener, true, false, false);
        this.url = builder.url;
    }

    public static class UrlDownloadFileBuilder {
        private final String url;
        private final SingleEmitter cancelToken;
        private DownloadListener listener;

        /**
         * There is no listener setter, so built objects always pass a null listener.
         */
        public UrlDownloadFileBuilder(String url, SingleEmitter cancelToken) {
            this.url = url;
            this.cancelToken = cancelToken;
        }

        public UrlDownloadFile build() {
            return new UrlDownloadFile(this);
        }
    }
}
