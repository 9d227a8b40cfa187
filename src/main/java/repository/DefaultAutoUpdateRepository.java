package repository;

import android.text.TextUtils;

import app.playback2.SlideCacheManager;
import app.settings.AppPreferences;

import com.google.gson.Gson;
import com.melrizo.player.vo.AutoUpdate;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceRequest;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import scheduler.SchedulerProvider;

/**
 * Keeps each value as JSON in the app preferences. A saved device also updates the asset cache's
 * storage location; clearing drops the stored device, request, config and music asset.
 */
public class DefaultAutoUpdateRepository implements AutoUpdateRepository {
    private final AppPreferences storage;
    private final Gson gson;
    private final SchedulerProvider dispatchers;
    private final SlideCacheManager cacheManager;

    public DefaultAutoUpdateRepository(AppPreferences storage, Gson gson,
                                       SchedulerProvider dispatchers, SlideCacheManager cacheManager) {
        this.storage = storage;
        this.gson = gson;
        this.dispatchers = dispatchers;
        this.cacheManager = cacheManager;
    }

    @Override
    public Device getDevice() {
        return gson.fromJson(storage.getDeviceV5(), Device.class);
    }

    @Override
    public Single<Device> saveDevice(Device device) {
        return Single.fromCallable(() -> {
            storage.setDeviceV5(gson.toJson(device));
            cacheManager.updateStorage(device);
            return device;
        }).subscribeOn(dispatchers.io());
    }

    @Override
    public Observable<Device> observeDevice() {
        return storage.getDeviceInfo().map(json -> gson.fromJson(json, Device.class));
    }

    @Override
    public DeviceRequest getRequest() {
        return gson.fromJson(storage.getDeviceRequest(), DeviceRequest.class);
    }

    @Override
    public void saveRequest(DeviceRequest request) {
        storage.setDeviceRequest(gson.toJson(request));
    }

    @Override
    public DeviceConfig getConfig() {
        DeviceConfig config = gson.fromJson(storage.getDeviceConfig(), DeviceConfig.class);
        return config != null ? config : new DeviceConfig();
    }

    @Override
    public void saveConfig(DeviceConfig config) {
        storage.setDeviceConfig(gson.toJson(config));
    }

    @Override
    public AutoUpdate getAutoUpdate() {
        String json = storage.getAutoUpdate();
        AutoUpdate autoUpdate = TextUtils.isEmpty(json) ? null : gson.fromJson(json, AutoUpdate.class);
        return autoUpdate != null ? autoUpdate : AutoUpdate.autoUpdateDefault();
    }

    @Override
    public void saveAutoUpdate(AutoUpdate autoUpdate) {
        storage.setAutoUpdate(gson.toJson(autoUpdate));
    }

    @Override
    public String getOrientation() {
        return storage.getRotation();
    }

    @Override
    public void setOrientation(String orientation) {
        storage.setRotation(orientation);
    }

    @Override
    public BackgroundMusicAsset getBackgroundMusicAsset() {
        String json = storage.getBackgroundMusic();
        return TextUtils.isEmpty(json) ? null : gson.fromJson(json, BackgroundMusicAsset.class);
    }

    @Override
    public Single<BackgroundMusicAsset> saveBackgroundMusicAsset(BackgroundMusicAsset asset) {
        return Single.fromCallable(() -> {
            storage.setBackgroundMusic(gson.toJson(asset));
            return asset;
        });
    }

    @Override
    public Completable clearData() {
        return Completable.fromAction(() -> {
            storage.setDeviceV5("{}");
            storage.setDeviceRequest("{}");
            storage.setDeviceConfig("{}");
            storage.setBackgroundMusic(null);
        });
    }
}
