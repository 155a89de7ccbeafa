package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MapScreen.at;
import static unnamed.MapScreen.hero;
import static unnamed.MapScreen.tap;

import org.junit.Test;

import standin.GameServer;

public class MapTapTest {
    @Test
    public void aTapWalksAShortestWayAroundWallsAndATapOnAWallToTheNearestFreeCell() throws Exception {
        GameServer server = StandIn.start();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        // A tap on a wall sends the hero to the nearest free cell, (4,10).
        tap(4, 11); // row 11 is a wall here
        assertTrue(Phone.waitFor(() -> at(4, 10), 5000));
        // This holds the last column, the last row and the count of cell changes the poll has
        // seen.
        int[] last = {4, 10, 0};
        tap(4, 12); // behind the wall: round by the gap at column 2 (the gate at column 8 is shut)
        assertTrue(Phone.waitFor(() -> {
            if (hero().originX != last[0] || hero().originY != last[1]) {
                last[0] = hero().originX;
                last[1] = hero().originY;
                last[2]++;
            }
            return at(4, 12);
        }, 6000));
        // The shortest way round by column 2 is 6 steps.
        assertEquals(6, last[2]);
        server.stop();
    }
}
