/*
 * Loads the save at entry 253, continues, and waits for the level 4 sequence at entry 269. Key 7
 * toggles into look mode (screen 18), where holding 6 must move the camera right, and back to play
 * (screen 12); key * opens the slot screen (13), where 6 steps through targets and 5 returns to
 * play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Look mode (key 7 in mode 0, arrows pan, 7 leaves) and the slot screen (key *, step, times). */
public class LookAndSlotTest {

    @Test
    public void lookAroundAndStepThroughTargets() throws Exception {
        // a save at entry 253 (the op 12 after level 3), player floating at 96,160
        GameHarness.startAtMenu(new int[] {2, 253, 14, 96, 16, 160, 20, 4, 21, 5});
        GameHarness.pick(8);
        GameHarness.waitFor("level 4 sequence", () -> Game.scriptPos == 269 && GameDynamics.objState != null, 8000);

        GameHarness.press(GameHarness.KEY_7);
        GameHarness.waitFor("look mode", () -> Game.screenId == 18, 2000);
        int cameraX = Game.cameraX;
        GameHarness.hold(GameHarness.KEY_6, 600);
        GameHarness.waitFor("panned right", () -> Game.cameraX > cameraX + 20, 2000);
        GameHarness.press(GameHarness.KEY_7);
        GameHarness.waitFor("back in play", () -> Game.screenId == 12, 2000);

        GameHarness.press(GameHarness.STAR);
        GameHarness.waitFor("slot screen", () -> Game.screenId == 13, 2000);
        // The test expects the targets to wrap after two steps of 6, so the list holds exactly
        // two.
        int first = Game.selectedSlot;
        assertTrue("a target is shown", first >= 0);
        assertTrue("with its time left", Game.slotTime > 0);
        GameHarness.press(GameHarness.KEY_6);
        assertNotEquals("the next target", first, Game.selectedSlot);
        GameHarness.press(GameHarness.KEY_6);
        assertEquals("and round again", first, Game.selectedSlot);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitFor("back in play", () -> Game.screenId == 12, 2000);
    }
}
