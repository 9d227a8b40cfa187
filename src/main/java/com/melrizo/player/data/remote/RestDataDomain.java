package com.melrizo.player.data.remote;

import android.content.Context;
import android.text.TextUtils;

import app.settings.AppPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrizo.player.util.ApiKeys;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.vo.ApiSecure;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.AutoPairData;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceInfo;
import com.melrizo.player.vo.DeviceRest;
import com.melrizo.player.vo.DeviceRestV5;
import com.melrizo.player.vo.ErrorObject;
import com.melrizo.player.vo.EsperInfo;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.HeartBeatRes;
import com.melrizo.player.vo.OptiSoundQueueResponse;
import com.melrizo.player.vo.OptiSoundV2Playlist;
import com.melrizo.player.vo.Playlists;
import com.melrizo.player.vo.ProvisioningCfg;
import com.melrizo.player.vo.RegisterDevice;
import com.melrizo.player.vo.ScheduleItem;
import com.melrizo.player.vo.UpdateDeviceFeature;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The backend's REST API. Every request is signed (AccessKeyId, Expires, Signature query
 * parameters over the request's name and query); bodies and answers are JSON. The server is the
 * custom API url when one is saved, else the built-in API url.
 */
public class RestDataDomain {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final AppPreferences preferences;
    private final Gson gson = new Gson();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    private ApiKeys keys;

    public RestDataDomain(Context context) {
        this.preferences = new AppPreferences(context);
    }

    public Single<String> requestDeviceToken(String jwt) {
        return call("GET", "devices/" + jwt + "/token", null, null, String.class);
    }

    public Single<String> requestDeviceLog(String deviceId) {
        return call("POST", "devices/" + deviceId + "/log", null, null, String.class);
    }

    public Single<String> requestDeviceSync(String deviceId) {
        return call("POST", "devices/" + deviceId + "/sync", null, null, String.class);
    }

    public Single<String> requestDeviceReset(String deviceId) {
        return call("POST", "devices/" + deviceId + "/reset", null, null, String.class);
    }

    /**
     * The device configs the server holds; the first one applies.
     */
    public Single<List<DeviceConfig>> requestDeviceStatus() {
        return call("GET", "device-config", null, null, new TypeToken<List<DeviceConfig>>() {}.getType());
    }

    public Single<String> requestDeviceConfig(String deviceId) {
        return call("GET", "devices/" + deviceId + "/config", null, null, String.class);
    }

    public Single<String> requestDeviceAction(String jwt, String action) {
        return call("POST", "devices/" + jwt + "/actions/" + action, null, null, String.class);
    }

    public Single<DeviceRest> fetchDevice(String jwt) {
        return call("GET", "devices/" + jwt, null, null, DeviceRest.class);
    }

    /**
     * The device as of date; with a lastUpdatedDate the server may answer with only what changed
     * since then.
     */
    public Single<DeviceRestV5> fetchDevice(String uuid, String date, String lastUpdatedDate) {
        Map<String, String> query = new HashMap<>();
        query.put("date", date);
        if (lastUpdatedDate != null) query.put("lastUpdatedDate", lastUpdatedDate);
        return call("GET", "devices/" + uuid, query, null, DeviceRestV5.class);
    }

    public Single<DeviceRest> registerDevice(RegisterDevice body) {
        return call("POST", "devices", null, body, DeviceRest.class);
    }

    public Single<HeartBeatRes> requestHeartBeat(String uuid, boolean hdmiActive) {
        Map<String, String> body = new HashMap<>();
        body.put("hdmiActive", hdmiActive ? "Y" : "N");
        return call("POST", "devices/" + uuid + "/heartbeat", null, body, HeartBeatRes.class);
    }

    public Single<DeviceRest> updateDeviceInfo(String jwt, DeviceInfo body) {
        return call("PUT", "devices/" + jwt + "/info", null, body, DeviceRest.class);
    }

