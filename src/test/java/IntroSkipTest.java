import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With a save present, the intro is skipped to the main menu by fire or a soft key. */
public class IntroSkipTest {

    @Test
    public void aSoftKeySkipsTheIntro() throws Exception {
        GameHarness.start();
        byte[] record = new byte[46];
        record[43] = 1;
        GameHarness.seedRecord(record);
        GameHarness.waitForList(Game.soundList);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitFor("keys free in the intro", () -> Game.gameState == 3 && Game.introShown && !Game.keyLocked, 5000);
        assertTrue("still in the intro", Game.scriptPos < 13);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("main menu", () -> Game.gameState == 4 && Game.screenId == 30, 1000);
        assertEquals(13, Game.scriptPos);
    }
}
