/*
 * Builds MainViewModel through the AndroidX ViewModelProvider mechanism. The constructor captures
 * every collaborator the view model needs, and create passes them on unchanged, in the same order,
 * to the MainViewModel constructor. It holds no other state, so one instance can serve repeated
 * create calls, each of which produces a fresh view model from the same dependencies.
 */
package app.main.di;

import app.socket.Logger;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.settings.AppPreferences;
import app.settings.AppSettings;

import app.health.HealthReporter;

import app.mdm.DeviceControl;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.util.StatusProvider;
import com.melrizo.player.util.FileStorage;
import com.melrizo.player.util.KioskEventBridge;
import com.melrizo.player.view.main.MainViewModel;

import scheduler.SchedulerProvider;

import repository.AutoUpdateRepository;

import player.PlayerRepository;

import repository.Repository;

/**
 * Holds its collaborators only as references; it does not build any of them and keeps no state
 * between create calls.
 */
public class MainViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final Context context;
    /**
     * Typed as SchedulerProvider despite its name; create passes it as the view model's second
     * constructor argument.
     */
    private final SchedulerProvider deviceRepository;
    private final AutoUpdateRepository autoUpdateRepository;
    private final AppSettings appSettings;
    private final RequestProxy requestProxy;
    private final PlayerRepository playerRepository;
    private final AppPreferences playerSettings;
    private final FileStorage fileStorage;
    private final StatusProvider networkMonitor;
    private final Logger logger;
    private final Repository statusRepository;
    /**
     * The only dependency here that MainViewModelModule takes from the activity rather than from
     * the graph.
     */
    private final KioskEventBridge deviceInfoProvider;
    private final HealthReporter featureFlags;
    private final DeviceControl playerRegistry;

    public MainViewModelFactory(Context context, SchedulerProvider deviceRepository,
                                AutoUpdateRepository autoUpdateRepository,
                                AppSettings appSettings,
                                RequestProxy requestProxy,
                                PlayerRepository playerRepository,
                                AppPreferences playerSettings,
                                FileStorage fileStorage,
                                StatusProvider networkMonitor,
                                Logger logger,
                                Repository statusRepository,
                                KioskEventBridge deviceInfoProvider,
                                HealthReporter featureFlags,
                                DeviceControl playerRegistry) {
        this.context = context;
        this.deviceRepository = deviceRepository;
        this.autoUpdateRepository = autoUpdateRepository;
        this.appSettings = appSettings;
        this.requestProxy = requestProxy;
        this.playerRepository = playerRepository;
        this.playerSettings = playerSettings;
        this.fileStorage = fileStorage;
        this.networkMonitor = networkMonitor;
        this.logger = logger;
        this.statusRepository = statusRepository;
        this.deviceInfoProvider = deviceInfoProvider;
        this.featureFlags = featureFlags;
        this.playerRegistry = playerRegistry;
    }

    /**
     * modelClass is never consulted: every call builds a MainViewModel and casts it to T without a
     * check, so this factory may only be asked for MainViewModel. A request for any other class
     * yields an object of the wrong type for the caller.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        //noinspection unchecked
        return (T) new MainViewModel(context, deviceRepository, autoUpdateRepository,
                appSettings, requestProxy,
                playerRepository, playerSettings, fileStorage,
                networkMonitor, logger, statusRepository, deviceInfoProvider, featureFlags, playerRegistry);
    }
}
