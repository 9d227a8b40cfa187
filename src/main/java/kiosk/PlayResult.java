/*
 * Status from opening a player (-1 failed, 0 content, 1 intent) plus optional session.
 */
package kiosk;

import com.melrizo.player.vo.KioskSession;

public class PlayResult {
    public final int status;
    public final KioskSession session;

    public PlayResult(int status, KioskSession session) {
        this.status = status;
        this.session = session;
    }
}
