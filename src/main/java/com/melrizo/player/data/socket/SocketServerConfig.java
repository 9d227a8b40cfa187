/*
 * Keeps the list of socket servers with their call counters and picks one for each connection
 * attempt by weighted random choice. populateConfig replaces the list from a DeviceConfig,
 * carrying counters over from entries with the same url, and sets the give-up and retry periods.
 * Callers report each attempt through increaseTotal, increaseSuccess and increaseFailed, and that
 * per-server state, checked through WSServer.isValid with the retry period, decides whether
 * generateWsServer may choose a server. getServerConfigInfo renders the list and its counters as
 * text.
 */
package com.melrizo.player.data.socket;

import com.melrizo.player.util.DateUtils;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.WSServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public
class SocketServerConfig {

    /**
     * all socket servers.
     */
    private final List<WSServer> serverList = new ArrayList<>();

    /**
     * how long to try another socket server if one failed.
     */
    public int apiServerURLGiveupAfter;

    /**
     * how long to wait before trying disabled socket servers.
     */
    public int apiServerURLRetryAfter;



    public
    WSServer generateWsServer(Random random) {
        // Only servers with a positive factor that pass isValid take part in the weighted pick.
        List<WSServer> serverList = getValidServers();
        WSServer rs = randomWsServer(random, serverList);

        // When no server qualifies, the first configured server is returned whatever its state, so
        // null comes back only for an empty list.
        if (rs == null  &&  !this.serverList.isEmpty()) {
            rs = this.serverList.get(0);
        }
        return rs;
    }

    public
    String getServerConfigInfo() {
        StringBuilder rs = new StringBuilder();

        // Each server goes on its own line, after a leading newline, numbered from 1; factor and
        // isActive are printed only for a positive factor, and total and success are truncated to
        // int.
        for (int i = 0;  i < this.serverList.size();  ++i) {
            rs.append("\n");
            WSServer wss = this.serverList.get(i);
            String sinfo = ("url=" + wss.url
                    + (wss.factor > 0 ? (", " + "factor=" + wss.factor + ", " + "isActive=" + wss.isActive) : "")
                    + ", " + "total=" + (int) wss.total + ", " + "success=" + (int) wss.success
                    + ", " + "lastSuccess=" + DateUtils.formatLocalDateTime(wss.lastSuccess));
            rs.append("WS ").append(i + 1).append(": ").append(sinfo);
        }

        return rs.toString();
    }

    /**
     * @param anApiServerURL   {@link WSServer#url}.
     */
    public
    void increaseFailed(String anApiServerURL) {
        // A url not in the list is ignored; the give-up period is passed in milliseconds, 180000
        // by default.
        WSServer item = findServerItem(anApiServerURL);

        if (item != null) {
            item.increaseFailed(getApiServerURLGiveupAfter());
        }
    }

    public
    void increaseSuccess(String anApiServerURL) {
        // As with increaseFailed, an unknown url changes nothing.
        WSServer item = findServerItem(anApiServerURL);

        if (item != null) {
            item.increaseSuccess();
        }
    }

    public
    void increaseTotal(String anApiServerURL) {
        WSServer item = findServerItem(anApiServerURL);

        if (item != null) {
            item.increaseTotal();
        }
    }

    public
    void populateConfig(DeviceConfig config) {
        // A null config leaves both periods and the server list unchanged.
        if (config == null) {
            return;
        }

        // Each period takes the ws-prefixed value when positive, otherwise the api-prefixed one
        // when positive, otherwise keeps its current value.
        if (config.wsServerURLGiveupAfter > 0) {
            this.apiServerURLGiveupAfter = config.wsServerURLGiveupAfter;
        } else if (config.apiServerURLGiveupAfter > 0) {
            this.apiServerURLGiveupAfter = config.apiServerURLGiveupAfter;
        }

        if (config.wsServerURLRetryAfter > 0) {
            this.apiServerURLRetryAfter = config.wsServerURLRetryAfter;
        } else if (config.apiServerURLRetryAfter > 0) {
            this.apiServerURLRetryAfter = config.apiServerURLRetryAfter;
        }

        // An absent or empty wss list keeps the current servers.
        if (config.wss != null  &&  !config.wss.isEmpty()) {
            // The new list is built before the old one is cleared so genServerItem can still find
            // old entries and copy their counters; clearing first would reset every server's
            // statistics. A url repeated in the config gets the same old counters in each copy.
            List<WSServer> newList = new ArrayList<>();

            for (int i = 0;  i < config.wss.size();  ++i) {
                WSServer config_wss = config.wss.get(i);
                WSServer w = genServerItem(config_wss.url, config_wss.wsPath, config_wss.factor);
                newList.add(w);
            }

            this.serverList.clear();
            this.serverList.addAll(newList);
        }
    }

