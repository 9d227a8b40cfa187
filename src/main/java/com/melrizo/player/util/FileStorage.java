package com.melrizo.player.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which admin tools (by type: 1 wifi admin, 2 device setup admin) are connected to the player,
 * told to the registered listeners as a count, or as the placeholder when none is left.
 */
public class FileStorage {

    public interface Listener {
        void onAdminConnected(int count);

        /** No admin tool is connected any more. */
        void onAdminPlaceholder();
    }

    private final Set<Integer> connected = new HashSet<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void register(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public void setAdminConnected(int type, boolean isConnected) {
        int count;
        synchronized (connected) {
            if (isConnected) connected.add(type); else connected.remove(type);
            count = connected.size();
        }
        for (Listener l : listeners) {
            if (count > 0) l.onAdminConnected(count); else l.onAdminPlaceholder();
        }
    }
}
