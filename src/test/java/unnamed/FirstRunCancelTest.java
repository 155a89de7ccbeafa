/*
 * On a first start the NetworkSetupForm is shown; the right soft key leaves it for the game
 * canvas, after which sword record 8 exists and record 3 does not.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstRunCancelTest {
    @Test
    public void cancelSavesOnlyTheFirstRunRecord() {
        Phone.start();
        assertTrue(Phone.current() instanceof NetworkSetupForm);
        Phone.press("SOFT2");
        assertTrue(Phone.waitFor(() -> Phone.current() == GameContext.getInstance(), 3000));
        assertNotEquals(-1, RecordStorage.findSwordRecord(8));
        assertEquals(-1, RecordStorage.findSwordRecord(3));
    }
}
