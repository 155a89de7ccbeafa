/*
 * STAND-IN GAME SERVER. The real game server cannot be had; this is a plain stand-in that speaks
 * the client's protocol on localhost, for running and testing the client. It is not the product's
 * server: it keeps accounts in memory while it runs and computes every reply from the request.
 *
 * The client reaches it through the JVM proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so requests arrive in proxy form, "GET/POST http://host/path". A request
 * with a _cmd header is a game command: its POST body is writeUTF(args), read here to its end
 * (the client's Content-Length header is not trusted). Every other request (the first-run check
 * of /1.html, direct or through the 10.0.0.172 proxy) gets a plain 200, but /hop/N (N > 0), a
 * background fetch, is redirected to /hop/N-1.
 *
 * Reply: HTTP 200, i32 byte count of the rest, "RT", i32 packet count, then per packet i16 classId,
 * i16 length, bytes. The class ids are unnamed.PacketDispatcher's constants.
 *
 * Start: ./run-server.sh [PORT [RESOURCE_VERSION]] (default 8080, 1; see ResourceCache); in a test:
 * new GameServer().start(port) / stop().
 * To add a command, add its case to reply() and write its handler in a class of its own.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {
    private HttpServer http;
    public final World world = new World();
    public final Battle battle = new Battle();
    final Servers servers = new Servers(world);
    /** The last request of each command, for the tests to look at. */
    public final Map<String, Request> last = new ConcurrentHashMap<>();
    /** The URL of every request that is not a game command, in order. */
    public final List<String> fetched = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ResourceCache.version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        new GameServer().start(port);
        System.out.println("stand-in game server on 127.0.0.1:" + port);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Routes a game command to its handler; an unknown command gets a reply with no packets. */
    List<Packet> reply(Request r) {
        switch (r.cmd) {
            case "register": return world.register(r);
            case "init": return servers.init(r);
            case "look": return battle.look(r, MapJobs.look(world, r, world.look(r)));
            case "2001": return battle.start(r);
            case "2002": case "2003": case "2004": return battle.choose(r);
            case "fightlook": return battle.fightlook(r);
            case "cancel_auto_fight": return battle.cancelAuto(r);
            case "3001": return world.chat.say(r);
            case "3002": return world.chat.menu(r);
            case "3003": return world.chat.sign(r);
            case "1001": case "1002": case "1003": return MapJobs.act(world, r);
            case "4001": return Servers.news();
            case "4002": return Servers.sign(r);
            case "4003": return Servers.ask(r);
            case "report": return Servers.report(r);
            default: return new ArrayList<>();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Request r = new Request(ex.getRequestURI(), ex.getRequestHeaders(), body);
            byte[] out;
            int status = 200;
            if (r.cmd == null) {
                out = "ok".getBytes();
                fetched.add(ex.getRequestURI().toString());
                String to = Servers.redirect(ex.getRequestURI());
                if (to != null) {
                    ex.getResponseHeaders().set("Location", to);
                    status = 302;
                }
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            } else {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " _cmd=" + r.cmd
                        + " username=" + r.header("username") + " roomid=" + r.header("roomid") + " userx="
                        + r.header("userx") + " usery=" + r.header("usery") + " args=" + r.args);
                last.put(r.cmd, r);
                out = frame(reply(r));
            }
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static byte[] frame(List<Packet> packets) {
        Packet rest = new Packet((short) 0).i8('R').i8('T').i32(packets.size());
        for (Packet p : packets) {
            rest.i16(p.classId).data(p.toBytes());
        }
        byte[] tail = rest.toBytes();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes(new Packet((short) 0).i32(tail.length).toBytes());
        reply.writeBytes(tail);
        return reply.toByteArray();
    }

    /** One game request: its headers and its args (the body's writeUTF string less "_arg="). */
    public static final class Request {
        private final Headers headers;
        public final String cmd;
        public final String args;
        /** The URL's path (the servlet path). */
        public final String path;

        Request(URI uri, Headers headers, byte[] body) throws IOException {
            this.headers = headers;
            this.path = uri.getPath();
            this.cmd = headers.getFirst("_cmd");
            String a = "";
            if (body.length >= 2) {
                a = new DataInputStream(new ByteArrayInputStream(body)).readUTF();
            }
            this.args = a.startsWith("_arg=") ? a.substring(5) : a;
        }

        /** The header's value, or "" when it is absent. */
        public String header(String name) {
            String v = headers.getFirst(name);
            return v == null ? "" : v;
        }

        /** The args split at spaces. */
        public String[] words() {
            return args.split(" ");
        }
    }
}
