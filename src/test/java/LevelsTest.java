import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level list: a locked level stays shut, an unlocked one is played in challenge mode to its
 * result screen (score with a time bonus, the best score saved), then the scores view.
 */
public class LevelsTest {

    @Test
    public void challengeLevelToResultAndScores() throws Exception {
        // a save at entry 133: past level 0's end (132), not level 1's (166)
        GameHarness.startAtMenu(new int[] {2, 133, 14, 96, 16, 160, 20, 1, 21, 5});
        GameHarness.pick(26);
        GameHarness.waitFor("level list", () -> Game.screenId == 35, 3000);
        assertEquals("level 1 open", 28, Game.currentMenuItems[0]);
        assertEquals("level 2 locked", 27, Game.currentMenuItems[1]);
        GameHarness.choose(35, 1);
        Thread.sleep(500);
        assertEquals("a locked level keeps the list open", 35, Game.screenId);
        assertEquals(Game.menuMaxHeight, Game.menuAnim);

        GameHarness.choose(35, 0);
        GameHarness.waitFor("level 1 target", () -> Game.challengeMode && Game.scriptPos == 117 && GameDynamics.objState != null, 8000);
        GameHarness.hitTarget(0);
        GameHarness.waitFor("result", () -> Game.gameState == 4 && Game.screenId == 36, 5000);
        assertTrue("time bonus", Game.bonusPoints > 0);
        assertEquals("the hit, times 80 in challenge mode, and the bonus", 5 * 80 + Game.bonusPoints, Game.earnedPoints);
        byte[] record = GameHarness.record();
        int saved = (record[23] & 0xff) | (record[24] & 0xff) << 8 | (record[25] & 0xff) << 16 | (record[26] & 0xff) << 24;
        assertEquals("best score saved", Game.earnedPoints, saved);

        Thread.sleep(500);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitForWheel(30);
        GameHarness.pick(26);
        GameHarness.choose(35, 5);
        GameHarness.waitFor("scores view", () -> Game.screenId == 39, 3000);
        assertEquals(saved, Game.levelScores[0]);
        Thread.sleep(500);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitForWheel(30);
    }
}
