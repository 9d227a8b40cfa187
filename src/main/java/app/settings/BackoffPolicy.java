package app.settings;

import android.text.TextUtils;

import com.melrizo.player.vo.DeviceRest;

/**
 * Decides whether a registration answer whose secret differs from the uuid sent is still this
 * device's registration rather than a uuid collision.
 */
public class BackoffPolicy {

    public interface Policy {
        boolean accepts(DeviceRest res);
    }

    /**
     * Accepts an answer that carries a device id but no secret at all: the server did not echo the
     * key, so nothing shows it belongs to another device.
     */
    public Policy getPolicy() {
        return res -> res != null && !TextUtils.isEmpty(res._id) && TextUtils.isEmpty(res.secret);
    }
}
