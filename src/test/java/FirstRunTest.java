/*
 * Drives a start with no seeded record: it waits for the loading bar, picks the second row of the
 * language list and then of the sound list with 8 and 5, and checks that each pick shows on
 * screen, takes effect in the game and lands in the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A first start with the language list on: loading, language list, sound list, choices saved. */
public class FirstRunTest {

    @Test
    public void languageAndSoundChoicesAreShownAppliedAndSaved() throws Exception {
        GameHarness.start("isEFIGS: true");
        GameHarness.waitFor("loading bar full", () -> Game.loadProgress == 100, 10000);
        GameHarness.waitForList(Game.languageList);
        assertEquals(GameHarness.encoded(0, "FRANCAIS"), GameHarness.line(0, Game.languageList[1]));

        // Key 8 moves the cursor down one row, so 5 confirms index 1, the French entry.
        GameHarness.press(GameHarness.KEY_8);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitForList(Game.soundList);
        assertEquals(1, TextRenderer.currentLanguage);
        assertEquals(GameHarness.encoded(0, "SON NON"), GameHarness.line(0, Game.soundList[1]));

        GameHarness.press(GameHarness.KEY_8);
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitFor("intro", () -> Game.gameState == 3, 5000);
        assertFalse(SuperMIDlet.game.isSoundEnabled());
        // Byte 0 holds sound, byte 1 the language index and byte 44 the mark that a language was
        // chosen.
        byte[] record = GameHarness.record();
        assertEquals("sound", 0, record[0]);
        assertEquals("language", 1, record[1]);
        assertEquals("language chosen", 1, record[44]);
    }
}
