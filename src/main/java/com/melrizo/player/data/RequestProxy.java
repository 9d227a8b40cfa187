package com.melrizo.player.data;

import app.health.BoolResources;
import app.health.StringResources;

import app.settings.AppSettings;
import app.settings.BackoffPolicy;

import tracking.CompletionTracker;

import T7.a_2;
import T7.b_2;

import Y5.l_2;
import Y5.r_2;
import Y5.v_2;

import app.socket.DeviceApi;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DeviceUtils2;
import com.melrizo.player.vo.Assets;
import com.melrizo.player.vo.AutoPairData;
import com.melrizo.player.vo.BrowserInfo;
import com.melrizo.player.vo.DeviceInfo;
import com.melrizo.player.vo.DeviceRest;
import com.melrizo.player.vo.DeviceRestV5;
import com.melrizo.player.vo.EsperInfo;
import com.melrizo.player.vo.HeartBeatRes;
import com.melrizo.player.vo.Playlists;
import com.melrizo.player.vo.ProvisioningCfg;
import com.melrizo.player.vo.RegisterDevice;
import com.melrizo.player.vo.StorageStat;
import com.melrizo.player.vo.TriggerRule;
import com.melrizo.player.vo.UpdateDeviceFeature;
import com.melrizo.player.vo.Zone;

import java.lang.reflect.Type;
import java.util.List;

import n4.d_2;

import app.mdm.DeviceControl;

public class RequestProxy {

    private final d_2 gson = new d_2();

    private final RestDataDomain dataDomain;
    private final DeviceApi api;
    private final AppSettings uuidProvider;
    private final BackoffPolicy uuidRegistry;
    private final DeviceRegistrar registrar;
    private final CompletionTracker logger;
    private final DeviceControl emaProvider;
    private final Context context;

    public RequestProxy(Context context,
                        RestDataDomain dataDomain,
                        DeviceApi api,
                        AppSettings uuidProvider,
                        BackoffPolicy uuidRegistry,
                        DeviceRegistrar registrar,
                        CompletionTracker logger,
                        DeviceControl emaProvider) {
        this.context = context;
        this.dataDomain = dataDomain;
        this.api = api;
        this.uuidProvider = uuidProvider;
        this.uuidRegistry = uuidRegistry;
        this.registrar = registrar;
        this.logger = logger;
        this.emaProvider = emaProvider;
    }


    private DeviceRest parseDeviceRest(b_2 map) {
        return gson.h(map.toString(), DeviceRest.class);
    }

    public r_2 requestDeviceToken(String jwt) {
        return dataDomain.requestDeviceToken(jwt);
    }

    public r_2 requestDeviceLog(String deviceId) {
        return dataDomain.requestDeviceLog(deviceId);
    }

    public r_2 requestDeviceSync(String deviceId) {
        return dataDomain.requestDeviceSync(deviceId);
    }

    public r_2 requestDeviceReset(String deviceId) {
        return dataDomain.requestDeviceReset(deviceId);
    }

    public r_2 requestDeviceStatus() {
        return dataDomain.requestDeviceStatus();
    }

    public r_2 requestDeviceConfig(String deviceId) {
        return dataDomain.requestDeviceConfig(deviceId);
    }

    public r_2 requestDeviceAction(String jwt, String action) {
        return dataDomain.requestDeviceAction(jwt, action);
    }

    public r_2<DeviceRest> fetchDevice(String jwt) {
        return api.fetchDevice()
                .y(this::parseDeviceRest)
                .B(err -> recoverDeviceFetch(jwt, err));
    }

    /**
     * err is not inspected. The same device fetch is repeated through dataDomain with jwt, which
     * the api path never receives.
     */
    private v_2 recoverDeviceFetch(String jwt, Throwable err) {
        return dataDomain.fetchDevice(jwt);
    }

    // Builds the registration body and sends it
    private r_2<DeviceRest> registerDevice(String jwt, String uuid, boolean pinCode) {
        return r_2.v(() ->
                createRegistration(jwt, uuid, pinCode)
        ).u(dataDomain::registerDevice);
    }

    /**
     * The registration body is built by registrar from jwt, uuid and pinCode.
     */
    private RegisterDevice createRegistration(String jwt, String uuid, boolean pinCode) {
        return registrar.create(jwt, uuid, pinCode);
    }

    // Try register device with new uuid when hash-collision
    public r_2<DeviceRest> registerDeviceWithFlag(String jwt, boolean pinCode) {
        return registerAttempt(jwt, pinCode, 0);
    }

