package repository;

import com.melrizo.player.vo.AutoUpdate;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceRequest;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * The device's locally kept state: the paired device, its request, the device config, the
 * auto-update setting, the orientation and the cached background-music asset.
 */
public interface AutoUpdateRepository {
    Device getDevice();

    Single<Device> saveDevice(Device device);

    Observable<Device> observeDevice();

    DeviceRequest getRequest();

    void saveRequest(DeviceRequest request);

    DeviceConfig getConfig();

    void saveConfig(DeviceConfig config);

    AutoUpdate getAutoUpdate();

    void saveAutoUpdate(AutoUpdate autoUpdate);

    String getOrientation();

    void setOrientation(String orientation);

    BackgroundMusicAsset getBackgroundMusicAsset();

    Single<BackgroundMusicAsset> saveBackgroundMusicAsset(BackgroundMusicAsset asset);

    Completable clearData();
}
