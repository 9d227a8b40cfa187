package syncplay;

import com.melrizo.player.util.synctime.client.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the sync-play sessions of the player: each session has its sync time and offset, and all
 * share the chosen host. Listeners hear when the last session stops.
 */
public class SyncPlayManager {
    /** Sync time and offset of one session. */
    public static final class Session {
        public final int syncPlayTime;
        public int offset;

        Session(int syncPlayTime) {
            this.syncPlayTime = syncPlayTime;
        }
    }

    private final List<SyncPlayListener> listeners = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private Host host;

    public synchronized void register(SyncPlayListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(SyncPlayListener listener) {
        listeners.remove(listener);
    }

    public synchronized void startSync(String sessionId, int syncPlayTime) {
        Session old = sessions.get(sessionId);
        Session session = new Session(syncPlayTime);
        if (old != null) {
            session.offset = old.offset;
        }
        sessions.put(sessionId, session);
    }

    public void stopSync(String sessionId) {
        List<SyncPlayListener> idle = null;
        synchronized (this) {
            if (sessions.remove(sessionId) != null && sessions.isEmpty()) {
                idle = new ArrayList<>(listeners);
            }
        }
        if (idle != null) {
            for (SyncPlayListener listener : idle) {
                listener.onPlaybackIdle();
            }
        }
    }

    public synchronized void setHost(Host host) {
        this.host = host;
    }

    public synchronized Host getHost() {
        return host;
    }

    public synchronized void setSyncOffset(String sessionId, int offset) {
        Session session = sessions.get(sessionId);
        if (session != null) {
            session.offset = offset;
        }
    }

    public synchronized Session getSession(String sessionId) {
        return sessions.get(sessionId);
    }
}
