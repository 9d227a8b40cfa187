/*
 * Implements the device API over one socket.io connection: requests are emitted as named events
 * and returned as Singles, while server push events are relayed to registered
 * DeviceEventListeners. connect picks a server through ServerSelector, signs the handshake auth
 * and registers handlers, each of which reposts its work to the main thread, where connection
 * state, reconnect scheduling and listener dispatch run. Built-in reconnection is turned off;
 * disconnects and connect errors arm a backoff timer whose tick reconnects with the last socket
 * UUID, and a successful connect resets the backoff and re-joins the rooms recorded by subscribe.
 * Request methods fail at once while the socket is down.
 */
package app.socket;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melrizo.optlog.LogEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.optlog.AppLog;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.util.DeviceCapabilities;
import com.melrizo.player.util.ApiKeys;
import com.melrizo.player.vo.ApiSecure;
import com.melrizo.player.vo.CommandExecution;
import com.melrizo.player.vo.CommandExecutionRs232;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceInfo;
import com.melrizo.player.vo.StorageStat;
import com.melrizo.player.vo.UpdateDeviceFeature;
import com.melrizo.player.vo.WSServer;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

import io.socket.backo.Backoff;
import io.socket.client.Ack;
import io.reactivex.disposables.Disposable;
import com.google.gson.Gson;
import scheduler.SchedulerProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device API backed by a socket.io connection to the API WS server.
 */
public class SocketDeviceClient implements Logger {
    /**
     * Used as the socket.io connection timeout in connectSocket; per-request acks use ackTimeoutMs
     * instead.
     */
    private final static int EMIT_CALL_TIMEOUT = 30000;
    private final static int MAX_RECONNECT_TRIES = Integer.MAX_VALUE;
    /**
     * Ack timeout handed to each new EmitCallback; applyConfig replaces it with socketTimeout
     * seconds times 1000, so 15 becomes 15000.
     */
    private int ackTimeoutMs = 10_000;

    /**
     * Copy-on-write so the dispatch loops can iterate while listeners are added or removed without
     * a ConcurrentModificationException.
     */
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The base delay starts at 1000 ms and grows with each attempt by backo's default factor, is
     * varied by up to half of itself and is capped at 5000 ms; resetReconnect restarts the
     * sequence.
     */
    private final Backoff backoff = new Backoff().setMin(1000).setMax(5000).setJitter(0.5);

    /**
     * Maps room id to room type and outlives reconnects, so rejoinRooms can replay each join as
     * type/id.
     */
    private final Map<String, String> rooms = new HashMap<>();
    private final ApiKeys appConfig;
    private final SchedulerProvider scheduler;
    private final ServerSelector serverProvider;
    private final Gson jsonParser = new Gson();

    private WSServer server;
    private Socket socket;
    private Disposable reconnectTask;
    /**
     * The uuid last passed to connect; disconnect acts only when given this same value.
     */
    private String pendingUuid;
    /**
     * Socket UUID of the current connection; null means disconnected on request, and each event
     * handler and the reconnect tick return early while it is null.
     */
    private String currentUuid;
    /**
     * True while a backoff timer is pending; keeps scheduleReconnect from stacking timers when
     * both disconnect and connect_error fire.
     */
    private boolean reconnectScheduled;

    public SocketDeviceClient(
            ApiKeys appConfig,
            SchedulerProvider scheduler,
            ServerSelector serverProvider) {
        this.appConfig = appConfig;
        this.scheduler = scheduler;
        this.serverProvider = serverProvider;
    }

    /**
     * Cancels any pending timer and restarts the backoff, so the next failure waits the minimum
     * delay again.
     */
    private void resetReconnect() {
        reconnectScheduled = false;

        if (reconnectTask != null) {
            reconnectTask.dispose();
            reconnectTask = null;
        }

        backoff.reset();
    }

