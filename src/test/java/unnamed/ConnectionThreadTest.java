/*
 * Drives ConnectionThread's reply parsing against a local JDK HttpServer reached through the
 * http.proxyHost and http.proxyPort properties, answering every request with the status and body
 * held in two static fields. Each test serves a crafted reply and checks the TextTable for what
 * the dispatcher applied, sometimes following with a well-formed reply to show the client still
 * sends and applies the next request. exchange waits for any running request to end, connects,
 * then waits again, so the fields are not swapped while a request reads them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Reply parsing: each test serves one crafted reply, then a good one that must still be applied. */
public class ConnectionThreadTest {
    /**
     * Volatile because the server's handler thread reads these while the test thread sets them.
     */
    private static volatile int status;
    private static volatile byte[] body;

    @BeforeClass
    public static void serveCraftedReplies() throws IOException {
        // Port 0 lets the system pick a free port, read back when the proxy property is set.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            // Passing the exact body length makes the server send a fixed Content-Length.
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        // The proxy properties are set first so they are in place when the client starts.
        Phone.startToMenu();
    }

    private static void exchange(int replyStatus, byte[] replyBody) {
        status = replyStatus;
        body = replyBody;
        // The result of waitFor is not checked; a timeout shows up in the assertions that follow.
        Phone.waitFor(() -> !ConnectionThread.isActive(), 5000);
        ConnectionThread.getInstance().connect("test", "", false);
        Phone.waitFor(() -> !ConnectionThread.isActive(), 5000);
    }

    /** A TEXT packet: TextTable.put(key, value). */
    private static byte[] text(int key, String value) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        // Layout: short class id, short payload length, int key, short byte count, UTF-8 bytes.
        // The payload is 4 + 2 + v.length, so "ab" gives length 8 and a 12-byte packet.
        d.writeShort(PacketDispatcher.TEXT);
        d.writeShort(6 + v.length);
        d.writeInt(key);
        d.writeShort(v.length);
        d.write(v);
        return b.toByteArray();
    }

    /** i32 byte count, header, i32 packet count, packets. */
    private static byte[] reply(String header, int count, byte[]... packets) throws IOException {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(rest);
        // writeBytes writes one byte per char, which suits the ASCII headers used here; count is
        // written as given, not derived from packets.
        d.writeBytes(header);
        d.writeInt(count);
        for (byte[] p : packets) {
            d.write(p);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The leading int counts everything after it; for "RT", the count and one 12-byte packet
        // that is 2 + 4 + 12 = 18.
        new DataOutputStream(all).writeInt(rest.size());
        rest.writeTo(all);
        return all.toByteArray();
    }

    @Test
    public void aNon200ReplyIsDroppedAndTheNextRequestStillGoesOut() throws IOException {
        exchange(500, reply("RT", 1, text(70, "a")));
        assertNull(TextTable.get(70));
        exchange(200, reply("RT", 1, text(70, "b")));
        assertEquals("b", TextTable.get(70));
    }

    @Test
    public void aBadHeaderDropsThePackets() throws IOException {
        exchange(200, reply("XX", 1, text(71, "a")));
        assertNull(TextTable.get(71));
        exchange(200, reply("RT", 1, text(71, "b")));
        assertEquals("b", TextTable.get(71));
    }

    @Test
    public void aShortPacketIsNotDispatched() throws IOException {
        byte[] cut = text(73, "cut");
        // Cutting two bytes leaves the packet shorter than its length field claims, while the
        // packet count still declares it.
        byte[] shortPacket = java.util.Arrays.copyOf(cut, cut.length - 2);
        exchange(200, reply("RT", 2, text(72, "whole"), shortPacket));
        assertEquals("whole", TextTable.get(72));
        assertNull(TextTable.get(73));
    }

    @Test
    public void anUnknownClassIdIsSkipped() throws IOException {
        // The length field of 3 matches the three bytes that follow, so the text packet starts
        // right after them.
        byte[] unknown = {0x03, (byte) 0xE7, 0, 3, 1, 2, 3}; // class id 999, three bytes
        exchange(200, reply("RT", 2, unknown, text(74, "after")));
        assertEquals("after", TextTable.get(74));
    }
}
