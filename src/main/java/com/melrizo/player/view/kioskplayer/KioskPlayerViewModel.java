package com.melrizo.player.view.kioskplayer;

import Y5.r_2;
import Y5.v_2;

import android.content.Context;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.q_2;

import app.download.DownloadResult;
import app.playback2.AssetSlideTask;
import app.playback2.PlaylistSlideLoader;

import b6.b_2;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.local.room.CacheDatabase;
import com.melrizo.player.data.local.room.CacheObject;
import com.melrizo.player.view.base.BaseView;
import com.melrizo.player.view.base.BaseViewModel;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceData;
import com.melrizo.player.vo.DisplayData;
import com.melrizo.player.vo.KioskPlayer;
import com.melrizo.player.vo.Playlists;

import scheduler.SchedulerProvider;

import repository.AutoUpdateRepository;

/**
 * Loads the content a kiosk player points at and publishes it through content, or sets
 * subscriptionFailed when loading fails.
 */
public class KioskPlayerViewModel extends BaseViewModel<BaseView> {

    public final KioskPlayer player;
    public final ObservableBoolean loading;
    /**
     * Holds the last published target, so observers attaching later still receive it.
     */
    public final q_2<ContentTarget> content;
    public final q_2<Boolean> subscriptionFailed;
    private final AutoUpdateRepository deviceSource;
    private final RequestProxy requestProxy;
    private final CacheDatabase cacheDatabase;

    public KioskPlayerViewModel(Context context, SchedulerProvider settings,
                                AutoUpdateRepository deviceSource,
                                RequestProxy requestProxy,
                                CacheDatabase cacheDatabase,
                                KioskPlayer player) {
        super(context, settings);
        this.loading = new ObservableBoolean(false);
        this.content = new q_2<>();
        this.subscriptionFailed = new q_2<>();
        this.deviceSource = deviceSource;
        this.requestProxy = requestProxy;
        this.cacheDatabase = cacheDatabase;
        this.player = player;
    }

    private Assets cacheAsset(Assets asset) {
        insertCache(CacheObject.fromAsset(asset));
        return asset;
    }

    /**
     * A failed cache write is ignored, so the fetched item still flows on to display.
     */
    private void insertCache(CacheObject co) {
        try {
            cacheDatabase.cacheDao().insertCacheObjects(co);
        } catch (Exception ignored) {
        }
    }

    private Playlists cachePlaylist(Playlists playlist) {
        insertCache(CacheObject.fromPlaylist(playlist));
        return playlist;
    }

    /**
     * A missing device fails before the player type is checked. Only "asset" and "playlist" types
     * are loaded; any other type ends in an error.
     */
    private r_2 resolveContent() {
        DeviceData device = getDeviceData();
        if (device == null) {
            return r_2.r(new Exception("Device data is null"));
        }
        if ("asset".equals(player.type)) {
            return loadAsset(device);
        }
        if ("playlist".equals(player.type)) {
            return loadPlaylist(device);
        }
        return r_2.r(new Exception("Not support type: " + player.type));
    }

    private r_2 loadAsset(DeviceData deviceData) {
        // An asset already on the player is displayed without any request, which is also the case
        // after a cache fallback has stored one.
        if (player.asset != null) {
            return r_2.x(player.getDisplayData(deviceData));
        }
        // The fetched asset is cached and its slide is preloaded. If that fails, the cached copy
        // under the same id is used instead.
        return requestProxy.fetchAsset(player.id)
                .y(this::cacheAsset)
                .u(KioskPlayerViewModel::prefetchAsset)
                .C(this::fallbackAssetFromCache)
                .u(asset -> applyCachedAsset(deviceData, asset));
    }

    private Assets findCachedAsset(String id) {
        // Assets are looked up with type code 2 and playlists with 3, so the same id can hold one
        // entry of each kind.
        CacheObject cache = cacheDatabase.cacheDao().findCacheObject(id, 2);
        return cache != null ? cache.toAsset() : null;
    }

    private DeviceData getDeviceData() {
        Device d = deviceSource.getDevice();
        return d == null ? null : DeviceData.fromKioskPlayer(d);
    }

