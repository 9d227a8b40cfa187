/*
 * Edits two stored video settings: the render mode chosen among three radio buttons and a reload
 * interval typed as a number. loadSettings copies AppPreferences into the views on create. Save
 * writes the values back through saveSettings, then closes the dialog and notifies
 * VideoSettingsListener. Cancel closes without writing anything.
 */
package app.dialog;

import app.health.LayoutResources;
import app.health.StringResources;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melrizo.player.App;
import com.melrizo.player.util.VideoRenderMode;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;

import app.databinding.VideoSettingsBinding;

import app.settings.AppPreferences;

public class VideoSettingsDialog extends BaseDialog implements View.OnFocusChangeListener {
    private final VideoSettingsListener listener;
    /**
     * Assigned in onCreate, so it is null until the dialog is created.
     */
    private AppPreferences settings;

    public VideoSettingsDialog(final Context context, final VideoSettingsListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.dialog_video_settings;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The size is set when the window attaches: 80% of the screen width and 90% of its height,
        // e.g. 1920×1080 gives 1536×972.
        this.getWindow().setLayout((int) (DeviceUtils.getScreenWidth() * 0.8), (int) (DeviceUtils.getScreenHeight() * 0.9));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = App.getInstance().featureFlags;
        RotationUtils.applyRotation(((VideoSettingsBinding) this.binding).content, this.settings.getRotation());
        ((VideoSettingsBinding) this.binding).reloadInput.setOnFocusChangeListener((View.OnFocusChangeListener) this);
        ((VideoSettingsBinding) this.binding).saveButton.setOnClickListener(this::onSaveClick);
        ((VideoSettingsBinding) this.binding).cancelButton.setOnClickListener(this::onCancelClick);
        this.loadSettings();
    }

    private void loadSettings() {
        final VideoRenderMode videoRenderMode = this.settings.getVideoRenderMode();
        ((VideoSettingsBinding) this.binding).defaultModeRadio.setChecked(videoRenderMode == VideoRenderMode.DEFAULT);
        ((VideoSettingsBinding) this.binding).textureViewRadio.setChecked(videoRenderMode == VideoRenderMode.TEXTURE_VIEW);
        ((VideoSettingsBinding) this.binding).surfaceViewRadio.setChecked(videoRenderMode == VideoRenderMode.SURFACE_VIEW);
        final int videoReload = this.settings.getVideoReload();
        // A value of 0 or less leaves the field empty, so saving it unchanged stores 0 again.
        if (videoReload > 0) {
            ((VideoSettingsBinding) this.binding).reloadInput.setText((CharSequence) String.valueOf(videoReload));
        }
    }

    private void onSaveClick(final View view) {
        this.saveSettings();
        this.dismiss();
        // The listener is told after saving even if the reload value was rejected and only the
        // render mode changed.
        this.listener.onSettingsSaved();
    }

    private void onCancelClick(final View view) {
        this.dismiss();
    }

    @Override
    public void onFocusChange(final View view, final boolean b) {
        if (!b) {
            DeviceUtils.hideKeyboard(view);
        }
    }

    private void saveSettings() {
        VideoRenderMode videoRenderMode;
        // Surface view is checked first, then texture view; anything else, including no button
        // checked, saves DEFAULT.
        if (((VideoSettingsBinding) this.binding).surfaceViewRadio.isChecked()) {
            videoRenderMode = VideoRenderMode.SURFACE_VIEW;
        } else if (((VideoSettingsBinding) this.binding).textureViewRadio.isChecked()) {
            videoRenderMode = VideoRenderMode.TEXTURE_VIEW;
        } else {
            videoRenderMode = VideoRenderMode.DEFAULT;
        }
        this.settings.setVideoRenderMode(videoRenderMode);
        final EditText editText = ((VideoSettingsBinding) this.binding).reloadInput;
        // Empty or blank input stores 0 and skips the range check, so clearing the field turns
        // reload off.
        if (editText.getText() == null || editText.getText().toString().trim().length() <= 0) {
            this.settings.setVideoReload(0);
            return;
        }
        int int1 = 0;
        try {
            // Text that does not parse leaves int1 at 0, which then fails the range check.
            int1 = Integer.parseInt(editText.getText().toString().trim());
        } catch (Exception ex) {
        }
        // The accepted range is 15 to 1440 inclusive. "60" saves 60, while "10" or "abc" shows the
        // toast and keeps the stored reload value; the render mode was already saved either way.
        if (int1 >= 15 && int1 <= 1440) {
            this.settings.setVideoReload(int1);
        } else {
            Toast.makeText(this.getContext(), (CharSequence) this.getContext().getString(StringResources.invalid_video_reload), Toast.LENGTH_LONG).show();
        }
    }

    public interface VideoSettingsListener {
        void onSettingsSaved();
    }
}
