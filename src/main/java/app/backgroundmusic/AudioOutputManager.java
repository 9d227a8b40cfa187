/*
 * Builds the set of audio outputs from the media router's routes and, on API 23 and later, from
 * the system's output devices, then applies the output whose id is saved in the preferences.
 * start() resets the audio mode, applies the saved output and listens for devices being added or
 * removed. Each such event goes into a subject that is debounced by 2 seconds and delivered on the
 * main scheduler, where the outputs are rebuilt, the saved id is applied again and the listeners
 * are told. stop() ends the listening. The built data is kept, so the getters return the last
 * snapshot until the next rebuild.
 */
package app.backgroundmusic;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.mediarouter.media.MediaRouter;

import io.reactivex.disposables.Disposable;

import com.melrizo.player.App;

import app.settings.AppPreferences;

import scheduler.SchedulerProvider;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Manages the audio output (audio output sources).
 * Creates audio output data by monitoring the system's audio devices and media router.
 * Does not handle audio playback.
 */
public class AudioOutputManager {

    /**
     * Takes no arguments: a listener reads the new state through getOutputs or getCurrentOutput.
     */
    public interface OutputListener {
        void onOutputChanged();
    }

    private final AudioManager audioManager;

    /**
     * Holds no null and no duplicate entries, because addListener rejects both.
     */
    private final List<OutputListener> listeners = new ArrayList<>();

    /** Signals that the audio output device has changed. */
    private final PublishSubject<Boolean> deviceChanges = PublishSubject.create();

    /**
     * Null before start and after stop; start replaces it, so events are never delivered twice.
     */
    private Disposable subscription;

    /**
     * Null until the first applyOutput, which start runs. Each rebuild replaces it as a whole.
     */
    private AudioOutputData outputData;

    private final MediaRouter mediaRouter;

    private final SchedulerProvider scheduler;

    private final AppPreferences settings;

    /**
     * Non-null only while a callback is registered on API 23 and later.
     */
    private AudioDeviceCallback deviceCallback;

    public AudioOutputManager(Context context) {
        settings = App.getInstance().featureFlags;
        scheduler = App.getInstance().clock;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mediaRouter = MediaRouter.getInstance(context);
    }

    /**
     * The Boolean value is ignored: any debounced emission triggers a rebuild.
     */
    private void onDeviceChange(Boolean changed) {
        refreshOutputs();
    }

    private void notifyListeners() {
        for (OutputListener listener : listeners) {
            listener.onOutputChanged();
        }
    }

    private void refreshOutputs() {
        applyOutput();
        notifyListeners();
    }

    /**
     * Rebuilds the audio outputs and selects the saved one.
     */
    private void applyOutput() {
        // The new data is published before the saved id is applied. If the id is empty, absent, or
        // already current, the output chosen by buildOutputData stays current.
        String save = settings.getAudioOutput();
        AudioOutputData data = buildOutputData();
        outputData = data;
        data.selectById(audioManager, save);
    }

    public void addListener(OutputListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public AudioOutputData buildOutputData() {
        // Every device output and the default output wrap this default route, so applying any of
        // them selects it.
        MediaRouter.RouteInfo hdmiRoute = mediaRouter.getDefaultRoute();

        // List of the audio output for the media routing
        List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();

        // Check the audio devices
        boolean hdmi;
        DeviceAudioOutput deviceAudioOutput = null;
        // Below API 23 there is no device query: hdmi stays false, and the list is the default
        // output plus the non-default routes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] info = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            hdmi = false;
            // hdmi is set if any output device is HDMI. When there are several wired or USB
            // devices, the one last in the array wins.
            for (AudioDeviceInfo deviceInfo : info) {
                int type = deviceInfo.getType();
                if (type == AudioDeviceInfo.TYPE_HDMI) {
                    hdmi = true;
                }
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    deviceAudioOutput = new WiredHeadsetAudioOutput(hdmiRoute, String.valueOf(deviceInfo.getProductName()));
                } else if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    deviceAudioOutput = new WiredHeadphonesAudioOutput(hdmiRoute, String.valueOf(deviceInfo.getProductName()));
                } else if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    deviceAudioOutput = new UsbHeadsetAudioOutput(hdmiRoute, String.valueOf(deviceInfo.getProductName()));
                }
            }
        } else {
            hdmi = false;
        }

        List<AudioOutput> audioOutputList = new ArrayList<>();

        AudioOutput currentAudioOutput;

        // For example, a wired headset plus HDMI gives the headset's product name; a headset alone
        // gives the route's name.
        if (deviceAudioOutput != null) {
            // When HDMI is present too, the device's own name is shown
            deviceAudioOutput.setUsesDeviceName(hdmi);
            currentAudioOutput = deviceAudioOutput;
        } else {
            // Otherwise the default route
            currentAudioOutput = new DefaultAudioOutput(hdmiRoute);
        }

        // The device or default output is always first in the list, even when a selected route
        // later becomes current.
        audioOutputList.add(currentAudioOutput);

        for (MediaRouter.RouteInfo route : routes) {
            // The default route is skipped because the first entry already stands for it.
            if (!route.isDefault()) {
                RouteAudioOutput audioOutput = new RouteAudioOutput(route);
                // A selected route becomes current; with several, the last one wins.
                if (route.isSelected()) {
                    // Set current media route info
                    currentAudioOutput = audioOutput;
                }
                audioOutputList.add(audioOutput);
            }
        }

        // wiredHeadset is true for any of the three device kinds, USB headset included.
        return new AudioOutputData(hdmi, deviceAudioOutput != null, audioOutputList, currentAudioOutput);

    }

    public List<AudioOutput> getOutputs() {
        if (outputData != null) {
            return outputData.getOutputs();
        }
        // Before start, each call returns a new empty list.
        return new ArrayList<>();
    }

    public AudioOutput getCurrentOutput() {
        if (outputData != null) {
            return outputData.getCurrentOutput();
        }
        return null;
    }

    /**
     * Before start this is an empty string rather than null.
     */
    public String getCurrentOutputName() {
        if (outputData != null) {
            return outputData.getCurrentOutput().getName();
        }
        return "";
    }

    public void removeListener(OutputListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * A burst of add and remove events yields one rebuild, 2 seconds after the last event.
     */
    public void start() {
        if (subscription != null) {
            subscription.dispose();
        }
        subscription = deviceChanges
                .debounce(2, TimeUnit.SECONDS)
                .observeOn(scheduler.main())
                .subscribe(this::onDeviceChange);

        // Register for device add/remove callbacks if supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A second start first drops the earlier callback, so only one is ever registered.
            if (deviceCallback != null) {
                audioManager.unregisterAudioDeviceCallback(deviceCallback);
            }
            deviceCallback = new AudioDeviceCallback() {

                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    deviceChanges.onNext(true);
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    deviceChanges.onNext(true);
                }
            };
            // Callbacks arrive on the app's main handler, which is where the subject is fed.
            audioManager.registerAudioDeviceCallback(deviceCallback, App.mainHandler);
        }

        // applyOutput runs synchronously here, so outputData is set by the time start returns.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        applyOutput();
    }

    /**
     * Listeners and the last outputData are kept, so the getters keep working after stop.
     */
    public void stop() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        // Unregister audio device callback if registered
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
            deviceCallback = null;
        }
    }

    public void selectOutput(AudioOutput output) {
        // The id is saved even before start, so the next rebuild applies it.
        settings.setAudioOutput(output.getId());
        if (outputData != null) {
            outputData.select(audioManager, output);
            notifyListeners();
        }
    }
}
