/*
 * Turns a downloaded image file into image slide data. It uses the playlist's image scale when the
 * playlist has options, and the display scale otherwise.
 */
package app.slide2;

import io.reactivex.SingleEmitter;

import app.download.DownloadResult;
import app.download.LoadListener;

import com.melrizo.player.view.slide.data.ImageSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.Options;
import com.melrizo.player.vo.Playlists;

public class ImageSlideBuilder extends FileSlideBuilder {
    protected ImageSlideBuilder(DisplayData displayData, Assets assets, SingleEmitter captions, LoadListener loader) {
        super(displayData, assets, captions, loader);
    }

    private String getScale() {
        String scale = displayData.scale;
        Playlists playlist = displayData.playlist;
        // Example: display scale A and playlist options whose image scale is B give B. With no
        // playlist or no options, the result stays A.
        if (playlist != null && playlist.options != null) {
            Options options = playlist.options;
            scale = options.getScaleImage();
        }
        return scale;
    }

    @Override
    protected ImageSlideData buildSlide(DownloadResult downloadResult) {
        ImageSlideData slideData = new ImageSlideData(
                displayData,
                assets,
                downloadResult,
                getScale());
        return slideData;
    }
}
