/*
 * Fragment base that builds a subclass-defined state object in onCreate and applies it when not
 * null.
 */
package com.melrizo.player.view.base;

import android.os.Bundle;

import androidx.databinding.ViewDataBinding;

public abstract class StatefulFragment<B extends ViewDataBinding, VM extends BaseViewModel, Component> extends BaseFragment<B, VM> {
    /**
     * Rebuilt on every onCreate, so a recreated fragment gets a fresh state rather than a saved
     * one.
     */
    private Component state;

    protected abstract Component createState();

    protected abstract void applyState(Component state);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate. A null state skips applyState.
        this.state = createState();
        if (this.state != null) {
            applyState(this.state);
        }
    }
}
