package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in backend (not the real one): the HTTP side. /api/v5/... is the player's REST API,
 * answered from the Store; /files/... serves asset files with Range; /uploads/assemblies takes
 * multipart screenshot uploads; /api/bluetooth-scanner/upload/ takes gzipped scan batches; /api/analytics/log takes music playback events; /admin/... lets the user read and set the records and push
 * socket commands to a connected player.
 */
public class RestApi implements HttpHandler {
    private final Store store;
    private final SocketApi socket;
    private final Gson gson = new Gson();

    public RestApi(Store store, SocketApi socket) {
        this.store = store;
        this.socket = socket;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        int code;
        try {
            if (path.startsWith("/files/")) {
                code = serveFile(ex, path.substring("/files/".length()));
            } else if (path.endsWith("/assemblies") && "POST".equals(method)) {
                code = upload(ex);
            } else if (path.equals("/api/bluetooth-scanner/upload/") && "POST".equals(method)) {
                code = scanUpload(ex, query);
            } else if (path.equals("/api/analytics/log") && "POST".equals(method)) {
                code = analyticsLog(ex, query);
            } else if (path.startsWith("/api/v5/")) {
                code = api(ex, method, path.substring("/api/v5/".length()).split("/"), query);
            } else if (path.startsWith("/admin/")) {
                code = admin(ex, method, path.substring("/admin/".length()).split("/"));
            } else {
                code = send(ex, 404, error(404, "no route"));
            }
        } catch (Exception e) {
            code = send(ex, 500, error(500, String.valueOf(e)));
        }
        System.out.println("[http] " + method + " " + path + " -> " + code);
    }

    // ---- player REST API ---------------------------------------------------

    private int api(HttpExchange ex, String method, String[] p, Map<String, String> query) throws IOException {
        // Every player request carries the signing parameters.
        if (!query.containsKey("AccessKeyId") || !query.containsKey("Expires") || !query.containsKey("Signature")) {
            return send(ex, 403, error(403, "unsigned request"));
        }
        JsonObject body = "GET".equals(method) ? new JsonObject() : readJson(ex);
        if (p.length == 1 && "device-config".equals(p[0])) {
            return send(ex, 200, store.configs);
        }
        if (p.length == 2 && "app".equals(p[0]) && "latest".equals(p[1])) {
            return send(ex, 200, store.app);
        }
        if (p.length == 2 && "assets".equals(p[0])) {
            return found(ex, store.assets.get(p[1]));
        }
        if (p.length == 2 && "playlists".equals(p[0])) {
            return found(ex, store.playlists.get(p[1]));
        }
        if (p.length == 3 && "schedules".equals(p[0]) && "items".equals(p[2])) {
            return send(ex, 200, store.scheduleItems(p[1], query.get("date")));
        }
        if (p.length >= 3 && "music".equals(p[0])) {
            JsonElement record = store.music(p[1], p[2]);
            if (record == null) return send(ex, 404, error(404, "not found"));
            return send(ex, 200, p.length == 4 && "items".equals(p[3]) && record.isJsonObject()
                    ? record.getAsJsonObject().get("items") : record);
        }
        if (!"devices".equals(p[0])) {
            return send(ex, 404, error(404, "no route"));
        }
        if (p.length == 1 && "POST".equals(method)) {
            JsonObject device = store.register(body);
            // The page a phone opens to pair this device: the QR code on the pairing screen.
            if (!device.has("autoPairingUrl")) device.addProperty("autoPairingUrl", "http://"
                    + ex.getRequestHeaders().getFirst("Host") + "/pair/" + Store.str(device, "pairingCode"));
            return send(ex, 200, device);
        }
        if (p.length == 2 && "auto-pair".equals(p[1])) {
            return autoPair(ex, body);
        }
        if (p.length == 3 && "by-key".equals(p[1])) {
            return found(ex, store.deviceByPairingCode(p[2]));
        }
        JsonObject device = store.device(p[1]);
        if (device == null) {
            return send(ex, 404, error(404, "unknown device"));
        }
        if (p.length == 2) {
            return send(ex, 200, query.containsKey("date")
                    ? store.deviceSince(device, query.get("lastUpdatedDate")) : device);
        }
        if ("music".equals(p[2]) && p.length >= 4) {
            return send(ex, 200, music(device, p, method, body));
        }
        switch (p[2]) {
            case "heartbeat":
                return send(ex, 200, heartbeat(device, Store.str(body, "hdmiActive")));
            case "info":
                return send(ex, 200, updateInfo(device, body));
            case "feature":
                return send(ex, 200, updateFeature(device, body));
            case "esper":
                device.add("esperInfo", body);
                store.save();
                return send(ex, 200, device);
            case "orientation":
                return send(ex, 200, rotate(device, Store.str(body, "orientation")));
            default:
                // token, log, sync, reset, config, actions, features, triggers, provisioning: recorded
                JsonObject record = new JsonObject();
                record.addProperty("request", String.join("/", p));
                record.addProperty("at", Store.now());
                record.add("body", body);
                JsonArray requests = device.has("requests") ? device.getAsJsonArray("requests") : new JsonArray();
                requests.add(record);
                device.add("requests", requests);
                store.save();
                return send(ex, 200, record);
        }
    }

