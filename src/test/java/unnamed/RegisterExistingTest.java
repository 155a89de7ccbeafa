package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import zalbenix.main.LoginScreen;

public class RegisterExistingTest {
    @Test
    public void registeringAnExistingAccountShowsTheRefusalOnly() throws Exception {
        GameServer server = StandIn.start();
        server.world.accounts.put("hero", "pw");
        Phone.startToMenu();
        StandIn.select(3);
        StandIn.submit("hero", "other", 6);
        // Both conditions are awaited, the request reaching the server and the connection thread
        // going idle, so the reply has been handled before the checks run.
        assertTrue(Phone.waitFor(() -> server.last.containsKey("register") && !ConnectionThread.isActive(), 10000));
        assertEquals("{C654A4C}账号已存在", TextTable.get(2));
        assertTrue(GameContext.getCurrentScreen() instanceof LoginScreen);
        assertEquals(3, GameContext.getCurrentScreen().topPageId());
        assertEquals("pw", server.world.accounts.get("hero"));
        server.stop();
    }
}
