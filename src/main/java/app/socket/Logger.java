package app.socket;

import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceInfo;
import com.melrizo.player.vo.UpdateDeviceFeature;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.Single;

/**
 * The device's socket link to the API server: connection, listeners, rooms and the
 * "restapi[...]" requests answered through acks.
 */
public interface Logger {
    void connect(String uuid, String socketUuid);

    void disconnect(String uuid);

    boolean isConnected();

    void applyConfig(DeviceConfig config);

    void addListener(DeviceEventListener listener);

    void removeListener(DeviceEventListener listener);

    void subscribe(String roomType, String roomId);

    void unsubscribe(String roomId);

    Single<JSONObject> getDeviceByUuidAndDate(String date, String lastUpdatedDate);

    Single<JSONObject> fetchDeviceByKey(String key);

    Single<JSONObject> unpairDevice();

    Single<JSONObject> updateDeviceInfo(DeviceInfo info);

    Single<JSONObject> updateDeviceFeature(UpdateDeviceFeature feature);

    Single<JSONObject> updateHeartBeat(boolean isHdmiActive);

    Single<JSONObject> rotateScreen(String orientation);

    Single<JSONObject> findPlaylistById(String id);

    Single<JSONObject> findAssetById(String id);

    Single<JSONArray> findScheduleItems(String deviceId, String date);
}
