/*
 * Shows a radio group of screen rotations, preselects the one stored in AppPreferences and reports
 * the user's pick to a RotationListener before closing. The dialog's own root layout is also
 * rotated to the current setting. The chosen value is only passed to the listener; this class
 * never writes it to preferences.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import app.health.IdResources;
import app.health.LayoutResources;
import app.settings.AppPreferences;

import com.melrizo.player.util.RotationUtils;
import com.melrizo.player.view.main.Rotation;

import app.databinding.DialogOrientationBinding;

public class RotationDialog extends BaseDialog<DialogOrientationBinding>
{
    public interface RotationListener
    {
        void onRotationSelected(String rotation);
    }

    private final AppPreferences settings;
    private final RotationListener listener;

    public RotationDialog(Context context, AppPreferences settings, RotationListener listener)
    {
        super(context);
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Maps the checked radio to its Rotation value. An unknown id falls back to orientationOld,
     * the rotation read in onCreate, so the listener receives a value in every case and the dialog
     * closes after any change.
     */
    private void onRotationChecked(String orientationOld, RadioGroup group, int checkedId)
    {
        String value;

        if (checkedId == IdResources.landscapeRadio) // landscape
        {
            value = Rotation.LANDSCAPE.value;
        }
        else if (checkedId == IdResources.rotation90Radio) // 90
        {
            value = Rotation.ROTATION_90.value;
        }
        else if (checkedId == IdResources.rotation180Radio) // 180
        {
            value = Rotation.ROTATION_180.value;
        }
        else if (checkedId == IdResources.rotation270Radio) // 270
        {
            value = Rotation.ROTATION_270.value;
        }
        else
        {
            value = orientationOld;
        }

        listener.onRotationSelected(value);

        dismiss();
    }

    private void onCloseClicked(View view)
    {
        dismiss();
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutResources.dialogRotation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RotationUtils.applyRotation(binding.rootLayout, settings.getRotation());

        RadioGroup rotationGroup = binding.rotationGroup;

        // Matching ignores case. A stored value that matches none of the four leaves nothing
        // checked and no focus requested.
        String rotation = settings.getRotation();

        if (rotation.equalsIgnoreCase(Rotation.LANDSCAPE.value))
        {
            rotationGroup.check(IdResources.landscapeRadio);
            binding.landscapeRadio.requestFocus();
        }
        else if (rotation.equalsIgnoreCase(Rotation.ROTATION_90.value))
        {
            rotationGroup.check(IdResources.rotation90Radio);
            binding.rotation90Radio.requestFocus();
        }
        else if (rotation.equalsIgnoreCase(Rotation.ROTATION_180.value))
        {
            rotationGroup.check(IdResources.rotation180Radio);
            binding.rotation180Radio.requestFocus();
        }
        else if (rotation.equalsIgnoreCase(Rotation.ROTATION_270.value))
        {
            rotationGroup.check(IdResources.rotation270Radio);
            binding.rotation270Radio.requestFocus();
        }

        // Attached after the preselection above, so check() does not fire onRotationChecked and
        // close the dialog at once. The lambda captures the rotation read at creation as the
        // fallback value.
        rotationGroup.setOnCheckedChangeListener((group, checkedId) -> onRotationChecked(rotation, group, checkedId));

        binding.closeButton.setOnClickListener(view -> onCloseClicked(view));
    }
}
