/*
 * Game canvas that plays sounds from a twelve-slot byte cache filled from /pf0, and turns key
 * presses into action bit flags with double-tap detection. Playback and key state live in static
 * fields, so every instance shares one player, one cache and one set of tap timers. playSound
 * refills the cache through loadSounds when needed and replaces any running player. keyPressed
 * maps the raw code, turns it into an action and updates the timers, while keyReleased only clears
 * lastAction.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiGameCanvas extends BaseCanvas {

    public static byte flag = 0;
    public static byte level = 0x41;

    // Sound playback state
    public static byte currentSound = -1;          // -1 when nothing is playing
    public static boolean soundEnabled = false;
    public static Player player = null;

    public static byte[][] soundData = new byte[12][]; // one byte[] per sound in bundle pf0

    public TextRenderer resourceLoader = null;

    // Supported sound MIME types by index
    public static final String[] mimeTypes = {
        "audio/midi",
        "audio/wav",
        "audio/mp3",
        "audio/x-tone-seq"
    };

    public static VolumeControl volumeControl = null;

    // Keyboard state
    public static int keyAction = -1;
    /**
     * Action of the latest press; keyReleased resets it to -1, and a swallowed press after a
     * double tap sets it to 0.
     */
    public static int lastAction = -1;
    public static int lastKeyCode = -1;
    public static long now = -1;
    public static long spareTime = -1;

    // Double-tap detection timers and values
    public static long firstPressTime = -1;
    public static long secondPressTime = -1;
    public static int firstAction = -1;
    public static int secondAction = -1;
    public static boolean doubleTapped = false;
    public static long doubleTapTime = -1;

    // Screen dimensions
    public static int width;
    public static int height;
    public static int halfWidth;
    public static int halfHeight;


    public MidiGameCanvas() {
        // getHeight here returns 128, so height is 128 and halfHeight is 64 unless a subclass
        // overrides it; the shifts round down, e.g. width 177 gives halfWidth 88.
        width = getWidth();
        height = getHeight();
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        resourceLoader = new TextRenderer();
    }



    public void paint(Graphics g) {
    }

    public void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public void resetClip(Graphics g) {
        g.setClip(0, 0, width, height);
    }

    /**
     * Does nothing while sound is disabled. mimeTypeIndex picks from mimeTypes (0 MIDI, 1 WAV, 2
     * MP3, 3 tone sequence), and loop sets a loop count of -1 so the sound repeats without end.
     */
    public void playSound(byte soundId, byte mimeTypeIndex, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        InputStream stream = null;
        // If building the stream fails, slots min(soundId, 1) to max(soundId, 4) are reloaded and
        // the stream is built again; e.g. soundId 7 reloads slots 1 to 7, and soundId 0 reloads
        // slots 0 to 4.
        try {
            stream = new ByteArrayInputStream(soundData[soundId]);
        } catch (Exception e) {
            loadSounds(Math.min(soundId, 1), Math.max(soundId, 4));
            stream = new ByteArrayInputStream(soundData[soundId]);
        }
        if (player != null) {
            stopSound();
        }
        try {
            currentSound = soundId;
            player = SoundPool.createPlayer(stream, mimeTypes[mimeTypeIndex]);
            player.realize();
            player.prefetch();
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
            stream.close();
        } catch (Exception e) {
        }
    }

    public void stopSound() {
        try {
            if (player != null) {
                player.close();
                player = null;
                currentSound = -1;
            }
        } catch (Exception e) {
        }
    }

    public final int getCurrentSound() {
        return currentSound;
    }

    public void setSoundEnabled(boolean value) {
        soundEnabled = value;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public int getHeight() {
        return 128;
    }

    /**
     * Clears every slot first, then copies entry [i][1] of /pf0 into slots from through to
     * inclusive; e.g. 1 and 4 fill slots 1 to 4 and leave the rest null. If to is below from or
     * past the last slot, copying runs through slot 11.
     */
    public void loadSounds(int from, int to) {
        for (int i = 0; i < soundData.length; i++) {
            soundData[i] = null;
        }
        System.gc();
        byte[][][] temp = resourceLoader.readPageFile("/pf0");
        for (int i = from; i < soundData.length && i != to + 1; i++) {
            soundData[i] = temp[i][1];
        }
        if (player != null) {
            player.close();
            player = null;
        }
        temp = null;
        System.gc();
    }

    /**
     * Codes of 58 or more, or of -23 or less, are ignored. keyRemapped stays true while the action
     * is handled, so any mapKeyCode call made in the meantime returns its code unchanged.
     */
    public void keyPressed(int keyCode) {
        if ((keyCode >= 58) || (keyCode <= -23)) {
            return;
        }
        keyCode = mapKeyCode(keyCode);
        Options.keyRemapped = true;
        handleKeyAction(keyCode);
        Options.keyRemapped = false;
    }

    public void keyReleased(int keyCode) {
        if ((keyCode >= 58) || (keyCode <= -23)) {
            return;
        }
        keyCode = mapKeyCode(keyCode);
        clearLastAction(keyCode);
    }

    /**
     * Repeats skip the range check, and handleRepeat does nothing with them.
     */
    public void keyRepeated(int keyCode) {
        keyCode = mapKeyCode(keyCode);
        Options.keyRemapped = true;
        handleRepeat(keyCode);
        Options.keyRemapped = false;
    }

    /**
     * keyAction becomes a bit flag: LEFT or key 4 gives 1, RIGHT or 6 gives 2, UP or 2 gives 4,
     * DOWN or 8 gives 8, FIRE or 5 gives 16; 7, star, 0, -6, -7 and pound give 32 up to 1024; 1, 3
     * and 9 give -1. The raw-code switch runs second and so wins, and a code matching neither
     * switch keeps the previous keyAction.
     */
    private void handleKeyAction(int keyCode) {
        switch (DisplayHelper.mapKeyCode(this, keyCode)) {
            case UP:
                keyAction = 4;
                break;
            case RIGHT:
                keyAction = 2;
                break;
            case DOWN:
                keyAction = 8;
                break;
            case LEFT:
                keyAction = 1;
                break;
            case FIRE:
                keyAction = 16;
                break;
        }
        switch (keyCode) {
            case KEY_NUM2:
                keyAction = 4;
                break;
            case KEY_NUM6:
                keyAction = 2;
                break;
            case KEY_NUM8:
                keyAction = 8;
                break;
            case KEY_NUM4:
                keyAction = 1;
                break;
            case KEY_NUM5:
                keyAction = 16;
                break;
            case KEY_STAR:
                keyAction = 64;
                break;
            case KEY_POUND:
                keyAction = 1024;
                break;
            case KEY_NUM7:
                keyAction = 32;
                break;
            case KEY_NUM9:
                keyAction = -1;
                break;
            case KEY_NUM0:
                keyAction = 128;
                break;
            case -7:
                keyAction = 512;
                break;
            case -6:
                keyAction = 256;
                break;
            case KEY_NUM1:
                keyAction = -1;
                break;
            case KEY_NUM3:
                keyAction = -1;
                break;
        }
        lastAction = keyAction;
        lastKeyCode = keyCode;
        // Times come from the shared now value; a first press older than 350 is dropped, so the
        // next press starts a new pair.
        if (firstPressTime != -1 && now - firstPressTime > 350) {
            firstPressTime = -1;
            secondPressTime = -1;
        }
        // Within 300 of a double tap, another press of the same action is swallowed by zeroing
        // keyAction and lastAction; a press after that window clears the lock and the pair.
        if (doubleTapTime != -1) {
            if (now - doubleTapTime > 300) {
                doubleTapTime = -1;
                firstPressTime = -1;
                secondPressTime = -1;
            } else if (keyAction == secondAction) {
                keyAction = 0;
                lastAction = 0;
                return;
            }
        }
        if (firstPressTime != -1) {
            secondPressTime = now;
            secondAction = keyAction;
        } else {
            firstPressTime = now;
            firstAction = keyAction;
        }
        // Example: LEFT at now 1000 and again at 1200 is a gap of 200, under 350, so doubleTapped
        // is set with doubleTapTime 1200, and LEFT again at 1400 is swallowed above.
        if (!doubleTapped && secondPressTime != -1 && firstPressTime != -1) {
            if (secondAction == firstAction && secondPressTime - firstPressTime < 350) {
                doubleTapped = true;
                doubleTapTime = secondPressTime;
                firstPressTime = -1;
                secondPressTime = -1;
            }
        }
    }

    private void clearLastAction(int keyCode) {
        lastAction = -1;
    }

    private void handleRepeat(int arg) {
    }


    /**
     * Returns the code as is while keyRemapped is set. Otherwise it maps by absolute value: 21 or
     * -21 becomes -6, 22 becomes -7, 6 or -6 becomes -2, 2 becomes -3, 5 becomes -4, 20 becomes
     * -10, and other codes pass through.
     */
    public int mapKeyCode(int keyCode) {
        if (Options.keyRemapped) {
            return keyCode;
        }
        switch (Math.abs(keyCode)) {
            case 21:
                keyCode = -6;
                break;
            case 22:
                keyCode = -7;
                break;
            case 6:
                keyCode = -2;
                break;
            case 1:
                keyCode = -1;
                break;
            case 2:
                keyCode = -3;
                break;
            case 5:
                keyCode = -4;
                break;
            case 20:
                keyCode = -10;
                break;
            case -20:
                keyCode = -10;
                break;
        }
        return keyCode;
    }
}
