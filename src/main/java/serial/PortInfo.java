package serial;

/**
 * A serial adapter's port count, the open port's number and the adapter's serial number.
 */
public class PortInfo {
    public final int total;
    public final int index;
    public final String name;

    public PortInfo(int total, int index, String name) {
        this.total = total;
        this.index = index;
        this.name = name;
    }
}
