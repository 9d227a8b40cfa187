package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.AutoUpdateDialogBinding;

/** Binding of layout/dialog_auto_update.xml, as DataBinderMapperImpl makes it; its views are declared in AutoUpdateDialogBinding. */
public class DialogAutoUpdateBinding extends AutoUpdateDialogBinding {

    public DialogAutoUpdateBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
