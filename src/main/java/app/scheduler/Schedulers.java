package app.scheduler;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.ExecutorScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public abstract class Schedulers{
    static final Scheduler newThreadScheduler;
    static final Scheduler computationScheduler;
    static final Scheduler ioScheduler;
    static final Scheduler singleScheduler;
    static final Scheduler trampolineScheduler;

    static {
        // Each scheduler is built through its plugin hook from a callable, so a hook can replace
        // the default.
        newThreadScheduler = RxJavaPlugins.initNewThreadScheduler(
                new NewThreadCallable());
        computationScheduler = RxJavaPlugins.initComputationScheduler(
                new ComputationCallable());
        ioScheduler = RxJavaPlugins.initIoScheduler(
                new IoCallable());
			trampolineScheduler = TrampolineScheduler.instance();
        singleScheduler = RxJavaPlugins.initSingleScheduler(
                new SingleCallable());
    }
	/**
	 * Returns the new-thread scheduler, passed through the plugin hook.
	 * @return the Scheduler instance
	 */
	public static Scheduler newThread() {
		// The hook runs on every call, so the returned scheduler may differ from the stored field.
		return RxJavaPlugins.onNewThreadScheduler(newThreadScheduler);
	}
	/**
	 * Wraps an Executor into a new, non-interruptible Scheduler instance.
	 * @param executor
	 *            the Executor to wrap
	 * @return the new Scheduler wrapping the Executor
	 */
	public static Scheduler fromExecutor(Executor executor) {
		return new ExecutorScheduler(executor, false);
	}
	/**
	 * Returns the computation scheduler, passed through the plugin hook.
	 * @return the Scheduler instance
	 */
	public static Scheduler computation() {
		return RxJavaPlugins.onComputationScheduler(computationScheduler);
	}
	/**
	 * Returns the IO scheduler, passed through the plugin hook.
	 * @return the Scheduler instance
	 */
	public static Scheduler io() {
		return RxJavaPlugins.onIoScheduler(ioScheduler);
	}
	/**
	 * The instance is created only when the hook invokes this callable, because the holder class
	 * loads on first access.
	 */
	static final class NewThreadCallable implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return NewThreadHolder.instance;
		}
	}

	abstract static class NewThreadHolder {
		static final Scheduler instance = new NewThreadScheduler();
	}

	static final class ComputationCallable implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return ComputationHolder.instance;
		}
	}

	abstract static class ComputationHolder {
		static final Scheduler instance = new ComputationScheduler();
	}

	static final class IoCallable implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			// This supplies the instance stored as ioScheduler.
			return TrampolineHolder.instance;
		}
	}

	abstract static class TrampolineHolder {
		static final Scheduler instance = new IoScheduler();
	}

	static final class SingleCallable implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return SingleHolder.instance;
		}
	}

	abstract static class SingleHolder {
		static final Scheduler instance = new SingleScheduler();
	}
}
