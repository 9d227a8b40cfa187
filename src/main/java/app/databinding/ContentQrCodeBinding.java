package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/content_qr_code.xml. */
public class ContentQrCodeBinding extends ViewDataBinding {

    public ContentQrCodeBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
    }

    @Override
    protected void executeBindings() {
    }
}