    r_2<DeviceRest> registerAttempt(String jwt, boolean pinCode, int tryCount) {
        return r_2.i(() ->
                registerWithRetry(jwt, pinCode, tryCount)
        );
    }

    private v_2<DeviceRest> registerWithRetry(String jwt, boolean pinCode, int tryCount) {
        // The key is read afresh on every attempt, not captured once in registerAttempt.
        String sIdenKey = DeviceUtils.getDeviceUuid();

        return registerDevice(jwt, sIdenKey, pinCode)
                .u((DeviceRest res) -> handleUuidCollision(sIdenKey, tryCount, jwt, pinCode, res));
    }

    /**
     * Decides whether one registration response ends the loop. It succeeds if secret equals the
     * key that was sent, or if the policy accepts the response. Otherwise the key is treated as
     * colliding with another device's key.
     */
    private v_2<DeviceRest> handleUuidCollision(String sIdenKey,
                                                 int tryCount,
                                                 String jwt,
                                                 boolean pinCode,
                                                 DeviceRest res) {

        // secret holds the key the server stored. newRegisteredId is used only for the exhaustion
        // error and its log line.
        String serverUuid       = res.secret;
        String newRegisteredId  = res._id;

        // Server echoed our key back
        if (sIdenKey.equals(serverUuid)) {
            return r_2.x(res);   // Register success
        }

        // The returned device may still be accepted by the policy
        if (uuidRegistry.getPolicy().accepts(res)) {
            return r_2.x(res);
        }

        // Suspected UUID collision: give up after two regenerations
        if (tryCount >= 2) {
            UuidCollisionExhaustedException err = new UuidCollisionExhaustedException(jwt, newRegisteredId);
            // Identifiers reach this log line only through shortHash, never in raw form.
            logger.log("uuid_regen_exhausted uuidHash=" + shortHash(jwt) + " foreignIdHash=" + shortHash(newRegisteredId));
            logger.recordError(err);
            return r_2.r(err);
        }

        // Regenerate the UUID and retry with it
        String newUuid = uuidProvider.newDeviceUuid();
        // nextTry carries the count into the next attempt. Passing 0 instead would lose the bound
        // of two regenerations.
        int nextTry = tryCount + 1;
        logger.log("uuid_regen attempt=" + nextTry + " oldHash=" + shortHash(jwt) + " newHash=" + shortHash(newUuid));
        return registerAttempt(newUuid, pinCode, nextTry);
    }

    public r_2<HeartBeatRes> requestHeartBeat(String startCode, boolean interactiveKioskOpen) {
        return api.requestHeartBeat(interactiveKioskOpen)
                .y(this::parseHeartBeat)
                .B(err -> recoverKioskState(startCode, interactiveKioskOpen, err));
    }

    private HeartBeatRes parseHeartBeat(b_2 map) {
        return gson.h(map.toString(), HeartBeatRes.class);
    }

    private v_2 recoverKioskState(String startCode, boolean interactiveKioskOpen, Throwable err) {
        return dataDomain.requestHeartBeat(startCode, interactiveKioskOpen);
    }

    // polling interval & heartbeat interval upload
    public r_2<DeviceRest> reportPollingIntervals(String jwt, int poll, int beat) {
        DeviceInfo body = new DeviceInfo();
        body.pollingInterval = poll;
        body.heartbeatInterval = beat;
        return dataDomain.updateDeviceInfo(jwt, body);
    }

    // Device information upload

    public r_2<DeviceRest> reportDeviceInfo(String jwt, boolean locked) {
        return r_2.v(() -> buildDeviceInfo(locked))
                .u(body -> sendDeviceInfo(jwt, body));
    }

