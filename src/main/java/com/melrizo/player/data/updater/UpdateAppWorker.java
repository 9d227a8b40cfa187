/*
 * Schedules a recurring app update through WorkManager as a chain of one-time requests under the
 * unique name UpdateAppWorker. applyUpdate either cancels the chain for type 2 or enqueues a
 * request whose delay comes from the AutoUpdate schedule: the next multiple of everyHour for type
 * 0, or a daily time for type 1. Each run calls PlayerRepository.updateApp, shows the returned
 * message as a toast and enqueues the next request in doFinally, so the chain goes on after
 * success or failure. A static cancelled flag, set by cancel and cleared by applyUpdate, stops
 * both pending runs and rearming.
 */
package com.melrizo.player.data.updater;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.RxWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Constraints;

import player.PlayerRepository;

import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.optlog.AppLog;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.ToastUtils;
import com.melrizo.player.vo.AutoUpdate;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Single;

public class UpdateAppWorker extends RxWorker {

    private final PlayerRepository updateRepo;

    public
    UpdateAppWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.updateRepo = new PlayerRepository(context);
    }

    /**
     * cancel the auto update.
     */
    public static
    void cancel(Context context) {
        AppLog.log(Tag.MDM, LogEvent.UPD_STATE, Level.DEBUG,
            "ev", "cancelled");
        // The flag is set before the asynchronous cancel, so a run that finishes in between sees
        // it in scheduleUpdate and does not rearm.
        cancelled.set(true);
        DeviceCapabilities.executor.execute(() -> cancelWork(context));
     }

    public static
    void applyUpdate(Context context, AutoUpdate cfg) {
        if(cfg.type == 2) {
            cancel(context);
            return;
        }

        // Cleared so that an earlier cancel no longer blocks createWork or rearming.
        cancelled.set(false);

        enqueueAsync(context, cfg);
    }

    private static
    long computeDelayMs(AutoUpdate cfg) {
        long rs;
        if (cfg.type == 0) {
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int min = 60 - now.get(Calendar.MINUTE);
            // Delay to the next hour that is a multiple of everyHour: at 13:20 with everyHour 3,
            // min = 40 and hourLater = 3 - 1 - 1 = 1, giving 100 minutes, which lands at 15:00.
            // Seconds are ignored, so 13:20:45 lands at 15:00:45. everyHour must be positive,
            // because 0 makes the modulo throw ArithmeticException.
            int hourLater = cfg.everyHour - hour % cfg.everyHour - 1;
            if (hourLater > 0) {
                min += (hourLater * 60);
            }
            rs = min * 60 * 1000L;
        } else if (cfg.type == 1) {
            Calendar now = Calendar.getInstance();
            Calendar t = Calendar.getInstance();
            t.set(Calendar.HOUR_OF_DAY, cfg.everydayHour);
            t.set(Calendar.MINUTE, cfg.everydayMinute);
            t.set(Calendar.SECOND, 0);
            t.set(Calendar.MILLISECOND, 0);
            // A time already past today moves to tomorrow: at 22:00 with 06:30 configured, the
            // delay is 8.5 hours. An exact match is not before now and gives a delay near zero.
            if (t.before(now)) {
                t.add(Calendar.HOUR_OF_DAY, 24);
            }
            rs = t.getTimeInMillis() - now.getTimeInMillis();
        } else {
            // Thrown from buildWorkRequest on the executor thread, so nothing is enqueued for an
            // unsupported type.
            throw new RuntimeException("Not support auto update type " + cfg.type);
        }
        return rs;
    }

    @Override
    public Single<ListenableWorker.Result> createWork() {
        if(isStopped() || cancelled.get()) {
            //ignore it, dont report anything
            return Single.just(ListenableWorker.Result.failure());
        }

        Context context = getApplicationContext();
        // The schedule is rebuilt from the input data written by buildWorkRequest; a missing key
        // reads as 0.
        int type = getInputData().getInt("type", 0);
        int everyHour = getInputData().getInt("everyHour", 0);
        int everydayHour = getInputData().getInt("everydayHour", 0);
        int everydayMinute = getInputData().getInt("everydayMinute", 0);
        AutoUpdate cfg = new AutoUpdate(type, everyHour, everydayHour, everydayMinute);

        // onErrorReturn turns an update error into a failure Result instead of an error signal,
        // and doFinally rearms whatever the outcome.
        return updateRepo.updateApp(context, "5.19.61")
            .doOnSuccess(msg -> showMessage(context, msg))
            //schedule the next update
            .doFinally(() -> scheduleUpdate(context, cfg))
            .map(uri -> toSuccess(uri))
            .onErrorReturn(e -> toFailure(e));
    }

    private static
    void cancelWork(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("UpdateAppWorker");
    }

    private static
    void scheduleUpdate(Context context, AutoUpdate cfg) {
        //it is possible the schedule rearms itself with the next hour/day
        if (cancelled.get()) {
            return;
        }
        enqueueAsync(context, cfg);
    }
    
    private static
    void enqueueAsync(Context context, AutoUpdate cfg) {
        //enqueue on the background executor
        DeviceCapabilities.executor.execute(() -> enqueueWork(cfg, context));
    }

    private static
    void enqueueWork(AutoUpdate cfg, Context context) {
        OneTimeWorkRequest wr = buildWorkRequest(cfg);
        // With REPLACE, a new request supersedes a pending one of the same name, so repeated
        // applyUpdate calls leave one scheduled run.
        WorkManager.getInstance(context)
                .enqueueUniqueWork("UpdateAppWorker",
                        ExistingWorkPolicy.REPLACE, wr);
    }

    private static
    OneTimeWorkRequest buildWorkRequest(AutoUpdate cfg) {
        // Because a connection is required, a run can start later than the computed delay while
        // the device is offline.
        Constraints cstr = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data data = new Data.Builder().putInt("type", cfg.type)
                .putInt("everyHour", cfg.everyHour)
                .putInt("everydayHour", cfg.everydayHour)
                .putInt("everydayMinute", cfg.everydayMinute).build();

        long delayMs = computeDelayMs(cfg);
        AppLog.log(Tag.MDM, LogEvent.UPD_STATE, Level.DEBUG, "ev", "armed", "inMs", delayMs);
        return new OneTimeWorkRequest
                .Builder(UpdateAppWorker.class)
                    .setConstraints(cstr)
                    .setInputData(data)
                    .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                    .build();
    }

    private static
    void showMessage(Context ctx, String msg) {
        // The toast is posted to the main thread because doOnSuccess may run on the worker's
        // background thread.
        DeviceCapabilities.postToMain(() -> ToastUtils.showCenteredToast(ctx, msg));
    }

    private static
    ListenableWorker.Result toFailure(Throwable e) {
        // The error and the uri are dropped; WorkManager only learns failure or success.
        return ListenableWorker.Result.failure();
    }

    private static
    ListenableWorker.Result toSuccess(String uri) {
        return ListenableWorker.Result.success();
    }

    /**
     * Static, so it is shared by every caller and worker in the process, and it is not stored with
     * WorkManager.
     */
    private static final AtomicBoolean cancelled = new AtomicBoolean(false);
}
