package serial;

/**
 * Text received from a serial port, with the encoding it was read in.
 */
public class CecState {
    public final String encoding;
    public final String data;

    public CecState(String encoding, String data) {
        this.encoding = encoding;
        this.data = data;
    }
}
