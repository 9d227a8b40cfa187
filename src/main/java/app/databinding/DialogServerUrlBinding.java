package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.ConnectionBinding;

/** Binding of layout/dialog_server_url.xml, as DataBinderMapperImpl makes it; its views are declared in ConnectionBinding. */
public class DialogServerUrlBinding extends ConnectionBinding {

    public DialogServerUrlBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
