/*
 * Part of the stand-in game server (see GameServer): one packet of a reply, written big-endian in
 * the widths the client's PacketReader reads.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class Packet {
    final short classId;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /** classId is one of the PacketDispatcher constants. */
    public Packet(short classId) {
        this.classId = classId;
    }

    public Packet i8(int v) {
        bytes.write(v);
        return this;
    }

    public Packet i16(int v) {
        return i8(v >> 8).i8(v);
    }

    public Packet i32(int v) {
        return i16(v >> 16).i16(v);
    }

    public Packet bool(boolean v) {
        return i8(v ? 1 : 0);
    }

    /** readString / readSizedString(0): u16 length, UTF-8. */
    public Packet str(String s) {
        return data(s.getBytes(StandardCharsets.UTF_8));
    }

    /** readSizedString(1): u8 length, UTF-8. */
    public Packet str8(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        i8(b.length);
        bytes.write(b, 0, b.length);
        return this;
    }

    /** readBytes: u16 length, bytes. */
    public Packet data(byte[] b) {
        i16(b.length);
        bytes.write(b, 0, b.length);
        return this;
    }

    /** short[][] as PacketDispatcher reads it: i8 rows, then per row i8 n and n shorts. */
    public Packet rows(short[][] rows) {
        i8(rows.length);
        for (short[] row : rows) {
            i8(row.length);
            for (short v : row) {
                i16(v);
            }
        }
        return this;
    }

    byte[] toBytes() {
        return bytes.toByteArray();
    }
}
