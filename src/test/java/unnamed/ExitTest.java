/*
 * Starts the JAD-configured client, leaves a request hanging on a proxy that accepts but never
 * replies, then chooses main-menu item 6. The exit is expected to report the info URL through the
 * emulator's Message listener, close both record stores and let the connection thread end.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class ExitTest {
    @Test
    public void exitClosesStoresStopsTheConnectionAndOpensTheInfoUrl() throws Exception {
        List<String> shown = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> shown.add(text));
        // a proxy that takes the request and never answers, so the exit comes while a request runs
        ServerSocket proxy = Proxy.open();
        Phone.startToMenu("--propertiesjad", "src/test/resources/device.jad");
        ConnectionThread.getInstance().connect("look", "", false);
        // Holding the accepted socket keeps the request running while exit is chosen.
        Socket held = proxy.accept();
        GameContext.getCurrentScreen().peekPage().focusById(6);
        Phone.press("SELECT");

        // shown.toString() as the message lists everything collected if the wait fails.
        assertTrue(shown.toString(), Phone.waitFor(() -> shown.stream().anyMatch(t -> t.endsWith("http://info.example/exit")), 3000));
        assertFalse(RecordStorage.isStoreOpen("swordRMS"));
        assertFalse(RecordStorage.isStoreOpen("srcRMS"));
        assertTrue(Phone.waitFor(() -> !ConnectionThread.getInstance().isAlive(), 3000));
        held.close();
    }
}
