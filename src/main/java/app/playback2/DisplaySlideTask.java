/*
 * Builds the slide data for one display zone inside a Single: loadCurrent picks the asset or
 * playlist branch from currentType, and loadSlides filters each asset through shouldSkip, builds
 * slides via SlideFactory and splits play-every slides from regular ones. The playlist branch also
 * fetches background audio. Progress events go to the controller's subject while loading, and the
 * result is emitted only if the emitter is still live.
 */
package app.playback2;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;

import android.text.TextUtils;

import app.download.DeviceDownloadFile;
import app.download.DownloadListener;
import app.download.DownloadResult;
import app.download.LoadListener;
import app.slide2.SlideBuilder;
import app.slide2.SlideFactory;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.dashboardshots.DashboardShots;
import com.melrizo.player.view.slide.data.BlankSlideData;
import com.melrizo.player.view.slide.data.SlideData;
import com.melrizo.player.vo.ApplyToData;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.Options;
import com.melrizo.player.vo.PlayEveryData;
import com.melrizo.player.vo.PlaylistMetaData;
import com.melrizo.player.vo.Playlists;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dashboard.DashboardAssets;
import dashboard.DashboardManager;

public class DisplaySlideTask extends SlideLoadTask<DisplaySlideData> {

    private final DisplayData displayData;
    private final SlideFactory slideFactory;
    /**
     * When false, web assets without canOffline are skipped unless a dashboard shot or a cached
     * YouTube video exists for them.
     */
    protected final boolean offlinePlayback;
    protected final PublishSubject<SlideProgress> progressSubject;

    public DisplaySlideTask(DisplayData displayData, boolean offline, SlideLoadController vh) {
        this.displayData = displayData;
        // Null without a controller. The load listeners check it before emitting.
        progressSubject = vh != null ? vh.getSubject() : null;
        offlinePlayback = offline;
        slideFactory = new SlideFactory(displayData);
    }

    @Override
    protected boolean needsDownload() {
        return hasMissingFiles(displayData.getFileUsingList());
    }

    @Override
    protected Single<DisplaySlideData> buildLoadObservable() {
        return Single.create(cancelToken -> loadCurrent(cancelToken));
    }

    /**
     * Sends a default SlideProgress with state 0 and no result; without a controller nothing is
     * sent.
     */
    @Override
    protected void onPrepare() {
        if (progressSubject != null) {
            progressSubject.onNext(new SlideProgress());
        }
    }

