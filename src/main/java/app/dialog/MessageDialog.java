/*
 * Shows a message with an optional action button and lets the caller change the text and the
 * button after construction. The fields hold the content, and refreshContent copies them to the
 * views. refreshContent runs from onCreate, and from update once the binding exists, so an update
 * made before the dialog is created is applied when it is created.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.LayoutRes;

import app.health.LayoutResources;
import com.melrizo.player.App;
import com.melrizo.player.util.RotationUtils;

import app.settings.AppPreferences;
import databinding.MessageDialogBinding;

public class MessageDialog extends BaseDialog implements View.OnClickListener {
    public interface OnMessageButtonListener {
        void onButtonClicked();
    }
    private String message;
    private String buttonText;
    private boolean buttonHidden;

    private OnMessageButtonListener listener;

    /**
     * Leaves buttonText null and buttonHidden false, so the button is shown with the layout's own
     * label.
     */
    public MessageDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    public MessageDialog(Context context, String message, String buttonText, boolean buttonHidden) {
        super(context);
        this.message = message;
        this.buttonText = buttonText;
        this.buttonHidden = buttonHidden;
    }

    @Override
    protected @LayoutRes int getLayoutId() {
        return LayoutResources.dialog_message;
    }

    public void setListener(OnMessageButtonListener listener) {
        this.listener = listener;
    }

    public void update(String message, String buttonText, boolean buttonHidden) {
        this.message = message;
        this.buttonText = buttonText;
        this.buttonHidden = buttonHidden;

        // Views exist only after onCreate
        if (binding != null) {
            refreshContent();
        }
    }

    private void refreshContent() {
        ((MessageDialogBinding) binding).messageText.setText(message);
        if (buttonHidden) {
            ((MessageDialogBinding) binding).actionButton.setVisibility(View.GONE);
        } else {
            ((MessageDialogBinding) binding).actionButton.setVisibility(View.VISIBLE);
            ((MessageDialogBinding) binding).actionButton.setOnClickListener(this);
            // An empty or null buttonText keeps whatever label the button already has.
            if(!TextUtils.isEmpty(buttonText)) {
                ((MessageDialogBinding) binding).actionButton.setText(buttonText);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dismisses before notifying. With no listener set, the button only closes the dialog.
        dismiss();
        if(listener != null) {
            listener.onButtonClicked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rotation comes from the App singleton's preferences rather than from the
        // constructor.
        AppPreferences settings = App.getInstance().featureFlags;
        RotationUtils.applyRotation(((MessageDialogBinding) binding).contentLayout, settings.getRotation());
        refreshContent();
    }
}
