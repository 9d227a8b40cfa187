/*
 * Declares the injection entry point for MainActivity and exposes the scheduler provider, context,
 * preferences, auto-update repository and main view model that this graph supplies.
 */
package app.main.di;

import android.content.Context;

import app.settings.AppPreferences;

import com.melrizo.player.view.main.MainActivity;
import com.melrizo.player.view.main.MainViewModel;

import scheduler.SchedulerProvider;

import repository.AutoUpdateRepository;

public interface MainComponent {

    void inject(MainActivity view);

    SchedulerProvider schedulerProvider();

    Context context();

    AppPreferences appPreferences();

    AutoUpdateRepository autoUpdateRepository();

    MainViewModel mainViewModel();
}
