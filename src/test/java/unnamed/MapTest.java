/*
 * Unit tests of the map classes that run without a server. They cover TileLayer bounds, IntHashMap
 * replacement, path finding, cell blocking and tile-flag updates, edge-clamped scrolling with an
 * overrun that must be walked back, and a sprite step cut at a tile edge. The map tests start the
 * phone, put a hand-built TileMap on GameScreen.mapPage, set its tileFlags array by reflection,
 * and drive a PathSprite directly through requestDirection and tick.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import zalbenix.main.GameScreen;

public class MapTest {
    @Test
    public void setCellRefusesCellsOffTheGrid() {
        // A 10×10 layer accepts indices 0 to 9, so 9,9 is stored, while column 15 and row 50 are
        // refused.
        TileLayer layer = new TileLayer((short) 10, (short) 10);
        assertTrue(layer.setCell((short) 9, (short) 9, (short) 1));
        assertFalse(layer.setCell((short) 15, (short) 0, (short) 1));
        assertFalse(layer.setCell((short) 0, (short) 50, (short) 1));
    }

    @Test
    public void putReplacesTheValueOfAnExistingKey() {
        IntHashMap map = new IntHashMap();
        map.put(7, "old");
        map.put(7, "new");
        assertEquals("new", map.get(7));
        // remove returns the replacing value and leaves nothing under the key.
        assertEquals("new", map.remove(7));
        assertNull(map.get(7));
    }

    /** Walks the found path on the map ('#' blocked) and returns its length, or -1 for no path. */
    private static int walk(String[] rows, int fromCol, int fromRow, int toCol, int toRow) throws Exception {
        // Reuses the static map page and sizes it from the rows. Only '#' becomes a blocked flag,
        // so 'T' and 'S' are free cells that mark the ends.
        TileMap map = GameScreen.mapPage;
        map.mapWidth = (short) rows[0].length();
        map.mapHeight = (short) rows.length;
        byte[] flags = new byte[map.mapWidth * map.mapHeight];
        for (int i = 0; i < flags.length; i++) {
            // The flags are laid out row by row: with a width of 9, i = 14 gives row 1, column 5.
            flags[i] = (byte) (rows[i / map.mapWidth].charAt(i % map.mapWidth) == '#' ? 1 : 0);
        }
        Field f = TileMap.class.getDeclaredField("tileFlags");
        f.setAccessible(true);
        f.set(map, flags);
        PathSprite hero = new PathSprite(0, new short[0][], new byte[0][], new byte[0][], new short[0][], fromCol, fromRow, "", 0, 0, (byte) 0);
        hero.addFlag(8);
        hero.findPath(toCol, toRow);
        if (hero.path == null) {
            return -1;
        }
        int col = fromCol, row = fromRow;
        // Step codes are 0 down, 1 left, 2 up and 3 right. Every cell entered along the path must
        // be unblocked.
        for (byte step : hero.path) {
            col += step == 3 ? 1 : step == 1 ? -1 : 0;
            row += step == 0 ? 1 : step == 2 ? -1 : 0;
            assertFalse(map.isBlocked(col, row));
        }
        assertEquals(toCol, col);
        assertEquals(toRow, row);
        return hero.path.length;
    }

    @Test
    public void pathFindingTakesAShortestRouteAroundBlockedCells() throws Exception {
        Phone.start();
        new GameScreen(GameContext.getInstance());
        GameScreen.mapPage = new TileMap();
        String[] rows = {
            ".T##.....",
            ".###.#S..",
            "..#..#...",
            ".........",
        };
        // Walls cut S at (6,1) off on the left, and T at (1,0) is reachable only from (0,0). The
        // route is down 2 to (6,3), left 6 to (0,3), up 3 to (0,0) and right 1, for 12 steps.
        assertEquals(12, walk(rows, 6, 1, 1, 0));
        // The '#' column cuts this map in two, so no path exists and walk returns -1.
        assertEquals(-1, walk(new String[] {"..#..", "..#.."}, 0, 0, 4, 0));
        // blocking: cells off the map and cells with a walk flag; TileFlagUpdater's setTileFlag
        TileMap map = GameScreen.mapPage;
        assertTrue(map.isBlocked(-1, 0));
        assertTrue(map.isBlocked(5, 0));
        assertTrue(map.isBlocked(0, 2));
        assertTrue(map.isBlocked(2, 1));
        assertTrue(map.setTileFlag(2, 1, (byte) 0));
        assertFalse(map.isBlocked(2, 1));
        // A flag change for a cell off the map is refused.
        assertFalse(map.setTileFlag(5, 0, (byte) 0));
    }

    /** A map 16 tiles (320 px) wide on a 240 px view, small enough that the tile window never shifts. */
    private static TileMap wideMap() {
        Phone.start();
        new GameScreen(GameContext.getInstance());
        TileMap map = GameScreen.mapPage = new TileMap();
        map.tileWidth = map.tileHeight = 20;
        map.mapWidth = 16;
        map.visibleCols = 16;
        map.mapHeight = 20;
        map.visibleRows = 20;
        map.mapPixelWidth = 320;
        // With these sizes the largest scrollX is 320 - 240 = 80.
        map.screenWidth = 240;
        return map;
    }

    @Test
    public void scrollingStopsAtTheMapEdgesAndComesBackOnlyOnceTheOverrunIsWalkedBack() {
        TileMap map = wideMap();
        map.scrollX = 70;
        map.scrollBy(20, 0);
        assertEquals(80, map.scrollX); // 320 - 240; 10 px over
        // The overrun accumulates: after this +20 it is 30 px, and the following -20 only brings
        // it back to 10 without moving the view.
        map.scrollBy(20, 0);
        map.scrollBy(-20, 0);
        assertEquals(80, map.scrollX); // still 10 px over
        map.scrollBy(-20, 0);
        assertEquals(70, map.scrollX);
        map.scrollBy(-90, 0);
        assertEquals(0, map.scrollX); // 20 px over the left edge
        // The 20 px left overrun is walked back first: +10 leaves 10 px over, then +30 uses up the
        // other 10 and moves the view by 20.
        map.scrollBy(10, 0);
        assertEquals(0, map.scrollX);
        map.scrollBy(30, 0);
        assertEquals(20, map.scrollX);
    }

    @Test
    public void atATileEdgeTheViewMovesByTheStepCutToTheTile() throws Exception {
        TileMap map = wideMap();
        map.scrollX = 40;
        Field flags = TileMap.class.getDeclaredField("tileFlags");
        flags.setAccessible(true);
        flags.set(map, new byte[16 * 20]);
        PathSprite hero = new PathSprite(0, new short[8][0], new byte[8][0], new byte[8][0], new short[8][0], 5, 5, "", 0, 0, (byte) 0);
        hero.addFlag(8);
        hero.pixelX = 118; // 18 px on from column 5
        Field accum = PathSprite.class.getDeclaredField("moveAccumX");
        accum.setAccessible(true);
        accum.set(hero, 18);
        hero.requestDirection(3);
        Thread.sleep(100);
        hero.tick(); // a step of 4 or 5 px, cut to the 2 px left to column 6
        assertEquals(6, hero.originX);
        assertEquals(120, hero.pixelX);
        // The view moves by the same 2 px the hero was cut to, from 40 to 42.
        assertEquals(42, map.scrollX);
    }

    @Test
    public void aStandingSpriteSentTowardAWallTurnsToItWithoutAStep() throws Exception {
        TileMap map = wideMap();
        byte[] walls = new byte[16 * 20];
        // The index is row * 16 + column = 86.
        walls[5 * 16 + 6] = 1; // the cell right of 5,5
        Field flags = TileMap.class.getDeclaredField("tileFlags");
        flags.setAccessible(true);
        flags.set(map, walls);
        PathSprite hero = new PathSprite(0, new short[8][0], new byte[8][0], new byte[8][0], new short[8][0], 5, 5, "", 0, 0, (byte) 0);
        hero.requestDirection(3);
        hero.tick();
        // 7 is the standing pose facing right, and pixelX stays at 5 * 20 = 100 because no step
        // was taken.
        assertEquals(7, hero.direction);
        assertEquals(100, hero.pixelX);
    }
}
