/*
 * Asks for a line of text, prefilled with initialText, and hands the confirmed text to a listener.
 * onCreate applies the rotation, prefills the field and wires the buttons. Confirm reads the
 * field, notifies the listener and dismisses. Cancel only dismisses and does not call the
 * listener.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;

import app.health.LayoutResources;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;

import databinding.TextInputDialogBinding;

public class TextInputDialog2 extends BaseDialog implements View.OnFocusChangeListener {
    public interface OnTextConfirmedListener {
        void onTextConfirmed(String text);
    }

    /**
     * Passed to RotationUtils.applyRotation as the rotation value. This code does not display it
     * as a title.
     */
    private final String title;
    private final String initialText;
    private final OnTextConfirmedListener listener;

    public TextInputDialog2(Context context, String title, String initialText, OnTextConfirmedListener listener) {
        super(context);
        this.title = title;
        this.initialText = initialText;
        this.listener = listener;
    }

    @Override
    protected @LayoutRes int getLayoutId() {
        return LayoutResources.dialogMasterPassword;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RotationUtils.applyRotation(((TextInputDialogBinding) binding).contentLayout, title);
        ((TextInputDialogBinding) binding).textInput.setOnFocusChangeListener(this);
        ((TextInputDialogBinding) binding).textInput.setText(initialText);

        ((TextInputDialogBinding) binding).cancelButton.setOnClickListener(v -> onCancelClicked(v));
        ((TextInputDialogBinding) binding).confirmButton.setOnClickListener(v -> onConfirmClicked(v));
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

    private void onConfirmClicked(View v) {
        // A null Editable becomes the empty string, so the listener is never given null.
        String text = "";
        if(((TextInputDialogBinding) binding).textInput.getText() != null) {
            text = ((TextInputDialogBinding) binding).textInput.getText().toString();
        }
        if(listener != null) {
            listener.onTextConfirmed(text);
        }
        dismiss();
    }
}
