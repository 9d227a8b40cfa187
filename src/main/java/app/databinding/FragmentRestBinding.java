package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.TimeOverlayBinding;

/** Binding of layout/fragment_rest.xml, as DataBinderMapperImpl makes it; its views are declared in TimeOverlayBinding. */
public class FragmentRestBinding extends TimeOverlayBinding {

    public FragmentRestBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
