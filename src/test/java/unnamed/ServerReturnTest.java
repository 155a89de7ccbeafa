/*
 * Checks the system menu's two ways back: item 0 returns to the server list and item 1 to the
 * character list, each dropping the map page and sending an init request whose arguments end in
 * server or char; picking from each list enters the game again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import standin.Servers;
import zalbenix.main.GameScreen;

public class ServerReturnTest {
    /** In the game, opens the system menu and selects item; true once the list is up. */
    private static boolean backToList(int item) {
        StandIn.systemMenu();
        StandIn.select(item);
        return Phone.waitFor(() -> GameContext.getCurrentScreen().topPageId() == Servers.LIST, 10000);
    }

    @Test
    public void theMenuBringsBackTheServerListAndTheCharacterList() throws Exception {
        GameServer server = StandIn.start();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        assertTrue(backToList(0)); // 返回选区
        assertNull(GameScreen.getMapPage());
        assertTrue(server.last.get("init").args.endsWith(" server"));
        assertEquals("{CFFFFFF}一区 青龙", ((TextItem) GameContext.getCurrentScreen().peekPage().getItemById(0)).getText());
        // Entry 1 is the second server; the character list later names it.
        assertTrue(StandIn.pick(1));
        assertTrue(backToList(1)); // 返回选角: the character on the server last entered
        assertNull(GameScreen.getMapPage());
        assertTrue(server.last.get("init").args.endsWith(" char"));
        assertEquals("{CFFFFFF}hero (二区 白虎)", ((TextItem) GameContext.getCurrentScreen().peekPage().getItemById(0)).getText());
        assertTrue(StandIn.pick(0));
        // Entering from the character list goes to that second server's host.
        assertEquals("s2.game-server.example", server.last.get("init").header("Host"));
        server.stop();
    }
}