    private DeviceInfo buildDeviceInfo(boolean locked) {
        boolean power = context.getResources().getBoolean(BoolResources.powerControlSupported);

        DeviceInfo bodyData = new DeviceInfo();
        bodyData.localAppVersion = "5.19.61";
        bodyData.timezone = DeviceUtils.getTimezone();
        // The serial number is read only when power control is supported. Otherwise the empty
        // string leaves serialNo unset instead of sending an empty value.
        String serialNo = power ? DeviceUtils.getSerialNumber() : "";
        if (!TextUtils.isEmpty(serialNo))
            bodyData.serialNo = serialNo;

        bodyData.isVolumeFixed = locked;
        // Comes from the same resource flag, so it is true exactly when no serial number was read.
        bodyData.isPowerDisable = !power;

        // A null stat leaves both storage fields at their defaults.
        StorageStat stat = DeviceUtils2.getCacheStat();
        if (stat != null) {
            bodyData.usedStorage = stat.used;
            bodyData.availableStorage = stat.available;
        }

        bodyData.totalMem = DeviceUtils2.getTotalMemory(context);
        bodyData.typeBuild = context.getString(StringResources.buildType);

        // Without browser info both browser fields stay unset.
        BrowserInfo browserInfo = DeviceUtils.getBrowserInfo(context);
        if (browserInfo != null) {
            bodyData.browser = browserInfo.name;
            bodyData.browserVersion = browserInfo.version;
        }

        bodyData.deviceTime = DateUtils.nowIsoUtc();
        bodyData.macAddress = AddressUtils.getMacAddress(context);

        bodyData.mdmVendor = emaProvider.getPlatformId();
        bodyData.emaApiVersion = emaProvider.getDeviceId();
        bodyData.emaCapabilities = emaProvider.getUploadAttempts();
        return bodyData;
    }

    private v_2 sendDeviceInfo(String jwt, DeviceInfo body) {
        return api.updateDeviceInfo(body)
                .y(this::parseDeviceRestAfterInfo)
                .B(err -> recoverDeviceInfo(jwt, body, err));
    }

    private DeviceRest parseDeviceRestAfterInfo(b_2 map) {
        return gson.h(map.toString(), DeviceRest.class);
    }

    /**
     * err is ignored, and the same body built in buildDeviceInfo is sent again through dataDomain.
     */
    private v_2 recoverDeviceInfo(String jwt, DeviceInfo body, Throwable err) {
        return dataDomain.updateDeviceInfo(jwt, body);
    }

    public r_2<DeviceRest> reportEsperInfo(String jwt, EsperInfo body) {
        return dataDomain.reportEsperInfo(jwt, body);
    }

    public r_2<Assets> fetchAsset(String assetId) {
        return api.fetchAsset(assetId)
                .y(this::parseAssets)
                .B(err -> recoverAssetFetch(assetId, err))
                .u(this::resolveAssets);
    }

    private Assets parseAssets(b_2 map) {
        return gson.h(map.toString(), Assets.class);
    }

    private v_2 recoverAssetFetch(String assetId, Throwable err) {
        return dataDomain.fetchAsset(assetId);
    }

    public r_2<List<String>> fetchTriggers(String jwt, String deviceId) {
        return api.fetchTriggers(jwt, deviceId)
                .y(this::parseStringList)
                .B(err -> recoverSubscription(jwt, deviceId, err));
    }

    private List<String> parseStringList(a_2 array) {
        // The anonymous TypeToken subclass keeps the List<String> element type, which a class
        // literal would lose to erasure.
        Type type = new TypeToken<List<String>>() {}.getType();
        return gson.i(array.toString(), type);
    }

    private v_2 recoverSubscription(String jwt, String deviceId, Throwable err) {
        return dataDomain.fetchTriggers(jwt, deviceId);
    }

    public r_2<Playlists> fetchPlaylist(String plId) {
        return api.fetchPlaylist(plId)
                .y(this::parsePlaylists)
                .B(err -> recoverPlaylistFetch(plId, err))
                .u(this::resolvePlaylistAssets);
    }

    private Playlists parsePlaylists(b_2 map) {
        return gson.h(map.toString(), Playlists.class);
    }

    private v_2 recoverPlaylistFetch(String plId, Throwable err) {
        return dataDomain.fetchPlaylist(plId);
    }

    public r_2<DeviceRest> fetchDeviceByKey(String pairingId, String startCode) {
        // Only startCode reaches the api path. pairingId is used only when the request is repeated
        // through dataDomain.
        return api.fetchDeviceByKey(startCode)
                .y(this::parseDeviceRestForDevice)
                .B(err -> recoverPairing(pairingId, startCode, err));
    }

    private DeviceRest parseDeviceRestForDevice(b_2 map) {
        return gson.h(map.toString(), DeviceRest.class);
    }

    private v_2 recoverPairing(String pairingId, String startCode, Throwable err) {
        return dataDomain.fetchDeviceByKey(pairingId, startCode);
    }

    // AutoPair request
    public r_2<DeviceRestV5> requestAutoPair(AutoPairData autoPairData) {
        return dataDomain.requestAutoPair(autoPairData);
    }

