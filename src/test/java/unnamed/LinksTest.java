package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

import standin.GameServer;
import standin.Servers;

public class LinksTest {
    private static boolean opened(List<String> messages, String url) {
        // This must match MicroEmulator's platformRequest message word for word. Any change in
        // that wording fails every link check.
        return messages.contains("MIDlet requests that the device handle the following URL: " + url);
    }

    /** Selects item of the system menu (opened if not up) once the last request ended. */
    private static void menu(int item) {
        // This lets the request of the previous item end before the next selection is made.
        Phone.waitFor(() -> !ConnectionThread.isActive(), 5000);
        // The menu is opened only when it is not already the top page.
        if (GameContext.getCurrentScreen().topPageId() != Servers.MENU) {
            StandIn.systemMenu();
        }
        StandIn.select(item);
    }

    @Test
    public void linksOpenTheSiteAndTheNewsFetchInTheBackgroundAndExitOpensTheExitUrl() throws Exception {
        // The emulator's thread adds messages while waitFor reads them on the test thread.
        List<String> messages = new CopyOnWriteArrayList<>(); // MicroEmulator's platformRequest shows one
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        GameServer server = StandIn.start();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        menu(4); // 官方网站: type 7, the URL the stand-in put in the TextTable
        assertTrue(Phone.waitFor(() -> opened(messages, "http://www.game-server.example/"), 5000));
        menu(5); // 活动公告: the reply's op 23
        assertTrue(Phone.waitFor(() -> opened(messages, "http://www.game-server.example/news"), 5000));
        menu(6); // 每日签到: op 18, one redirect followed
        assertTrue(Phone.waitFor(() -> server.fetched.contains("http://game-server.example/hop/0?sign=hero"), 5000));
        assertTrue(server.fetched.contains("http://game-server.example/hop/1?sign=hero"));
        menu(8); // 退出游戏: the exit URL of op 20
        assertTrue(Phone.waitFor(() -> opened(messages, "http://www.game-server.example/bye"), 5000));
        server.stop();
    }
}