    public Single<DeviceRest> updateDeviceFeature(String jwt, UpdateDeviceFeature body) {
        return call("PUT", "devices/" + jwt + "/feature", null, body, DeviceRest.class);
    }

    public Single<DeviceRest> reportEsperInfo(String jwt, EsperInfo body) {
        return call("PUT", "devices/" + jwt + "/esper", null, body, DeviceRest.class);
    }

    public Single<DeviceRest> rotateScreen(String jwt, String orientation) {
        Map<String, String> body = new HashMap<>();
        body.put("orientation", orientation);
        return call("PUT", "devices/" + jwt + "/orientation", null, body, DeviceRest.class);
    }

    public Single<Assets> fetchAsset(String assetId) {
        return call("GET", "assets/" + assetId, null, null, Assets.class);
    }

    public Single<Playlists> fetchPlaylist(String playlistId) {
        return call("GET", "playlists/" + playlistId, null, null, Playlists.class);
    }

    public Single<List<ScheduleItem>> fetchTriggers(String scheduleId, String date) {
        Map<String, String> query = new HashMap<>();
        query.put("date", date);
        return call("GET", "schedules/" + scheduleId + "/items", query, null,
                new TypeToken<List<ScheduleItem>>() {}.getType());
    }

    public Single<DeviceRest> fetchDeviceByKey(String pairingId, String startCode) {
        Map<String, String> query = new HashMap<>();
        if (pairingId != null) query.put("pairingId", pairingId);
        return call("GET", "devices/by-key/" + startCode, query, null, DeviceRest.class);
    }

    public Single<DeviceRestV5> requestAutoPair(AutoPairData body) {
        return call("POST", "devices/auto-pair", null, body, DeviceRestV5.class);
    }

    public Single<String> requestFeatureToggle(String jwt, String verbType) {
        return call("POST", "devices/" + jwt + "/features/" + verbType, null, null, String.class);
    }

    public Single<String> requestTriggerSync(String jwt, String subaction, String deviceId) {
        Map<String, String> query = new HashMap<>();
        query.put("deviceId", deviceId);
        return call("POST", "devices/" + jwt + "/triggers/" + subaction, query, null, String.class);
    }

    public Single<String> requestProvisioning(String jwt, ProvisioningCfg body) {
        return call("POST", "devices/" + jwt + "/provisioning", null, body, String.class);
    }

    public Single<BackgroundMusicAsset> fetchBackgroundMusicAsset(String assetId) {
        return call("GET", "music/assets/" + assetId, null, null, BackgroundMusicAsset.class);
    }

    public Single<List<OptiSoundV2Playlist>> fetchOptiSoundPlaylist(String assetId) {
        return call("GET", "music/playlists/" + assetId, null, null,
                new TypeToken<List<OptiSoundV2Playlist>>() {}.getType());
    }

    public Single<List<FeatureRest.ScheduleItemEmbed>> fetchOptiSoundSchedule(String scheduleId) {
        return call("GET", "music/schedules/" + scheduleId + "/items", null, null,
                new TypeToken<List<FeatureRest.ScheduleItemEmbed>>() {}.getType());
    }

    public Single<FeatureRest.Campaign> fetchOptiSoundCampaign(String campaignId) {
        return call("GET", "music/campaigns/" + campaignId, null, null, FeatureRest.Campaign.class);
    }

    /**
     * Records an overlay the device played on its own; payload is the JSON body.
     */
    public Single<String> selfFlash(String uuid, String payload) {
        return call("POST", "devices/" + uuid + "/music/flash", null, payload, String.class);
    }

    public Single<String> selfQueue(String uuid, String payload) {
        return call("POST", "devices/" + uuid + "/music/queue", null, payload, String.class);
    }

    public Single<OptiSoundQueueResponse> fetchOptiSoundQueue(String uuid) {
        return call("GET", "devices/" + uuid + "/music/queue", null, null, OptiSoundQueueResponse.class);
    }

