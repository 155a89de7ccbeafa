package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MapScreen.at;
import static unnamed.MapScreen.cellPixel;
import static unnamed.MapScreen.map;
import static unnamed.MapScreen.spritePixel;
import static unnamed.MapScreen.tap;
import static unnamed.Phone.button;

import org.junit.Test;

import standin.GameServer;
import standin.MapJobs;
import standin.World;
import zalbenix.main.GameScreen;

public class MapLookTest {
    @Test
    public void lookWalksTheNpcToGreetTheHeroAndOpensTheGateNextToIt() throws Exception {
        GameServer server = StandIn.start();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        GameScreen.lookDelay = 1000;
        // the NPC walks up (op 9 paths) and greets the hero: op 5's text in op 4's bubble
        PathSprite npc = (PathSprite) map().findEntity(World.NPC);
        assertTrue(Phone.waitFor(() -> npc.active && !npc.isMoving()
                && Math.abs(npc.originX - 4) + Math.abs(npc.originY - 4) == 1, 15000));
        assertTrue(npc.text.contains("你好"));
        // The bubble is drawn above the sprite, hence the negative y offset.
        assertEquals(0xFFFFFF, spritePixel(npc, 58, -8));

        int col = MapJobs.GATE_COL, row = MapJobs.GATE_ROW;
        assertTrue(map().isBlocked(col, row));
        assertEquals(0x8B5A2B, cellPixel(col, row, 2, 2)); // the shut gate's planks
        tap(col, row - 1);
        assertTrue(Phone.waitFor(() -> at(col, row - 1), 6000));
        assertTrue(Phone.waitFor(() -> !map().isBlocked(col, row), 3000)); // TileFlagUpdater
        assertTrue(Phone.waitFor(() -> cellPixel(col, row, 2, 2) == 0xC8B48C, 1000)); // TileUpdater: a path
        button("DOWN", true);
        // Starting from row - 1, reaching row + 2 means the hero has crossed the gate cell itself.
        assertTrue(Phone.waitFor(() -> MapScreen.hero().originY == row + 2, 3000)); // through the gate
        button("DOWN", false);
        assertTrue(Phone.waitFor(() -> map().isBlocked(col, row), 3000)); // shut behind the hero
        server.stop();
    }
}
