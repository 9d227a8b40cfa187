package com.melrizo.player.vo;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A kiosk page's session: its id and the players it may open.
 */
public class KioskSession implements Serializable {
    public String id;
    public String sid;
    public int preloadLevel;
    public List<KioskPlayer> args;

    /** The session's own player with the same type and id, or null. */
    public KioskPlayer getKioskPlayer(KioskPlayer player) {
        if (args == null || player == null) return null;
        for (KioskPlayer p : args) {
            if (TextUtils.equals(p.type, player.type) && TextUtils.equals(p.id, player.id)) return p;
        }
        return null;
    }

    public KioskPlayer getKioskPlayerById(String id) {
        if (args == null) return null;
        for (KioskPlayer p : args) {
            if (TextUtils.equals(p.id, id)) return p;
        }
        return null;
    }
}
