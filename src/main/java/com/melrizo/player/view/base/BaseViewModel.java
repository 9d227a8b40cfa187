/*
 * Lifecycle-aware view model holding a context, a scheduler provider and a container of RxJava
 * subscriptions. Subclasses hand subscriptions to track, and onCleared disposes them all when the
 * view model is cleared. attach keeps the view weakly and registers for its lifecycle events, and
 * destroy unregisters on ON_DESTROY; the other hooks are empty for subclasses.
 */
package com.melrizo.player.view.base;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import java.lang.ref.WeakReference;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import scheduler.SchedulerProvider;

public class BaseViewModel<V extends BaseView> extends ViewModel implements LifecycleObserver {
    protected Context context;
    private CompositeDisposable disposables;
    protected SchedulerProvider schedulers;
    private volatile WeakReference<V> ownerRef;

    public BaseViewModel(Context context, SchedulerProvider schedulers) {
        this.context = context;
        this.schedulers = schedulers;
        // Created in the constructor so track works before any view is attached.
        this.disposables = new CompositeDisposable();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Once disposed the container stays disposed, and RxJava disposes anything added to it
        // later right away.
        this.disposables.dispose();
    }

    protected void track(Disposable disposable) {
        this.disposables.add(disposable);
    }

    public void attach(V view) {
        // Weak so the view model, which outlives configuration changes, does not keep a destroyed
        // view alive.
        this.ownerRef = new WeakReference<>(view);
        view.getLifecycle().addObserver(this);
    }

    public void restoreState(Bundle state) {
    }

    public void saveState(Bundle state) {
    }

    protected V getOwner() {
        WeakReference<V> weakReference = this.ownerRef;
        // Null before attach and once the view has been garbage collected.
        return weakReference == null ? null : weakReference.get();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void start() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void pause() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stop() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        if (this.ownerRef != null) {
            V owner = getOwner();
            if (owner != null) {
                owner.getLifecycle().removeObserver(this);
            }
        }
    }
}
