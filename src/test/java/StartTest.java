/*
 * Starts the MIDlet through the harness, checks that the game is the current display, then waits
 * for game state 2.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsGameAndEntersLoading() throws Exception {
        GameHarness.start();
        // assertSame compares references, so the current display must be the very object held in
        // SuperMIDlet.game.
        assertSame(SuperMIDlet.game, GameHarness.display().getCurrent());
        GameHarness.waitFor("loading state", () -> Game.gameState == 2, 5000);
    }
}
