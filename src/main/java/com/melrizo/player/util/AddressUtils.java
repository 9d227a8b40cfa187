package com.melrizo.player.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.melrizo.player.App;

/**
 * Network state and addresses.
 */
public class AddressUtils {

    private static ConnectivityManager manager() {
        return (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkCapabilities capabilities() {
        ConnectivityManager cm = manager();
        Network network = cm != null ? cm.getActiveNetwork() : null;
        return network != null ? cm.getNetworkCapabilities(network) : null;
    }

    /** A network is up. */
    public static boolean isNetworkAvailable() {
        NetworkCapabilities caps = capabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isConnected() {
        return isNetworkAvailable();
    }

    public static boolean isAvailable() {
        return isNetworkAvailable();
    }

    /** The network is up and reaches the internet. */
    public static boolean isOnline() {
        NetworkCapabilities caps = capabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /** Nothing is fetched ahead on a metered network. */
    public static boolean isPrefetchDisabled() {
        ConnectivityManager cm = manager();
        return cm == null || cm.isActiveNetworkMetered();
    }

    public static String getMacAddress(Context context) {
        return MacAddressUtil.getMacAddress(context);
    }

    /** A host address without its leading slash or IPv6 zone. */
    public static String formatAddress(String address) {
        if (address == null) return "";
        String s = address.startsWith("/") ? address.substring(1) : address;
        int zone = s.indexOf('%');
        return zone >= 0 ? s.substring(0, zone) : s;
    }
}
