/*
 * Submits a wrong password, waits until the connection is idle and the error dialog is on top,
 * checks its message and its back-to-login choice, then returns to the login panel and logs in
 * correctly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import zalbenix.main.LoginScreen;
import zalbenix.main.ScreenStack;

public class WrongPasswordTest {
    @Test
    public void wrongPasswordShowsTheMessageAndGoesBackToLogin() throws Exception {
        GameServer server = StandIn.start();
        server.world.accounts.put("hero", "pw");
        Phone.startToMenu();
        StandIn.select(2);
        StandIn.submit("hero", "bad", 5);
        // The dialog's page id is the value the screen holds at index 12, so the wait compares the
        // top page with it.
        assertTrue(Phone.waitFor(() -> !ConnectionThread.isActive() && GameContext.getCurrentScreen().topPageId()
                == GameContext.getCurrentScreen().getValue(12), 10000));
        ItemPanel dialog = GameContext.getCurrentScreen().peekPage();
        assertEquals("{CFFFFFF}密码错误", ((TextElement) dialog.getItemById(-1)).getLabel());
        assertEquals("返回登录", dialog.focusItem.text);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> {
            ScreenStack s = GameContext.getCurrentScreen();
            return s instanceof LoginScreen && s.topPageId() == 2;
        }, 5000));
        assertTrue(Phone.nextTick());
        StandIn.submit("hero", "pw", 5);
        assertTrue(StandIn.pick(0));
        server.stop();
    }
}
