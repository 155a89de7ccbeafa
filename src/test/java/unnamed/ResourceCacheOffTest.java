/*
 * Turns caching off from the cache panel, logs in twice, and checks that no image or sprite record
 * is kept and that the second login's init request reports all-zero cache figures, so every
 * resource is downloaded again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import zalbenix.main.ActionHandler;

/** Job 2: with 不缓存 nothing is kept and every login downloads. */
public class ResourceCacheOffTest {
    @Test
    public void withoutCacheNothingIsKeptAndEveryLoginDownloads() throws Exception {
        GameServer server = StandIn.start();
        Phone.startToMenu();
        ActionHandler.handleAction(0x4000000); // the cache panel's 不缓存
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        assertEquals(0, RecordStorage.getSrcCount());
        assertEquals(0, RecordStorage.getImageEntryCount());
        ResourceCacheTest.backToLogin();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        // All five figures are zero, since nothing was kept after the first login.
        assertEquals("0:0:0:0:0", server.last.get("init").args);
        assertEquals(0, RecordStorage.getSrcCount());
        server.stop();
    }
}
