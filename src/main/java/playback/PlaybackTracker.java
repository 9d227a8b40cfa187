package playback;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;
import com.melrizo.player.vo.Device;

/**
 * Proof of play: while a device session is tracked, every valid playback record is written to the
 * log (PB_ITEM) with the device id.
 */
public class PlaybackTracker {
    private String sessionId;
    private String deviceId;
    /** Whether the server forces proof of play on the tracked device (the menu shows it). */
    private final MutableLiveData<Boolean> forced = new MutableLiveData<>(false);

    /**
     * Starts or refreshes the session with the current device.
     */
    public synchronized void track(String sessionId, Device device) {
        this.sessionId = sessionId;
        this.deviceId = device != null ? device._id : null;
        forced.postValue(device != null && device.feature != null && device.feature.proofOfPlay);
    }

    public LiveData<Boolean> getForcedLiveData() {
        return forced;
    }

    /**
     * Ends the session only when the id is the tracked one.
     */
    public synchronized void untrack(String sessionId) {
        if (sessionId != null && sessionId.equals(this.sessionId)) {
            this.sessionId = null;
            this.deviceId = null;
            forced.postValue(false);
        }
    }

    public synchronized boolean isEnabled() {
        return sessionId != null;
    }

    public synchronized void track(PlaybackRecord record) {
        if (!isEnabled() || record == null || !record.isValid()) return;
        AppLog.log(Tag.PB, LogEvent.PB_ITEM,
                "asset", record.assetId,
                "device", deviceId,
                "start", record.startTime,
                "end", record.endTime,
                "dur", record.duration);
    }
}
