package com.melrizo.player.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.melrizo.player.vo.KioskPlayer;
import com.melrizo.player.vo.KioskSession;
import com.melrizo.player.vo.TriggerRule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Relays kiosk messages: parses sessions and player updates for the
 * {@link KioskCallbacks}, forwards serial data to the sensor and COM writers,
 * and broadcasts outbound JSON messages to the registered listeners.
 */
public class KioskEventBridge {

    /**
     * App-level hooks for session and player events.
     */
    public interface KioskCallbacks {
        void onSessionStarted(KioskPlayer kioskPlayer, KioskSession s);
        void onSessionUpdated(KioskSession s);
        void onPlayerChanged(String sessionId, KioskPlayer p);
    }

    /**
     * Writes data to a sensor.
     *
     * @param value     payload to transmit
     * @param encoding  payload encoding
     * @param eol       end-of-line marker, may be null
     */
    public interface SensorWriter {
        /**
         * forwardSerialData ignores the boolean result.
         */
        boolean sendToSensor(String value, String encoding, String eol);
    }

    /**
     * Writes data to a COM / serial port.
     *
     * @param value     payload to transmit
     * @param encoding  payload encoding
     * @param eol       end-of-line marker, may be null
     */
    public interface ComWriter {
        void writeToCom(String value, String encoding, String eol);
    }

    // ------------------------------------------------------------------ //
    //  Configuration
    // ------------------------------------------------------------------ //

    private SensorWriter         sensorWriter;
    /**
     * Both writers stay null until set, and forwardSerialData skips a null writer.
     */
    private ComWriter            comWriter;

    /** App-level hooks. */
    private KioskCallbacks       kioskCallbacks;

    /** Listeners that receive outbound JSON messages. */
    private final List<MessageListener>   listeners = new ArrayList<>();

    // ------------------------------------------------------------------ //
    //  Listener registration
    // ------------------------------------------------------------------ //
    public void addListener(MessageListener listener) {
        // Duplicates are skipped, so each listener is called once per broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Callback interface for outbound JSON messages.
     */
    public interface MessageListener {
        void onMessage(String msg);
    }

    /**
     * Parses a KioskSession from JSON and reports it through
     * {@link KioskCallbacks#onSessionStarted}.
     *
     * @param player  the player the session belongs to
     * @param jsonStr session JSON, may be {@code null}
     * @return the parsed KioskSession, or {@code null} if jsonStr was null
     *         or could not be parsed
     */
    public KioskSession parseSession(KioskPlayer player, JSONObject jsonStr) {
        if (jsonStr == null) {
            return null;
        }
        try {
            // Uses a new Gson per call. Parse errors return null without calling back. An
            // exception from onSessionStarted is also caught here, and the method then returns
            // null.
            KioskSession session = (new Gson()).fromJson(jsonStr.toString(), KioskSession.class);
            if (kioskCallbacks != null) {
                kioskCallbacks.onSessionStarted(player, session);
            }
            return session;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Parses a player update and reports its first player through
     * {@link KioskCallbacks#onPlayerChanged} with the given session's id.
     *
     * @param session  the current session
     * @param objJson  JSON body containing sid and args (args[0] is the player)
     */
    public void applyPlayerUpdate(KioskSession session, JSONObject objJson) {
        try {
            // A null objJson throws inside the try, so it is only printed.
            KioskSession kioskSession = (new Gson()).fromJson(objJson.toString(), KioskSession.class);
            // Requires sid and at least one arg. Only args[0] is reported; the other args are
            // dropped.
            if (kioskSession.sid != null && kioskSession.args != null && kioskSession.args.size() != 0) {
                KioskPlayer player = kioskSession.args.get(0);
                if (kioskCallbacks != null) {
                    // Reports the given session's sid, not the parsed one. A null session throws
                    // here and is only printed.
                    kioskCallbacks.onPlayerChanged(session.sid, player);
                }
            }
            // else: no valid player data -- silently ignored

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forwards serial data to the sensor or COM writer.
     *
     * @param method  "sendDataToSensor" or "sendDataToCom"
     * @param obj the JSON message containing encoding, value and eol fields
     */
    public void forwardSerialData(String method, JSONObject obj) {
        String encoding = obj.optString("encoding");
        String info = obj.optString("value");
        String eol = obj.optString("eol");

        // Encoding and value are required; eol may be empty or null and is passed on unchanged.
        if (TextUtils.isEmpty(encoding) || TextUtils.isEmpty(info)) {
            return;
        }

        // method must match exactly. Any other name writes nothing.
        if (sensorWriter != null && "sendDataToSensor".equals(method)) {
            sensorWriter.sendToSensor(info, encoding, eol);
        }
        if (comWriter != null && "sendDataToCom".equals(method)) {
            comWriter.writeToCom(info, encoding, eol);
        }
    }

    /**
     * Reports a session through {@link KioskCallbacks#onSessionUpdated}.
     */
    public void notifySession(KioskSession session) {
        if (kioskCallbacks != null) {
            kioskCallbacks.onSessionUpdated(session);
        }
    }

    public void removeListener(MessageListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    /**
     * Broadcast a raw JSON message to all registered {@link MessageListener}s.
     */
    public void broadcast(String jsonMsg) {
        // Calls listeners on the caller's thread in order of registration. A listener that throws
        // stops the rest. Adding or removing a listener inside onMessage can throw
        // ConcurrentModificationException.
        for (MessageListener l : listeners) {
            l.onMessage(jsonMsg);
        }
    }

    /**
     * Broadcast a sensor command.
     */
    public void sendSensorCommand(String value) {
        try {
            // Produces {"type":"sensor","data":[{"event":"command","value":value}]}; here data is
            // an array.
            JSONObject json = new JSONObject();
            json.put("type", "sensor");

            JSONArray array = new JSONArray();
            JSONObject inner = new JSONObject();
            inner.put("event", "command");
            inner.put("value", value);
            array.put(inner);

            json.put("data", array);

            // Listener exceptions are caught below, so a failing listener only prints a stack
            // trace.
            broadcast(json.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Broadcast a play-trigger message with the flag and, when present,
     * the rule's JSON.
     *
     * @param playTrigger whether to enable or disable triggers
     * @param triggerRule the trigger rule to send
     */
    public void sendPlayTrigger(TriggerRule triggerRule, boolean playTrigger) {
        try {
            // Produces
            // {"type":"playTrigger","data":{"event":"playTrigger","playTrigger":true,"rule":{...}}};
            // here data is an object, not an array.
            JSONObject json = new JSONObject();
            json.put("type", "playTrigger");

            JSONObject data = new JSONObject();
            data.put("event", "playTrigger");
            data.put("playTrigger", playTrigger);

            // A null triggerRule throws here and is caught, so nothing is broadcast. A null rule
            // only leaves out the "rule" key.
            JSONObject rule = triggerRule.toJSONObject();
            if (rule != null) {
                data.put("rule", rule);
            }
            json.put("data", data);

            broadcast(json.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setComWriter(ComWriter w) {
        this.comWriter = w;
    }

    public void setKioskCallbacks(KioskCallbacks cb) {
        this.kioskCallbacks = cb;
    }

    public void setSensorWriter(SensorWriter w) {
        this.sensorWriter = w;
    }

}
