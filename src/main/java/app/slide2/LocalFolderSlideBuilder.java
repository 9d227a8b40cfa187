/*
 * Builds one slide that plays the media of a local folder. build checks the folder, then scans the
 * media store for images and videos inside it through two inner scanners, merges the results and
 * sorts them by name. A missing folder becomes an error slide instead. The inner scanners are
 * non-static, so each slide they create can read the builder's display data and asset.
 */
package app.slide2;

import android.content.Context;
import android.text.TextUtils;

import app.health.StringResources;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.view.slide.data.ErrorSlideData;
import com.melrizo.player.view.slide.data.LocalFolderData;
import com.melrizo.player.view.slide.data.LocalImageSlideData;
import com.melrizo.player.view.slide.data.LocalVideoSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.Options;
import com.melrizo.player.vo.Playlists;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class LocalFolderSlideBuilder extends SlideBuilder {

    protected LocalFolderSlideBuilder(DisplayData displayData, Assets assets) {
        super(displayData, assets);
    }

    @Override
    public SlideData build() {
        final String directory = this.assets.directory;
        final File dir = new File(directory);
        SlideData slideData;
        // A path that exists but is a file is treated the same as a missing folder, and the
        // directory is named in the error message.
        if (!dir.exists() || !dir.isDirectory()) {
            String message = App.getInstance().getString(StringResources.local_folder_not_found, directory);
            slideData = new ErrorSlideData(displayData, assets, message);
        } else {
            Context context = App.getInstance();
            LocalMediaScanner.ImageFileScanner imageFileScanner =
                    new LocalImageScanner(directory);
            ArrayList<SlideData> imageItems = imageFileScanner.scan(context);
            LocalMediaScanner.VideoFileScanner videoFileScanner =
                    new LocalVideoScanner(directory);
            // Images come first in the merged list. The sort below then orders everything by name,
            // mixing both kinds.
            ArrayList<SlideData> items = new ArrayList<>(imageItems);
            items.addAll(videoFileScanner.scan(context));
            if (!items.isEmpty()) {
                // Collections.sort is stable, so items whose names compare equal keep their
                // image-before-video order.
                Collections.sort(items, (o1, o2) -> compareByName(o1, o2));
            }
            // An empty folder still yields a folder slide, just with no items.
            slideData = new LocalFolderData(displayData, assets, items);
        }
        return slideData;
    }

    /**
     * Returns 0 when either name is null, so such an item counts as equal to anything. Otherwise
     * it uses plain case-sensitive String order, where "B.jpg" sorts before "a.jpg".
     */
    private static int compareByName(SlideData o1, SlideData o2) {
        int ret = 0;
        String name1 = o1.getName();
        String name2 = o2.getName();
        if (name1 != null && name2 != null) {
            ret = name1.compareTo(name2);
        }
        return ret;
    }

    private class LocalImageScanner extends LocalMediaScanner.ImageFileScanner {

        protected LocalImageScanner(String directory) {
            super(directory);
        }

        private String getScale() {
            String scale = displayData.scale;
            Options options = assets.options;
            // Precedence rises from the display scale, to the asset's own image scale (only if
            // non-empty), to the playlist options, which replace it whenever they exist. Example:
            // display A, asset B and no playlist give B.
            if (options != null && !TextUtils.isEmpty(options.scaleImage)) {
                scale = assets.options.scaleImage;
            }
            Playlists playlist = displayData.playlist;
            if (playlist != null && playlist.options != null) {
                options = playlist.options;
                scale = options.getScaleImage();
            }
            return scale;
        }

        @Override
        protected SlideData createSlide(File file) {
            return new LocalImageSlideData(
                    displayData,
                    assets,
                    file,
                    getScale());
        }
    }

    private class LocalVideoScanner extends LocalMediaScanner.VideoFileScanner {

        protected LocalVideoScanner(String directory) {
            super(directory);
        }

        private String getScale() {
            String scale = displayData.scale;
            Options options = assets.options;
            // The same precedence as for images, but using the video scale fields.
            if (options != null && !TextUtils.isEmpty(options.scaleVideo)) {
                scale = assets.options.scaleVideo;
            }
            Playlists playlist = displayData.playlist;
            if (playlist != null && playlist.options != null) {
                options = playlist.options;
                scale = options.getScaleVideo();
            }
            return scale;
        }

        @Override
        protected SlideData createSlide(File file, long duration) {
            // The surface choice is made from the feature flags and the file alone, with no asset
            // passed.
            boolean useSurface = VideoRenderMode.shouldUseSurfaceForFile(
                    App.getInstance().featureFlags, null, file);
            return new LocalVideoSlideData(
                    displayData,
                    assets,
                    file,
                    getScale(),
                    duration,
                    useSurface);
        }
    }
}
