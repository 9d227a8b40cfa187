package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.EveryHourDialogBinding;

/** Binding of layout/dialog_auto_update_interval.xml, as DataBinderMapperImpl makes it; its views are declared in EveryHourDialogBinding. */
public class DialogAutoUpdateIntervalBinding extends EveryHourDialogBinding {

    public DialogAutoUpdateIntervalBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
