package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MapScreen.hero;
import static unnamed.MapScreen.spritePixel;
import static unnamed.Phone.paint;
import static unnamed.Phone.pixel;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import standin.GameServer;
import zalbenix.main.ClientSetup;

public class MapDeviceTest {
    @Test
    public void onA176x208ScreenTurnedSpritesDrawThroughNokiaUiAsThroughDrawRegion() throws Exception {
        File jad = File.createTempFile("device", ".jad");
        jad.deleteOnExit();
        // Width goes in the high 16 bits and height in the low ones: 176 << 16 | 208 = 11534544,
        // the value written for both SS and RSS.
        int size = 176 << 16 | 208;
        Files.writeString(jad.toPath(), "KT: K0\nSS: " + size + "\nRSS: " + size + "\n");
        GameServer server = StandIn.start();
        Phone.start("--propertiesjad", jad.getPath());
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        assertFalse(ClientSetup.trialMode);
        assertEquals(176, ClientSetup.maxWidth);
        assertEquals(208, ClientSetup.maxHeight);
        // standing down, left, up, right: the face drawn from the right-facing sprite turned
        int[][] face = {{10, 13}, {6, 9}, {9, 6}, {13, 9}};
        for (int d = 0; d < 4; d++) {
            synchronized (GameContext.renderer) {
                // 4 + d gives the standing poses 4 to 7, which are down, left, up and right in the
                // same order as the face table.
                hero().requestDirection(4 + d);
                assertEquals(0xFFD040, spritePixel(hero(), face[d][0], face[d][1]));
                Image nokia = paint();
                ClientSetup.trialMode = true; // MIDP drawRegion for every transform
                Image midp = paint();
                ClientSetup.trialMode = false;
                // Only the device's 176×208 area is compared, although paint() renders into a
                // 240×320 image.
                for (int y = 0; y < 208; y++) {
                    for (int x = 0; x < 176; x++) {
                        assertEquals(pixel(midp, x, y), pixel(nokia, x, y));
                    }
                }
            }
        }
        server.stop();
    }
}
