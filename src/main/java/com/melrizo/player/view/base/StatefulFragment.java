package com.melrizo.player.view.base;

import android.os.Bundle;

import androidx.databinding.ViewDataBinding;

public abstract class StatefulFragment<B extends ViewDataBinding, VM extends BaseViewModel, Component> extends BaseFragment<B, VM> {
    private Object state;

    protected abstract Object createState();

    protected abstract void applyState(Object obj);

    public void u1(Bundle savedInstanceState) {
        super.u1(savedInstanceState);
        // Runs after super.u1. A null state skips applyState.
        this.state = createState();
        if (this.state != null) {
            applyState(this.state);
        }
    }
}
