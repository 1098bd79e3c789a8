import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The end of the story: the ending event (op 35) saves "all levels" and "finished"; the last
 * board (op 30) scrolls its text and closes into the choice list, whose "menu" item leads to the
 * main menu.
 */
public class BoardsTest {

    @Test
    public void endingEventLastBoardAndChoiceList() throws Exception {
        // a save at entry 336 (the op 12 after the fifth stat board)
        GameHarness.startAtMenu(new int[] {2, 336 & 0xff, 3, 336 >> 8, 14, 96, 16, 160, 20, 5, 21, 5});
        GameHarness.pick(8);
        GameHarness.waitFor("ending event", () -> Game.gameState == 5 && Game.screenId == 20, 8000);
        byte[] record = GameHarness.record();
        assertEquals("all levels", 1, record[22]);
        assertEquals("finished", 1, record[45]);
        Thread.sleep(500);
        GameHarness.press(GameHarness.KEY_5);

        GameHarness.waitFor("last board", () -> Game.screenId == 17 && Game.countdown < 10, 8000);
        assertEquals("the last entry", Game.scriptOps.length - 1, Game.scriptPos);
        assertTrue("the text goes on below", TextRenderer.canScrollDown);
        for (byte[] line : TextRenderer.visibleLines) {
            // the board's text window is 176 - 10 - 40 - 20 wide
            assertTrue("wrapped line fits the window", SuperMIDlet.game.resources.measureWidth(line, 1) <= 106);
        }
        GameHarness.press(GameHarness.KEY_8);
        GameHarness.waitFor("scrolled", () -> TextRenderer.canScrollUp, 1000);
        GameHarness.press(GameHarness.KEY_5);

        GameHarness.waitFor("choice list", () -> Game.screenId == 19 && Game.menuMaxHeight > 0 && Game.menuAnim == Game.menuMaxHeight, 5000);
        assertArrayEquals(Game.choiceList, Game.currentMenuItems);
        GameHarness.choose(19, 1);
        GameHarness.waitForWheel(30);
        assertArrayEquals("a finished game offers no Continue", Game.mainMenu, Game.defaultMenuItems);
    }
}
