package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/troubleshooting_checking_lay.xml. */
public class TroubleshootingCheckingLayBinding extends ViewDataBinding {

    public TroubleshootingCheckingLayBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
    }

    @Override
    protected void executeBindings() {
    }
}
