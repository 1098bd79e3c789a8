/*
 * Picks Quit (item 11) on the main menu wheel, confirms with index 0 of the list on screen 34, and
 * checks that state 8 is reached and the MIDlet is no longer the current one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit from the main menu, confirmed, ends the game and destroys the MIDlet. */
public class QuitTest {

    @Test
    public void quitConfirmedDestroysTheMidlet() throws Exception {
        GameHarness.startAtMenu(new int[0]);
        GameHarness.pick(11);
        GameHarness.choose(34, 0);
        GameHarness.waitFor("exit state", () -> Game.gameState == 8, 3000);
        GameHarness.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != SuperMIDlet.instance, 5000);
        assertNotSame(SuperMIDlet.game, GameHarness.display() == null ? null : GameHarness.display().getCurrent());
        assertEquals(8, Game.gameState);
    }
}
