/*
 * Wraps another SubjectBase so that onSubscribe, onNext, onError and onComplete may be called from
 * several threads while downstream receives them one at a time. The first caller to set emitting
 * under the lock delivers directly; callers arriving meanwhile append their signal to queue, and
 * the emitter drains it with drainLoop before clearing emitting.
 */
package app.subject;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import io.reactivex.internal.util.AppendOnlyLinkedArrayList;
import io.reactivex.internal.util.NotificationLite;

import io.reactivex.plugins.RxJavaPlugins;

final class  SerializedSubject<T> extends SubjectBase<T> {
	final SubjectBase<T> downstream;
	/**
	 * Volatile so the unlocked early checks see a terminal signal; each check is repeated under
	 * the lock before acting.
	 */
	volatile boolean done;
	boolean emitting;
	AppendOnlyLinkedArrayList<Object> queue;
SerializedSubject(SubjectBase<T> actual){
	this.downstream = actual;
}

	@Override
	protected void subscribeActual(Subscriber<? super T> observer) {
     downstream.subscribe(observer);
	}

	@Override
	public void onComplete() {
		if (done) {
			return;
		}
		synchronized (this) {
			if (done) {
				return;
			}
			done = true;
			if (emitting) {
				AppendOnlyLinkedArrayList<Object> q = queue;
				if (q == null) {
					q = new AppendOnlyLinkedArrayList<Object>(4);
					queue = q;
				}
				q.add(NotificationLite.complete());
				return;
			}
			emitting = true;
		}
		downstream.onComplete();
	}

	@Override
	public void onNext(T value) {
		if(done){
			return;
		}
		synchronized (this) {
			if (done) {
				return;
			}
			if (emitting) {
				AppendOnlyLinkedArrayList<Object> q = queue;
				if (q == null) {
					q = new AppendOnlyLinkedArrayList<Object>(4);
					queue = q;
				}
				q.add(NotificationLite.next(value));
				return;
			}
			emitting = true;
		}
		downstream.onNext(value);
		drainLoop();
	}

	@Override
	public void onSubscribe(Subscription s) {
		boolean cancel;
		if (!done) {
			synchronized (this) {
				if (!done) {
					if (emitting) {
						AppendOnlyLinkedArrayList<Object> q = queue;
						if (q == null) {
							q = new AppendOnlyLinkedArrayList<Object>(4);
							queue = q;
						}
						q.add(NotificationLite.subscription(s));
						return;
					}
					emitting = true;
					cancel = false;
				}
				else {
					cancel = true;
				}
			}
		} else {
			cancel = true;
		}
	if (cancel) {
		s.cancel();
	}
	else {
		downstream.onSubscribe(s);
		drainLoop();
	}
	}

	@Override
	public void onError(Throwable e) {
		boolean report;
		if (done) {
			// A signal after termination cannot go downstream, so the error goes to the global
			// plugin handler.
			RxJavaPlugins.onError(e);
		} else {
			synchronized (this) {
				if (done) {
					report = true;
				}
				else {
					done = true;
					if (emitting) {
						AppendOnlyLinkedArrayList<Object> q = queue;
						if (q == null) {
							q = new AppendOnlyLinkedArrayList<Object>(4);
							queue = q;
						}
						// setFirst writes the error into the first queue slot, so it reaches
						// downstream before the other signals still queued.
						q.setFirst(NotificationLite.error(e));
						return;
					}
					emitting = true;
					report = false;
				}
			}
			if (report) {
				RxJavaPlugins.onError(e);
			}
			else {
				downstream.onError(e);
			}
		}

	}
	/**
	 * The queue is taken under the lock but delivered outside it; emitting is cleared only inside
	 * the lock when no queue is found, so a signal queued during delivery is never left behind.
	 */
	void drainLoop() {
		for (;;) {
			AppendOnlyLinkedArrayList<Object> q;
			synchronized (this) {
				q = queue;
				if (q == null) {
					emitting = false;
					return;
				}
				queue = null;
			}

			q.accept(downstream);
		}
	}
}
