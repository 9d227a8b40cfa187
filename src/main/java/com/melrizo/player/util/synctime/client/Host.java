package com.melrizo.player.util.synctime.client;

import java.net.InetAddress;

/**
 * A player on the local network that answers time requests.
 */
public class Host {
    public final InetAddress address;

    public Host(InetAddress address) {
        this.address = address;
    }
}
