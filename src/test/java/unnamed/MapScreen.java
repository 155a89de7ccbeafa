package unnamed;

import static unnamed.Phone.paint;
import static unnamed.Phone.pixel;

import standin.World;
import zalbenix.main.GameScreen;

/** Test helper for the map jobs: the hero, taps on cells and the painted canvas. */
final class MapScreen {
    static TileMap map() {
        return GameScreen.getMapPage();
    }

    static PathSprite hero() {
        return map().getHero();
    }

    /** The hero stands on the cell. */
    static boolean at(int col, int row) {
        // Requiring no movement keeps a sprite that is passing through the cell mid-step from
        // counting.
        return hero().originX == col && hero().originY == row && !hero().isMoving();
    }

    /** Taps the middle of a map cell on screen. */
    static void tap(int col, int row) {
        // +10 is the middle of the cell only while World.TILE is 20. Subtracting the scroll turns
        // map pixels into screen pixels.
        Phone.tap(col * World.TILE + 10 - map().scrollX, row * World.TILE + 10 - map().scrollY);
    }

    /** The painted pixel at x, y within a map cell. */
    static int cellPixel(int col, int row, int x, int y) {
        synchronized (GameContext.renderer) {
            // The lock keeps the scroll read here in step with the frame that is painted.
            return pixel(paint(), col * World.TILE - map().scrollX + x, row * World.TILE - map().scrollY + y);
        }
    }

    /** The painted pixel at x, y of a walking sprite. */
    static int spritePixel(PathSprite s, int x, int y) {
        synchronized (GameContext.renderer) {
            // pixelX and pixelY are the sprite's top-left in map pixels.
            return pixel(paint(), s.pixelX - map().scrollX + x, s.pixelY - map().scrollY + y);
        }
    }
}
