/*
 * Has the server ask for a cache report from inside the game and checks the figures the client
 * sends back, including the medium cache level chosen before login, and that the report goes to
 * the host of the server entered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import zalbenix.main.ActionHandler;

public class ServerRequestTest {
    @Test
    public void theServerAsksForARequestAndGetsTheRmsFigures() throws Exception {
        GameServer server = StandIn.start();
        Phone.startToMenu();
        ActionHandler.handleAction(0x4000000 | 50); // the cache panel's 中量缓存
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        StandIn.systemMenu();
        StandIn.select(7); // 缓存信息: the stand-in answers with reader 15, tags "rmsinfo"
        assertTrue(Phone.waitFor(() -> server.last.containsKey("report"), 5000));
        // The third figure is the cache level, 50 as set from the panel above.
        assertEquals("cache " + RecordStorage.getSrcVersion() + ":" + RecordStorage.getSrcCount() + ":50:"
                + RecordStorage.getImgVersion() + ":" + RecordStorage.getImageEntryCount(), server.last.get("report").args);
        assertEquals("s1.game-server.example", server.last.get("report").header("Host"));
        server.stop();
    }
}
