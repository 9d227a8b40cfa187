package app.vimeo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the id of a Vimeo video (or event) link and, on request, the direct address of its video
 * file from the player's configuration. getDirectLink does network I/O: call it off the main
 * thread. It returns null when the link has no id, for events, or on any failure.
 */
public class VimeoUrlResolver {
    private static final Pattern VIDEO_ID = Pattern.compile("vimeo\\.com/(?:event/|video/|(?:[^?#]*/)?)(\\d+)");

    public final String link;
    public final String videoId;

    public VimeoUrlResolver(String link) {
        this.link = link;
        String id = null;
        if (link != null) {
            Matcher m = VIDEO_ID.matcher(link);
            if (m.find()) {
                id = m.group(1);
            }
        }
        this.videoId = id;
    }

    public String getDirectLink() {
        if (videoId == null || link.contains("/event/")) {
            return null;
        }
        try {
            JSONObject config = new JSONObject(fetch("https://player.vimeo.com/video/" + videoId + "/config"));
            JSONObject files = config.getJSONObject("request").getJSONObject("files");
            JSONArray progressive = files.optJSONArray("progressive");
            String best = null;
            int bestWidth = -1;
            if (progressive != null) {
                for (int i = 0; i < progressive.length(); i++) {
                    JSONObject file = progressive.getJSONObject(i);
                    int width = file.optInt("width", 0);
                    if (width > bestWidth && file.has("url")) {
                        bestWidth = width;
                        best = file.getString("url");
                    }
                }
            }
            if (best == null && files.has("hls")) {
                JSONObject hls = files.getJSONObject("hls");
                String cdn = hls.optString("default_cdn", null);
                JSONObject cdns = hls.optJSONObject("cdns");
                if (cdn != null && cdns != null && cdns.optJSONObject(cdn) != null) {
                    best = cdns.getJSONObject(cdn).optString("url", null);
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
