/*
 * Starts the emulated phone with a JAD and checks what ClientSetup takes from it: a 176x208 view
 * centred on the 240x320 screen, a remapped key set, a touch target on the bottom bar, request
 * headers, a frame paint that restores translation, and the on-screen keypad's open key. stage()
 * reports the stage of the top page, which the tests use to follow moves between panels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.expectStage;

import java.net.ServerSocket;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import zalbenix.main.ClientSetup;
import zalbenix.main.GameScreen;

/** Started with a JAD giving KT=K3, KP, SS 176x208 in RSS 240x320, CT, MEM, SP (src/test/resources/device.jad). */
public class DevicePropertiesTest {
    static int stage() {
        return GameContext.getCurrentScreen().peekPage().stage;
    }

    @Test
    public void jadPropertiesSetKeysTouchViewAndHeaders() throws Exception {
        ServerSocket proxy = Proxy.open();
        Phone.startToMenu("--propertiesjad", "src/test/resources/device.jad");
        assertEquals(176, ClientSetup.viewWidth);
        assertEquals(208, ClientSetup.viewHeight);
        assertEquals(32, ClientSetup.offsetX);
        // The offsets centre the view: (240 - 176) / 2 = 32 and (320 - 208) / 2 = 56.
        assertEquals(56, ClientSetup.offsetY);

        Phone.press("SELECT");
        expectStage(2);
        Phone.press("SOFT2"); // -7 is not the right soft key under K3
        Phone.sleep(300);
        assertEquals(2, stage());
        // Key code -22, pressed and released directly on the canvas, is expected to act as the
        // right soft key and return to stage 1.
        GameContext.getInstance().keyPressed(-22);
        GameContext.getInstance().keyReleased(-22);
        expectStage(1);
        Phone.press("SELECT");
        expectStage(2);
        Phone.tap(160, 196); // right end of the bottom bar
        expectStage(1);

        Phone.press("SELECT");
        expectStage(2);
        // Writes account and password straight into items 1 and 3 and focuses item 5, so SELECT
        // submits the login request.
        ItemPanel login = GameContext.getCurrentScreen().peekPage();
        ((TextItem) login.getItemById(1)).setText("acc");
        ((TextItem) login.getItemById(3)).setText("pwd");
        login.focusById(5);
        Phone.press("SELECT");
        // Reads the proxied request up to the text "_arg=", then expects each header on its own
        // CRLF-delimited line; width and height echo the view size.
        String request = Proxy.next(proxy, "_arg=");
        for (String header : new String[]{"ver: 2.0.1", "ct: chan7", "width: 176", "height: 208", "memuse: 3000000", "sp: share9"}) {
            assertTrue(request, request.contains("\r\n" + header + "\r\n"));
        }
    }

    @Test
    public void theGameScreenTakesBackItsOffsetAfterAFrame() {
        Phone.startToMenu("--propertiesjad", "src/test/resources/device.jad");
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameScreen screen = new GameScreen(GameContext.getInstance());
        synchronized (GameContext.renderer) {
            screen.paint(g);
        }
        // Translation must be back at 0,0 after paint, so anything drawn later on the same
        // Graphics is not shifted by the view offset.
        assertEquals(0, g.getTranslateX());
        assertEquals(0, g.getTranslateY());
    }

    @Test
    public void theOpenKeyIsDrawnWhereATouchOpensTheKeypad() throws Exception {
        Phone.startToMenu("--propertiesjad", "src/test/resources/device.jad");
        // The key colour is the top-left pixel of kbopen.png; the scan below walks the screen row
        // by row, with index at giving x = at % 240 and y = at / 240.
        int key = Phone.pixel(Image.createImage("/res/kbopen.png"), 0, 0);
        Image img = Image.createImage(240, 320);
        synchronized (GameContext.renderer) {
            ClientSetup.drawKeyboard(img.getGraphics());
            int at = 0;
            while (at < 240 * 320 && Phone.pixel(img, at % 240, at / 240) != key) {
                at++;
            }
            assertTrue("open key drawn", at < 240 * 320);
            // Adding 5 to each coordinate lands the touch inside the icon rather than on its first
            // pixel.
            int x = at % 240 + 5;
            int y = at / 240 + 5;
            ClientSetup.touchKeyboard(x, y);
            assertEquals(Boolean.TRUE, Phone.field(ClientSetup.class, "keyboardOpen"));
            ClientSetup.touchKeyboard(x, y); // closes it again
        }
    }
}
