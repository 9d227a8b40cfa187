package repository;

/**
 * A backend server the device is pointed at: its display name and base url.
 */
public class ServerInfo {
    public String name;
    public String url;

    public ServerInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
