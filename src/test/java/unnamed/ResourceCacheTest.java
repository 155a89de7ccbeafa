package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import standin.GameServer;
import standin.MapJobs;
import zalbenix.main.ActionHandler;
import zalbenix.main.LoginScreen;

/** Job 1: with 全部缓存 the world's resources are kept, and the next login loads them from RMS. */
public class ResourceCacheTest {
    /** 返回登录 (1/14): a new login screen, the tables a restart clears cleared; SOFT2 to the main menu. */
    static void backToLogin() {
        // The screens are swapped while the renderer's lock is held, keeping out any code that
        // locks the renderer.
        synchronized (GameContext.renderer) {
            ActionHandler.handleAction(0x100000E);
        }
        assertTrue(Phone.waitFor(() -> GameContext.getCurrentScreen() instanceof LoginScreen, 5000));
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> GameContext.getCurrentScreen().topPageId() == 1, 5000));
    }

    /** The canvas's top rows, the map around the hero, as the player sees them. */
    static int[] screen() {
        Image image = Phone.paint();
        // The top 60 rows of a 240-wide canvas, one row per 240 ints (14400 in all).
        int[] rgb = new int[240 * 60];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 60);
        return rgb;
    }

    @Test
    public void theNextLoginLoadsTheKeptResources() throws Exception {
        GameServer server = StandIn.start();
        Phone.startToMenu();
        ActionHandler.handleAction(0x4000000 | 100); // the cache panel's 全部缓存
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        int images = RecordStorage.getSrcCount(), sprites = RecordStorage.getImageEntryCount();
        assertTrue(images > 0 && sprites > 0);
        int[] first = screen();
        // Captured before leaving, to compare with what the reload from RMS gives.
        short[][] heroFrames = IdTable.get((short) 250); // a walk of the hero
        backToLogin();
        // The restart cleared the image table, so after the next login image 100 can only come
        // from RMS or a download.
        assertNull(ImageCache.getImage((short) 100));
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        // The login reports everything kept: version 1, the image count, level 100, image version
        // 1 and the entry count.
        assertEquals("1:" + images + ":100:1:" + sprites, server.last.get("init").args);
        assertEquals(images, RecordStorage.getSrcCount()); // nothing was downloaded and kept again
        assertEquals(sprites, RecordStorage.getImageEntryCount());
        assertEquals(20, SpriteRegistry.getSpriteWidth(MapJobs.PEOPLE));
        assertArrayEquals(heroFrames, IdTable.get((short) 250));
        // The map drawn from kept resources is pixel for pixel the one first drawn.
        assertArrayEquals(first, screen());
        server.stop();
    }

    @Test
    public void aKeptImageLoadsFromTheOffsetGiven() throws Exception {
        Phone.start();
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/res/quit.png"));
        // Five leading bytes come before the PNG, so the offset argument is tested: the image
        // starts at index 5.
        byte[] data = new byte[5 + png.length];
        System.arraycopy(png, 0, data, 5, png.length);
        ImageCache.loadImage((short) 9001, 36, 24, data, 5, png.length);
        assertEquals(36, ImageCache.getImage((short) 9001).getWidth());
    }
}
