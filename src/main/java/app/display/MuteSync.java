package app.display;

import app.mdm.DeviceControl;
import app.mdm.MdmCommandHandler;

import com.melrizo.optlog.AppLog;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Tag;

/**
 * Sends the display's mute through MDM device control, when it changed or the last one is unknown
 * (prevMute null), and logs the outcome.
 */
final class MuteSync {

    private MuteSync() {
    }

    static void sync(DeviceControl control, final String src, Boolean prevMute, final boolean mute) {
        if (prevMute != null && prevMute == mute) return;
        control.setMute2(mute).subscribe(
                result -> AppLog.log(Tag.AUD, LogEvent.AUD_VOL, result.ok ? Level.NOTICE : Level.WARN,
                        "by", src, "mute", mute ? "1" : "0", "ok", result.ok ? "1" : "0", "ec", result.cause),
                t -> AppLog.log(Tag.AUD, LogEvent.AUD_VOL, Level.WARN,
                        "by", src, "mute", mute ? "1" : "0", "ok", "0", "ec", MdmCommandHandler.errorCode(t)));
    }
}
