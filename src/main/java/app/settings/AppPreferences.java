/*
 * Keeps the app's persistent settings in one private SharedPreferences file and exposes each
 * setting as a typed getter/setter pair, with a default that applies when the key has never been
 * written. Most defaults are constants, but a few are read from app boolean resources or device
 * checks each time the getter runs, so they can differ between devices until a value is stored.
 * The device JSON string is also mirrored into an RxJava BehaviorSubject: the constructor seeds it
 * from storage, and the change listener pushes a fresh copy whenever that key is written. Writes
 * use apply() except the provisioning value, which uses commit().
 */
package app.settings;

import app.health.BoolResources;

import io.reactivex.Observable;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.view.main.Rotation;

import io.reactivex.subjects.BehaviorSubject;

import java.util.Map;

/**
 * Implements the change listener only so that writes to the device key can be forwarded to
 * deviceModel; every other key changes without any notification from this class.
 */
public class AppPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These strings are the keys actually stored on disk, so renaming a value here orphans
     * whatever earlier runs saved under the old name. The key names' prefixes are inconsistent,
     * but they must stay as written.
     */
    private static final String PREF_KEY_DEVICE_CONFIG = "PREF_KEY_DEVICE_CONFIG";
    private static final String PREF_KEY_SERVER_CONFIG = "PREF_KEY_SERVER_CONFIG";
    private static final String PREF_KEY_SOCKET_SERVER_CONFIG = "PREF_KEY_SOCKET_SERVER_CONFIG";
    private static final String PREF_KEY_FIRST_TIME = "PREF_KEY_FIRST_TIME";
    private static final String PREF_KEY_MASTER_PASSWORD = "PREF_KEY_MASTER_PASSWORD";
    private static final String PREF_KEY_REQUIRE_GESTURE = "PREF_KEY_REQUIRE_GESTURE";
    private static final String PREF_KEY_ROTATION = "PREF_KEY_ROTATION";
    private static final String PREF_KEY_UUID = "PREF_KEY_UUID";
    private static final String PREF_KEY_ACCESS_CODE = "PREF_KEY_ACCESS_CODE";
    private static final String PREF_KEY_AUDIO_OUTPUT = "PREF_KEY_AUDIO_OUTPUT";
    private static final String PREF_KEY_KEEP_ON_TOP = "PREF_KEY_KEEP_ON_TOP";
    private static final String PREF_KEY_KEEP_ON_TOP_TIMEOUT = "PREF_KEY_KEEP_ON_TOP_TIMEOUT";
    private static final String PREF_KEY_FORCE_RESTART_DURATION = "PREF_KEY_FORCE_RESTART_DURATION";
    private static final String PREF_KEY_DAY_LAST_CHECK = "PREF_KEY_DAY_LAST_CHECK";
    private static final String PREF_KEY_DAY_LAST_CHECK_CALL = "PREF_KEY_DAY_LAST_CHECK_CALL";
    private static final String PREF_KEY_DAY_LAST_HEARTBEAT_CALL = "PREF_KEY_DAY_LAST_HEARTBEAT_CALL";
    private static final String PREF_KEY_DAY_LAST_HEARTBEAT = "PREF_KEY_DAY_LAST_HEARTBEAT";
    private static final String PREF_KEY_VIDEO_RELOAD = "PREF_KEY_VIDEO_RELOAD";
    private static final String PREF_KEY_VIDEO_RENDER_MODE = "PREF_KEY_VIDEO_RENDER_MODE";
    private static final String PREF_KEY_VIDEO_TYPE = "PREF_KEY_VIDEO_TYPE";
    private static final String PREF_KEY_DEVICE_REQUEST = "PREF_KEY_DEVICE_REQUEST";
    private static final String PREF_KEY_AUTO_START = "PREF_KEY_AUTO_START";
    private static final String PREF_KEY_AUTO_UPDATE = "PREF_KEY_AUTO_UPDATE";
    private static final String PREF_KEY_DAY_RESTART_HOUR = "PREF_KEY_DAY_RESTART_HOUR";
    private static final String PREF_KEY_WEBVIEW_EXPERIMENTAL = "PREF_KEY_WEBVIEW_EXPERIMENTAL";
    private static final String PREF_KEY_WEB_EMBED_LINK = "PREF_KEY_WEB_EMBED_LINK";
    private static final String PREF_KEY_SIMULATE_TOUCH = "PREF_KEY_SIMULATE_TOUCH";
    private static final String PREF_KEY_DEBUG_MODE = "PREF_KEY_DEBUG_MODE";
    private static final String PREF_KEY_AUTO_RECOVER = "PREF_KEY_AUTO_RECOVER";
    private static final String PREF_KEY_KEEP_AWAKE = "PREF_KEY_KEEP_AWAKE";
    private static final String PREF_KEY_BACKGROUND_MUSIC = "PREF_KEY_BACKGROUND_MUSIC";
    private static final String PREF_BACKGROUND_MUSIC_PRIORITY = "PREF_BACKGROUND_MUSIC_PRIORITY";

    private static final String PREF_KEY_GOOGLE_TREND_LOADED = "PREF_KEY_GOOGLE_TREND_LOADED";

    private static final String PREF_KEY_SYNC_PLAY_SERVER = "PREF_KEY_SYNC_PLAY_SERVER";
    private static final String PREF_KEY_SYNC_PLAY_ALERT = "PREF_KEY_SYNC_PLAY_ALERT";
    private static final String PREF_KEY_SYNC_PLAY_TIME = "PREF_KEY_SYNC_PLAY_TIME";

    private static final String PREF_KEY_ALARM = "PREF_KEY_ALARM";
    private static final String PREF_KEY_ALARM_TIME = "PREF_KEY_ALARM_TIME";

    private static final String PREF_KEY_SENSOR_ASSET = "PREF_KEY_SENSOR_ASSET";

    private static final String PREF_KEY_AI_ASSET = "PREF_KEY_AI_ASSET";

    private static final String PREF_KEY_AI_PREVIEW = "PREF_KEY_AI_PREVIEW";

    private static final String PREF_KEY_IS_ESPER = "PREF_KEY_IS_ESPER";

    private static final String PREF_KEY_DEVICE_V5 = "PREF_KEY_DEVICE_V5";

    private static final String PREF_SERVER_CONFIG_TYPE = "PREF_SERVER_CONFIG_TYPE";

    private static final String PREF_SHOW_DOWNLOADING = "PREF_SHOW_DOWNLOADING";

    private static final String PREF_OFFLINE_INDICATOR = "PREF_OFFLINE_INDICATOR";
    private static final String PREF_KEY_SLIDE_DURATION = "PREF_KEY_SLIDE_DURATION";

    private static final String PREF_PROVISIONING_PROCESSING = "PREF_PROVISIONING_PROCESSING";

    private static final String PREF_KEY_API_TIMEOUT = "PREF_KEY_API_TIMEOUT";
    private static final String PREF_CUSTOM_API_URL = "PREF_CUSTOM_API_URL";
    private static final String PREF_KEY_STANDALONE_MODE = "PREF_KEY_STANDALONE_MODE";

    private static final String PREF_KEY_SHOW_OOS_TOAST = "PREF_KEY_SHOW_OOS_TOAST";
    /**
     * Single backing store for every accessor; all reads go straight to it, so the value returned
     * is always whatever was last written, including by another instance of this class.
     */
    private final SharedPreferences preferences;
    /**
     * Holds the latest PREF_KEY_DEVICE_V5 string; a BehaviorSubject replays its current value to
     * each new subscriber, so late subscribers still get the device data immediately.
     */
    private final BehaviorSubject<String> deviceModel;

    public AppPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app; every AppPreferences instance
        // opens the same "PREF_KEY_CONFIG" file.
        preferences = context.getSharedPreferences("PREF_KEY_CONFIG", Context.MODE_PRIVATE);
        // Seeded before the listener is registered, so the subject always has a value: the stored
        // string, or "{}" if nothing has been saved yet.
        deviceModel = BehaviorSubject.createDefault(getDeviceV5());
        // Android holds registered change listeners only weakly, so device updates stop reaching
        // deviceModel if this instance is no longer referenced anywhere.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void setStandaloneMode(boolean enabled) {
        // apply() updates the in-memory map at once and writes to disk in the background, so the
        // matching getter sees the new value immediately even before it is persisted.
        preferences.edit().putBoolean(PREF_KEY_STANDALONE_MODE, enabled).apply();
    }

    public boolean isStandaloneMode() {
        return preferences.getBoolean(PREF_KEY_STANDALONE_MODE, false);
    }

    public void setProvisioningProcessing(String process) {
        // Unlike the other setters, commit() writes synchronously on the calling thread, so the
        // value is on disk before this returns; avoid calling it from the UI thread in a tight
        // loop.
        preferences.edit().putString(PREF_PROVISIONING_PROCESSING, process).commit();
    }

    public String getProvisioningProcessing() {
        // Returns null when no provisioning step has been recorded.
        return preferences.getString(PREF_PROVISIONING_PROCESSING, null);
    }

    public void setSlideDuration(long duration) {
        preferences.edit().putLong(PREF_KEY_SLIDE_DURATION, duration).apply();
    }

    public long getSlideDuration() {
        // Falls back to 1200 when no duration has been saved; the unit is whatever callers pass to
        // the setter.
        return preferences.getLong(PREF_KEY_SLIDE_DURATION, 1200);
    }

    public void setOfflineIndicator(boolean enable) {
        preferences.edit().putBoolean(PREF_OFFLINE_INDICATOR, enable).apply();
    }

    public boolean isOfflineIndicator() {
        // The default is looked up from resources on every call through the App singleton, so App
        // must be initialised before this is read. Once a value has been stored, the resource
        // value is no longer consulted.
        return preferences.getBoolean(PREF_OFFLINE_INDICATOR, App.getInstance().getApplicationContext().getResources().getBoolean(BoolResources.offline_indicator));
    }

    public void setShowDownloading(boolean show) {
        preferences.edit().putBoolean(PREF_SHOW_DOWNLOADING, show).apply();
    }

    public boolean isShowDownloading() {
        return preferences.getBoolean(PREF_SHOW_DOWNLOADING, true);
    }

    public void setShowOosToast(boolean show) {
        preferences.edit().putBoolean(PREF_KEY_SHOW_OOS_TOAST, show).apply();
    }

    public boolean isShowOosToast() {
        return preferences.getBoolean(PREF_KEY_SHOW_OOS_TOAST, true);
    }

    public void setServerConfigType(int type) {
        preferences.edit().putInt(PREF_SERVER_CONFIG_TYPE, type).apply();
    }

    public int getServerConfigType() {
        // Returns 0 when no type has been chosen.
        return preferences.getInt(PREF_SERVER_CONFIG_TYPE, 0);
    }

    public void setDeviceV5(String deviceStr) {
        // Writing this key triggers onSharedPreferenceChanged, which pushes the new string into
        // deviceModel for subscribers of getDeviceInfo.
        preferences.edit().putString(PREF_KEY_DEVICE_V5, deviceStr).apply();
    }

    public String getDeviceV5() {
        // Returns the string "{}" rather than null when nothing is stored, the same fallback used
        // to seed deviceModel.
        return preferences.getString(PREF_KEY_DEVICE_V5, "{}");
    }

    public boolean isEsper() {
        // Only read here, with false as the default when the flag has never been written.
        return preferences.getBoolean(PREF_KEY_IS_ESPER, false);
    }

    public void setApiTimeout(int timeout) {
        preferences.edit().putInt(PREF_KEY_API_TIMEOUT, timeout).apply();
    }

    public int getApiTimeout() {
        // Returns 0 when no timeout has been set; how callers treat 0 is decided outside this
        // class.
        return preferences.getInt(PREF_KEY_API_TIMEOUT, 0);
    }

    public void setCustomApiUrl(String url) {
        preferences.edit().putString(PREF_CUSTOM_API_URL, url).apply();
    }

    public String getCustomApiUrl() {
        // The empty-string default lets callers test isEmpty() without a null check.
        return preferences.getString(PREF_CUSTOM_API_URL, "");
    }

    public boolean isAiPreview() {
        return preferences.getBoolean(PREF_KEY_AI_PREVIEW, false);
    }

    public void setAiPreview(boolean enabled) {
        preferences.edit().putBoolean(PREF_KEY_AI_PREVIEW, enabled).apply();
    }

    public String getAiAsset() {
        return preferences.getString(PREF_KEY_AI_ASSET, null);
    }

    public void setAiAsset(String asset) {
        preferences.edit().putString(PREF_KEY_AI_ASSET, asset).apply();
    }

    public String getSensorAsset() {
        return preferences.getString(PREF_KEY_SENSOR_ASSET, null);
    }

    public void setSensorAsset(String asset) {
        preferences.edit().putString(PREF_KEY_SENSOR_ASSET, asset).apply();
    }

    public boolean isDebugMode() {
        return preferences.getBoolean(PREF_KEY_DEBUG_MODE, false);
    }

    public void setDebugMode(boolean enabled) {
        preferences.edit().putBoolean(PREF_KEY_DEBUG_MODE, enabled).apply();
    }

    public String getDeviceConfig() {
        // Defaults to "{}" rather than null, like the other JSON-like strings here.
        return preferences.getString(PREF_KEY_DEVICE_CONFIG, "{}");
    }

    public void setDeviceConfig(String config) {
        preferences.edit().putString(PREF_KEY_DEVICE_CONFIG, config).apply();
    }

    public boolean isAlarm() {
        return preferences.getBoolean(PREF_KEY_ALARM, false);
    }

    public void setAlarm(boolean enable) {
        preferences.edit().putBoolean(PREF_KEY_ALARM, enable).apply();
    }

    public String getAlarmTime() {
        // Defaults to "0:0" when no alarm time has been saved.
        return preferences.getString(PREF_KEY_ALARM_TIME, "0:0");
    }

    public void setAlarmTime(String time) {
        preferences.edit().putString(PREF_KEY_ALARM_TIME, time).apply();
    }

    public Observable<String> getDeviceInfo() {
        // Exposed as an Observable so callers can subscribe but cannot push values into the
        // subject themselves.
        return deviceModel;
    }

    public String getDeviceJson() {
        // Reads the subject's cached value, not the store. It matches getDeviceV5() once the
        // change listener has run after a write.
        return deviceModel.getValue();
    }

    public boolean isGoogleTrendLoaded() {
        return preferences.getBoolean(PREF_KEY_GOOGLE_TREND_LOADED, false);
    }

    public void setGoogleTrendLoaded(boolean loaded) {
        preferences.edit().putBoolean(PREF_KEY_GOOGLE_TREND_LOADED, loaded).apply();
    }

    public String getSyncPlayServer() {
        return preferences.getString(PREF_KEY_SYNC_PLAY_SERVER, null);
    }

    public void setSyncPlayServer(String config) {
        preferences.edit().putString(PREF_KEY_SYNC_PLAY_SERVER, config).apply();
    }

    public boolean isSyncPlayAlert() {
        // Defaults to true, so alerts are on until explicitly disabled.
        return preferences.getBoolean(PREF_KEY_SYNC_PLAY_ALERT, true);
    }

    public void setSyncPlayAlert(boolean enable) {
        preferences.edit().putBoolean(PREF_KEY_SYNC_PLAY_ALERT, enable).apply();
    }

    public int getSyncPlayTime() {
        return preferences.getInt(PREF_KEY_SYNC_PLAY_TIME, 0);
    }

    public void setSyncPlayTime(int time) {
        preferences.edit().putInt(PREF_KEY_SYNC_PLAY_TIME, time).apply();
    }

    public String getForceRestartDuration() {
        return preferences.getString(PREF_KEY_FORCE_RESTART_DURATION, null);
    }

    public void setForceRestartDuration(String duration) {
        preferences.edit().putString(PREF_KEY_FORCE_RESTART_DURATION, duration).apply();
    }

    public String getBackgroundMusic() {
        return preferences.getString(PREF_KEY_BACKGROUND_MUSIC, null);
    }

    public void setBackgroundMusic(String backgroundMusic) {
        preferences.edit().putString(PREF_KEY_BACKGROUND_MUSIC, backgroundMusic).apply();
    }

    public boolean isBackgroundMusicPriority() {
        // Read-only in this class, with false as the default.
        return preferences.getBoolean(PREF_BACKGROUND_MUSIC_PRIORITY, false);
    }

    public void setDayLastCheck(long timeInMillis) {
        preferences.edit().putLong(PREF_KEY_DAY_LAST_CHECK, timeInMillis).apply();
    }

    public long getDayLastCheck() {
        // Returns 0 when no check has ever been recorded. This and the three timestamps below
        // store whatever millisecond value callers pass in.
        return preferences.getLong(PREF_KEY_DAY_LAST_CHECK, 0);
    }

    public void setDayLastCheckCall(long timeInMillis) {
        preferences.edit().putLong(PREF_KEY_DAY_LAST_CHECK_CALL, timeInMillis).apply();
    }

    public long getDayLastCheckCall() {
        return preferences.getLong(PREF_KEY_DAY_LAST_CHECK_CALL, 0);
    }

    public void setDayLastHeartbeatCall(long timeInMillis) {
        preferences.edit().putLong(PREF_KEY_DAY_LAST_HEARTBEAT_CALL, timeInMillis).apply();
    }

    public long getDayLastHeartbeatCall() {
        return preferences.getLong(PREF_KEY_DAY_LAST_HEARTBEAT_CALL, 0);
    }

    public void setDayLastHeartbeat(long timeInMillis) {
        preferences.edit().putLong(PREF_KEY_DAY_LAST_HEARTBEAT, timeInMillis).apply();
    }

    public long getDayLastHeartbeat() {
        return preferences.getLong(PREF_KEY_DAY_LAST_HEARTBEAT, 0);
    }

    public void setWebEmbedLink(boolean useWebEmbed) {
        preferences.edit().putBoolean(PREF_KEY_WEB_EMBED_LINK, useWebEmbed).apply();
    }

    public boolean isWebEmbedLink() {
        // Defaults to true, unlike most boolean flags here.
        return preferences.getBoolean(PREF_KEY_WEB_EMBED_LINK, true);
    }

    public void setWebviewExperimental(boolean experimental) {
        preferences.edit().putBoolean(PREF_KEY_WEBVIEW_EXPERIMENTAL, experimental).apply();
    }

    public boolean isWebviewExperimental() {
        return preferences.getBoolean(PREF_KEY_WEBVIEW_EXPERIMENTAL, false);
    }

    public void setSimulateTouch(boolean useSimulateTouch) {
        preferences.edit().putBoolean(PREF_KEY_SIMULATE_TOUCH, useSimulateTouch).apply();
    }

    public boolean isSimulateTouch() {
        return preferences.getBoolean(PREF_KEY_SIMULATE_TOUCH, false);
    }

    public String getDayRestartHour() {
        return preferences.getString(PREF_KEY_DAY_RESTART_HOUR, null);
    }

    public void setDayRestartHour(String dayRestartHour) {
        preferences.edit().putString(PREF_KEY_DAY_RESTART_HOUR, dayRestartHour).apply();
    }

    public String getAutoUpdate() {
        return preferences.getString(PREF_KEY_AUTO_UPDATE, null);
    }

    public void setAutoUpdate(String autoUpdate) {
        preferences.edit().putString(PREF_KEY_AUTO_UPDATE, autoUpdate).apply();
    }

    public boolean isAutoStart() {
        // Like isOfflineIndicator, the default comes from a boolean resource, read on every call
        // until a value is stored.
        return preferences.getBoolean(PREF_KEY_AUTO_START, App.getInstance().getApplicationContext().getResources().getBoolean(BoolResources.auto_start));
    }

    public void setAutoStart(boolean autoStart) {
        preferences.edit().putBoolean(PREF_KEY_AUTO_START, autoStart).apply();
    }

    public void setDeviceRequest(String request) {
        preferences.edit().putString(PREF_KEY_DEVICE_REQUEST, request).apply();
    }

    public String getDeviceRequest() {
        // Returns "{}" when no request has been stored.
        return preferences.getString(PREF_KEY_DEVICE_REQUEST, "{}");
    }

    public void setRequireGesture(boolean require) {
        preferences.edit().putBoolean(PREF_KEY_REQUIRE_GESTURE, require).apply();
    }

    public boolean isRequireGesture() {
        return preferences.getBoolean(PREF_KEY_REQUIRE_GESTURE, false);
    }

    public int getVideoReload() {
        return preferences.getInt(PREF_KEY_VIDEO_RELOAD, 0);
    }

    public void setVideoReload(int reload) {
        preferences.edit().putInt(PREF_KEY_VIDEO_RELOAD, reload).apply();
    }

    public VideoRenderMode getVideoRenderMode() {
        // The newer string key takes precedence; an empty string is treated the same as absent.
        String value = preferences.getString(PREF_KEY_VIDEO_RENDER_MODE, null);
        if (value != null && !value.isEmpty()) {
            return VideoRenderMode.fromName(value);
        }

        // Fall back to the older boolean video type setting
        if (preferences.contains(PREF_KEY_VIDEO_TYPE)) {
            boolean isSurfaceView = preferences.getBoolean(PREF_KEY_VIDEO_TYPE, true);
            return isSurfaceView ? VideoRenderMode.SURFACE_VIEW : VideoRenderMode.TEXTURE_VIEW;
        }

        return VideoRenderMode.DEFAULT;
    }

    public void setVideoRenderMode(VideoRenderMode mode) {
        // Stores the enum constant's name(), which getVideoRenderMode hands back to fromName.
        // After this write the legacy boolean key is never consulted again, because the string key
        // is checked first.
        preferences.edit().putString(PREF_KEY_VIDEO_RENDER_MODE, mode.name()).apply();
    }

    public boolean isKeepAwake() {
        // The default is computed from DeviceCapabilities on each read, so it follows the device
        // until a value is saved.
        return preferences.getBoolean(PREF_KEY_KEEP_AWAKE, DeviceCapabilities.shouldUseTvWorkaround());
    }

    public void setKeepAwake(boolean enable) {
        preferences.edit().putBoolean(PREF_KEY_KEEP_AWAKE, enable).apply();
    }

    public boolean isKeepOnTop() {
        return preferences.getBoolean(PREF_KEY_KEEP_ON_TOP, App.getInstance().getApplicationContext().getResources().getBoolean(BoolResources.keep_on_top));
    }

    public void setKeepOnTop(boolean enable) {
        preferences.edit().putBoolean(PREF_KEY_KEEP_ON_TOP, enable).apply();
    }

    public int getKeepOnTopTimeout() {
        // Defaults to 2 when never set.
        return preferences.getInt(PREF_KEY_KEEP_ON_TOP_TIMEOUT, 2);
    }

    public void setKeepOnTopTimeout(int timeout) {
        preferences.edit().putInt(PREF_KEY_KEEP_ON_TOP_TIMEOUT, timeout).apply();
    }

    public boolean isAutoRecover() {
        // Defaults to true, so recovery is on unless turned off.
        return preferences.getBoolean(PREF_KEY_AUTO_RECOVER, true);
    }

    public void setAutoRecover(boolean recover) {
        preferences.edit().putBoolean(PREF_KEY_AUTO_RECOVER, recover).apply();
    }

    public void setAudioOutput(String audioOutput) {
        preferences.edit().putString(PREF_KEY_AUDIO_OUTPUT, audioOutput).apply();
    }

    public String getAudioOutput() {
        return preferences.getString(PREF_KEY_AUDIO_OUTPUT, null);
    }

    public String getMasterPassword() {
        // Returns an empty string rather than null when no password is stored.
        return preferences.getString(PREF_KEY_MASTER_PASSWORD, "");
    }

    public void setMasterPassword(String masterPassword) {
        preferences.edit().putString(PREF_KEY_MASTER_PASSWORD, masterPassword).apply();
    }

    public boolean isFirstTime() {
        // Defaults to false when the flag has never been written.
        return preferences.getBoolean(PREF_KEY_FIRST_TIME, false);
    }

    public void setFirstTime(boolean firstTime) {
        preferences.edit().putBoolean(PREF_KEY_FIRST_TIME, firstTime).apply();
    }

    public boolean isAccessCode() {
        // Resource-backed default, resolved on every read as in isOfflineIndicator.
        return preferences.getBoolean(PREF_KEY_ACCESS_CODE, App.getInstance().getApplicationContext().getResources().getBoolean(BoolResources.access_code));
    }

    public void setAccessCode(boolean enable) {
        preferences.edit().putBoolean(PREF_KEY_ACCESS_CODE, enable).apply();
    }

    public String getUuid() {
        // Returns null until a UUID has been stored; resetPreferences keeps this key.
        return preferences.getString(PREF_KEY_UUID, null);
    }

    public void setUuid(String uuid) {
        preferences.edit().putString(PREF_KEY_UUID, uuid).apply();
    }

    public String getRotation() {
        // Defaults to the value of Rotation.LANDSCAPE when no rotation is saved.
        return preferences.getString(PREF_KEY_ROTATION, Rotation.LANDSCAPE.value);
    }

    public void setRotation(String rotation) {
        preferences.edit().putString(PREF_KEY_ROTATION, rotation).apply();
    }

    public void resetPreferences() {
        // A single editor batches every removal, so all of them land together in one apply()
        // instead of one write per key.
        SharedPreferences.Editor editor = preferences.edit();
        // getAll() returns a snapshot, and the editor's removals take effect only on apply(), so
        // the loop is not iterating over a map that changes underneath it.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Only save UUID
            if (!PREF_KEY_UUID.equals(entry.getKey())) {
                // Removing PREF_KEY_DEVICE_V5 also fires the change listener, which sets
                // deviceModel back to "{}". Any getter whose key is removed here falls back to its
                // default afterwards.
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    public void clearServerConfig() {
        // The contains() check skips creating an editor and writing when there is nothing to
        // remove.
        if (preferences.contains(PREF_KEY_SERVER_CONFIG)) {
            preferences.edit().remove(PREF_KEY_SERVER_CONFIG).apply();
        }
    }

    public void clearSocketServerConfig() {
        // Same guard as clearServerConfig, applied to the socket server key.
        if (preferences.contains(PREF_KEY_SOCKET_SERVER_CONFIG)) {
            preferences.edit().remove(PREF_KEY_SOCKET_SERVER_CONFIG).apply();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Comparing from the constant side keeps this safe when the key passed in is null, which
        // Android can deliver when an editor clears the whole file.
        if ((PREF_KEY_DEVICE_V5).equals(key)) {
            // Re-reads through getDeviceV5() rather than using the parameter, so a removed key
            // becomes "{}" in the subject instead of null.
            deviceModel.onNext(getDeviceV5());
        }
    }
}
