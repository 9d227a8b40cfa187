/*
 * Holds the tracks for one background-music source, together with its shuffle flag, running
 * duration and download-failure flag. Each track is an AssetItem subclass that builds its own
 * ExoPlayer MediaItem. A FileItem uses a local file path, a UrlItem uses a plain URL, and a
 * SignedUrlItem passes its URL through SignatureUtil with the item's signing key.
 */
package app.backgroundmusic;

import com.google.android.exoplayer2.MediaItem;
import com.melrizo.player.util.SignatureUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackgroundMusicAssetData {
    public final boolean isShuffle;
    final long sourceId;
    public final List<AssetItem> items;
    long totalDuration;
    boolean hasDownloadFailed;
    public final boolean isV2;

    protected BackgroundMusicAssetData(BackgroundMusicDevice device, long sourceId, List<AssetItem> items, long duration) {
        this(device, sourceId, items, duration, false);
    }

    protected BackgroundMusicAssetData(BackgroundMusicDevice device, long sourceId, List<AssetItem> items, long duration, boolean hasDownloadFailed) {
        // Shuffle is on only when the device asks for it and there are more than two tracks. With
        // two tracks, for example, isShuffle stays false even if device.shuffle is true.
        this.isShuffle = device.shuffle && items.size() > 2;
        this.sourceId = sourceId;
        // Copies the list so that later changes to the caller's list do not alter this object, and
        // so addItem appends without touching the caller's list.
        this.items = new ArrayList<>(items);
        this.totalDuration = duration;
        this.hasDownloadFailed = hasDownloadFailed;
        this.isV2 = device.isV2;
    }

    void addItem(AssetItem item) {
        totalDuration += item.sourceId;
        items.add(item);
    }

    boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * Two data sets count as the same when their source id and track count match. The tracks
     * themselves are not compared, so a swapped track in a list of the same size is not a
     * difference.
     */
    boolean isDifferentFrom(BackgroundMusicAssetData data) {
        return sourceId != data.sourceId || items.size() != data.items.size();
    }

    public static class FileItem extends AssetItem {
        final File file;

        FileItem(long sourceId, File file) {
            super(sourceId);
            this.file = file;
            // Only file items set isLocal here; URL-based items leave it false unless a caller
            // sets the public field.
            isLocal = true;
        }

        @Override
        MediaItem toMediaItem() {
            return MediaItem.fromUri(file.getAbsolutePath());
        }
    }

    public static class UrlItem extends AssetItem {
        final String url;

        UrlItem(long sourceId, String url) {
            super(sourceId);
            this.url = url;
        }

        @Override
        MediaItem toMediaItem() {
            return MediaItem.fromUri(url);
        }
    }

    public static class SignedUrlItem extends AssetItem {
        final String url;

        SignedUrlItem(long sourceId, String url, String signingKey) {
            super(sourceId);
            this.url = url;
            this.signingKey = signingKey;
        }

        @Override
        MediaItem toMediaItem() {
            try {
                String signedUrl = SignatureUtil.signUrl(url, false, false, signingKey);
                return MediaItem.fromUri(signedUrl);
            } catch (Exception ex) {
                return MediaItem.fromUri(url);
            }
        }
    }

    public static abstract class AssetItem {
        public final long sourceId;
        public String id;
        public String title;
        public String album;
        public String artist;
        public String genre;
        public String artworkUrl;
        public boolean isLocal;
        public String signingKey;
        public String source;
        public String massiveMusicTrackId;
        public String massiveMusicReleaseId;
        public String trackAssetId;

        AssetItem(long sourceId) {
            this.sourceId = sourceId;
        }

        String getTitle() {
            return title;
        }

        String getId() {
            return id;
        }

        abstract MediaItem toMediaItem();
    }

    @Override
    public String toString() {
        return "BackgroundMusicAssetData{" +
                "isShuffle=" + isShuffle +
                ", sid=" + sourceId +
                ", items=" + items.size() +
                ", totalDuration=" + totalDuration +
                ", hasDownloadFailed=" + hasDownloadFailed +
                ", isV2=" + isV2 +
                '}';
    }
}
