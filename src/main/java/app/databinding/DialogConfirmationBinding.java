package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/dialog_confirmation.xml, as DataBinderMapperImpl makes it; its views are declared in ConfirmBinding. */
public class DialogConfirmationBinding extends ConfirmBinding {

    public DialogConfirmationBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
