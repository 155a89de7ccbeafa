package unnamed;

import org.junit.Test;

public class BattleTest {
    @Test
    public void disposeRunsAgainAfterTheSlotsAreCleared() {
        Phone.start();
        BattleScene.setLevelTable(new int[2]);
        new BattleScene(null, 0, (short) -1).dispose();
        new BattleScene(null, 0, (short) -1).dispose();
    }
}
