package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.IntervalDialogBinding;

/** Binding of layout/dialog_interval_setup.xml, as DataBinderMapperImpl makes it; its views are declared in IntervalDialogBinding. */
public class DialogIntervalSetupBinding extends IntervalDialogBinding {

    public DialogIntervalSetupBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
