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

    /** Device key codes MicroEmulator hands to the canvas. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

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

    /** A press and release, held for about two frames so the logic loop sees it. */
    public static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(250);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }
}
