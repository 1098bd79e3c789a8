import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The pause menu from play: right soft key opens it; help, options, end game and quit (each
 * declined at its confirm), resume; hiding and showing the canvas opens it too.
 */
public class PauseTest {

    @Test
    public void pauseMenuItems() throws Exception {
        // a save at entry 133 (the op 12 after level 0)
        GameHarness.startAtMenu(new int[] {2, 133, 14, 96, 16, 160, 20, 1, 21, 5});
        GameHarness.pick(8);
        GameHarness.waitFor("level 1 sequence", () -> Game.scriptPos == 138 && Game.screenId == 12, 8000);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForWheel(40);
        assertEquals(6, Game.gameState);
        GameHarness.pick(9);
        GameHarness.waitFor("help", () -> Game.screenId == 41 && TextRenderer.visibleLines != null, 2000);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitForWheel(40);
        GameHarness.pick(21);
        GameHarness.choose(42, 2);          // options: back
        GameHarness.waitForWheel(40);
        GameHarness.pick(22);
        GameHarness.choose(43, 1);          // end game? no
        GameHarness.waitForWheel(40);
        GameHarness.pick(11);
        GameHarness.choose(43, 1);          // quit? no
        GameHarness.waitForWheel(40);
        GameHarness.pick(15);
        GameHarness.waitFor("play again", () -> Game.gameState == 5 && Game.screenId == 12, 2000);
        assertEquals("the script waits where it was", 138, Game.scriptPos);

        GameHarness.display().setCurrent(new Form("other"));
        GameHarness.waitFor("hidden", () -> Game.paused, 2000);
        GameHarness.display().setCurrent(SuperMIDlet.game);
        GameHarness.waitFor("pause menu on return", () -> Game.gameState == 6 && Game.screenId == 40, 2000);
        assertTrue(Game.menuOpen);
    }
}
