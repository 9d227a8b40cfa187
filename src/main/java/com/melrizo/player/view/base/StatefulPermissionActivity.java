/*
 * Permission activity that builds and applies a state object before the rest of onCreate runs.
 */
package com.melrizo.player.view.base;

import android.os.Bundle;

public abstract class StatefulPermissionActivity extends PermissionActivity {
    private Object state;

    protected abstract Object createState();

    protected abstract void applyState(Object obj);

    public Object getState() {
        return this.state;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // applyState runs before super.onCreate, so the binding and the attached view model are
        // not yet available to it.
        this.state = createState();
        if (this.state != null) {
            applyState(this.state);
        }
        super.onCreate(savedInstanceState);
    }
}
