/*
 * Two rules, with one server and phone started once for the class: a choice item's value gives the
 * request's path, domain and character name, and words after the third are dropped; and a
 * background fetch started by packet op 18 follows only a limited chain of redirects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.GameServer;
import zalbenix.main.ActionHandler;
import zalbenix.main.ScreenStack;

/** The rules server select and the server-driven links rest on. */
public class ServerRulesTest {
    /**
     * Shared by both tests, started before the phone so the client's proxy setting points at it.
     */
    private static GameServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = StandIn.start();
        Phone.startToMenu();
    }

    @Test
    public void enterTakesPathDomainAndKeyFromTheFocusedChoiceAndIgnoresWhatFollows() {
        ScreenStack screen = GameContext.getCurrentScreen();
        // Holding the renderer's lock keeps code synchronized on it out until the page is pushed
        // and focused.
        synchronized (GameContext.renderer) {
            ItemTable.addEntry((short) 169, (short) 200, (short) 40, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1,
                    (short) -1, (short) -1, (short) -1, (short) -1, 0);
            ItemPanel page = new ItemPanel(screen, 169, (short) 169, (short) 0, (short) 0);
            page.addChoiceItem((short) 0, (short) 0, (short) 100, (short) 20, (short) 1, "进入游戏", 0x1000008, 0,
                    "/p/q d.example 角色 more words", "");
            screen.pushPage(page);
            page.focusById(1);
        }
        String fields = RecordStorage.getSrcVersion() + ":" + RecordStorage.getSrcCount() + ":" + RecordStorage.loadCacheLevel()
                + ":" + RecordStorage.getImgVersion() + ":" + RecordStorage.getImageEntryCount();
        // holding the thread's lock keeps it from taking the request; the reset then drops it
        synchronized (ConnectionThread.getInstance()) {
            ActionHandler.handleAction(0x1000008);
            assertEquals("http://d.example/p/q", ConnectionThread.requestUrl);
            assertEquals("角色", ConnectionThread.charName);
            assertEquals("_arg=" + fields, ConnectionThread.requestBody);
            ConnectionThread.resetConnection();
        }
    }

    @Test
    public void aBackgroundFetchFollowsTenRedirectsAtMost() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(18); // op 18: the URL answers 15 redirects
        d.writeUTF("http://game-server.example/hop/15?limit");
        PacketReader.getInstance().setData(b.toByteArray(), 0, b.size());
        MiscPacketHandler.dispatch(PacketReader.getInstance());
        PacketReader.getInstance().reset();
        assertTrue(Phone.waitFor(() -> server.fetched.contains("http://game-server.example/hop/6?limit"), 5000));
        Phone.sleep(1000);
        // The chain counts down from hop 15, so the tenth fetch is hop 6; a further second without
        // an eleventh shows the limit is 10.
        assertEquals(10, server.fetched.stream().filter(u -> u.endsWith("?limit")).count());
    }
}
