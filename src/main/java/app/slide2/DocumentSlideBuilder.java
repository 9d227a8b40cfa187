/*
 * Builds a PDF slide for a document asset. It runs the document downloader, then pairs the paged
 * result with a display duration and the document scale. The download is finished before the slide
 * is created, because run returns its result directly.
 */
package app.slide2;

import io.reactivex.SingleEmitter;

import app.download.DocumentAssetDownloader;
import app.download.LoadListener;
import app.download.PagedResult;

import com.melrizo.player.view.slide.data.PdfSlideData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.Options;
import com.melrizo.player.vo.Playlists;

public class DocumentSlideBuilder extends SlideBuilder {
    protected final SingleEmitter captions;
    protected final LoadListener loader;

    protected DocumentSlideBuilder(DisplayData displayData, Assets assets, SingleEmitter captions, LoadListener loader) {
        super(displayData, assets);
        this.captions = captions;
        this.loader = loader;
    }

    private long getDuration() {
        // When the display is showing a single asset, the display's document duration wins.
        // Otherwise the asset's own duration from getMiliDuration is used.
        if ("asset".equals(displayData.currentType)) {
            return displayData.documentDuration;
        }
        return assets.getMiliDuration();
    }

    private String getScale() {
        String scale = displayData.scale;
        Playlists playlist = displayData.playlist;
        // Playlist options, when present, always replace the display scale, whatever value they
        // return.
        if (playlist != null && playlist.options != null) {
            Options options = playlist.options;
            scale = options.getScaleDocument();
        }
        return scale;
    }

    @Override
    public PdfSlideData build() {
        PagedResult result = new DocumentAssetDownloader(assets, captions, true, loader)
                .run();
        return new PdfSlideData(
                displayData,
                assets,
                result,
                getDuration(),
                getScale());
    }
}
