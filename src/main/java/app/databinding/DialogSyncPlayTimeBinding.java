package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/dialog_sync_play_time.xml, as DataBinderMapperImpl makes it; its views are declared in ConnectionBinding2. */
public class DialogSyncPlayTimeBinding extends ConnectionBinding2 {

    public DialogSyncPlayTimeBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
