package com.melrizo.player.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * MAC and IP address of this device's network interfaces.
 */
public class MacAddressUtil {

    /** The first hardware address of wlan0 or eth0 (then any interface), or "". */
    public static String getMacAddress() {
        try {
            String found = "";
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) sb.append(String.format(Locale.US, "%02X:", b));
                sb.setLength(sb.length() - 1);
                if ("wlan0".equals(ni.getName()) || "eth0".equals(ni.getName())) return sb.toString();
                if (found.isEmpty()) found = sb.toString();
            }
            return found;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        return getMacAddress();
    }

    /** The IPv4 address of the active network, or "". */
    public static String getIpAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm != null ? cm.getActiveNetwork() : null;
        LinkProperties lp = network != null ? cm.getLinkProperties(network) : null;
        if (lp != null) {
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) return la.getAddress().getHostAddress();
            }
        }
        return "";
    }
}
