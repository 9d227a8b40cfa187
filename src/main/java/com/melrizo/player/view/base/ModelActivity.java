/*
 * Activity that obtains its view model by class, hands it to the data binding by reflection and
 * attaches it as a lifecycle observer. onCreate runs after BaseActivity has built the binding, and
 * saved state flows to the view model before the platform restores views and after it saves them.
 */
package com.melrizo.player.view.base;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ModelActivity extends BaseActivity {
    protected ActivityViewModel viewModel;

    public abstract Class getViewModelClass();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null class leaves viewModel null, and every later step checks for that.
        if (getViewModelClass() != null) {
            // ViewModelProviders keeps one instance per activity and class, so recreation returns
            // the same view model.
            this.viewModel = (ActivityViewModel) ViewModelProviders.of(this).get(getViewModelClass());
        }
        if (this.viewModel != null) {
            // Hand the view model to the first single-argument setter of the binding that accepts it
            Method[] methods = this.binding.getClass().getDeclaredMethods();
            if (methods.length > 0) {
                // getDeclaredMethods has no fixed order, so when several setters accept the view
                // model which one runs is not fixed; a failing invoke is printed and the scan
                // moves on.
                for (Method method : methods) {
                    if (method.getReturnType().equals(Void.TYPE)) {
                        Class[] types = method.getParameterTypes();
                        if (types.length == 1) {
                            Class type = types[0];
                            try {
                                if (type.isInstance(this.viewModel)) {
                                    method.setAccessible(true);
                                    method.invoke(this.binding, new Object[]{this.viewModel});
                                    break;
                                }
                            } catch (InvocationTargetException | IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            this.viewModel.attach(this);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (this.viewModel != null) {
            this.viewModel.restoreState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.viewModel != null) {
            this.viewModel.saveState(outState);
        }
    }
}
