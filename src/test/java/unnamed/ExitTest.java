package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

public class ExitTest {
    @Test
    public void exitClosesStoresStopsTheConnectionAndOpensTheInfoUrl() throws Exception {
        List<String> shown = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> shown.add(text));
        // a server that holds its reply until the test ends, so the exit comes while a request runs
        CountDownLatch asked = new CountDownLatch(1), released = new CountDownLatch(1);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            asked.countDown();
            try {
                released.await();
            } catch (InterruptedException e) {
            }
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        Phone.startToMenu("--propertiesjad", "src/test/resources/device.jad");
        ConnectionThread.getInstance().connect("look", "", false);
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        GameContext.getCurrentScreen().peekPage().focusById(6);
        Phone.press("SELECT");

        assertTrue(shown.toString(), Phone.waitFor(() -> shown.stream().anyMatch(t -> t.endsWith("http://info.example/exit")), 3000));
        assertFalse(RecordStorage.isStoreOpen("swordRMS"));
        assertFalse(RecordStorage.isStoreOpen("srcRMS"));
        assertTrue(Phone.waitFor(() -> !ConnectionThread.getInstance().isAlive(), 3000));
        released.countDown();
        http.stop(0);
    }
}
