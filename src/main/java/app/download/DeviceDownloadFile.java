/*
 * Describes a device-signed download. The builder collects the source name, key, listener and
 * flags. When run through BaseDownloadFile, the built object stores the file under
 * DiskCacheEvictor.md5Hex of the source name and creates a DeviceSignedDownloadFile task for each
 * storage directory tried.
 */
package app.download;

import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.vo.Device;

import io.reactivex.SingleEmitter;

import java.io.File;
import java.util.List;

public class DeviceDownloadFile extends BaseDownloadFile {

    private final String fileName;
    private final String key;

    @Override
    protected String getFileName() {
        // The local name is derived from the source name, while the unhashed name is what goes to
        // the signature task.
        return DiskCacheEvictor.md5Hex(fileName);
    }

    @Override
    protected DownloadTask createTask(Device device, boolean useFileList, File targetDir, File targetFile, List fileList) {
        // The device id comes from the Device that BaseDownloadFile reads from its repository, so
        // the signature follows the current device record.
        return new DeviceSignedDownloadFile(cancelToken, fileList, device._id, key, fileName,
                useFileList, targetDir, targetFile, skipSpaceCheck, listener);
    }

    private DeviceDownloadFile(DeviceDownloadFileBuilder builder) {
        super(builder.cancelToken, builder.listener, builder.usesFileList, builder.skipSpaceCheck, builder.overwrite);
        this.fileName = builder.fileName;
        this.key = builder.key;
    }

    public static class DeviceDownloadFileBuilder {
        private final String fileName;
        private final SingleEmitter cancelToken;
        private boolean usesFileList;
        private boolean skipSpaceCheck;
        private boolean overwrite;
        private String key;
        private DownloadListener listener;

        /**
         * Only fileName and cancelToken are required; key and listener stay null and every flag
         * stays false unless its setter is called.
         */
        public DeviceDownloadFileBuilder(String fileName, SingleEmitter cancelToken) {
            this.fileName = fileName;
            this.cancelToken = cancelToken;
        }

        public DeviceDownloadFileBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public DeviceDownloadFileBuilder setUsesFileList(boolean usesFileList) {
            this.usesFileList = usesFileList;
            return this;
        }

        public DeviceDownloadFileBuilder setSkipSpaceCheck(boolean skipSpaceCheck) {
            this.skipSpaceCheck = skipSpaceCheck;
            return this;
        }

        public DeviceDownloadFileBuilder setListener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public DeviceDownloadFileBuilder setOverwrite(boolean overwrite) {
            this.overwrite = overwrite;
            return this;
        }

        /**
         * Values are copied into the new object's final fields, so later setter calls on the
         * builder do not change objects already built.
         */
        public DeviceDownloadFile build() {
            return new DeviceDownloadFile(this);
        }
    }
}
