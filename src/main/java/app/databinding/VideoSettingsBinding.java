package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melrizo.player.R;
import com.melrizo.player.util.view.RotationLayout;

/** Views of layout/dialog_video_player_setting.xml. */
public class VideoSettingsBinding extends ViewDataBinding {
    public final RotationLayout content;
    public final RadioButton defaultModeRadio;
    public final RadioButton textureViewRadio;
    public final RadioButton surfaceViewRadio;
    public final EditText reloadInput;
    public final Button cancelButton;
    public final Button saveButton;

    public VideoSettingsBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        content = (RotationLayout) root;
        defaultModeRadio = root.findViewById(R.id.default_mode_radio);
        textureViewRadio = root.findViewById(R.id.texture_view_radio);
        surfaceViewRadio = root.findViewById(R.id.surface_view_radio);
        reloadInput = root.findViewById(R.id.reload_input);
        cancelButton = root.findViewById(R.id.cancel_button);
        saveButton = root.findViewById(R.id.save_button);
    }

    @Override
    protected void executeBindings() {
    }
}
