package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import standin.World;
import zalbenix.main.GameScreen;

public class LookTest {
    @Test
    public void theGameScreenPollsLookWithItsPosition() throws Exception {
        GameServer server = StandIn.start();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        assertTrue(Phone.waitFor(() -> server.last.containsKey("look"), 10000));
        GameServer.Request look = server.last.get("look");
        assertEquals("1", look.header("roomid"));
        assertEquals("4", look.header("userx"));
        assertEquals("4", look.header("usery"));
        // the reply walks the NPC from (9,7) one step toward the hero
        Widget npc = GameScreen.getFightMenu().findEntity(World.NPC);
        assertTrue(Phone.waitFor(() -> npc.originX == 8 && npc.originY == 7, 5000));
        server.stop();
    }
}
