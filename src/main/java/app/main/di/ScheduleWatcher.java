/*
 * Runs two independent RxJava timers over a shared schedule list. A refresh stream fetches the
 * items for every schedule at once and then every 24 hours, and replaces the stored list under the
 * object lock. A tick stream fires every tickRateSeconds, finds the active item of each stored
 * schedule, and notifies the listener when any differs from that schedule's current field. Nothing
 * here assigns current, so the listener fires again on every tick for as long as the mismatch
 * lasts. start must run before any tick; stop disposes both streams and drops the listener.
 */
package app.main.di;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.vo.Schedule;
import com.melrizo.player.vo.ScheduleItem;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;

import scheduler.SchedulerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Periodically refreshes the items of the given schedules and, on every tick, checks whether
 * the active item of any schedule differs from {@link Schedule#current}; if so the listener
 * is notified.
 */
public class ScheduleWatcher {

    public interface Listener {
        /** Fires when the active item differs from {@link Schedule#current} for any schedule. */
        void onBoundary();
    }

    private final RequestProxy requestProxy;
    private final SchedulerProvider dataSource;
    /**
     * Latest fetched snapshot, written by storeSchedules and read by hasBoundaryChange, both
     * synchronized on this; it stays empty until the first refresh completes, so earlier ticks
     * find no change.
     */
    private final List<Schedule> schedules = new ArrayList<>();

    private Disposable refreshSubscription;
    private Disposable boundarySubscription;
    /**
     * Read once per tick into a local in checkBoundary, so a stop between the check and the call
     * still leaves a non-null reference to call.
     */
    private Listener listener;

    public ScheduleWatcher(RequestProxy requestProxy, SchedulerProvider dataSource) {
        this.requestProxy = requestProxy;
        this.dataSource = dataSource;
    }

    /** Subscribe / reschedule. Stops any prior tick and refresh subscriptions. The listener is
     *  held for the boundary-fire callbacks until {@link #stop()}. */
    public void start(List<Schedule> initialSchedules, int tickRateSeconds, Listener listener) {
        // Stored before either stream starts so the first tick can already reach it.
        this.listener = listener;
        // The tick rate doubles as the retry delay of the refresh stream, e.g. 30 means a failed
        // fetch is retried after 30 s.
        startRefreshCycle(tickRateSeconds, initialSchedules);
        scheduleBoundaryCheck(tickRateSeconds);
    }

    /** Stop both subscriptions; safe to call multiple times. */
    public void stop() {
        listener = null;
        if (refreshSubscription != null) {
            refreshSubscription.dispose();
            refreshSubscription = null;
        }
        if (boundarySubscription != null) {
            boundarySubscription.dispose();
            boundarySubscription = null;
        }
    }

    // Re-fetches the schedule items every 24 hours; on error, retries after refreshRateIn seconds.
    private void startRefreshCycle(int refreshRateIn, List<Schedule> initialSchedules) {
        if (refreshSubscription != null) {
            refreshSubscription.dispose();
        }
        // interval(0, 24h) emits at once on subscribe; after an error, retryWhen waits
        // refreshRateIn seconds and resubscribes, which fetches immediately again and restarts the
        // 24-hour cadence from that moment, so ignoreError only sees errors the retry handler
        // itself raises.
        refreshSubscription =
                Observable.interval(0, 24, TimeUnit.HOURS)
                        .flatMapSingle(it -> emitSchedules(initialSchedules, it))
                        .retryWhen(errors -> retryOnError(refreshRateIn, errors))
                        .subscribeOn(dataSource.io())
                        .observeOn(dataSource.computation())
                        .subscribe(this::storeSchedules, ScheduleWatcher::ignoreError);
    }

    /**
     * Items are active when startDate <= now < endDate in epoch ms; active items need a non-null
     * repeat, since equalsIgnoreCase is called on it. E.g. an active daily item A followed by an
     * active "none" item B returns B; with no "none" hit the first repeating match in list order
     * wins; nothing active gives null.
     */
    private ScheduleItem findActiveItem(final List<ScheduleItem> items) {
        final List<ScheduleItem> repeating = new ArrayList<>();
        ScheduleItem current = null;
        final long now = System.currentTimeMillis();
        for (int i = 0; i < items.size(); i++) {
            ScheduleItem it = items.get(i);
            // [start, end) overlap check in epoch milliseconds.
            if (it.getEndDate() > now && it.getStartDate() <= now) {
                if (it.repeat.equalsIgnoreCase("none")) {
                    current = it;
                    break;
                } else {
                    repeating.add(it);
                }
            }
        }
        // Real one-time hit wins; otherwise fall back to first repeating item.
        return current != null ? current
                : (!repeating.isEmpty() ? repeating.get(0) : null);
    }

    private void scheduleBoundaryCheck(int tickRateSeconds) {
        if (boundarySubscription != null) {
            boundarySubscription.dispose();
        }
        // The first check runs one full period after start, not immediately; an error ends this
        // stream for good, so it is logged instead of retried.
        boundarySubscription =
                Observable.interval(tickRateSeconds, TimeUnit.SECONDS)
                        .observeOn(dataSource.computation())
                        .subscribe(this::checkBoundary, ScheduleWatcher::logError);
    }

    private synchronized boolean hasBoundaryChange() {
        boolean doesCurrentChange = false;
        for (final Schedule screenSchedule : schedules) {
            if (screenSchedule.scheduleItems != null) {
                    final ScheduleItem lastCurrent = screenSchedule.current;
                    final ScheduleItem currentSchedItem = findActiveItem(screenSchedule.scheduleItems);
                    // True when exactly one of the two is null, or both exist with different ids;
                    // both null counts as no change. The loop keeps scanning after a hit, but the
                    // result is the same.
                    if ((lastCurrent != null || currentSchedItem != null) && (lastCurrent == null || currentSchedItem == null || !lastCurrent._id.equals(currentSchedItem._id))) {
                        // changes fire listener
                        doesCurrentChange = true;
                    }

            }
        }
        return doesCurrentChange;
    }

    /**
     * flatMap merges per-schedule fetches, so list order follows completion order; one failing
     * fetch fails the whole list and triggers the retry, and an empty input yields an empty list
     * that clears the stored schedules.
     */
    private SingleSource<List<Schedule>> emitSchedules(final List<Schedule> schedules, Long it) {
        return Observable.fromIterable(schedules)
                .flatMap(this::fetchItems)
                .toList();
    }

    private ObservableSource<Schedule> fetchItems(final Schedule schedule) {
        // Attaches the fetched items to the schedule itself.
        return requestProxy
                .fetchTriggers(schedule.scheduleId, DateUtils.nowIso())
                .map(items -> withItems(schedule, items))
                .toObservable();
    }

    /**
     * Mutates the given schedule in place, so the list passed to start and the stored snapshot
     * share the same objects.
     */
    private static Schedule withItems(Schedule source, List<ScheduleItem> items) {
        source.scheduleItems = items;
        return source;
    }

    private static ObservableSource<Long> retryDelay(int seconds, Throwable error) {
        return Observable.timer(seconds, TimeUnit.SECONDS);
    }

    private static ObservableSource<Long> retryOnError(int seconds, Observable<Throwable> source) {
        return source.flatMap(error -> retryDelay(seconds, error));
    }

    private synchronized void storeSchedules(List<Schedule> schedules) {
        this.schedules.clear();
        this.schedules.addAll(schedules);
    }

    private static void ignoreError(Throwable ignored) {
    }

    private void checkBoundary(Long it) {
        final Listener current = listener;
        if (hasBoundaryChange() && current != null) {
            // 60_000L / 1000L passes 60.
            AppLog.recordUsageDefault(LogEvent.SCHED_BOUNDARY, 60_000L / 1000L);
            AppLog.log(Tag.SCHED, LogEvent.SCHED_BOUNDARY, "crossed", "1", "applied", "0");
            current.onBoundary();
        }
    }

    private static void logError(Throwable error) {
        AppLog.log(Tag.SCHED, LogEvent.SUB_DEAD,
                "sub", "schedule_tick",
                "cause", error.getClass().getSimpleName());
    }
}
