package settings;

/**
 * What a registration says about the build and the hardware.
 */
public class BuildInfo {
    private final String typeBuild;
    private final String serialNo;

    public BuildInfo(String typeBuild, String serialNo) {
        this.typeBuild = typeBuild;
        this.serialNo = serialNo;
    }

    public String getTypeBuild() {
        return typeBuild;
    }

    public String getSerialNo() {
        return serialNo;
    }
}
