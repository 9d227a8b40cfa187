/*
 * Offers a tutorial with two buttons whose labels depend on skippable. A skippable dialog shows OK
 * and a SKIP countdown starting at 15 s. Otherwise it shows NO and a YES countdown starting at 45
 * s, with the localized question. okButton calls onAccept and countdownButton calls onDecline,
 * each before the dialog closes. The dialog runs no timer; callers change the countdown label
 * through updateCountdown.
 */
package app.dialog;

import app.health.LayoutResources;
import app.health.StringResources;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.melrizo.player.util.RotationUtils;

import app.databinding.TutorialBinding;

public class TutorialDialog extends BaseDialog {
    /**
     * Picks both the button labels and the countdown format used by updateCountdown.
     */
    private boolean skippable;
    private TutorialListener listener;
    /**
     * Kept so onCreate can resolve the localized question string.
     */
    private Context context;
    private String videoUrl;

    public TutorialDialog(Context context, boolean skippable, final TutorialListener listener, final String videoUrl) {
        super(context);
        this.skippable = skippable;
        this.listener = listener;
        this.context = context;
        this.videoUrl = videoUrl;
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.dialog_tutorial;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RotationUtils.applyRotation(((TutorialBinding) this.binding).content, videoUrl);
        // In both branches countdownButton takes initial focus and is made focusable in touch
        // mode, so it can hold focus outside key navigation.
        if (skippable) {
            ((TutorialBinding) this.binding).okButton.setText((CharSequence) "OK");
            ((TutorialBinding) this.binding).countdownButton.setText((CharSequence) "SKIP (15s)");
            ((TutorialBinding) this.binding).messageText.setText((CharSequence) "Learn how to get started ?");
            ((TutorialBinding) this.binding).countdownButton.requestFocus();
            ((TutorialBinding) this.binding).countdownButton.setFocusableInTouchMode(true);
        } else {
            ((TutorialBinding) this.binding).okButton.setText((CharSequence) "NO");
            ((TutorialBinding) this.binding).countdownButton.setText((CharSequence) "YES (45s)");
            ((TutorialBinding) this.binding).messageText.setText((CharSequence) context.getString(StringResources.tutorial_question));
            ((TutorialBinding) this.binding).countdownButton.requestFocus();
            ((TutorialBinding) this.binding).countdownButton.setFocusableInTouchMode(true);
        }
        ((TutorialBinding) this.binding).okButton.setOnClickListener(this::onAcceptClick);
        ((TutorialBinding) this.binding).countdownButton.setOnClickListener(this::onDeclineClick);
    }

    /**
     * The callback runs before dismiss; the listener is called without a null check.
     */
    private void onAcceptClick(final View view) {
        this.listener.onAccept();
        this.dismiss();
    }

    private void onDeclineClick(final View view) {
        this.listener.onDecline();
        this.dismiss();
    }

    /**
     * Replaces only the number in the current label. For example, updateCountdown(9) on a
     * skippable dialog shows "SKIP (9s)". It needs binding, so it works only after onCreate.
     */
    public void updateCountdown(final int i) {
        if (skippable) {
            ((TutorialBinding) this.binding).countdownButton.setText((CharSequence) String.format("SKIP (%ss)", new Object[] {
                    i
            }));
        } else {
            ((TutorialBinding) this.binding).countdownButton.setText((CharSequence) String.format("YES (%ss)", new Object[] {
                    i
            }));
        }
    }

    public interface TutorialListener {
        void onAccept();

        void onDecline();
    }
}
