/*
 * Activity built on ModelActivity that creates a subclass-defined state object during onCreate and
 * applies it when not null.
 */
package com.melrizo.player.view.base;

import android.os.Bundle;

public abstract class DataActivity extends ModelActivity {
    private Object state;

    protected abstract Object createState();

    protected abstract void applyState(Object obj);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.state = createState();
        if (this.state != null) {
            applyState(this.state);
        }
    }
}
