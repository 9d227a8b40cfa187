/*
 * Lists the AudioOutputManager's outputs as radio buttons and pre-checks the current one. Checking
 * another output hands it to the manager and closes the dialog. The dialog listens to the manager
 * from window attach to detach, and each onOutputChanged rebuilds the whole list.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melrizo.player.util.RotationUtils;

import app.databinding.OptionBinding;

import app.backgroundmusic.AudioOutput;
import app.backgroundmusic.AudioOutputManager;
import app.health.LayoutResources;
import app.settings.AppPreferences;

import java.util.List;

public class OptionDialog extends BaseDialog implements AudioOutputManager.OutputListener {
    private final AudioOutputManager optionManager;
    private final AppPreferences settings;

    public OptionDialog(final Context context, final AudioOutputManager optionManager, final AppPreferences settings) {
        super(context);
        this.optionManager = optionManager;
        this.settings = settings;
    }

    @Override
    protected int getLayoutId() {
        return LayoutResources.dialog_option;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removal in onDetachedFromWindow, so the manager holds this dialog only while
        // it is attached.
        this.optionManager.addListener(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RotationUtils.applyRotation(((OptionBinding) this.binding).content, this.settings.getRotation());
        ((OptionBinding) this.binding).closeButton.setOnClickListener(this::onCloseClick);
        this.populateOptions();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.optionManager.removeListener(this);
    }

    @Override
    public void onOutputChanged() {
        this.populateOptions();
    }

    private void populateOptions() {
        final RadioGroup radioGroup = ((OptionBinding) this.binding).optionGroup;
        // Each call rebuilds from scratch, so old buttons and their check listeners are dropped
        // before the current outputs are added.
        radioGroup.removeAllViews();
        final AudioOutput currentOutput = this.optionManager.getCurrentOutput();
        final List outputs = this.optionManager.getOutputs();
        for (int i = 0; i < outputs.size(); ++i) {
            final AudioOutput audioOutput = (AudioOutput) outputs.get(i);
            final int generateViewId = View.generateViewId();
            final RadioButton radioButton = new RadioButton(this.getContext());
            radioButton.setId(generateViewId);
            radioButton.setText((CharSequence) audioOutput.getName());
            radioButton.setTag((Object) audioOutput);
            radioGroup.addView((View) radioButton);
            // The current output is matched by id, not by object identity, so a fresh AudioOutput
            // instance for the same output still gets pre-checked.
            if (currentOutput != null && currentOutput.getId().equals(audioOutput.getId())) {
                radioGroup.check(generateViewId);
                radioButton.requestFocus();
            }
            // The listener is attached after the pre-check, so checking the current output while
            // building does not call selectOutput or dismiss the dialog.
            radioButton.setOnCheckedChangeListener((compoundButton, b) -> this.onOptionChecked(audioOutput, compoundButton, b));
        }
    }

    private void onOptionChecked(final AudioOutput audioOutput, final CompoundButton compoundButton, final boolean b) {
        // Only a button turning checked acts. The button being unchecked in the same switch fires
        // with false and is ignored.
        if (b) {
            this.optionManager.selectOutput(audioOutput);
            this.dismiss();
        }
    }

    private void onCloseClick(final View view) {
        this.dismiss();
    }
}
