package app.download;

import java.io.File;

/**
 * Outcome of one download: status 0 nothing done, 1 already present, 2 downloaded, 3 failed,
 * 4 out of space, 5 offline. file is set only when the file is on disk (1 and 2).
 */
public class DownloadResult {
    public final int status;
    public final File file;

    public DownloadResult(int status) {
        this(status, null);
    }

    public DownloadResult(int status, File file) {
        this.status = status;
        this.file = file;
    }

    public static DownloadResult empty() {
        return new DownloadResult(0);
    }

    public boolean hasFailed() {
        return file == null;
    }
}
