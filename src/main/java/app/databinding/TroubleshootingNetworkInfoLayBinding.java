package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/troubleshooting_network_info_lay.xml. */
public class TroubleshootingNetworkInfoLayBinding extends ViewDataBinding {

    public TroubleshootingNetworkInfoLayBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
    }

    @Override
    protected void executeBindings() {
    }
}
