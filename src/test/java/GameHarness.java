import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SuperMIDlet in MicroEmulator inside the test JVM (headless, with the system class loader
 * so that the test and the MIDlet share one Game class) and drives it by key codes.
 */
public class GameHarness {

    /**
     * Key codes as the game reads them (and as device/keys.xml sends them): its own mapping takes
     * 21 and 22 (either sign) for the soft keys, -2 and -6 for the left and down arrows; the number
     * keys give the directions and 5 the confirm action.
     */
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -7, ARROW_LEFT = -2, ARROW_DOWN = -6, KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53,
            KEY_6 = 54, KEY_7 = 55, KEY_8 = 56, STAR = 42, POUND = 35;

    /** Starts the MIDlet with the repo's JAD plus the given extra lines (e.g. "isEFIGS: true"). */
    public static void start(String... extraJadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            for (String line : java.nio.file.Files.readAllLines(new File("game.jad").toPath())) {
                String key = line.split(":")[0];
                boolean overridden = false;
                for (String extra : extraJadLines) {
                    overridden |= extra.startsWith(key + ":");
                }
                if (!overridden) {
                    w.write(line + "\n");
                }
            }
            for (String extra : extraJadLines) {
                w.write(extra + "\n");
            }
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "176", "204",
                "--propertiesjad", jad.getAbsolutePath(), "SuperMIDlet"});
        waitFor("Game displayed", () -> display() != null && display().getCurrent() == SuperMIDlet.game, 10000);
    }

    /** Writes the game's record (id 1) before the loading state reads it; call right after start. */
    public static void seedRecord(byte[] record) throws Exception {
        TextRenderer.recordStore.addRecord(record, 0, record.length);
    }

    public static byte[] record() {
        return SuperMIDlet.game.resources.readRecord();
    }

    /** The glyph codes of a page line, and those of the given text, for comparing what is shown. */
    public static String line(int page, int id) {
        return java.util.Arrays.toString(SuperMIDlet.game.resources.wrapText(page, id, 1000)[0]);
    }

    public static String encoded(int page, String text) {
        return java.util.Arrays.toString(SuperMIDlet.game.resources.encodeText(page == 0 ? 0 : 1, text.getBytes()));
    }

    /**
     * Starts with a record that marks a save present (so that the intro can be skipped), plus the
     * given bytes (index, value pairs), chooses "sound off" and skips the intro to the main menu.
     */
    public static void startAtMenu(int[] recordBytes, String... jad) throws Exception {
        start(jad);
        byte[] record = new byte[46];
        record[43] = 1;
        for (int i = 0; i < recordBytes.length; i += 2) {
            record[recordBytes[i]] = (byte) recordBytes[i + 1];
        }
        seedRecord(record);
        waitForList(Game.soundList);
        press(KEY_8);
        press(KEY_5);
        waitFor("keys free in the intro", () -> Game.gameState == 3 && Game.introShown && !Game.keyLocked, 5000);
        press(KEY_5);
        waitForWheel(30);
    }

    /** Waits until the list of these items is fully open and takes keys. */
    public static void waitForList(byte[] items) throws Exception {
        waitFor("list", () -> Game.currentMenuItems == items && Game.menuMaxHeight > 0 && Game.menuAnim == Game.menuMaxHeight, 10000);
    }

    /** Waits until the wheel of the given screen (30 main, 40 pause) takes keys. */
    public static void waitForWheel(int screen) throws Exception {
        waitFor("wheel " + screen, () -> Game.screenId == screen && Game.menuSpeed == 10 && Game.menuHeight == 12
                && (!Game.cameraMoving || Game.gameState == 6), 10000);
    }

    /** Turns the wheel (key 8) until the item is in front, then confirms it. */
    public static void pick(int item) throws Exception {
        int screen = Game.screenId;
        for (int i = 0; i < 8 && Game.menuItems[1] != item; i++) {
            press(KEY_8);
            waitForWheel(screen);
        }
        press(KEY_5);
    }

    /** Waits for the list of the given screen to be open, moves the cursor to index and confirms. */
    public static void choose(int screen, int index) throws Exception {
        waitFor("list " + screen, () -> Game.screenId == screen && Game.menuMaxHeight > 0 && Game.menuAnim == Game.menuMaxHeight, 5000);
        while (Game.menuIndex != index) {
            press(KEY_8);
        }
        press(KEY_5);
    }

    public static DisplayAccess display() {
        if (MIDletBridge.getMIDletAccess() == null) {
            return null;
        }
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for: " + what + " (gameState " + Game.gameState
                + ", screenId " + Game.screenId + ", scriptPos " + Game.scriptPos + ")");
    }

    /**
     * Plays the story on to the given script entry as a player would: 5 on text boxes, boards,
     * waits for a hit or a confirm and against targets, * when the slot screen is asked for.
     */
    public static void advanceTo(int entry, long timeoutMillis) throws Exception {
        waitFor("entry " + entry, () -> {
            if (Game.scriptPos >= entry) {
                return true;
            }
            int op = Game.scriptOps[Game.scriptPos];
            if (Game.gameState == 5 && Game.screenId == 12 && !Game.letterbox && op == 31) {
                press(STAR);
            } else if (Game.gameState == 5 && (Game.screenId != 12 || !Game.letterbox && (op == 24 || op == 17 || op == 8 || op == 32))) {
                press(KEY_5);
            }
            return false;
        }, timeoutMillis);
    }

    /** Swims next to the sequence object and hits it with 5 until it is done (state 4 or more). */
    public static void hitTarget(int index) throws Exception {
        waitFor("object " + index + " hit", () -> {
            int[] object = GameDynamics.objState[index];
            if (object[3] >= 4) {
                return true;
            }
            int dx = object[0] - (GameDynamics.playerX + (GameDynamics.facing == 3 ? 12 : -12));
            int dy = object[1] - (GameDynamics.playerY - 20);
            if (Math.abs(dx) > 10) {
                press(dx > 0 ? KEY_6 : KEY_4);
            } else if (Math.abs(dy) > 10) {
                press(dy > 0 ? KEY_8 : KEY_2);
            } else {
                press(KEY_5);
            }
            return false;
        }, 15000);
    }

    /** Holds a key down for the given time. */
    public static void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Two quick presses: a double tap. */
    public static void doubleTap(int keyCode) throws Exception {
        for (int i = 0; i < 2; i++) {
            display().keyPressed(keyCode);
            Thread.sleep(60);
            display().keyReleased(keyCode);
            Thread.sleep(60);
        }
    }

    /**
     * Presses the key until the condition holds: a key in the first frames of play can go to a
     * double tap or first press left over from the presses before (the game's, as for a player).
     */
    public static void pressUntil(int keyCode, String what, Condition condition) throws Exception {
        waitFor(what, () -> {
            if (!condition.holds()) {
                press(keyCode);
            }
            return condition.holds();
        }, 5000);
    }

    /** A press and release, held for about two frames so the logic loop sees it. */
    public static void press(int keyCode) throws Exception {
        hold(keyCode, 250);
    }
}
