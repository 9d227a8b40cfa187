package com.melrizo.player.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies a Wi-Fi network exported as a WifiConfiguration XML (SSID and PreSharedKey strings).
 */
public class WifiConfigChecker {

    private static String value(String xml, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\">(.*?)</string>", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim() : null;
    }

    /**
     * @return true when the file names a network and the system accepted it
     */
    @SuppressWarnings("deprecation")
    public static boolean isValid(Context context, String content) {
        String ssid = value(content, "SSID");
        if (ssid == null || ssid.isEmpty()) return false;
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid.startsWith("\"") ? ssid : "\"" + ssid + "\"";
        String psk = value(content, "PreSharedKey");
        if (psk != null && !psk.isEmpty()) {
            config.preSharedKey = psk.startsWith("\"") ? psk : "\"" + psk + "\"";
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return false;
        int id = wm.addNetwork(config);
        return id != -1 && wm.enableNetwork(id, true);
    }
}
