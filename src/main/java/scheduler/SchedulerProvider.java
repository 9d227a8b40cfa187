package scheduler;

import io.reactivex.Scheduler;

/**
 * The schedulers the app's streams run on: main for the UI thread, io for blocking work (disk,
 * network, devices), computation for timers and CPU work.
 */
public interface SchedulerProvider {

    Scheduler main();

    Scheduler io();

    Scheduler computation();
}
