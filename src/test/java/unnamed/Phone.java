package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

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
        if (started) {
            return;
        }
        started = true;
        String[] base = {"--usesystemclassloader", "--resizableDevice", "240", "320"};
        String[] args = new String[base.length + extraArgs.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extraArgs, 0, args, base.length, extraArgs.length);
        args[args.length - 1] = "zalbenix.main.GameMIDlet";
        org.microemu.app.Headless.main(args);
        waitFor(() -> GameMIDlet.getInstance() != null && current() != null, 10000);
    }

    /** Starts the MIDlet and leaves the first-run form with Cancel, so the canvas is shown. */
    public static void startToMenu(String... extraArgs) {
        start(extraArgs);
        if (current() instanceof NetworkSetupForm) {
            press("SOFT2");
        }
        waitFor(() -> current() == GameContext.getInstance(), 5000);
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases a device button: SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0-9. */
    public static void press(String name) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                im.buttonPressed(b, '\0');
                sleep(50); // well under the pages' 200 ms key repeat, so one press is one step
                im.buttonReleased(b, '\0');
                sleep(150);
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
            synchronized (GameContext.renderer) {
                if (cond.getAsBoolean()) {
                    return true;
                }
            }
            sleep(50);
        }
        return false;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
