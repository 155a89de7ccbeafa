/*
 * Exercises ChatScreen in two roles: the static message history (push, clear, timed refresh and
 * removal of the oldest) and an instance used as a scrolling log page on a GameScreen. Each test
 * calls Phone.start() first so the emulated device is up before screen code runs. The history is
 * shared static state, so tests clear it before pushing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import zalbenix.main.GameScreen;

public class ChatTest {
    @Test
    public void aNewChatHistoryStartsEmpty() {
        Phone.start();
        ChatScreen.clearMessages();
        ChatScreen.pushMessage("a");
        assertTrue(ChatScreen.hasMessages());
        ChatScreen.clearMessages();
        assertFalse(ChatScreen.hasMessages());
    }

    @Test
    public void theLogKeepsThirtyLinesNewestOnTopAndKeysScrollTheSelectionIntoView() throws Exception {
        Phone.start();
        // Registers layout entry 150, 240 wide and 120 high with zero insets, which the ChatScreen
        // below is built on; setBounds repeats the same size.
        ItemTable.addEntry((short) 150, (short) 240, (short) 120, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1,
                (short) -1, (short) -1, (short) -1, (short) -1, -1);
        GameScreen screen = new GameScreen(GameContext.getInstance());
        ChatScreen log = new ChatScreen(screen, 150, (short) 150, (short) 0, (short) 0);
        log.setBounds((short) 0, (short) 0, (short) 240, (short) 120);
        screen.pushPage(log);
        // Pushes 31 lines (0 to 30) into a log expected to hold 30, so line0 is dropped: lines[0]
        // is the oldest kept (line1) and lines[29] the newest (line30).
        for (int i = 0; i <= 30; i++) {
            log.addItem("line" + i, -1, false, 1);
        }
        assertEquals(30, log.getItemCount());
        GameItem[] lines = log.getItems();
        assertEquals("line1", ((TextItem) lines[0]).getText());
        assertEquals("line30", ((TextItem) lines[29]).getText());
        assertEquals(0, lines[29].y);
        // The newest line sits at y 0 and each older one directly below the next newer: y[i] =
        // y[i+1] + height[i+1].
        for (int i = 0; i < 29; i++) {
            assertEquals(lines[i + 1].y + lines[i + 1].height, lines[i].y);
        }

        // down/right select older lines, up/left newer ones; each selection is scrolled into view
        for (int k = 0; k < 100 && (Integer) Phone.field(log, "selectedIndex") > 0; k++) {
            // The 100-press cap keeps the loop from hanging if a key stops moving the selection.
            log.handleKey(k % 2 == 0 ? 1 : 3);
        }
        int offset = (Integer) Phone.field(log, "scrollY");
        // scrollY is added to an item's y to get its place in the view; the oldest line must lie
        // wholly inside the 120-pixel height.
        assertTrue(lines[0].y + offset >= 0 && lines[0].y + offset + lines[0].height <= 120);
        for (int k = 0; k < 100 && (Integer) Phone.field(log, "selectedIndex") < 29; k++) {
            log.handleKey(k % 2 == 0 ? 0 : 2);
        }
        // Once the newest line is selected again, the offset must bring it back to the top edge.
        assertEquals(0, lines[29].y + (Integer) Phone.field(log, "scrollY"));
    }

    @Test
    public void theHistoryKeepsFiveAndDropsTheOldestEverySixSeconds() throws Exception {
        Phone.start();
        ChatScreen.clearMessages();
        for (int i = 0; i <= 5; i++) {
            ChatScreen.pushMessage("m" + i);
        }
        // All six were pushed just now, so the last-message time is current and no refresh is due
        // yet.
        assertFalse(ChatScreen.isRefreshDue());

        Field last = ChatScreen.class.getDeclaredField("lastMessageTime");
        last.setAccessible(true);
        // Backdating lastMessageTime by 6000 ms makes a refresh due; removeOldest is then expected
        // to restart the timer.
        last.setLong(null, System.currentTimeMillis() - 6000);
        assertTrue(ChatScreen.isRefreshDue());
        ChatScreen.removeOldest();
        assertFalse(ChatScreen.isRefreshDue());
        // After these, one of the kept messages remains; the next removal empties the history.
        for (int i = 0; i < 3; i++) {
            ChatScreen.removeOldest();
        }
        assertTrue(ChatScreen.hasMessages()); // six pushed, five kept
        ChatScreen.removeOldest();
        assertFalse(ChatScreen.hasMessages());
    }
}
