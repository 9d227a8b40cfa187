package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/dialog_unlock.xml, as DataBinderMapperImpl makes it; its views are declared in TextInputBinding. */
public class DialogUnlockBinding extends TextInputBinding {

    public DialogUnlockBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
