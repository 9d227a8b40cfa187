package com.melrizo.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.KioskPlayer;
import com.melrizo.player.vo.KioskSession;
import com.melrizo.player.vo.TriggerRule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskEventBridgeTest {

    @Test
    public void pageSessionReachesTheScreenAndItsPlayersCanBeFound() throws Exception {
        KioskEventBridge bridge = new KioskEventBridge();
        List<KioskSession> started = new ArrayList<>();
        bridge.setKioskCallbacks(new KioskEventBridge.KioskCallbacks() {
            @Override public void onSessionStarted(KioskPlayer p, KioskSession s) { started.add(s); }
            @Override public void onSessionUpdated(KioskSession s) { }
            @Override public void onPlayerChanged(String sessionId, KioskPlayer p) { }
        });
        JSONObject json = new JSONObject("{\"sid\":\"s1\",\"preloadLevel\":1,\"args\":["
                + "{\"id\":\"a1\",\"type\":\"asset\",\"duration\":2.5,\"preload\":true},"
                + "{\"id\":\"u1\",\"type\":\"url\",\"url\":\"https://example.org\"},"
                + "{\"id\":\"i1\",\"type\":\"intent\",\"url\":\"intent://x\"}]}");
        KioskSession session = bridge.parseSession(null, json);
        assertEquals(1, started.size());
        assertEquals("s1", session.sid);
        KioskPlayer asset = session.getKioskPlayerById("a1");
        assertTrue(asset.isContent() && asset.isMelrizoContent());
        assertTrue(session.getKioskPlayerById("u1").isWebLink());
        assertTrue(session.getKioskPlayerById("i1").isIntent());
        KioskPlayer ask = new KioskPlayer();
        ask.type = "url";
        ask.id = "u1";
        assertNotNull(session.getKioskPlayer(ask));
    }

    @Test
    public void pageDataGoesOnlyToTheNamedPortAndTriggersAreBroadcast() throws Exception {
        KioskEventBridge bridge = new KioskEventBridge();
        List<String> sensor = new ArrayList<>();
        List<String> com = new ArrayList<>();
        List<String> page = new ArrayList<>();
        bridge.setSensorWriter((v, enc, eol) -> sensor.add(v));
        bridge.setComWriter((v, enc, eol) -> com.add(v));
        bridge.addListener(page::add);
        JSONObject data = new JSONObject("{\"encoding\":\"ascii\",\"value\":\"ON\",\"eol\":\"\\r\"}");
        bridge.forwardSerialData("sendDataToCom", data);
        bridge.forwardSerialData("other", data);
        assertEquals(List.of("ON"), com);
        assertTrue(sensor.isEmpty());

        TriggerRule rule = new TriggerRule();
        rule.event = "motion";
        bridge.sendPlayTrigger(rule, true);
        JSONObject sent = new JSONObject(page.get(0));
        assertEquals("playTrigger", sent.getString("type"));
        assertEquals("motion", sent.getJSONObject("data").getJSONObject("rule").getString("event"));
    }
}
