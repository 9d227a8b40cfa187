package playback;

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

    /**
     * Starts or refreshes the session with the current device.
     */
    public synchronized void track(String sessionId, Device device) {
        this.sessionId = sessionId;
        this.deviceId = device != null ? device._id : null;
    }

    /**
     * Ends the session only when the id is the tracked one.
     */
    public synchronized void untrack(String sessionId) {
        if (sessionId != null && sessionId.equals(this.sessionId)) {
            this.sessionId = null;
            this.deviceId = null;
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
