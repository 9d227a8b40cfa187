/*
 * Tracks the most recently created activity and reacts to lifecycle changes only for that one,
 * calling the subclass hooks when it is a MainActivity. onActivityCreated replaces the tracked
 * activity, onActivityStarted and onActivityStopped flip activityStarted, and onActivityDestroyed
 * clears the reference and sets activityDestroyed. Callers read the public flags directly.
 */
package app.health;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.melrizo.player.view.main.MainActivity;

/** 마지막으로 생성된 액티비티를 추적하고, 그것이 MainActivity 일 때 start/stop 을 알린다. */
public abstract class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

    public Activity currentActivity;
    public boolean activityStarted;
    public boolean activityDestroyed;

    public abstract void onMainActivityStarted();
    public abstract void onMainActivityStopped();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        currentActivity = activity;
        activityDestroyed = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Events for any other activity are ignored. Once a second activity is created it becomes
        // current, so a later stop of the earlier MainActivity neither clears activityStarted nor
        // calls onMainActivityStopped.
        if (activity == currentActivity) {
            activityStarted = true;
            if (activity instanceof MainActivity) {
                onMainActivityStarted();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Unused
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Unused
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == currentActivity) {
            activityStarted = false;
            if (activity instanceof MainActivity) {
                onMainActivityStopped();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Unused
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
            activityDestroyed = true;
        }
    }
}
