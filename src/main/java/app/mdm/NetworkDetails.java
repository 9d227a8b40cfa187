/*
 * Mutable holder for the active link's type, addresses and Wi-Fi readings; Gson serializes it as
 * the getNetworkInfo reply.
 */
package app.mdm;

public class NetworkDetails {
    public String linkType = "none";       // "wifi", "ethernet", "other", "none"
    public String ipAddress = "";
    public String macAddress = "";
    public String ssid = "";               // WiFi only
    public int wifiSignalLevel;            // 0–4
    public int wifiSignalDbm;
    public int linkSpeedMbps;
    public int frequencyMhz;
}
