/*
 * Logs in, waits for the server list, picks the second server and checks that its value has been
 * copied into the entry page's enter button, then enters and checks that the init request goes to
 * that server's host and path with the character name as a header.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import standin.Servers;

public class ServerSelectTest {
    @Test
    public void loginListsTheServersAndTheChosenOneSendsTheWorld() throws Exception {
        GameServer server = StandIn.start();
        server.world.accounts.put("hero", "pw");
        Phone.startToMenu();
        StandIn.select(2);
        StandIn.submit("hero", "pw", 5);
        assertTrue(Phone.waitFor(() -> GameContext.getCurrentScreen().topPageId() == Servers.LIST, 10000));
        assertEquals("game-server.example", server.last.get("init").header("Host"));
        StandIn.select(1); // 二区 白虎: its value is copied into 进入游戏 on the entry page
        assertTrue(Phone.waitFor(() -> GameContext.getCurrentScreen().topPageId() == Servers.ENTRY, 5000));
        ChoiceItem enter = (ChoiceItem) GameContext.getCurrentScreen().peekPage().getItemById(1);
        // The value's three words are path, host and name, the fields the init request then
        // carries.
        assertEquals("/GameSaga2_9992/gameservlet s2.game-server.example hero ", enter.getValue());
        StandIn.select(1); // 进入游戏
        assertTrue(Phone.waitFor(StandIn::inGame, 10000));
        GameServer.Request init = server.last.get("init");
        assertEquals("s2.game-server.example", init.header("Host"));
        assertEquals("/GameSaga2_9992/gameservlet", init.path);
        assertEquals("hero", init.header("charname"));
        server.stop();
    }
}
