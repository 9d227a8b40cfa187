package app.mdm;

/**
 * Plain data holder. Unset strings stay "" and unset primitives stay 0 or false, so only the boxed
 * fields can mark a value unknown with null.
 */
public class DeviceInfo2 {

    // --- Hardware identity ---
    public String serialNumber = "";
    public String model = "";
    public String manufacturer = "";

    // --- Firmware ---
    public String osVersion = "";
    public String firmwareVersion = "";
    /** Timezone ID */
    public String timezone = "";

    // --- State ---
    /** ms since boot */
    public long uptimeMs;
    public String thermalState = "";
    public String displayPowerState = "";

    // --- Memory ---
    public long freeMemoryBytes;
    public long totalMemoryBytes;

    // --- Storage ---
    public long totalStorageBytes;
    public long freeStorageBytes;

    // --- Display ---
    public String displayResolution = "";
    public String displayManufacturer = "";
    public String displayModel = "";
    /** Refresh rate (Hz), null when unknown. */
    public Integer displayRefreshRate;
    public boolean hdmiConnected;

    // --- Audio ---
    /** Volume, null when unknown. */
    public Integer audioVolume;
    public boolean audioMuted;
    public boolean audioCanControl;

    // --- Display control + HDMI-CEC ---
    public boolean displayCanControl;
    public boolean displayOn;
    public boolean cecEnabled;

    // --- Temperatures and CPU usage ---
    public Float cpuTempCelsius;
    public Float gpuTempCelsius;
    /**
     * This is a primitive, so an unknown usage reads as 0. The temperatures above use null for
     * unknown.
     */
    public float cpuUsagePercent;
}
