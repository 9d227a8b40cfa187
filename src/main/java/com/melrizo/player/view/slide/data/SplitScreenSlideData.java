package com.melrizo.player.view.slide.data;

import app.download.DownloadResult;

import com.google.gson.Gson;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.SplitScreenAsset;

import java.io.FileReader;
import java.io.Reader;

/**
 * A split-screen asset. layout is its downloaded layout file, from which asset (the zones the
 * SplitScreenFragment plays) is read. A split screen that plays video or sound in a zone is entered
 * without a page transition.
 */
public class SplitScreenSlideData extends SlideData {
    public final FileSlideData layout;
    public final SplitScreenAsset asset;
    public final boolean videoZone;
    public final boolean audioZone;

    public SplitScreenSlideData(DisplayData displayData, Assets assets, DownloadResult result, boolean useSurface) {
        super(displayData, assets);
        this.layout = new FileSlideData(displayData, assets, result);
        this.asset = readLayout(layout);
        if (asset != null && asset.zones != null && displayData != null) {
            // The zones play on this device, with its settings.
            for (DisplayData zone : asset.zones) zone.deviceData = displayData.deviceData;
        }
        this.videoZone = useSurface;
        this.audioZone = displayData != null && displayData.isSupportAudio;
    }

    private static SplitScreenAsset readLayout(FileSlideData layout) {
        if (!layout.isAvailable()) {
            return null;
        }
        try (Reader reader = new FileReader(layout.file)) {
            return new Gson().fromJson(reader, SplitScreenAsset.class);
        } catch (Exception e) {
            return null;
        }
    }
}
