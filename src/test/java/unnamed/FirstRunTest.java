/*
 * Follows the first-run network check: OK on NetworkSetupForm sends a direct request and then a
 * proxied one, both read and dropped by the local proxy. The client is then expected to settle on
 * net mode 2, save it and return to the canvas, and a later startApp goes straight to the canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import zalbenix.main.GameMIDlet;

public class FirstRunTest {
    @Test
    public void okChecksDirectThenProxyFallsBackToDirectAndLaterStartsSkipTheForm() throws Exception {
        ServerSocket proxy = Proxy.open();
        Phone.start();
        assertTrue(Phone.current() instanceof NetworkSetupForm);
        NetworkSetupForm form = (NetworkSetupForm) Phone.current();
        assertEquals(-1, RecordStorage.findSwordRecord(8));
        Phone.press("SOFT1");

        // neither check gets an answer: each connection is dropped once read
        String direct = Proxy.next(proxy, "\r\n\r\n");
        assertTrue(direct, direct.startsWith("GET http://gamehost.example/1.html"));
        String viaProxy = Proxy.next(proxy, "\r\n\r\n");
        // Skips repeated direct GETs until the proxied request arrives.
        while (viaProxy.contains("gamehost.example/1.html")) { // the JDK may retry a dropped GET once
            viaProxy = Proxy.next(proxy, "\r\n\r\n");
        }
        // The proxied request goes to a gateway address, with the game host carried in
        // X-Online-Host.
        assertTrue(viaProxy, viaProxy.startsWith("GET http://10.0.0.172:80/1.html")
                && viaProxy.contains("X-Online-Host: game-server.example"));
        proxy.close(); // any retry is refused

        // Allows up to 10 s for both failed checks to finish.
        assertTrue(Phone.waitFor(() -> (Integer) Phone.field(form, "state") == 2, 10000)); // OK is back
        assertEquals(2, ConnectionThread.getNetMode());
        assertEquals(2, RecordStorage.loadNetMode());
        Phone.press("SOFT1");
        assertTrue(Phone.waitFor(() -> Phone.current() == GameContext.getInstance(), 3000));
        assertNotEquals(-1, RecordStorage.findSwordRecord(8));

        // Calling startApp again acts as a later launch; record 8 now exists, so the form is not
        // shown.
        GameMIDlet.getInstance().startApp();
        assertTrue(Phone.current() == GameContext.getInstance());
    }
}