    public r_2 requestFeatureToggle(String jwt, String verbType) {
        return dataDomain.requestFeatureToggle(jwt, verbType);
    }

    public r_2 requestTriggerSync(String jwt, String subaction, String deviceId) {
        return dataDomain.requestTriggerSync(jwt, subaction, deviceId);
    }

    public r_2 requestProvisioning(String jwt, ProvisioningCfg provisioningCfg) {
        return dataDomain.requestProvisioning(jwt, provisioningCfg);
    }

    public r_2 requestUpdateToken(String socketId, String secretToken1, String deviceId) {
        // socketId is passed on only in the dataDomain repeat.
        return api.requestUpdateToken(secretToken1, deviceId)
                .y(this::parseDeviceRestV5)
                .B(err -> recoverFromStringError(socketId, secretToken1, deviceId, err));
    }

    private DeviceRestV5 parseDeviceRestV5(b_2 map) {
        return gson.h(map.toString(), DeviceRestV5.class);
    }

    private v_2 recoverFromStringError(String socketId, String secretToken1, String deviceId, Throwable err) {
        return dataDomain.requestUpdateToken(socketId, secretToken1, deviceId);
    }

    public r_2<DeviceRest> reportVolume(String jwt, int volume) {
        return r_2.v(() -> buildVolumeInfo(volume))
                .u(body -> sendVolumeInfo(jwt, body));
    }

    /**
     * The body carries only volume, and every other field stays at its default.
     */
    private static DeviceInfo buildVolumeInfo(int volume) {
        DeviceInfo body = new DeviceInfo();
        body.volume = volume;
        return body;
    }

    private v_2 sendVolumeInfo(String jwt, DeviceInfo body) {
        return api.updateDeviceInfo(body)
                .y(this::parseDeviceRestAfterRegister)
                .B(err -> recoverVolumeInfo(jwt, body, err));
    }

    private DeviceRest parseDeviceRestAfterRegister(b_2 map) {
        return gson.h(map.toString(), DeviceRest.class);
    }

    /**
     * err is ignored, and the volume-only body is resent through dataDomain.
     */
    private v_2 recoverVolumeInfo(String jwt, DeviceInfo body, Throwable err) {
        return dataDomain.updateDeviceInfo(jwt, body);
    }

    public r_2<DeviceRest> updateDeviceFeature(String jwt, UpdateDeviceFeature body) {
        return api.updateDeviceFeature(body)
                .y(this::parseDeviceRestAfterFeature)
                .B(err -> recoverFeatureUpdate(jwt, body, err));
    }

    private DeviceRest parseDeviceRestAfterFeature(b_2 map) {
        return gson.h(map.toString(), DeviceRest.class);
    }

    private v_2 recoverFeatureUpdate(String jwt, UpdateDeviceFeature body, Throwable err) {
        return dataDomain.updateDeviceFeature(jwt, body);
    }

    /**
     * Split screen is checked before app type, so a split-screen asset whose mAppType is
     * interactiveKiosk only has its zones resolved. Sensor and ai assets get their trigger rules
     * resolved, and anything else is returned as is.
     */
    private v_2 resolveAssets(Assets assets) {
        if (assets.isSplitScreen()) {
            return resolveScreenZones(assets);
        }
        if ("interactiveKiosk".equals(assets.mAppType)) {
            return resolveKioskAsset(assets);
        }
        if ("sensor".equals(assets.mAppType) || "ai".equals(assets.mAppType)) {
            return resolveAssetTriggers(assets);
        }
        return r_2.x(assets);
    }

    private r_2 resolveKioskAsset(Assets assets) {
        // kioskPlayBackType selects which id is used. A blank id in the chosen branch, or any
        // other playback type, returns assets unchanged.
        if ("asset".equals(assets.kioskPlayBackType) && !TextUtils.isEmpty(assets.currentAssetId)) {
            // fetchAsset runs resolveAssets on its result, so the attached asset arrives with its
            // own zones, kiosk content or triggers already resolved.
            return fetchAsset(assets.currentAssetId)
                    .y(a -> attachKioskAsset(assets, a));
        } else if ("playlist".equals(assets.kioskPlayBackType) && !TextUtils.isEmpty(assets.currentPlaylistId)) {
            return fetchPlaylist(assets.currentPlaylistId)
                    .y(p -> attachKioskPlaylist(assets, p));
        }
        return r_2.x(assets);
    }

    /**
     * Mutates target and returns it, so the same object flows back to the caller.
     */
    private static Assets attachKioskAsset(Assets target, Assets src) {
        target.kioskAsset = src;
        return target;
    }

