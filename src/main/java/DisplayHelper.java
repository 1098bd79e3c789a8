/*
 * Holds shared display state in static fields and offers two helpers: a lookup into a shared image
 * cache keyed by an Image, and a translation from raw key codes to MIDP game actions. initDisplay
 * must run before display is used, because display stays null until then.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class DisplayHelper
{
    public static Object lock = new Object();
    public static Hashtable imageCache = new Hashtable();  
    private static long lastTime = 0;
    public static Game loop = null;
    public static boolean running = false;
    private static long startTime = 0;
    public static Canvas canvas = null;       
    public static boolean resumed = false;
    public static boolean sizeChanged = false;
    public static Boolean fullScreen = null;
    public static Display display;

    public static void initDisplay(MIDlet midlet) {
        display = Display.getDisplay(midlet);
    }

    public static Image [] [] getCachedImages(Image sentinel)
    {
        // Returns null both when the cache is missing and when the key is absent, so callers
        // cannot tell the two apart; any stored value must be an ImageHolder or the cast throws
        // ClassCastException.
        if ((imageCache ==null) || (imageCache.containsKey(sentinel) == false)) return null;
        return ((ImageHolder)imageCache.get(sentinel)).getImages();
    }

    public static int mapKeyCode(Canvas canvas,int keyCode)
    {
        // Returning 0 means no game action, since every Canvas game action constant is nonzero.
        // Codes listed here override whatever the device's getGameAction would give, and codes not
        // listed fall through to it.
        switch (keyCode)
        {
            case -10: case -5:  return Canvas.FIRE;
            //soft keys map to no action
            case -7:            return 0;
            case -6:            return 0;
            case -4:            return Canvas.RIGHT;
            case -3:            return Canvas.LEFT;
            case -2:            return Canvas.DOWN;
            case -1:            return Canvas.UP;
            case Canvas.KEY_POUND: return Canvas.GAME_D;
            case Canvas.KEY_STAR:  return Canvas.GAME_C;
            //diagonal number keys map to no action
            case Canvas.KEY_NUM1: case Canvas.KEY_NUM3: case Canvas.KEY_NUM7: case Canvas.KEY_NUM9:  return 0;
            default:                        return canvas.getGameAction(keyCode);
        }
    }

}
