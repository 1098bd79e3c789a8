import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The action modes and moving, from a save before level 2: key 0 cycles the action mode, key 7
 * shoots the floater of level 2 and grapples the anchor of level 3 until it gives; in level 4
 * arrows swim, swimming down lands on the floor, a long press of up lifts off, a double tap
 * dashes.
 */
public class ActionsTest {

    @Test
    public void shootGrappleAndMoves() throws Exception {
        // a save at entry 167 (the op 12 after level 1), player floating at 96,160
        GameHarness.startAtMenu(new int[] {2, 167, 14, 96, 16, 160, 20, 2, 21, 5});
        GameHarness.pick(8);
        GameHarness.waitFor("level 2 sequence", () -> Game.scriptPos == 172 && GameDynamics.objState != null, 8000);
        // the rescue state (55), as a script entry can set it, with no object near: the objects
        // still update and the sequence clock still runs
        GameDynamics.actionState = 55;
        int tick = GameDynamics.globalTick;
        Thread.sleep(500);
        assertTrue("sequence clock runs in state 55", GameDynamics.globalTick > tick + 2);
        GameDynamics.actionState = 5;
        GameHarness.press(GameHarness.KEY_0);
        Thread.sleep(300);    // a second press within 350 ms would be a double tap
        GameHarness.press(GameHarness.KEY_0);
        assertEquals("shoot mode", 2, Game.actionMode);
        GameHarness.press(GameHarness.KEY_7);
        GameHarness.waitFor("floater shot", () -> GameDynamics.objState[0][3] >= 4, 3000);
        closeStatBoard();

        GameHarness.waitFor("level 3 sequence", () -> Game.scriptPos == 217 && GameDynamics.objState != null, 8000);
        GameHarness.press(GameHarness.KEY_0);
        Thread.sleep(300);
        GameHarness.press(GameHarness.KEY_0);
        assertEquals("grapple mode", 1, Game.actionMode);
        GameHarness.display().keyPressed(GameHarness.KEY_7);
        GameHarness.waitFor("anchor pulled in", () -> GameDynamics.objState[0][3] >= 4, 12000);
        GameHarness.display().keyReleased(GameHarness.KEY_7);
        closeStatBoard();
        GameHarness.waitFor("level 4 sequence", () -> Game.scriptPos == 269 && GameDynamics.objState != null, 8000);
        GameHarness.press(GameHarness.KEY_0);
        Thread.sleep(300);    // a second press within 350 ms would be a double tap
        GameHarness.press(GameHarness.KEY_0);
        assertEquals("cycled on to look mode", 0, Game.actionMode);

        int x = GameDynamics.playerX;
        GameHarness.hold(GameHarness.ARROW_LEFT, 300);
        assertTrue("swam left", GameDynamics.playerX < x);
        assertEquals(2, GameDynamics.facing);

        GameHarness.waitFor("landed", () -> {
            GameHarness.press(GameHarness.ARROW_DOWN);
            return GameDynamics.actionState == 1 || GameDynamics.actionState == 2;
        }, 8000);
        assertEquals("feet on the floor at 232", 231, GameDynamics.playerY);
        GameHarness.hold(GameHarness.KEY_2, 700);
        GameHarness.waitFor("lifted off", () -> GameDynamics.actionState == 5, 2000);
        assertTrue(GameDynamics.playerY < 231);

        int before = GameDynamics.playerX;
        GameHarness.doubleTap(GameHarness.KEY_6);
        GameHarness.waitFor("dash right", () -> GameDynamics.actionState == 23 && GameDynamics.playerX > before + 20, 2000);
    }

    static void closeStatBoard() throws Exception {
        GameHarness.waitFor("stat board", () -> Game.screenId == 15 && Game.countdown < 10, 5000);
        GameHarness.press(GameHarness.KEY_5);
    }
}
