package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import standin.GameServer;
import zalbenix.main.ActionHandler;

/** A full store: what does not fit is not kept, the game comes up, the next login downloads it. */
public class ResourceCacheFullTest {
    @Test
    public void aFullStoreKeepsWhatFitAndTheRestIsDownloaded() throws Exception {
        GameServer server = StandIn.start();
        Phone.startToMenu();
        // a phone whose srcRMS has room for its header and one image
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            @Override
            public int getSizeAvailable(RecordStoreImpl store) {
                try {
                    // srcRMS reports no free space once it holds 2 records: its header and one
                    // image.
                    return store.getName().equals("srcRMS") && store.getNumRecords() >= 2 ? 0
                            : super.getSizeAvailable(store);
                } catch (RecordStoreNotOpenException e) {
                    // The override cannot throw the checked exception, so it is wrapped.
                    throw new IllegalStateException(e);
                }
            }
        });
        RecordStorage.closeSwordStore(); // as a login does: the setting below goes to the new phone's RMS
        ActionHandler.handleAction(0x4000000 | 100); // the cache panel's 全部缓存
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        assertEquals(1, RecordStorage.isStoreFull());
        assertEquals(1, RecordStorage.getSrcCount());
        // Taken after the first login so the second login's figures can be checked against it.
        int sprites = RecordStorage.getImageEntryCount();
        ResourceCacheTest.backToLogin();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        // The figures are version, image count, level, image version and entry count. Only 1 image
        // was kept, at level 100.
        assertEquals("1:1:100:1:" + sprites, server.last.get("init").args);
        assertNotNull(ImageCache.getImage((short) 100)); // kept
        assertNotNull(ImageCache.getImage((short) 200)); // downloaded
        // The downloaded image is still not kept, so the count stays at 1.
        assertEquals(1, RecordStorage.getSrcCount());
        server.stop();
    }
}
