package unnamed;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Test helper: a local port set as the JVM's HTTP proxy, so no request leaves the machine. It
 * never answers; it only hands the test what the client sent, then drops the connection.
 */
public final class Proxy {
    /** Opens the port and points http.proxyHost/http.proxyPort at it. */
    public static ServerSocket open() throws Exception {
        // Port 0 lets the system pick a free port; getLocalPort then reads back the one chosen for
        // the proxy property.
        ServerSocket server = new ServerSocket(0);
        // A client that never connects fails the test after 15 s instead of hanging it. The
        // timeout from accept is caught below, so next then returns empty text.
        server.setSoTimeout(15000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        return server;
    }

    /** Accepts the next connection and returns what arrives until {@code end} is seen (or 3 s pass). */
    public static String next(ServerSocket server, String end) throws Exception {
        StringBuilder text = new StringBuilder();
        try (Socket socket = server.accept()) {
            socket.setSoTimeout(3000);
            InputStream in = socket.getInputStream();
            int c;
            // The end marker is checked before each read, so reading stops as soon as it arrives
            // rather than blocking. Each byte becomes one char, so multi-byte text is not decoded.
            while (text.indexOf(end) < 0 && (c = in.read()) != -1) {
                text.append((char) c);
            }
        } catch (SocketTimeoutException e) {
            // the text so far is returned
        }
        return text.toString();
    }
}
