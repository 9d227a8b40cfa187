/*
 * Creates the main screen's view model scoped to the MainActivity it is built with.
 * createViewModel wraps the graph's collaborators and the activity's own event bridge in a
 * MainViewModelFactory, then asks the AndroidX ViewModelProviders for the activity's
 * MainViewModel. The factory only runs when the activity has no stored instance yet.
 */
package app.main.di;

import app.socket.Logger;

import android.content.Context;

import androidx.lifecycle.ViewModelProviders;

import app.settings.AppPreferences;
import app.settings.AppSettings;

import app.health.HealthReporter;

import app.mdm.DeviceControl;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.util.StatusProvider;
import com.melrizo.player.util.FileStorage;
import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.view.main.MainViewModel;

import scheduler.SchedulerProvider;

import repository.AutoUpdateRepository;

import player.PlayerRepository;

import repository.Repository;

public class MainViewModelModule {

    /**
     * The activity both supplies receiverRegistry for the factory and acts as the lifecycle owner
     * that the returned view model is tied to.
     */
    private final MainActivity activity;

    public MainViewModelModule(MainActivity activity) {
        this.activity = activity;
    }

    MainViewModel createViewModel(Context context, SchedulerProvider schedulerProvider,
                                  AutoUpdateRepository autoUpdateRepository,
                                  AppSettings appSettings,
                                  RequestProxy requestProxy,
                                  PlayerRepository playerRepository,
                                  AppPreferences appPreferences,
                                  FileStorage fileStorage,
                                  StatusProvider networkMonitor,
                                  Logger logger,
                                  Repository statusRepository,
                                  HealthReporter featureFlags,
                                  DeviceControl playerRegistry) {
        // activity.receiverRegistry is read here at creation time, so the activity must have set
        // it before the view model is first requested.
        MainViewModelFactory factory = new MainViewModelFactory(context, schedulerProvider,
                autoUpdateRepository,
                appSettings, requestProxy,
                playerRepository, appPreferences, fileStorage,
                networkMonitor, logger, statusRepository, activity.receiverRegistry,
                featureFlags, playerRegistry);
        // ViewModelProviders returns the instance already stored for this activity if one exists,
        // for example after a configuration change, and only then ignores the new factory;
        // otherwise the factory constructs it.
        return ViewModelProviders.of(activity, factory).get(MainViewModel.class);
    }
}