    private static Assets attachKioskPlaylist(Assets target, Playlists src) {
        target.kioskPlaylist = src;
        return target;
    }

    private r_2 resolveScreenZones(Assets assets) {
        // A null or empty zone list skips all fetching.
        if (assets.screenZones != null && !assets.screenZones.isEmpty()) {
            return l_2.V(assets.screenZones)
                    .R(this::resolveZone)
                    .A0()
                    .y(zones -> keepAssetsWithZones(assets, zones));
        }
        return r_2.x(assets);
    }

    /**
     * zones is not used because resolveZone filled each Zone in place. The original assets object
     * is what callers get back.
     */
    private static Assets keepAssetsWithZones(Assets assets, List zones) {
        return assets;
    }

    /**
     * A zone without a usable asset or playlist id is passed through untouched.
     */
    private v_2 resolveZone(Zone zone) {
        if ("asset".equals(zone.currentType) && !TextUtils.isEmpty(zone.currentAssetId)) {
            return fetchAsset(zone.currentAssetId)
                    .y(a -> attachZoneAsset(zone, a));
        } else if ("playlist".equals(zone.currentType) && !TextUtils.isEmpty(zone.currentPlaylistId)) {
            return fetchPlaylist(zone.currentPlaylistId)
                    .y(p -> attachZonePlaylist(zone, p));
        }
        return r_2.x(zone);
    }

    private static Zone attachZoneAsset(Zone target, Assets src) {
        target.asset = src;
        return target;
    }

    private static Zone attachZonePlaylist(Zone target, Playlists src) {
        target.playlist = src;
        return target;
    }

    private r_2 resolveAssetTriggers(Assets assets) {
        // A null or empty rule list skips all fetching. Each rule is filled in place by
        // resolveRule.
        if (assets.triggerRules != null && !assets.triggerRules.isEmpty()) {
            return l_2.V(assets.triggerRules)
                    .R(this::resolveRule)
                    .A0()
                    .y(rules -> keepAssets(assets, rules));
        }
        return r_2.x(assets);
    }

    private static Assets keepAssets(Assets assets, List rules) {
        return assets;
    }

    private v_2 resolveRule(TriggerRule rule) {
        if ("asset".equals(rule.currentType) && !TextUtils.isEmpty(rule.currentAssetId)) {
            return fetchAsset(rule.currentAssetId)
                    .y(a -> attachRuleAsset(rule, a));
        } else if ("playlist".equals(rule.currentType) && !TextUtils.isEmpty(rule.currentPlaylistId)) {
            return fetchPlaylist(rule.currentPlaylistId)
                    .y(p -> attachRulePlaylist(rule, p));
        }
        return r_2.x(rule);
    }

    private static TriggerRule attachRuleAsset(TriggerRule target, Assets src) {
        target.asset = src;
        return target;
    }

    private static TriggerRule attachRulePlaylist(TriggerRule target, Playlists src) {
        target.playlist = src;
        return target;
    }

    private v_2 resolvePlaylistAssets(Playlists playlists) {
        // A null or empty asset list returns the playlist without any further requests.
        if (playlists.assets != null && !playlists.assets.isEmpty()) {
            return l_2.V(playlists.assets)
                    .R(this::resolveBasicAssets)
                    .A0()
                    .y(plAssets -> keepPlaylists(playlists, plAssets));
        }
        return r_2.x(playlists);
    }

    /**
     * Same as resolveAssets without the sensor and ai branch, so trigger rules of assets nested in
     * a playlist are not resolved here.
     */
    private v_2 resolveBasicAssets(Assets assets) {
        if (assets.isSplitScreen()) {
            return resolveScreenZones(assets);
        }
        if ("interactiveKiosk".equals(assets.mAppType)) {
            return resolveKioskAsset(assets);
        }
        return r_2.x(assets);
    }

    private static Playlists keepPlaylists(Playlists playlists, List plAssets) {
        return playlists;
    }

    /**
     * Gives a log form of a value: "null" for a null input, "?" when hashOf yields null, and
     * otherwise at most the first 12 characters of the hash. A 64-character hash gives its first
     * 12, and an 8-character hash is returned whole.
     */
    static String shortHash(String value) {
        if (value == null)
            return "null";
        String hash = DeviceUtils.hashOf(value);
        if (hash == null)
            return "?";
        return hash.substring(0, Math.min(12, hash.length()));
    }
}
