/*
 * Works out what one KioskPlayer should display and publishes it as a ContentTarget through the
 * content LiveData. On create, a web link is published at once as a URL. Melrizo content is
 * resolved on the io scheduler: it is taken from data already on the player, or else fetched
 * through RequestProxy, written to CacheDatabase, prefetched and attached to the player, falling
 * back to the cached copy on any failure. The loading flag is raised while the work runs, and the
 * result is delivered on the main scheduler. A final failure logs the event and sets
 * subscriptionFailed to TRUE.
 */
package com.melrizo.player.view.kioskplayer;

import android.content.Context;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.MutableLiveData;

import app.download.DownloadResult;
import app.playback2.AssetSlideTask;
import app.playback2.PlaylistSlideLoader;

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

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import scheduler.SchedulerProvider;

import repository.AutoUpdateRepository;

public class KioskPlayerViewModel extends BaseViewModel<BaseView> {

    /**
     * This player object is shared with the fragment, and its asset or playlist field is
     * overwritten once content is loaded.
     */
    public final KioskPlayer player;
    public final ObservableBoolean loading;
    public final MutableLiveData<ContentTarget> content;
    /**
     * Only ever set to TRUE in this class.
     */
    public final MutableLiveData<Boolean> subscriptionFailed;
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
        this.content = new MutableLiveData<>();
        this.subscriptionFailed = new MutableLiveData<>();
        this.deviceSource = deviceSource;
        this.requestProxy = requestProxy;
        this.cacheDatabase = cacheDatabase;
        this.player = player;
    }

    private Assets cacheAsset(Assets asset) {
        insertCache(CacheObject.fromAsset(asset));
        return asset;
    }

    private void insertCache(CacheObject co) {
        // Insert failures are swallowed so a cache write never breaks the load chain.
        try {
            cacheDatabase.cacheDao().insertCacheObjects(co);
        } catch (Exception ignored) {
        }
    }

    private Playlists cachePlaylist(Playlists playlist) {
        insertCache(CacheObject.fromPlaylist(playlist));
        return playlist;
    }

    private Single<DisplayData> resolveContent() {
        DeviceData device = getDeviceData();
        // Missing device data, or a type other than "asset" or "playlist", ends in an error that
        // reaches reportSubscriptionError with no cache fallback.
        if (device == null) {
            return Single.error(new Exception("Device data is null"));
        }
        if ("asset".equals(player.type)) {
            return loadAsset(device);
        }
        if ("playlist".equals(player.type)) {
            return loadPlaylist(device);
        }
        return Single.error(new Exception("Not support type: " + player.type));
    }

    private Single<DisplayData> loadAsset(DeviceData deviceData) {
        // An asset already attached to the player is used directly, with no network or cache
        // access.
        if (player.asset != null) {
            return Single.just(player.getDisplayData(deviceData));
        }
        // onErrorResumeNext catches a failure at any stage, whether fetch, prefetch or attach, and
        // retries the attach with the cached copy. A cache miss then yields the "not found" error.
        return requestProxy.fetchAsset(player.id)
                .map(this::cacheAsset)
                .flatMap(KioskPlayerViewModel::prefetchAsset)
                .flatMap(asset -> applyCachedAsset(deviceData, asset))
                .onErrorResumeNext(t -> applyCachedAsset(deviceData, fallbackAssetFromCache(t)));
    }

    private Assets findCachedAsset(String id) {
        // The second argument is 2 for asset lookups and 3 for playlist lookups.
        CacheObject cache = cacheDatabase.cacheDao().findCacheObject(id, 2);
        return cache != null ? cache.toAsset() : null;
    }

    private DeviceData getDeviceData() {
        Device d = deviceSource.getDevice();
        // A null device gives null, which resolveContent turns into an error.
        return d == null ? null : DeviceData.fromKioskPlayer(d);
    }

    private Single<DisplayData> loadPlaylist(DeviceData deviceData) {
        if (player.playlist != null) {
            return Single.just(player.getDisplayData(deviceData));
        }
        // Same sequence as loadAsset: fetch, cache, prefetch, attach, with a cache fallback on any
        // failure.
        return requestProxy.fetchPlaylist(player.id)
                .map(this::cachePlaylist)
                .flatMap(KioskPlayerViewModel::prefetchPlaylist)
                .flatMap(playlist -> applyCachedPlaylist(deviceData, playlist))
                .onErrorResumeNext(t -> applyCachedPlaylist(deviceData, fallbackPlaylistFromCache(t)));
    }

    private Playlists findCachedPlaylist(String id) {
        CacheObject cache = cacheDatabase.cacheDao().findCacheObject(id, 3);
        return cache != null ? cache.toPlaylist() : null;
    }

    private static Assets keepAsset(Assets asset, DownloadResult result) {
        // The download result is discarded, so prefetching only delays the chain until loading
        // finishes and then passes the asset on.
        return asset;
    }

    private static SingleSource<Assets> prefetchAsset(Assets asset) {
        return new AssetSlideTask(asset, false).load().map(r -> keepAsset(asset, r));
    }

    private Assets fallbackAssetFromCache(Throwable throwable) {
        // The original error is ignored, and the cache is always tried by player.id.
        return findCachedAsset(player.id);
    }

    private SingleSource<DisplayData> applyCachedAsset(DeviceData deviceData, Assets asset) {
        if (asset == null) return Single.error(new Exception("Asset not found in cache: " + player.id));
        // Writing to the shared player makes later getDisplayData calls, and the fragment, see the
        // loaded asset.
        player.asset = asset;
        return Single.just(player.getDisplayData(deviceData));
    }

    private Playlists fallbackPlaylistFromCache(Throwable throwable) {
        return findCachedPlaylist(player.id);
    }

    private SingleSource<DisplayData> applyCachedPlaylist(DeviceData deviceData, Playlists playlist) {
        if (playlist == null) return Single.error(new Exception("Playlist not found in cache: " + player.id));
        player.playlist = playlist;
        return Single.just(player.getDisplayData(deviceData));
    }

    private static Playlists keepPlaylist(Playlists playlist, Boolean result) {
        return playlist;
    }

    private static SingleSource<Playlists> prefetchPlaylist(Playlists playlist) {
        return new PlaylistSlideLoader(playlist).load().map(r -> keepPlaylist(playlist, r));
    }

    private void showLoading(Disposable d) {
        // The Disposable parameter is unused. It is there only to match the doOnSubscribe
        // consumer.
        loading.set(true);
    }

    private void hideLoading() {
        loading.set(false);
    }

    private void publishContent(DisplayData displayData) {
        content.setValue(ContentTarget.fromDisplayData(displayData));
    }

    private void reportSubscriptionError(Throwable throwable) {
        AppLog.log(Tag.ASSIGN, LogEvent.SUB_DEAD, "sub", "kiosk_content", "cause", throwable.getClass().getSimpleName());
        subscriptionFailed.setValue(Boolean.TRUE);
    }

    private void startContentLoad() {
        // A player that is neither Melrizo content nor a web link leaves content null, so nothing
        // is shown and touches stay consumed.
        if (player.isMelrizoContent()) {
            // doFinally clears loading on success, error or disposal. observeOn(main) makes
            // publishContent and reportSubscriptionError call LiveData.setValue on the main
            // thread, as setValue requires.
            track(resolveContent()
                    .doOnSubscribe(KioskPlayerViewModel.this::showLoading)
                    .doFinally(KioskPlayerViewModel.this::hideLoading)
                    .subscribeOn(schedulers.io())
                    .observeOn(schedulers.main())
                    .subscribe(KioskPlayerViewModel.this::publishContent, KioskPlayerViewModel.this::reportSubscriptionError)
            );
        } else if (player.isWebLink()) {
            content.setValue(ContentTarget.fromUrl(player.url));
        }
    }

    @Override
    public void create() {
        super.create();
        // Starts one load per call of create.
        startContentLoad();
    }

    /**
     * Built only through the two factories, so exactly one of url and displayData is non-null.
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

        public boolean isWebContent() {
            // For example, a URL target is web, and an "asset" target whose asset is web or
            // split-screen is web too. Playlist targets, and assets of other kinds, are not.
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