    /**
     *
     * @param anApiServerURL {@link WSServer#url}.
     * @return obj, nullable.
     */
    private
    WSServer findServerItem(String anApiServerURL) {
        WSServer rs = null;
        for (WSServer item: this.serverList) {
            // Exact string match; the first hit wins, and null is returned when nothing matches.
            if (item.url.equals(anApiServerURL)) {
                rs = item;
                break;
            }
        }
        return rs;
    }

    private
    WSServer genServerItem(String anApiServerURL, String anApiServerWsPath, int afactor) {
        WSServer rs = new WSServer(anApiServerURL, anApiServerWsPath, afactor);
        WSServer found = findServerItem(anApiServerURL);

        // url, wsPath and factor come from the new config, while every counter and the activity
        // state come from the old entry with the same url, so a refresh keeps failure tracking.
        if (found != null) {
            rs.total = found.total;
            rs.success = found.success;
            rs.failed = found.failed;
            rs.lastCall = found.lastCall;
            rs.lastSuccess = found.lastSuccess;
            rs.isActive = found.isActive;
            rs.firstFailed = found.firstFailed;
            rs.inactiveTime = found.inactiveTime;
            rs.lastFailed = found.lastFailed;
        }
        return rs;
    }

    /**
     * How long to try another API server if one failed.
     */
    private
    int getApiServerURLGiveupAfter() {
        // Converts seconds to milliseconds: a stored 0 gives 180 * 1000 = 180000.
        return (this.apiServerURLGiveupAfter <= 0 ? 180 : this.apiServerURLGiveupAfter) * 1000;
    }

    /**
     * How long to wait before trying disabled API servers.
     */
    private
    int getApiServerURLRetryAfter() {
        // A stored 0 gives 1800 * 1000 = 1800000 ms.
        return (this.apiServerURLRetryAfter <= 0 ? 30 * 60 : this.apiServerURLRetryAfter) * 1000;
    }

    /**
     * Randomly pick one of the given servers.
     */
    private
    WSServer randomWsServer(Random random, List<WSServer> serverList) {
        WSServer rs = null;

        // Weighted choice: with factors 1 and 3 the sum is 4 and r is 0 to 3; r = 0 drops below
        // zero at the first server and r = 1 to 3 only at the second, so the second is picked
        // three times in four.
        int sum = 0;
        for (WSServer item: serverList) {
            sum += item.factor;
        }
        // A zero sum, including an empty list, returns null, since nextInt needs a positive bound.
        if (sum > 0) {
            int r = random.nextInt(sum);

            for (WSServer item: serverList) {
                r -= item.factor;

                if (r < 0) {
                    rs = item;
                    break;
                }
            }
        }

        return rs;
    }

    private
    List<WSServer> getValidServers() {
        List<WSServer> rs = new ArrayList<>();

        for (WSServer item: this.serverList) {
            // The retry period is passed in milliseconds; a server with factor 0 never enters the
            // random pick but can still be returned by the fallback in generateWsServer.
            if (item.factor > 0  &&  item.isValid(getApiServerURLRetryAfter())) {
                rs.add(item);
            }
        }

        return rs;
    }


    @Override
    public String toString() {
        return "SocketServerConfig{" +
                "serverList=" + serverList +
                ", apiServerURLGiveupAfter=" + apiServerURLGiveupAfter +
                ", apiServerURLRetryAfter=" + apiServerURLRetryAfter +
                '}';
    }
}
