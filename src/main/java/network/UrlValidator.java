package network;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Reads a typed server URL. baseUrl is "scheme://host[:port]/" for an http or https URL with a
 * host, and null for anything else.
 */
public class UrlValidator {
    public final String baseUrl;

    private UrlValidator(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static UrlValidator parse(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && host != null && !host.isEmpty()) {
                String port = uri.getPort() != -1 ? ":" + uri.getPort() : "";
                return new UrlValidator(scheme.toLowerCase() + "://" + host + port + "/");
            }
        } catch (URISyntaxException ignored) {
        }
        return new UrlValidator(null);
    }
}
