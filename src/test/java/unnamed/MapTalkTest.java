package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MapScreen.at;
import static unnamed.MapScreen.map;
import static unnamed.MapScreen.tap;
import static unnamed.Phone.button;

import org.junit.Test;

import standin.GameServer;
import standin.MapJobs;
import standin.World;
import zalbenix.main.GameScreen;
import zalbenix.main.ScreenStack;

public class MapTalkTest {
    @Test
    public void facingAnEntityTargetsItAndSelectingItRunsItsActionWithTheHerosCell() throws Exception {
        GameServer server = StandIn.start();
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
        GameScreen.lookDelay = 1000; // the stand-in walks the NPC a step per look
        ScreenStack screen = GameContext.getCurrentScreen();
        TextElement title = (TextElement) screen.getMainPage().getItemById(0);
        Widget npc = map().findEntity(World.NPC);
        // the NPC comes up to the hero at (4,4), the hero turns to it and the title names it
        assertTrue(Phone.waitFor(() -> Math.abs(npc.originX - 4) + Math.abs(npc.originY - 4) == 1
                && title.getLabel().endsWith("村长"), 15000));
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> screen.topPageId() == MapJobs.DIALOG, 5000));
        GameServer.Request talk = server.last.get("" + MapJobs.TALK);
        // The TALK request carries room 1 and the hero's cell 4,4 as headers.
        assertEquals("1 4 4", talk.header("roomid") + " " + talk.header("userx") + " " + talk.header("usery"));
        // Item -1 of the dialog shows the cell the action was run from.
        assertTrue(((TextElement) screen.peekPage().getItemById(-1)).getLabel().contains("[4,4]"));
        assertEquals(MapJobs.FIGHT, ((TextItem) screen.peekPage().getItemById(1)).actionId); // 战斗
        Phone.press("SELECT"); // 关闭
        assertTrue(Phone.waitFor(() -> screen.peekPage() == map(), 3000));

        // the chest and the sign share the cell above (10,3): a choice menu, then the chosen one's dialog
        tap(10, 4);
        assertTrue(Phone.waitFor(() -> at(10, 4), 5000));
        Phone.press("UP");
        assertTrue(Phone.waitFor(() -> at(10, 3) && title.getLabel().endsWith("宝箱"), 3000));
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> screen.topPageId() == MapJobs.CHOICE, 3000));
        button("DOWN", true); // a short press: held for the menu's repeat delay it would step twice
        button("DOWN", false);
        Phone.press("SELECT");
        assertTrue(Phone.waitFor(() -> screen.topPageId() == MapJobs.DIALOG, 5000));
        assertTrue(server.last.containsKey("" + MapJobs.SIGN_ACTION));
        // SOFT2 backs out one page at a time: from the dialog to the choice menu, then to the map.
        Phone.press("SOFT2");
        // There is no wait here. The 150 ms sleep after the button release is relied on instead.
        assertEquals(MapJobs.CHOICE, screen.topPageId());
        Phone.press("SOFT2");
        assertTrue(screen.peekPage() == map());
        server.stop();
    }
}
