package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/troubleshooting_bottom_lay.xml. */
public class TroubleshootingBottomLayBinding extends ViewDataBinding {

    public TroubleshootingBottomLayBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
    }

    @Override
    protected void executeBindings() {
    }
}
