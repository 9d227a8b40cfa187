/*
 * Console for two serial ports, the sensor port and the external CecHub port: it shows their
 * status, opens them over USB after obtaining permission, sends typed commands to the port chosen
 * in a spinner and lists traffic in a log. onCreate sizes the window, builds the views and calls
 * refreshAll. onStart registers the USB permission receiver and subscribes to both ports, and
 * onStop undoes both, so callbacks only arrive between those calls. Port callbacks either append
 * log rows or call refreshAll, which redraws the status, resyncs the spinner and re-evaluates the
 * send button. The shared mode field routes sends: 0 goes to the sensor port and any other value
 * to the external one.
 */
package app.dialog;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import app.health.ResourceIdsI;
import app.health.IdResources;
import app.health.LayoutResources;

import com.melrizo.player.App;
import com.melrizo.player.util.CecHub;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RotationUtils;
import com.melrizo.player.vo.TriggerRule;

import app.databinding.DialogRs232Binding;

import serial.CecState;
import serial.PortInfo;
import serial.UsbUtils;
import sensor.SensorPort;

import java.util.ArrayList;
import java.util.List;

public class SerialDialog extends BaseDialog<DialogRs232Binding> implements View.OnFocusChangeListener, CecHub.CecListener, SensorPort.SensorListener
{
    private final CecHub externalPort;
    private final SensorPort sensorPort;
    /**
     * Action of the permission broadcast. The filter in onStart repeats this string literally and
     * must stay equal to it, or grant results never reach permissionReceiver.
     */
    private final String grantAction = "com.melrizo.playe1.GRANT_USB";
    private final String sensorKey = "sensor";
    private final String externalKey = "external";
    /**
     * Selected port: 0 for the sensor port, any other value for the external one. It is set by the
     * spinner listener and by syncModeSpinner.
     */
    private int mode;
    private LogAdapter logAdapter;
    /**
     * Holds sensorKey or externalKey for the port that last asked for USB permission, so
     * permissionReceiver knows which port to open. A second request before the reply overwrites
     * it.
     */
    private String pendingTarget;

    public SerialDialog(Context context, CecHub externalPort, SensorPort sensorPort)
    {
        super(context);
        this.externalPort = externalPort;
        this.sensorPort = sensorPort;
    }

    private void setupCloseButton()
    {
        binding.closeButton.setOnClickListener(view -> onCloseClicked(view));
        // Initial focus; updateStatusText, run later from refreshAll, may move it to an open
        // button.
        binding.closeButton.requestFocus();
    }

