package app.scheduler;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ExecutorScheduler;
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
        newThreadScheduler = RxJavaPlugins.h(
                new NewThreadCallable());
        computationScheduler = RxJavaPlugins.e(
                new ComputationCallable());
        ioScheduler = RxJavaPlugins.f(
                new IoCallable());
			trampolineScheduler = o6.f_2.e();
        singleScheduler = RxJavaPlugins.g(
                new SingleCallable());
    }
	/**
	 * Returns the new-thread scheduler, passed through the plugin hook.
	 * @return the Scheduler instance
	 */
	public static Scheduler newThread() {
		// The hook runs on every call, so the returned scheduler may differ from the stored field.
		return RxJavaPlugins.u(newThreadScheduler);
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
		return RxJavaPlugins.q(computationScheduler);
	}
	/**
	 * Returns the IO scheduler, passed through the plugin hook.
	 * @return the Scheduler instance
	 */
	public static Scheduler io() {
		return RxJavaPlugins.s(ioScheduler);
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
		static final Scheduler instance = new io.reactivex.internal.schedulers.d_2();
	}

	static final class ComputationCallable implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return ComputationHolder.instance;
		}
	}

	abstract static class ComputationHolder {
		static final Scheduler instance = new o6.a_2();
	}

	static final class IoCallable implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			// This supplies the instance stored as ioScheduler.
			return TrampolineHolder.instance;
		}
	}

	abstract static class TrampolineHolder {
		static final Scheduler instance = new o6.b_2();
	}

	static final class SingleCallable implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return SingleHolder.instance;
		}
	}

	abstract static class SingleHolder {
		static final Scheduler instance = new o6.c_2();
	}
}
