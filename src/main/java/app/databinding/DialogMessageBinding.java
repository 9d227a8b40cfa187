package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.MessageDialogBinding;

/** Binding of layout/dialog_message.xml, as DataBinderMapperImpl makes it; its views are declared in MessageDialogBinding. */
public class DialogMessageBinding extends MessageDialogBinding {

    public DialogMessageBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
