package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChatTest {
    @Test
    public void aNewChatHistoryStartsEmpty() {
        Phone.start();
        ChatScreen.initTiles();
        ChatScreen.pushMessage("a");
        assertTrue(ChatScreen.hasMessages());
        ChatScreen.initTiles();
        assertFalse(ChatScreen.hasMessages());
    }
}
