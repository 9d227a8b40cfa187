package status;

import com.melrizo.player.vo.Device;

/**
 * A snapshot of the main screen's connection state: the bound device, the current heartbeat and
 * polling intervals, the display power state and the activity's start uptime.
 */
public class ConnectivityInfo {
    public Device device;
    public int heartbeatInterval;
    public int pollingInterval;
    public Boolean syncState;
    public long uptime;
}
