package serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.List;

public class UsbUtils {
    /** The first attached USB serial adapter, or null. */
    public static UsbSerialDriver findDriver(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        return drivers.isEmpty() ? null : drivers.get(0);
    }

    /** The USB device of the first attached serial adapter, or null. */
    public static UsbDevice findDevice(UsbManager usbManager) {
        UsbSerialDriver driver = findDriver(usbManager);
        return driver != null ? driver.getDevice() : null;
    }
}
