/*
 * Canvas base that applies the shared default full-screen flag when built, passes dispatched key
 * codes to the key handlers, and reports a fixed height that follows the last full-screen mode set
 * here.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {
    private boolean fullScreen = false;

    public static boolean defaultFullScreen = true;

    public BaseCanvas() {
        setFullScreenMode(defaultFullScreen);
    }

    public void paint(final Graphics g) {
    }

    public void dispatchKeyPressed(final int n) {
        keyPressed(n);
    }

    public void dispatchKeyReleased(final int n) {
        keyReleased(n);
    }

    public void setFullScreenMode(final boolean b) {
        this.fullScreen = b;
        super.setFullScreenMode(b);
    }

    public int getHeight() {
        if (this.fullScreen) {
            return 204;
        }
        return 182;
    }

}
