/*
 * Edits the keep-on-top timeout, a whole number of seconds kept in the app's preferences. The
 * constructor reads the rotation and the current timeout once from the App singleton's
 * featureFlags. onCreate applies the rotation and prefills the field, and save checks the number
 * before writing it back and closing.
 */
package app.dialog;

import app.health.LayoutResources;
import app.health.StringResources;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;

import app.settings.AppPreferences;
import databinding.DurationDialogBinding;

public class DurationDialog extends BaseDialog implements View.OnFocusChangeListener {
    private final String rotation;
    private final int keepOnTopTimeout;
    AppPreferences settings;
    public DurationDialog(Context context) {
        super(context);
        settings = App.getInstance().featureFlags;
        rotation = settings.getRotation();
        keepOnTopTimeout = settings.getKeepOnTopTimeout();
    }

    @Override
    protected @LayoutRes int getLayoutId() {
        return LayoutResources.dialog_duration;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RotationUtils.applyRotation(((DurationDialogBinding) binding).contentLayout, rotation);
        EditText editText = ((DurationDialogBinding) binding).timeoutInput;
        editText.setText(String.valueOf(keepOnTopTimeout));
        editText.setOnFocusChangeListener(this);
        ((DurationDialogBinding) binding).cancelButton.setOnClickListener(v -> onCancelClicked(v));
        ((DurationDialogBinding) binding).saveButton.setOnClickListener(v -> onSaveClicked(editText, v));
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Hides the soft keyboard when the field loses focus.
        if(!b) {
            DeviceUtils.hideKeyboard(view);
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onSaveClicked(EditText editText, View v) {
        // Empty or unparsable text leaves 0, which the range check below rejects.
        int keepTop = 0;
        if(editText.getText() != null && editText.getText().toString().length() > 0) {
            try {
                keepTop = Integer.parseInt(editText.getText().toString());
            } catch (Exception ignored) {}
        }
        // The accepted range is 2 to 86400 inclusive. For example, "1" shows the error toast and
        // keeps the dialog open, while "60" is saved and the dialog closes.
        if(keepTop < 2 || keepTop > 86400) {
            Toast.makeText(getContext(), getContext().getString(StringResources.error_timeout_range), Toast.LENGTH_LONG).show();
            return;
        }
        settings.setKeepOnTopTimeout(keepTop);
        dismiss();
    }
}