    /**
     * The listener is bound to this asset's position; offset and count go into each event, and
     * loaded is the list loadSlides keeps appending to, so each snapshot holds the slides finished
     * so far.
     */
    private SlideBuilder createSlide(SingleEmitter cancelToken,
                                     List<SlideData> loaded, long offset, int count, int index, Assets asset) {
        return slideFactory.createBuilder(asset, cancelToken, new LoadListener() {

            @Override
            public void onProgress(float progress, long bytesLoaded, long bytesTotal) {
                if (!cancelToken.isDisposed() && progressSubject != null) {
                    DisplaySlideData p = DisplaySlideData.createStandalone(offset, loaded);
                    progressSubject.onNext(new SlideProgress(count, index, progress, bytesLoaded, bytesTotal, p));
                }
            }

            @Override
            public void onComplete() {
                if (!cancelToken.isDisposed() && progressSubject != null) {
                    DisplaySlideData p = DisplaySlideData.createStandalone(offset, loaded);
                    // One asset's completion is reported with state 2 and its index, without byte
                    // counts.
                    progressSubject.onNext(new SlideProgress(count, index, p, 2));
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * The group id is the current time in milliseconds and prefixes every slide's uniqueId; a type
     * that does not match, or whose data is null, gives an empty result.
     */
    private void loadCurrent(SingleEmitter cancelToken) {
        DisplaySlideData result;
        String groupId = String.valueOf(System.currentTimeMillis());
        String type = displayData.currentType;
        if ("asset".equalsIgnoreCase(type) && null != displayData.asset) {
            result = loadAsset(cancelToken, groupId, displayData.asset);
        } else if ("playlist".equalsIgnoreCase(type) && null != displayData.playlist) {
            result = loadPlaylist(cancelToken, groupId, displayData.playlist);
        } else {
            result = DisplaySlideData.createEmpty();
        }

        if (!cancelToken.isDisposed()) {
            cancelToken.onSuccess(result);
        }
    }

    private DisplaySlideData loadAsset(SingleEmitter cancelToken, String groupId, Assets asset) {
        List<Assets> assets = Collections.singletonList(asset);
        return loadSlides(cancelToken, groupId, assets);
    }

    /**
     * Returns the regular slides with their summed duration plus an optional PlayEveryData; null
     * assets give an empty result with duration 0.
     */
    private DisplaySlideData loadSlides(SingleEmitter cancelToken, String groupId, List<Assets> assets) {
        prefetchYoutube(assets);

        List<SlideData> slides = new ArrayList<>();

        long duration = 0;
        PlayEveryData pref = null;

        if (assets != null) {
            Playlists p = displayData.playlist;
            boolean hasPE = false;
            boolean hasUid = false;

            List<SlideData> slidesPE = new ArrayList<>();

            int size = assets.size();

            // The loop stops early once the subscriber disposes, leaving a partial result that
            // loadCurrent does not emit.
            for (int pos = 0; pos < size && !cancelToken.isDisposed(); pos++) {
                Assets asset = assets.get(pos);

                if (shouldSkip(asset, p)) {
                    continue;
                }

                // duration here is the total of the slides before this position, so progress
                // events carry the start offset of the current asset.
                SlideBuilder builder = createSlide(cancelToken, slides, duration, size, pos, asset);

                if (null != builder) {
                    SlideData slide = builder.build();

                    // Example: position 3 in group "G" gets the id "G_3"; positions count skipped
                    // assets too, so the ids can have gaps.
                    slide.uniqueId = groupId + "_" + pos;

                    // Play-every slides never add to duration or to the regular list; they are
                    // kept only when both the display and the slide enable play-every, and are
                    // dropped otherwise.
                    if (slide.isPlayEvery()) {
                        if (displayData.isSupportPlayEvery() && slide.isPlayEveryEnabled()) {
                            slidesPE.add(slide);
                            // hasPE records whether any kept play-every slide came from an asset
                            // with a uid, which selects grouping below.
                            if (!TextUtils.isEmpty(asset.uid)) {
                                hasPE = true;
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(asset.uid)) {
                            hasUid = true;
                        }

                        duration += slide.getDuration();
                        slides.addAll(slide.getSlides());
                    }
                }
            }

            if (!slidesPE.isEmpty()) {
                // With uids, the play-every slides are grouped by PlaylistGrouper and pref stays
                // null if grouping yields nothing; without uids they are passed through ungrouped.
                if (hasPE) {
                    PlaylistGrouper pe = new PlaylistGrouper(displayData, p);
                    PlaylistGrouper.GroupResult result = pe.group(slidesPE);
                    if (!result.dataList.isEmpty()) {
                        pref = new PlayEveryData(result.dataList, result.subPlaylistMap);
                    }
                } else {
                    pref = new PlayEveryData(slidesPE, null);
                }
                // A blank slide keeps the regular list non-empty when the only content is
                // play-every.
                if (slides.isEmpty()) {
                    slides.add(new BlankSlideData(displayData));
                }
            }

            // Regrouping needs a uid on some regular asset, a playlist and at least two slides;
            // one asset can yield several slides, so this can also happen on the asset branch when
            // the display has a playlist.
            if (hasUid && p != null && slides.size() > 1) {
                return buildPlayEvery(p, slides, pref);
            }
        }

        return DisplaySlideData.create(duration, slides, null, pref);
    }

    private DisplaySlideData loadPlaylist(SingleEmitter cancelToken, String groupId, Playlists playlists) {
        DisplaySlideData result = loadSlides(cancelToken, groupId, playlists.assets);

        DownloadResult audioResult = loadBackgroundAudio(cancelToken, result, playlists.options);
        if (audioResult != null) {
            // A failed audio download marks the whole result failed, yet bgMusic is still set from
            // the result's file.
            if (audioResult.hasFailed()) {
                result.hasFailed = true;
            }
            result.bgMusic = audioResult.file;
        }

        return result;
    }

    /**
     * Returns null when there are no options or background audio is off; otherwise it builds a
     * device download for the audio id and bucket and returns what run() gives back.
     */
    private DownloadResult loadBackgroundAudio(
            SingleEmitter cancelToken, final DisplaySlideData data, Options options) {
        if (options != null && options.isBgMp3()) {
            return new DeviceDownloadFile.DeviceDownloadFileBuilder(options.backgroundAudioAWSS3ID, cancelToken)
                    .setKey(options.bucket)
                    .setUsesFileList(true)
                    .setListener(new DownloadListener() {
                        @Override
                        public void onProgress(float progress, long bytesLoaded, long bytesTotal) {
                            // don't care progress
                        }

                        @Override
                        public void onComplete() {
                            // Emits only when there is a progress subject.
                            if (progressSubject != null) {
                                // Reports the finished audio with state 3 and the already built
                                // slide data.
                                progressSubject.onNext(new SlideProgress(data, 3));
                            }
                        }
                    }).build().run();
        }

        return null;
    }

    /**
     * Plays extractSingle's list when it returns one, else the grouped data list; the duration is
     * summed only for sync play and stays 0 otherwise.
     */
    private DisplaySlideData buildPlayEvery(Playlists playlists, List<SlideData> slides, PlayEveryData pref) {
        PlaylistGrouper pe = new PlaylistGrouper(displayData, playlists);
        PlaylistGrouper.GroupResult result = pe.group(slides);

        List<SlideData> awaitedSlides = PlaylistGrouper.extractSingle(result.subPlaylistMap, result.dataList);
        if (awaitedSlides == null) {
            awaitedSlides = result.dataList;
        }

        long duration = 0;
        if (displayData.deviceData.syncPlay) {
            for (SlideData data : awaitedSlides) {
                duration += data.getDuration();
            }
        }

        return DisplaySlideData.create(duration, awaitedSlides, result.subPlaylistMap, pref);
    }

    /**
     * Keys YouTube session entries by zone, preferring the playlist id, then the asset id, then
     * the primary flag; for example, playlist id "p1" gives "zone:pl:p1".
     */
    private String zoneKey() {
        if (!TextUtils.isEmpty(displayData.currentPlaylistId)) {
            return "zone:pl:" + displayData.currentPlaylistId;
        }
        if (!TextUtils.isEmpty(displayData.currentAssetId)) {
            return "zone:as:" + displayData.currentAssetId;
        }
        return displayData.isPrimaryZone ? "zone:primary" : "zone:secondary";
    }

    /** Best-effort: passes the YouTube video ids and web URLs of the assets to the YouTube session. */
    private void prefetchYoutube(List<Assets> assets) {
        try {
            final com.melrizo.player.util.youtube.YoutubeSession yt =
                    com.melrizo.player.util.youtube.YoutubeSession.getInstance();
            if (yt == null) return;
            List<String> ids = new ArrayList<>();
            List<String> webUrls = new ArrayList<>();
            List<Assets> list = assets != null ? assets : new ArrayList<>();
            for (Assets a : list) {
                if (a == null || !"youtube".equals(a.webType)) continue;
                String id = app.youtube.YoutubeUrls.extractVideoId(a.youtubeType, a.youtubeId, a.webLink);
                // A resolvable video id wins and is added once; only assets without one fall back
                // to an embed link's web URL.
                if (id != null) {
                    if (!ids.contains(id)) ids.add(id);
                    continue;
                }
                if (app.youtube.YoutubeUrls.isEmbedLink(a.embedLink)) {
                    String wu = app.youtube.YoutubeUrls.extractWebUrl(a.webLink);
                    if (wu != null && !webUrls.contains(wu)) webUrls.add(wu);
                }
            }
            // With no YouTube assets, empty lists are still set under the zone key and committed.
            yt.setVideoIds(zoneKey(), ids);
            yt.setWebUrls(zoneKey(), webUrls);
            yt.commit();
        } catch (Throwable ignored) {
            // optional
        }
    }

    /**
     * Each value falls back in order: the asset's own, then the playlist meta for its uid, then
     * the playlist options (apply-to) or the playlist's target tags. Apply-to counts as missing
     * when null or when currentApplyTo is empty; target tags count as missing only when null, so
     * an empty list is kept. Without playlist options the asset's values are used as they are.
     */
    private TagFilter resolveApplyTo(Playlists playlists, Assets asset) {
        ApplyToData applyToData = asset.applyToData;
        List<String> targetTags = asset.targetTags;
        if (playlists.options != null) {
            PlaylistMetaData meta = findPlaylistMeta(playlists, asset);
            if (meta != null) {
                if (applyToData == null || TextUtils.isEmpty(applyToData.currentApplyTo)) {
                    applyToData = meta.applyToData;
                }
                if (targetTags == null) {
                    targetTags = meta.targetTags;
                }
            }
            if (applyToData == null || TextUtils.isEmpty(applyToData.currentApplyTo)) {
                applyToData = playlists.options.applyToData;
            }
            if (targetTags == null) {
                targetTags = playlists.targetTags;
            }
        }
        return new TagFilter(applyToData, targetTags);
    }

    /**
     * Looks up meta only by uid; callers must have checked playlists.options for null.
     */
    private PlaylistMetaData findPlaylistMeta(Playlists playlists, Assets asset) {
        if (asset.uid != null) {
            return playlists.options.findMetaData(asset.uid);
        }
        return null;
    }

    /**
     * True only when dashboard shots are on, the asset is a dashboard, a manager exists and it
     * holds a shot for the dashboard id.
     */
    private boolean isDashboardShot(Assets asset) {
        boolean matchedDashboard = false;
        if (DashboardShots.isEnabled()) {
            if (DashboardAssets.isDashboard(asset)) {
                DashboardManager mgr = DashboardManager.getInstance(App.getInstance());
                if (mgr != null) {
                    matchedDashboard = mgr.hasShot(DashboardAssets.getDashboardId(asset));
                }
            }
        }
        return matchedDashboard;
    }

    /**
     * Checks the local YouTube store by video id first, then by the embed link's web URL; a
     * disabled cache policy, a missing store or any thrown error gives false.
     */
    private boolean isYoutubeCached(Assets asset) {
        try {
            if (!"youtube".equals(asset.webType)) return false;

            com.melrizo.player.util.youtube.YoutubeLocalVideo yl =
                    com.melrizo.player.util.youtube.YoutubeLocalVideo.getInstance(App.getInstance());
            if (yl == null) return false;

            final com.melrizo.player.util.youtube.YoutubeCachePolicy r =
                    com.melrizo.player.util.youtube.YoutubeCachePolicy.from(app.youtube.YoutubeSettings.load(App.getInstance()));
            if (r.isDisabled()) return false;

            final String vid = app.youtube.YoutubeUrls.extractVideoId(asset.youtubeType, asset.youtubeId, asset.webLink);
            if (vid != null) {
                return yl.findVideo(vid) != null;
            }
            if (app.youtube.YoutubeUrls.isEmbedLink(asset.embedLink)) {
                String webUrl = app.youtube.YoutubeUrls.extractWebUrl(asset.webLink);
                return webUrl != null && yl.hasWebUrl(webUrl);
            }
        } catch (Throwable ignored) {
            // optional
        }

        return false;
    }

    /**
     * An asset is skipped when the web availability, orientation or tag checks reject it; the last
     * two apply only when a playlist is given.
     */
    private boolean shouldSkip(Assets asset, Playlists playlists) {
        // When offlinePlayback is false, a web asset without canOffline is kept only if a
        // dashboard shot or a cached YouTube video stands in, and each skip is logged; the YouTube
        // cache is checked only when no dashboard shot matched.
        if ("web".equals(asset.type) && !offlinePlayback && !asset.canOffline) {
            final boolean dash = isDashboardShot(asset);
            final boolean yt   = !dash && isYoutubeCached(asset);
            if (!dash && !yt) {
                AppLog.log(Tag.PB, LogEvent.ASSET_SKIP,
                        "id", asset._id, "reason", "offline",
                        "webType", asset.webType,
                        "canOffline", asset.canOffline ? "1" : "0");
                return true;
            }
        }

        if (playlists != null) {
            // Orientation is enforced only with a display size and a playlist orientation option,
            // and only for assets marked landscape or portrait; for example, a portrait asset on a
            // landscape device is skipped.
            if (displayData.size != null && playlists.options != null && playlists.options.orientation != null) {
                if ("landscape".equals(asset.orientation) || "portrait".equals(asset.orientation)) {
                    boolean isPortrait = DeviceUtils.isPortrait(App.getInstance().featureFlags.getRotation(), displayData.size);
                    boolean assetPortrait = "portrait".equals(asset.orientation);
                    if (assetPortrait != isPortrait) {
                        return true;
                    }
                }
            }

            TagFilter filter = resolveApplyTo(playlists, asset);
            if (!filter.isDeviceAllowed(displayData.deviceData.deviceId, displayData.deviceData.tags)) {
                return true;
            }
            if (!filter.allowsRule(displayData.deviceData.contentTagRule)) {
                return true;
            }
        }

        return false;
    }
}
