/*
 * Runs one file download across the app's storage directories and reports the outcome as a
 * DownloadResult status. run times downloadToStorage and passes the result to logResult. For each
 * directory tried, downloadToStorage asks the subclass for the local file name and a DownloadTask,
 * and that task's execute does the transfer. Subclasses supply only getFileName and createTask,
 * and they hand the flags and cancel token set in the constructor on to the tasks they create.
 */
package app.download;

import android.os.SystemClock;

import app.playback2.SlideCacheManager;
import repository.AutoUpdateRepository;
import io.reactivex.SingleEmitter;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.data.downloadAssets.download.NoNetworkException;
import com.melrizo.player.data.downloadAssets.download.OutOfSpaceException;
import com.melrizo.player.data.downloadAssets.download.StorageWriteException;
import com.melrizo.player.util.DiskCacheEvictor;
import com.melrizo.player.vo.Device;

import java.io.File;
import java.util.List;

public abstract class BaseDownloadFile {

    /**
     * Disposal is checked before each directory attempt; once it is disposed, the remaining
     * directories are skipped.
     */
    protected final SingleEmitter cancelToken;
    protected final DownloadListener listener;
    /**
     * When true, the device's file-using list is fetched and passed to each task; otherwise the
     * task gets null.
     */
    protected final boolean usesFileList;
    protected final boolean skipSpaceCheck;
    /**
     * When true, an existing target file and its "_temp" sibling are deleted before the existence
     * check, so a fresh download is made instead of returning status 1.
     */
    protected final boolean overwrite;

    protected BaseDownloadFile(SingleEmitter cancelToken, DownloadListener listener,
                               boolean usesFileList, boolean skipSpaceCheck, boolean overwrite) {
        this.cancelToken = cancelToken;
        this.listener = listener;
        this.usesFileList = usesFileList;
        this.skipSpaceCheck = skipSpaceCheck;
        this.overwrite = overwrite;
    }

    /**
     * Both are read from the App singleton while the object is built, so App.getInstance() must be
     * ready before any subclass is constructed.
     */
    protected final SlideCacheManager storageManager = App.getInstance().settingsRepository;
    protected final AutoUpdateRepository deviceRepository = App.getInstance().sessionStore;

    /**
     * Name of the file inside each storage directory; null makes downloadToStorage return status 0
     * without trying any directory.
     */
    protected abstract String getFileName();

    /**
     * Called once per directory tried; useFileList here says whether that directory is in the
     * cache root, not the usesFileList field.
     */
    protected abstract DownloadTask createTask(Device device, boolean useFileList, File targetDir, File targetFile, List fileList);

    // Tries each storage directory in turn and returns the first result; an
    // exception from a directory other than the last moves on to the next one.
    // Status codes: 0 nothing done, 1 already present, 2 downloaded, 3 failed,
    // 4 out of space, 5 offline.
    private DownloadResult downloadToStorage() {
        String fileName = getFileName();
        Device device = deviceRepository.getDevice();
        // Either one missing means nothing is attempted, and logResult reports it as
        // not_attempted.
        if (device == null || fileName == null) return new DownloadResult(0);

        List<File> tiers = storageManager.getActiveStorageDirs();
        // With an empty directory list, last is -1, the loop never runs and status 0 is returned.
        int last = tiers.size() - 1;

        for (int i = 0; i < tiers.size() && !cancelToken.isDisposed(); i++) {
            boolean isLast = (i == last);
            File targetDir = tiers.get(i);
            File targetFile = new File(targetDir, fileName);

            if (overwrite) {
                if (targetFile.exists()) targetFile.delete();
                File tempFile = new File(targetFile.getAbsolutePath() + "_temp");
                if (tempFile.exists()) tempFile.delete();
            }

            // A file already in this directory ends the search with status 1, before any network
            // or space check.
            if (targetFile.exists()) {
                return new DownloadResult(1, targetFile);
            }

            List fileList = usesFileList ? device.getFileUsingList() : null;
            // Worked out per directory and passed to the task's space check, so it can differ from
            // one directory to the next.
            boolean useFileList = storageManager.isInCacheRoot(targetDir);
            DownloadTask task = createTask(device, useFileList, targetDir, targetFile, fileList);

            try {
                if (task.execute()) return new DownloadResult(2, targetFile);
                // A false return from execute is final: status 3 comes back without trying the
                // remaining directories.
                return new DownloadResult(3);
            } catch (StorageWriteException e) {
                if (isLast) return new DownloadResult(3);
                AppLog.log(Tag.DL, LogEvent.DL_FAIL, Level.WARN,
                        "reason", "storage_unwritable",
                        "file", truncatedName(),
                        "internal", useFileList ? "1" : "0");
                // Any Throwable from this report is swallowed, so the loop still moves on to the
                // next directory.
                try {
                    App.getInstance().appConfig.logEvent("asset_storage_fallback from " + targetDir.getAbsolutePath());
                } catch (Throwable ignore) {
                }
            } catch (OutOfSpaceException e) {
                // Only the last directory reports out of space; earlier ones fall through to the
                // next directory without logging.
                if (isLast) {
                    DiskCacheEvictor.checkOosToast();
                    return new DownloadResult(4);
                }
            } catch (NoNetworkException e) {
                if (isLast) return new DownloadResult(5);
            }
        }
        // Reached only when the directory list is empty or the cancel token was disposed before
        // the last directory was tried, because the last directory returns on every outcome.
        return new DownloadResult(0);
    }

    private String truncatedName() {
        String name = getFileName();
        if (name == null) return null;
        // For example, a 32-character name is logged as its first 12 characters, and a name of 12
        // characters or fewer is logged whole.
        return name.length() > 12 ? name.substring(0, 12) : name;
    }

    private void logResult(DownloadResult result, long ms) {
        if (result == null) return;
        // Derived from the runtime class, so UrlDownloadFile gives url, DeviceDownloadFile gives
        // device and KeyedDownloadFile gives keyed.
        String kind = getClass().getSimpleName().replace("DownloadFile", "").toLowerCase();
        switch (result.status) {
            case 1:
                // Already present: nothing to report.
                break;
            case 2:
                AppLog.log(Tag.DL, LogEvent.DL_ITEM, Level.DEBUG,
                        "ev", "cached",
                        "file", truncatedName(), "kind", kind, "ms", ms);
                break;
            case 5:
                AppLog.log(Tag.DL, LogEvent.DL_FAIL,
                        "reason", "offline", "file", truncatedName(), "kind", kind);
                break;
            case 4:
                AppLog.log(Tag.DL, LogEvent.DL_FAIL,
                        "reason", "no_space", "file", truncatedName(), "kind", kind);
                break;
            case 0:
                AppLog.log(Tag.DL, LogEvent.DL_FAIL,
                        "reason", "not_attempted", "file", truncatedName(), "kind", kind);
                break;
            // Status 3 lands here and is logged as a transfer failure with its duration.
            default:
                AppLog.log(Tag.DL, LogEvent.DL_FAIL,
                        "reason", "transfer", "file", truncatedName(), "kind", kind, "ms", ms);
                break;
        }
    }

    public DownloadResult run() {
        // elapsedRealtime is a monotonic clock, so the logged duration is not affected by
        // wall-clock changes.
        long startMs = SystemClock.elapsedRealtime();
        DownloadResult result = downloadToStorage();
        logResult(result, SystemClock.elapsedRealtime() - startMs);
        return result;
    }
}
