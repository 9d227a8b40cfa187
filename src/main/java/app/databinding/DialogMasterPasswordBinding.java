package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.TextInputDialogBinding;

/** Binding of layout/dialog_master_password.xml, as DataBinderMapperImpl makes it; its views are declared in TextInputDialogBinding. */
public class DialogMasterPasswordBinding extends TextInputDialogBinding {

    public DialogMasterPasswordBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
