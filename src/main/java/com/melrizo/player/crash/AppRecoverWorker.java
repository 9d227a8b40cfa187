/*
 * Keeps the app running by chaining WorkManager jobs that check the app and relaunch it when
 * needed. requestWork clears the shared cancelled flag, replaces the 15-minute periodic wakeup and
 * enqueues a one-shot AppRecoverWorker plus a BackupRecoverWorker 60 seconds behind it. Each
 * AppRecoverWorker run re-enqueues that pair, and its relaunches are rate-limited through counters
 * in SharedPreferences. BackupRecoverWorker only re-enqueues the pair, so the chain restarts if a
 * primary run ends without rescheduling. cancelWork sets the flag and cancels all three unique
 * works.
 */
package com.melrizo.player.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrizo.player.App;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.DeviceUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("ApplySharedPref")
public class AppRecoverWorker extends Worker {
  /**
   * Static, so it is shared by both workers but only within one process, and it starts as false in
   * a new process; each run checks it before doing anything.
   */
  private static final AtomicBoolean cancelled = new AtomicBoolean(false);
  /**
   * Holds the recovery time, count and max flag so the rate limit survives process restarts.
   */
  private final SharedPreferences prefs;

  public AppRecoverWorker(Context context, WorkerParameters args) {
    super(context, args);
    prefs = context.getSharedPreferences("AppRecoverWorker", Context.MODE_PRIVATE);
  }

  /**
   * REPLACE drops any pending pair, e.g. a delay of 20 puts the backup at 80 s; the flag check
   * afterwards undoes the enqueue if cancelWork ran meanwhile.
   */
  private static void enqueueWork(Context context, int delaySeconds) {
    OneTimeWorkRequest recoverWork = new OneTimeWorkRequest.Builder(AppRecoverWorker.class)
        .setInitialDelay(delaySeconds, TimeUnit.SECONDS).build();
    OneTimeWorkRequest backupWork = new OneTimeWorkRequest.Builder(BackupRecoverWorker.class)
        .setInitialDelay(delaySeconds + 60, TimeUnit.SECONDS).build();
    WorkManager.getInstance(context).enqueueUniqueWork("RecoverAppWorker", ExistingWorkPolicy.REPLACE, recoverWork);
    WorkManager.getInstance(context).enqueueUniqueWork("BackupRecoverAppWorker", ExistingWorkPolicy.REPLACE, backupWork);
    if (cancelled.get()) {
      WorkManager.getInstance(context).cancelUniqueWork("RecoverAppWorker");
      WorkManager.getInstance(context).cancelUniqueWork("BackupRecoverAppWorker");
    }
  }

  public static void requestWork(Context context) {
    Log.d("AppRecoverWorker", "AppRecoverWorker::requestWork");
    cancelled.set(false);
    schedulePeriodicWakeup(context);
    enqueueWork(context, 20);
  }

  /**
   * The launch and the recovery report happen only when the overlay-permission check passes.
   */
  private void relaunchApp(Context context) {
    if (DeviceCapabilities.canSkipOverlayPermission(context)) {
      DeviceUtils.launchApp(context);
      App.getInstance().appConfig.reportAppRecovered();
    }
  }

  /**
   * Not ready gives a 20 s retry; ready and allowed gives 20 s plus a relaunch; ready but refused
   * backs off to 600 s. Exceptions are swallowed, leaving only the backup or periodic work to
   * restart the chain.
   */
  private void checkAndRecover() {
    try {
      if (cancelled.get()) {
        return;
      }
      Context context = getApplicationContext();
      if (isAppReady(context)) {
        if (shouldRecover()) {
          enqueueWork(context, 20);
          relaunchApp(context);
        } else {
          enqueueWork(context, 600);
        }
      } else {
        enqueueWork(context, 20);
      }
    } catch (Exception e) {
    }
  }

  /**
   * commit writes synchronously, which the class-level suppression permits.
   */
  private void saveRecoverCount(int count) {
    prefs.edit().putInt("PREF_KEY_RECOVER_COUNT", count).commit();
  }

  private void saveRecoverMax(boolean enabled) {
    prefs.edit().putBoolean("PREF_KEY_RECOVER_MAX", enabled).commit();
  }

