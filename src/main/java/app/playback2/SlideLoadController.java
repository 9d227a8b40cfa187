/*
 * Forwards SlideProgress values pushed into a PublishSubject to a SlideListener, running each
 * callback through the scheduler passed in. The subject is subscribed in the constructor, so the
 * observer holds its disposable before any caller can emit. After an error, completion or
 * disposeSubscription, later values are no longer delivered.
 */
package app.playback2;

import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

/**
 * 幻灯片加载的发布端，解耦 SlideListener 回调。
 * 此控制器负责调度到主线程并通知监听器。
 */
public class SlideLoadController {

    private final Scheduler source;
    private final PublishSubject subject;
    private final SlideListener listener;
    private Disposable disposable;

    public SlideLoadController(Scheduler source, SlideListener listener) {
        this.source = source;
        this.listener = listener;
        subject = PublishSubject.create();
        subject.subscribe(createObserver());
    }

    private Observer<SlideProgress> createObserver() {
        return new Observer<SlideProgress>() {
            private void notifyListener(SlideProgress result) {
                listener.onSlidesLoaded(result);
            }

            @Override
            public void onSubscribe(Disposable d) {
                // Kept so that onError, onComplete and disposeSubscription can cut the
                // subscription.
                disposable = d;
            }

            @Override
            public void onNext(SlideProgress result) {
                // onNext may arrive on any thread. The listener is always called through the main
                // scheduler.
                postToMain(result);
            }

            @Override
            public void onError(Throwable e) {
                if (disposable != null) {
                    disposable.dispose();
                }
            }

            @Override
            public void onComplete() {
                if (disposable != null) {
                    disposable.dispose();
                }
            }

            public void postToMain(SlideProgress result) {
                // Each value is scheduled as a separate task on the given scheduler, so the
                // listener never runs on the emitting thread.
                source.scheduleDirect(() -> notifyListener(result));
            }
        };
    }

    public PublishSubject getSubject() {
        return subject;
    }

    public void disposeSubscription() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public interface SlideListener {
        void onSlidesLoaded(SlideProgress result);
    }
}
