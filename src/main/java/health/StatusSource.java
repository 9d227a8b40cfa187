package health;

import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.NetworkDetail;
import com.melrizo.player.vo.StorageStat;

import java.util.List;

/** The device and service state the health checks read. */
public interface StatusSource {
    boolean isConnected();

    boolean hasInternet();

    /** May be null when not on Wi-Fi. */
    NetworkDetail networkDetail();

    /** Config hosts that could not be reached; empty or null when all answered. */
    List<String> unreachableHosts();

    StorageStat storageStat();

    StorageStat ramStat();

    boolean isRamPressured();

    boolean isHot();

    /** The timezone the device is expected to run in, or null. */
    String timezoneId();

    /** Null while no device is known. */
    Device device();
}
