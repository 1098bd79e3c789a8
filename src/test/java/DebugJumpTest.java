/*
 * Begins at the main menu, types 337 into the number box and checks both the typed text and that
 * the script then stands at entry 337 showing screen 20.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With JumpCheat on, #, digits, # jumps to that script entry. */
public class DebugJumpTest {

    @Test
    public void poundDigitsPoundJumps() throws Exception {
        GameHarness.startAtMenu(new int[0], "JumpCheat: true");
        GameHarness.press(GameHarness.POUND);
        GameHarness.waitFor("number box", () -> Game.textInputMode, 1000);
        // Key codes 51 and 55 are the ASCII digits 3 and 7, which the next assertion reads back as
        // 337.
        GameHarness.press(51);
        GameHarness.press(51);
        GameHarness.press(55);
        assertEquals("337", Game.inputText);
        GameHarness.press(GameHarness.POUND);
        GameHarness.waitFor("ending event at 337", () -> Game.scriptPos == 337 && Game.screenId == 20, 5000);
    }
}
