/*
 * Builds slides from local image and video files for standalone playback. It needs exactly one
 * storage root and reads an optional JSON setting file from that root's standalone directory. It
 * then scans images and videos into slides configured from the settings, sorts them by name and
 * wraps them, or an error status, in a DisplayStandaloneSlideData. createLoadTask defers all of
 * this until the returned Single is subscribed, and the scan runs on the subscribing thread.
 */
package app.playback2;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;

import android.content.Context;

import app.slide2.LocalMediaScanner;

import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.StorageUtil;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.view.displaystandalone.DisplayStandaloneSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.view.slide.data.StandaloneImageSlideData;
import com.melrizo.player.view.slide.data.StandaloneVideoSlideData;
import com.melrizo.player.vo.DeviceData;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.Size;
import com.melrizo.player.vo.StandaloneConfig;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 單機模式幻燈片加載器。
 *
 * <p>掃描 SD 卡本地 image/video 檔案。
 * 返回 {@link DisplayStandaloneSlideData} wrapper（含 MultipleSDCard / NoSDCard / FileNotFound status），
 * success case 的 slides 是 scan + sort 後的 {@code List<SlideData>}。</p>
 */
public class StandaloneSlideLoader {

    private DisplayData createDefaultDisplayData() {
        DisplayData displayData = new DisplayData();
        // Fixed defaults: a full 100 by 100 percent layout at the screen size, audio on, and
        // background and background music off.
        displayData.deviceData = DeviceData.fromLocal();
        displayData.isSupportAudio = true;
        displayData.percentSize = new Size(100.0F, 100.0F);
        displayData.size = DeviceUtils.getScreenSize();
        displayData.isSupportBackgroundMusic = false;
        displayData.isSupportBackground = false;
        return displayData;
    }

    private DisplayStandaloneSlideData loadStandaloneSlides() {
        Context context = App.getInstance().getApplicationContext();
        List<File> dirs = StorageUtil.getStorageDirs(context, false);
        // No root gives NoSDCard and two or more give MultipleSDCard, so only the single-root case
        // reaches the scan.
        if (dirs == null || dirs.isEmpty()) return DisplayStandaloneSlideData.error(new DisplayStandaloneSlideData.NoSDCard());
        if (dirs.size() > 1) return DisplayStandaloneSlideData.error(new DisplayStandaloneSlideData.MultipleSDCard());

        DisplayData displayData = createDefaultDisplayData();
        File standaloneDir = StorageUtil.getStandaloneDir(dirs.get(0));
        String dirPath = standaloneDir.getAbsolutePath();
        // A missing or unreadable setting file falls back to a default config, so the scanners
        // always get values.
        StandaloneConfig config = readConfigOrDefault(standaloneDir);

        StandaloneImageFactory imgFactory = new StandaloneImageFactory(dirPath, displayData, config);
        List<SlideData> slides = new ArrayList<>(imgFactory.scan(context));

        StandaloneVideoFactory vidFactory = new StandaloneVideoFactory(dirPath, displayData, config);
        // Video slides are appended after the images; the sort below then interleaves both by
        // name.
        slides.addAll(vidFactory.scan(context));

        // An empty scan is reported as FileNotFound rather than as an empty success.
        if (slides.isEmpty()) return DisplayStandaloneSlideData.error(new DisplayStandaloneSlideData.FileNotFound());
        Collections.sort(slides, (a, b) -> compareByName(a, b));
        return DisplayStandaloneSlideData.success(slides);
    }

    private static int compareByName(SlideData a, SlideData b) {
        String nameA = a.getName();
        String nameB = b.getName();
        // A null name on either side compares as equal (0).
        if (nameA == null || nameB == null) return 0;
        return nameA.compareTo(nameB);
    }

    // ---- Factory + config helpers ----

    private static class StandaloneImageFactory extends LocalMediaScanner.ImageFileScanner {
        protected final DisplayData displayData;
        protected final StandaloneConfig config;

        protected StandaloneImageFactory(String dirPath, DisplayData displayData, StandaloneConfig config) {
            super(dirPath);
            this.displayData = displayData;
            this.config = config;
        }

        @Override
        protected SlideData createSlide(File file) {
            // Each image takes the config's scaling flag, image duration and maximum duration.
            return new StandaloneImageSlideData(displayData, file,
                    config.scaleImage, config.getImageDuration(), config.getMaxDuration());
        }
    }

    private static class StandaloneVideoFactory extends LocalMediaScanner.VideoFileScanner {
        protected final DisplayData displayData;
        protected final StandaloneConfig config;

        protected StandaloneVideoFactory(String dirPath, DisplayData displayData, StandaloneConfig config) {
            super(dirPath);
            this.displayData = displayData;
            this.config = config;
        }

        @Override
        protected SlideData createSlide(File file, long duration) {
            App app = App.getInstance();
            // Surface rendering is decided per file from the app's feature flags.
            boolean useSurface = VideoRenderMode.shouldUseSurfaceForFile(app.featureFlags, null, file);
            return new StandaloneVideoSlideData(displayData, file,
                    config.scaleVideo, useSurface, config.getMaxDuration());
        }
    }

    // ---- File discovery ----

    private static boolean isSettingFile(File f) {
        return f.getName().equals("melrizo-setting-standalone.json");
    }

    public static StandaloneConfig readConfig(File standaloneDir) {
        try {
            // listFiles returns null for an unreadable directory, which is handled the same as a
            // missing setting file.
            File[] files = standaloneDir.listFiles(f -> isSettingFile(f));
            if (files != null && files.length > 0) {
                String json = StorageUtil.readText(files[0]);
                if (json != null) {
                    Gson parser = new Gson();
                    return parser.fromJson(json, StandaloneConfig.class);
                }
            }
        } catch (Exception e) {
            // Any exception from listing, reading or parsing is printed and ends in a null result,
            // as does a missing file or null text.
            e.printStackTrace();
        }
        return null;
    }

    private static StandaloneConfig readConfigOrDefault(File standaloneDir) {
        StandaloneConfig config = readConfig(standaloneDir);
        return config != null ? config : new StandaloneConfig();
    }

    // ---- Async task creation ----

    public Single createLoadTask() {
        // Nothing is scanned until subscription, and each new subscription scans again.
        return Single.create(emitter -> loadInto(emitter));
    }

    private void loadInto(SingleEmitter emitter) {
        DisplayStandaloneSlideData result = loadStandaloneSlides();
        // If the subscriber disposed during the scan, the result is dropped.
        if (!emitter.isDisposed()) {
            emitter.onSuccess(result);
        }
    }
}
