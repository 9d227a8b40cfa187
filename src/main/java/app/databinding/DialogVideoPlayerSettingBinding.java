package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/dialog_video_player_setting.xml, as DataBinderMapperImpl makes it; its views are declared in VideoSettingsBinding. */
public class DialogVideoPlayerSettingBinding extends VideoSettingsBinding {

    public DialogVideoPlayerSettingBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
