package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import standin.Servers;
import zalbenix.main.LoginScreen;

public class RefreshIntervalTest {
    @Test
    public void theChosenIntervalIsSavedAndPacesTheLooksFromTheNextLogin() throws Exception {
        GameServer server = StandIn.start();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        long before = lookInterval(server);
        StandIn.systemMenu();
        StandIn.select(3); // 刷新间隔 6秒
        byte[] saved;
        synchronized (ConnectionThread.getInstance()) { // no request ends (closing the store) meanwhile
            saved = RecordStorage.readSwordRecord(RecordStorage.findSwordRecord(5));
        }
        // The value is little-endian. The top byte is left unmasked so its sign carries, and 6000
        // is the interval in ms.
        assertEquals(6000, saved[0] & 0xff | (saved[1] & 0xff) << 8 | (saved[2] & 0xff) << 16 | saved[3] << 24);
        // back to login: 返回选区, then the list's and the entry page's back key
        StandIn.select(0);
        assertTrue(Phone.waitFor(() -> GameContext.getCurrentScreen().topPageId() == Servers.LIST, 10000));
        Phone.press("SOFT2");
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> GameContext.getCurrentScreen() instanceof LoginScreen, 5000));
        // Lets the new login screen run one tick before the form is filled.
        assertTrue(Phone.nextTick());
        StandIn.submit("hero", "pw", 5);
        assertTrue(StandIn.pick(0));
        // the stand-in asks for a look every 3 s (op 16); now they wait the 6 s
        assertTrue(lookInterval(server) > 1.5 * before);
        server.stop();
    }

    /** The time between the next two looks the client sends. */
    private static long lookInterval(GameServer server) {
        // The first wait lines up with a look, so the measured span runs between two looks rather
        // than from an arbitrary moment.
        nextLook(server);
        long start = System.currentTimeMillis();
        nextLook(server);
        return System.currentTimeMillis() - start;
    }

    private static void nextLook(GameServer server) {
        // Compared by reference: a different Request object means a new look has arrived.
        GameServer.Request look = server.last.get("look");
        assertTrue(Phone.waitFor(() -> server.last.get("look") != look, 10000));
    }
}
