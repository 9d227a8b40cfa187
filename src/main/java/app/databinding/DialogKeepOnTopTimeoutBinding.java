package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.DurationDialogBinding;

/** Binding of layout/dialog_keep_on_top_timeout.xml, as DataBinderMapperImpl makes it; its views are declared in DurationDialogBinding. */
public class DialogKeepOnTopTimeoutBinding extends DurationDialogBinding {

    public DialogKeepOnTopTimeoutBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
