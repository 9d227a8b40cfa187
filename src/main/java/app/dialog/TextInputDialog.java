/*
 * Asks for a line of text and passes it to TextInputListener.onSubmit, then closes the dialog;
 * cancel only closes it. The keyboard is hidden whenever the input field loses focus.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;

import app.databinding.TextInputBinding;

import app.health.LayoutResources;

public class TextInputDialog extends BaseDialog implements View.OnFocusChangeListener {
    private final String initialText;
    private final TextInputListener listener;

    public TextInputDialog(final Context context, final String initialText, final TextInputListener listener) {
        super(context);
        this.initialText = initialText;
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.dialog_text_input;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RotationUtils.applyRotation(((TextInputBinding) this.binding).content, this.initialText);
        ((TextInputBinding) this.binding).inputText.setOnFocusChangeListener((View.OnFocusChangeListener) this);
        ((TextInputBinding) this.binding).cancelButton.setOnClickListener(this::onCancelClick);
        ((TextInputBinding) this.binding).submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void onSubmitClick(final View view) {
        // Null editable text becomes "", so onSubmit never receives null.
        final String s = (((TextInputBinding) this.binding).inputText.getText() != null) ? ((TextInputBinding) this.binding).inputText.getText().toString() : "";
        // The listener runs before dismiss, and a null listener turns submit into a plain close.
        if (this.listener != null) {
            this.listener.onSubmit(s);
        }
        this.dismiss();
    }

    private void onCancelClick(final View view) {
        this.dismiss();
    }

    @Override
    public void onFocusChange(final View view, final boolean b) {
        // Only losing focus hides the keyboard; gaining focus leaves it alone.
        if (!b) {
            DeviceUtils.hideKeyboard(view);
        }
    }

    public interface TextInputListener {
        void onSubmit(final String p0);
    }
}
