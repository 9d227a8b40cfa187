package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/dialog_audio_output.xml, as DataBinderMapperImpl makes it; its views are declared in OptionBinding. */
public class DialogAudioOutputBinding extends OptionBinding {

    public DialogAudioOutputBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