    /**
     * The device's music queue (GET), an item queued by the device (POST queue), the head of the
     * queue taken off (POST queue/pop with assetId and queuedAt), or an overlay the device played
     * on its own (POST flash).
     */
    private JsonElement music(JsonObject device, String[] p, String method, JsonObject body) {
        JsonArray queue = store.deviceList(device, "musicQueue");
        JsonObject res = new JsonObject();
        if ("queue".equals(p[3]) && p.length == 4 && "GET".equals(method)) {
            res.add("assetQueue", queue);
            return res;
        }
        if ("queue".equals(p[3]) && p.length == 5 && "pop".equals(p[4])) {
            int removed = 0;
            for (int i = queue.size() - 1; i >= 0; i--) {
                JsonObject item = queue.get(i).getAsJsonObject();
                if (Store.str(item, "assetId").equals(Store.str(body, "assetId"))
                        && Store.str(item, "queuedAt").equals(Store.str(body, "queuedAt"))) {
                    queue.remove(i);
                    removed++;
                }
            }
            store.save();
            res.addProperty("removed", removed);
            return res;
        }
        JsonArray target = "flash".equals(p[3]) ? store.deviceList(device, "musicFlashes") : queue;
        JsonElement assets = body.get("assets");
        if (assets != null && assets.isJsonArray()) {
            for (JsonElement e : assets.getAsJsonArray()) {
                if (e.isJsonObject() && !e.getAsJsonObject().has("queuedAt")) e.getAsJsonObject().addProperty("queuedAt", Store.now());
                target.add(e);
            }
        } else {
            body.addProperty("queuedAt", Store.now());
            target.add(body);
        }
        store.save();
        res.addProperty("recorded", target.size());
        return res;
    }

    private int autoPair(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject device = store.autoPair(body);
        if (device == null) {
            return send(ex, 400, error(400, "pairingCode and cpuid expected"));
        }
        return send(ex, 200, device);
    }

    JsonObject heartbeat(JsonObject device, String hdmiActive) {
        device.addProperty("lastHeartbeat", Store.now());
        device.addProperty("hdmiActive", hdmiActive);
        store.save();
        JsonObject res = new JsonObject();
        res.addProperty("UUID", Store.str(device, "UUID"));
        res.addProperty("lastHeartbeat", Store.str(device, "lastHeartbeat"));
        res.addProperty("hdmiActive", hdmiActive);
        res.addProperty("lastUpdatedDate", Store.str(device, "lastUpdatedDate"));
        res.addProperty("serverTime", Store.now());
        return res;
    }

