package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.SerialBinding;

/** Binding of layout/dialog_rs232.xml, as DataBinderMapperImpl makes it; its views are declared in SerialBinding. */
public class DialogRs232Binding extends SerialBinding {

    public DialogRs232Binding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
