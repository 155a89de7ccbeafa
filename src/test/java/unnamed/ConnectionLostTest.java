package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import standin.GameServer;
import zalbenix.main.LoginScreen;

public class ConnectionLostTest {
    /** The slot-12 dialog is the top page with this title. */
    private static boolean dialog(String title) {
        ItemPanel top = GameContext.getCurrentScreen().peekPage();
        // The dialog is told apart by its stage (the slot-12 value) and its title item, id -1.
        return top != null && top.stage == GameContext.getCurrentScreen().getValue(12)
                && ((TextElement) top.getItemById(-1)).getLabel().equals(title);
    }

    @Test
    public void anUnansweredRequestOffersLoginOrExitAndLoginWorksOnceTheServerIsBack() throws Exception {
        GameServer server = StandIn.start();
        // The server listens on the proxy port, so the silent socket can take its place after
        // stop.
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        // right after a look is answered the next one is 3 s away: stop the stand-in, and have a
        // port that takes requests and never answers, then ask for 活动公告 from the system menu
        GameServer.Request look = server.last.get("look");
        // A fresh look answered and nothing in flight: the next look is the full 3 s away.
        assertTrue(Phone.waitFor(() -> server.last.get("look") != look && !ConnectionThread.isActive(), 10000));
        server.stop();
        // Closed before server.start reuses the same port.
        try (ServerSocket silent = new ServerSocket(port)) {
            StandIn.systemMenu();
            StandIn.select(5);
            assertTrue(Phone.waitFor(() -> dialog("联网失败，请选择返回位置"), 40000));
            assertTrue(GameContext.isFrozen());
            Phone.press("SOFT2"); // closes the dialog; a request made now shows it again, unsent
            assertFalse(dialog("联网失败，请选择返回位置"));
            StandIn.select(5);
            // A second title, and nothing in flight: the request was refused without being sent.
            assertTrue(Phone.waitFor(() -> dialog("联网异常，请选择返回位置"), 5000));
            assertFalse(ConnectionThread.isActive());
        }
        server.start(port);
        StandIn.select(0); // 返回登录
        assertTrue(Phone.waitFor(() -> GameContext.getCurrentScreen() instanceof LoginScreen
                && GameContext.getCurrentScreen().topPageId() == 2, 5000));
        // One tick passes so the login page is ready for input.
        assertTrue(Phone.nextTick());
        StandIn.submit("hero", "pw", 5);
        assertTrue(StandIn.pick(0));
        assertFalse(GameContext.isFrozen());
        server.stop();
    }
}