    public Single<String> popOptiSoundQueue(String uuid, String assetId, String queuedAt) {
        Map<String, String> body = new HashMap<>();
        body.put("assetId", assetId);
        body.put("queuedAt", queuedAt);
        return call("POST", "devices/" + uuid + "/music/queue/pop", null, body, String.class);
    }

    /**
     * The newest player build the server offers: {"version":..., "url":...}.
     */
    public Single<Map<String, String>> fetchLatestApp(String currentVersion) {
        Map<String, String> query = new HashMap<>();
        query.put("version", currentVersion);
        return call("GET", "app/latest", query, null, new TypeToken<Map<String, String>>() {}.getType());
    }

    /**
     * The server root that the API paths hang from.
     */
    public String getBaseUrl() {
        String custom = preferences.getCustomApiUrl();
        String base = !TextUtils.isEmpty(custom) ? custom : keys().apiV5Url;
        return base.endsWith("/") ? base : base + "/";
    }

    private synchronized ApiKeys keys() {
        if (keys == null) keys = new ApiKeys();
        return keys;
    }

    private <T> Single<T> call(String method, String path, Map<String, String> query, Object body, Type type) {
        return Single.fromCallable(() -> execute(method, path, query, body, type));
    }

    private <T> T execute(String method, String path, Map<String, String> query, Object body, Type type) throws Exception {
        String apiPath = "api/v5/" + path;
        HttpUrl base = HttpUrl.parse(getBaseUrl() + apiPath);
        if (base == null) {
            throw new RetrofitException("Invalid server url", null, RetrofitException.Kind.UNEXPECTED, 0, null);
        }
        Map<String, String> signed = new HashMap<>();
        if (query != null) signed.putAll(query);
        signed.put("Name", "REST_API/" + apiPath);
        ApiSecure secure = SignatureUtil.sign(keys().accessKeyIdApiV5, keys().secretAccessKeyApiV5, signed);

        HttpUrl.Builder url = base.newBuilder();
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) url.addQueryParameter(e.getKey(), e.getValue());
        }
        url.addQueryParameter("AccessKeyId", secure.accessKeyId);
        url.addQueryParameter("Expires", String.valueOf(secure.expires));
        url.addQueryParameter("Signature", secure.signature);

        RequestBody requestBody = null;
        if (body != null) {
            // A String body is JSON text already.
            requestBody = RequestBody.create(body instanceof String ? (String) body : gson.toJson(body), JSON);
        } else if (!"GET".equals(method)) {
            requestBody = RequestBody.create("{}", JSON);
        }
        Request request = new Request.Builder().url(url.build()).method(method, requestBody).build();

        String text;
        int code;
        try (Response response = client.newCall(request).execute()) {
            code = response.code();
            text = response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            throw new RetrofitException(e.getMessage(), e, RetrofitException.Kind.NETWORK, 0, null);
        }
        if (code < 200 || code >= 300) {
            ErrorObject error = null;
            try {
                error = gson.fromJson(text, ErrorObject.class);
            } catch (RuntimeException ignored) {
            }
            RetrofitException.Kind kind = code == 403 && error != null
                    ? RetrofitException.Kind.HTTP_403_WITH_DATA : RetrofitException.Kind.HTTP;
            throw new RetrofitException("HTTP " + code, null, kind, code, error);
        }
        if (type == String.class) {
            return (T) text;
        }
        T result;
        try {
            result = gson.fromJson(text, type);
        } catch (RuntimeException e) {
            throw new RetrofitException(e.getMessage(), e, RetrofitException.Kind.UNEXPECTED, code, null);
        }
        if (result == null) {
            // An empty answer means the server has no such record.
            throw new RetrofitException("Empty response", new NoSuchElementException(path),
                    RetrofitException.Kind.UNEXPECTED, code, null);
        }
        return result;
    }
}
