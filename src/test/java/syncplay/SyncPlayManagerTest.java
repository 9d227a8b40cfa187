package syncplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SyncPlayManagerTest {
    private int idle;

    @Test
    public void idleIsReportedOnlyWhenTheLastSessionStops() {
        SyncPlayManager manager = new SyncPlayManager();
        manager.register(() -> idle++);
        manager.startSync("a", 10);
        manager.startSync("b", 20);

        manager.stopSync("a");
        assertEquals(0, idle);
        manager.stopSync("unknown");
        assertEquals(0, idle);
        manager.stopSync("b");
        assertEquals(1, idle);
    }

    @Test
    public void restartingASessionKeepsItsOffset() {
        SyncPlayManager manager = new SyncPlayManager();
        manager.startSync("a", 10);
        manager.setSyncOffset("a", 250);
        manager.startSync("a", 30);
        assertEquals(250, manager.getSession("a").offset);
        assertEquals(30, manager.getSession("a").syncPlayTime);
        manager.setSyncOffset("missing", 5);
        assertNull(manager.getSession("missing"));
    }
}
