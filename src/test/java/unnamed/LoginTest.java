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
        Phone.startToMenu();
        ActionHandler.handleAction(0x4000000 | 75); // the cache panel's 大量缓存
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        assertEquals("hero", server.last.get("init").header("username"));
        assertEquals("75", server.last.get("init").args.split(":")[2]);
        server.stop();
    }
}
