package standin;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in backend (not the real one): the socket.io side on path /ws. A player connects with
 * auth {UUID, Signature, Expires, AccessKeyId}; its "restapi[...]" requests are answered through
 * the ack from the Store, and the admin routes push device/asset changes, flash assets and
 * commands to it.
 */
public class SocketApi {
    private final Store store;
    private final RestApi rest;
    private final SocketIOServer server;
    private final Gson gson = new Gson();
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, SocketIOClient> clients = new ConcurrentHashMap<>();

    public SocketApi(Store store, String host, int port) {
        this.store = store;
        this.rest = new RestApi(store, this);
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.setContext("/ws");
        server = new SocketIOServer(config);
        server.addConnectListener(this::onConnect);
        server.addDisconnectListener(client -> {
            String uuid = uuidOf(client);
            if (uuid != null) clients.remove(uuid, client);
            System.out.println("[socket] disconnect " + uuid);
        });
        on("restapi[getDeviceByUUIDAndDate]", (device, data) ->
                store.deviceSince(device, str(data, "lastUpdatedDate")));
        on("restapi[getDeviceByKey]", (device, data) -> store.deviceByPairingCode(str(data, "key")));
        on("restapi[unpairDevice]", (device, data) -> {
            device.remove("accountId");
            device.addProperty("paired", false);
            store.touch(device);
            return device;
        });
        on("restapi[updateDeviceInfo]", rest::updateInfo);
        on("restapi[updateDeviceFeature]", rest::updateFeature);
        on("restapi[updateHeartBeat]", (device, data) -> rest.heartbeat(device, str(data, "hdmiActive")));
        on("restapi[rotateScreen]", (device, data) -> rest.rotate(device, str(data, "orientation")));
        on("restapi[findPlaylistById]", (device, data) -> store.playlists.get(str(data, "_id")));
        on("restapi[findAssetById]", (device, data) -> store.assets.get(str(data, "_id")));
        on("restapi[findScheduleItemsByIdAndDate]", (device, data) ->
                store.scheduleItems(str(data, "_id"), str(data, "date")));
        server.addEventListener("restapi[join]", Object.class, (client, data, ack) -> rooms(client, data, true));
        server.addEventListener("restapi[leave]", Object.class, (client, data, ack) -> rooms(client, data, false));
    }

    RestApi rest() {
        return rest;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    private interface Answer {
        JsonElement answer(JsonObject device, JsonObject data) throws Exception;
    }

    /**
     * One request event: the sender's device record and the request data give the ack's answer,
     * or {"error":404} when either is missing.
     */
    private void on(String event, Answer answer) {
        server.addEventListener(event, Object.class, (client, data, ack) -> {
            String uuid = uuidOf(client);
            JsonObject device = store.device(uuid);
            JsonElement tree = data == null ? new JsonObject() : gson.toJsonTree(data);
            JsonObject body = tree.isJsonObject() ? tree.getAsJsonObject() : new JsonObject();
            JsonElement result = device == null ? null : answer.answer(device, body);
            if (result == null) result = RestApi.error(404, device == null ? "unknown device" : "not found");
            System.out.println("[socket] " + event + " from " + uuid + " -> " + (result.isJsonObject() && result.getAsJsonObject().has("error") ? "404" : "ok"));
            if (ack.isAckRequested()) ack.sendAckData(plain(result));
        });
    }

    private void onConnect(SocketIOClient client) {
        String uuid = null;
        Object auth = client.getHandshakeData().getAuthToken();
        if (auth instanceof Map) {
            Object u = ((Map<?, ?>) auth).get("UUID");
            Object sig = ((Map<?, ?>) auth).get("Signature");
            if (u != null && sig != null) uuid = u.toString();
        }
        if (uuid == null) {
            // No signed auth (yet): the client is not taken as any device.
            System.out.println("[socket] connection without signed auth");
            return;
        }
        client.set("uuid", uuid);
        clients.put(uuid, client);
        System.out.println("[socket] connect " + uuid);
    }

    private static String uuidOf(SocketIOClient client) {
        Object u = client.get("uuid");
        return u == null ? null : u.toString();
    }

    private void rooms(SocketIOClient client, Object data, boolean join) {
        List<String> rooms = new ArrayList<>();
        if (data instanceof List) {
            for (Object o : (List<?>) data) rooms.add(String.valueOf(o));
        } else if (data != null) {
            rooms.add(String.valueOf(data));
        }
        for (String room : rooms) {
            if (join) client.joinRoom(room);
            else client.leaveRoom(room);
        }
        System.out.println("[socket] " + (join ? "join " : "leave ") + rooms + " by " + uuidOf(client));
    }

    /** Gson tree to plain maps and lists, as the socket's JSON writer takes them. */
    private Object plain(JsonElement e) throws Exception {
        return mapper.readValue(gson.toJson(e), Object.class);
    }

    private static String str(JsonObject o, String key) {
        return Store.str(o, key);
    }

    java.util.Set<String> connectedDevices() {
        return Collections.unmodifiableSet(clients.keySet());
    }

    void deviceChanged(String uuid) throws Exception {
        SocketIOClient client = clients.get(uuid);
        if (client == null) return;
        JsonObject data = new JsonObject();
        data.addProperty("UUID", uuid);
        client.sendEvent("restapi[deviceChange]", plain(data));
    }

    void assetChanged(String id) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("_id", id);
        Object payload = plain(data);
        server.getRoomOperations("asset/" + id).sendEvent("restapi[assetChange]", payload);
        server.getRoomOperations("playlist/" + id).sendEvent("restapi[assetChange]", payload);
    }

    JsonObject flash(String uuid, JsonObject asset) throws Exception {
        SocketIOClient client = clients.get(uuid);
        if (client == null) return RestApi.error(404, "device not connected");
        client.sendEvent("restapi[flashAsset]", plain(asset));
        JsonObject res = new JsonObject();
        res.addProperty("sent", true);
        return res;
    }

    /**
     * Sends one command ({commandType, command?, value?}) in a "restapi[commandExecution]" event
     * and waits up to 60 s for the player's ack, which is returned.
     */
    JsonObject command(String uuid, JsonObject cmd) throws Exception {
        SocketIOClient client = clients.get(uuid);
        if (client == null) return RestApi.error(404, "device not connected");
        JsonObject entry = cmd.deepCopy();
        entry.addProperty("UUID", uuid);
        if (!entry.has("cmdId")) entry.addProperty("cmdId", UUID.randomUUID().toString());
        JsonArray cmds = new JsonArray();
        cmds.add(entry);
        JsonObject data = new JsonObject();
        data.addProperty("command", Store.str(entry, "commandType"));
        data.add("cmds", cmds);
        CompletableFuture<Object> answer = new CompletableFuture<>();
        client.sendEvent("restapi[commandExecution]", new AckCallback<Object>(Object.class, 60) {
            @Override
            public void onSuccess(Object result) {
                answer.complete(result);
            }

            @Override
            public void onTimeout() {
                answer.complete(null);
            }
        }, plain(data));
        System.out.println("[socket] command " + Store.str(entry, "commandType") + " -> " + uuid);
        Object reply = answer.get(65, TimeUnit.SECONDS);
        JsonObject res = new JsonObject();
        res.addProperty("commandType", Store.str(entry, "commandType"));
        res.add("ack", reply == null ? null : gson.toJsonTree(reply));
        res.addProperty("timedOut", reply == null);
        System.out.println("[socket] command " + Store.str(entry, "commandType") + " answered " + res.get("ack"));
        return res;
    }
}
