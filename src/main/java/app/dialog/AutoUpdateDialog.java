/*
 * Shows the auto-update choice as a radio group of every hour, daily and off, starting from the
 * setting loaded from the repository. onCreate reads the stored AutoUpdate, fills both option
 * labels and checks the matching button through the show methods, then wires the listeners. Each
 * later check goes through applyType, which replaces the held AutoUpdate with a fresh factory
 * value, so after any check the field matches the selection. Confirm hands that value to the
 * listener and closes, and cancel closes without notifying.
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
import app.health.StringResources;
import com.melrizo.player.util.DateUtils;
import com.melrizo.player.util.RotationUtils;
import com.melrizo.player.vo.AutoUpdate;
import databinding.AutoUpdateDialogBinding;
import repository.AutoUpdateRepository;

public class AutoUpdateDialog extends BaseDialog {
    /**
     * Receives the AutoUpdate that is selected when confirm is pressed, whether or not it was
     * stored.
     */
    public interface OnAutoUpdateListener {
        void onAutoUpdate(AutoUpdate autoUpdate);
    }

    private final AutoUpdateRepository updateStore;
    private final OnAutoUpdateListener listener;

    /**
     * Selection being edited. It starts as the stored value and is swapped for a new object by
     * applyType on each radio change.
     */
    private AutoUpdate autoUpdate;

    public AutoUpdateDialog(Context context, AutoUpdateRepository updateStore, OnAutoUpdateListener listener) {
        super(context);
        this.updateStore = updateStore;
        this.listener = listener;
    }

    @Override
    protected @LayoutRes int getLayoutId() {
        return LayoutResources.dialog_auto_update;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RotationUtils.applyRotation(((AutoUpdateDialogBinding) binding).contentLayout, updateStore.getOrientation());
        RadioGroup rg = ((AutoUpdateDialogBinding) binding).typeGroup;
        autoUpdate = updateStore.getAutoUpdate();
        // Type codes map 0 to every hour, 1 to daily and 2 to off. Any other value leaves no
        // button checked by this code.
        if(autoUpdate.type == 0) {
            showEveryHour(autoUpdate.everyHour);
        } else if(autoUpdate.type == 1) {
            showDailyTime(autoUpdate.everydayHour, autoUpdate.everydayMinute);
        } else if(autoUpdate.type == 2) {
            showOff();
        }
        // Registered only after the initial check above. This keeps the restore of the stored
        // choice from running applyType, which would overwrite the loaded hours and minutes with
        // factory values.
        rg.setOnCheckedChangeListener(this::onTypeChecked);
        ((AutoUpdateDialogBinding) binding).confirmButton.setOnClickListener(this::onConfirmClicked);
        ((AutoUpdateDialogBinding) binding).cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void onTypeChecked(RadioGroup radioGroup, int checkedId) {
        applyType(checkedId);
    }

    private void onConfirmClicked(View view) {
        // Only the "off" setting is stored from this dialog
        if(autoUpdate.type == 2) {
            updateStore.saveAutoUpdate(autoUpdate);
        }
        if(listener != null) {
            listener.onAutoUpdate(autoUpdate);
        }
        dismiss();
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * Checks the every-hour button and rewrites both labels. The every-hour label carries the
     * given hour, while the daily label gets the fixed time that DateUtils.formatTime builds from
     * 3 and 0.
     */
    void showEveryHour(int hour) {
        ((AutoUpdateDialogBinding) binding).typeGroup.check(IdResources.radio_every_hour);
        String info = getContext().getResources().getString(StringResources.auto_update_every_hour, String.valueOf(hour));
        ((AutoUpdateDialogBinding) binding).everyHourOption.setText(info);
        info = getContext().getResources().getString(StringResources.auto_update_every_day, DateUtils.formatTime(3, 0));
        ((AutoUpdateDialogBinding) binding).everyDayOption.setText(info);
    }

    /**
     * Sets the same pair of labels with the daily button checked. The daily label shows the given
     * hour and minute, and the every-hour label shows a fixed 2.
     */
    void showDailyTime(int hour, int minute) {
        ((AutoUpdateDialogBinding) binding).typeGroup.check(IdResources.radio_every_day);
        String info = getContext().getResources().getString(StringResources.auto_update_every_hour, String.valueOf(2));
        ((AutoUpdateDialogBinding) binding).everyHourOption.setText(info);
        info = getContext().getResources().getString(StringResources.auto_update_every_day, DateUtils.formatTime(hour, minute));
        ((AutoUpdateDialogBinding) binding).everyDayOption.setText(info);
    }

    /**
     * Both labels get their fixed values, and the off button is checked last.
     */
    void showOff() {
        String info;
        info = getContext().getResources().getString(StringResources.auto_update_every_hour, String.valueOf(2));
        ((AutoUpdateDialogBinding) binding).everyHourOption.setText(info);
        info = getContext().getResources().getString(StringResources.auto_update_every_day, DateUtils.formatTime(3, 0));
        ((AutoUpdateDialogBinding) binding).everyDayOption.setText(info);

        ((AutoUpdateDialogBinding) binding).typeGroup.check(IdResources.radio_off);
    }

    /**
     * Ids other than the three known buttons change nothing. Each branch builds a new AutoUpdate
     * from the factory, so switching from daily back to every hour shows the factory's hour count,
     * not the one loaded in onCreate.
     */
    void applyType(@IdRes int id) {
        if(id == IdResources.radio_every_hour) {
            autoUpdate = AutoUpdate.autoUpdateEvery();
            showEveryHour(autoUpdate.everyHour);
        } else if(id == IdResources.radio_every_day) {
            autoUpdate = AutoUpdate.autoUpdateEveryDay();
            showDailyTime(autoUpdate.everydayHour, autoUpdate.everydayMinute);
        } else if(id == IdResources.radio_off) {
            autoUpdate = AutoUpdate.autoUpdateOff();
            showOff();
        }
    }
}
