package pager;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.settings.AppPreferences;

import com.melrizo.player.view.display.DisplayViewModel;
import com.melrizo.player.vo.DisplayData;

import repository.AutoUpdateRepository;
import scheduler.SchedulerProvider;

/**
 * Builds the DisplayViewModel for one display with its data and flags.
 */
public class DisplayViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final Context context;
    private final SchedulerProvider schedulers;
    private final AutoUpdateRepository repository;
    private final AppPreferences preferences;
    private final DisplayData displayData;
    private final boolean firstLoad;
    private final boolean active;

    public DisplayViewModelFactory(Context context, SchedulerProvider schedulers, AutoUpdateRepository repository,
                                   AppPreferences preferences, DisplayData displayData, boolean firstLoad, boolean active) {
        this.context = context;
        this.schedulers = schedulers;
        this.repository = repository;
        this.preferences = preferences;
        this.displayData = displayData;
        this.firstLoad = firstLoad;
        this.active = active;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return modelClass.cast(new DisplayViewModel(context, schedulers, repository, preferences, displayData, firstLoad, active));
    }
}
