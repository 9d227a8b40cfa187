/*
 * Predicate over paired BluetoothDevice objects. It is true when a device's name equals the
 * wrapped audio output's name, and isAudioDeviceConnected applies it with anyMatch.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

import app.backgroundmusic.AudioOutput;

import java.util.function.Predicate;

public final class DeviceNameFilter implements Predicate {

    public final AudioOutput mOutput;

    public DeviceNameFilter(AudioOutput paramAudioOutput) {
        this.mOutput = paramAudioOutput;
    }

    @Override
    public final boolean test(Object paramObject) {
        return BluetoothScanner.matchesDevice(this.mOutput, (BluetoothDevice)paramObject);
    }
}
