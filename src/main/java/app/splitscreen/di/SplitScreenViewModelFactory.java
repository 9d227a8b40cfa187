/*
 * Builds SplitScreenViewModel instances with a context and a scheduler provider, which the default
 * no-argument factory cannot supply.
 */
package app.splitscreen.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.melrizo.player.view.splitscreen.SplitScreenViewModel;

import scheduler.SchedulerProvider;

public class SplitScreenViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final Context context;
    private final SchedulerProvider downloadManager;

    public SplitScreenViewModelFactory(Context context, SchedulerProvider downloadManager) {
        this.context = context;
        this.downloadManager = downloadManager;
    }

    /**
     * Returns a SplitScreenViewModel whatever class is requested; the fragment asks only for
     * SplitScreenViewModel.class.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        //noinspection unchecked
        return (T) new SplitScreenViewModel(context, downloadManager);
    }
}
