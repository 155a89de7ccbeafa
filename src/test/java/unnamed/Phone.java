package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import zalbenix.main.GameMIDlet;

/**
 * Test helper: starts the MIDlet in MicroEmulator headless, in this JVM (memory RMS, so every test
 * JVM is a first run), and presses the device's buttons the way the emulator's keyboard does.
 */
public final class Phone {
    private static boolean started;

    /** Starts the MIDlet; the first-run network form is on screen afterwards. */
    public static synchronized void start(String... extraArgs) {
        // The MIDlet starts once per JVM. Arguments passed to later calls are ignored.
        if (started) {
            return;
        }
        started = true;
        // 240x320 matches the image size paint() uses and the scroll numbers in the map tests.
        String[] base = {"--usesystemclassloader", "--resizableDevice", "240", "320"};
        String[] args = new String[base.length + extraArgs.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extraArgs, 0, args, base.length, extraArgs.length);
        // MicroEmulator takes the MIDlet class as the last argument.
        args[args.length - 1] = "zalbenix.main.GameMIDlet";
        org.microemu.app.Headless.main(args);
        // The result is not checked, so start returns after 10 s even if the MIDlet is not up.
        waitFor(() -> GameMIDlet.getInstance() != null && current() != null, 10000);
    }

    /** Starts the MIDlet and leaves the first-run form with Cancel, so the canvas is shown. */
    public static void startToMenu(String... extraArgs) {
        start(extraArgs);
        // The network form appears only on a first run, which every JVM is with memory RMS.
        if (current() instanceof NetworkSetupForm) {
            press("SOFT2");
        }
        waitFor(() -> current() == GameContext.getInstance(), 5000);
    }

    public static Displayable current() {
        // This is null until the emulator has MIDlet access, for example while starting.
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases a device button: SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0-9. */
    public static void press(String name) {
        button(name, true);
        sleep(50); // well under the pages' 200 ms key repeat, so one press is one step
        button(name, false);
    }

    /** Presses (down) or releases (then waits 150 ms) a device button, as the emulator's keyboard does. */
    public static void button(String name, boolean down) {
        // Buttons are found by name. An unknown name throws IllegalArgumentException.
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                if (down) {
                    im.buttonPressed(b, '\0');
                } else {
                    im.buttonReleased(b, '\0');
                    // The pause after release gives the game loop time to see the key go up.
                    sleep(150);
                }
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static void tap(int x, int y) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        sleep(150);
    }

    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // The condition is checked under the renderer lock, so it never reads state while the
            // loop is mid-frame. With ms of 0 or less it is never checked, and the result is
            // false.
            synchronized (GameContext.renderer) {
                if (cond.getAsBoolean()) {
                    return true;
                }
            }
            sleep(50);
        }
        return false;
    }

    /** Waits for the top page of the current screen to be that stage. */
    public static void expectStage(int stage) {
        assertTrue("stage " + stage, waitFor(() -> GameContext.getCurrentScreen().peekPage().stage == stage, 3000));
    }

    /**
     * Waits for the game loop to start a tick after now, so an action that holds the loop has ended
     * (1/14 holds it a second and drops a key pressed meanwhile).
     */
    public static boolean nextTick() {
        long now = System.currentTimeMillis();
        // The test passes only once a tick has begun after this call.
        return waitFor(() -> GameContext.lastFrameTime > now, 5000);
    }

    /** The canvas painted now. */
    public static Image paint() {
        // The size is fixed at 240x320 whatever the device size is.
        Image img = Image.createImage(240, 320);
        synchronized (GameContext.renderer) {
            GameContext.getInstance().paint(img.getGraphics());
        }
        return img;
    }

    public static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so results compare with 0xRRGGBB literals.
        return rgb[0] & 0xFFFFFF;
    }

    /** A private field of an object, or a static one of a class; a number as an Integer. */
    public static Object field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(owner instanceof Class ? null : owner);
            // Byte, short and other numbers become Integer, so they compare with int literals.
            // Long is kept as it is, since intValue would cut it.
            return v instanceof Number && !(v instanceof Long) ? Integer.valueOf(((Number) v).intValue()) : v;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked, and the thread's interrupt flag is not set
            // again.
            throw new RuntimeException(e);
        }
    }
}
