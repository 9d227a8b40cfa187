package com.melrizo.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.ComConnection;
import com.melrizo.player.vo.ComData;
import com.melrizo.player.vo.ComItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CecHubTest {

    @Test
    public void rs232CommandWithoutAnAdapterReportsFailure() {
        CecHub hub = new CecHub(RuntimeEnvironment.getApplication());
        ComConnection connection = new ComConnection();
        connection.baudRate = 9600;
        ComItem item = new ComItem();
        item.value = "PWR ON";
        List<Object> results = new ArrayList<>();
        hub.send(connection, Collections.singletonList(item), results::add);
        assertEquals(Collections.singletonList(Boolean.FALSE), results);
    }

    @Test
    public void externalPortFollowsTheDeviceConnections() {
        CecHub hub = new CecHub(RuntimeEnvironment.getApplication());
        assertFalse(hub.hasPort());
        ComData data = new ComData();
        ComConnection connection = new ComConnection();
        connection._id = "c1";
        connection.path = "0";
        data.connections = Collections.singletonList(connection);
        data.powerOffCommand = "PWR OFF";
        hub.setConnections(data);
        assertTrue(hub.hasPort());
        assertEquals("0", hub.getPortPath());
        // No adapter is attached, so the port never opens and nothing can be sent.
        assertFalse(hub.isPortOpen());
        assertFalse(hub.sendPower(true));
        hub.setConnections(null);
        assertFalse(hub.hasPort());
    }
}
