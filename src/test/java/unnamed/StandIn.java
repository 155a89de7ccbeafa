package unnamed;

import java.io.IOException;
import java.net.ServerSocket;

import standin.GameServer;
import standin.Servers;
import standin.World;
import zalbenix.main.GameScreen;
import zalbenix.main.ScreenStack;

/**
 * Test helper: the stand-in game server on a free port with the client's proxy setting on it, and
 * the login-screen steps the jobs share.
 */
final class StandIn {
    /** Starts the stand-in; call before Phone.start, as the client is started after the server. */
    static GameServer start() throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GameServer server = new GameServer();
        server.start(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return server;
    }

    /** Focuses an item of the top page and presses SELECT, as the arrow keys and fire would. */
    static void select(int itemId) {
        synchronized (GameContext.renderer) {
            GameContext.getCurrentScreen().peekPage().focusById(itemId);
        }
        Phone.press("SELECT");
    }

    /** Opens the system menu as the quick menu's 系统菜单 option does; true once it is on top. */
    static boolean systemMenu() {
        synchronized (GameContext.renderer) {
            // This is the action the quick menu's 系统菜单 option runs: its value is 100 + (0x2000000
            // | MENU), and 100 is taken off before it runs.
            zalbenix.main.ActionHandler.handleAction(0x2000000 | standin.Servers.MENU);
        }
        return Phone.waitFor(() -> GameContext.getCurrentScreen().topPageId() == standin.Servers.MENU, 5000);
    }

    /** Writes items 1 and 3 of the top page as AccountForm does, then selects the button. */
    static void submit(String account, String password, int buttonId) {
        // The wait's result is not checked: if the form never comes, the cast below throws.
        Phone.waitFor(() -> GameContext.getCurrentScreen().peekPage() != null
                && GameContext.getCurrentScreen().peekPage().getItemById(1) instanceof TextItem, 5000);
        synchronized (GameContext.renderer) {
            ItemPanel page = GameContext.getCurrentScreen().peekPage();
            ((TextItem) page.getItemById(1)).setText(account);
            ((TextItem) page.getItemById(3)).setText(password);
        }
        select(buttonId);
    }

    /**
     * Gives the stand-in the account, logs it in from the main menu and enters the first server on
     * the list; true once the game is up.
     */
    static boolean enterWorld(GameServer server, String account, String password) {
        server.world.accounts.put(account, password);
        Phone.startToMenu();
        select(2); // main menu: login, panel 2
        // Button 5 sends the form, as in RememberAccountTest.
        submit(account, password, 5);
        return pick(0);
    }

    /** On the stand-in's list, picks entry i, then 进入游戏 on the entry page; true once the game is up. */
    static boolean pick(int i) {
        // The list waits on the login's round trip, so it gets 10 s against 5 s for the page
        // steps.
        if (!Phone.waitFor(() -> GameContext.getCurrentScreen().topPageId() == Servers.LIST, 10000)) {
            return false;
        }
        select(i);
        if (!Phone.waitFor(() -> GameContext.getCurrentScreen().topPageId() == Servers.ENTRY, 5000)) {
            return false;
        }
        select(1);
        return Phone.waitFor(StandIn::inGame, 10000);
    }

    /** The game screen: loading ended, the map on top with the hero and the NPC, a title set. */
    static boolean inGame() {
        ScreenStack screen = GameContext.getCurrentScreen();
        TileMap map = GameScreen.getMapPage();
        // An empty label on item 0 of the main page means the title is not set yet.
        return screen instanceof GameScreen && !GameScreen.loading && map != null && screen.peekPage() == map
                && map.getHero() != null && map.findEntity(World.NPC) != null && screen.getMainPage() != null
                && !((TextElement) screen.getMainPage().getItemById(0)).getLabel().equals("");
    }
}