    private void setupInputWatcher()
    {
        binding.commandInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Re-evaluated on every edit so the send button follows whether any text is
                // present.
                updateSendButton();
            }
        });
    }

    private void setupEncodingSpinner()
    {
        Spinner encodingSpinner = binding.encodingSpinner;

        ArrayAdapter<CharSequence> encodingAdapter = ArrayAdapter
                .createFromResource(getContext(), ResourceIdsI.encodingOptions, android.R.layout.simple_spinner_item);

        encodingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        encodingSpinner.setAdapter(encodingAdapter);
    }

    private void setupLineEndingSpinner()
    {
        Spinner lineEndingSpinner = binding.lineEndingSpinner;

        ArrayAdapter<CharSequence> lineEndingAdapter = ArrayAdapter
                .createFromResource(getContext(), ResourceIdsI.lineEndingOptions, android.R.layout.simple_spinner_item);

        lineEndingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        lineEndingSpinner.setAdapter(lineEndingAdapter);
    }

    private void setupPortButtons()
    {
        binding.openSensorButton.setOnClickListener(view -> onSensorOpenClicked(view)); // sensor
        binding.openExternalButton.setOnClickListener(view -> onExternalOpenClicked(view)); // external
    }

    private void setupSendButton()
    {
        binding.sendButton.setOnClickListener(view -> onSendClicked(view));
    }

    private void setupModeSpinner()
    {
        AppCompatSpinner modeSpinner = binding.portSpinner;

        ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter
                .createFromResource(getContext(), ResourceIdsI.portOptions, android.R.layout.simple_spinner_item);

        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        modeSpinner.setAdapter(modeAdapter);

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The spinner position is used directly as mode, so the portOptions entries must
                // list the sensor port first.
                mode = position;
                updateSendButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void setupLog()
    {
        logAdapter = new LogAdapter();

        binding.logList.setAdapter(logAdapter);
    }

    private void onCloseClicked(View view)
    {
        dismiss();
    }

    private void onSensorOpenClicked(View view)
    {
        // Both open buttons look up the same device through UsbUtils.findDevice; if none is found,
        // nothing happens. The port opens here only when permission is already held; otherwise
        // permissionReceiver opens it after the grant.
        UsbDevice device = findUsbDevice();

        if (device == null)
        {
            return;
        }

        if (requestPermissionIfNeeded(device, sensorKey))
        {
            sensorPort.openPort();
        }
    }

    private void onExternalOpenClicked(View view)
    {
        UsbDevice device = findUsbDevice();

        if (device == null)
        {
            return;
        }

        if (requestPermissionIfNeeded(device, externalKey))
        {
            externalPort.openPort();
        }
    }

    private void onSendClicked(View view)
    {
        // The selected port's state is checked again here, since the button state may be stale.
        // Empty text or an unopened port returns silently; only an actual send attempt produces a
        // toast.
        String payload = getInputText();

        if (TextUtils.isEmpty(payload))
        {
            return;
        }

        if (mode == 0)
        {
            if (!sensorPort.isPortOpen())
            {
                return;
            }

            boolean success = sensorPort.send(payload, getEncoding(), getLineEnding(), true);

            Toast.makeText(getContext(), success ? "Send command successful" : "Send command failed", Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (!externalPort.isPortOpen())
            {
                return;
            }

            boolean success = externalPort.send(payload, getEncoding(), getLineEnding(), true);

            Toast.makeText(getContext(), success ? "Send command successful" : "Send command failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateSendButton()
    {
        String text = getInputText();

        // Only the port chosen by mode counts. Example: if the sensor port is open but the
        // external port is selected, the button stays disabled.
        boolean connected = mode == 0 ? sensorPort.isPortOpen() : externalPort.isPortOpen();

        boolean enabled = !TextUtils.isEmpty(text) && connected;

        binding.sendButton.setEnabled(enabled);
    }

    private void syncModeSpinner()
    {
        // Prefers the external port when it is open and otherwise selects the sensor. setSelection
        // also drives the spinner listener, which writes mode again.
        if (externalPort.isPortOpen())
        {
            mode = 1;
        }
        else
        {
            mode = 0;
        }

        binding.portSpinner.setSelection(mode);
    }

    private void refreshAll()
    {
        // Status comes first, then the spinner and mode, then the send button, which reads mode.
        updateStatusText();
        syncModeSpinner();
        updateSendButton();
    }

    /**
     * Returns true only when permission is already held. Otherwise it records the target, asks the
     * system and returns false, so the caller does not open the port yet. The PendingIntent is
     * mutable because the system adds EXTRA_PERMISSION_GRANTED to it when replying.
     */
    private boolean requestPermissionIfNeeded(UsbDevice device, String target)
    {
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

        if (!usbManager.hasPermission(device))
        {
            pendingTarget = target;

            int flags = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            Intent intent = new Intent(grantAction);
            // An implicit intent may not go into a mutable PendingIntent (targetSdk 34).
            intent.setPackage(getContext().getPackageName());

            PendingIntent permissionIntent = PendingIntent.getBroadcast(getContext(), 0, intent, flags);

            usbManager.requestPermission(device, permissionIntent);

            return false;
        }

        return true;
    }

    private UsbDevice findUsbDevice()
    {
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

        return UsbUtils.findDevice(usbManager);
    }

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!grantAction.equals(intent.getAction()))
            {
                return;
            }

            // A missing extra counts as a denial, and a denial leaves both ports closed with no
            // message.
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

            if (!granted)
            {
                return;
            }

            // Routes the grant to the port that asked; a null or other value opens nothing.
            if (sensorKey.equals(pendingTarget))
            {
                sensorPort.openPort();
            }
            else if (externalKey.equals(pendingTarget))
            {
                externalPort.openPort();
            }
        }
    };

    private String getInputText()
    {
        Editable inputText = binding.commandInput.getText();

        // Returns null when the field has no text object; callers treat that as empty through
        // TextUtils.isEmpty.
        return inputText != null ? inputText.toString() : null;
    }

    /**
     * Position 0 gives "ascii"; every other position gives "hex".
     */
    public String getEncoding()
    {
        int index = binding.encodingSpinner.getSelectedItemPosition();

        if (index == 0)
        {
            return "ascii";
        }
        else
        {
            return "hex";
        }
    }

    /**
     * Positions 0, 1 and 2 give CRLF, CR and LF. Any other position, including -1 for no
     * selection, gives null.
     */
    public String getLineEnding()
    {
        int index = binding.lineEndingSpinner.getSelectedItemPosition();

        if (index == 0)
        {
            return "\r\n";
        }
        else if (index == 1)
        {
            return "\r";
        }
        else if (index == 2)
        {
            return "\n";
        }
        else
        {
            return null;
        }
    }

    /**
     * Must run before refreshAll, which sets the mode spinner's selection and relies on its
     * adapter and listener being in place.
     */
    public void setupViews()
    {
        setupPortButtons();
        setupInputWatcher();
        setupEncodingSpinner();
        setupLineEndingSpinner();
        setupModeSpinner();
        setupSendButton();
        setupLog();
        setupCloseButton();
    }

    /**
     * Received data and sent text both go to the input column (type 0); state changes and sensor
     * events go to the output column (type 1). Each callback is skipped while the adapter does not
     * exist.
     */
    @Override
    public void onReceived(String payload)
    {
        if (logAdapter != null)
        {
            LogEntry entry = new LogEntry(0, "", payload);

            logAdapter.addEntry(entry);
        }
    }

    @Override
    public void onStateChanged(CecState state)
    {
        if (logAdapter != null)
        {
            LogEntry entry = new LogEntry(1, "", state.data);

            logAdapter.addEntry(entry);
        }
    }

    /**
     * Opening or closing either port refreshes the whole dialog, so the status, spinner and send
     * button stay in step.
     */
    @Override
    public void onConnectionChanged(boolean opened)
    {
        refreshAll();
    }

    @Override
    public void onTextSent(String payload)
    {
        if (logAdapter != null)
        {
            LogEntry entry = new LogEntry(0, "", payload);

            logAdapter.addEntry(entry);
        }
    }

    @Override
    public void onSensorStateChanged(boolean opened)
    {
        refreshAll();
    }

    @Override
    public void onEventReceived(String payload, TriggerRule rule)
    {
        if (logAdapter != null)
        {
            // The matched rule's event name becomes the row prefix. Example: event "e" with
            // payload "p" shows "e: p"; without a rule only the payload shows.
            LogEntry entry = new LogEntry(1, rule != null ? rule.event : "", payload);

            logAdapter.addEntry(entry);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutResources.dialogSerial;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // The window is 80% of the screen width and 90% of its height, truncated. Example: a
        // 1920x1080 screen gives 1536x972.
        int width = (int) (DeviceUtils.getScreenWidth() * 0.8);
        int height = (int) (DeviceUtils.getScreenHeight() * 0.9);

        window.setLayout(width, height);

        // Rotation comes from the app's feature flags here, not from AppPreferences as in the
        // other dialogs.
        String rotation = App.getInstance().featureFlags.getRotation();

        RotationUtils.applyRotation(binding.rootLayout, rotation);

        setupViews();

        refreshAll();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Hides the soft keyboard when the view loses focus.
        if (!hasFocus)
        {
            DeviceUtils.hideKeyboard(v);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registered as not exported, so only broadcasts from this app, such as the package-scoped
        // PendingIntent, reach it. It is paired with unregisterReceiver in onStop.
        ContextCompat.registerReceiver(getContext(), permissionReceiver, new IntentFilter("com.melrizo.playe1.GRANT_USB"), ContextCompat.RECEIVER_NOT_EXPORTED);

        externalPort.addListener(this);
        sensorPort.addListener(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // After onStop, no port or permission callback reaches this dialog until onStart runs
        // again.
        externalPort.removeListener(this);
        sensorPort.removeListener(this);

        getContext().unregisterReceiver(permissionReceiver);
    }

    public void updateStatusText()
    {
        // A port's section is shown only if the port exists, and its open button only while that
        // port is closed. Focus goes to the external open button when it is shown, otherwise to
        // the sensor open button if that one is shown. Example label: path "p", opened, total 2,
        // index 1 and no name give "External COM port: p - opened (total: 2, index: 1)".
        boolean externalReady = false;

        if (externalPort.hasPort())
        {
            binding.externalPortLayout.setVisibility(View.VISIBLE);

            String path = externalPort.getPortPath();
            PortInfo portInfo = externalPort.getPortInfo();
            boolean opened = externalPort.isPortOpen();

            binding.openExternalButton.setVisibility(opened ? View.GONE : View.VISIBLE);

            if (!opened)
            {
                binding.openExternalButton.requestFocus();
                externalReady = true;
            }

            String label = "External COM port: " + (path != null ? path + " - " : "") + (opened ? "opened" : "not open");

            if (portInfo != null)
            {
                label += " (total: " + portInfo.total;

                // A negative index is left out of the label.
                if (portInfo.index > -1)
                {
                    label += ", index: " + portInfo.index;
                }

                if (portInfo.name != null)
                {
                    label += ", name: " + portInfo.name;
                }

                label += ")";
            }

            binding.externalPortStatus.setText(label);
        }
        else
        {
            binding.externalPortLayout.setVisibility(View.GONE);
        }

        if (sensorPort.hasPort())
        {
            binding.sensorPortLayout.setVisibility(View.VISIBLE);

            String path = sensorPort.getPortPath();
            PortInfo portInfo = sensorPort.getPortInfo();
            boolean opened = sensorPort.isPortOpen();

            binding.openSensorButton.setVisibility(opened ? View.GONE : View.VISIBLE);

            if (!externalReady && !opened)
            {
                binding.openSensorButton.requestFocus();
            }

            String label = "Sensor port: " + (path != null ? path + " - " : "") + (opened ? "opened" : "not open");

            if (portInfo != null)
            {
                label += " (total: " + portInfo.total;

                if (portInfo.index > -1)
                {
                    label += ", index: " + portInfo.index;
                }

                if (portInfo.name != null)
                {
                    label += ", name: " + portInfo.name;
                }

                label += ")";
            }

            binding.sensorPortStatus.setText(label);
        }
        else
        {
            binding.sensorPortLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One log row. type selects the column (0 for input, 1 for output, anything else for neither),
     * and source is an optional prefix.
     */
    private static class LogEntry
    {
        final int type;
        final String source;
        final String text;

        private LogEntry(int type, String source, String text)
        {
            this.type = type;
            this.source = source;
            this.text = text;
        }

        /**
         * Joins source and text. Example: source "a" and text "b" give "a: b"; text alone gives
         * "b"; both empty give "".
         */
        public String getLabel()
        {
            String prefix = "";

            if (!TextUtils.isEmpty(source))
            {
                prefix = source + ": ";
            }

            if (!TextUtils.isEmpty(text))
            {
                prefix += text;
            }

            return prefix;
        }
    }

    private class LogAdapter extends BaseAdapter
    {
        private final List entries = new ArrayList<>();

        public void addEntry(LogEntry entry)
        {
            // Inserted at index 0 so the newest entry is listed first; entries are never removed.
            entries.add(0, entry);

            notifyDataSetChanged();
        }

        @Override
        public LogEntry getItem(int position)
        {
            return (LogEntry) entries.get(position);
        }

        @Override
        public int getCount()
        {
            return entries.size();
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are positions, which shift with every insert at the front, so they do not stay
            // tied to one entry.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so each branch also clears the column it does not use; otherwise
            // text from a previous entry would remain.
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(LayoutResources.itemSerialLog, parent, false);
            }

            LogEntry entry = getItem(position);

            String label = entry.getLabel();

            if (entry.type == 0)
            {
                TextView input = (TextView) convertView.findViewById(IdResources.logInputText);
                input.setText(label);

                TextView output = (TextView) convertView.findViewById(IdResources.logOutputText);
                output.setText("");
            }
            else if (entry.type == 1)
            {
                TextView output = (TextView) convertView.findViewById(IdResources.logOutputText);
                output.setText(label);

                TextView input = (TextView) convertView.findViewById(IdResources.logInputText);
                input.setText("");
            }
            else
            {
                TextView input = (TextView) convertView.findViewById(IdResources.logInputText);
                input.setText("");

                TextView output = (TextView) convertView.findViewById(IdResources.logOutputText);
                output.setText("");
            }

            return convertView;
        }
    }
}
