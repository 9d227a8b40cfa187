package com.melrizo.player.vo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WSServerTest {

    @Test
    public void serverFailingLongerThanGiveUpIsDisabledUntilRetryTime() throws Exception {
        WSServer server = new WSServer("https://ws.example", "/socket.io", 1);
        server.increaseFailed(50);
        assertTrue("one failure does not disable", server.isActive);
        Thread.sleep(80);
        server.increaseFailed(50);
        assertFalse("failing past the give-up time disables", server.isActive);
        assertFalse(server.isValid(60_000));
        assertTrue("usable again after the retry time", server.isValid(0));
        Thread.sleep(60);
        server.increaseFailed(50);
        assertFalse("a failed retry starts the retry time again", server.isValid(50));
    }

    @Test
    public void successClearsTheFailureRun() throws Exception {
        WSServer server = new WSServer("https://ws.example", "/socket.io", 1);
        server.increaseFailed(50);
        Thread.sleep(80);
        server.increaseSuccess();
        server.increaseFailed(50);
        assertTrue("a new failure run starts after a success", server.isActive);
    }
}
