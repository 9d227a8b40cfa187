/*
 * Describes a key-signed download. The builder collects the source name, key and usesFileList
 * flag. The built object stores the file under DiskCacheEvictor.md5Hex of the name and creates a
 * KeyedSignedDownloadFile task for each storage directory tried; unlike DeviceDownloadFile, it
 * does not use the Device passed to createTask.
 */
package app.download;

import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.vo.Device;

import io.reactivex.SingleEmitter;

import java.io.File;
import java.util.List;

public class KeyedDownloadFile extends BaseDownloadFile {

    private final String fileName;
    private final String key;

    @Override
    protected String getFileName() {
        return DiskCacheEvictor.md5Hex(fileName);
    }

    @Override
    protected DownloadTask createTask(Device device, boolean useFileList, File targetDir, File targetFile, List fileList) {
        // The unhashed name is passed for signing; the hash only names the local file.
        return new KeyedSignedDownloadFile(cancelToken, fileList, useFileList, targetDir, targetFile,
                skipSpaceCheck, listener, fileName, key);
    }

    private KeyedDownloadFile(KeyedDownloadFileBuilder builder) {
        super(builder.cancelToken, builder.listener, builder.usesFileList, builder.skipSpaceCheck, builder.overwrite);
        this.fileName = builder.fileName;
        this.key = builder.key;
    }

    public static class KeyedDownloadFileBuilder {
        private final String fileName;
        private final SingleEmitter cancelToken;
        private String key;
        private boolean usesFileList;
        private boolean skipSpaceCheck;
        private boolean overwrite;
        private DownloadListener listener;

        /**
         * The builder has no setters for skipSpaceCheck, overwrite or listener, so built objects
         * always get false, false and null for them.
         */
        public KeyedDownloadFileBuilder(String fileName, SingleEmitter cancelToken) {
            this.fileName = fileName;
            this.cancelToken = cancelToken;
        }

        public KeyedDownloadFileBuilder setUsesFileList(boolean usesFileList) {
            this.usesFileList = usesFileList;
            return this;
        }

        public KeyedDownloadFileBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public KeyedDownloadFile build() {
            return new KeyedDownloadFile(this);
        }
    }
}
