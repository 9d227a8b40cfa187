package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.RotationBinding;

/** Binding of layout/dialog_orientation.xml, as DataBinderMapperImpl makes it; its views are declared in RotationBinding. */
public class DialogOrientationBinding extends RotationBinding {

    public DialogOrientationBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
