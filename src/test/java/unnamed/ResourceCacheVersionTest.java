package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import standin.ResourceCache;
import zalbenix.main.ActionHandler;

/** Job 3: a new resource version on the server drops the kept records, and they are downloaded again. */
public class ResourceCacheVersionTest {
    @Test
    public void aNewVersionDropsTheKeptRecordsAndDownloadsAgain() throws Exception {
        GameServer server = StandIn.start();
        Phone.startToMenu();
        ActionHandler.handleAction(0x4000000 | 100); // the cache panel's 全部缓存
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        // The first sprite record is 2. Counting stops at the first readSprite that returns null,
        // so animations + 2 is the record just past the last one.
        int images = RecordStorage.getSrcCount(), sprites = RecordStorage.getImageEntryCount(), animations = 0;
        while (RecordStorage.readSprite(animations + 2) != null) {
            animations++;
        }
        ResourceCacheTest.backToLogin();
        ResourceCache.version = 2;
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        // The login still reports the kept version 1 figures; the server's version 2 replaces them
        // afterwards.
        assertEquals("1:" + images + ":100:1:" + sprites, server.last.get("init").args);
        assertEquals(2, RecordStorage.getSrcVersion());
        // The count matches the first login's only because the old records were dropped; keeping
        // them would have doubled it.
        assertEquals(images, RecordStorage.getSrcCount()); // the new images only
        assertEquals(2, RecordStorage.getImgVersion());
        assertEquals(sprites, RecordStorage.getImageEntryCount());
        assertNull(RecordStorage.readSprite(animations + 2)); // sprRMS: the new animations only
        server.stop();
    }
}
