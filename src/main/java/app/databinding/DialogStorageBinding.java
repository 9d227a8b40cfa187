package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/dialog_storage.xml, as DataBinderMapperImpl makes it; its views are declared in StorageBinding. */
public class DialogStorageBinding extends StorageBinding {

    public DialogStorageBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
