/*
 * Logs in with the remember toggle on through a local proxy socket, checks that the init request
 * carries cache level 75 and that account and password are saved as swordRMS records 1 and 2, then
 * builds a fresh login screen and checks it shows both with the toggle checked.
 */
package zalbenix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import unnamed.ToggleItem;
import unnamed.BattleRegistry;
import unnamed.ConnectionThread;
import unnamed.GameContext;
import unnamed.ItemPanel;
import unnamed.Phone;
import unnamed.Proxy;
import unnamed.RecordStorage;
import unnamed.TextItem;

public class RememberAccountTest {
    /**
     * Finds the record id for key and decodes its bytes back to a string.
     */
    static String record(int key) {
        return ConnectionThread.decodeString(RecordStorage.readSwordRecord(RecordStorage.findSwordRecord(key)));
    }

    @Test
    public void loginWithTheToggleSavesTheAccountAndTheNextStartShowsIt() throws Exception {
        ServerSocket proxy = Proxy.open();
        Phone.startToMenu();
        ActionHandler.handleAction(0x400004B); // cache plan 75, sent with the login below
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> GameContext.getCurrentScreen().peekPage().stage == 2, 3000));
        ItemPanel login = GameContext.getCurrentScreen().peekPage();
        ((TextItem) login.getItemById(1)).setText("acc");
        ((TextItem) login.getItemById(3)).setText("pwd");
        // Item 9 is the toggle; SELECT on it flips it to checked, as the next assertion shows.
        login.focusById(9);
        Phone.press("SELECT");
        assertTrue(((ToggleItem) login.getItemById(9)).isChecked());
        login.focusById(5);
        Phone.press("SELECT");

        String request = Proxy.next(proxy, "_arg=0:0:75:0:0");
        assertTrue(request, request.contains("_cmd: init") && request.endsWith("_arg=0:0:75:0:0"));
        assertEquals("acc", record(1));
        assertEquals("pwd", record(2));

        synchronized (GameContext.renderer) {
            new LoginScreen(GameContext.getInstance());
        }
        ItemPanel next = BattleRegistry.find(2);
        assertEquals("acc", ((TextItem) next.getItemById(1)).getText());
        assertEquals("pwd", ((TextItem) next.getItemById(3)).getText());
        assertTrue(((ToggleItem) next.getItemById(9)).isChecked());
    }
}
