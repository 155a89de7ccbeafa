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
        assertEquals("new", map.remove(7));
        assertNull(map.get(7));
    }

    /** Walks the found path on the map ('#' blocked) and returns its length, or -1 for no path. */
    private static int walk(String[] rows, int fromCol, int fromRow, int toCol, int toRow) throws Exception {
        TileMap map = GameScreen.fightMenu;
        map.mapWidth = (short) rows[0].length();
        map.mapHeight = (short) rows.length;
        byte[] flags = new byte[map.mapWidth * map.mapHeight];
        for (int i = 0; i < flags.length; i++) {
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
        GameScreen.fightMenu = new TileMap();
        String[] rows = {
            ".T##.....",
            ".###.#S..",
            "..#..#...",
            ".........",
        };
        assertEquals(12, walk(rows, 6, 1, 1, 0));
        assertEquals(-1, walk(new String[] {"..#..", "..#.."}, 0, 0, 4, 0));
    }
}
