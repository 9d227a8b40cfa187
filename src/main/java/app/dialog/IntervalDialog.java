/*
 * Collects two interval values in seconds and passes them to a listener only if both are in range.
 * onCreate applies the rotation named by defaultText and prefills both fields. Confirm parses each
 * field and gathers one error line per bad value. It then either shows the lines together in a
 * toast or reports the values and closes. Cancel notifies the listener before closing.
 */
package app.dialog;

import app.health.LayoutResources;
import app.health.StringResources;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.LayoutRes;

import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;

import databinding.IntervalDialogBinding;

public class IntervalDialog extends BaseDialog implements View.OnFocusChangeListener {
    public interface OnIntervalListener {
        void onCancelled();
        void onConfirmed(int reloadWebview, int keepOnTopSecond);
    }

    /**
     * Passed to RotationUtils.applyRotation as the rotation value.
     */
    private final String defaultText;
    private final OnIntervalListener listener;
    private final int firstValue;
    private final int secondValue;

    public IntervalDialog(Context context, String defaultText, int firstValue, int secondValue, OnIntervalListener listener) {
        super(context);
        this.defaultText = defaultText;
        this.listener = listener;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    protected @LayoutRes int getLayoutId() {
        return LayoutResources.dialog_interval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RotationUtils.applyRotation(((IntervalDialogBinding) binding).contentLayout, defaultText);
        ((IntervalDialogBinding) binding).firstValueInput.setText(String.valueOf(firstValue));
        ((IntervalDialogBinding) binding).secondValueInput.setText(String.valueOf(secondValue));
        ((IntervalDialogBinding) binding).secondValueInput.setOnFocusChangeListener(this);
        ((IntervalDialogBinding) binding).firstValueInput.setOnFocusChangeListener(this);

        ((IntervalDialogBinding) binding).cancelButton.setOnClickListener(v -> onCancelClicked(v));
        ((IntervalDialogBinding) binding).confirmButton.setOnClickListener(v -> onConfirmed(v));
    }

    /**
     * Hides the soft keyboard when either field loses focus.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        if(!b) {
            DeviceUtils.hideKeyboard(view);
        }
    }

    private void onCancelClicked(View v) {
        if(listener != null) {
            listener.onCancelled();
        }
        dismiss();
    }

    private void onConfirmed(View v) {
        // Empty or unparsable text leaves 0, which then fails its range check.
        int value1 = 0;
        Editable text = ((IntervalDialogBinding) binding).secondValueInput.getText();
        if(text != null && ((IntervalDialogBinding) binding).secondValueInput.getText().toString().length() > 0) {
            try {
                value1 = Integer.parseInt(((IntervalDialogBinding) binding).secondValueInput.getText().toString());
            } catch (Exception ignored) {}
        }

        int value0 = 0;
        StringBuilder message = new StringBuilder();
        // The second field must be 4 to 86400 inclusive.
        if(value1 < 4 || value1 > 86400) {
            message.append(getContext().getResources().getString(StringResources.error_second_value_range));
        }

        text = ((IntervalDialogBinding) binding).firstValueInput.getText();
        if(text != null && ((IntervalDialogBinding) binding).firstValueInput.getText().toString().length() > 0) {
            try {
                value0 = Integer.parseInt(((IntervalDialogBinding) binding).firstValueInput.getText().toString());
            } catch (Exception ignored) {}
        }
        // The first field must be 30 to 86400 inclusive. With "20" in the first field and "3" in
        // the second, both messages appear joined by a newline, and the listener is not called.
        if(value0 < 30 || value0 > 86400) {
            if(message.length() > 0) {
                message.append("\n");
            }
            message.append(getContext().getResources().getString(StringResources.error_first_value_range));
        }
        // Any error keeps the dialog open so the user can correct the values.
        if(message.toString().length() > 0) {
            Toast.makeText(getContext(), message.toString(), Toast.LENGTH_LONG).show();
        } else {
            if(listener != null) {
                // The second field's value goes in as the first argument, reloadWebview, and the
                // first field's value goes in as keepOnTopSecond.
                listener.onConfirmed(value1, value0);
            }
            dismiss();
        }
    }
}
