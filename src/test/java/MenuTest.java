/*
 * Starts at the main menu with the language list on and a JAD version of 2.3.4. It turns the wheel
 * down and back up, opens help and about and checks their first and last lines against encoded
 * text, then in options turns sound on and switches to Italian, checking the game, the record and
 * the translated text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The main menu wheel: turning, help, about with the version, options with sound and language. */
public class MenuTest {

    @Test
    public void wheelHelpAboutAndOptions() throws Exception {
        // Byte 44 marks the language as already chosen, so the language list is skipped.
        GameHarness.startAtMenu(new int[] {44, 1}, "isEFIGS: true", "MIDlet-Version: 2.3.4");
        byte front = Game.menuItems[1];
        GameHarness.press(GameHarness.KEY_8);
        GameHarness.waitForWheel(30);
        assertNotEquals(front, Game.menuItems[1]);
        GameHarness.press(GameHarness.KEY_2);
        GameHarness.waitForWheel(30);
        assertEquals(front, Game.menuItems[1]);

        GameHarness.pick(9);
        GameHarness.waitFor("help", () -> Game.screenId == 31 && TextRenderer.visibleLines != null, 2000);
        assertEquals(GameHarness.encoded(1, "ARROWS OR 2 4 6 8: SWIM AND"), Arrays.toString(TextRenderer.visibleLines[0]));
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitForWheel(30);

        GameHarness.pick(10);
        GameHarness.waitFor("about", () -> Game.screenId == 32, 2000);
        byte[][] lines = TextRenderer.visibleLines;
        // The about text ends with the MIDlet-Version from the JAD, prefixed with V.
        assertEquals(GameHarness.encoded(1, "V2.3.4"), Arrays.toString(lines[lines.length - 1]));
        GameHarness.press(GameHarness.KEY_5);
        GameHarness.waitForWheel(30);

        GameHarness.pick(21);
        GameHarness.choose(33, 1);          // sound
        GameHarness.choose(37, 0);          // on
        GameHarness.waitFor("options again", () -> Game.screenId == 33, 3000);
        assertTrue(SuperMIDlet.game.isSoundEnabled());
        assertEquals(1, GameHarness.record()[0]);
        GameHarness.choose(33, 0);          // language
        GameHarness.choose(38, 2);          // Italian
        GameHarness.waitFor("options again", () -> Game.screenId == 33, 3000);
        assertEquals(2, TextRenderer.currentLanguage);
        assertEquals(2, GameHarness.record()[1]);
        // Text id 33 on page 0 now reads INDIETRO, the Italian word for the back item.
        assertEquals(GameHarness.encoded(0, "INDIETRO"), GameHarness.line(0, 33));
        GameHarness.choose(33, 2);          // back
        GameHarness.waitForWheel(30);
    }
}
