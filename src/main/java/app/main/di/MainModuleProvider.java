/*
 * Supplies the MainViewModel for the dependency graph by passing every collaborator through to
 * MainViewModelModule.createViewModel. The static method is the whole binding path, and a null
 * result is turned into an exception instead of being handed to injection sites.
 */
package app.main.di;

import app.socket.Logger;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Preconditions;

import app.settings.AppPreferences;
import app.settings.AppSettings;

import app.health.HealthReporter;

import app.mdm.DeviceControl;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.util.StatusProvider;
import com.melrizo.player.util.FileStorage;
import com.melrizo.player.view.main.MainViewModel;

import scheduler.SchedulerProvider;

import repository.AutoUpdateRepository;

import player.PlayerRepository;

import repository.Repository;

public abstract class MainModuleProvider implements Provider<MainViewModel> {
    public static MainViewModel provideMainViewModel(MainViewModelModule module, Context context, SchedulerProvider schedulerProvider, AutoUpdateRepository autoUpdateRepository, AppSettings appSettings, RequestProxy requestProxy, PlayerRepository playerRepository, AppPreferences appPreferences, FileStorage fileStorage, StatusProvider networkMonitor, Logger logger, Repository statusRepository, HealthReporter featureFlags, DeviceControl playerRegistry) {
        // Preconditions.checkNotNull throws a NullPointerException carrying this message when
        // createViewModel returns null, so the graph never hands out a null view model.
        return Preconditions.checkNotNull(module.createViewModel(context, schedulerProvider, autoUpdateRepository, appSettings, requestProxy, playerRepository, appPreferences, fileStorage, networkMonitor, logger, statusRepository, featureFlags, playerRegistry), "Cannot return null from a non-@Nullable @Provides method");
    }
}