    JsonObject updateInfo(JsonObject device, JsonObject info) {
        JsonObject current = device.has("deviceInfo") ? device.getAsJsonObject("deviceInfo") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : info.entrySet()) current.add(e.getKey(), e.getValue());
        device.add("deviceInfo", current);
        store.save();
        return device;
    }

    JsonObject updateFeature(JsonObject device, JsonObject feature) {
        JsonObject current = device.has("feature") && device.get("feature").isJsonObject()
                ? device.getAsJsonObject("feature") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : feature.entrySet()) current.add(e.getKey(), e.getValue());
        device.add("feature", current);
        store.touch(device);
        return device;
    }

    JsonObject rotate(JsonObject device, String orientation) {
        device.addProperty("orientation", orientation);
        store.touch(device);
        return device;
    }

    private int found(HttpExchange ex, JsonObject o) throws IOException {
        return o == null ? send(ex, 404, error(404, "not found")) : send(ex, 200, o);
    }

    // ---- files and uploads ---------------------------------------------------

    private int serveFile(HttpExchange ex, String name) throws IOException {
        Path file = store.dir().resolve("files").resolve(URLDecoder.decode(name, "UTF-8")).normalize();
        if (!file.startsWith(store.dir().resolve("files")) || !Files.isRegularFile(file)) {
            return send(ex, 404, error(404, "no such file"));
        }
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            if (r[0].isEmpty()) {
                start = Math.max(0, size - Long.parseLong(r[1]));
            } else {
                start = Long.parseLong(r[0]);
                if (r.length > 1 && !r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
            }
            if (start > end || start >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return 416;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return code;
        }
        ex.sendResponseHeaders(code, length);
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(start);
            byte[] buf = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
        return code;
    }

    /**
     * A multipart form: the text fields are kept beside the file part, which is stored under
     * uploads/ with an extension from its leading bytes.
     */
    private int upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return send(ex, 400, error(400, "multipart expected"));
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] data = readAll(ex.getRequestBody());
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = null;
        for (byte[] part : Multipart.parts(data, boundary)) {
            Multipart.Part pp = Multipart.parse(part);
            if (pp == null) continue;
            if (pp.filename != null) file = pp.body;
            else fields.put(pp.name, new String(pp.body, StandardCharsets.UTF_8));
        }
        if (file == null || file.length == 0) {
            return send(ex, 400, error(400, "no file part"));
        }
        String id = fields.containsKey("fileID") ? fields.get("fileID") : UUID.randomUUID().toString();
        String ext = (file.length > 2 && (file[0] & 0xff) == 0xFF && (file[1] & 0xff) == 0xD8) ? ".jpg"
                : (file.length > 3 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G') ? ".png" : ".bin";
        Path target = store.dir().resolve("uploads").resolve(id.replaceAll("[^A-Za-z0-9_.-]", "_") + ext);
        Files.write(target, file);
        Files.write(store.dir().resolve("uploads").resolve(target.getFileName() + ".json"),
                gson.toJson(fields).getBytes(StandardCharsets.UTF_8));
        System.out.println("[upload] " + target.getFileName() + " " + file.length + " bytes, fields " + fields.keySet());
        JsonObject res = new JsonObject();
        res.addProperty("ok", "ASSEMBLY_UPLOADING");
        res.addProperty("assembly_id", id);
        res.addProperty("bytes", file.length);
        return send(ex, 200, res);
    }

    /**
     * A signed, gzip-compressed JSON batch of Bluetooth scan results, stored unpacked as
     * uploads/bluetooth-&lt;id&gt;.json.
     */
    private int scanUpload(HttpExchange ex, Map<String, String> query) throws IOException {
        if (!query.containsKey("AccessKeyId") || !query.containsKey("Expires") || !query.containsKey("Signature")) {
            return send(ex, 403, error(403, "unsigned request"));
        }
        byte[] data = readAll(ex.getRequestBody());
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            data = readAll(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(data)));
        }
        JsonElement batch = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
        Path target = store.dir().resolve("uploads").resolve("bluetooth-" + UUID.randomUUID() + ".json");
        Files.write(target, gson.toJson(batch).getBytes(StandardCharsets.UTF_8));
        System.out.println("[upload] " + target.getFileName() + " " + data.length + " bytes");
        JsonObject res = new JsonObject();
        res.addProperty("ok", true);
        return send(ex, 200, res);
    }

    /**
     * A playback event from the music player (POST {server}/api/analytics/log, signed): kept in
     * uploads/analytics-*.json.
     */
    private int analyticsLog(HttpExchange ex, Map<String, String> query) throws IOException {
        if (!query.containsKey("AccessKeyId") || !query.containsKey("Expires") || !query.containsKey("Signature")) {
            return send(ex, 403, error(403, "unsigned request"));
        }
        JsonObject event = readJson(ex);
        Path target = store.dir().resolve("uploads").resolve("analytics-" + UUID.randomUUID() + ".json");
        Files.createDirectories(target.getParent());
        Files.write(target, gson.toJson(event).getBytes(StandardCharsets.UTF_8));
        JsonObject res = new JsonObject();
        res.addProperty("ok", true);
        return send(ex, 200, res);
    }

    // ---- admin ------------------------------------------------------------------

    private int admin(HttpExchange ex, String method, String[] p) throws Exception {
        if (p.length == 1 && "state".equals(p[0])) {
            JsonObject state = new JsonObject();
            state.add("devices", gson.toJsonTree(store.devices));
            state.add("assets", gson.toJsonTree(store.assets));
            state.add("playlists", gson.toJsonTree(store.playlists));
            state.add("schedules", gson.toJsonTree(store.schedules));
            state.add("config", store.configs);
            state.add("connected", gson.toJsonTree(socket.connectedDevices()));
            return send(ex, 200, state);
        }
        if (p.length < 2) return send(ex, 404, error(404, "no route"));
        JsonObject body = readJson(ex);
        String id = p[1];
        switch (p[0]) {
            case "devices": {
                JsonObject device = store.device(id);
                if (device == null) {
                    device = new JsonObject();
                    device.addProperty("UUID", id);
                    store.devices.put(id, device);
                }
                for (Map.Entry<String, JsonElement> e : body.entrySet()) device.add(e.getKey(), e.getValue());
                store.touch(device);
                socket.deviceChanged(id);
                return send(ex, 200, device);
            }
            case "pair": {
                JsonObject device = store.deviceByPairingCode(id);
                if (device == null) return send(ex, 404, error(404, "no device shows this code"));
                device.addProperty("accountId", Store.str(body, "accountId").isEmpty() ? "standin-account" : Store.str(body, "accountId"));
                device.addProperty("paired", true);
                store.touch(device);
                socket.deviceChanged(Store.str(device, "UUID"));
                return send(ex, 200, device);
            }
            case "assets":
                body.addProperty("_id", id);
                store.assets.put(id, body);
                store.save();
                socket.assetChanged(id);
                return send(ex, 200, body);
            case "playlists":
                body.addProperty("_id", id);
                store.playlists.put(id, body);
                store.save();
                socket.assetChanged(id);
                return send(ex, 200, body);
            case "schedules":
                body.addProperty("_id", id);
                store.schedules.put(id, body);
                store.save();
                return send(ex, 200, body);
            case "app":
                // The offered player build (PUT /admin/app/latest {version, url}).
                store.app = body;
                store.save();
                return send(ex, 200, body);
            case "command":
                return send(ex, 200, socket.command(id, body));
            case "flash":
                return send(ex, 200, socket.flash(id, body));
            default:
                return send(ex, 404, error(404, "no route"));
        }
    }

    // ---- helpers ----------------------------------------------------------------

    static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("message", message);
        return o;
    }

    private JsonObject readJson(HttpExchange ex) throws IOException {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private int send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return code;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            try {
                if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException ignored) {
            }
        }
        return out;
    }
}
