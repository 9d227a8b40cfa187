/*
 * Lets the user switch the web view between standard and experimental mode, stored as a flag in
 * AppPreferences. onCreate checks and focuses the radio button for the current flag, then listens
 * for changes. A new check writes the flag, notifies the listener and closes at once, so there is
 * no confirm step. Cancel closes without writing anything.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import app.health.IdResources;
import app.health.LayoutResources;
import app.settings.AppPreferences;
import com.melrizo.player.util.RotationUtils;
import databinding.ModeDialogBinding;

public class ModeDialog extends BaseDialog {
    public interface OnModeChangeListener {
        void onModeChanged(boolean experimental);
    }

    private final AppPreferences preferences;
    private final OnModeChangeListener listener;

    public ModeDialog(Context context, OnModeChangeListener listener, AppPreferences preferences) {
        super(context);
        this.preferences = preferences;
        this.listener = listener;
    }

    @Override
    protected @LayoutRes int getLayoutId() {
        return LayoutResources.dialog_mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RotationUtils.applyRotation(((ModeDialogBinding) binding).contentLayout, preferences.getRotation());
        // The flag decides which button starts checked and which takes focus. The radio labels
        // below are literal strings, not resources.
        boolean experimental = preferences.isWebviewExperimental();
        ((ModeDialogBinding) binding).standardRadio.setText("Standard");
        ((ModeDialogBinding) binding).standardRadio.setChecked(!experimental);
        ((ModeDialogBinding) binding).experimentalRadio.setText("Experimental");
        ((ModeDialogBinding) binding).experimentalRadio.setChecked(experimental);
        // The change listener is attached only after both buttons are set. This keeps the initial
        // setChecked calls from writing the flag and dismissing the dialog.
        if(experimental) {
            ((ModeDialogBinding) binding).experimentalRadio.requestFocus();
        } else {
            ((ModeDialogBinding) binding).standardRadio.requestFocus();
        }
        ((ModeDialogBinding) binding).modeGroup.setOnCheckedChangeListener((rg, id) -> onModeChecked(rg, id));

        ((ModeDialogBinding) binding).cancelButton.setOnClickListener(v -> onCancelClicked(v));
    }

    private void onModeChecked(RadioGroup rg, @IdRes int id) {
        // Any id other than the experimental button, including the standard one, stores false.
        boolean experimental = id == IdResources.radio_experimental;
        preferences.setWebviewExperimental(experimental);
        listener.onModeChanged(experimental);

        dismiss();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }
}
