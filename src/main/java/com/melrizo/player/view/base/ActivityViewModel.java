/*
 * Lifecycle-aware view model for activities that keeps a weak link to its owning view and observes
 * that view's lifecycle. attach stores the owner, creates the disposable container on first use
 * and registers the model as a lifecycle observer. On ON_DESTROY, cleanup unregisters it and drops
 * the owner, while onCleared disposes whatever the container holds. The lifecycle hooks and state
 * methods are empty so subclasses can override them.
 */
package com.melrizo.player.view.base;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import java.lang.ref.WeakReference;

import io.reactivex.disposables.CompositeDisposable;

public class ActivityViewModel<V extends BaseView> extends ViewModel implements LifecycleObserver {
    /**
     * Weak so the retained view model does not keep a destroyed activity alive; volatile so a read
     * on another thread sees the latest owner.
     */
    private volatile WeakReference<V> ownerRef;
    private CompositeDisposable disposables;

    @Override
    protected void onCleared() {
        super.onCleared();
        CompositeDisposable compositeDisposable = this.disposables;
        // Null when attach was never called, since the container is only created there.
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }

    public void attach(V view) {
        this.ownerRef = new WeakReference(view);
        if (this.disposables == null) {
            this.disposables = new CompositeDisposable();
        }
        view.getLifecycle().addObserver(this);
    }

    public void restoreState(Bundle bundle) {
    }

    public void saveState(Bundle bundle) {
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
    }

    /**
     * Runs on the same ON_DESTROY event as destroy; afterwards the owner reference is null until
     * attach is called again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    protected void cleanup() {
        WeakReference<V> weakReference = this.ownerRef;
        if (weakReference != null) {
            V owner = weakReference.get();
            if (owner != null) {
                owner.getLifecycle().removeObserver(this);
            }
            this.ownerRef = null;
        }
    }
}
