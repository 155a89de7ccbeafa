package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MapScreen.at;
import static unnamed.MapScreen.hero;
import static unnamed.MapScreen.spritePixel;
import static unnamed.Phone.button;

import org.junit.Test;

import standin.GameServer;

public class MapWalkTest {
    @Test
    public void keysWalkTileByTileFacingTheWayAndStopAtWalls() throws Exception {
        GameServer server = StandIn.start();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        assertTrue(at(4, 4));
        Phone.press("RIGHT");
        assertTrue(Phone.waitFor(() -> at(5, 4), 3000));
        assertEquals(7, hero().direction); // the standing pose, facing right
        assertEquals(0xFFD040, spritePixel(hero(), 13, 9)); // the face on the right
        button("LEFT", true);
        assertTrue(Phone.waitFor(() -> hero().direction == 1, 1000)); // the walking animation
        // Column 0 is a wall, so the held key stops the hero at column 1.
        assertTrue(Phone.waitFor(() -> at(1, 4), 5000)); // held: on to the wall at column 0
        // Holding the key longer shows that the hero never steps into the wall.
        Phone.sleep(500);
        button("LEFT", false);
        assertTrue(at(1, 4));
        // On release, the hero goes from the walking pose 1 to the standing pose 5, facing left.
        assertEquals(5, hero().direction);
        assertEquals(0xFFD040, spritePixel(hero(), 6, 9)); // the face on the left
        server.stop();
    }
}
