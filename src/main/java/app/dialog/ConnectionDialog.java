/*
 * Lets the user pick a server configuration mode from two radio groups, or enter a custom server
 * URL, and stores the choice in AppPreferences. onCreate preselects the radio for the stored mode
 * and fills the URL field before it attaches the listeners, so restoring the saved state triggers
 * nothing. Checking any button except the custom one, or saving a valid URL, goes through
 * applyMode. applyMode wipes preferences but keeps a few values, writes the new mode, tells the
 * ModeListener and closes the dialog. The two groups act as one choice, because checking a button
 * in one clears the other, and updateNextFocus rewires D-pad focus whenever the custom or proxy
 * sections change visibility.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.health.IdResources;
import app.health.LayoutResources;
import app.settings.AppPreferences;

import com.melrizo.player.util.RotationUtils;

import app.databinding.DialogServerUrlBinding;

import network.UrlValidator;

public class ConnectionDialog extends BaseDialog<DialogServerUrlBinding>
{
    private final AppPreferences settings;
    private final ModeListener listener;
    /**
     * When true, onCreate shows the proxy options section, which also changes the focus routing
     * chosen in updateNextFocus.
     */
    private final boolean showUrlField;

    public ConnectionDialog(Context context, ModeListener listener, AppPreferences settings, boolean showUrlField)
    {
        super(context);

        this.settings = settings;
        this.listener = listener;
        this.showUrlField = showUrlField;
    }

    /**
     * resetPreferences clears everything, so the first-run, autostart, debug and custom URL values
     * are read first and written back after the new mode. Any other value that must survive a mode
     * change has to be saved and restored here too. The listener is told before the dialog closes.
     */
    private void applyMode(int mode)
    {
        boolean isFirstTime = settings.isFirstTime();
        boolean isAutoStart = settings.isAutoStart();
        boolean isDebugMode = settings.isDebugMode();
        String serverUrl = settings.getCustomApiUrl();

        settings.resetPreferences();

        settings.setServerConfigType(mode);
        settings.setFirstTime(isFirstTime);
        settings.setAutoStart(isAutoStart);
        settings.setDebugMode(isDebugMode);
        settings.setCustomApiUrl(serverUrl);

        listener.onModeSelected(mode);
        dismiss();
    }

    private void onTopModeChecked(RadioGroup group, int checkedId)
    {
        // clearCheck on the other group fires this listener with -1, and this guard stops that
        // echo from applying a mode. It also ignores ids whose button is not actually checked.
        if (checkedId == -1 || !((RadioButton) group.findViewById(checkedId)).isChecked())
        {
            return;
        }

        binding.bottomModeGroup.clearCheck();

        int mode = 0;

        // The custom choice only reveals the URL field and leaves the dialog open; the mode is
        // stored later by onSaveClicked.
        if (checkedId == IdResources.customRadio)
        {
            binding.customServerLayout.setVisibility(View.VISIBLE);
            updateNextFocus();
        }
        else
        {
            binding.customServerLayout.setVisibility(View.GONE);
            updateNextFocus();

            // Any top button other than demo or custom maps to mode 2.
            if (checkedId == IdResources.demoRadio)
            {
                mode = 0;
            }
            else
            {
                mode = 2;
            }

            applyMode(mode);
        }
    }

    private void onBottomModeChecked(RadioGroup group, int checkedId)
    {
        if (checkedId == -1 || !((RadioButton) group.findViewById(checkedId)).isChecked())
        {
            return;
        }

        binding.topModeGroup.clearCheck();
        binding.customServerLayout.setVisibility(View.GONE);
        updateNextFocus();

        int mode = 0;

        // In the bottom group, proxy gives 4, proxy monitor gives 3 and any other button gives 1.
        // The URL section is hidden because only the top custom choice uses it.
        if (checkedId == IdResources.proxyRadio)
        {
            mode = 4;
        }
        else if (checkedId == IdResources.proxyMonitorRadio)
        {
            mode = 3;
        }
        else
        {
            mode = 1;
        }

        applyMode(mode);
    }

    private void onSaveClicked(View view)
    {
        // The trimmed URL must be non-empty and must parse to a non-empty baseUrl; otherwise the
        // field shows an error and nothing is saved. Example: "  " trims to empty and goes
        // straight to the error.
        String serverUrl = binding.serverUrlInput.getText().toString().trim();

        if (!TextUtils.isEmpty(serverUrl))
        {
            if (!TextUtils.isEmpty(UrlValidator.parse(serverUrl).baseUrl))
            {
                // Stored before applyMode so that applyMode's read-and-restore around
                // resetPreferences keeps this new URL rather than the old one.
                settings.setCustomApiUrl(serverUrl);
                applyMode(5);

                return;
            }
        }

        binding.serverUrlInput.setError("Enter a server URL");
    }

    private void onCancelClicked(View view)
    {
        dismiss();
    }

    // Focus order depends on which optional sections are visible
    private void updateNextFocus()
    {
        boolean showCustom = binding.customServerLayout.getVisibility() == View.VISIBLE;
        boolean showLegacy = binding.proxyOptionsLayout.getVisibility() == View.VISIBLE;

        // Example: with the custom section visible and the proxy section hidden, customRadio moves
        // down to serverUrlInput, saveButton moves down to liveRadio, and proxyRadio moves up to
        // saveButton.
        int nextDown = showCustom
                ? IdResources.serverUrlInput
                : showLegacy
                ? IdResources.proxyRadio
                : IdResources.liveRadio;

        binding.customRadio.setNextFocusDownId(nextDown);

        int nextDown2 = showLegacy
                ? IdResources.proxyRadio
                : IdResources.liveRadio;

        binding.saveButton.setNextFocusDownId(nextDown2);

        int nextUp = showCustom
                ? IdResources.saveButton
                : IdResources.customRadio;

        binding.proxyRadio.setNextFocusUpId(nextUp);
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutResources.dialogConnection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RotationUtils.applyRotation(binding.rootLayout, settings.getRotation());

        int mode = settings.getServerConfigType();

        if (this.showUrlField)
        {
            binding.proxyOptionsLayout.setVisibility(View.VISIBLE);
        }

        // Radios are checked before the listeners are attached at the end, so restoring the stored
        // mode does not call applyMode and close the dialog. A stored mode outside 0 to 5 leaves
        // no radio checked.
        switch (mode)
        {
            case 0:
                binding.demoRadio.setChecked(true);
                break;

            case 1:
                binding.liveRadio.setChecked(true);
                break;

            case 2:
                binding.localRadio.setChecked(true);
                break;

            case 3:
                binding.proxyMonitorRadio.setChecked(true);
                break;

            case 4:
                binding.proxyRadio.setChecked(true);
                break;

            case 5:
                binding.customRadio.setChecked(true);
                // Only mode 5 starts with the URL field visible; updateNextFocus below reads this
                // visibility.
                binding.customServerLayout.setVisibility(View.VISIBLE);
                break;
        }

        String customUrl = settings.getCustomApiUrl();

        // An empty stored URL leaves the field as laid out.
        if (!TextUtils.isEmpty(customUrl))
        {
            binding.serverUrlInput.setText(customUrl);
        }

        updateNextFocus();

        binding.topModeGroup.setOnCheckedChangeListener((group, checkedId) -> onTopModeChecked(group, checkedId));
        binding.bottomModeGroup.setOnCheckedChangeListener((group, checkedId) -> onBottomModeChecked(group, checkedId));

        binding.saveButton.setOnClickListener(view -> onSaveClicked(view));
        binding.cancelButton.setOnClickListener(view -> onCancelClicked(view));
    }

    /**
     * Receives the mode that applyMode has just written, after preferences are updated.
     */
    public interface ModeListener
    {
        void onModeSelected(int mode);
    }
}
