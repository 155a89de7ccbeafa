package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
        assertEquals(-1, RecordStorage.findSwordRecord(6));
        RecordStorage.saveSwordRecord(6, new byte[]{1});
        int id = RecordStorage.saveSwordRecord(6, new byte[]{2, 3});
        assertEquals(id, RecordStorage.findSwordRecord(6));
        assertArrayEquals(new byte[]{2, 3}, RecordStorage.readSwordRecord(id));
    }
}
