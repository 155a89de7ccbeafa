/*
 * Round-trips data through RecordStorage on the emulator's in-memory record store. A source record
 * is parsed back into its int fields, image entries appended in uneven batches are read back by
 * index across records, and a saved sprite is read back as LevelData.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordStorageTest {
    /** n imgRMS entries of 13 bytes, the first short of each (its id) counting up from first. */
    private static byte[] entries(int first, int n) {
        // Each entry is 13 bytes with its id big-endian in the first two bytes, so id 305 gives
        // 0x01 and 0x31. The remaining bytes stay zero.
        byte[] data = new byte[n * 13];
        for (int i = 0; i < n; i++) {
            data[i * 13] = (byte) ((first + i) >> 8);
            data[i * 13 + 1] = (byte) (first + i);
        }
        return data;
    }

    @Test
    public void srcRecordRoundTrips() {
        Phone.start();
        assertTrue(RecordStorage.appendSrcRecord(new byte[] {5, 6, 7}, 40, 10, 20));
        byte[] record = RecordStorage.readSrcRecord(2);
        // The fields come back as 10, 20, the data length 3 and then 40. The data's last byte, 7,
        // sits at index 19.
        assertArrayEquals(new int[] {10, 20, 3, 40}, RecordStorage.parseIntFields(record));
        assertEquals(7, record[19]);
    }

    @Test
    public void imageEntriesRoundTripThroughPartlyFilledRecords() {
        Phone.start();
        assertTrue(RecordStorage.appendImageData(entries(300, 3)));
        // With three entries stored, index 3 is past the end and yields null.
        assertNull(RecordStorage.readImageEntry(3));
        RecordStorage.appendImageData(entries(303, 2));
        RecordStorage.appendImageData(entries(305, 98));
        // 3 + 2 + 98 = 103 entries at indices 0 to 102, each with id 300 + index, so index 5 gives
        // 305, index 102 gives 402, and 103 yields null.
        assertEquals(103, RecordStorage.getImageEntryCount());
        assertEquals(305, RecordStorage.readImageEntry(5).id);
        assertEquals(402, RecordStorage.readImageEntry(102).id);
        assertNull(RecordStorage.readImageEntry(103));
    }

    @Test
    public void savedSpriteReadsBackAsLevelData() {
        Phone.start();
        short[][] parts = {{7, -3, 2, 1, 10, 20, 300, -1, 0, 5}, {8, 4, 0, 2}};
        assertTrue(RecordStorage.saveSprite((short) 0x1234, (short) 300, (short) -2, (byte) 2, parts, (byte) 3, (byte) 1));
        LevelData sprite = RecordStorage.readSprite(2);
        assertEquals(0x1234, sprite.code);
        assertEquals(300, sprite.originX);
        assertEquals(-2, sprite.originY);
        assertEquals(3, sprite.loopCount);
        assertEquals(1, sprite.oneShot);
        assertArrayEquals(parts, sprite.frames);
    }
}
