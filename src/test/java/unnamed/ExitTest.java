package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class ExitTest {
    @Test
    public void exitClosesStoresStopsTheConnectionAndOpensTheInfoUrl() {
        List<String> shown = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> shown.add(text));
        Phone.startToMenu("--propertiesjad", "src/test/resources/device.jad");
        GameContext.getCurrentScreen().peekPage().focusById(6);
        Phone.press("SELECT");

        assertTrue(shown.toString(), Phone.waitFor(() -> shown.stream().anyMatch(t -> t.endsWith("http://info.example/exit")), 3000));
        assertFalse(RecordStorage.isStoreOpen("swordRMS"));
        assertFalse(RecordStorage.isStoreOpen("srcRMS"));
        assertTrue(Phone.waitFor(() -> !ConnectionThread.getInstance().isAlive(), 3000));
    }
}
