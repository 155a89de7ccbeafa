package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The hand-on cases read their method's arguments in order, to the packet's last field. */
public class PacketDispatcherTest {
    /**
     * The reader is reset afterwards, so the next packet starts with no data left over.
     */
    private static void dispatch(short classId, ByteArrayOutputStream packet) {
        byte[] b = packet.toByteArray();
        PacketReader.getInstance().setData(b, 0, b.length);
        PacketDispatcher.dispatch(classId);
        PacketReader.getInstance().reset();
    }

    @Test
    public void handOnsReadTheirArgumentsToTheEnd() throws IOException {
        Phone.start(); // IMAGE, SPRITE and ANIMATION read the cache level from RMS
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The write order must follow addEntry's arguments. DataOutputStream writes big-endian.
        d.writeShort(77); // ItemTable.addEntry: id, width, height, 4 bytes, 5 shorts, int
        d.writeShort(240);
        d.writeShort(24);
        d.write(new byte[] {1, 2, 3, 4});
        for (int i = 0; i < 5; i++) {
            d.writeShort(-1);
        }
        d.writeInt(0x123456);
        dispatch(PacketDispatcher.ITEM_TABLE, b);
        // The entry just added is the last one.
        int entry = ItemTable.entryCount - 1;
        assertEquals(77, ItemTable.ids[entry]);
        // The fourth byte, 4, is the bottom inset.
        assertEquals(4, ItemTable.bottomInsets[entry]);
        assertEquals(0x123456, ItemTable.backColors[entry]);

        b.reset();
        d.writeShort(88); // IdTable.add: key, rows, loop, one-shot, origin x, origin y
        // There are two rows, each a length byte followed by shorts: {1, 2, 3} and {4}.
        d.writeByte(2);
        d.writeByte(3);
        d.writeShort(1);
        d.writeShort(2);
        d.writeShort(3);
        d.writeByte(1);
        d.writeShort(4);
        // Then come the loop byte, the one-shot flag and the origin 20, 21.
        d.writeByte(-1);
        d.writeBoolean(false);
        d.writeShort(20);
        d.writeShort(21);
        dispatch(PacketDispatcher.ANIMATION, b);
        assertEquals(3, IdTable.get((short) 88)[0][2]);
        assertEquals(4, IdTable.get((short) 88)[1][0]);
        assertEquals(21, IdTable.getOriginY((short) 88));
    }
}
