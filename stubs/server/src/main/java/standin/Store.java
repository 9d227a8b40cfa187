package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in backend (not the real one): the records the stand-in server answers from. Each kind
 * is one JSON file in the data folder (devices.json, assets.json, playlists.json,
 * schedules.json keyed by id; config.json a list of device configs; app.json the offered player
 * build). Changes made through the API or the admin routes are written back.
 */
public class Store {
    private final Path dir;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    final Map<String, JsonObject> assets = new LinkedHashMap<>();
    final Map<String, JsonObject> playlists = new LinkedHashMap<>();
    final Map<String, JsonObject> schedules = new LinkedHashMap<>();
    JsonArray configs = new JsonArray();
    JsonObject app = new JsonObject();
    JsonObject music = new JsonObject();

    public Store(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("files"));
        Files.createDirectories(dir.resolve("uploads"));
        load("devices.json", devices);
        load("assets.json", assets);
        load("playlists.json", playlists);
        load("schedules.json", schedules);
        JsonElement c = read("config.json");
        if (c != null && c.isJsonArray()) configs = c.getAsJsonArray();
        JsonElement a = read("app.json");
        if (a != null && a.isJsonObject()) app = a.getAsJsonObject();
        JsonElement m = read("music.json");
        if (m != null && m.isJsonObject()) music = m.getAsJsonObject();
    }

    Path dir() {
        return dir;
    }

    private JsonElement read(String name) throws IOException {
        Path p = dir.resolve(name);
        if (!Files.exists(p)) return null;
        return JsonParser.parseString(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
    }

    private void load(String name, Map<String, JsonObject> into) throws IOException {
        JsonElement e = read(name);
        if (e == null || !e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            if (en.getValue().isJsonObject()) into.put(en.getKey(), en.getValue().getAsJsonObject());
        }
    }

    synchronized void save() {
        try {
            write("devices.json", gson.toJsonTree(devices));
            write("assets.json", gson.toJsonTree(assets));
            write("playlists.json", gson.toJsonTree(playlists));
            write("schedules.json", gson.toJsonTree(schedules));
            write("config.json", configs);
            write("app.json", app);
            write("music.json", music);
        } catch (IOException e) {
            System.err.println("[store] save failed: " + e);
        }
    }

    private void write(String name, JsonElement value) throws IOException {
        Files.write(dir.resolve(name), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static String now() {
        return Instant.now().toString();
    }

    /**
     * Marks a device as changed: a new lastUpdatedDate that pollers compare with theirs.
     */
    synchronized void touch(JsonObject device) {
        device.addProperty("lastUpdatedDate", now());
        save();
    }

    /**
     * A record of the background-music catalogue: kind is assets, playlists, schedules or
     * campaigns.
     */
    synchronized JsonElement music(String kind, String id) {
        JsonElement all = music.get(kind);
        return all != null && all.isJsonObject() ? all.getAsJsonObject().get(id) : null;
    }

    /**
     * Appends to one of the device's lists (its music queue or the overlays it played).
     */
    synchronized JsonArray deviceList(JsonObject device, String key) {
        if (!device.has(key) || !device.get(key).isJsonArray()) device.add(key, new JsonArray());
        return device.getAsJsonArray(key);
    }

    /** The device registered under this UUID. */
    synchronized JsonObject device(String uuid) {
        return uuid == null ? null : devices.get(uuid);
    }

    synchronized JsonObject deviceByPairingCode(String code) {
        for (JsonObject d : devices.values()) {
            if (d.has("pairingCode") && d.get("pairingCode").getAsString().equalsIgnoreCase(code)) return d;
        }
        return null;
    }

    /**
     * Registers a device under its UUID. A UUID already held by another secret is answered with
     * that device unchanged, which the player reads as a collision.
     */
    synchronized JsonObject register(JsonObject body) {
        String uuid = str(body, "UUID");
        JsonObject existing = devices.get(uuid);
        if (existing != null) {
            if (str(existing, "secret").equals(str(body, "secret"))) {
                for (Map.Entry<String, JsonElement> e : body.entrySet()) existing.add(e.getKey(), e.getValue());
                touch(existing);
            }
            return existing;
        }
        JsonObject device = body.deepCopy();
        device.addProperty("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        device.addProperty("pairingCode", pairingCode(uuid));
        device.addProperty("createdDate", now());
        devices.put(uuid, device);
        touch(device);
        return device;
    }

    /**
     * Auto-pairing with a code from a provisioning file: the device (keyed by the cpuid it sends)
     * is registered if new and paired to the stand-in account; its answer carries the cpuid back.
     */
    synchronized JsonObject autoPair(JsonObject body) {
        String cpuid = str(body, "cpuid");
        if (cpuid.isEmpty() || str(body, "pairingCode").isEmpty()) return null;
        JsonObject device = devices.get(cpuid);
        if (device == null) {
            JsonObject reg = body.deepCopy();
            reg.addProperty("UUID", cpuid);
            device = register(reg);
        }
        device.addProperty("autoPairCode", str(body, "pairingCode"));
        device.addProperty("accountId", "standin-account");
        device.addProperty("paired", true);
        touch(device);
        return device;
    }

    /**
     * Six characters derived from the UUID, so the code shown on the screen is stable.
     */
    static String pairingCode(String uuid) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        long h = uuid.hashCode() & 0xffffffffL;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(alphabet.charAt((int) (h % alphabet.length())));
            h = h / alphabet.length() + 7919L * (i + 1);
        }
        return sb.toString();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * A device's answer to "what changed since lastUpdatedDate": the full record with flag true
     * when it changed (or no date was given), else only the dates with flag false.
     */
    synchronized JsonObject deviceSince(JsonObject device, String lastUpdatedDate) {
        String current = str(device, "lastUpdatedDate");
        boolean changed = lastUpdatedDate == null || lastUpdatedDate.isEmpty() || !lastUpdatedDate.equals(current);
        JsonObject out;
        if (changed) {
            out = device.deepCopy();
        } else {
            out = new JsonObject();
            out.addProperty("UUID", str(device, "UUID"));
            out.addProperty("_id", str(device, "_id"));
            out.addProperty("lastUpdatedDate", current);
        }
        out.addProperty("flag", changed);
        return out;
    }

    /**
     * The schedule's items that are in force at the given time (each item may carry ISO
     * startDate/endDate; an item without them always is).
     */
    synchronized JsonArray scheduleItems(String scheduleId, String date) {
        JsonArray out = new JsonArray();
        JsonObject schedule = schedules.get(scheduleId);
        if (schedule == null || !schedule.has("items")) return out;
        Instant at = date == null || date.isEmpty() ? Instant.now() : parse(date);
        for (JsonElement e : schedule.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            String start = str(item, "startDate");
            String end = str(item, "endDate");
            if (!start.isEmpty() && parse(start).isAfter(at)) continue;
            if (!end.isEmpty() && !parse(end).isAfter(at)) continue;
            out.add(item);
        }
        return out;
    }

    private static Instant parse(String iso) {
        try {
            return Instant.parse(iso);
        } catch (RuntimeException e) {
            return java.time.LocalDateTime.parse(iso.replace("Z", "")).toInstant(java.time.ZoneOffset.UTC);
        }
    }
}
