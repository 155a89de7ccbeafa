/*
 * Walks the hero right and then down with key presses on a 240×320 view and checks the scroll
 * offsets. The offset stays zero until the hero passes the view's middle, then follows the hero,
 * and is clamped at the right and bottom map edges. Finally the canvas is painted and compared
 * against single pixels of the chat icon and the number image at their overlay positions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MapScreen.at;
import static unnamed.MapScreen.map;
import static unnamed.Phone.button;
import static unnamed.Phone.paint;
import static unnamed.Phone.pixel;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import standin.GameServer;

public class MapScrollTest {
    @Test
    public void theViewFollowsTheHeroStopsAtTheMapEdgesAndHasTheClockAndChatIconOnTop() throws Exception {
        GameServer server = StandIn.start();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        assertEquals(0, map().scrollX); // the left edge: the hero at (4,4) is left of the middle
        Phone.press("RIGHT");
        assertTrue(Phone.waitFor(() -> at(5, 4), 3000));
        assertEquals(0, map().scrollX);
        Phone.press("RIGHT");
        assertTrue(Phone.waitFor(() -> at(6, 4), 3000));
        assertEquals(10, map().scrollX); // past the middle the view follows: 6 * 20 + 10 - 120
        button("RIGHT", true);
        assertTrue(Phone.waitFor(() -> at(14, 4), 6000));
        button("RIGHT", false);
        // The clamp applies here: at column 14 the following offset would be 14 * 20 + 10 - 120 =
        // 170, which is cut to 80.
        assertEquals(80, map().scrollX); // the right edge: 320 - 240
        button("DOWN", true);
        assertTrue(Phone.waitFor(() -> at(14, 18), 8000));
        button("DOWN", false);
        assertEquals(104, map().scrollY); // the bottom edge: 400 - (320 - 24)
        Image canvas = paint();
        assertEquals(pixel(Image.createImage("/res/chat.png"), 11, 10), pixel(canvas, 218 + 11, 275 + 10));
        assertEquals(pixel(Image.createImage("/res/Number.png"), 5, 5), pixel(canvas, 240 - 58 + 5, 15));
        server.stop();
    }
}
