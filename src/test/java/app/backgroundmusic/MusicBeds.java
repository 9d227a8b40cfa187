package app.backgroundmusic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds beds of URL tracks for tests in other packages. */
public final class MusicBeds {
    private MusicBeds() {
    }

    public static BackgroundMusicAssetData.AssetItem track(String title, long durationMs) {
        BackgroundMusicAssetData.AssetItem item = new BackgroundMusicAssetData.UrlItem(durationMs, "https://cdn.example/" + title + ".mp3");
        item.title = title;
        return item;
    }

    public static BackgroundMusicAssetData bed(boolean isV2, BackgroundMusicAssetData.AssetItem... items) {
        List<BackgroundMusicAssetData.AssetItem> list = new ArrayList<>(Arrays.asList(items));
        long total = 0;
        for (BackgroundMusicAssetData.AssetItem i : items) total += i.sourceId;
        BackgroundMusicDevice device = new BackgroundMusicDevice(false, "asset-1", false, false, true, 10_000, false);
        BackgroundMusicDevice v2 = new BackgroundMusicDevice(false, "asset-1", false, false, true, 10_000, false, true,
                "station", null, null, null, null, "acc", null, null, true, null, null);
        return new BackgroundMusicAssetData(isV2 ? v2 : device, 1L, list, total);
    }
}
