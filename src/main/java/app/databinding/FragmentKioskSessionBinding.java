package app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/fragment_kiosk_session.xml. */
public class FragmentKioskSessionBinding extends ViewDataBinding {
    public final FrameLayout container;

    public FragmentKioskSessionBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        container = (FrameLayout) root;
    }

    @Override
    protected void executeBindings() {
    }
}
