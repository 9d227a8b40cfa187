/*
 * Time picker that edits the daily update time of an existing AutoUpdate. onTimeChanged tracks the
 * picker's hour and minute in fields. On the positive button, the click handler writes them into
 * the AutoUpdate, saves it to the repository, notifies the listener and cancels the dialog.
 */
package app.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.melrizo.player.vo.AutoUpdate;
import repository.AutoUpdateRepository;

public class DailyTimeDialog extends TimePickerDialog {
    public interface OnDailyTimeListener {
        void onTimeSet(AutoUpdate autoUpdate);
    }
    private final AutoUpdateRepository updateStore;
    private final AutoUpdate autoUpdate;
    private final OnDailyTimeListener listener;

    private int hour;
    private int minute;

    public DailyTimeDialog(Context context, AutoUpdateRepository updateStore, AutoUpdate autoUpdate, OnDailyTimeListener listener) {
        // No OnTimeSetListener is given, and false selects the 12-hour picker view. The fields
        // start from the stored time, so the positive button gives a valid time even if the picker
        // is never moved.
        super(context, null, autoUpdate.everydayHour, autoUpdate.everydayMinute, false);
        this.hour = autoUpdate.everydayHour;
        this.minute = autoUpdate.everydayMinute;

        this.updateStore = updateStore;
        this.autoUpdate = autoUpdate;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button also saves and notifies, but with the AutoUpdate unchanged. Any
        // other button value does nothing here.
        if(which == DialogInterface.BUTTON_NEGATIVE) {
            updateStore.saveAutoUpdate(autoUpdate);
            if(listener != null) {
                listener.onTimeSet(autoUpdate);
            }
            cancel();
        } else if(which == DialogInterface.BUTTON_POSITIVE) {
            // These writes change the AutoUpdate object the caller passed in, so the caller holds
            // the new time even before the listener runs.
            autoUpdate.everydayHour = hour;
            autoUpdate.everydayMinute = minute;
            updateStore.saveAutoUpdate(autoUpdate);
            if(listener != null) {
                listener.onTimeSet(autoUpdate);
            }
            cancel();
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        hour = hourOfDay;
        this.minute = minute;
    }
}
