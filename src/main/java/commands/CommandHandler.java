package commands;

import android.content.Context;

import app.network.NetworkListener;
import app.settings.AppPreferences;

import com.melrizo.player.util.synctime.client.Host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import scheduler.SchedulerProvider;

/**
 * The shared clock for synchronized playback between players on one network. Each player answers
 * UDP time requests; in client mode (sync-play mode 1) or auto mode (0) it also looks for other
 * players by broadcast, keeps the ones that answer as hosts, and follows the chosen host's clock.
 * Server (2) and standalone (3) players keep their own clock.
 */
public class CommandHandler {
    static final int PORT = 47231;
    private static final String REQUEST = "SYNCTIME?";
    private static final String REPLY = "SYNCTIME ";
    private static final int SEARCH_INTERVAL_S = 10;

    public static final int STATE_IDLE = 0;
    public static final int STATE_SEARCHING = 1;
    public static final int STATE_SYNCED = 2;

    private final AppPreferences preferences;
    private final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<Host> hosts = Collections.emptyList();
    private volatile List<String> addresses = Collections.emptyList();
    private volatile Host selectedHost;
    private volatile long offsetMs;
    private volatile int state = STATE_IDLE;
    private final SchedulerProvider dispatchers;
    private Disposable searchTask;

    public CommandHandler(Context context, SchedulerProvider dispatchers, AppPreferences preferences) {
        this.preferences = preferences;
        this.dispatchers = dispatchers;
    }

    /**
     * The responder and the search start with the first use of the clock or the host list.
     */
    private synchronized void ensureStarted() {
        if (searchTask != null) return;
        Thread responder = new Thread(this::answerRequests, "sync-time");
        responder.setDaemon(true);
        responder.start();
        searchTask = Observable.interval(0, SEARCH_INTERVAL_S, TimeUnit.SECONDS, dispatchers.io())
                .subscribe(tick -> refresh(), error -> { });
    }

    /**
     * This player's clock in milliseconds, moved by the offset to the followed host.
     */
    public long getServerTime() {
        ensureStarted();
        return System.currentTimeMillis() + offsetMs;
    }

    public void addListener(NetworkListener listener) {
        ensureStarted();
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    public Host getSelectedHost() {
        return selectedHost;
    }

    /**
     * This player's IPv4 addresses.
     */
    public List<String> getAddresses() {
        return addresses;
    }

    public List<Host> getHosts() {
        return hosts;
    }

    private void refresh() {
        List<String> now = localAddresses();
        if (!now.equals(addresses)) {
            addresses = now;
            for (NetworkListener l : listeners) l.onNetworkChanged();
        }
        int mode = preferences.getSyncPlayTime();
        if (mode == 2 || mode == 3) {
            update(Collections.emptyList(), null, 0, STATE_IDLE);
            return;
        }
        search(now);
    }

    /**
     * Broadcasts one time request and follows the saved host, else the first that answers.
     */
    private void search(List<String> own) {
        List<Host> found = new ArrayList<>();
        Host chosen = null;
        long offset = 0;
        String saved = preferences.getSyncPlayServer();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(1000);
            byte[] request = REQUEST.getBytes(StandardCharsets.US_ASCII);
            long sentAt = System.currentTimeMillis();
            socket.send(new DatagramPacket(request, request.length,
                    new InetSocketAddress(InetAddress.getByName("255.255.255.255"), PORT)));
            byte[] buffer = new byte[64];
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                long receivedAt = System.currentTimeMillis();
                String text = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII);
                InetAddress from = reply.getAddress();
                if (!text.startsWith(REPLY) || own.contains(from.getHostAddress())) continue;
                long hostTime = Long.parseLong(text.substring(REPLY.length()).trim());
                Host host = new Host(from);
                found.add(host);
                // The host's clock at receipt is its reported time plus half the round trip.
                long hostOffset = hostTime + (receivedAt - sentAt) / 2 - receivedAt;
                boolean chosenIsSaved = chosen != null && chosen.address.getHostAddress().equals(saved);
                if (chosen == null || (!chosenIsSaved && from.getHostAddress().equals(saved))) {
                    chosen = host;
                    offset = hostOffset;
                }
            }
        } catch (Exception e) {
            // No network: keep the own clock.
        }
        update(found, chosen, chosen != null ? offset : 0, chosen != null ? STATE_SYNCED : STATE_SEARCHING);
    }

    private void update(List<Host> found, Host chosen, long offset, int newState) {
        boolean changed = newState != state || found.size() != hosts.size()
                || (chosen == null ? selectedHost != null
                : selectedHost == null || !chosen.address.equals(selectedHost.address));
        hosts = Collections.unmodifiableList(found);
        selectedHost = chosen;
        offsetMs = offset;
        state = newState;
        if (changed) {
            for (NetworkListener l : listeners) l.onStateChanged(newState, found.size());
        }
    }

    private void answerRequests() {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
            byte[] buffer = new byte[64];
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII);
                    if (!REQUEST.equals(text) || preferences.getSyncPlayTime() == 3) continue;
                    byte[] reply = (REPLY + getServerTime()).getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (IOException e) {
                    // A brief network error: keep answering the next requests.
                }
            }
        } catch (Exception e) {
            // The port is taken or cannot be opened: this player does not answer.
        }
    }

    private static List<String> localAddresses() {
        List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) result.add(a.getHostAddress());
                }
            }
        } catch (Exception e) {
            // No interfaces readable: report none.
        }
        return result;
    }
}
