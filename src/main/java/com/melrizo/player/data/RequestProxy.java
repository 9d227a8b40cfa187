/*
 * Wraps the player's server calls, mostly trying the api client first and falling back to the REST
 * data domain. Most reads and updates get a JSONObject or JSONArray from api, bind it to a value
 * object with the shared Gson through its string form, and on any error resume with the matching
 * dataDomain call using the same arguments; some methods call dataDomain directly. Registration
 * reads the device UUID when subscribed and starts new attempts, up to two more, when the server's
 * echoed secret differs from the key sent and the backoff policy rejects the response. Fetched
 * assets and playlists are then walked so their zones, kiosk content, trigger rules and playlist
 * items get the assets and playlists they reference fetched and attached in place.
 */
package com.melrizo.player.data;

import app.health.BoolResources;
import app.health.StringResources;

import app.settings.AppSettings;
import app.settings.BackoffPolicy;

import tracking.CompletionTracker;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import app.socket.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.util.AddressUtils;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DeviceCapabilities;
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
import com.melrizo.player.vo.ScheduleItem;
import com.melrizo.player.vo.StorageStat;
import com.melrizo.player.vo.TriggerRule;
import com.melrizo.player.vo.UpdateDeviceFeature;
import com.melrizo.player.vo.Zone;

import java.lang.reflect.Type;
import java.util.List;

import app.mdm.DeviceControl;

public class RequestProxy {

    /**
     * Every parse method shares this instance, turning the org.json value into its JSON string and
     * binding that to the target class.
     */
    private final Gson gson = new Gson();

    /**
     * Target of every fallback and of the methods that skip the api client entirely.
     */
    private final RestDataDomain dataDomain;
    private final Logger api;
    /**
     * Supplies the replacement UUID when a registration response does not echo the key that was
     * sent.
     */
    private final AppSettings uuidProvider;
    /**
     * Its policy can accept a registration response whose secret differs from the key sent.
     */
    private final BackoffPolicy uuidRegistry;
    private final RegisterDeviceFactory registrar;
    /**
     * Receives the regeneration log lines and the exhaustion error from handleUuidCollision.
     */
    private final CompletionTracker logger;
    /**
     * Source of the three mdm and ema fields filled into the full device info body.
     */
    private final DeviceControl emaProvider;
    /**
     * Used for boolean and string resources, total memory, browser info and the MAC address.
     */
    private final Context context;

