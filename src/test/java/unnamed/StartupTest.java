/*
 * Starts the MIDlet to its first menu and checks that the login screen is current, that the top
 * panel is at stage 1, and what its buttons are.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zalbenix.main.LoginScreen;

public class StartupTest {
    @Test
    public void midletStartsToTheLoginMenu() {
        Phone.startToMenu();
        assertTrue(GameContext.getCurrentScreen() instanceof LoginScreen);
        assertEquals(1, GameContext.getCurrentScreen().peekPage().stage);
        // the five menu buttons are items 2-6 of panel 1
        for (int id = 2; id <= 6; id++) {
            assertTrue(GameContext.getCurrentScreen().peekPage().getItemById(id) instanceof AnimatedWidget);
        }
    }
}
