package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import standin.World;
import zalbenix.main.GameScreen;

/** Test helper for the map jobs: the hero, held buttons, taps on cells and the painted canvas. */
final class MapScreen {
    static TileMap map() {
        return GameScreen.getFightMenu();
    }

    static PathSprite hero() {
        return map().getHero();
    }

    /** The hero stands on the cell. */
    static boolean at(int col, int row) {
        return hero().originX == col && hero().originY == row && !hero().isMoving();
    }

    /** Presses (down) or releases (then waits as Phone.press does) a device button: SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0-9. */
    static void button(String name, boolean down) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                if (down) {
                    im.buttonPressed(b, '\0');
                } else {
                    im.buttonReleased(b, '\0');
                    Phone.sleep(150);
                }
            }
        }
    }

    /** Taps the middle of a map cell on screen. */
    static void tap(int col, int row) {
        Phone.tap(col * World.TILE + 10 - map().offsetX2, row * World.TILE + 10 - map().offsetY2);
    }

    /** The canvas painted now. */
    static Image paint() {
        Image img = Image.createImage(240, 320);
        GameContext.getInstance().paint(img.getGraphics());
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The painted pixel at x, y within a map cell. */
    static int cellPixel(int col, int row, int x, int y) {
        synchronized (GameContext.renderer) {
            return pixel(paint(), col * World.TILE - map().offsetX2 + x, row * World.TILE - map().offsetY2 + y);
        }
    }

    /** The painted pixel at x, y of a walking sprite. */
    static int spritePixel(PathSprite s, int x, int y) {
        synchronized (GameContext.renderer) {
            return pixel(paint(), s.pixelX - map().offsetX2 + x, s.pixelY - map().offsetY2 + y);
        }
    }
}