    private r_2 loadPlaylist(DeviceData deviceData) {
        if (player.playlist != null) {
            return r_2.x(player.getDisplayData(deviceData));
        }
        return requestProxy.fetchPlaylist(player.id)
                .y(this::cachePlaylist)
                .u(KioskPlayerViewModel::prefetchPlaylist)
                .C(this::fallbackPlaylistFromCache)
                .u(playlist -> applyCachedPlaylist(deviceData, playlist));
    }

    private Playlists findCachedPlaylist(String id) {
        CacheObject cache = cacheDatabase.cacheDao().findCacheObject(id, 3);
        return cache != null ? cache.toPlaylist() : null;
    }

    /**
     * The download result is dropped so that the asset itself continues down the chain.
     */
    private static Assets keepAsset(Assets asset, DownloadResult result) {
        return asset;
    }

    private static v_2 prefetchAsset(Assets asset) {
        return new AssetSlideTask(asset, false).load().y(r -> keepAsset(asset, r));
    }

    private Assets fallbackAssetFromCache(Throwable throwable) {
        return findCachedAsset(player.id);
    }

    private v_2 applyCachedAsset(DeviceData deviceData, Assets asset) {
        // A null here means neither the request nor the cache produced an asset, so the error
        // names the player id.
        if (asset == null) return r_2.r(new Exception("Asset not found in cache: " + player.id));
        // Storing the asset makes the next resolveContent skip the request.
        player.asset = asset;
        return r_2.x(player.getDisplayData(deviceData));
    }

    private Playlists fallbackPlaylistFromCache(Throwable throwable) {
        return findCachedPlaylist(player.id);
    }

    private v_2 applyCachedPlaylist(DeviceData deviceData, Playlists playlist) {
        if (playlist == null) return r_2.r(new Exception("Playlist not found in cache: " + player.id));
        player.playlist = playlist;
        return r_2.x(player.getDisplayData(deviceData));
    }

    private static Playlists keepPlaylist(Playlists playlist, Boolean result) {
        return playlist;
    }

    private static v_2 prefetchPlaylist(Playlists playlist) {
        return new PlaylistSlideLoader(playlist).load().y(r -> keepPlaylist(playlist, r));
    }

    /**
     * The loading flag is set when the load starts and cleared when it ends, so it never stays set
     * after an error.
     */
    private void showLoading(b_2 d) {
        loading.k(true);
    }

    private void hideLoading() {
        loading.k(false);
    }

    private void publishContent(DisplayData displayData) {
        content.j(ContentTarget.fromDisplayData(displayData));
    }

    /**
     * Logs the failure type, then sets the flag. The fragment reacts by relaunching the player.
     */
    private void reportSubscriptionError(Throwable throwable) {
        AppLog.log(Tag.ASSIGN, LogEvent.SUB_DEAD, "sub", "kiosk_content", "cause", throwable.getClass().getSimpleName());
        subscriptionFailed.j(Boolean.TRUE);
    }

    private void startContentLoad() {
        // Only content items go through the loader and the loading flag. A web link publishes its
        // URL at once, and any other kind of player publishes nothing.
        if (player.isMelrizoContent()) {
            track(resolveContent()
                    .p(KioskPlayerViewModel.this::showLoading)
                    .m(KioskPlayerViewModel.this::hideLoading)
                    .K(settings.io())
                    .A(settings.ui())
                    .I(KioskPlayerViewModel.this::publishContent, KioskPlayerViewModel.this::reportSubscriptionError)
            );
        } else if (player.isWebLink()) {
            content.j(ContentTarget.fromUrl(player.url));
        }
    }

    @Override
    public void create() {
        super.create();
        startContentLoad();
    }

    /**
     * The factories set exactly one of url or displayData.
     */
    static class ContentTarget {
        final String url;
        final DisplayData displayData;

        ContentTarget(String url, DisplayData displayData) {
            this.url = url;
            this.displayData = displayData;
        }

        static ContentTarget fromDisplayData(DisplayData data) {
            return new ContentTarget(null, data);
        }

        static ContentTarget fromUrl(String url) {
            return new ContentTarget(url, null);
        }

        /**
         * URL targets count as web content. So do asset displays whose asset is web or split
         * screen. Playlists never do.
         */
        public boolean isWebContent() {
            if (this.url != null) return true;
            if (this.displayData != null && "asset".equals(this.displayData.currentType)) {
                Assets asset = this.displayData.asset;
                if (asset != null) {
                    return asset.isWeb() || asset.isSplitScreen();
                }
            }
            return false;
        }
    }

}
