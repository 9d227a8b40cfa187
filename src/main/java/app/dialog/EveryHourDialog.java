/*
 * Edits how many hours apart auto-updates run, limited to whole numbers from 1 to 24. onCreate
 * prefills the field from the AutoUpdate and attaches RangeInputFilter, which checks each edit
 * before it reaches the text. The confirm button parses the field into everyHour, while the save
 * button stores the AutoUpdate as it is. Both go through saveAndClose, which persists to the
 * repository, notifies the listener and dismisses.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.LayoutRes;

import app.health.LayoutResources;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;
import com.melrizo.player.vo.AutoUpdate;

import databinding.EveryHourDialogBinding;

import java.util.Objects;
import repository.AutoUpdateRepository;

public class EveryHourDialog extends BaseDialog implements View.OnFocusChangeListener {
    public interface OnEveryHourListener {
        void onEveryHourSet(AutoUpdate autoUpdate);
    }

    private final AutoUpdateRepository updateStore;
    private final AutoUpdate autoUpdate;
    private final OnEveryHourListener listener;

    public EveryHourDialog(Context context, AutoUpdateRepository updateStore, AutoUpdate autoUpdate, OnEveryHourListener listener) {
        super(context);
        this.updateStore = updateStore;
        this.autoUpdate = autoUpdate;
        this.listener = listener;
    }

    @Override
    protected @LayoutRes int getLayoutId() {
        return LayoutResources.dialog_every_hour;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RotationUtils.applyRotation(((EveryHourDialogBinding) binding).contentLayout, updateStore.getOrientation());
        ((EveryHourDialogBinding) binding).hourInput.setText(String.valueOf(autoUpdate.everyHour));
        ((EveryHourDialogBinding) binding).hourInput.setFilters(new InputFilter[]{ new RangeInputFilter("1", "24")});
        ((EveryHourDialogBinding) binding).hourInput.setOnFocusChangeListener(this);
        ((EveryHourDialogBinding) binding).saveButton.setOnClickListener(v -> onSaveClicked(v));
        ((EveryHourDialogBinding) binding).confirmButton.setOnClickListener(v -> onConfirmEveryHour(v));
    }

    private void onSaveClicked(View v) {
        saveAndClose();
    }

    private void onConfirmEveryHour(View v) {
        try {
            String text = Objects.requireNonNull(((EveryHourDialogBinding) binding).hourInput.getText()).toString();
            // Empty text does nothing and the dialog stays open. A parse failure is swallowed the
            // same way.
            if(!TextUtils.isEmpty(text)) {
                // This changes the caller's own AutoUpdate object, so the new hour reaches the
                // caller as well as the repository.
                autoUpdate.everyHour = Integer.parseInt(text);
                saveAndClose();
            }
        } catch(Exception ignored) {}
    }

    private void saveAndClose() {
        updateStore.saveAutoUpdate(autoUpdate);
        if(listener != null) {
            listener.onEveryHourSet(autoUpdate);
        }
        dismiss();
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if(!b) {
            DeviceUtils.hideKeyboard(view);
        }
    }

    private static class RangeInputFilter implements InputFilter {
        private final int minValue;
        private final int maxValue;
        public RangeInputFilter(String min, String max) {
            minValue = Integer.parseInt(min);
            maxValue = Integer.parseInt(max);
        }

        // Accepts the bounds in either order
        private boolean isInRange(int a, int b, int c) {
            // For example, isInRange(1, 24, 5) is true and isInRange(1, 24, 25) is false.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

        @Override
        public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
            try {
                // The candidate is the current text with the replaced range swapped for the
                // insertion. For example, "2" plus "4" gives 24, which is kept,
                // while "2" plus "5" gives 25, which is dropped.
                int input = Integer.parseInt(spanned.subSequence(0, i2).toString()
                        + charSequence.subSequence(i, i1).toString()
                        + spanned.subSequence(i3, spanned.length()).toString());
                if(isInRange(minValue, maxValue, input)) {
                    return null;
                }
            } catch(NumberFormatException ignored) {}
            // Out-of-range values and text that does not parse as an int both end here. For
            // example, typing 0 into an empty field gives 0, which is below the minimum of 1.
            return "";
        }
    }
}
