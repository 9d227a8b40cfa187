package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import databinding.SplitScreenBinding;

/** Binding of layout/fragment_split_screen.xml, as DataBinderMapperImpl makes it; its views are declared in SplitScreenBinding. */
public class FragmentSplitScreenBinding extends SplitScreenBinding {

    public FragmentSplitScreenBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
