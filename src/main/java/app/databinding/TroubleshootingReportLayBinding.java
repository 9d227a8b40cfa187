package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/troubleshooting_report_lay.xml. */
public class TroubleshootingReportLayBinding extends ViewDataBinding {

    public TroubleshootingReportLayBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
    }

    @Override
    protected void executeBindings() {
    }
}
