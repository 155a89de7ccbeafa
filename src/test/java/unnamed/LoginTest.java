package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import zalbenix.main.ActionHandler;

public class LoginTest {
    @Test
    public void loginLoadsTheGameScreenAndSendsTheCacheLevel() throws Exception {
        GameServer server = StandIn.start();
        server.world.accounts.put("hero", "pw");
        Phone.startToMenu();
        ActionHandler.handleAction(0x4000000 | 75); // the cache panel's 大量缓存
        StandIn.select(2); // main menu: login, panel 2
        StandIn.submit("hero", "pw", 5);
        assertTrue(Phone.waitFor(StandIn::inGame, 10000));
        assertEquals("hero", server.last.get("init").header("username"));
        assertEquals("75", server.last.get("init").args.split(":")[2]);
        server.stop();
    }
}
