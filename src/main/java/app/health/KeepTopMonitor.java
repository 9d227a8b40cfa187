/*
 * Brings the player back to the front: when the tracked MainActivity stops, a one-shot RxJava
 * timer is armed, and if the conditions still hold when it fires, the app is raised and
 * relaunched. start registers a screen on/off receiver and an ActivityWatcher. The watcher's stop
 * hook arms the timer and cancels recovery; its start hook clears any user exit, cancels the timer
 * and re-arms recovery per the auto-recover setting. setUserExit lets callers suppress or delay
 * the next return, and stop undoes what start registered, so start must run first.
 */
package app.health;

import io.reactivex.Completable;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.reactivex.disposables.Disposable;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.crash.AppRecoverManager;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.vo.UserExitType;

import app.settings.AppPreferences;
import receiver.ScreenStateReceiver;
import scheduler.SchedulerProvider;

import java.util.concurrent.TimeUnit;

/**
 * 메인 액티비티가 백그라운드로 가면 설정된 지연 뒤 앱을 다시 앞으로 가져오고,
 * 포그라운드/백그라운드 전환에 맞춰 복구 예약을 켜고 끈다.
 */
public class KeepTopMonitor {

    private final ActivityWatcher lifecycleWatcher;
    private ScreenStateReceiver screenReceiver;
    private Disposable keepTopTimer;

    private final Application application;
    private final AppPreferences settings;
    private final SchedulerProvider scheduler;

    // 사용자 종료 유형
    private UserExitType userExitType = UserExitType.NONE;

    /**
     * Delay for the next armed timer in seconds; zero means the keep-on-top timeout preference is
     * used instead.
     */
    private int pendingDelaySec;

    public KeepTopMonitor(App app, AppPreferences settings, SchedulerProvider scheduler) {
        this.application = app;
        this.settings = settings;
        this.scheduler = scheduler;

        lifecycleWatcher = new ActivityWatcher() {
            @Override
            public void onMainActivityStarted() {
                AppLog.log(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "foreground");
                onForegroundResume();
            }

            @Override
            public void onMainActivityStopped() {
                AppLog.log(Tag.ASSIGN, LogEvent.UI_BIND,
                        "ev", "background",
                        "userExit", String.valueOf(userExitType),
                        "keepTop", settings.isKeepOnTop() ? "1" : "0");
                armKeepTop();
            }
        };
    }

    public void start() {
        // Setup screen receiver
        screenReceiver = new ScreenStateReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        application.registerReceiver(screenReceiver, intentFilter);

        // Setup lifecycle watcher
        application.registerActivityLifecycleCallbacks(lifecycleWatcher);
    }

    public UserExitType currentUserExitType() { return userExitType; }

    public boolean isActivityDestroyed() {
        return lifecycleWatcher.activityDestroyed;
    }

    public boolean isActivityStopped() {
        return !lifecycleWatcher.activityStarted;
    }

    public boolean isUserExit() {
        return userExitType.isUserExit();
    }

    public void setUserExit(UserExitType type, int delaySec) {
        // While START_3RD_PARTY is set, every later setUserExit call, including setUserExitType,
        // is ignored; only onForegroundResume resets it to NONE.
        if (userExitType == UserExitType.START_3RD_PARTY) {
            // 서드파티 앱을 실행한 상태에서는 변경하지 않는다
        } else {
            userExitType = type;
            pendingDelaySec = delaySec;
        }
    }

    public void setUserExitType(UserExitType type) {
        setUserExit(type, 0);
    }

    public void cancelKeepTop() {
        if (keepTopTimer != null) {
            keepTopTimer.dispose();
            keepTopTimer = null;
        }
    }

    private void armKeepTop() {
        scheduleKeepTop();
        setRecoveryEnabled(false);
    }

    private void onForegroundResume() {
        // Returning to the foreground clears the exit state, so a user exit or custom delay
        // applies to one background period only.
        userExitType = UserExitType.NONE;
        pendingDelaySec = 0;
        cancelKeepTop();
        setRecoveryEnabled(settings.isAutoRecover());
    }

    private boolean canKeepTop() {
        // screenReceiver is assigned in start before the watcher is registered, so lifecycle
        // callbacks and timers cannot reach this check earlier.
        return screenReceiver.screenOn
                && !isUserExit()
                && settings.isKeepOnTop()
                && DeviceCapabilities.canSkipOverlayPermission(application);
    }

    private void onKeepTopFired() {
        AppLog.log(Tag.ASSIGN, LogEvent.UI_BIND, "ev", "keeptop_fired");
        DeviceUtils.bringToFront(application);
        DeviceUtils.launchApp(application);
    }

    private void fireKeepTopIfAllowed() {
        // Conditions are checked again at fire time, so the screen turning off or a user exit
        // marked during the delay stops the relaunch.
        if (canKeepTop()) {
            onKeepTopFired();
        }
    }

    private void scheduleKeepTop() {
        // Any pending timer is disposed first, so at most one is armed; if the conditions fail
        // now, none is scheduled.
        cancelKeepTop();
        if (!canKeepTop()) return;
        // 등록 시점에 한 번 읽어 발화까지 고정 (등록 후 prefs 바꾸면 stale)
        int delaySec = pendingDelaySec > 0 ? pendingDelaySec : settings.getKeepOnTopTimeout();
        AppLog.log(Tag.ASSIGN, LogEvent.UI_BIND, Level.DEBUG, "ev", "keeptop_armed", "sec", delaySec);
        // observeOn delivers the callback on the scheduler from scheduler.main(). The Disposable
        // is kept so that cancelKeepTop and the next schedule can drop a pending timer.
        keepTopTimer = Completable.timer(delaySec, TimeUnit.SECONDS)
                .observeOn(scheduler.main())
                .subscribe(this::fireKeepTopIfAllowed);
    }

    /** 앱 복구 예약을 설정하거나 해제한다. */
    public void setRecoveryEnabled(boolean enabled) {
        Context ctx = application.getApplicationContext();
        if (enabled) {
            AppRecoverManager.armRecover(ctx);
        } else {
            AppRecoverManager.cancelRecover(ctx);
        }
    }

    public void stop() {
        cancelKeepTop();
        application.unregisterReceiver(screenReceiver);
        application.unregisterActivityLifecycleCallbacks(lifecycleWatcher);
    }
}