    public RequestProxy(Context context,
                        RestDataDomain dataDomain,
                        Logger api,
                        AppSettings uuidProvider,
                        BackoffPolicy uuidRegistry,
                        RegisterDeviceFactory registrar,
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


    /**
     * Shared by fetchDeviceStatus, reportResolution and updateOrientation; a Gson failure here
     * becomes an error signal inside map.
     */
    private DeviceRest parseDeviceRest(JSONObject map) {
        return gson.fromJson(map.toString(), DeviceRest.class);
    }

    /**
     * These untyped methods are direct pass-throughs with no api attempt and no fallback.
     */
    public Single requestDeviceToken(String jwt) {
        return dataDomain.requestDeviceToken(jwt);
    }

    public Single requestDeviceLog(String deviceId) {
        return dataDomain.requestDeviceLog(deviceId);
    }

    public Single requestDeviceSync(String deviceId) {
        return dataDomain.requestDeviceSync(deviceId);
    }

    public Single requestDeviceReset(String deviceId) {
        return dataDomain.requestDeviceReset(deviceId);
    }

    public Single requestDeviceStatus() {
        return dataDomain.requestDeviceStatus();
    }

    public Single requestDeviceConfig(String deviceId) {
        return dataDomain.requestDeviceConfig(deviceId);
    }

    public Single requestDeviceAction(String jwt, String action) {
        return dataDomain.requestDeviceAction(jwt, action);
    }

    public Single<DeviceRest> fetchDeviceStatus(String jwt) {
        // The current ISO time goes as the first argument with null as the second; because
        // onErrorResumeNext sits after map, a parse failure also triggers the fallback.
        return api.getDeviceByUuidAndDate(DateUtils.nowIso(), null)
                .map(this::parseDeviceRest)
                .onErrorResumeNext(err -> recoverDeviceFetch(jwt, err));
    }

    private SingleSource<DeviceRest> recoverDeviceFetch(String jwt, Throwable err) {
        // The error is ignored, so a network failure and a parse failure both lead to the same
        // dataDomain fetch with the jwt.
        return dataDomain.fetchDevice(jwt);
    }

    // Builds the registration body and sends it
    private Single<DeviceRest> registerDevice(String jwt, String uuid, boolean pinCode) {
        // fromCallable delays building the body until subscription, and an exception from the
        // factory becomes the Single's error instead of being thrown at call time.
        return Single.fromCallable(() ->
                createRegistration(jwt, uuid, pinCode)
        ).flatMap(dataDomain::registerDevice);
    }

    private RegisterDevice createRegistration(String jwt, String uuid, boolean pinCode) {
        return registrar.createRegisterDevice(jwt, uuid, pinCode);
    }

    // Try register device with new uuid when hash-collision
    public Single<DeviceRest> registerDevice(String jwt, boolean pinCode) {
        // The first attempt starts with a count of zero, which allows two regenerations before
        // failing.
        return registerAttempt(jwt, pinCode, 0);
    }

    Single<DeviceRest> registerAttempt(String jwt, boolean pinCode, int tryCount) {
        // defer makes the UUID lookup and request build happen again on every subscription, so
        // each subscription reads the UUID current at that moment.
        return Single.defer(() ->
                registerWithRetry(jwt, pinCode, tryCount)
        );
    }

    private SingleSource<DeviceRest> registerWithRetry(String jwt, boolean pinCode, int tryCount) {
        // Read at each attempt, not captured when registerAttempt is called.
        String sIdenKey = DeviceUtils.getDeviceUuid();

        return registerDevice(jwt, sIdenKey, pinCode)
                .flatMap((DeviceRest res) -> handleUuidCollision(sIdenKey, tryCount, jwt, pinCode, res));
    }

    private SingleSource<DeviceRest> handleUuidCollision(String sIdenKey,
                                                 int tryCount,
                                                 String jwt,
                                                 boolean pinCode,
                                                 DeviceRest res) {

        // secret is where the server echoes the key that was sent, and _id is only used for the
        // exhaustion error and its log line.
        String serverUuid       = res.secret;
        String newRegisteredId  = res._id;

        // Server echoed our key back
        if (sIdenKey.equals(serverUuid)) {
            return Single.just(res);   // Register success
        }

        // The returned device may still be accepted by the policy
        if (uuidRegistry.getPolicy().accepts(res)) {
            return Single.just(res);
        }

        // Suspected UUID collision: give up after two regenerations
        if (tryCount >= 2) {
            // Trace: count 0 mismatch leads to count 1, count 1 mismatch leads to count 2, and a
            // mismatch at count 2 ends here, so there are at most three registration calls.
            UuidCollisionExhaustedException err = new UuidCollisionExhaustedException(jwt, newRegisteredId);
            // Only shortHash prefixes of the values are logged, never the raw strings.
            logger.log("uuid_regen_exhausted uuidHash=" + shortHash(jwt) + " foreignIdHash=" + shortHash(newRegisteredId));
            logger.recordError(err);
            return Single.error(err);
        }

        // Regenerate the UUID and retry with it
        String newUuid = uuidProvider.newDeviceUuid();
        int nextTry = tryCount + 1;
        logger.log("uuid_regen attempt=" + nextTry + " oldHash=" + shortHash(jwt) + " newHash=" + shortHash(newUuid));
        // The returned Single is deferred, so nothing new is sent until the outer flatMap
        // subscribes to it.
        return registerAttempt(newUuid, pinCode, nextTry);
    }

    public Single<HeartBeatRes> requestHeartBeat(String startCode, boolean interactiveKioskOpen) {
        // Only the kiosk flag reaches the api client; startCode is used only by the dataDomain
        // fallback.
        return api.updateHeartBeat(interactiveKioskOpen)
                .map(this::parseHeartBeat)
                .onErrorResumeNext(err -> recoverKioskState(startCode, interactiveKioskOpen, err));
    }

    private HeartBeatRes parseHeartBeat(JSONObject map) {
        return gson.fromJson(map.toString(), HeartBeatRes.class);
    }

    private SingleSource<HeartBeatRes> recoverKioskState(String startCode, boolean interactiveKioskOpen, Throwable err) {
        return dataDomain.requestHeartBeat(startCode, interactiveKioskOpen);
    }

    // polling interval & heartbeat interval upload
    public Single<DeviceRest> reportPollingIntervals(String jwt, int poll, int beat) {
        // Only the two interval fields are set, and the body goes straight to dataDomain without
        // an api attempt.
        DeviceInfo body = new DeviceInfo();
        body.pollingInterval = poll;
        body.heartbeatInterval = beat;
        return dataDomain.updateDeviceInfo(jwt, body);
    }

    // Device information upload

    public Single<DeviceRest> fetchDeviceRest(String jwt, boolean locked) {
        // The device probing in buildDeviceInfo runs at subscription, not when fetchDeviceRest is
        // called.
        return Single.fromCallable(() -> buildDeviceInfo(locked))
                .flatMap(body -> sendDeviceInfo(jwt, body));
    }

    private DeviceInfo buildDeviceInfo(boolean locked) {
        // This one resource flag decides both whether a serial number is read and the value of
        // isPowerDisable.
        boolean power = context.getResources().getBoolean(BoolResources.powerControlSupported);

        DeviceInfo bodyData = new DeviceInfo();
        // A fixed literal, not read from the package.
        bodyData.localAppVersion = "5.19.61";
        bodyData.timezone = DeviceUtils.getTimezone();
        // Without power control the serial stays empty and the field is left unset, as it is when
        // the lookup returns empty.
        String serialNo = power ? DeviceUtils.getSerialNumber() : "";
        if (!TextUtils.isEmpty(serialNo))
            bodyData.serialNo = serialNo;

        // The locked argument is reported as the fixed-volume flag.
        bodyData.isVolumeFixed = locked;
        bodyData.isPowerDisable = !power;

        StorageStat stat = DeviceCapabilities.getCacheStat();
        // A null stat leaves both storage fields at their defaults instead of failing the upload.
        if (stat != null) {
            bodyData.usedStorage = stat.used;
            bodyData.availableStorage = stat.available;
        }

        bodyData.totalMem = DeviceCapabilities.getTotalMemory(context);
        bodyData.typeBuild = context.getString(StringResources.buildType);

        BrowserInfo browserInfo = DeviceUtils.getBrowserInfo(context);
        // The browser fields stay unset when no browser info is found.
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

    private SingleSource<DeviceRest> sendDeviceInfo(String jwt, DeviceInfo body) {
        // Shared by fetchDeviceRest; the fallback resends the same body object through dataDomain
        // with the jwt.
        return api.updateDeviceInfo(body)
                .map(this::parseDeviceRestAfterInfo)
                .onErrorResumeNext(err -> recoverDeviceInfo(jwt, body, err));
    }

    private DeviceRest parseDeviceRestAfterInfo(JSONObject map) {
        return gson.fromJson(map.toString(), DeviceRest.class);
    }

    private SingleSource<DeviceRest> recoverDeviceInfo(String jwt, DeviceInfo body, Throwable err) {
        return dataDomain.updateDeviceInfo(jwt, body);
    }

    public Single<DeviceRest> fetchEsperDeviceByKey(String jwt, EsperInfo body) {
        // Goes straight to dataDomain with no api attempt.
        return dataDomain.reportEsperInfo(jwt, body);
    }

    public Single<Assets> fetchAsset(String assetId) {
        // resolveAssets runs after the fallback, so an asset from either source gets its nested
        // content resolved, and any failed nested fetch fails the whole Single.
        return api.findAssetById(assetId)
                .map(this::parseAssets)
                .onErrorResumeNext(err -> recoverAssetFetch(assetId, err))
                .flatMap(this::resolveAssets);
    }

    private Assets parseAssets(JSONObject map) {
        return gson.fromJson(map.toString(), Assets.class);
    }

    private SingleSource<Assets> recoverAssetFetch(String assetId, Throwable err) {
        return dataDomain.fetchAsset(assetId);
    }

    public Single<List<ScheduleItem>> fetchTriggers(String jwt, String deviceId) {
        // The api client returns a JSONArray here, so the list parser below is used instead of an
        // object parser.
        return api.findScheduleItems(jwt, deviceId)
                .map(this::parseScheduleItems)
                .onErrorResumeNext(err -> recoverSubscription(jwt, deviceId, err));
    }

    private List<ScheduleItem> parseScheduleItems(JSONArray array) {
        // The anonymous TypeToken subclass keeps the List<ScheduleItem> element type, which a class
        // literal would lose to erasure.
        Type type = new TypeToken<List<ScheduleItem>>() {}.getType();
        return gson.fromJson(array.toString(), type);
    }

    private SingleSource<List<ScheduleItem>> recoverSubscription(String jwt, String deviceId, Throwable err) {
        return dataDomain.fetchTriggers(jwt, deviceId);
    }

    public Single<Playlists> fetchPlaylist(String plId) {
        // As with assets, playlist items are resolved after the fallback, whichever source
        // answered.
        return api.findPlaylistById(plId)
                .map(this::parsePlaylists)
                .onErrorResumeNext(err -> recoverPlaylistFetch(plId, err))
                .flatMap(this::resolvePlaylistAssets);
    }

    private Playlists parsePlaylists(JSONObject map) {
        return gson.fromJson(map.toString(), Playlists.class);
    }

    private SingleSource<Playlists> recoverPlaylistFetch(String plId, Throwable err) {
        return dataDomain.fetchPlaylist(plId);
    }

    public Single<DeviceRest> fetchDeviceByKey(String pairingId, String startCode) {
        // Only the start code reaches the api client; pairingId is used only by the dataDomain
        // fallback.
        return api.fetchDeviceByKey(startCode)
                .map(this::parseDeviceRestForDevice)
                .onErrorResumeNext(err -> recoverPairing(pairingId, startCode, err));
    }

    private DeviceRest parseDeviceRestForDevice(JSONObject map) {
        return gson.fromJson(map.toString(), DeviceRest.class);
    }

    private SingleSource<DeviceRest> recoverPairing(String pairingId, String startCode, Throwable err) {
        return dataDomain.fetchDeviceByKey(pairingId, startCode);
    }

    // AutoPair request
    public Single<DeviceRestV5> requestAutoPair(AutoPairData autoPairData) {
        // Goes straight to dataDomain with no api attempt.
        return dataDomain.requestAutoPair(autoPairData);
    }

    public Single requestFeatureToggle(String jwt, String verbType) {
        return dataDomain.requestFeatureToggle(jwt, verbType);
    }

    public Single requestTriggerSync(String jwt, String subaction, String deviceId) {
        return dataDomain.requestTriggerSync(jwt, subaction, deviceId);
    }

    public Single requestProvisioning(String jwt, ProvisioningCfg provisioningCfg) {
        return dataDomain.requestProvisioning(jwt, provisioningCfg);
    }

    public Single<DeviceRestV5> requestUpdateToken(String socketId, String secretToken1, String deviceId) {
        // secretToken1 fills the first lookup argument and deviceId the second; socketId is used
        // only by the fallback.
        return api.getDeviceByUuidAndDate(secretToken1, deviceId)
                .map(this::parseDeviceRestV5)
                .onErrorResumeNext(err -> recoverFromStringError(socketId, secretToken1, deviceId, err));
    }

    private DeviceRestV5 parseDeviceRestV5(JSONObject map) {
        return gson.fromJson(map.toString(), DeviceRestV5.class);
    }

    private SingleSource<DeviceRestV5> recoverFromStringError(String socketId, String secretToken1, String deviceId, Throwable err) {
        return dataDomain.fetchDevice(socketId, secretToken1, deviceId);
    }

    public Single<DeviceRest> updateVolume(String jwt, int volume) {
        // The one-field body is built at subscription and sent by sendVolumeInfo with the same
        // api-then-dataDomain fallback.
        return Single.fromCallable(() -> buildVolumeInfo(volume))
                .flatMap(body -> sendVolumeInfo(jwt, body));
    }

    private static DeviceInfo buildVolumeInfo(int volume) {
        DeviceInfo body = new DeviceInfo();
        body.volume = volume;
        return body;
    }

    private SingleSource<DeviceRest> sendVolumeInfo(String jwt, DeviceInfo body) {
        return api.updateDeviceInfo(body)
                .map(this::parseDeviceRestAfterRegister)
                .onErrorResumeNext(err -> recoverVolumeInfo(jwt, body, err));
    }

    private DeviceRest parseDeviceRestAfterRegister(JSONObject map) {
        return gson.fromJson(map.toString(), DeviceRest.class);
    }

    private SingleSource<DeviceRest> recoverVolumeInfo(String jwt, DeviceInfo body, Throwable err) {
        return dataDomain.updateDeviceInfo(jwt, body);
    }

    /**
     * The screen resolution goes up as "<width>x<height>" in the device info body.
     */
    public Single<DeviceRest> reportResolution(String jwt, int width, int height) {
        DeviceInfo body = new DeviceInfo();
        // For example 1920 and 1080 give "1920x1080"; the fallback reuses recoverDeviceInfo with
        // this same body.
        body.resolution = width + "x" + height;
        return api.updateDeviceInfo(body)
                .map(this::parseDeviceRest)
                .onErrorResumeNext(err -> recoverDeviceInfo(jwt, body, err));
    }

    public Single<DeviceRest> updateOrientation(String jwt, String orientation) {
        return api.rotateScreen(orientation)
                .map(this::parseDeviceRest)
                .onErrorResumeNext(err -> dataDomain.rotateScreen(jwt, orientation));
    }

    public Single<DeviceRest> updateDeviceFeature(String jwt, UpdateDeviceFeature body) {
        // The caller's body object is sent unchanged to both the api client and the fallback.
        return api.updateDeviceFeature(body)
                .map(this::parseDeviceRestAfterFeature)
                .onErrorResumeNext(err -> recoverFeatureUpdate(jwt, body, err));
    }

    private DeviceRest parseDeviceRestAfterFeature(JSONObject map) {
        return gson.fromJson(map.toString(), DeviceRest.class);
    }

    private SingleSource<DeviceRest> recoverFeatureUpdate(String jwt, UpdateDeviceFeature body, Throwable err) {
        return dataDomain.updateDeviceFeature(jwt, body);
    }

    private SingleSource<Assets> resolveAssets(Assets assets) {
        // Split-screen is checked first, so a split-screen asset of any app type gets only its
        // zones resolved.
        if (assets.isSplitScreen()) {
            return resolveScreenZones(assets);
        }
        if ("interactiveKiosk".equals(assets.mAppType)) {
            return resolveKioskAsset(assets);
        }
        // Only the sensor and ai app types get their trigger rules resolved.
        if ("sensor".equals(assets.mAppType) || "ai".equals(assets.mAppType)) {
            return resolveAssetTriggers(assets);
        }
        return Single.just(assets);
    }

    private Single<Assets> resolveKioskAsset(Assets assets) {
        // Needs both the matching playback type and a non-empty id; otherwise the asset comes back
        // unchanged with nothing attached.
        if ("asset".equals(assets.kioskPlayBackType) && !TextUtils.isEmpty(assets.currentAssetId)) {
            // fetchAsset resolves the nested asset in turn, so kiosk content inside kiosk content
            // is also fetched.
            return fetchAsset(assets.currentAssetId)
                    .map(a -> attachKioskAsset(assets, a));
        } else if ("playlist".equals(assets.kioskPlayBackType) && !TextUtils.isEmpty(assets.currentPlaylistId)) {
            return fetchPlaylist(assets.currentPlaylistId)
                    .map(p -> attachKioskPlaylist(assets, p));
        }
        return Single.just(assets);
    }

    /**
     * Mutates and returns the outer asset so it can be used directly as a map function.
     */
    private static Assets attachKioskAsset(Assets target, Assets src) {
        target.kioskAsset = src;
        return target;
    }

    private static Assets attachKioskPlaylist(Assets target, Playlists src) {
        target.kioskPlaylist = src;
        return target;
    }

    private Single<Assets> resolveScreenZones(Assets assets) {
        // A null or empty zone list skips fetching; otherwise every zone is resolved, and any
        // single failure fails the whole asset.
        if (assets.screenZones != null && !assets.screenZones.isEmpty()) {
            return Observable.fromIterable(assets.screenZones)
                    .flatMapSingle(this::resolveZone)
                    .toList()
                    .map(zones -> keepAssetsWithZones(assets, zones));
        }
        return Single.just(assets);
    }

    /**
     * The attach methods change the Zone objects already held in screenZones, so the collected
     * list only marks completion.
     */
    private static Assets keepAssetsWithZones(Assets assets, List zones) {
        return assets;
    }

    private SingleSource<Zone> resolveZone(Zone zone) {
        // A zone whose type is neither asset nor playlist, or whose id is empty, is passed through
        // untouched.
        if ("asset".equals(zone.currentType) && !TextUtils.isEmpty(zone.currentAssetId)) {
            return fetchAsset(zone.currentAssetId)
                    .map(a -> attachZoneAsset(zone, a));
        } else if ("playlist".equals(zone.currentType) && !TextUtils.isEmpty(zone.currentPlaylistId)) {
            return fetchPlaylist(zone.currentPlaylistId)
                    .map(p -> attachZonePlaylist(zone, p));
        }
        return Single.just(zone);
    }

    private static Zone attachZoneAsset(Zone target, Assets src) {
        target.asset = src;
        return target;
    }

    private static Zone attachZonePlaylist(Zone target, Playlists src) {
        target.playlist = src;
        return target;
    }

    private Single<Assets> resolveAssetTriggers(Assets assets) {
        // Same pattern as the zones: a null or empty rule list returns the asset unchanged.
        if (assets.triggerRules != null && !assets.triggerRules.isEmpty()) {
            return Observable.fromIterable(assets.triggerRules)
                    .flatMapSingle(this::resolveRule)
                    .toList()
                    .map(rules -> keepAssets(assets, rules));
        }
        return Single.just(assets);
    }

    /**
     * Rules are changed in place by the attach methods, so the list itself is not needed.
     */
    private static Assets keepAssets(Assets assets, List rules) {
        return assets;
    }

    private SingleSource<TriggerRule> resolveRule(TriggerRule rule) {
        // Each rule's referenced asset or playlist is fetched and fully resolved before it is
        // attached.
        if ("asset".equals(rule.currentType) && !TextUtils.isEmpty(rule.currentAssetId)) {
            return fetchAsset(rule.currentAssetId)
                    .map(a -> attachRuleAsset(rule, a));
        } else if ("playlist".equals(rule.currentType) && !TextUtils.isEmpty(rule.currentPlaylistId)) {
            return fetchPlaylist(rule.currentPlaylistId)
                    .map(p -> attachRulePlaylist(rule, p));
        }
        return Single.just(rule);
    }

    private static TriggerRule attachRuleAsset(TriggerRule target, Assets src) {
        target.asset = src;
        return target;
    }

    private static TriggerRule attachRulePlaylist(TriggerRule target, Playlists src) {
        target.playlist = src;
        return target;
    }

    private SingleSource<Playlists> resolvePlaylistAssets(Playlists playlists) {
        // Every playlist item is resolved concurrently, and each item is changed in place.
        if (playlists.assets != null && !playlists.assets.isEmpty()) {
            return Observable.fromIterable(playlists.assets)
                    .flatMapSingle(this::resolveBasicAssets)
                    .toList()
                    .map(plAssets -> keepPlaylists(playlists, plAssets));
        }
        return Single.just(playlists);
    }

    /**
     * Unlike resolveAssets, there is no sensor or ai branch, so playlist items never have their
     * trigger rules resolved.
     */
    private SingleSource<Assets> resolveBasicAssets(Assets assets) {
        if (assets.isSplitScreen()) {
            return resolveScreenZones(assets);
        }
        if ("interactiveKiosk".equals(assets.mAppType)) {
            return resolveKioskAsset(assets);
        }
        return Single.just(assets);
    }

    /**
     * The resolved items are the same objects held in playlists.assets, so the playlist is
     * returned as is.
     */
    private static Playlists keepPlaylists(Playlists playlists, List plAssets) {
        return playlists;
    }

    /**
     * Gives the log lines short identifiers: a null input gives "null", and a null hash gives "?".
     */
    static String shortHash(String value) {
        if (value == null)
            return "null";
        String hash = DeviceUtils.hashOf(value);
        if (hash == null)
            return "?";
        // A 64-character hash is cut to its first 12 characters, while an 8-character hash is kept
        // whole.
        return hash.substring(0, Math.min(12, hash.length()));
    }
}
