package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Battle;
import standin.GameServer;
import zalbenix.main.ActionHandler;
import zalbenix.main.GameScreen;

/**
 * The battle jobs, logged in on the map, against the stand-in's practice fight. Each test starts a
 * fight when none is on; they run in job order, which also lets one fight serve several jobs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {
    private static GameServer server;

    @BeforeClass
    public static void enter() throws Exception {
        server = StandIn.start();
        // Every test assumes the hero is already logged in and on the map.
        assertTrue(StandIn.enterWorld(server, "hero", "pw"));
    }

    /** A fight on, its turn open: starts one (the NPC dialog's 战斗 button) unless one is on. */
    private static Battle.Fight fight() {
        // a fight whose last round is in plays out, and the map comes back, first
        assertTrue(Phone.waitFor(() -> BattleScene.inBattle ? !current().over : StandIn.inGame(), 20000));
        if (!BattleScene.inBattle) {
            // The action runs while holding the renderer lock, like every UI call in this class.
            synchronized (GameContext.renderer) {
                ActionHandler.handleAction(Battle.START);
            }
        }
        // A turn is open when mode is 1.
        assertTrue(Phone.waitFor(() -> BattleScene.inBattle && BattleScene.mode == 1, 20000));
        return current();
    }

    private static Battle.Fight current() {
        // The fight is looked up by the sessionId header of the last 2001 request the server
        // received.
        return server.battle.fights.get(server.last.get("2001").header("sessionId"));
    }

    /** In the open turn, focuses an item of the battle panel and fires it; false outside the turn. */
    private static boolean choose(int itemId) {
        synchronized (GameContext.renderer) {
            if (BattleScene.mode != 1) {
                return false;
            }
            // Focusing the item and then sending command 8 fires it.
            GameContext.getCurrentScreen().peekPage().focusById(itemId);
            GameContext.getCurrentScreen().onCommand(8);
            return true;
        }
    }

    private static int width(int itemId) {
        return ((BattleScene) BattleRegistry.find(Battle.STAGE)).getItemById(itemId).width;
    }

    private static int pixel(int x, int y) {
        // The pixel is read from a fresh paint of the phone screen.
        return Phone.pixel(Phone.paint(), x, y);
    }

    @Test
    public void job1TheNpcActionStartsAFightThatCoversTheMap() {
        if (!BattleScene.inBattle) {
            assertTrue(Phone.waitFor(StandIn::inGame, 20000));
            // The map pixel is checked only when no fight is on yet, since an earlier test may
            // have left one running.
            assertEquals(0xD83030, pixel(86, 90)); // the hero on the map
        }
        fight();
        assertTrue(GameContext.getCurrentScreen().peekPage() == BattleRegistry.find(Battle.STAGE));
        assertEquals(0x3050D8, pixel(180, 180)); // the hero's figure in its animation slot
        assertNotEquals(0xD83030, pixel(86, 90));
        assertEquals("{CFFFF00}hero", TextTable.get(Battle.HERO_NAME));
        // The bar width is proportional to HP with integer truncation; e.g. half of FOE_HP gives
        // half of BAR.
        assertEquals(current().foeHp * Battle.BAR / Battle.FOE_HP, width(Battle.FOE_BAR));
    }

    @Test
    public void job2aTheChoiceIsSentBeforeTheTimerRunsOut() {
        fight();
        // The key is removed first, so the wait below only sees a request sent after this point.
        server.last.remove("2003");
        synchronized (GameContext.renderer) {
            GameContext.getCurrentScreen().onCommand(3); // right: from 攻击 to 防御
            assertEquals(Battle.DEFEND_ITEM, GameContext.getCurrentScreen().peekPage().getFocusId());
            GameContext.getCurrentScreen().onCommand(8);
            // Both values are checked under the same lock that fired the choice.
            assertTrue(BattleScene.mode == 2 && BattleScene.timeUp);
        }
        assertTrue(Phone.waitFor(() -> server.last.containsKey("2003"), 5000));
    }

    @Test
    public void job2bTheDefaultIsSentWhenTheTimerRunsOut() {
        Battle.Fight f = fight();
        server.last.remove("2004");
        // The wait is longer than the 20 s turn timer, so the default has time to go out.
        assertTrue(Phone.waitFor(() -> server.last.containsKey("2004"), 25000));
        // When the timer runs out, focus is left on the auto item.
        assertEquals(Battle.AUTO, BattleScene.focusIndex);
        assertTrue(Phone.waitFor(() -> f.auto, 5000));
    }

    @Test
    public void job3FightlookAnswersTheRoundTheChoiceAsked() {
        Battle.Fight f = fight();
        int foeHp = f.foeHp;
        server.last.remove("fightlook");
        choose(Battle.ATTACK_ITEM);
        // the bars come to show the HP the stand-in computed for the round
        assertTrue(Phone.waitFor(() -> f.foeHp < foeHp && BattleScene.mode == 1
                && width(Battle.FOE_BAR) == f.foeHp * Battle.BAR / Battle.FOE_HP
                && width(Battle.HERO_BAR) == f.heroHp * Battle.BAR / Battle.HERO_HP, 10000));
        assertTrue(server.last.containsKey("fightlook"));
    }

    @Test
    public void job4CancellingAutoFightResetsTheTimerAndTellsTheServer() {
        Battle.Fight f = fight();
        server.last.remove("cancel_auto_fight");
        // once the turn's timer has stepped, 取消自动 puts it back to 20 s
        assertTrue(Phone.waitFor(() -> timer() < 20 && choose(Battle.CANCEL_ITEM) && timer() == 20, 10000));
        assertTrue(Phone.waitFor(() -> server.last.containsKey("cancel_auto_fight") && !f.auto, 5000));
    }

    @Test
    public void job5TheLastRoundEndsTheFightAndLookResumes() {
        Battle.Fight f = fight();
        server.last.remove("look");
        while (!f.over) {
            // Each pass either finds the fight over or attacks. The wait below is not asserted,
            // because the last round may leave the battle.
            assertTrue(Phone.waitFor(() -> f.over || choose(Battle.ATTACK_ITEM), 30000));
            Phone.waitFor(() -> BattleScene.mode != 1, 5000);
        }
        assertTrue(Phone.waitFor(() -> !BattleScene.inBattle, 10000));
        assertTrue(ConnectionThread.getStatusText().startsWith("{CFFFFFF}战斗结束"));
        assertTrue(Phone.waitFor(() -> server.last.containsKey("look") && StandIn.inGame(), 10000));
        // The server drops a finished fight from its table.
        assertFalse(server.battle.fights.containsValue(f));
    }

    /** The turn timer's two digits. */
    private static int timer() {
        // The two fields are combined as tens and units; e.g. 1 and 8 give 18.
        return (Integer) Phone.field(BattleScene.class, "minutesLeft") * 10
                + (Integer) Phone.field(BattleScene.class, "secondsLeft");
    }
}
