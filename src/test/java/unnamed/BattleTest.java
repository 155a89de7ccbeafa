/*
 * Builds BattleScene panels straight on a stub page stack, with no server, and drives them by
 * calling updateItems as a single tick. The tests check the static BattleScene fields mode,
 * inBattle and timeUp, along with TextTable texts and item widths. Each test calls scene() afresh,
 * which restarts the phone and re-adds table entry 149.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import zalbenix.main.ScreenStack;

public class BattleTest {
    @Test
    public void disposeRunsAgainAfterTheSlotsAreCleared() {
        // Both scenes share the static slots, so the first dispose leaves the second to dispose a
        // scene whose slots are already cleared.
        BattleScene first = scene();
        BattleScene second = scene();
        second.queueName((byte) 0, (short) 7001, "name");
        first.dispose(); // clears the shared slots
        second.dispose();
        assertEquals(0, second.getItemCount());
        assertNull(Phone.field(second, "nameQueue")); // the last thing dispose clears
    }

    /** A scene on an ItemTable entry of its own, on a page stack, with two choices and an HP bar. */
    private static BattleScene scene() {
        Phone.start();
        // Entry 149 is the same value passed to the BattleScene constructor below.
        ItemTable.addEntry((short) 149, (short) 240, (short) 296, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1,
                (short) -1, (short) -1, (short) -1, (short) -1, 0);
        BattleScene.setPositionTable(new int[2]);
        // The stubbed tick, paint and onReset leave updateItems as the only thing that moves the
        // scene's state.
        ScreenStack stack = new ScreenStack(null) {
            public void tick() {
            }

            public void paint(Graphics g) {
            }

            protected void onReset() {
            }
        };
        BattleScene scene = new BattleScene(stack, 149, (short) 149);
        stack.pushPage(scene);
        scene.addLinkItem((short) 0, (short) 0, (short) 60, (short) 20, (short) 1, "a", 2002, "a");
        scene.addLinkItem((short) 80, (short) 0, (short) 60, (short) 20, (short) 2, "b", 2003, "b");
        // Image item -20 starts 60 wide; the script test narrows it to 33 through queueTarget.
        scene.addImageLinkItem((short) 0, (short) 40, (short) 60, (short) 6, (short) -20, 1);
        return scene;
    }

    @Test
    public void theScriptRunsInQueueOrderAfterEachDelayThenTheTurnComesBack() {
        BattleScene scene = scene();
        scene.queueName((byte) 0, (short) 7001, "first");
        scene.queueTarget((byte) 0, (byte) -20, (short) 33, (short) -1, (short) -1);
        scene.queueName((byte) 2, (short) 7002, "second");
        scene.queueMessage((byte) 0, (byte) 1, "-12");
        // Here the queued entries land one per tick: the first name on tick one, the bar width on
        // tick two, and the second name (delay 2) on tick three.
        scene.updateItems();
        assertEquals(3, BattleScene.mode); // a script plays before the turn
        assertEquals("first", TextTable.get(7001));
        assertEquals(60, scene.getItemById(-20).width);
        scene.updateItems();
        assertEquals(33, scene.getItemById(-20).width);
        assertNull(TextTable.get(7002));
        scene.updateItems();
        assertEquals("second", TextTable.get(7002));
        int ticks = 0;
        while (BattleScene.mode == 3 && ticks < 50) {
            scene.updateItems();
            ticks++;
        }
        assertEquals(1, BattleScene.mode);
        assertEquals(18, ticks); // 2 of delay, 1 to show the message, 13 on screen, 2 to clear it
    }

    @Test
    public void anEffectWithNoOverlayLeavesTheNextEffectItsOwnId() {
        BattleScene scene = scene();
        SpriteSlot spark = new SpriteSlot((short) -1, (short) 0, (short) 0, (short) 9001);
        ItemRegistry.add(spark);
        scene.queueEffect((byte) 0, (byte) 0, (short) 9000); // no overlay has this id
        scene.queueEffect((byte) 0, (byte) 0, (short) 9001);
        scene.updateItems();
        scene.updateItems();
        // The unmatched id 9000 must not take up an overlay, so the second effect finds spark
        // under its own id 9001.
        assertSame(spark, Phone.field(scene, "overlay"));
    }

    @Test
    public void command124StartsTheFightWithTheTurnOpen() {
        BattleScene scene = scene();
        scene.queueSlot((byte) 0, (byte) 0, (byte) 124);
        scene.updateItems();
        assertTrue(BattleScene.inBattle);
        assertEquals(1, BattleScene.mode);
    }

    @Test
    public void theTurnTimerRunsOutIntoWaitingAndKeysCountOnlyInTheTurn() {
        // A short initial timer lets the turn run out within the 2.5 s loop below.
        BattleScene.setInitialTimer(1);
        BattleScene scene = scene();
        // Key 3 moves focus from link item 1 to link item 2.
        scene.handleKey(3);
        assertEquals(2, scene.getFocusId());
        BattleScene.timeUp = true;
        long end = System.currentTimeMillis() + 2500;
        while (BattleScene.mode == 1 && System.currentTimeMillis() < end) {
            scene.updateItems();
            Phone.sleep(50);
        }
        assertEquals(2, BattleScene.mode);
        assertFalse(BattleScene.timeUp); // GameScreen.isBusy then sends the default once
        // Mode is now 2, so key 2 must leave the focus on item 2.
        scene.resetRepeat();
        scene.handleKey(2);
        assertEquals(2, scene.getFocusId());
    }
}
