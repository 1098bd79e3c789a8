/*
 * Lets the intro run from the sound list to the main menu wheel, sampling game state every 10 ms
 * for up to 30 s. The cutscene and the flash need to be seen only once, and the camera must sweep
 * more than 100 pixels across map 0, before the final state is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The intro: cutscene image, the map built behind it, camera pan and flash, then the main menu. */
public class IntroTest {

    @Test
    public void introRunsIntoTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitForList(Game.soundList);
        GameHarness.press(GameHarness.KEY_5);
        boolean cutscene = false, flash = false;
        // Both bounds start at the extremes so that the first sample on map 0 sets them.
        int minCameraX = Integer.MAX_VALUE, maxCameraX = Integer.MIN_VALUE;
        long end = System.currentTimeMillis() + 30000;
        while (Game.screenId != 30 && System.currentTimeMillis() < end) {
            cutscene |= Game.cutsceneTimer > -1 && Game.cutsceneImage != null;
            flash |= Game.flashActive;
            if (Game.gameState == 3 && Game.drawEnabled && Game.currentMapId == 0) {
                minCameraX = Math.min(minCameraX, Game.cameraX);
                maxCameraX = Math.max(maxCameraX, Game.cameraX);
            }
            Thread.sleep(10);
        }
        assertTrue("cutscene image shown", cutscene);
        assertTrue("camera panned over map 0", maxCameraX - minCameraX > 100);
        assertTrue("flash", flash);
        assertEquals(4, Game.gameState);
        assertEquals(30, Game.screenId);
        assertEquals("the first op 14", 13, Game.scriptPos);
    }
}
