/*
 * Starts a new game and follows the opening script by polling op(), the opcode at the current
 * entry. It watches the locked, letterboxed walk and a shake until op 6, pages two text boxes,
 * answers the wait for a hit and the trigger box with 5, hits the first target, plays on to entry
 * 58 and presses the left soft key until the script reaches entry 102.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game: the scripted walk under the letterbox, a shake, text boxes paged with 5, the wait
 * for a hit, the trigger box, a target hit with 5, and the skip span left with the left soft key.
 */
public class PlayTest {

    static int op() {
        return Game.scriptOps[Game.scriptPos];
    }

    @Test
    public void newGameRunsThroughTheOpeningScript() throws Exception {
        GameHarness.startAtMenu(new int[0]);
        GameHarness.pick(7);
        GameHarness.waitFor("scripted walk", () -> op() == 13 && Game.gameState == 5, 5000);
        assertTrue(Game.letterbox && Game.movementLocked);
        boolean shaken = false;
        // Polls every 10 ms until op 6, noting any shake; the test fails if the walk runs past
        // entry 23.
        while (op() != 6) {
            shaken |= Game.shakeCount > -1;
            assertTrue(Game.scriptPos < 24);
            Thread.sleep(10);
        }
        assertTrue("shake", shaken);
        assertEquals("walked to 144", 144, GameDynamics.playerX);

        GameHarness.waitFor("text box", () -> Game.screenId == 14 && TextRenderer.canScrollDown, 2000);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitFor("its second page", () -> TextRenderer.canScrollUp && !TextRenderer.canScrollDown, 2000);
        assertEquals(23, Game.scriptPos);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitFor("second text box", () -> Game.scriptPos == 24 && Game.screenId == 14, 2000);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitFor("wait for a hit", () -> op() == 24 && Game.screenId == 12, 2000);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitFor("trigger box", () -> op() == 17 && Game.inRegion, 3000);
        // The stat is read before the hit so that the +5 can be checked against it.
        int stat = Game.statValues[Game.currentStat];
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitFor("sequence 0", () -> op() == 32 && GameDynamics.objState != null, 3000);

        GameHarness.hitTarget(0);
        assertEquals("+5 for the hit", stat + 5, Game.statValues[Game.currentStat]);

        GameHarness.advanceTo(58, 60000);
        GameHarness.pressUntil(GameHarness.SOFT_LEFT, "past the skip span", () -> Game.scriptPos >= 102);
    }
}
