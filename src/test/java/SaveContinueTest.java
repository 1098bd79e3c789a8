/*
 * Plays a new game to entry 38, checks the record written at the checkpoint, then ends the game
 * from the pause menu and continues. The record stores 16-bit values low byte first: the script
 * entry in bytes 2 and 3, stat 0 in 4 and 5, and the position in 14 to 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first checkpoint save of a new game (op 12, with its hint), then end game from the pause
 * menu and Continue from the main menu: script entry, stats and position come back.
 */
public class SaveContinueTest {

    @Test
    public void saveThenContinue() throws Exception {
        GameHarness.startAtMenu(new int[0]);
        GameHarness.pick(7);
        GameHarness.advanceTo(38, 60000);
        assertTrue("save hint", Game.hintTimer > 0);
        byte[] record = GameHarness.record();
        assertEquals("script entry", 37, (record[2] & 0xff) + ((record[3] & 0xff) << 8));
        int[] stats = Game.statValues.clone();
        assertEquals("stat 0", stats[0], (record[4] & 0xff) + ((record[5] & 0xff) << 8));
        int savedX = (record[14] & 0xff) + ((record[15] & 0xff) << 8);
        int savedY = (record[16] & 0xff) + ((record[17] & 0xff) << 8);
        assertEquals(GameDynamics.playerX, savedX);
        assertEquals(GameDynamics.playerY, savedY);

        GameHarness.advanceTo(58, 20000);
        GameHarness.waitFor("play", () -> Game.screenId == 12, 3000);
        // Pressed repeatedly, since a press in the first frames of play can be taken by earlier
        // input.
        GameHarness.pressUntil(GameHarness.SOFT_RIGHT, "pause", () -> Game.screenId == 40);
        GameHarness.waitForWheel(40);
        GameHarness.pick(22);
        GameHarness.choose(43, 0);
        GameHarness.waitForWheel(30);
        assertEquals("continue is offered", 8, Game.menuItems[1]);
        // Stat 0 and x are cleared so that the checks after Continue pass only if these values
        // come back from the record.
        Game.statValues[0] = 0;
        GameDynamics.playerX = 0;

        GameHarness.pick(8);
        GameHarness.waitFor("resumed at the text box after the save", () -> Game.scriptPos == 40 && Game.screenId == 14, 5000);
        assertEquals(stats[0], Game.statValues[0]);
        assertEquals(savedX, GameDynamics.playerX);
        assertEquals(savedY, GameDynamics.playerY);
    }
}