  private void saveRecoverTime(long now) {
    prefs.edit().putLong("PREF_KEY_RECOVER_TIME", now).commit();
  }

  // Allows at most 5 recoveries within a 100 second timeframe.
  private boolean shouldRecover() {
    // The window stays anchored at its first recovery, and a stored time of 0 opens a new one.
    // Within 100 s counts 1 to 5 return true and the sixth sets max and returns false. The next
    // call sees max, skips the window and restarts at count 1.
    long lastRecoverTime = getRecoverTime();
    int recoverCount = getRecoverCount();
    long newRecoverTime = System.currentTimeMillis();
    int newRecoverCount = 1;
    boolean maxRecover = getRecoverMax();
    if (System.currentTimeMillis() - lastRecoverTime <= 100_000 && !maxRecover) {
      // still inside the timeframe: keep its start time and count this attempt
      newRecoverTime = lastRecoverTime;
      newRecoverCount = recoverCount;
      if (newRecoverCount >= 5) {
        saveRecoverMax(true);
        return false;
      } else {
        newRecoverCount++;
      }
    }

    // Reached for a new window or a count still under 5; it also clears max.
    saveRecoverTime(newRecoverTime);
    saveRecoverCount(newRecoverCount);
    saveRecoverMax(false);
    return true;
  }

  static AtomicBoolean getCancelled() {
    return cancelled;
  }

  static void scheduleWork(Context context, int delaySeconds) {
    enqueueWork(context, delaySeconds);
  }

  /**
   * Unlike requestWork, this also cancels the periodic wakeup.
   */
  public static void cancelWork(Context context) {
    Log.d("AppRecoverWorker", "AppRecoverWorker::cancelWork");
    cancelled.set(true);
    WorkManager wm = WorkManager.getInstance(context);
    wm.cancelUniqueWork("PeriodicWakeupWorker");
    wm.cancelUniqueWork("RecoverAppWorker");
    wm.cancelUniqueWork("BackupRecoverAppWorker");
  }

  private int getRecoverCount() {
    return prefs.getInt("PREF_KEY_RECOVER_COUNT", 0);
  }

  private boolean getRecoverMax() {
    return prefs.getBoolean("PREF_KEY_RECOVER_MAX", false);
  }

  private long getRecoverTime() {
    return prefs.getLong("PREF_KEY_RECOVER_TIME", 0);
  }

  /**
   * True only when the application context is the App instance and App reports logging enabled.
   */
  private boolean isAppReady(Context context) {
    if (context instanceof App) {
      return App.getInstance().isLoggingEnabled();
    }
    return false;
  }

  /**
   * The periodic work runs BackupRecoverWorker, so each wakeup only re-enqueues the one-shot pair.
   */
  private static void schedulePeriodicWakeup(Context context) {
    // 900000 ms is 15 minutes. REPLACE restarts this timer on every requestWork.
    PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(
        BackupRecoverWorker.class, 900000L, TimeUnit.MILLISECONDS)
        .setInitialDelay(900000L, TimeUnit.MILLISECONDS).build();
    WorkManager.getInstance(context).enqueueUniquePeriodicWork("PeriodicWakeupWorker",
        ExistingPeriodicWorkPolicy.REPLACE, periodicWork);
  }

  @Override
  public Result doWork() {
    // A stopped run fails without rescheduling.
    if (isStopped()) {
      return Result.failure();
    }
    checkAndRecover();
    return Result.success();
  }

  public static class BackupRecoverWorker extends Worker {
    public BackupRecoverWorker(Context context, WorkerParameters args) {
      super(context, args);
    }

    private void runRecover() {
      try {
        if (AppRecoverWorker.getCancelled().get()) {
          return;
        }
        final Context context = this.getApplicationContext();
        // REPLACE restarts both one-shots, so the primary runs in 20 s and the next backup in 80
        // s.
        AppRecoverWorker.scheduleWork(context, 20);
      } catch (Exception e) {

      }
    }

    @Override
    public Result doWork() {
      if (isStopped()) {
        return Result.failure();
      }
      runRecover();
      return Result.success();
    }
  }
}
