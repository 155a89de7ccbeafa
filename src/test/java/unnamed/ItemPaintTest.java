/*
 * Checks that image-bearing items are clipped at their panel's right inset when painted directly.
 * An image-link item and a list item each show a 100x10 single-colour sprite on a 100-wide panel
 * with inset 20, and for each the pixel at x 70 must carry the sprite colour while x 90 stays
 * white.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import zalbenix.main.GameScreen;

/** Items painted by themselves on a panel, called directly (the MIDlet only supplies the device). */
public class ItemPaintTest {
    @Test
    public void imagesOfItemsPastThePanelsRightInsetAreCutThere() throws Exception {
        Phone.start();
        // a panel 100 wide with a right inset of 20, and a one-colour sprite 100x10
        ItemTable.addEntry((short) 159, (short) 100, (short) 100, (byte) 0, (byte) 0, (byte) 20, (byte) 0, (short) -1,
                (short) -1, (short) -1, (short) -1, (short) -1, -1);
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/res/Number.png"));
        // 0x7f2 serves as both image id and sprite id; the sprite covers the whole 100x10 image
        // from 0,0.
        ImageCache.loadImage((short) 0x7f2, 100, 10, png);
        int colour = Phone.pixel(ImageCache.getImage((short) 0x7f2), 0, 0);
        SpriteRegistry.addSprite(0x7f2, (short) 0x7f2, 0, 0, 100, 10);

        ItemPanel panel = new ItemPanel(new GameScreen(GameContext.getInstance()), 1, (short) 159, (short) 0, (short) 0);
        panel.addImageLinkItem((short) 0, (short) 0, (short) 100, (short) 10, (short) 1, 0x7f2);
        panel.addListItem((short) 0, (short) 20, (short) 100, (short) 10, (short) 2, null, -1, null, (short) 0,
                (short) 0, 0x7f2, (short) 0, (short) 0);
        Image img = Image.createImage(100, 30);
        for (GameItem item : new GameItem[] {panel.getItemById(1), panel.getItemById(2)}) {
            item.paint(img.getGraphics(), 0, 0);
            // The cut falls at 100 - 20 = 80, so 70 is inside and 90 outside; y + 5 is the middle
            // row of the 10-high item, and a new mutable image starts white.
            assertEquals(colour, Phone.pixel(img, 70, item.y + 5));
            assertEquals(0xFFFFFF, Phone.pixel(img, 90, item.y + 5));
        }
    }
}
