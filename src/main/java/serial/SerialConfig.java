package serial;

import android.text.TextUtils;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.melrizo.player.vo.ComConnection;

/**
 * Port settings of a COM connection, with the serial defaults (9600 8N1, ascii, CRLF) where it sets
 * none.
 */
public class SerialConfig {
    public String encoding = "ascii";
    public String eol = "\r\n";
    public int portIndex;
    public int baudRate = 9600;
    public int dataBits = UsbSerialPort.DATABITS_8;
    public int stopBits = UsbSerialPort.STOPBITS_1;
    public int parity = UsbSerialPort.PARITY_NONE;

    public static SerialConfig fromConnection(ComConnection connection) {
        SerialConfig config = new SerialConfig();
        if (connection == null) return config;
        if (!TextUtils.isEmpty(connection.encoding)) config.encoding = connection.encoding;
        if (connection.eol != null) config.eol = connection.eol;
        config.portIndex = connection.getPort();
        if (connection.baudRate > 0) config.baudRate = connection.baudRate;
        if (connection.dataBits > 0) config.dataBits = connection.dataBits;
        if (connection.stopBits == 2) config.stopBits = UsbSerialPort.STOPBITS_2;
        config.parity = connection.convertParity();
        return config;
    }
}
