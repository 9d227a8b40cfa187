package app.splitscreen.di;

import android.content.Context;

import androidx.lifecycle.A_2;
import androidx.lifecycle.z_2;

import com.melrizo.player.view.splitscreen.SplitScreenViewModel;

import schedulers.SchedulerProvider;

public class SplitScreenViewModelFactory extends A_2.c_2 {
    private final Context context;
    private final SchedulerProvider downloadManager;

    public SplitScreenViewModelFactory(Context context, SchedulerProvider downloadManager) {
        this.context = context;
        this.downloadManager = downloadManager;
    }

    /**
     * Ignores modelClass and always returns a SplitScreenViewModel, so this factory only fits
     * requests for that class.
     */
    @Override
    public z_2 a(Class modelClass) {
        return new SplitScreenViewModel(context, downloadManager);
    }
}
