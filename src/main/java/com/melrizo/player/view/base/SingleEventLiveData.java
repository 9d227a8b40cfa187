/*
 * observe wraps each observer so it only runs while a pending flag set by setValue is still true,
 * and the first dispatch clears that flag, so a re-registered observer does not get the last value
 * again.
 */
package com.melrizo.player.view.base;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delivers each value that was set only once to the observers.
 */
public class SingleEventLiveData extends MutableLiveData {
    /**
     * One flag for all observers: with several registered, only the first one dispatched receives
     * each value.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    private void dispatchPending(final Observer observer, Object data) {
        if (this.pending.compareAndSet(true, false)) {
            observer.onChanged(data);
        }
    }

    @Override
    public void observe(LifecycleOwner owner, Observer observer) {
        super.observe(owner, data -> dispatchPending(observer, data));
    }

    @Override
    public void setValue(Object data) {
        this.pending.set(true);
        super.setValue(data);
    }

    public void clearValue() {
        // Sends null as a one-time event, so observers must accept null.
        setValue(null);
    }
}
