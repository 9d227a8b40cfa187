package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/troubleshooting_info1_lay.xml. */
public class TroubleshootingInfo1LayBinding extends ViewDataBinding {

    public TroubleshootingInfo1LayBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
    }

    @Override
    protected void executeBindings() {
    }
}
