/*
 * Schedules one in-process app restart with an RxJava timer, either at the configured alarm time
 * or at a configured daily hour pushed out past a minimum delay. schedule cancels any pending
 * timer first, so at most one timer is live. When it fires, the callback runs on the io scheduler
 * and calls DeviceUtils.restartApp with the scheduled-restart launch reason. Nothing is scheduled
 * unless canSkipOverlayPermission is true and either the alarm setting or the forceRestart
 * resource is on.
 */
package com.melrizo.player.util;

import android.content.Context;

import com.melrizo.player.App;
import com.melrizo.player.vo.LaunchReason;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.resources.ResourceIds;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import scheduler.SchedulerProvider;
import app.settings.AppPreferences;

/**
 * Checks USE_ALARM preference. If true sets the restart time from the ALARM_TIME preference otherwise set restart counter
 */
public class RestartScheduler {
    private final AppPreferences settings;
    private final Context context;
    private final SchedulerProvider scheduler;
    /**
     * Handle to the pending timer; it is null when nothing is scheduled.
     */
    private Disposable disposable;

    public RestartScheduler(){
        App app = App.getInstance();
        context = app.getApplicationContext();
        settings = app.featureFlags;
        scheduler = app.clock;
    }

    /**
     * Example: at 14:00 with hour 3, today's 03:00 has passed, so the target moves to tomorrow,
     * 13h away. With forceDelay 23h, diff is 10h, so addDays is 0 and the remainder is positive,
     * which adds one more day for 37h in total. A forceDelay of 0 makes diff negative and leaves
     * the target unchanged.
     */
    private long millisUntilNext(int hour, int minute, long forceDelay) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();

        //Get restart time today
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        //Schedule for tomorrow if the restart time is before current time
        if(calendar.before(now)) {
            calendar.add(Calendar.DATE, 1);
        }

        //If the restart would come sooner than forceDelay, push it out by whole days
        long diff = forceDelay - (calendar.getTimeInMillis() - now.getTimeInMillis());
        if(diff > 0){
            // Together with the remainder check, this rounds diff up to whole days.
            int addDays = (int) (diff / (24L *60L*60L*1000L));
            int remainder = (int) (diff % (24L*60L*60L*1000L));
            calendar.add(Calendar.DATE, remainder > 0 ? addDays + 1 : addDays);
        }

        return calendar.getTimeInMillis() - now.getTimeInMillis();
    }

    /**
     * delay is the value the timer emits and is not used.
     */
    private void restartDevice(Long delay){
        DeviceUtils.restartApp(context, LaunchReason.SCHEDULED_RESTART.getValue());
    }

    private void scheduleRestart(int hour, int minute, long forceDelay){
        long time = millisUntilNext(hour, minute, forceDelay);
        // Single.timer waits on RxJava's computation scheduler; observeOn moves the restart call
        // onto the io scheduler.
        disposable = Single.timer(time, TimeUnit.MILLISECONDS)
                .observeOn(scheduler.io())
                .subscribe(this::restartDevice);
    }

    public String[] getRestartTimeParts(){
        return splitTime(settings.getAlarmTime());
    }

    /**
     * "03:30" gives ["03", "30"]. Text without a colon gives one element, so reading index 1 then
     * throws.
     */
    public String[] splitTime(String timeText){
        return timeText.split(":");
    }

    public void scheduleFromSettings(){
        schedule(settings.isAlarm(), settings.getAlarmTime());
    }

    public void schedule(boolean isAlarmSetting, String alarmTime){
        cancel();
        boolean forceRestart = context.getResources().getBoolean(ResourceIds.forceRestart);
        if (DeviceCapabilities.canSkipOverlayPermission(context) && (isAlarmSetting || forceRestart)) {
            boolean isTimeRestartSetting = (isAlarmSetting);
            // Defaults to 03:00 if parsing fails before these values are replaced.
            int hour = 3, minute = 0;
            long forceDelay;
            // Default restart is at 3am
            if(isTimeRestartSetting) {
                String []timeParts = splitTime(alarmTime); // Device time restarts
                try{
                    // hour is assigned before minute is parsed. So "7" sets hour 7, then the
                    // missing index throws, is swallowed, and minute stays 0.
                    hour = Integer.parseInt(timeParts[0]);
                    minute = Integer.parseInt(timeParts[1]);
                }catch (Exception ignored){

                }
                // A delay of 0 means the restart is simply the next occurrence of the alarm time.
                forceDelay = 0;
            }else{
                try {
                    // This path never changes minute, so the restart falls on the hour.
                    hour = Integer.parseInt(settings.getDayRestartHour());
                    forceDelay = Integer.parseInt(settings.getForceRestartDuration()); //Force restart hours
                    // forceDelay is a long, so converting hours to milliseconds is done in long
                    // arithmetic.
                    forceDelay = 1000 * 60 * 60 * forceDelay;
                } catch (Exception ignored) {
                    // If the duration fails to parse after the hour did, the parsed hour is kept
                    // with this 23h delay.
                    forceDelay = 1000 * 60 * 60 * 23;
                }
            }
            scheduleRestart(hour, minute, forceDelay);
        }
    }

    /**
     * Called with nothing pending, this does nothing.
     */
    public void cancel(){
        if(disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }
}
