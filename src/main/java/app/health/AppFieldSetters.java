/*
 * Static helpers that inject dependencies into an App instance, each writing its one argument
 * straight into an App field with no null check or other logic. The target field name often
 * differs from both the setter name and the parameter type, so the pairing must be traced per
 * method. For example, setDeviceInfo stores an ApiKeys into app.dataSource. Because the helpers
 * are static, they act on any App without this abstract class ever being instantiated.
 */
package app.health;

import app.main.di.AnalyticsSink;

import repository.AutoUpdateRepository;

import repository.Repository;

import app.socket.Logger;
import app.socket.ServerSelector;

import playback.PlaybackTracker;

import app.mdm.MdmCommandHandler;

import com.melrizo.player.App;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.util.StatusProvider;
import com.melrizo.player.util.ApiKeys;
import com.melrizo.player.util.mdm.amazon.EmaServiceClient;
import com.melrizo.player.util.FileStorage;

import app.settings.AppPreferences;
import app.settings.AppSettings;
import app.playback2.SlideCacheManager;

import commands.CommandHandler;

import player.PlayerRepository;

import scheduler.SchedulerProvider;

/** App 의 의존성 필드를 채우는 setter 모음 */
public abstract class AppFieldSetters {

    /**
     * setEmaClient, setRequestProxy, setRestDataDomain and setPlayerController are the only
     * setters here whose target field matches their own name.
     */
    public static void setEmaClient(App app, EmaServiceClient emaClient) {
        app.emaClient = emaClient;
    }

    public static void setDeviceInfo(App app, ApiKeys deviceInfo) {
        app.dataSource = deviceInfo;
    }

    /**
     * The HealthReporter lands in app.appConfig, not in a field named after it.
     */
    public static void setHealthReporter(App app, HealthReporter healthReporter) {
        app.appConfig = healthReporter;
    }

    /**
     * The KeepTopMonitor is stored in app.sessionManager.
     */
    public static void setKeepTopMonitor(App app, KeepTopMonitor keepTopMonitor) {
        app.sessionManager = keepTopMonitor;
    }

    public static void setRepository(App app, Repository repository) {
        app.cacheManager = repository;
    }

    /**
     * A FileStorage goes into app.preferences, while setPreferences below writes a StatusProvider
     * into app.storageHelper, so the two names do not correspond.
     */
    public static void setSessionManager(App app, FileStorage sessionManager) {
        app.preferences = sessionManager;
    }

    public static void setMediaStore(App app, AutoUpdateRepository mediaStore) {
        app.sessionStore = mediaStore;
    }

    public static void setPlaybackStore(App app, SlideCacheManager playbackStore) {
        app.settingsRepository = playbackStore;
    }

    public static void setPlaybackTracker(App app, PlaybackTracker playbackTracker) {
        app.eventBus = playbackTracker;
    }

    public static void setPreferences(App app, StatusProvider preferences) {
        app.storageHelper = preferences;
    }

    public static void setSettings(App app, AppPreferences settings) {
        app.featureFlags = settings;
    }

    public static void setNetworkMonitor(App app, MdmCommandHandler networkMonitor) {
        app.timeSource = networkMonitor;
    }

    public static void setRequestProxy(App app, RequestProxy requestProxy) {
        app.requestProxy = requestProxy;
    }

    public static void setRestDataDomain(App app, RestDataDomain restDataDomain) {
        app.restDataDomain = restDataDomain;
    }

    /**
     * The SchedulerProvider is stored in app.clock.
     */
    public static void setSchedulerProvider(App app, SchedulerProvider schedulerProvider) {
        app.clock = schedulerProvider;
    }

    public static void setServerManager(App app, ServerSelector serverManager) {
        app.analyticsTracker = serverManager;
    }

    /**
     * The Logger parameter, named playerServiceController, is stored in app.updateScheduler.
     */
    public static void setPlayerServiceController(App app, Logger playerServiceController) {
        app.updateScheduler = playerServiceController;
    }

    public static void setPlayerService(App app, CommandHandler playerService) {
        app.serverClock = playerService;
    }

    public static void setPlayerController(App app, PlayerRepository playerController) {
        app.playerController = playerController;
    }

    /**
     * AppSettings goes into app.deviceInfo, whereas setDeviceInfo fills app.dataSource.
     */
    public static void setSettingsRepository(App app, AppSettings settingsRepository) {
        app.deviceInfo = settingsRepository;
    }

    /**
     * The AnalyticsSink is stored in app.networkClient.
     */
    public static void setAnalyticsClient(App app, AnalyticsSink analyticsClient) {
        app.networkClient = analyticsClient;
    }
}
