/*
 * Shows a two-button confirmation whose content view is rotated by the app-wide rotation setting.
 * Either button closes the dialog and then reports the choice to the optional ConfirmListener. The
 * positive button is labeled with message and the negative button with actionText, and title goes
 * into the title view.
 */
package app.dialog;

import app.health.LayoutResources;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melrizo.player.App;
import com.melrizo.player.util.RotationUtils;

import app.databinding.ConfirmBinding;

import app.settings.AppPreferences;

public class ConfirmDialog extends BaseDialog {
    private final String title;
    private final String message;
    private final String actionText;
    private final ConfirmListener listener;

    public ConfirmDialog(final Context context, final String title, final String message, final String actionText, final ConfirmListener listener) {
        super(context);
        this.title = title;
        this.message = message;
        this.actionText = actionText;
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.dialog_confirm;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppPreferences featureFlags = App.getInstance().featureFlags;
        // Rotation is read from the shared App preferences in onCreate, not passed in, so it
        // follows the setting as it stands when the dialog is built.
        RotationUtils.applyRotation(((ConfirmBinding) this.binding).content, featureFlags.getRotation());
        ((ConfirmBinding) this.binding).titleText.setText((CharSequence) this.title);
        ((ConfirmBinding) this.binding).positiveButton.setText(this.message);
        ((ConfirmBinding) this.binding).positiveButton.setOnClickListener(this::onPositiveClick);
        ((ConfirmBinding) this.binding).negativeButton.setText(this.actionText);
        ((ConfirmBinding) this.binding).negativeButton.setOnClickListener(this::onNegativeClick);
    }

    /**
     * dismiss runs before the callback, so the listener sees a closed dialog whose cancel listener
     * BaseDialog has already cleared; with a null listener the click only closes the dialog.
     */
    private void onPositiveClick(final View view) {
        this.dismiss();
        if (this.listener != null) {
            this.listener.onConfirm();
        }
    }

    /**
     * Same order as the positive path: close first, then onCancel if a listener exists.
     */
    private void onNegativeClick(final View view) {
        this.dismiss();
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