    /**
     * Replies to a server command with UUID and value; every command reply path goes through here
     * except replyStorage, which adds free_value.
     */
    private void sendAck(Ack ackReply, String uuid, String response) {
        JSONObject json = new JSONObject();
        try {
            json.put("UUID", uuid);
            json.put("value", response);
            ackReply.call(json);
            AppLog.log(Tag.MDM, LogEvent.MDM_CMD,
                Level.DEBUG,
                "ev", "ack", "src", "socket");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private so EmitCallback can log the timeout in effect.
     */
    int getAckTimeout() {
        return ackTimeoutMs;
    }

    private void closeSocket() {
        if (socket != null) {
            AppLog.log(Tag.NET, LogEvent.SOCK_STATE, Level.DEBUG, "ev", "close");
            // Removing every handler before closing keeps events from the old socket, such as the
            // disconnect raised while it closes, from reaching handleDisconnect and scheduling a
            // reconnect.
            socket.off();
            socket.close();
            socket = null;
        }
    }

    /**
     * Convert the data to json array.
     * In case of invalid, the exception is thrown.
     */
    private JSONArray toJsonArray(Object... data) throws JSONException {
        if (data[0] instanceof JSONArray) {
            return (JSONArray)data[0];
        }
        throw new JSONException("Data invalid");
    }

    /**
     * Convert the data to json object.
     * In case of invalid, the exception is thrown.
     */
    private JSONObject toJsonObject(Object... data) throws JSONException {
        if (data[0] instanceof JSONObject) {
            return (JSONObject)data[0];
        } else if (data[0] instanceof JSONArray) {
            JSONArray array = (JSONArray) data[0];
            return array.optJSONObject(0);
        }
        throw new JSONException("Data invalid");
    }

    private Single<Object[]> sendRequest(final String operation, final JSONObject params) {
        // The emit happens per subscription rather than when the Single is built, so subscribing
        // twice sends the request twice.
        return Single.create(cancel -> emitToServer(operation, params, cancel));
    }

    /**
     * Sends the UUID plus a signature over the name REST_API_WS/apiV5Url and the same UUID; if
     * signing throws, the map holds only the UUID and the handshake goes ahead with that.
     */
    private Map<String, String> buildAuthParams(String currentUuid) {
        Map<String, String> authMap = new HashMap<>();
        authMap.put("UUID", currentUuid);

        try {
            Map<String, String> signatureMap = new HashMap<>();
            signatureMap.put("Name", "REST_API_WS/" + appConfig.apiV5Url);
            signatureMap.put("UUID", currentUuid);

            ApiSecure apiSecure = SignatureUtil.sign(
                    appConfig.accessKeyIdApiV5,
                    appConfig.secretAccessKeyApiV5,
                    signatureMap);

            authMap.put("Signature", apiSecure.signature);
            authMap.put("Expires", String.valueOf(apiSecure.expires));
            authMap.put("AccessKeyId", apiSecure.accessKeyId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return authMap;
    }

    /**
     * Closes the previous socket first, so one connection exists at a time; a null selection stops
     * here, leaving no socket and currentUuid unchanged.
     */
    private void connectSocket(String currentUuid) {
        try {
            closeSocket();

            final WSServer selected = serverProvider.selectServer();
            if(selected == null) return;
            this.server = selected;

            AppLog.log(Tag.NET, LogEvent.SOCK_STATE,
                    Level.DEBUG,
                    "to", "connecting",
                    "uuid", AppLog.domainHmac("uuid", currentUuid),
                    "host", AppLog.domainHmac("host", this.server.url));

            // Set before connecting so the handlers, which return early on null, accept this
            // socket's events.
            this.currentUuid = currentUuid;
            IO.Options opts = IO.Options.builder().setPath(server.wsPath)
                    .setTransports(new String[] {"websocket"})
                    .setAuth(buildAuthParams(currentUuid))
                    .setReconnection(false)
                    .setTimeout(EMIT_CALL_TIMEOUT)
                    .build();

            socket = IO.socket(this.server.url, opts);
            socket.on("connect", this::onConnected);
            socket.on("connect_error", this::onConnectError);
            socket.on("disconnect", this::onDisconnect);

            socket.on("restapi[deviceChange]", this::onDeviceChangeEvent);
            socket.on("restapi[assetChange]", this::onAssetChangeEvent);
            socket.on("restapi[commandExecution]", this::onCommandExecutionEvent);
            socket.on("restapi[flashAsset]", this::onFlashAssetEvent);
            socket.connect();

            // Counts one attempt per call; the outcome is reported later by handleConnect or
            // handleConnectError.
            serverProvider.reportTotal(this.server.url);
        } catch (Exception e) {
            // Errors while building or connecting are recorded and swallowed, and nothing
            // schedules a retry from here.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Send the user request to API ws server via socket.io
     */
    private void emitToServer(final String op, final JSONObject data, final SingleEmitter<Object[]> cancelToken) {
        AppLog.log(Tag.NET, LogEvent.API_CALL,
                Level.DEBUG,
                "op", op, "ev", "emit");

        final Socket localSocket = this.socket;
        if (localSocket == null || !localSocket.connected()) {
            AppLog.log(Tag.NET, LogEvent.API_CALL,
                    "op", op, "reason", "socket_down");
            cancelToken.onError(new Exception("Socket isn't connected"));
            return;
        }

        EmitCallback ackCallback = new EmitCallback(this, ackTimeoutMs, op, cancelToken);
        // With null data the event carries no payload, only the ack callback; unpairDevice relies
        // on this.
        if (data != null) {
            localSocket.emit(op, data, ackCallback);
        } else {
            localSocket.emit(op, ackCallback);
        }
    }

    /**
     * Socket events are handled on the main thread.
     */
    private void onConnected(Object... args) {
        // Socket.io calls these handlers on its own event thread; reposting to the main thread
        // keeps the shared fields and listener dispatch on one thread.
        DeviceCapabilities.postToMain(this::handleConnect);
    }

    private void onConnectErrorEvent(Object... args) {
        handleConnectError(args);
    }

    private void onFlashAssetEvent(Object... args) {
        DeviceCapabilities.postToMain(() -> handleFlashAsset(args));
    }

    private void onConnectError(Object... args) {
        DeviceCapabilities.postToMain(() -> onConnectErrorEvent(args));
    }

    /**
     * Fired upon a connection disconnect
     */
    private void onDisconnect(Object... args) {
        DeviceCapabilities.postToMain(this::handleDisconnect);
    }

    private void onDeviceChangeEvent(final Object[] args) {
        // The payload is ignored; listeners are only told that the device changed.
        DeviceCapabilities.postToMain(this::handleDeviceChange);
    }

    private void onAssetChange(Object[] args) {
        handleAssetChange(args);
    }

    private void onAssetChangeEvent(final Object[] args) {
        DeviceCapabilities.postToMain(() -> onAssetChange(args));
    }

    private void onCommandExecution(Object[] args) {
        handleCommandExecution(args);
    }

    private void onCommandExecutionEvent(final Object[] args) {
        DeviceCapabilities.postToMain(() -> onCommandExecution(args));
    }

    private void handleFlashAsset(Object[] args) {
        notifyFlashAsset(args);
    }

    private void replyResult(Ack ackReply, String uuid, String response) {
        sendAck(ackReply, uuid, response);
    }

    private void replyValue(Ack ackReply, String uuid, String response) {
        sendAck(ackReply, uuid, response);
    }

    /**
     * compareAndSet lets the first response through and drops any later one from the same
     * callback.
     */
    private void replyOnce(AtomicBoolean replySent, Ack ackReply, String uuid, String response) {
        if (replySent.compareAndSet(false, true)) {
            sendAck(ackReply, uuid, response);
        }
    }

    private void replyBoolean(Ack ackReply, String uuid, Boolean result) {
        sendAck(ackReply, uuid, result
                ? CommandExecution.RESPONSE_OK
                : CommandExecution.RESPONSE_ERROR);
    }

    /**
     * When the time to reconnect come, kick the socket connection start
     */
    private void onReconnectTick(Long count) {
        // The socket might get reconnected automatically so don't
        // want to call connect again
        if (reconnectScheduled) {
            reconnectScheduled = false;
            // Skips the attempt if disconnect cleared currentUuid or a connection came up while
            // the timer ran.
            if (currentUuid != null && !isConnected()) {
                connectSocket(currentUuid);
            }
        }
    }

    /**
     * Tries listeners in order until one returns true; that listener owns the reply and answers
     * through the callback later. Returns false when none accepts, leaving the reply to the
     * caller.
     */
    private boolean offerCommand(
            String uuid,
            Ack ackReply,
            CommandExecution commandExecution) {
        AppLog.log(Tag.MDM, LogEvent.MDM_CMD,
                Level.DEBUG,
                "ev", "offer", "cmd", commandExecution.commandType);
        for (DeviceEventListener l : listeners) {
            // Pass the reply ack to the callback and expect it to be
            // responded once the result is available.
            final boolean result = l.onCommand(
                    commandExecution,
                    response -> replyResult(ackReply, uuid, (String) response));
            if (result) return true;
        }
        return false;
    }

    private void handleAssetChange(Object... data) {
        if (currentUuid == null) return;
        try {
            JSONObject json = toJsonObject(data);
            String id = json.optString("_id");
            // Only a non-empty _id notifies listeners; an unparseable payload is printed and
            // dropped.
            if (!TextUtils.isEmpty(id)) {
                for (DeviceEventListener l : listeners) {
                    l.onAssetChanged(id);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse the data from WS server and notify the listeners.
     */
    private void handleCommandExecution(Object[] args) {
        if (currentUuid == null) return;
        try {
            // Expects the payload object and the server's Ack as the first two arguments; with
            // fewer, the event is ignored and the server gets no reply.
            if (args.length > 1) {
                JSONObject data = (JSONObject)args[0];

                AppLog.log(Tag.MDM, LogEvent.MDM_CMD,
                    "ev", "recv",
                    "src", "socket",
                    "cmd", data.optString("command"));

                final Ack ackReply = (Ack)args[1];

                JSONArray entries = data.optJSONArray("cmds");
                if (entries != null) {
                    // Every entry in cmds is dispatched with the same ackReply, so each command in
                    // a batch replies through that one ack.
                    for (int i=0; i<entries.length(); ++i) {
                        JSONObject entry = entries.optJSONObject(i);
                        // The try wraps the whole loop, so a null entry or a Gson failure stops
                        // the remaining entries too.
                        final CommandExecution execution =
                                jsonParser.fromJson(entry.toString(), CommandExecution.class);
                        if (CommandExecution.TYPE_REFRESH_APP.equals(execution.commandType)) {
                            relaunchApp(currentUuid, ackReply);
                        } else if (CommandExecution.TYPE_GET_STORAGE.equals(execution.commandType)) {
                            replyStorage(currentUuid, ackReply);
                        } else if (CommandExecution.TYPE_RS232.equals(execution.commandType)) {
                            sendRs232(currentUuid, ackReply, execution.value);
                        } else if (CommandExecution.TYPE_HDMI_CEC.equals(execution.commandType)) {
                            // Offer the command to the listeners first.
                            final boolean result = offerCommand(currentUuid, ackReply, execution);
                            if (!result) {
                                // No listener took it, fall back to the on/off handling
                                handleHdmiCec(currentUuid, ackReply, execution.command);
                            }
                        } else {
                            handleUnknownCommand(currentUuid, ackReply, execution);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleConnectError(Object... args) {
        if (currentUuid == null) return;
        // On connect error, keep retrying
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                AppLog.log(Tag.NET, LogEvent.SOCK_STATE,
                    Level.ERROR,
                    "to", "connect_error",
                    "cause", arg.getClass().getSimpleName());
            }
        }

        // The retry is armed before listeners are notified, and the failure is charged to the
        // server that was just tried.
        scheduleReconnect();

        if (server != null) {
            serverProvider.reportFailure(server.url);
        }

        for (DeviceEventListener l : listeners) {
            l.onDisconnected();
        }
    }

    /**
     * Dispatch an event to the listener side
     */
    private void handleConnect() {
        if (currentUuid == null) return;
        AppLog.log(Tag.NET, LogEvent.SOCK_STATE, "to", "up");
        // Reset the re-connect
        resetReconnect();
        // Rejoin the room
        rejoinRooms();
        if (server != null) {
            serverProvider.reportSuccess(server.url);
        }
        for (DeviceEventListener l : listeners) {
            l.onConnected();
        }
    }

    private void handleDeviceChange() {
        if (currentUuid == null) return;
        AppLog.log(Tag.CFG, LogEvent.CFG_APPLY,
            "src", "device_change");
        for (DeviceEventListener l : listeners) {
            l.onDeviceChanged();
        }
    }

    private void handleDisconnect() {
        if (currentUuid == null) return;
        AppLog.log(Tag.NET, LogEvent.SOCK_STATE, "to", "down");
        // Unlike a connect error, a disconnect is not reported to ServerSelector as a failure.
        scheduleReconnect();
        for (DeviceEventListener l : listeners) {
            l.onDisconnected();
        }
    }

    private void notifyFlashAsset(Object... args) {
        if (currentUuid == null) {
            return;
        }

        JSONObject asset;
        try {
            // A missing, null or unparseable payload still notifies listeners, with an empty
            // JSONObject.
            if (args != null && args.length > 0 && args[0] != null) {
                asset = toJsonObject(args);
            } else {
                asset = new JSONObject();
            }
        } catch (Exception e) {
            AppLog.log(Tag.ASSIGN, LogEvent.SUB_DEAD,
                    "src", "flash",
                    "reason", "unparseable",
                    "cause", e.getClass().getSimpleName());
            asset = new JSONObject();
        }
        AppLog.log(Tag.ASSIGN, LogEvent.SUB_DEAD, "src", "flash", "ev", "rx");

        for (DeviceEventListener l : listeners) {
            l.onFlashAsset(asset);
        }
    }

    /**
     * Reports the used bytes as value and the available bytes as free_value, both as strings;
     * without a stat both are "0".
     */
    private void replyStorage(String uuid, Ack ackReply) {
        AppLog.log(Tag.MDM, LogEvent.MDM_CMD,
                Level.DEBUG,
                "ev", "exec", "cmd", "getStorage");

        JSONObject data = new JSONObject();
        try {
            long total = 0, free = 0;
            StorageStat stat = DeviceCapabilities.getCacheStat();
            if (stat != null) {
                total = stat.used;
                free = stat.available;
            }
            data.put("UUID", uuid);
            data.put("value", String.valueOf(total));
            data.put("free_value", String.valueOf(free));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called outside the try so the server gets a reply even if filling data fails partway.
        ackReply.call(data);
    }

    /**
     * Offer a command of another type to the listeners.
     * Reply with an error if no listener takes it.
     */
    private void handleUnknownCommand(
            String uuid,
            Ack ackReply,
            CommandExecution commandExecution) {
        final boolean result = offerCommand(uuid, ackReply, commandExecution);
        if (!result) {
            sendAck(ackReply, uuid, CommandExecution.RESPONSE_ERROR);
        }
    }

    /**
     * Stops at the first listener that accepts; if none accepts, the server gets no reply.
     */
    private void relaunchApp(String uuid, Ack ackReply) {
        AppLog.log(Tag.PROC, LogEvent.EXIT_REQ, "cause", "server_relaunch");
        for (DeviceEventListener l : listeners) {
            final boolean result = l.onRelaunch(response -> replyValue(ackReply, uuid, (String) response));
            if (result) break;
        }
    }

    /**
     * Only ON and OFF are handled, passed to listeners as true for ON and false for OFF; any other
     * value, or no accepting listener, replies RESPONSE_ERROR.
     */
    private void handleHdmiCec(String uuid, Ack ackReply, String cmd) {
        if (CommandExecution.HDMI_CEC_ON.equals(cmd) || CommandExecution.HDMI_CEC_OFF.equals(cmd)) {
            for (DeviceEventListener l : listeners) {
                // A fresh flag per listener limits each listener's callback to a single reply.
                final AtomicBoolean replySent = new AtomicBoolean(false);
                final boolean result = l.onHdmiCec(
                        CommandExecution.HDMI_CEC_ON.equals(cmd),
                        response -> replyOnce(replySent, ackReply, uuid, (String) response));
                if (result) return;
            }
            sendAck(ackReply, uuid, CommandExecution.RESPONSE_ERROR);
        } else {
            sendAck(ackReply, uuid, CommandExecution.RESPONSE_ERROR);
        }
    }

    /**
     * The command value is a JSON string parsed into a port and data; a missing port or empty data
     * replies RESPONSE_ERROR, while a parse failure is only printed and sends no reply, as does
     * having no accepting listener.
     */
    private void sendRs232(String uuid, Ack ackReply, String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            AppLog.log(Tag.MDM, LogEvent.MDM_CMD, "ev", "exec", "cmd", "sendRs232");
            final CommandExecutionRs232 execution =
                    jsonParser.fromJson(json.toString(), CommandExecutionRs232.class);
            if (execution.externalCom != null && execution.data != null && !execution.data.isEmpty()) {
                for (DeviceEventListener l : listeners) {
                    final boolean result = l.onRs232(
                        execution.externalCom,
                        execution.data,
                        result1 -> replyBoolean(ackReply, uuid, (Boolean) result1));
                    if (result) break;
                }
            } else {
                sendAck(ackReply, uuid, CommandExecution.RESPONSE_ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms at most one timer at a time; backoff.duration() also advances the attempt count, so
     * repeated failures wait longer until handleConnect resets it.
     */
    private void scheduleReconnect() {
        if (backoff.getAttempts() >= MAX_RECONNECT_TRIES) {
            AppLog.log(Tag.NET, LogEvent.SOCK_STATE,
                    Level.ERROR,
                    "to", "backoff_exhausted",
                    "tries", backoff.getAttempts());
            backoff.reset();
        } else {
            // Reconnect by calling socket connect again after the backoff delay.
            if (!reconnectScheduled) {
                final long delayMs;
                delayMs = backoff.duration();
                AppLog.log(Tag.NET, LogEvent.SOCK_STATE,
                        "to", "reconnecting",
                        "delayMs", delayMs);
                reconnectScheduled = true;
                // Observed on the main scheduler so onReconnectTick runs on the same thread as the
                // event handlers.
                reconnectTask = Single.timer(delayMs, TimeUnit.MILLISECONDS)
                        .observeOn(scheduler.main())
                        .subscribe(this::onReconnectTick);
            }
        }
    }

    /**
     * Sends all joins in one emit as a JSONArray of type/id strings, so rooms {abc: playlist} give
     * ["playlist/abc"]; subscribe sends a single string instead.
     */
    private void rejoinRooms() {
        // Rejoin all known rooms
        final List<String> rooms2Join = new ArrayList<>();
        for (Map.Entry<String, String> entry : rooms.entrySet()) {
            rooms2Join.add(entry.getValue() + "/" + entry.getKey());
        }

        if (!rooms2Join.isEmpty()) {
            socket.emit("restapi[join]", new JSONArray(rooms2Join));
        }
    }

    //region Logger
    @Override
    public void disconnect(String uuid) {
        // A match clears both UUIDs so pending timers and late events do nothing, then cancels the
        // backoff and closes the socket; any other uuid is ignored.
        if (uuid.equals(pendingUuid)) {
            AppLog.log(Tag.NET, LogEvent.SOCK_STATE,
                    "to", "disconnected",
                    "reason", "requested");
            pendingUuid = null;
            currentUuid = null;
            resetReconnect();
            closeSocket();
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    @Override
    public void applyConfig(DeviceConfig config) {
        serverProvider.applyConfig(config);

        // A non-positive socketTimeout keeps the previous ack timeout; the value is taken as
        // seconds.
        if(config.socketTimeout > 0) {
            this.ackTimeoutMs = 1000 * config.socketTimeout;
        }
    }

    /**
     * Send request to socket server
     */
    @Override
    public Single<JSONObject> getDeviceByUuidAndDate(String date, String lastUpdatedDate) {
        JSONObject params = new JSONObject();
        try {
            params.put("date", date);
            params.put("lastUpdatedDate", lastUpdatedDate);

            return sendRequest(
                    "restapi[getDeviceByUUIDAndDate]",
                    params).map(this::toJsonObject);
        } catch (JSONException e) {
            return Single.error(e);
        }
    }

    /**
     * Find the device that holds a pairing key, send request to socket server
     */
    @Override
    public Single<JSONObject> fetchDeviceByKey(String key) {
        JSONObject params = new JSONObject();
        try {
            params.put("key", key);
            return sendRequest("restapi[getDeviceByKey]", params)
                    .map(this::toJsonObject);
        } catch (JSONException e) {
            return Single.error(e);
        }
    }

    /**
     * Unpair a device, send request to socket server
     */
    @Override
    public Single<JSONObject> unpairDevice() {
        return sendRequest("restapi[unpairDevice]", null)
                .map(this::toJsonObject);
    }

    /**
     * Update device info, send request to socket server
     */
    @Override
    public Single<JSONObject> updateDeviceInfo(DeviceInfo info) {
        try {
            final JSONObject params = info.toJSONObject();
            return sendRequest("restapi[updateDeviceInfo]", params)
                    .map(this::toJsonObject);
        } catch (JSONException e) {
            return Single.error(e);
        }
    }

    @Override
    public Single<JSONObject> updateDeviceFeature(UpdateDeviceFeature feature) {
        try {
            final JSONObject params = feature.toJSONObject();
            return sendRequest("restapi[updateDeviceFeature]", params)
                    .map(this::toJsonObject);
        } catch (JSONException e) {
            return Single.error(e);
        }
    }

    @Override
    public void connect(String uuid, String socketUuid) {
        // Recorded even when already connected, so a later disconnect with this uuid still closes
        // the open socket, which is kept as is even if socketUuid differs from the one it used.
        pendingUuid = uuid;
        if (this.isConnected()) {
            return;
        }
        AppLog.log(Tag.NET, LogEvent.SOCK_STATE,
                Level.DEBUG,
                "ev", "connect_req");
        resetReconnect();

        connectSocket(socketUuid);
    }

    @Override
    public Single<JSONObject> updateHeartBeat(boolean isHdmiActive) {
        JSONObject params = new JSONObject();
        try {
            params.put("hdmiActive", isHdmiActive ? "Y" : "N");
            return sendRequest("restapi[updateHeartBeat]", params)
                    .map(this::toJsonObject);
        } catch (JSONException e) {
            return Single.error(e);
        }
    }

    @Override
    public Single<JSONObject> rotateScreen(String orientation) {
        JSONObject params = new JSONObject();
        try {
            params.put("orientation", orientation);
            return sendRequest("restapi[rotateScreen]", params)
                    .map(this::toJsonObject);
        } catch (JSONException e) {
            return Single.error(e);
        }
    }

    @Override
    public void subscribe(String roomType, String roomId) {
        // Recorded even while offline so rejoinRooms joins it on the next connect; a repeated id
        // overwrites its type.
        rooms.put(roomId, roomType);
        if (socket != null && socket.connected()) {
            socket.emit("restapi[join]", roomType + "/" + roomId);
        }
    }

    @Override
    public void unsubscribe(String roomId) {
        // Leave is only sent for rooms this client recorded; while offline the room is just
        // dropped so it is not rejoined.
        if (rooms.containsKey(roomId)) {
            String roomType = rooms.get(roomId);
            rooms.remove(roomId);
            if (socket != null && socket.connected()) {
                socket.emit("restapi[leave]", roomType + "/" + roomId);
            }
        }
    }

    @Override
    public void addListener(DeviceEventListener l) {
        // Duplicates are ignored, so each listener receives each event once.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(DeviceEventListener l) {
        listeners.remove(l);
    }

    @Override
    public Single<JSONObject> findPlaylistById(String id) {
        JSONObject params = new JSONObject();
        try {
            params.put("_id", id);
            return sendRequest("restapi[findPlaylistById]", params)
                    .map(this::toJsonObject);
        } catch (JSONException e) {
            return Single.error(e);
        }
    }

    @Override
    public Single<JSONObject> findAssetById(String id) {
        JSONObject params = new JSONObject();
        try {
            params.put("_id", id);
            return sendRequest("restapi[findAssetById]", params)
                    .map(this::toJsonObject);
        } catch (JSONException e) {
            return Single.error(e);
        }
    }

    @Override
    public Single<JSONArray> findScheduleItems(String deviceId, String date) {
        JSONObject params = new JSONObject();
        try {
            params.put("_id", deviceId);
            params.put("date", date);
            // The only request whose ack is read as an array rather than an object.
            return sendRequest("restapi[findScheduleItemsByIdAndDate]", params)
                    .map(this::toJsonArray);
        } catch (JSONException e) {
            return Single.error(e);
        }
    }
    //endregion
}
