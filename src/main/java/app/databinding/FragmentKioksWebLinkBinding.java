package app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/fragment_kioks_web_link.xml. */
public class FragmentKioksWebLinkBinding extends ViewDataBinding {
    public final FrameLayout container;

    public FragmentKioksWebLinkBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        container = (FrameLayout) root;
    }

    @Override
    protected void executeBindings() {
    }
}
