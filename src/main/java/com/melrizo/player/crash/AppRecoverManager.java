/*
 * Keeps a relaunch watchdog alive through WorkManager. armRecover clears the shared cancel flag
 * and posts, on the DeviceCapabilities executor, an enqueue of a delayed one-shot worker plus a
 * periodic backup worker. Both run AppRecoverWorkerV2. Unless the worker is stopped or cancelled,
 * each run re-schedules the chain and may relaunch the app. Relaunch attempts are counted in
 * SharedPreferences so that repeated relaunches get throttled. cancelRecover sets the flag first
 * and then cancels both unique works, which ends the chain.
 */
package com.melrizo.player.crash;

import com.melrizo.player.R;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.SystemCommands;
import com.melrizo.player.vo.LaunchReason;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AppRecoverManager {
    private static final String APP_RECOVER_WORKER_NAME = "RecoverAppWorker";
    private static final String APP_RECOVER_BACKUP_WORKER_NAME = "BackupRecoverAppWorker";
    private static final int DEF_BACKOFF_SECS = 30;

    /**
     * Shared between the static scheduling methods and every worker run. It is set on the caller's
     * thread, so a worker that starts before the posted cancel task runs already sees it and
     * fails.
     */
    private static final AtomicBoolean recoverCancelled = new AtomicBoolean(false);

    public static class AppRecoverWorkerV2 extends Worker {
        private static final String PREF_KEY_RECOVER_COUNT = "PREF_KEY_RECOVER_COUNT";
        private static final String PREF_KEY_RECOVER_MAX = "PREF_KEY_RECOVER_MAX";
        private static final String PREF_KEY_RECOVER_TIME = "PREF_KEY_RECOVER_TIME";
        /**
         * A window of 180000 ms (3 minutes), measured from the first relaunch of a window, since
         * the stored time only changes when a new window starts.
         */
        private static final long RECOVER_INTERVAL = 180000L;
        private static final long MAX_RECOVER_COUNT = 5L;

        private final SharedPreferences prefs;

        public AppRecoverWorkerV2(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);

            // WorkManager builds a new worker for each run, so the relaunch counters live in this
            // preferences file rather than in fields.
            this.prefs = App.getInstance().getSharedPreferences("AppRecoverWorker", Context.MODE_PRIVATE);
        }

        private int getRecoverCount() {
            return prefs.getInt(PREF_KEY_RECOVER_COUNT, 0);
        }

        private boolean isRecoverMaxed() {
            return prefs.getBoolean(PREF_KEY_RECOVER_MAX, false);
        }

        private long getRecoverTime() {
            return prefs.getLong(PREF_KEY_RECOVER_TIME, 0L);
        }

        /**
         * Relaunching is allowed only when the given context is the App itself and its logging is
         * enabled.
         */
        private boolean canRecover(@NonNull Context context) {
            if (context instanceof App) {
                return App.getInstance().isLoggingEnabled();
            }

            return false;
        }

        /**
         * When overlay permission cannot be skipped, nothing is launched, although
         * updateRecoverState has already counted the attempt.
         */
        private void relaunchApp(@NonNull Context context) {
            if (DeviceCapabilities.canSkipOverlayPermission(context)) {
                AppLog.info(Tag.PROC, LogEvent.WD_FIRE, "who", "app_recover", "ev", "relaunch");
                DeviceUtils.prepareRelaunch(context);
                App.getInstance().appConfig.reportAppRecovered();
                DeviceUtils.launchWithDelay(context, 1, LaunchReason.RECOVERED.getValue());
            }

        }

        /**
         * Every branch re-schedules, so the chain continues. Allowed but throttled runs back off
         * 600 s instead of 30 s. Runs that are not allowed still poll every 30 s without
         * relaunching.
         */
        private void scheduleNextRecover() {
            try {
                final Context context = getApplicationContext();
                if (canRecover(context)) {
                    if (updateRecoverState()) {
                        AppRecoverManager.scheduleRecover(context, DEF_BACKOFF_SECS);
                        relaunchApp(context);
                    } else {
                        AppRecoverManager.scheduleRecover(context, 600);
                    }
                } else {
                    AppRecoverManager.scheduleRecover(context, DEF_BACKOFF_SECS);
                }
            } catch (Exception ex) {
            }
        }

        private void setRecoverCount(int count) {
            prefs.edit().putInt(PREF_KEY_RECOVER_COUNT, count).apply();
        }

        private void setRecoverMaxed(boolean maxed) {
            // Unlike the other setters, commit writes synchronously, so the maxed flag is stored
            // before a possible reboot request.
            prefs.edit().putBoolean(PREF_KEY_RECOVER_MAX, maxed).commit();
        }

        private void setRecoverTime(long nowMillis) {
            prefs.edit().putLong(PREF_KEY_RECOVER_TIME, nowMillis).apply();
        }

        /**
         * Returns true and records an attempt when a relaunch may proceed. For example, a window
         * starts with count 1, and runs within 3 minutes raise it to 2, 3, 4 and 5. The next run
         * inside the window sees 5 >= MAX_RECOVER_COUNT, sets maxed and returns false. The run
         * after that sees maxed and starts a fresh window at count 1.
         */
        private boolean updateRecoverState() {
            long recoverTimeMs = getRecoverTime();
            int recoverCount = getRecoverCount();
            final long nowMs = System.currentTimeMillis();
            boolean recoverMaxed = isRecoverMaxed();

            // An expired window or a maxed flag both restart the count, so a 600 s back-off after
            // maxing always leads to a new window.
            if ((System.currentTimeMillis() - recoverTimeMs) > RECOVER_INTERVAL || recoverMaxed) {
                recoverTimeMs = nowMs;
                recoverCount = 1;
            } else if (recoverCount >= MAX_RECOVER_COUNT) {
                setRecoverMaxed(true);

                // see if can reboot
                final Context context = App.getInstance().getApplicationContext();
                // The device reboot is requested only when the canRebootDevice resource is true.
                // Otherwise exhaustion only lengthens the back-off.
                if (context.getResources().getBoolean(R.bool.canRebootDevice)) {
                    AppLog.log(Tag.PROC, LogEvent.REBOOT_REQ, Level.ERROR, "cause", "app_recover_exhausted");
                    SystemCommands.reboot2(context);
                }

                return false;
            } else {
                ++recoverCount;
            }

            setRecoverTime(recoverTimeMs);
            setRecoverCount(recoverCount);
            setRecoverMaxed(false);

            return true;
        }

        @Override
        public ListenableWorker.Result doWork() {
            // Failure does not re-schedule, so a stop or cancel ends the one-shot chain here.
            if (isStopped() || getRecoverCancelled().get()) {
                return ListenableWorker.Result.failure();
            } else {
                scheduleNextRecover();
                return ListenableWorker.Result.success();
            }
        }
    }

    static AtomicBoolean getRecoverCancelled() {
        return recoverCancelled;
    }

    /**
     * Always goes through the executor, so the caller never waits on WorkManager.
     */
    static void scheduleRecover(@NonNull Context context, int timeSecs) {
        postEnqueueWorkers(context, timeSecs);
    }

    /**
     * The flag is set before the cancel task is posted, and enqueueWorkers checks that same flag.
     */
    public static void cancelRecover(@NonNull Context context) {
        AppLog.log(Tag.PROC, LogEvent.WD_FIRE, Level.DEBUG, "who", "app_recover", "ev", "cancelled");
        recoverCancelled.set(true);
        DeviceCapabilities.executor.execute(() -> cancelWorkers(context));
    }

    private static void cancelWorkers(@NonNull Context context) {
        final WorkManager workManager = WorkManager.getInstance(context);

        workManager.cancelUniqueWork(APP_RECOVER_WORKER_NAME);
        workManager.cancelUniqueWork(APP_RECOVER_BACKUP_WORKER_NAME);
    }

    private static void enqueueWorkers(int timeSecs, @NonNull Context context) {
        // A cancel posted before this enqueue has already run, so the chain stays ended.
        if (recoverCancelled.get()) return;
        final OneTimeWorkRequest appRecoverWorker = new OneTimeWorkRequest.Builder(AppRecoverWorkerV2.class)
                .setInitialDelay(timeSecs, TimeUnit.SECONDS)
                .build();
        // The 900000 ms (15 minute) periodic worker is a backstop that starts 60 s after the
        // one-shot worker. It is re-enqueued with REPLACE on every schedule, so its
        // delay restarts while the one-shot chain keeps running.
        final PeriodicWorkRequest backupAppRecoverWorker = new PeriodicWorkRequest.Builder(AppRecoverWorkerV2.class, 900000L, TimeUnit.MILLISECONDS)
                .setInitialDelay(timeSecs + 60, TimeUnit.SECONDS)
                .build();
        final WorkManager workManager = WorkManager.getInstance(context);

        // REPLACE means each schedule drops any pending one-shot request, so at most one delayed
        // relaunch check is queued under this name.
        workManager.enqueueUniqueWork(APP_RECOVER_WORKER_NAME, ExistingWorkPolicy.REPLACE, appRecoverWorker);
        workManager.enqueueUniquePeriodicWork(APP_RECOVER_BACKUP_WORKER_NAME,
                ExistingPeriodicWorkPolicy.REPLACE, backupAppRecoverWorker);
    }

    private static void postEnqueueWorkers(@NonNull Context context, int timeSecs) {
        DeviceCapabilities.executor.execute(() -> enqueueWorkers(timeSecs, context));
    }

    /**
     * The flag must be cleared before the enqueue is posted, or enqueueWorkers would return
     * without scheduling anything.
     */
    public static void armRecover(@NonNull Context context) {
        AppLog.log(Tag.PROC, LogEvent.WD_FIRE, Level.DEBUG, "who", "app_recover", "ev", "armed");
        recoverCancelled.set(false);
        postEnqueueWorkers(context, DEF_BACKOFF_SECS);
    }
}
