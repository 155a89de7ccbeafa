/*
 * Checks the swordRMS settings store: saving under a key replaces the earlier record so one id
 * answers for the key, and when the store is missing, settings are read from the older kinoRMS
 * store even if some of its records are absent.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The swordRMS records the login screen keeps: one record per key. */
public class SwordRecordTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void aKeyHoldsOneRecord() {
        // -1 means the key has no record yet.
        assertEquals(-1, RecordStorage.findSwordRecord(6));
        RecordStorage.saveSwordRecord(6, new byte[]{1});
        int id = RecordStorage.saveSwordRecord(6, new byte[]{2, 3});
        assertEquals(id, RecordStorage.findSwordRecord(6));
        assertArrayEquals(new byte[]{2, 3}, RecordStorage.readSwordRecord(id));
    }

    @Test
    public void legacySettingsMoveIntoANewStoreThoughSomeAreMissing() throws Exception {
        RecordStorage.closeSwordStore();
        RecordStore.deleteRecordStore("swordRMS"); // no settings store yet
        RecordStore legacy = RecordStore.openRecordStore("kinoRMS", true);
        byte[] names = ConnectionThread.encodeString("ann,pw");
        legacy.addRecord(names, 0, names.length);
        legacy.addRecord(new byte[]{3}, 0, 1); // no records 3 and 4
        legacy.closeRecordStore();
        // With records 3 and 4 absent, the net mode still loads as 3 from the second record and
        // the account from the first.
        RecordStorage.loadSettings();
        assertEquals(3, RecordStorage.loadNetMode());
        assertArrayEquals(new String[]{"ann", "pw"}, RecordStorage.loadAccount());
    }
}
