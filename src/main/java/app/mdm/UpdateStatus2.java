/*
 * Mutable holder of CMS app and OS update state; the baseline adapter returns a default instance:
 * flags false, strings empty, progress zero.
 */
package app.mdm;

public class UpdateStatus2 {

    // --- CMS app update ---
    public boolean cmsUpdateAvailable;
    public String cmsCurrentVersion = "";
    public String cmsTargetVersion = "";
    public String cmsUpdateStatus = "";
    public int cmsDownloadProgress;

    // --- OS firmware update ---
    public boolean osUpdateAvailable;
    public String osCurrentVersion = "";
    public String osTargetVersion = "";
    public String osUpdateStatus = "";
    public int osDownloadProgress;
}
