package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/content_pair_code.xml. */
public class ContentPairCodeBinding extends ViewDataBinding {

    public ContentPairCodeBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
    }

    @Override
    protected void executeBindings() {
    }
}
