/*
 * Registers a new account end to end against a local GameServer, started before the phone so the
 * client's proxy points at it, then checks the loading text and progress, the map title, the chat
 * page and the password the server stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import zalbenix.main.ScreenStack;

public class RegisterTest {
    @Test
    public void registeringANewAccountLoadsTheGameScreen() throws Exception {
        GameServer server = StandIn.start();
        Phone.startToMenu();
        StandIn.select(3); // main menu: register, panel 3
        // Item 6 is the register panel's submit button.
        StandIn.submit("newhero", "pw", 6);
        assertTrue(Phone.waitFor(StandIn::inGame, 10000));
        // the loading gauge ran with the stand-in's status text and a rising percentage
        assertEquals("{CFFFFFF}正在进入游戏世界", TextTable.get(99));
        assertTrue(ConnectionThread.progress > 90);
        ScreenStack game = GameContext.getCurrentScreen();
        assertEquals("{CFFFFFF}新手村 [4,4]", ((TextElement) game.getMainPage().getItemById(0)).getLabel());
        assertTrue(BattleRegistry.find(game.getValue(2)) instanceof ChatScreen);
        assertEquals("pw", server.world.accounts.get("newhero"));
        server.stop();
    }
}
